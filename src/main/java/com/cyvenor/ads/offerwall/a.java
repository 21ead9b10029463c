package com.cyvenor.ads.offerwall;

import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public class a {
    private final com.cyvenor.common.c a_4;

    protected a() {
    	this.a_4 = new com.cyvenor.common.c();
    }

    /**
     * Spaces become %20 rather than URLEncoder's '+'; a null value is encoded as the text "null".
     */
    private static String a(final String s) {
        try {
            return URLEncoder.encode((new StringBuilder(String.valueOf(s))).toString(), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException unsupportedencodingexception) {
            // Every Java platform must support UTF-8, so this is not expected to run.
            throw new RuntimeException(unsupportedencodingexception);
        }
    }

    // Adds the list stored under the key as one comma-joined parameter, if it is not empty.
    private static void a(final List<Pair<String, String>> list, final String key) {
        final List<?> invalids = (List<?>) Factory.h().get(key);
        if (invalids != null && !invalids.isEmpty()) {
            list.add(new Pair<String, String>(key, TextUtils.join(",", invalids)));
        }
    }

    /**
     * Joins pairs as k=v&k=v with both sides encoded; an empty list gives "".
     */
    private static String b(final List<Pair<String, String>> list) {
        final StringBuilder builder = new StringBuilder();
        for (final Pair<String, String> pair : list) {
            if (builder.length() != 0) {
                builder.append("&");
            }
            builder.append(a((String) pair.first)).append("=").append(a((String) pair.second));
        }
        return builder.toString();
    }


    // Describes the OS and device; each field ends with ';', an absent one leaves just the ';'.
    protected String a()
    {
        StringBuffer stringbuffer = new StringBuffer("Android");
        if(Build.VERSION.RELEASE != null)
            stringbuffer.append(Build.VERSION.RELEASE).append(";");
        else
            stringbuffer.append(";");
        if(Build.VERSION.INCREMENTAL != null)
            stringbuffer.append(Build.VERSION.INCREMENTAL).append(";");
        else
            stringbuffer.append(";");
        stringbuffer.append(Build.VERSION.SDK_INT).append(";");
        if(android.os.Build.BRAND != null)
            stringbuffer.append(android.os.Build.BRAND).append(";");
        else
            stringbuffer.append(";");
        if(android.os.Build.DEVICE != null)
            stringbuffer.append(android.os.Build.DEVICE).append(";");
        else
            stringbuffer.append(";");
        if(android.os.Build.MODEL != null)
            stringbuffer.append(android.os.Build.MODEL).append(";");
        else
            stringbuffer.append(";");
        if(android.os.Build.PRODUCT != null)
            stringbuffer.append(android.os.Build.PRODUCT).append(";");
        else
            stringbuffer.append(";");
        if(android.os.Build.FINGERPRINT != null)
            stringbuffer.append(android.os.Build.FINGERPRINT).append(";");
        else
            stringbuffer.append(";");
        return stringbuffer.toString();
    }

    /**
     * Posts the encoded pairs as a form body and returns field g of the response; with flag true
     * the common parameters are first appended to the caller's list.
     */
    protected String a(final String url, final List<Pair<String, String>> list, final boolean flag) throws com.cyvenor.common.ServiceException {
        if (flag) {
            this.a(list);
        }
        final String buildQuery = b(list);
        // An empty body is not logged; the URL always is.
        if (buildQuery.length() > 0) {
            com.cyvenor.common.Logger.debug(a.class.toString(), buildQuery);
        }
        com.cyvenor.common.Logger.debug(a.class.toString(), "postUrl=" + url);
        return a_4.a(url, buildQuery, "application/x-www-form-urlencoded").g;
    }

    /**
     * Appends the shared parameters to list in place, so calling it twice on one list adds each
     * key twice.
     */
    protected void a(final List<Pair<String, String>> list) {
        com.cyvenor.common.Logger.debug(a.class.toString(), this.a());
        list.add(new Pair<String, String>("env", String.valueOf(Const.getEnvironment())));
        list.add(new Pair<String, String>("said", Factory.getSaid()));
        list.add(new Pair<String, String>("lcl", Locale.getDefault().toString()));
        // The mid is left out when a Google advertising id is set and it is the primary uid;
        // otherwise Factory.g() is called first if no mid is present yet.
        if (Factory.d() == null || Factory.d().length() == 0 || !SettingsLoader.isGoogleAidPrimary()) {
            final String mid = Factory.f();
            if (mid == null || mid.length() == 0) {
            	// Factory.f() is read again below, so the mid added reflects this call.
            	Factory.g();
            }
            list.add(new Pair<String, String>("mid", Factory.f()));
        }
        // Added even when null or empty; a null value is sent as "null".
        list.add(new Pair<String, String>("google_aid", Factory.d()));
        list.add(new Pair<String, String>("google_ad_tracking", String.valueOf(Factory.e() ? 1 : 0)));
        list.add(new Pair<String, String>("net_op", Factory.i()));
        list.add(new Pair<String, String>("net_op_name", Factory.j()));
        list.add(new Pair<String, String>("sim_op", Factory.k()));
        list.add(new Pair<String, String>("sim_op_name", Factory.l()));
        list.add(new Pair<String, String>("media_pck_name", Factory.getMediaPackageName()));
        list.add(new Pair<String, String>("os", this.a()));
        list.add(new Pair<String, String>("sdkv", "3.0.2"));
        // Unix time in whole seconds.
        list.add(new Pair<String, String>("t", String.valueOf(System.currentTimeMillis()/1000)));

        if (1 == Const.getMode()) {
            list.add(new Pair<String, String>("cyvenorTestMode", String.valueOf(1)));
        }
        a(list, "invalids_1");
        a(list, "invalids_2");
        a(list, "invalids_3");
        a(list, "invalids_4");
        final String countryCode = Const.e();
        // Left out when null, but sent when empty.
        if (countryCode != null) {
            list.add(new Pair<String, String>("countryCode", countryCode));
        }

    }

    protected String b(final String baseUrl, final List<Pair<String, String>> params, final boolean addCommonParams) throws com.cyvenor.common.ServiceException {
        final String buildUrl = c(baseUrl, params, addCommonParams);
        return a_4.a(buildUrl, "application/x-www-form-urlencoded").g;
    }

    /**
     * A null list works only when flag is false, since a(list) adds to it first. "?" is appended
     * whenever there are pairs, so s must not already carry a query.
     */
    protected String c(final String s, final List<Pair<String, String>> list, final boolean flag) {
        boolean first = true;
        if (flag) {
            this.a(list);
        }
        final StringBuffer sb = new StringBuffer(s);
        if (list != null && list.size() > 0) {
            sb.append("?");
            for (final Pair<String, String> pair : list) {
                if (!first) {
                    sb.append("&");
                }
                sb.append(a((String) pair.first)).append("=").append(a((String) pair.second));
                first = false;
            }
        }
        return sb.toString();
    }
}
