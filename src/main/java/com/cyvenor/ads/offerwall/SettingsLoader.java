package com.cyvenor.ads.offerwall;

import android.util.Log;
import android.util.Pair;

import com.cyvenor.common.Logger;
import com.cyvenor.common.ServiceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loader of the information required for the running application. Process confirmation, the file confirmation,
 * package Confirmation, the location of the URLs, Other setting values, acquisition and management of such as
 * the App version
 */
public final class SettingsLoader {
    /**
     * Shown to callers of ensureLoaded when the request itself fails; parse failures use their own
     * messages.
     */
    private static final String RETRIEVE_ERROR_MESSAGE = "Failed to retrieve data. Please wait a few moments before retrying.";
    /**
     * Fallback validity period of 60 s, used when the server's "expire" value is not a number.
     */
    private static final int DEFAULT_EXPIRE_MILLIS = 1000 * 60;
    /**
     * Validity given when the server's period would put the expiry in the past; also 60 s.
     */
    private static final int TIMEOUT_MILLIS = 1000 * 60;
    private static final String GOOGLE_AID_UID = "google_aid";

    /**
     * Updated only when a response carries "primary_uid"; otherwise the previous value is kept.
     */
    private static boolean googleAidPrimary;

    /**
     * These containers are replaced as a whole by parseSettings, never edited in place, so a
     * reader sees either the old set or the complete new one.
     */
    private static Map<String, String> urls = new HashMap<String, String>();
    private static Map<String, String> settings = new HashMap<String, String>();

    private static List<String> processes = new ArrayList<String>();
    private static List<String> executables = new ArrayList<String>();
    private static List<String> files = new ArrayList<String>();
    private static List<String> packageNames = new ArrayList<String>();
    private static String latestVersion = null;
    /**
     * Absolute time in milliseconds since the epoch; 0 means never loaded or invalidated, and both
     * count as expired. Set only after the parsed values are published, so a reader that finds it
     * valid also finds them.
     */
    private static volatile long expireTime = 0;
    private static String lastErrorMessage = "";

    /**
     * <error code : MessageClass>
     */
    private static Map<String, String> messages = new HashMap<String, String>() {
        {
        	put("JA", "アプリを認識することができません");
        	put("EN", "The application can not be recognized");
        }
    };

    /**
     * Get a corresponding URL
     *
     * @param key key of corresponding URL
     * @return URL
     */
    protected static String getUrl(final String key) throws ServiceException {
        // Unlike the other getters, a failed load is passed on to the caller here.
        ensureLoaded();
        return urls.get(key);
    }

    /**
     * Get check of process
     *
     * @return list of process check
     */
    protected static List<String> getProcesses() {
        // A failed load is swallowed, so this returns the last successfully parsed list, which is
        // empty before the first success. The returned list is the shared one.
        try {
            ensureLoaded();
        } catch (ServiceException ignored) {
        }
        return processes;
    }

    /**
     * Expiration date setting
     *
     * @param time expire time[ms]
     */
    protected static void setExpireTime(long time) {
        // Passing 0 forces a reload on the next access.
        expireTime = time;
    }

    /**
     * Adds every string of the JSON array to the list
     *
     * @param jarray source JSON array
     * @param ret list the strings are added to
     * @throws JSONException
     */
    private static void readStringArray(JSONArray jarray, List<String> ret) throws JSONException {
        int length = jarray.length();
        // ret.get(i) in the log assumes ret was empty on entry; parseSettings always passes a
        // fresh list.
        for (int i = 0; i < length; i++) {
            ret.add(jarray.getString(i));
            Logger.debug(SettingsLoader.class.toString(), "SettingsLoader" + i + " -> " + ret.get(i));
        }
    }

    /**
     * String value is set from JSON object
     *
     * @param json String value is set from JSON object
     * @param map Map where the setting value is stored
     * @throws JSONException
     */
    private static void readStringMap(final JSONObject json, final Map<String, String> map) throws JSONException {
        for (Iterator<String> it = json.keys(); it.hasNext();) {
            String key = it.next();
            // getString also accepts non-string JSON values and returns their text form.
            map.put(key, json.getString(key));
            Logger.debug(SettingsLoader.class.toString(),
                  "SettingsLoader"
                                                         + " "
                                                         + key
                                                         + " -> "
                                                         + map.get(key));
        }
    }

