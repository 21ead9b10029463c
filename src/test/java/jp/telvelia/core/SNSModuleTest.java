/*
 * Tests SNSModule's sharing calls on a Robolectric activity: which intent each call starts, which
 * toast it shows when the target app is missing, and what it reports to Unity. Unity messages are
 * read back from ShadowLog entries under the UnityPlayer tag, and UnityPluginExample sets up the
 * apps each test needs.
 */
package jp.telvelia.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import jp.telvelia.core.utils.BaseUtils;
import jp.telvelia.core.utils.UnityPluginExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SNSModuleTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clears any activity kept in BaseUtils from an earlier test and points UnityPlayer at
        // this test's activity.
        BaseUtils.setActivity(null);
        UnityPlayer.currentActivity = activity;
        // Storage read permission is granted by default; one test denies it to check the request
        // path.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Each Unity message appears in the log as object.method(argument), in the order it was sent.
     */
    static List<String> unityMessages() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void sharesToTheChosenAppOnly() throws Exception {
        UnityPluginExample.installSocialApps(activity, true);
        SNSModule.shareImageToFacebook("hi", "/sdcard/a.jpg");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps an intent aimed at the Facebook app's package, carrying the text and a
        // file URI built from the path.
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.facebook.katana", target.getComponent().getPackageName());
        assertEquals("hi", target.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("file:///sdcard/a.jpg"), target.getParcelableExtra(Intent.EXTRA_STREAM));
        // There are no extra initial intents, so the chooser offers only that one target.
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        assertEquals("[SNSListener.OnShared(true)]", unityMessages().toString());
    }

    @Test
    public void noMatchingAppToastsThatAppsStringAndReportsFalse() throws Exception {
        UnityPluginExample.installSocialApps(activity, false);
        SNSModule.shareImageToFacebook("hi", "/sdcard/a.jpg");
        // A missing app shows a toast and sends OnShared(false) instead of starting an activity.
        assertEquals("The Facebook app is not installed.", ShadowToast.getTextOfLatestToast());
        SNSModule.shareImageToInstagram("hi", "/sdcard/a.jpg");
        assertEquals("The LINE app is not installed.", ShadowToast.getTextOfLatestToast());

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("[SNSListener.OnShared(false), SNSListener.OnShared(false)]", unityMessages().toString());
    }

    @Test
    public void lineOpensItsSendUrlOnlyWhenInstalled() throws Exception {
        SNSModule.shareImageToLine("hi", "/sdcard/a.jpg");
        // With no apps installed, LINE sharing shows a toast and reports false.
        assertEquals("Line not install", ShadowToast.getTextOfLatestToast());

        UnityPluginExample.installSocialApps(activity, false);
        SNSModule.shareImageToLine("hi", "/sdcard/a.jpg");
        Intent line = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, line.getAction());
        assertEquals("line://msg/text/hi", line.getDataString());
        assertEquals("[SNSListener.OnShared(false), SNSListener.OnShared(true)]", unityMessages().toString());
    }

    @Test
    public void withoutPermissionOrPathNothingIsShared() throws Exception {
        UnityPluginExample.installSocialApps(activity, true);
        // An empty or a null path returns before any intent is started.
        SNSModule.shareImageToTwiter("hi", "");
        SNSModule.shareImageToTwiter("hi", null);
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SNSModule.shareImageToTwiter("hi", "/sdcard/a.jpg");
        // Without permission, the call asks for it with request code 591 and shares nothing.
        assertEquals(591, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // None of the three calls sent a Unity message, neither on a missing path nor while
        // waiting for permission.
        assertEquals(0, unityMessages().size());
    }

    @Test
    public void facebookPageOpensInTheAppOnlyWhenItIsEnabled() throws Exception {
        SNSModule.OpenFacebookPage("42");
        // Without the Facebook app, the web page URL is opened.
        assertEquals("https://www.facebook.com/42", shadowOf(activity).getNextStartedActivity().getDataString());

        UnityPluginExample.installSendTarget(activity, "com.facebook.katana", "com.facebook.Share", false);
        SNSModule.OpenFacebookPage("42");
        // An installed but disabled Facebook app still gets the web page URL.
        assertEquals("https://www.facebook.com/42", shadowOf(activity).getNextStartedActivity().getDataString());

        UnityPluginExample.installSendTarget(activity, "com.facebook.katana", "com.facebook.Share", true);
        SNSModule.OpenFacebookPage("42");
        assertEquals("fb://page/42", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
