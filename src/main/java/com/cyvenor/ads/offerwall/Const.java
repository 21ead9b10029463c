/*
 * Static SDK settings, written directly by the caller within this package and read back through
 * getters by HttpRequest. getPreferences opens the SDK's private preferences through
 * Factory.context, so Factory.context must be set before it or the mid is used.
 */
package com.cyvenor.ads.offerwall;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values that the SDK's caller sets before the first request: mode 1 is test mode.
 */
public final class Const {
    protected static int mode;
    protected static int environment;
    protected static String settingsUrl;
    protected static String countryCode;

    protected static int getMode() {
        return mode;
    }

    protected static int getEnvironment() {
        return environment;
    }

    protected static String getSettingsUrl() {
        return settingsUrl;
    }

    /**
     * The country code; null leaves it out of the requests.
     */
    protected static String getCountryCode() {
        return countryCode;
    }

    protected static SharedPreferences getPreferences() {
        return Factory.context.getSharedPreferences("com.cyvenor.ads.offerwall", Context.MODE_PRIVATE);
    }
}
