/*
 * Static helpers for an Android activity hosted by Unity. Every helper first resolves the
 * activity: one stored by setActivity, otherwise UnityPlayer.currentActivity. The helpers then
 * read device state (permissions, storage, density, identifiers), change system UI or register
 * media. Static fields hold the activity, a cached density and a single overlay WebView. The
 * identifier getters swallow exceptions and return null. getDeviceId combines those getters into
 * one MD5 hex string.
 */
package jp.telvelia.core.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;

import jp.telvelia.core.NativeListener;

public class BaseUtils {
    /**
     * Activity used by every helper; getActivity fills it lazily and setActivity replaces it.
     */
    private static Activity mActivity = null;
    /**
     * Zero means the density has not been measured yet; getDeviceDensity fills it on first use.
     */
    private static float sDensity = 0f;
    /**
     * Holds the one overlay WebView, so fixDisplayAdBanner adds it only on its first call.
     */
    private static WebView sWebViewCheat = null;

    public static boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkSavePhotoPermission() {
        // Short-circuits: when external storage is not mounted, no permission is checked and the
        // result is false. Otherwise both read and write storage permissions must be granted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && checkPermission("android.permission.READ_EXTERNAL_STORAGE") && checkPermission("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * Adds a 2x2 px transparent WebView at most once per process. On a 1080x1920 display
     * it sits at (1078, 1918), the
     * bottom-right corner.
     */
    public static void fixDisplayAdBanner() {
        // This method creates and adds views directly rather than posting to the UI thread, so
        // callers must already be on the UI thread.
        if (sWebViewCheat == null) {
            sWebViewCheat = new WebView(getActivity());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(2, 2);
            getActivity().addContentView(sWebViewCheat, params);
            sWebViewCheat.setBackgroundColor(Color.TRANSPARENT);
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Subtracting the view's 2 px size keeps the whole view inside the display bounds.
            sWebViewCheat.setX(metrics.widthPixels - 2);
            sWebViewCheat.setY(metrics.heightPixels - 2);
        }
    }

    /**
     * An activity given to setActivity is kept. UnityPlayer.currentActivity is used only while
     * none is stored.
     */
    public static Activity getActivity() {
        if (mActivity == null) {
            mActivity = UnityPlayer.currentActivity;
        }
        return mActivity;
    }

    public static String getAndroidSecureId() {
        String androidId = null;
        Activity activity = getActivity();
        try {
            // Any failure, including a null activity, is swallowed and yields null.
            androidId = android.provider.Settings.Secure.getString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
        }
        return androidId;
    }

    public static float getDeviceDensity() {
        // Measured once from the default display. For example, a density of 3.0 is cached and
        // returned on later calls without querying the window manager again.
        if (sDensity == 0f) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            sDensity = metrics.density;
        }
        return sDensity;
    }

    public static String getDeviceId() {
        String deviceId = null;
        try {
            String macAddress = getMacAddress();
            String imeiNumber = getIMEI();
            String androidId = getAndroidSecureId();
            // Parts are joined in the order MAC, IMEI, Android ID, and null parts are skipped. The
            // hash therefore changes whenever any part becomes available or unavailable.
            StringBuffer stringBuffer = new StringBuffer();
            if (macAddress != null) {
                stringBuffer.append(macAddress);
            }
            if (imeiNumber != null) {
                stringBuffer.append(imeiNumber);
            }
            if (androidId != null) {
                stringBuffer.append(androidId);
            }
            // The hash is taken even when all three parts are null; this method returns null only
            // if something throws.
            deviceId = md5(stringBuffer.toString());
        } catch (Exception ex) {
        }
        return deviceId;
    }

    public static long getFreeDiskSpace() {
        try {
            // Index 0 of the external files dirs is the primary storage volume. On any failure the
            // catch returns Long.MAX_VALUE, so callers see an unlimited amount of space rather
            // than an error.
            long free = ContextCompat.getExternalFilesDirs(getActivity(), null)[0].getFreeSpace();
            Log.v("CORE", "FREE SPACE IS " + free);
            return free;
        } catch (Exception ex) {
            return Long.MAX_VALUE;
        }
    }

    public static String getIMEI() {
        String deviceId = null;
        Activity activity = getActivity();
        try {
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(android.content.Context.TELEPHONY_SERVICE);
            // Returns null if the telephony service is missing or the call throws.
            deviceId = telephonyManager.getDeviceId();
        } catch (Exception ex) {
        }
        return deviceId;
    }

    /**
     * Immersive full-screen flags apply only from KitKat upward; otherwise the flag is low
     * profile.
     */
    static int getLowProfileFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE : View.SYSTEM_UI_FLAG_LOW_PROFILE;
    }

    public static String getMacAddress() {
        String macAddress = null;
        Activity activity = getActivity();
        try {
            WifiManager wifiManager = (WifiManager) activity.getSystemService(android.content.Context.WIFI_SERVICE);
            macAddress = wifiManager.getConnectionInfo().getMacAddress();
        } catch (Exception ex) {
        }
        return macAddress;
    }

    public static String getMediaFolderDevicePath() {
        // The returned path always ends with a slash, so callers can append a file name directly.
        return Environment.getExternalStorageDirectory().getPath() + "/";
    }

    public static final String md5(final String s) {
        final String MD5 = "MD5";
        String result = null;

        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance(MD5);
            // getBytes uses the platform default charset, so the digest depends on that encoding
            // for non-ASCII input.
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns the signed byte into 0..255. For example, byte -1
                // becomes 255 and gives "ff", while byte 10 gives "a", which the loop pads to
                // "0a". A 16-byte digest therefore always yields 32 hex characters.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (Exception e) {
        }
        // Reached only when hashing throws, so the method returns null.
        return result;
    }

    public static void savePhotoToAlbum(final String imagePath) {
        final Activity activity = getActivity();
        // Scanning starts on the UI thread. Passing null MIME types lets the scanner infer the
        // type from the file.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    MediaScannerConnection.scanFile(
                            activity,
                            new String[]{imagePath},
                            null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    Log.i("Core", "Scanned " + path + ":");
                                    Log.i("Core", "-> uri=" + uri);

                                    // Message: BaseUtils.savePhotoToAlbum,status,image path
                                    NativeListener.sendMessage("BaseUtils.savePhotoToAlbum,ok," + imagePath);
                                }
                            });
                } catch (Exception ex) {
                    Log.e("Core", "save error:" + ex.toString());
                }
            }
        });
    }

    public static void setActivity(final Activity activity) {
        // Overrides whatever activity getActivity cached, including one taken from UnityPlayer.
        mActivity = activity;
    }

    public static void setStatusBarHidden(final boolean isHidden) {
        final Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Below KitKat the call does nothing and leaves the system UI unchanged.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    return;
                }
                View decorView = activity.getWindow().getDecorView();
                // Hiding applies sticky immersive full-screen flags; showing resets all flags to
                // visible.
                if (isHidden)
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
                else
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        });
    }
}
