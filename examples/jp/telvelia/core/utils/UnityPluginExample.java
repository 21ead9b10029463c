/*
 * Plays Unity's side of the plug-in under Robolectric. A set-up Activity is put in
 * UnityPlayer.currentActivity, and share targets, a device id, an Android id and mounted storage
 * are faked. The SNSModule and BaseUtils static methods are then called in turn. After each call,
 * report drains three outputs: log items tagged UnityPlayer, activities started from the Activity,
 * and toasts. Its counters persist between calls, so each report shows only what is new. The
 * storage permission is granted midway, so shareImageToFacebook runs both without it and with it.
 */
package jp.telvelia.core.utils;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;

import jp.telvelia.core.SNSModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Does Unity's part for the plug-in: sets up a phone and an Activity, calls the static methods as
 * Unity's scripts do and prints what comes back. Inputs: -Dunity.text, -Dunity.path,
 * -Dunity.facebookId and -Dunity.facebookApp (true: the Facebook app is installed).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityPluginExample.CompletingMediaScanner.class)
public class UnityPluginExample {
    /**
     * Number of UnityPlayer log items already printed; report starts from here so earlier messages
     * are not printed again.
     */
    private static int unityMessagesSeen;
    /**
     * Number of toasts already printed, compared with ShadowToast.shownToastCount() in report.
     */
    private static int toastsSeen;

