/*
 * Tests HttpRequest: the common parameters added to every request, which follow Factory, Const and
 * the loaded settings, and the checklist results sent as invalids_1 to invalids_4. It also covers
 * URL building, and GET and POST against the server, including failures.
 */
package com.cyvenor.ads.offerwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Pair;

import com.cyvenor.common.ServiceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestTest extends OfferwallFixture {
    /**
     * Flattens the parameter pairs into an ordered map; a repeated name keeps only its last value.
     */
    private static Map<String, String> commonParameters() {
        List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
        new HttpRequest().addCommonParams(list);
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (Pair<String, String> pair : list) {
            map.put(pair.first, pair.second);
        }
        return map;
    }

    @Test
    public void checklistEntriesFoundOnTheDeviceGoOutWithEveryRequest() throws Exception {
        String own = Factory.context.getPackageName();
        // Each checklist list names one item present on the device and one that is absent: the
        // app's own process and package, the sh executable, and the settings file itself.
        serve(settings("'a':'1'").replaceFirst("}$", ",'checklist':{'processes':['" + own + "','no.such.process'],"
                + "'executables':['sh','no-such-executable'],'files':['" + settingsFile + "','/no/such/file'],"
                + "'package_names':['" + own + "','no.such.package']}}"));
        SettingsLoader.ensureLoaded();
        // Only the items found are kept, under invalids_1 to invalids_4 for processes,
        // executables, files and package names, in that order.
        assertEquals(Arrays.asList(own), Factory.getInvalids().get("invalids_1"));
        assertEquals(Arrays.asList("sh"), Factory.getInvalids().get("invalids_2"));
        assertEquals(Arrays.asList(settingsFile.getPath()), Factory.getInvalids().get("invalids_3"));
        assertEquals(Arrays.asList(own), Factory.getInvalids().get("invalids_4"));
        // The one-item files list goes out as the path itself.
        assertEquals(settingsFile.getPath(), commonParameters().get("invalids_3"));

        // Settings without a checklist remove the invalids parameters from the next requests.
        serve(settings("'a':'1'"));
        SettingsLoader.ensureLoaded();
        assertFalse(commonParameters().containsKey("invalids_1"));
    }

    @Test
    public void commonParametersFollowModeCountryAndPrimaryUid() throws Exception {
        Map<String, String> params = commonParameters();
        assertEquals("said-1", params.get("said"));
        // String.valueOf makes a missing key and a null value read the same, so either one passes.
        assertEquals("null", String.valueOf(params.get("google_aid")));
        assertEquals("0", params.get("google_ad_tracking"));
        assertEquals(Factory.context.getPackageName(), params.get("media_pck_name"));
        // The os value starts with Android and holds nine semicolon-separated fields; splitting
        // with -1 keeps empty trailing fields in the count.
        assertTrue(params.get("os").startsWith("Android") && params.get("os").split(";", -1).length == 9);
        // In mode 0 with no country code, neither parameter is sent.
        assertFalse(params.containsKey("cyvenorTestMode") || params.containsKey("countryCode"));
        String mid = params.get("mid");
        assertNotNull(mid);
        // mid stays the same across calls.
        assertEquals(mid, commonParameters().get("mid"));

        Const.mode = 1;
        Const.countryCode = "";
        Factory.googleAid = "aid-1";
        serve(settings("'a':'1'").replaceFirst("}$", ",'primary_uid':'google_aid'}"));
        SettingsLoader.ensureLoaded();
        params = commonParameters();
        // Mode 1 adds cyvenorTestMode, an empty country code is still sent, and primary_uid
        // google_aid sends the set AID and drops mid.
        assertEquals("1", params.get("cyvenorTestMode"));
        assertEquals("", params.get("countryCode"));
        assertEquals("aid-1", params.get("google_aid"));
        assertFalse(params.containsKey("mid"));

        serve(settings("'a':'1'").replaceFirst("}$", ",'primary_uid':'mid'}"));
        SettingsLoader.ensureLoaded();
        // Switching primary_uid back to mid brings back the same mid as before.
        assertEquals(mid, commonParameters().get("mid"));
    }

    @Test
    public void formsAndQueriesAreEncodedAndSentToTheServer() throws Exception {
        HttpRequest request = new HttpRequest();
        List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
        list.add(new Pair<String, String>("app_id", "a b&c"));
        list.add(new Pair<String, String>("campaign_id", null));
        // Values are percent-encoded with a space as %20, and a null value is written as the text
        // null.
        assertEquals("http://h/p?app_id=a%20b%26c&campaign_id=null", request.buildUrl("http://h/p", list, false));
        // With no parameters, no question mark is added.
        assertEquals("http://h/p", request.buildUrl("http://h/p", new ArrayList<Pair<String, String>>(), false));

        // Each answer text ends with a newline.
        assertEquals("{\"result\":\"NG\"}\n", request.get(server.url("/installing_result"), list, false));
        assertEquals("{\"result\":\"OK\"}\n", request.post(server.url("/notify_installing"), list, true));
        // Only the notify call is recorded, keyed as app id:campaign id with the values as the
        // server decoded them.
        assertEquals("{a b&c:null=notified}", server.record());
        assertEquals("{\"result\":\"OK\"}\n", request.get(server.url("/confirm_installing"), list, false));

        // An unknown path fails with ServiceException, and so does any request once the server is
        // stopped.
        try {
            request.post(server.url("/nothing"), list, false);
            fail();
        } catch (ServiceException expected) {
        }
        server.stop();
        try {
            request.get(server.url("/installing_result"), list, false);
            fail();
        } catch (ServiceException expected) {
        }
    }
}
