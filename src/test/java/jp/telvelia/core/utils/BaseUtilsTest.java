/*
 * Tests BaseUtils' static helpers under Robolectric. setUp builds a fully set-up Activity and
 * gives it to BaseUtils before every test, so each test starts from that activity even after
 * another test has changed it. Each test then changes Android state through Robolectric shadows
 * (permissions, the telephony device id, secure settings, external storage state) and compares
 * what the helpers return. Results sent to Unity are checked through the messages that the
 * UnityPlayer class logs under the tag "UnityPlayer".
 */
package jp.telvelia.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityPluginExample.CompletingMediaScanner.class)
public class BaseUtilsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // BaseUtils keeps this activity statically. Setting it here undoes the null set in
        // activityFallsBackToUnitysCurrentActivity.
        BaseUtils.setActivity(activity);
    }

    @Test
    public void savedPhotoIsReportedToUnityWhenTheScanCompletes() {
        BaseUtils.savePhotoToAlbum("/sdcard/a.jpg");
        // The UnityPlayer class logs "gameObject.method(message)". The expected text therefore
        // means UnitySendMessage("NativeListener", "OnMessage",
        // "BaseUtils.savePhotoToAlbum,ok,/sdcard/a.jpg"). get(0) requires this to be the first
        // such log in the test.
        assertEquals("NativeListener.OnMessage(BaseUtils.savePhotoToAlbum,ok,/sdcard/a.jpg)",
                ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
    }

    @Test
    public void deviceIdHashesThePartsThatAreThere() {
        String mac = BaseUtils.getMacAddress();
        // Without READ_PHONE_STATE and with no ANDROID_ID stored, both parts are null. The device
        // id must then skip them and hash the mac address alone, not append "null".
        assertNull(BaseUtils.getIMEI());
        assertNull(BaseUtils.getAndroidSecureId());
        assertEquals(BaseUtils.md5(mac), BaseUtils.getDeviceId());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("3569");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        // The parts are joined in a fixed order before hashing: mac, then IMEI, then Android id.
        // With the values above that is mac + "3569" + "a1b2".
        assertEquals(BaseUtils.md5(mac + "3569" + "a1b2"), BaseUtils.getDeviceId());
        // Digest bytes below 0x10 keep their leading zero.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", BaseUtils.md5(""));
    }

    @Test
    public void deviceFactsAndPermissions() {
        // A delta of 0f requires exactly the display density, not an approximation.
        assertEquals(activity.getResources().getDisplayMetrics().density, BaseUtils.getDeviceDensity(), 0f);
        assertTrue(BaseUtils.getFreeDiskSpace() > 0 && BaseUtils.getFreeDiskSpace() < Long.MAX_VALUE);
        // The media folder is the external storage path with a trailing "/" added.
        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/", BaseUtils.getMediaFolderDevicePath());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(BaseUtils.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE));
        // READ_EXTERNAL_STORAGE alone is not enough to save a photo.
        assertFalse(BaseUtils.checkSavePhotoPermission());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(BaseUtils.checkSavePhotoPermission());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With both permissions still granted, storage that is not mounted makes the check false
        // again.
        assertFalse(BaseUtils.checkSavePhotoPermission());
    }

    @Test
    public void statusBarFlagsAndTheAdBannerViewAddedOnce() {
        View decor = activity.getWindow().getDecorView();
        BaseUtils.setStatusBarHidden(true);
        // Hiding sets exactly these three flags and no others. Showing again clears every flag to
        // 0.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN,
                decor.getSystemUiVisibility());
        BaseUtils.setStatusBarHidden(false);
        assertEquals(0, decor.getSystemUiVisibility());
        // Only the IMMERSIVE_STICKY bit of the low-profile flag is checked here; its other bits
        // may vary.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, BaseUtils.getLowProfileFlag() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        ViewGroup content = activity.findViewById(android.R.id.content);
        BaseUtils.fixDisplayAdBanner();
        BaseUtils.fixDisplayAdBanner();
        // Two calls still leave one child, so the second call adds no second banner.
        assertEquals(1, content.getChildCount());
        WebView banner = (WebView) content.getChildAt(0);
        assertEquals(2, banner.getLayoutParams().width);
        // The banner is a WebView 2 px wide, placed against the right edge. On a 480 px wide
        // screen, x is 478.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels - 2, banner.getX(), 0f);
    }

    @Test
    public void activityFallsBackToUnitysCurrentActivity() {
        assertSame(activity, BaseUtils.getActivity());
        // Only identity is compared, so the activity is built without setup().
        Activity unitys = Robolectric.buildActivity(Activity.class).get();
        UnityPlayer.currentActivity = unitys;
        // A set activity wins over UnityPlayer.currentActivity. Unity's activity is returned only
        // after setActivity(null).
        assertSame(activity, BaseUtils.getActivity());
        BaseUtils.setActivity(null);
        assertSame(unitys, BaseUtils.getActivity());
    }
}