    /**
     * Completes each scan at once, as the device's media scanner would, so that the plug-in's
     * callback runs; Robolectric's own shadow only records the scan.
     */
    @Implements(MediaScannerConnection.class)
    public static class CompletingMediaScanner {
        @Implementation
        public static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                    MediaScannerConnection.OnScanCompletedListener callback) {
            // Runs synchronously on the caller's thread, so every callback has finished before
            // scanFile returns. Each path gets a file Uri built from it, whether or not the file
            // exists.
            for (String path : paths) {
                callback.onScanCompleted(path, Uri.fromFile(new File(path)));
            }
        }
    }

    /**
     * Installs an app whose activity takes ACTION_SEND of text and images.
     */
    public static void installSendTarget(Context context, String packageName, String activityName, boolean enabled)
            throws IntentFilter.MalformedMimeTypeException {
        // The enabled flag goes into ApplicationInfo, so passing false sets up a target that is
        // installed but disabled.
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        app.applicationInfo.enabled = enabled;
        shadowOf(context.getPackageManager()).installPackage(app);
        // Registers the component by name so the intent filter added below has an activity to
        // attach to.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName(packageName, activityName));
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        filter.addDataType("text/plain");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(new ComponentName(packageName, activityName), filter);
    }

    /**
     * Twitter and LINE are always installed, and the Facebook app only when facebook is true. So
     * -Dunity.facebookApp=false leaves it absent for the share calls.
     */
    public static void installSocialApps(Context context, boolean facebook) throws IntentFilter.MalformedMimeTypeException {
        if (facebook) {
            installSendTarget(context, "com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler", true);
        }
        installSendTarget(context, "com.twitter.android", "com.twitter.composer.ComposerActivity", true);
        installSendTarget(context, "jp.naver.line.android", "jp.naver.line.android.activity.selectchat.SelectChatActivity", true);
    }

    @Test
    public void run() throws Exception {
        String text = System.getProperty("unity.text", "Hello from Unity");
        String path = System.getProperty("unity.path", "/sdcard/screenshot.jpg");
        String facebookId = System.getProperty("unity.facebookId", "1234567890");
        // Boolean.parseBoolean gives true only for "true" in any letter case, and false for
        // anything else.
        boolean facebookApp = Boolean.parseBoolean(System.getProperty("unity.facebookApp", "true"));

        // setup() takes the Activity through create, start and resume, so it has a window and a
        // content view for the screen calls below.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Checked below: BaseUtils.getActivity must return this same instance.
        UnityPlayer.currentActivity = activity;
        installSocialApps(activity, facebookApp);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("356938035643809");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        print("getActivity() is UnityPlayer.currentActivity", BaseUtils.getActivity() == activity);

        System.out.println("\n-- without the storage permission");
        // Runs before any grant, so the last permission request's first permission and its request
        // code are printed next.
        SNSModule.shareImageToFacebook(text, path);
        print("requested permissions", String.valueOf(shadowOf(activity).getLastRequestedPermission().requestedPermissions[0])
                + " code " + shadowOf(activity).getLastRequestedPermission().requestCode);
        report(activity);

        // Granted on the application, so these three hold for every later check in this run,
        // including checkPermission and checkSavePhotoPermission below.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        System.out.println("\n-- with the storage permission");
        SNSModule.shareImageToFacebook(text, path);
        report(activity);
        SNSModule.shareImageToTwiter(text, path);
        report(activity);
        SNSModule.shareImageToInstagram(text, path);
        report(activity);
        SNSModule.shareImageToLine(text, path);
        report(activity);
        System.out.println("shareImageToTwiter with an empty path:");
        // Shows how shareImageToTwiter behaves with no image path at all.
        SNSModule.shareImageToTwiter(text, "");
        report(activity);

        System.out.println("\n-- Facebook page");
        SNSModule.OpenFacebookPage(facebookId);
        report(activity);

        System.out.println("\n-- save a photo to the album");
        // Any MediaScannerConnection.scanFile made here completes at once through
        // CompletingMediaScanner, so the callback's output reaches report.
        BaseUtils.savePhotoToAlbum(path);
        report(activity);

        System.out.println("\n-- device");
        // The telephony device id and ANDROID_ID set above are the values these calls see on this
        // fake device.
        print("getDeviceId", BaseUtils.getDeviceId());
        print("getMacAddress", BaseUtils.getMacAddress());
        print("getIMEI", BaseUtils.getIMEI());
        print("getAndroidSecureId", BaseUtils.getAndroidSecureId());
        print("md5(" + text + ")", BaseUtils.md5(text));
        print("getDeviceDensity", BaseUtils.getDeviceDensity());
        print("getFreeDiskSpace", BaseUtils.getFreeDiskSpace());
        print("getMediaFolderDevicePath", BaseUtils.getMediaFolderDevicePath());
        print("checkPermission(READ_EXTERNAL_STORAGE)", BaseUtils.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE));
        print("checkSavePhotoPermission", BaseUtils.checkSavePhotoPermission());

        System.out.println("\n-- screen");
        BaseUtils.setStatusBarHidden(true);
        // Prints the decor view's system UI visibility flags as an int after each call.
        print("setStatusBarHidden(true): system UI flags", activity.getWindow().getDecorView().getSystemUiVisibility());
        BaseUtils.setStatusBarHidden(false);
        print("setStatusBarHidden(false): system UI flags", activity.getWindow().getDecorView().getSystemUiVisibility());
        print("getLowProfileFlag", BaseUtils.getLowProfileFlag());
        // Called twice; the loop below prints every WebView child of the content view, showing how
        // many banners the two calls leave.
        BaseUtils.fixDisplayAdBanner();
        BaseUtils.fixDisplayAdBanner();
        // android.R.id.content is the Activity's content frame, where the banner WebViews are
        // looked for.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof WebView) {
                WebView banner = (WebView) content.getChildAt(i);
                print("fixDisplayAdBanner twice: WebView", banner.getLayoutParams().width + "x"
                        + banner.getLayoutParams().height + " at (" + banner.getX() + ", " + banner.getY() + ")");
            }
        }

        System.out.println("\n-- repeat-safe toast");
        // Shown twice with the same text; report then prints one line per toast counted since the
        // last report.
        RepeatSafeToast.show(activity, text);
        RepeatSafeToast.show(activity, text);
        report(activity);
    }

    private static void print(String what, Object value) {
        System.out.println(what + ": " + value);
    }

    // Prints what Unity received, the activities started and the toasts shown since the last call.
    private static void report(Activity activity) {
        // getLogsForTag returns every item logged with that tag in this test, so the loop starts
        // at unityMessagesSeen to skip those already printed.
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("UnityPlayer");
        for (; unityMessagesSeen < messages.size(); unityMessagesSeen++) {
            print("  Unity receives", messages.get(unityMessagesSeen).msg);
        }
        // getNextStartedActivity removes each intent it returns and gives null when none are left,
        // so this loop empties the queue.
        for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null;
             started = shadowOf(activity).getNextStartedActivity()) {
            print("  started", started.getAction() + " " + started.getData());
            // For a chooser, the wrapped target intent and any EXTRA_INITIAL_INTENTS are printed
            // as well.
            if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
                print("    chooser title", started.getStringExtra(Intent.EXTRA_TITLE));
                printTarget((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT));
                Parcelable[] more = started.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
                // The null check covers choosers built without initial intents.
                for (int i = 0; more != null && i < more.length; i++) {
                    printTarget((Intent) more[i]);
                }
            }
        }
        // getTextOfLatestToast always gives the newest toast, so two toasts since the last report
        // print the newest text twice.
        for (; toastsSeen < ShadowToast.shownToastCount(); toastsSeen++) {
            print("  toast", ShadowToast.getTextOfLatestToast());
        }
    }

    private static void printTarget(Intent target) {
        // Each target must carry an explicit component, because its short component name is
        // printed.
        print("    target", target.getComponent().flattenToShortString() + " type " + target.getType()
                + " text " + target.getStringExtra(Intent.EXTRA_TEXT)
                + " stream " + target.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