    /**
     * Check parameters from a corresponding key
     *
     * @param key key corresponding value
     * @return parameters
     */
    protected static String getSetting(final String key) {
        try {
            ensureLoaded();
        } catch (ServiceException ignored) {
        }
        return settings.get(key);
    }

    /**
     * Get a list of executables
     *
     * @return list of executables
     */
    protected static List<String> getExecutables() {
        try {
            ensureLoaded();
        } catch (ServiceException ignored) {
        }
        return executables;
    }

    /**
     * Get a long type value for the setting value that corresponds to key .
     *
     * @param key key for the setting value
     * @return long type value of the setting value
     */
    protected static long getLong(final String key) {
        // Returns 0 when the key is missing, the load failed or the value is not a number, since
        // parseLong of null also throws NumberFormatException.
        long ret = 0;
        try {
            ret = Long.parseLong(getSetting(key));
        } catch (NumberFormatException ignored) {
        }
        return ret;
    }

    /**
     * Get the list of Files
     *
     * @return list of Files
     */
    protected static List<String> getFiles() {
        try {
            ensureLoaded();
        } catch (ServiceException ignored) {
        }
        return files;
    }

    /**
     * Get an int type value for the setting value that corresponds to key
     *
     * @param key key for the setting value
     * @return int type value for the setting value that corresponds to key
     */
    protected static int getInt(final String key) {
        // Same rule as getLong: a missing or non-numeric value gives 0.
        int ret = 0;
        try {
            ret = Integer.parseInt(getSetting(key));
        } catch (NumberFormatException ignored) {
        }
        return ret;
    }

    /**
     * Get a list of packages
     *
     * @return list of packages
     */
    protected static List<String> getPackageNames() {
        try {
            ensureLoaded();
        } catch (ServiceException ignored) {
        }
        return packageNames;
    }

    /**
     * Get an error message from code
     *
     * @param code Code corresponding to the error message
     * @return Error message
     */
    protected static String getMessage(String code) {
    	Log.d("AMO" , "Here is the message code " +code +" "+ messages.get(code));
        return messages.get(code);
    }

    /**
     * Whether the primary uid is the Google advertising id
     *
     * @return true when primary_uid is google_aid
     */
    protected static boolean isGoogleAidPrimary() {
        return googleAidPrimary;
    }

    /**
     * Loads the settings again when they have expired
     *
     * @throws ServiceException Throws when the settings cannot be retrieved or parsed
     */
    protected static void ensureLoaded() throws ServiceException {
        // Checked before taking the lock, so a valid cache returns with no network call and no
        // lock.
        if (!isExpired()) {
            return;
        }

        Logger.debug(SettingsLoader.class.toString(), "Settings has expired");

        synchronized (SettingsLoader.class) {
            // A thread that waited here while another loaded uses what that load published.
            if (!isExpired()) {
                return;
            }
            String data = null;
            try {
                HttpRequest request = new HttpRequest();
                List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
                params.add(new Pair<String, String>("mode", String.valueOf(Const.getMode())));
                params.add(new Pair<String, String>("env", String.valueOf(Const.getEnvironment())));
                params.add(new Pair<String, String>("said", Factory.getSaid()));
                params.add(new Pair<String, String>("media_pck_name", Factory.getMediaPackageName()));
                Locale locale = Locale.getDefault();
                params.add(new Pair<String, String>("lcl", locale.toString()));
                data = request.post(Const.getSettingsUrl(), params, false);
                Logger.debug(SettingsLoader.class.toString(), "SettingsLoader Result:" + data);
            } catch (Exception e) {
                // Resetting to 0 makes the next access retry instead of waiting out the old
                // period.
                setExpireTime(0);
                Logger.error(SettingsLoader.class.toString(), e.getClass() + " " + e.getMessage());
                throw new ServiceException(RETRIEVE_ERROR_MESSAGE);
            }

            // A null or empty body is not an error: nothing is parsed, the expiry stays as it was,
            // and onSettingsLoaded still runs.
            if (data != null && data.length() > 0) {
                try {
                    parseSettings(data);
                } catch (ServiceException e) {
                    setExpireTime(0);
                    Logger.error(SettingsLoader.class.toString(), e.getClass() + " " + e.getMessage());
                    throw e;
                }
            }
        }

        // Runs after every fetch that did not throw, never on the cached fast path.
        Factory.onSettingsLoaded();
    }

