package jp.telvelia.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.telvelia.core.utils.BaseUtils;
import jp.telvelia.core.utils.RepeatSafeToast;

public class SNSModule {
    private final static String TAG = SNSModule.class.getSimpleName();
    /**
     * Request code handed to requestPermissions for the storage-read prompt.
     */
    private final static int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 591;

    /**
     * Folder name to save screenshot picture image
     */
    private final static String FOLDER_APP_CACHE = "/com.telvelia.module/";

    /**
     * Name of saved screenshot picture
     */
    private final static String FILE_NAME_SCREENSHOT = "screenshot.jpg";
    /**
     * These names pick the branch in share through compareTo, and otherwise are searched for as
     * substrings of lowercased package and activity class names.
     */
    private final static String APP_NAME_FACEBOOK = "facebook";
    private final static String APP_NAME_TWITER = "twitter";
    private final static String APP_NAME_LINE = "line";
    private final static String APP_NAME_INSTAGRAM = "instagram";

    /**
     * Unity receives the string "true" or "false" through the SNSListener object's OnShared
     * method; true means an intent was started, not that the user finished posting.
     */
    public static void OnShared(boolean isShared) {
        UnityPlayer.UnitySendMessage("SNSListener", "OnShared", isShared ? "true" : "false");
    }

    /**
     * Looked up on every call rather than cached, including from inside the UI-thread runnable.
     */
    private static Activity getCurrentActivity() {
        return BaseUtils.getActivity();
    }

