package com.cyvenor.ads.offerwall;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.cyvenor.common.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class which manages offer information and reports status of offer tap history <br />
 * periodically with recurrent background processes. <br />
 */
public class OfferReporter {
    protected static final String NOTIFY_TAG = "_Notify";
    private static OfferReporter instance = null;
    private static Object LOCK = new Object();
    private static boolean started = false;
    private static Thread worker = null;
    
    // Never replaced, since every method that touches the history locks on it.
    private final Queue<Offer> offerQueue = new ConcurrentLinkedQueue<Offer>();
    private long lastRunMillis = 0L;
    // Read and written under the reporter's own lock.
    private int pendingCount = -1;
    
    /**
     * An private constructor for OfferReporter object.
     */
    private OfferReporter() {
        // If the stored history is malformed, parsing fails before addAll, so the reporter starts
        // with an empty queue instead of failing to construct.
        try {
            loadSavedOfferHistories();
        } catch (JSONException e) {
            Logger.log(OfferReporter.class.toString(),
                "Error while loading offer histories " + Log.getStackTraceString(e), e);
        }
    }
    
    /**
     * An static method to get reporter started.
     */
    protected final static void startReporter() {
        synchronized (LOCK) {
            OfferReporter reporter = getInstance();
            // Only the first call starts the background thread. Later calls return until
            // stopReporter clears the flag.
            if (started) { return; }
            started = true;
            reporter.confirmInBackground("Reporter start!");
        }
    }
    
    /**
     * An static method to add offer to this reporter.
     * 
     * @param offer
     *            a Offer object of tapped offer.
     */
    protected final static void addOffer(Offer offer) {
        synchronized(LOCK) {
            OfferReporter reporter = getInstance();
            try {
                reporter.addHistory(offer);
                // The history is added before the thread starts, so the first cycle already sees
                // this offer.
                if (!started) {
                    started = true;
                    reporter.confirmInBackground("Reporter start!");
                }
            } catch (JSONException e) {
                Logger.log(OfferReporter.class.toString(),
                        "Reporter Failed to add campaign " + Log.getStackTraceString(e), e);
            }
        }
    }
    
