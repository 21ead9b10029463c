/*
 * Tests SettingsLoader against the server: the typed getters, the checklist and primary_uid, and
 * caching until the expire time. It also checks the ServiceException message for each way loading
 * can fail, after which the next access tries again.
 */
package com.cyvenor.ads.offerwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvenor.common.ServiceException;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsLoaderTest extends OfferwallFixture {
    private static final String CHECKLIST = "'primary_uid':'google_aid','checklist':{'processes':['p1'],"
            + "'executables':['e1','e2'],'files':['f1'],'package_names':['k1']}}";

    @Test
    public void loadsSettingsFromTheServerAndCachesThemUntilExpiry() throws Exception {
        serve(settings("'n':'42','bad':'x'").replaceFirst("}$", "," + CHECKLIST));
        assertEquals(server.url("/notify_installing"), SettingsLoader.getUrl("notify_installing"));
        assertEquals(42, SettingsLoader.getInt("n"));
        assertEquals(42L, SettingsLoader.getLong("n"));
        // 'bad' holds a non-number, so the numeric getters fall back to 0, just as they do for the
        // absent key.
        assertEquals(0, SettingsLoader.getInt("bad"));
        assertEquals(0L, SettingsLoader.getLong("absent"));
        assertEquals(Arrays.asList("p1"), SettingsLoader.getProcesses());
        assertEquals(Arrays.asList("e1", "e2"), SettingsLoader.getExecutables());
        assertEquals(Arrays.asList("f1"), SettingsLoader.getFiles());
        assertEquals(Arrays.asList("k1"), SettingsLoader.getPackageNames());
        assertTrue(SettingsLoader.isGoogleAidPrimary());
        // The served settings hold no messages, so this English text comes from SettingsLoader
        // itself.
        assertEquals("The application can not be recognized", SettingsLoader.getMessage("EN"));
        // The settings request's parameters are logged under a tag made from HttpRequest's class;
        // the package and the locale come from the running app.
        assertEquals("mode=0&env=2&said=said-1&media_pck_name=com.allatra.fgogutentagomen&lcl=" + Locale.getDefault(),
                ShadowLog.getLogsForTag(HttpRequest.class.toString()).get(0).msg);

        // write leaves the expiry alone, so the cached 42 is still returned within the 300000 ms
        // expire.
        write(settings("'n':'7'"));
        assertEquals("42", SettingsLoader.getSetting("n"));
    }

    @Test
    public void anExpiryInThePastIsExtended() throws Exception {
        // An expire of -5000 would already be past, yet the loaded value keeps serving reads after
        // new text is written.
        serve(settings("'n':'1'").replace("'300000'", "'-5000'"));
        assertEquals("1", SettingsLoader.getSetting("n"));
        write(settings("'n':'2'"));
        assertEquals("1", SettingsLoader.getSetting("n"));
    }

    @Test
    public void errorsSayWhyAndTheNextAccessRetries() throws Exception {
        serve("{'result':'NG','message':'unknown media'}");
        // A result of NG has its message appended to the fixed prefix.
        assertLoadFails("Can not get setting's list :unknown media");
        serve("not json");
        assertLoadFails("Can not decode setting's list");
        // write is enough here, because a failed load caches nothing and the next access fetches
        // again; JSON without the expected fields fails the same way as text that is not JSON.
        write("{'expire':'1000'}");
        assertLoadFails("Can not decode setting's list");
        server.stop();
        assertLoadFails("Failed to retrieve data. Please wait a few moments before retrying.");

        // The new server may listen on another port, so Const.settingsUrl is set again.
        server = new adserver.StandInAdServer(settingsFile);
        Const.settingsUrl = server.url("/settings");
        write(settings("'n':'3'"));
        assertEquals("3", SettingsLoader.getSetting("n"));
    }

    private static void assertLoadFails(String message) {
        try {
            SettingsLoader.ensureLoaded();
            fail();
        } catch (ServiceException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
