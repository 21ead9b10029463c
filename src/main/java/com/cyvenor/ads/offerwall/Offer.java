/*
 * Tracks one tapped offer through its install reports. The constructor accepts either a fresh tap
 * or a saved history entry, and toJson writes every field back, so an offer survives being stored
 * and reloaded. Each reporting step sends one request through request and sets the status from the
 * server's result field. The status checks and resetStatus let the caller choose what to send next
 * and retry a failed step. Ordering follows the index that the caller assigns.
 */
package com.cyvenor.ads.offerwall;

import android.util.Pair;

import com.cyvenor.common.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tapped offer and the step its install report has reached, kept as JSON in the tap history.
 * Statuses: 11 tapped, 12 notify failed, 21 notified, 22 not installed at the last look, 31
 * installed, 101 done, 201 result NG, 202 result request failed.
 */
public class Offer implements Comparable<Offer> {
    protected static final int STATUS_TAPPED = 11;
    protected static final int STATUS_NOTIFY_FAILED = 12;
    protected static final int STATUS_NOTIFIED = 21;
    protected static final int STATUS_NOT_INSTALLED = 22;
    protected static final int STATUS_INSTALLED = 31;

    /**
     * These four are fixed at construction; only status, index and error change afterwards.
     */
    private final String appId;
    private final String campaignId;
    private final String packageName;
    private final long tapTimeMillis;
    private int status;
    /**
     * Position that compareTo orders by; set by the caller and saved in the JSON.
     */
    private int index;
    /**
     * Set only by checkStatus and never cleared here; a saved true comes back through the
     * constructor.
     */
    private boolean error;

    /**
     * A new tap carries app_id, campaign_id and package_name; status 11 and the tap time now are
     * taken where they are absent.
     */
    public Offer(JSONObject json) throws JSONException {
        // getString throws JSONException when a key is missing, so these three fields are
        // required.
        appId = json.getString("app_id");
        campaignId = json.getString("campaign_id");
        packageName = json.getString("package_name");
        // A reloaded entry keeps its saved tap time; only a new tap takes the current time, which
        // starts its expiry clock.
        tapTimeMillis = json.optLong("tap_time", System.currentTimeMillis());
        status = json.optInt("status", STATUS_TAPPED);
        index = json.optInt("index", 0);
        error = json.optBoolean("error", false);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("app_id", appId);
        json.put("campaign_id", campaignId);
        json.put("package_name", packageName);
        json.put("tap_time", tapTimeMillis);
        json.put("status", status);
        json.put("index", index);
        json.put("error", error);
        return json;
    }

    public String getAppId() {
        return appId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getStatus() {
        return status;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isError() {
        return error;
    }

    @Override
    public int compareTo(Offer other) {
        // Compares directly rather than by subtraction, which could overflow for far-apart
        // indexes; equal indexes give 0.
        return index < other.index ? -1 : (index == other.index ? 0 : 1);
    }

    /**
     * Reports the tap; OK gives 21, anything else 12.
     */
    protected void notifyInstalling() {
        // equalsIgnoreCase with a null result is false, so a failed request also gives 12.
        status = "OK".equalsIgnoreCase(request("notify_installing", false)) ? STATUS_NOTIFIED : STATUS_NOTIFY_FAILED;
    }

    /**
     * Once the package is installed, reports it; OK gives 31, otherwise 22.
     */
    protected void confirmInstallingResult() {
        // When the package is missing, && skips the request, so nothing is sent and the status
        // becomes 22.
        status = Factory.isInstalled(packageName) && "OK".equalsIgnoreCase(request("confirm_installing", false))
                ? STATUS_INSTALLED : STATUS_NOT_INSTALLED;
    }

    /**
     * Asks for the result of the install: OK gives 101, any other result 201, a failed request 202.
     */
    protected void retrieveInstallingResult() {
        String result = request("installing_result", true);
        // Example: result "ok" gives 101 because case is ignored, "NG" gives 201, and any failure
        // inside request gives null and so 202.
        status = result == null ? 202 : ("OK".equalsIgnoreCase(result) ? 101 : 201);
    }

    /**
     * A tap older than the setting offer_expire_millisec, when above 0, is in error.
     */
    protected void checkStatus() {
        long expireMillis = SettingsLoader.getLong("offer_expire_millisec");
        // Example: a limit of 86400000 and a tap two days old gives an age of about 172800000,
        // past the limit, so error is set. A limit of 0 or less turns the check off.
        if (expireMillis > 0 && System.currentTimeMillis() - tapTimeMillis > expireMillis) {
            error = true;
        }
    }

    protected boolean shouldSkipSending() {
        // An offer in error, or one whose result request ended in 201 or 202, is skipped; 101 is
        // not skipped by this check.
        return error || status == 201 || status == 202;
    }

    protected boolean isSendOfferStatus() {
        // True only for the statuses before a result: 11, 12, 21, 22 and 31.
        return status == STATUS_TAPPED || status == STATUS_NOTIFY_FAILED || status == STATUS_NOTIFIED
                || status == STATUS_NOT_INSTALLED || status == STATUS_INSTALLED;
    }

    /**
     * A failed step goes back to its first status: 12 to 11, 22 to 21, 201 and 202 to 31.
     */
    protected void resetStatus() {
        // Any other status, including 11, 21, 31 and 101, is left as it is.
        if (status == STATUS_NOTIFY_FAILED) {
            status = STATUS_TAPPED;
        } else if (status == STATUS_NOT_INSTALLED) {
            status = STATUS_NOTIFIED;
        } else if (status == 201 || status == 202) {
            status = STATUS_INSTALLED;
        }
    }

    // The server's "result" for this offer at the URL of that key, or null when the request fails.
    private String request(String urlKey, boolean get) {
        // The same three identifying fields go with every step; get or post then appends the
        // common parameters.
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("app_id", appId));
        params.add(new Pair<String, String>("campaign_id", campaignId));
        params.add(new Pair<String, String>("package_name", packageName));
        try {
            HttpRequest request = new HttpRequest();
            String url = SettingsLoader.getUrl(urlKey);
            // Only installing_result uses GET; the other two steps use POST.
            String body = get ? request.get(url, params, true) : request.post(url, params, true);
            // A body that is not JSON, or that has no result, throws and is caught below like a
            // network failure.
            return new JSONObject(body).getString("result");
        } catch (Exception e) {
            Logger.error(Offer.class.toString(), urlKey + " " + e.getClass() + " " + e.getMessage());
            return null;
        }
    }
}