    /**
     * An inner private method to start processes in background. 
     * This executes checkProcessAndConfirmAll repeatedly while 
     * the reporter is started.
     * 
     * @param message
     *      A String for a first message if exists.
     */
    private void confirmInBackground(String message) {
        synchronized (LOCK) {
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long sleepInterval = SettingsLoader.getLong("bg_confirming_sleep_millisec");
                    String message2 = message;
                    
                    // The flag is checked once per cycle. stopReporter interrupts the sleep, so a
                    // stopped thread ends before a later start can run a second loop beside it.
                    while(started) {
                        StringBuffer message3 = new StringBuffer(message2).append(" : sleep time = ")
                                .append(sleepInterval).append("ms");
                        Logger.log(OfferReporter.class.toString(), NOTIFY_TAG
                                + "Reporter.checkProcessAndConfirmAll() " + message3.toString());
                        
                        Thread.sleep(sleepInterval);
                        
                        Logger.log(OfferReporter.class.toString(),
                                NOTIFY_TAG + " Reporter.checkProcessAndConfirmAll() : "
                                        + "Thread for Reporter.postProcess finished to sleep "
                                        + sleepInterval + " ms");
                        
                        // The returned status text starts the log line of the next cycle.
                        message2 = instance.checkProcessAndConfirmAll(sleepInterval);
                        // With the default of 60000 ms, the next interval falls between 54001 and
                        // 65999 ms. The remainder takes the sign of the random long, so the
                        // interval can shrink as well as grow.
                        sleepInterval = nextSleepMillis(sleepInterval);
                    }
                    
                    Logger.log(OfferReporter.class.toString(),
                            NOTIFY_TAG + " Reporter.checkProcessAndConfirmAll() stop background process. ");
                } catch (InterruptedException e) {
                    Logger.log(OfferReporter.class.toString(), NOTIFY_TAG
                            + " Reporter.checkProcessAndConfirmAll() " + e.getClass() + " "
                            + e.getMessage(), e);
                }
            }
        });
        worker.start();
        }
    }
    
    /**
     * An mehtod to determine next run interval. The value is 60000L when the
     * current interval is not positive. Otherwise the current interval plus a
     * random offset within a tenth of it is returned.
     * 
     * @param sleepIntervalMillis
     *      A long integer for current sleep milliseconds.
     * @return
     *      A long integer for future sleep milliseconds.
     */
    private long nextSleepMillis(long sleepIntervalMillis) {
        // Used when the current interval is zero or negative.
        long returnMillis = 60 * 1000L;
        Random rand = new Random();
        if (sleepIntervalMillis > 0) {
            returnMillis = sleepIntervalMillis + rand.nextLong() % (sleepIntervalMillis / 10L);
        }
        return returnMillis;
    }
    
    /**
     * An static method to get reporter stopped.
     */
    protected final static void stopReporter() {
        synchronized (LOCK) {
            started = false;
            if (worker != null) {
                worker.interrupt();
            }
        }
    }
    
    /**
     * An inner method to add a Offer to offer queue.
     * 
     * @param offer
     *            A Offer to be added.
     * @throws JSONException
     *             the JSON exception
     */
    private void addHistory(Offer offer) throws JSONException {
        synchronized (offerQueue) {
            Logger.log(OfferReporter.class.toString(), NOTIFY_TAG + " Reporter.addHistory()");
            
            // Loading saved offers to store added offer to be saved.
            loadSavedOfferHistories();
            
            // Stays false when no match is found or every match was removed, so the new offer is
            // then appended and the whole queue is saved.
            boolean isExist = false;
            Iterator<Offer> it = offerQueue.iterator();
            while(it.hasNext()) {
                Offer o1 = it.next();
                if (offer.getAppId().equals(o1.getAppId())
                        && offer.getCampaignId().equals(o1.getCampaignId())
                        && offer.getPackageName().equals(o1.getPackageName())) {
                    
                    Logger.log(OfferReporter.class.toString(), NOTIFY_TAG + " Reporter.addHistory() "
                            + offer.getAppId() + ":" + offer.getPackageName() + " already in queue");
                    
                    // A repeat tap for the same app id, campaign id and package name replaces the
                    // queued entry only while its status is 11 or 12. Any other status keeps the
                    // old entry, and the new tap is dropped without saving.
                    if (o1.getStatus() == Offer.STATUS_TAPPED
                            || o1.getStatus() == Offer.STATUS_NOTIFY_FAILED) {
                        Logger.log(OfferReporter.class.toString(), NOTIFY_TAG + " Reporter.addHistory() "
                                + offer.getAppId() + ":" + offer.getPackageName()
                                + " is replaced as status if before logging");
                        it.remove();
                    } else {
                        isExist = true;
                        break;
                    }
                }
            }
            
            if (!isExist) {
                Logger.log(OfferReporter.class.toString(), NOTIFY_TAG
                        + " Reporter.addHistory() do notification of tap. " + offer.getAppId() + "="
                        + offer.getPackageName());
                offerQueue.add(offer);
                
                Logger.log(OfferReporter.class.toString(), NOTIFY_TAG + " Reporter.addHistory() "
                        + offerQueue.toString());
                saveOfferHistories();
            }
        }
    }
    
    /**
     * An method to get saved offer history in json format.
     * 
     * @return
     *      A String for json of the saved offer history.
     * @throws JSONException
     */
    protected static String getOfferHistoryJson() throws JSONException {
        if (instance != null) {
            return instance.readSavedHistory();
        }
        return "";
    }
    
    /**
     * An method to request to offer for checking installation result.
     * 
     * @param offer
     *            an offer of result.
     * @throws Exception
     *             An exception
     */
    private void sendOfferStatus(Offer offer) throws Exception {
        // A null offer does nothing.
        if (offer != null) {
            // The checks run in order, so an offer whose status changes in one step can take the
            // next step in the same call.
            if (Offer.STATUS_TAPPED == offer.getStatus()
                    || Offer.STATUS_NOTIFY_FAILED == offer.getStatus()) {
                
                Logger.log(OfferReporter.class.toString(), NOTIFY_TAG
                        + " Reporter.sendOfferStatus() do notification of installing. "
                        + offer.getAppId() + "=" + offer.getPackageName());
                offer.notifyInstalling();
            }
            if (Offer.STATUS_NOTIFIED == offer.getStatus()
                    || Offer.STATUS_NOT_INSTALLED == offer.getStatus()) {
                
                Logger.log(OfferReporter.class.toString(), NOTIFY_TAG
                        + " Reporter.sendOfferStatus() do confirm installing result. "
                        + offer.getAppId() + "=" + offer.getPackageName());
                offer.confirmInstallingResult();
            }
            if (Offer.STATUS_INSTALLED == offer.getStatus()) {
                Logger.log(OfferReporter.class.toString(), NOTIFY_TAG
                        + " Reporter.sendOfferStatus() do retrieve installing result. "
                        + offer.getAppId() + "=" + offer.getPackageName());
                offer.retrieveInstallingResult();
            }
            // Runs for every non-null offer, after any of the steps above.
            offer.checkStatus();
        }
    }
    
    /**
     * A static method to confirm all offers if confirming is not in progress.
     */
    protected static void confirmAllIfNeeded() {
        getInstance();
        // Confirmation runs on its own thread. confirmAll checks pendingCount again, so a second
        // thread started in the gap returns without doing work.
        if (instance != null) {
            if (!instance.isConfirming()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        instance.confirmAll();
                    }
                }).start();
            }
        }
    }
    
    /**
     * An method to save an offer who has failed to process with retrieving installation result.
     * This method keeps a maximum of 20 local offer fails.
     * 
     * @param errorOffer
     *            An Offer object for offer to be saved.
     * @return boolean.
     * @throws JSONException
     *             the JSON exception
     */
    private boolean saveLocalError(Offer errorOffer) throws JSONException {
        synchronized (offerQueue) {
            boolean result = false;
            List<Offer> localErrors = loadLocalErrors();
            // Oldest entries in sorted order are dropped first. With 20 already stored, one is
            // removed, and storing the new one keeps the total at 20.
            while (localErrors.size() >= 20) {
                localErrors.remove(0);
            }
            localErrors.add(errorOffer);
            JSONObject jsonObject = new JSONObject();
            Iterator<Offer> iterator = localErrors.iterator();
            while (iterator.hasNext()) {
                Offer next = iterator.next();
                JSONObject json = next.toJson();
                // Entries are keyed by app id, campaign id and package name, as addHistory tells
                // offers apart.
                jsonObject.put(next.getAppId() + ":" + next.getCampaignId() + ":" + next.getPackageName(), json);
            }
            String offerJson = jsonObject.toString();
            Logger.log(OfferReporter.class.toString(), NOTIFY_TAG + " Reporter.saveLocalError() " + offerJson);
            
            SharedPreferences.Editor editor = Const.getPreferences().edit();
            editor.putString("cyvenor_tap_errors", offerJson);
            // commit writes synchronously and returns whether the write succeeded.
            result = editor.commit();
            
            return result;
        }
    }
    
    /**
     * An static method to reset all tapped offers to be confirmed.
     */
    protected static void resetAllOfferStatusStatic() {
        // Creates the reporter if it does not exist yet.
        getInstance().resetAllOfferStatus();
    }
    
    /**
     * An static method to retrieve local error offer histries in json format.
     * 
     * @return String for json.
     */
    protected static String getLocalErrors() {
        if (instance != null) {
            return instance.readLocalErrors();
        }
        return "";
    }
    
    /**
     * A static method to get this instance and initialize if not initialized.
     * 
     * @return this class instance.
     */
    private final static OfferReporter getInstance() {
        // The reporter is created once, under LOCK. The constructor loads the stored history.
        synchronized (LOCK) {
            if (instance == null) {
                instance = new OfferReporter();
            }
            return instance;
        }
    }
    
    /**
     * An private method to save current status of offers in memory to local storage.
     * 
     * @return true if the commit is successful, false with not.
     * @throws JSONException
     *             the JSON exception
     */
    private boolean saveOfferHistories() throws JSONException {
        synchronized(offerQueue) {
            String offerJsonString = toHistoryJson();
            Logger.log(OfferReporter.class.toString(), NOTIFY_TAG + " Reporter.saveOfferHistories() "
                    + offerJsonString);
            SharedPreferences.Editor editor = Const.getPreferences().edit();
            editor.putString("cyvenor_tap_history", offerJsonString);
            return editor.commit();
        }
    }
    
    /**
     * A method to convert offer queue to the json format in memory.
     * 
     * @return
     *      The String of json format for offer histories.
     * @throws JSONException
     */
    private String toHistoryJson() throws JSONException {
        synchronized(offerQueue) {
            JSONObject offerMap = new JSONObject();
            
            Iterator<Offer> iterator = offerQueue.iterator();
            int index = 0;
            while (iterator.hasNext()) {
                Offer next = iterator.next();
                // Offers are numbered in queue order each time the queue is serialized.
                next.setIndex(index++);
                JSONObject json = next.toJson();
                offerMap.put(next.getAppId() + ":" + next.getCampaignId() + ":" + next.getPackageName(), json);
            }
            
            return offerMap.toString();
        }
    }
    
    /**
     * An method to get saved offer histories from local storage.
     * 
     * @return
     *      The Sting for json format of offer histories.
     * @throws JSONException
     */
    private String readSavedHistory() throws JSONException {
        // Empty string when no history has been saved.
        return Const.getPreferences().getString("cyvenor_tap_history", "");
    }
    
    /**
     * An private method to reset offer queue with stored status.
     * 
     * @throws JSONException
     *             the JSON exception
     */
    private void loadSavedOfferHistories() throws JSONException {
        synchronized (offerQueue) {
            // Replaces the in-memory queue with the stored copy, so any change not yet saved is
            // lost. Callers that change the queue reload first and save afterwards.
            offerQueue.clear();
            String offerJson = readSavedHistory();
            Logger.log(OfferReporter.class.toString(), NOTIFY_TAG
                    + " Reporter.loadSavedOfferHistories() " + offerJson);
            // An empty stored string leaves the queue empty.
            if (offerJson.length() > 0) {
                JSONObject jsonObject = new JSONObject(offerJson);
                Iterator<?> iterator = jsonObject.keys();
                
                List<Offer> offerList = new ArrayList<Offer>();
                while (iterator.hasNext()) {
                    // Every stored value must be a JSON object. Any other value fails the cast
                    // with a ClassCastException rather than a JSONException.
                    JSONObject offerJsonTmp = (JSONObject) jsonObject.get((String) iterator.next());
                    offerList.add(new Offer(offerJsonTmp));
                }
                // The stored object has no key order, so entries are put into the natural order of
                // Offer before being queued.
                Collections.sort(offerList);
                offerQueue.addAll(offerList);
            }
        }
    }
    
    /**
     * A method to process and report status with checking delayed process.
     * 
     * @param sleepIntervalMillis
     *      The long integer milliseconds for next sleep time.
     * @return
     *      A String of confirmation status.
     */
    public String checkProcessAndConfirmAll(long sleepIntervalMillis) {
        // Runs under LOCK, so start, stop and add calls wait while a confirmation pass is running
        // here.
        synchronized (LOCK) {
            if (started) {
                long sinceLast = System.currentTimeMillis() - lastRunMillis;
                
                // lastRunMillis is also set by confirmAll calls from confirmAllIfNeeded, so a
                // recent manual pass postpones this one.
                if (sinceLast < sleepIntervalMillis) {
                    return "Skip and post delayed!";
                }
                
                Logger.log(OfferReporter.class.toString(), NOTIFY_TAG + " Reporter.checkProcessAndConfirmAll() do confirm queue.");
                
                int count = confirmAll();
                StringBuffer message3 = new StringBuffer("Queue count is ").append(count);
                Logger.log(OfferReporter.class.toString(), NOTIFY_TAG + " Reporter.checkProcessAndConfirmAll() " + message3.toString());
                return "Unconfirmed count post delayed!";
            }
        }
        return "stop background process. ";
    }
    
    /**
     * An method to reset offers not processed.
     */
    protected void resetAllOfferStatus() {
        synchronized (offerQueue) {
            try {
                loadSavedOfferHistories();
                if (offerQueue != null && offerQueue.size() != 0) {
                    Iterator<Offer> iterator = offerQueue.iterator();
                    while (iterator.hasNext()) {
                        Offer offer = iterator.next();
                        offer.resetStatus();
                    }
                }
            } catch (Exception e) {
                Logger.log(OfferReporter.class.toString(),
                        NOTIFY_TAG + " Reporter.resetAllOfferStatus() " + e.getClass().getName() + " "
                                + e.getMessage(), e);
            } finally {
                // Runs even when the reset failed partway, so statuses already reset are stored.
                try {
                    saveOfferHistories();
                } catch (JSONException e) {
                    Logger.log(OfferReporter.class.toString(),
                            NOTIFY_TAG + " Reporter.resetAllOfferStatus() " + e.getClass().getName() + " "
                                    + e.getMessage(), e);
                }
            }
        }
    }
    
    /**
     * An method to determine the confirming process is working.
     * 
     * @return boolean
     */
    protected boolean isConfirming() {
        // pendingCount is -1 when idle. While a pass runs it holds 0 until the offers are loaded,
        // then the number of offers loaded for that pass.
        synchronized (this) {
            if (pendingCount >= 0) {
                return true;
            }
            
            return false;
        }
    }
    
    /**
     * An method to do confirmation for all offers if is not confirming with last time and processing.
     * 
     * @return integer.
     */
    protected int confirmAll() {
        synchronized (this) {
            // A pass already in progress is not repeated. Its count is returned instead. The pass
            // is claimed in the same lock, so a second caller cannot start beside it.
            if (isConfirming()) {
                return pendingCount;
            }
            pendingCount = 0;
        }
        
        synchronized (offerQueue) {
            // Offers are moved one by one into a new queue. Any polled offer that is not added
            // back is dropped from the history.
            Queue<Offer> pendingOfferQueue = new ConcurrentLinkedQueue<Offer>();
            try {
                // Reloading picks up offers that addOffer has already saved.
                loadSavedOfferHistories();
                if (offerQueue != null && offerQueue.size() > 0) {
                    long sinceLast = System.currentTimeMillis() - lastRunMillis;
                    // Passes closer together than minimum_execution_millisec do nothing and report
                    // the queue size.
                    if (sinceLast < SettingsLoader.getLong("minimum_execution_millisec")) {
                        return offerQueue.size();
                    }
                    
                    synchronized (this) {
                        pendingCount = offerQueue.size();
                    }
                    // Set before the network check, so an attempt made while offline still counts
                    // as a run for throttling.
                    lastRunMillis = System.currentTimeMillis();
                    
                    Logger.log(OfferReporter.class.toString(), NOTIFY_TAG
                            + " Reporter.confirmAll() the history queue is loaded.");
                    
                    ConnectivityManager connectivityManager = (ConnectivityManager) Factory.context.getSystemService(
                            Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                    // Without an active or connected network, offers stay queued and are saved
                    // unchanged by the finally block.
                    if (netInfo == null) {
                        Logger.log(OfferReporter.class.toString(), NOTIFY_TAG + " _Noti null");
                        return offerQueue.size();
                    }
                    if (!netInfo.isConnected()) {
                        Logger.log(OfferReporter.class.toString(), NOTIFY_TAG + " _Noti !netInfo.isConnected()");
                        return offerQueue.size();
                    }
                    
                    Logger.log(OfferReporter.class.toString(), NOTIFY_TAG
                            + " Report.confirmAll() the confirming network is passed.");
                    
                    while (!offerQueue.isEmpty()) {
                        Offer offer = offerQueue.poll();
                        // Skipped offers are not sent. Those not in error wait for the next pass,
                        // and those in error move to the separate error store.
                        if (offer.shouldSkipSending()) {
                            if (!offer.isError()) {
                                pendingOfferQueue.add(offer);
                            } else {
                                saveLocalError(offer);
                            }
                            continue;
                        } else if (offer.isSendOfferStatus()) {
                            try {
                                sendOfferStatus(offer);
                            } catch (Exception e) {
                                Logger.log(OfferReporter.class.toString(), NOTIFY_TAG + " Reporter.confirmAll() "
                                        + e.getClass().getName() + " " + e.getMessage(), e);
                            } catch (Throwable t) {
                                // Errors are rethrown unless the offer is kept or dropped below.
                                switch (offer.getStatus()) {
                                    // 101: the offer is dropped and the error is rethrown.
                                    case 101:
                                        break;
                                    // 201: the offer is kept, or stored as a local error, and the
                                    // error is still rethrown.
                                    case 201:
                                        if (!offer.isError()) {
                                            pendingOfferQueue.add(offer);
                                        } else {
                                            saveLocalError(offer);
                                        }
                                        break;
                                    // 202 and any other status keep the offer and go on to the
                                    // next one without rethrowing.
                                    case 202:
                                        if (!offer.isError()) {
                                            pendingOfferQueue.add(offer);
                                        } else {
                                            saveLocalError(offer);
                                        }
                                        continue;
                                    default:
                                        pendingOfferQueue.add(offer);
                                        continue;
                                }
                                // catch (Exception) below does not take an Error, so it leaves
                                // confirmAll. The finally block still saves the history and resets
                                // pendingCount.
                                throw t;
                            }
                        }
                        // 101 removes the offer from the history. 201 and 202 keep it unless it is
                        // in error, in which case it goes to the error store. Any other status
                        // keeps it.
                        switch (offer.getStatus()) {
                            case 101:
                                continue;
                            case 201:
                                if (!offer.isError()) {
                                    pendingOfferQueue.add(offer);
                                } else {
                                    saveLocalError(offer);
                                }
                                continue;
                            case 202:
                                if (!offer.isError()) {
                                    pendingOfferQueue.add(offer);
                                } else {
                                    saveLocalError(offer);
                                }
                                continue;
                            default:
                                pendingOfferQueue.add(offer);
                                continue;
                        }
                    }
                    
                    // The rebuilt queue becomes the history that the finally block writes to
                    // storage.
                    return pendingOfferQueue.size();
                }
                
                return 0;
            } catch (Exception e) {
                Logger.log(OfferReporter.class.toString(),
                        NOTIFY_TAG + " Reporter.confirmAll() " + e.getClass().getName() + " "
                                + e.getMessage(), e);
                return offerQueue.size();
            } finally {
                // The rebuilt queue goes ahead of any offer not reached yet, so a pass that stops
                // partway keeps the offers it had already moved.
                pendingOfferQueue.addAll(offerQueue);
                offerQueue.clear();
                offerQueue.addAll(pendingOfferQueue);
                try {
                    // Runs on every return, including the early ones, so each call rewrites the
                    // stored history and marks confirming as finished.
                    saveOfferHistories();
                } catch (JSONException e) {
                    Logger.log(OfferReporter.class.toString(),
                            NOTIFY_TAG + " Reporter.confirmAll() " + e.getClass().getName() + " "
                                    + e.getMessage(), e);
                }
                synchronized (this) {
                    pendingCount = -1;
                }
            }
        }
    }
    
    /**
     * An method to process getting local errors.
     * 
     * @return A String for offer error histories in json format.
     */
    protected String readLocalErrors() {
        // Empty string when no error has been saved.
        return Const.getPreferences().getString("cyvenor_tap_errors", "");
    }
    
    /**
     * An method to load error offer histories.
     * 
     * @return A list of error history offers.
     * @throws JSONException
     */
    protected List<Offer> loadLocalErrors() throws JSONException {
        synchronized (offerQueue) {
            List<Offer> localErrors = new ArrayList<Offer>();
            String offerJson = readLocalErrors();
            // An empty stored string gives an empty list.
            if (offerJson.length() > 0) {
                JSONObject jsonObject = new JSONObject(offerJson);
                Iterator<?> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    JSONObject offerJsonTmp = (JSONObject) jsonObject.get((String) iterator.next());
                    localErrors.add(new Offer(offerJsonTmp));
                }
                Collections.sort(localErrors);
            }
            
            return localErrors;
        }
    }
}
