/*
 * Drives the offerwall SDK end to end under Robolectric. Static fields of Factory and Const are
 * filled in first, because the settings load and every request read them. Settings then come from
 * the local StandInAdServer, and three taps go into OfferReporter. The run polls the tap history
 * until offer 1001 leaves it, and installs com.example.game in the shadow package manager once an
 * offer reaches status 22. It ends by stopping the reporter and forcing loads against a bad
 * settings file and then a stopped server.
 */
package com.cyvenor.ads.offerwall;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.util.Pair;

import adserver.StandInAdServer;

import com.cyvenor.common.ServiceException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the offerwall's caller's part against the stand-in ad server: loads the settings, adds
 * taps, lets the reporter run until the first tapped app is installed and done, then shows the
 * errors of a settings file that is not OK and of a stopped server. Inputs: -Dofferwall.settings
 * and -Dofferwall.settingsNg, the two settings files.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferwallExample {
    @Test
    public void run() throws Exception {
        File settingsFile = new File(System.getProperty("offerwall.settings", "examples/offerwall/settings.json"));
        File ngFile = new File(System.getProperty("offerwall.settingsNg", "examples/offerwall/settings-ng.json"));
        StandInAdServer server = new StandInAdServer(settingsFile);
        Factory.context = RuntimeEnvironment.getApplication();
        Factory.said = "example-said";
        Factory.googleAid = "38400000-8cf0-11bd-b23e-10b96e40000d";
        Factory.googleAdTracking = true;
        // Mode 1 makes every request built by HttpRequest.addCommonParams carry cyvenorTestMode=1.
        Const.mode = 1;
        Const.environment = 2;
        // A non-null country code is sent as countryCode with every request that has common
        // parameters.
        Const.countryCode = "JP";
        Const.settingsUrl = server.url("/settings");

        SettingsLoader.ensureLoaded();
        for (String key : new String[]{"notify_installing", "confirm_installing", "installing_result"}) {
            print("url " + key, SettingsLoader.getUrl(key));
        }
        for (String key : new String[]{"bg_confirming_sleep_millisec", "minimum_execution_millisec", "offer_expire_millisec"}) {
            print("setting " + key, SettingsLoader.getSetting(key));
        }
        print("invalids", Factory.getInvalids());
        List<Pair<String, String>> common = new ArrayList<Pair<String, String>>();
        // addCommonParams appends to the list it is given, so a fresh list shows exactly one set
        // of common parameters.
        new HttpRequest().addCommonParams(common);
        print("common parameters", common);

        System.out.println("\n-- three taps: com.example.game (installed later), com.example.other (never), "
                + "com.example.old (tapped two days ago)");
        OfferReporter.addOffer(new Offer(tap("1001", "c1", "com.example.game")));
        OfferReporter.addOffer(new Offer(tap("1002", "c2", "com.example.other")));
        // A tap_time two days back lets Offer.checkStatus mark this offer in error when
        // offer_expire_millisec is above 0 and shorter than that age.
        OfferReporter.addOffer(new Offer(tap("1003", "c3", "com.example.old")
                .put("tap_time", System.currentTimeMillis() - 2 * 86400000L)));
        String history = OfferReporter.getOfferHistoryJson();
        print("history", history);
        // Waits at most 20 seconds, polling every 20 ms, and prints only when the history JSON has
        // changed since the last print.
        long deadline = System.currentTimeMillis() + 20000;
        // Ends once offer 1001 no longer appears in the history, or at the deadline.
        while (history.contains("\"1001\"") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            String now = OfferReporter.getOfferHistoryJson();
            if (!now.equals(history)) {
                history = now;
                System.out.println("after a pass:");
                print("  history", history);
                print("  local errors", OfferReporter.getLocalErrors());
                print("  stand-in's record", server.record());
                // Status 22 means confirmInstallingResult found the package missing. Installing it
                // now lets a later confirmInstallingResult find it installed. The text match
                // catches status 22 on any offer in the history, not only com.example.game.
                if (history.contains("\"status\":22") && !Factory.isInstalled("com.example.game")) {
                    PackageInfo game = new PackageInfo();
                    game.packageName = "com.example.game";
                    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
                    System.out.println("com.example.game is installed now");
                }
            }
        }
        OfferReporter.stopReporter();

        System.out.println("\n-- errors");
        // With the bad settings file, and then with the server stopped, each printLoadError prints
        // the ServiceException message.
        server.setSettingsFile(ngFile);
        printLoadError();
        server.stop();
        printLoadError();
    }

    /**
     * Builds only the three fields that Offer's constructor requires; status and tap_time are left
     * for it to default.
     */
    private static JSONObject tap(String appId, String campaignId, String packageName) throws Exception {
        return new JSONObject().put("app_id", appId).put("campaign_id", campaignId).put("package_name", packageName);
    }

    private static void printLoadError() {
        SettingsLoader.setExpireTime(0);
        // Only ServiceException is caught here; any other exception ends the test.
        try {
            SettingsLoader.ensureLoaded();
        } catch (ServiceException e) {
            print("ensureLoaded fails", e.getMessage());
        }
    }

    private static void print(String what, Object value) {
        System.out.println(what + ": " + value);
    }
}
