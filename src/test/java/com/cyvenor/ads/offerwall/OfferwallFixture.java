/*
 * Shared setup for the offerwall tests. Before each test it writes a settings file, starts
 * StandInAdServer on that file and resets the static Factory, Const and SettingsLoader values, so
 * no test sees another's state. After each test it stops the background reporter and then the
 * server. Helpers build tap JSON, install packages in Robolectric's package manager, call
 * OfferReporter's private getInstance and re-key the saved history by app id.
 */
package com.cyvenor.ads.offerwall;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import adserver.StandInAdServer;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in ad server on a free port and sets the caller's values; settings() is a
 * settings file whose background reporter sleeps long enough to stay out of a test's way.
 */
public abstract class OfferwallFixture {
    protected StandInAdServer server;
    protected File settingsFile;

    @Before
    public void startServer() throws Exception {
        // Each test gets a fresh temporary file that the server reads, so serve and write change
        // its answers without restarting it.
        settingsFile = File.createTempFile("settings", ".json");
        serve(settings("'minimum_execution_millisec':'0'"));
        server = new StandInAdServer(settingsFile);
        Factory.context = RuntimeEnvironment.getApplication();
        Factory.said = "said-1";
        Factory.googleAid = null;
        Const.mode = 0;
        Const.environment = 2;
        Const.countryCode = null;
        // Points SettingsLoader at this server, so the settings it loads are the text of
        // settingsFile.
        Const.settingsUrl = server.url("/settings");
        // An expire time of 0 makes the first access in each test load settings again rather than
        // reuse another test's copy.
        SettingsLoader.setExpireTime(0);
    }

    @After
    public void stopServer() {
        // The reporter is stopped before the server, so no background pass outlives this test.
        OfferReporter.stopReporter();
        server.stop();
    }

    /**
     * The caller's text is spliced into the inner settings object: settings("'n':'42'") ends with
     * 'offer_expire_millisec':'86400000','n':'42'}}. Tests that need top-level keys such as
     * checklist replace the final brace, and org.json's lenient parser accepts the single quotes.
     */
    protected static String settings(String settings) {
        return "{'result':'OK','expire':'300000','urls':{'notify_installing':'/notify_installing',"
                + "'confirm_installing':'/confirm_installing','installing_result':'/installing_result'},"
                + "'settings':{'bg_confirming_sleep_millisec':'3600000','offer_expire_millisec':'86400000',"
                + settings + "}}";
    }

    /** Serves this settings text from now on and lets the next access load it. */
    protected void serve(String text) throws Exception {
        write(text);
        SettingsLoader.setExpireTime(0);
    }

    /**
     * Changes the served text without resetting the expiry, so a cached copy stays in use until it
     * expires.
     */
    protected void write(String text) throws Exception {
        FileWriter writer = new FileWriter(settingsFile);
        writer.write(text);
        writer.close();
    }

    protected static JSONObject tap(String appId, String packageName) throws Exception {
        // The campaign id is the app id prefixed with c, which is why server records read like
        // 1:c1.
        return new JSONObject().put("app_id", appId).put("campaign_id", "c" + appId).put("package_name", packageName);
    }

    protected static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    protected static OfferReporter reporter() throws Exception {
        // getInstance is private, so it is reached through reflection.
        Method getInstance = OfferReporter.class.getDeclaredMethod("getInstance");
        getInstance.setAccessible(true);
        return (OfferReporter) getInstance.invoke(null);
    }

    /** The saved history by app id; a test that taps one app id twice reads the stored JSON itself. */
    protected static JSONObject history() throws Exception {
        String json = OfferReporter.getOfferHistoryJson();
        // An empty stored string counts as an empty history.
        JSONObject stored = new JSONObject(json.length() == 0 ? "{}" : json);
        JSONObject byAppId = new JSONObject();
        for (Iterator<String> it = stored.keys(); it.hasNext();) {
            JSONObject offer = stored.getJSONObject(it.next());
            // A later offer with the same app id overwrites an earlier one in this map.
            byAppId.put(offer.getString("app_id"), offer);
        }
        return byAppId;
    }
}
