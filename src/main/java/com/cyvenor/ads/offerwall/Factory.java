/*
 * Supplies the per-device values that HttpRequest.addCommonParams sends: the caller-set ids, the
 * mid kept in preferences, telephony operators and checklist results. All of these go through the
 * static context, so it must be set before any getter or onSettingsLoaded runs. onSettingsLoaded
 * reads the four checklists from SettingsLoader and rebuilds the invalids map. addCommonParams
 * then sends that map as the invalids_1 to invalids_4 parameters.
 */
package com.cyvenor.ads.offerwall;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The device and the caller's values that go out with every request. context, said, googleAid
 * and googleAdTracking are set by the SDK's caller.
 */
public final class Factory {
    protected static Context context;
    protected static String said;
    protected static String googleAid;
    protected static boolean googleAdTracking;

    /**
     * Preference key shared by getMid and createMid.
     */
    private static final String MID_KEY = "cyvenor_mid";

    /**
     * Which checklist entries are present on the device, under invalids_1 to invalids_4; replaced
     * as a whole after each settings load.
     */
    private static Map<String, List<String>> invalids = new HashMap<String, List<String>>();

    protected static String getSaid() {
        return said;
    }

    protected static String getMediaPackageName() {
        return context.getPackageName();
    }

    protected static String getGoogleAid() {
        return googleAid;
    }

    protected static boolean isGoogleAdTracking() {
        return googleAdTracking;
    }

    /**
     * The mid kept in the SDK's preferences, null before createMid() makes one.
     */
    protected static String getMid() {
        return Const.getPreferences().getString(MID_KEY, null);
    }

    protected static void createMid() {
        // Each call replaces any stored mid with a new random UUID. commit() writes synchronously,
        // so a getMid right after returns it.
        Const.getPreferences().edit().putString(MID_KEY, UUID.randomUUID().toString()).commit();
    }

    protected static Map<String, List<String>> getInvalids() {
        return invalids;
    }

    protected static String getNetworkOperator() {
        return telephony().getNetworkOperator();
    }

    protected static String getNetworkOperatorName() {
        return telephony().getNetworkOperatorName();
    }

    protected static String getSimOperator() {
        return telephony().getSimOperator();
    }

    protected static String getSimOperatorName() {
        return telephony().getSimOperatorName();
    }

    /**
     * Looked up from context on every call, not cached.
     */
    private static TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Finds which entries of the settings' checklist are present: running processes, executables
     * in a directory of PATH, existing files and installed packages.
     */
    protected static void onSettingsLoaded() {
        // Filled in a new map and assigned only at the end. A reader sees either the previous
        // complete map or the new one, never a partly filled one.
        Map<String, List<String>> found = new HashMap<String, List<String>>();

        List<String> running = new ArrayList<String>();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses may return null; the inner loop's null check then treats every
        // name as not running.
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        for (String name : SettingsLoader.getProcesses()) {
            // Matches the exact process name; break stops at the first match, so each name is
            // added at most once.
            for (int n = 0; processes != null && n < processes.size(); n++) {
                if (name.equals(processes.get(n).processName)) {
                    running.add(name);
                    break;
                }
            }
        }
        found.put("invalids_1", running);

        List<String> executables = new ArrayList<String>();
        String path = System.getenv("PATH");
        for (String name : SettingsLoader.getExecutables()) {
            // A missing PATH counts as empty, and empty entries such as one from "::" are skipped.
            // Example: PATH /sbin:/system/bin and name x lists x if /sbin/x or /system/bin/x
            // exists.
            for (String dir : (path == null ? "" : path).split(File.pathSeparator)) {
                if (dir.length() > 0 && new File(dir, name).exists()) {
                    executables.add(name);
                    break;
                }
            }
        }
        found.put("invalids_2", executables);

        List<String> files = new ArrayList<String>();
        for (String name : SettingsLoader.getFiles()) {
            // Each name is used as a path; a relative name resolves against the process's working
            // directory.
            if (new File(name).exists()) {
                files.add(name);
            }
        }
        found.put("invalids_3", files);

        List<String> packages = new ArrayList<String>();
        for (String name : SettingsLoader.getPackageNames()) {
            if (isInstalled(name)) {
                packages.add(name);
            }
        }
        found.put("invalids_4", packages);

        invalids = found;
    }

    protected static boolean isInstalled(String packageName) {
        try {
            // Flags 0 only asks whether the package exists; NameNotFoundException means it is not
            // installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