    @SuppressLint("DefaultLocale")
    private static void share(final String nameApp, final String filePath, final String textAndDescription) {
        // The work is posted to the UI thread, so this method returns before any intent starts,
        // and results reach Unity only through OnShared.
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (nameApp.compareTo(APP_NAME_LINE) == 0) {
                        if (isLineInstalled()) {

                            Uri uri = Uri.parse("line://msg/text/" + textAndDescription);
                            Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
                            getCurrentActivity().startActivity(sendIntent);
                            OnShared(true);
                        } else {
                            RepeatSafeToast.show(SNSModule.getCurrentActivity(), "Line not install");
                            OnShared(false);
                        }
                    }
                    else {


                        List<Intent> targetedShareIntents = new ArrayList<Intent>();
                        Intent share = new Intent(android.content.Intent.ACTION_SEND);
                        share.setType("image/jpeg");
                        Activity currentActivity = SNSModule.getCurrentActivity();
                        List<ResolveInfo> appList = currentActivity.getPackageManager().queryIntentActivities(share, 0);
                        // When no app handles image sends, no toast is shown and Unity gets
                        // OnShared(false).
                        if (!appList.isEmpty()) {

                            for (ResolveInfo resInfo : appList) {

                                Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);

                                targetedShare.setType("image/jpg");
                                boolean flg = false;

                                // Lowercasing both names makes the match case-insensitive, e.g. a
                                // package com.example.twitter.client contains "twitter" and
                                // matches.
                                if (resInfo.activityInfo.packageName.toLowerCase().contains(nameApp) ||
                                        resInfo.activityInfo.name.toLowerCase().contains(nameApp)) {
                                    flg = true;
                                }

                                if (flg) {
                                    targetedShare.putExtra(Intent.EXTRA_TEXT, textAndDescription);
                                    targetedShare.putExtra(Intent.EXTRA_TITLE, textAndDescription);
                                    targetedShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                                    targetedShare.setPackage(resInfo.activityInfo.packageName);
                                    // Setting both package and component sends each intent
                                    // straight to that one activity instead of resolving it again.
                                    targetedShare.setComponent(new ComponentName(
                                            resInfo.activityInfo.applicationInfo.packageName, resInfo.activityInfo.name));
                                    targetedShareIntents.add(targetedShare);
                                }

                            }
                            if (targetedShareIntents.size() > 0) {
                                // With three matches, the first is removed and wrapped by
                                // createChooser, and the other two become EXTRA_INITIAL_INTENTS
                                // entries in the same chooser.
                                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0),
                                        currentActivity.getString(R.string.ot__sns_module__title_share_popup));
                                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                                        targetedShareIntents.toArray(new Parcelable[]{}));
                                currentActivity.startActivity(chooserIntent);
                                // Reported as soon as the chooser opens, before the user picks a
                                // target or cancels.
                                SNSModule.OnShared(true);

                            } else {
                                // Facebook and twitter have their own not-found strings; any other
                                // name, instagram included, gets the line string.
                                RepeatSafeToast.show(currentActivity, (nameApp.compareTo(APP_NAME_FACEBOOK) == 0 ?
                                        R.string.ot__snsmodule__app_activity_alert_not_found_facebook_application
                                        : nameApp.compareTo(APP_NAME_TWITER) == 0 ?
                                        R.string.ot__snsmodule__app_activity_alert_not_found_twitter_application :
                                        R.string.ot__snsmodule__app_activity_alert_not_found_line_application));
                                SNSModule.OnShared(false);
                            }
                        } else {
                            SNSModule.OnShared(false);
                        }
                    }
                } catch (Exception e) {
                    // Any failure inside the runnable, such as startActivity finding no handler,
                    // is logged and reported to Unity as false.
                    android.util.Log.v("VM", "Exception while sending image on" + nameApp + " " + e.getMessage());
                    OnShared(false);
                }
            }
        });
    }

    /**
     * Takes text before path but passes them to share as path, then text, so the argument order
     * differs between the two methods.
     */
    private static void shareImage(String nameApp, String textAndDescription, String filePath) {
        Activity activity = getCurrentActivity();

        //check if required permissions are granted
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // When a rationale is due, the call ends with no request, no share and no OnShared
                // callback, so Unity gets no result from this call.
                return;
            }

            // No explanation needed, we can request the permission.

            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            // The permission prompt is asynchronous; this call ends without sharing or calling
            // OnShared, so sharing needs a later call once access is granted.
            return;
        }

        // A null or empty path skips sharing, again without any OnShared callback.
        if (filePath != null && filePath.length() != 0) {
            share(nameApp, filePath, textAndDescription);
        }
    }

    public static void OpenFacebookPage(String FacebookID) {
        String packageName = "com.facebook.katana";
        Activity activity = getCurrentActivity();
        PackageInfo info = null;
        try {
            // NameNotFoundException for an absent app leaves info null, which selects the web URL
            // below.
            info = activity.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Intent intent;
        if (info != null && info.applicationInfo.enabled) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + FacebookID));
            activity.startActivity(intent);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + FacebookID));
            activity.startActivity(intent);
        }
    }

    /**
     * @param textAndDescription facebook text and image description
     * @param data               path of the image file
     */
    public static void shareImageToFacebook(String textAndDescription, String data) {
        Log.d(TAG, "shareImageToFacebook: " + data);
        shareImage(APP_NAME_FACEBOOK, textAndDescription, data);
    }

    public static void shareImageToLine(String textAndDescription, String data) {
        Log.d(TAG, "shareImageToLine: " + data);
        shareImage(APP_NAME_LINE, textAndDescription, data);
    }

    /**
     * Keeps the single-t spelling of its constant; callers reaching it by name must use exactly
     * this spelling.
     */
    public static void shareImageToTwiter(String textAndDescription, String data) {
        Log.d(TAG, "shareImageToTwiter: " + data);
        shareImage(APP_NAME_TWITER, textAndDescription, data);
    }

    public static void shareImageToInstagram(String textAndDescription, String data) {
        Log.d(TAG, "shareImageToInstagram: " + data);
        shareImage(APP_NAME_INSTAGRAM, textAndDescription, data);
    }


    /**
     * Searches the activities that accept a generic text send for a class name containing
     * lowercase "line"; unlike the filter in share, this match is case-sensitive.
     */
    private static boolean isLineInstalled() {
        boolean result = false;
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        Activity currentActivity = SNSModule.getCurrentActivity();
        final List<ResolveInfo> activities = currentActivity.getPackageManager().queryIntentActivities(
                intent, 0);
        int size = activities.size();

        for (int i = 0; i < size; i++) {
            final ResolveInfo resolveInfo = activities.get(i);

            // Returns on the first hit; otherwise result stays false and the share path shows the
            // not-installed toast.
            if ((resolveInfo.activityInfo.name.contains("line"))) {
                return true;
            }
        }

        return result;
    }

}