    /**
     * Parse the JSON format data
     *
     * @param data JSON format data
     * @throws ServiceException Throws when parsing fails
     */
    private static void parseSettings(String data) throws ServiceException {
        // Acquired data
        Map<String, String> mUrls = new HashMap<String, String>();
        // Parsed into local containers first, so a JSONException part-way through leaves the
        // published values untouched.
        Map<String, String> mSettings = new HashMap<String, String>();
        List<String> mProcesses = new ArrayList<String>();
        List<String> mExecutables = new ArrayList<String>();
        List<String> mFiles = new ArrayList<String>();
        List<String> mPackageNames = new ArrayList<String>();

        try {
            JSONObject json = new JSONObject(data);
            // A missing "result" key throws JSONException and is reported as a decode failure.
            if (json.getString("result").equalsIgnoreCase("OK")) {
                // "expire" is a period relative to now: "300000" gives now plus 5 minutes. It is
                // read first, so a response without it publishes nothing.
                String expire = json.getString("expire");
                
             // Configure primary_uid
                if (json.has("primary_uid")) {
                    // Case-sensitive match against "google_aid"; any other value sets false.
                    googleAidPrimary = json.getString("primary_uid").equals(GOOGLE_AID_UID);
                }

                // A missing section yields an empty map or list that still replaces the previous
                // one on publish.
                if (json.has("urls")) {
                    // Read a list of URLs
                    readStringMap(json.getJSONObject("urls"), mUrls);
                }
                if (json.has("settings")) {
                    // Read a list of settings
                    readStringMap(json.getJSONObject("settings"), mSettings);
                }

                if (json.has("checklist")) {
                    // Acquired process lists
                    JSONObject checklist = json.getJSONObject("checklist");
                    if (checklist.has("processes")) {
                        readStringArray(checklist.getJSONArray("processes"), mProcesses);
                    }
                    // Acquired executable file lists
                    if (checklist.has("executables")) {
                        readStringArray(checklist.getJSONArray("executables"), mExecutables);
                    }
                    // Acquired file lists
                    if (checklist.has("files")) {
                        readStringArray(checklist.getJSONArray("files"), mFiles);
                    }
                    // Acquire the package list
                    if (checklist.has("package_names")) {
                        readStringArray(checklist.getJSONArray("package_names"), mPackageNames);
                    }
                }

                // Acquire the latest version
                if (json.has("latest_version")) {
                    // Kept from the previous load when the key is absent.
                    latestVersion = json.getString("latest_version");
                }

                // Overwrite the static list, update
                urls = mUrls;
                settings = mSettings;
                processes = mProcesses;
                executables = mExecutables;
                files = mFiles;
                packageNames = mPackageNames;

                // The expiry is set once the new values are published.
                applyExpireTime(expire);

                // A negative period leaves the expiry already in the past, which would make every
                // getter refetch; it is replaced by now plus 60 s.
                if (isExpired()) {
                    Logger.debug(SettingsLoader.class.toString(), "Extension of expire time");
                    extendExpireTime();
                }

            } else {
                // Error
                lastErrorMessage = json.getString("message");
                throw new ServiceException("Can not get setting's list :" + lastErrorMessage);
            }
        } catch (JSONException e) {
            Logger.error(SettingsLoader.class.toString(), "SettingsLoader"
                                                                                          + " Can not decode setting's list");
            throw new ServiceException("Can not decode setting's list");
        }
    }

    /**
     * Sets the expiration time from a string holding the validity period in milliseconds
     *
     * @param expireString Validity period of the string format
     */
    private static void applyExpireTime(String expireString) {
        long time = DEFAULT_EXPIRE_MILLIS;
        try {
            time = Long.parseLong(expireString);
        } catch (NumberFormatException e) {
            Logger.error(SettingsLoader.class.toString(),
                                    "SettingsLoader"
                                                                            + " Error when parsing expire key "
                                                                            + Log.getStackTraceString(e));
        }

        // Example: at now = 1,000,000 with "60000", the cache stays valid until 1,060,000.
        expireTime = System.currentTimeMillis() + time;
    }

    /**
     * Confirm whether the expiration date has passed
     *
     * @return Whether the expiration date has passed
     */
    private static boolean isExpired() {
        // Strictly earlier than now counts as expired, so the exact expiry millisecond is still
        // valid.
        return expireTime == 0 || expireTime < System.currentTimeMillis();
    }

    /**
     * Extend the due date
     */
    private static void extendExpireTime() {
        expireTime = System.currentTimeMillis() + TIMEOUT_MILLIS;
        Logger.debug(SettingsLoader.class.toString(), "Expire time is extended to " + expireTime);
    }

}
