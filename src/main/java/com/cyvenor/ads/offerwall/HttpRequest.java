/*
 * Builds and sends the SDK's HTTP requests through HttpClient. post sends pairs as a form body,
 * while get and buildUrl put them in the query string. Either way, addCommonParams can first
 * append the environment, caller ids, mid, telephony operators, OS string, time, test mode,
 * checklist hits and country code to the caller's list in place. Every key and value passes
 * through encode, and only the response body is returned.
 */
package com.cyvenor.ads.offerwall;

import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.cyvenor.common.HttpClient;
import com.cyvenor.common.Logger;
import com.cyvenor.common.ServiceException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public class HttpRequest {
    /**
     * One HttpClient per HttpRequest; Offer.request makes a new HttpRequest for each step.
     */
    private final HttpClient client;

    protected HttpRequest() {
    	this.client = new HttpClient();
    }

    /**
     * Spaces become %20 rather than URLEncoder's '+'; a null value is encoded as the text "null".
     */
    private static String encode(final String s) {
        try {
            // Example: "a b+c" becomes a%20b%2Bc. A literal '+' is already %2B before the replace,
            // so only spaces are changed.
            return URLEncoder.encode(String.valueOf(s), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException unsupportedencodingexception) {
            // Every Java platform must support UTF-8, so this is not expected to run.
            throw new RuntimeException(unsupportedencodingexception);
        }
    }

    // Adds the list stored under the key as one comma-joined parameter, if it is not empty.
    private static void addInvalids(final List<Pair<String, String>> list, final String key) {
        final List<String> invalids = Factory.getInvalids().get(key);
        // An absent or empty list adds no parameter. Example: [a, b] under invalids_2 gives
        // invalids_2=a,b, which is sent as invalids_2=a%2Cb.
        if (invalids != null && !invalids.isEmpty()) {
            list.add(new Pair<String, String>(key, TextUtils.join(",", invalids)));
        }
    }

    /**
     * Joins pairs as k=v&k=v with both sides encoded; an empty list gives "".
     */
    private static String buildQuery(final List<Pair<String, String>> list) {
        final StringBuilder builder = new StringBuilder();
        for (final Pair<String, String> pair : list) {
            // '&' goes before every pair except the first.
            if (builder.length() != 0) {
                builder.append("&");
            }
            builder.append(encode(pair.first)).append("=").append(encode(pair.second));
        }
        return builder.toString();
    }


    // Describes the OS and device; each field ends with ';', an absent one leaves just the ';'.
    protected String getOsInfo()
    {
        // There is no separator between "Android" and the release. Example: release 13,
        // incremental abc, SDK 33 and null for the rest gives Android13;abc;33;;;;;;
        StringBuffer stringbuffer = new StringBuffer("Android");
        if(Build.VERSION.RELEASE != null)
            stringbuffer.append(Build.VERSION.RELEASE).append(";");
        else
            stringbuffer.append(";");
        if(Build.VERSION.INCREMENTAL != null)
            stringbuffer.append(Build.VERSION.INCREMENTAL).append(";");
        else
            stringbuffer.append(";");
        // SDK_INT is a primitive int, so this field is always present.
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
     * Posts the encoded pairs as a form body and returns the response body; with addCommonParams true
     * the common parameters are first appended to the caller's list.
     */
    protected String post(final String url, final List<Pair<String, String>> list, final boolean addCommonParams) throws ServiceException {
        if (addCommonParams) {
            addCommonParams(list);
        }
        final String query = buildQuery(list);
        // An empty body is not logged; the URL always is.
        if (query.length() > 0) {
            Logger.debug(HttpRequest.class.toString(), query);
        }
        Logger.debug(HttpRequest.class.toString(), "postUrl=" + url);
        // Any ServiceException from client.post passes to the caller unchanged.
        return client.post(url, query, "application/x-www-form-urlencoded").body;
    }

    /**
     * Appends the shared parameters to list in place, so calling it twice on one list adds each
     * key twice.
     */
    protected void addCommonParams(final List<Pair<String, String>> list) {
        // The OS string is built and logged here, then built again for the os parameter below.
        Logger.debug(HttpRequest.class.toString(), getOsInfo());
        // Pairs are added in a fixed order, which is the order they take in the body or query.
        list.add(new Pair<String, String>("env", String.valueOf(Const.getEnvironment())));
        list.add(new Pair<String, String>("said", Factory.getSaid()));
        list.add(new Pair<String, String>("lcl", Locale.getDefault().toString()));
        // The mid is left out when a Google advertising id is set and it is the primary uid;
        // otherwise Factory.createMid() is called first if no mid is present yet.
        if (Factory.getGoogleAid() == null || Factory.getGoogleAid().length() == 0 || !SettingsLoader.isGoogleAidPrimary()) {
            final String mid = Factory.getMid();
            if (mid == null || mid.length() == 0) {
            	// Factory.getMid() is read again below, so the mid added reflects this call.
            	Factory.createMid();
            }
            list.add(new Pair<String, String>("mid", Factory.getMid()));
        }
        // Added even when null or empty; a null value is sent as "null".
        list.add(new Pair<String, String>("google_aid", Factory.getGoogleAid()));
        // true is sent as 1 and false as 0.
        list.add(new Pair<String, String>("google_ad_tracking", String.valueOf(Factory.isGoogleAdTracking() ? 1 : 0)));
        list.add(new Pair<String, String>("net_op", Factory.getNetworkOperator()));
        list.add(new Pair<String, String>("net_op_name", Factory.getNetworkOperatorName()));
        list.add(new Pair<String, String>("sim_op", Factory.getSimOperator()));
        list.add(new Pair<String, String>("sim_op_name", Factory.getSimOperatorName()));
        list.add(new Pair<String, String>("media_pck_name", Factory.getMediaPackageName()));
        list.add(new Pair<String, String>("os", getOsInfo()));
        list.add(new Pair<String, String>("sdkv", "3.0.2"));
        // Unix time in whole seconds.
        list.add(new Pair<String, String>("t", String.valueOf(System.currentTimeMillis()/1000)));

        // Only mode 1 adds cyvenorTestMode=1; any other mode sends nothing for it.
        if (1 == Const.getMode()) {
            list.add(new Pair<String, String>("cyvenorTestMode", String.valueOf(1)));
        }
        // The map starts empty until Factory.onSettingsLoaded first runs, so until then none of
        // these four parameters is added.
        addInvalids(list, "invalids_1");
        addInvalids(list, "invalids_2");
        addInvalids(list, "invalids_3");
        addInvalids(list, "invalids_4");
        final String countryCode = Const.getCountryCode();
        // Left out when null, but sent when empty.
        if (countryCode != null) {
            list.add(new Pair<String, String>("countryCode", countryCode));
        }

    }

    /**
     * buildUrl may add the common parameters to params before the GET is sent.
     */
    protected String get(final String baseUrl, final List<Pair<String, String>> params, final boolean addCommonParams) throws ServiceException {
        final String url = buildUrl(baseUrl, params, addCommonParams);
        return client.get(url, "application/x-www-form-urlencoded").body;
    }

    /**
     * A null list works only when addCommonParams is false, since addCommonParams(list) adds to it
     * first. "?" is appended whenever there are pairs, so baseUrl must not already carry a query.
     */
    protected String buildUrl(final String baseUrl, final List<Pair<String, String>> list, final boolean addCommonParams) {
        // Marks the pair that needs no leading '&'.
        boolean first = true;
        if (addCommonParams) {
            addCommonParams(list);
        }
        final StringBuffer sb = new StringBuffer(baseUrl);
        // Example: baseUrl /p with pairs (a, 1) and (b, x y) gives /p?a=1&b=x%20y. An empty or
        // null list leaves baseUrl as given.
        if (list != null && list.size() > 0) {
            sb.append("?");
            for (final Pair<String, String> pair : list) {
                if (!first) {
                    sb.append("&");
                }
                sb.append(encode(pair.first)).append("=").append(encode(pair.second));
                first = false;
            }
        }
        return sb.toString();
    }
}
