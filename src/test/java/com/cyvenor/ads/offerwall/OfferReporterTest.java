/*
 * Drives OfferReporter through its saved tap history against the server from OfferwallFixture. It
 * covers adding taps, confirm passes that move each offer through numeric statuses, resets, expiry
 * into a capped error store, and the background reporter thread. Statuses are read back through
 * history(), which keys the stored JSON by app id, and server.record() shows which calls the
 * server received.
 */
package com.cyvenor.ads.offerwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfferReporterTest extends OfferwallFixture {
    /**
     * Throws a JSONException if no saved offer has this app id.
     */
    private static int status(String appId) throws Exception {
        return history().getJSONObject(appId).getInt("status");
    }

    @Test
    public void tapsAreSavedAndARepeatTapReplacesOnlyAnUnreportedOne() throws Exception {
        // Indexes follow insertion order: the first tap gets 0 and the second gets 1.
        OfferReporter.addOffer(new Offer(tap("1", "p.one").put("tap_time", 5)));
        OfferReporter.addOffer(new Offer(tap("2", "p.two").put("status", 21)));
        assertEquals(0, history().getJSONObject("1").getInt("index"));
        assertEquals(1, history().getJSONObject("2").getInt("index"));

        // App 1's saved tap has not been reported yet, so each repeat tap replaces it, and its
        // tap_time becomes 6 and then 7.
        OfferReporter.addOffer(new Offer(tap("1", "p.one").put("tap_time", 6).put("status", 12)));
        assertEquals(6, history().getJSONObject("1").getLong("tap_time"));
        OfferReporter.addOffer(new Offer(tap("1", "p.one").put("tap_time", 7)));
        assertEquals(7, history().getJSONObject("1").getLong("tap_time"));
        // App 2 was saved with status 21, so its repeat tap is ignored and the status stays 21.
        OfferReporter.addOffer(new Offer(tap("2", "p.two")));
        assertEquals(21, status("2"));
        // The history JSON is exactly the text stored under the cyvenor_tap_history preference.
        assertEquals(OfferReporter.getOfferHistoryJson(), Const.getPreferences().getString("cyvenor_tap_history", ""));

        OfferReporter.addOffer(new Offer(tap("3", "p.three")));
        OfferReporter.addOffer(new Offer(tap("3", "p.other")));
        // The same app id with a different package makes a separate entry, giving four entries,
        // although history() would show only one of the two app 3 entries.
        assertEquals(4, new JSONObject(OfferReporter.getOfferHistoryJson()).length());
    }

    @Test
    public void eachOfferIsTakenThroughTheInstallSteps() throws Exception {
        install("p.installed");
        OfferReporter.addOffer(new Offer(tap("1", "p.installed")));
        OfferReporter.addOffer(new Offer(tap("2", "p.later")));
        OfferReporter.addOffer(new Offer(tap("3", "p.unknown").put("status", 31)));
        // Two offers remain after the pass, matching the returned 2. p.installed is confirmed and
        // removed, p.later is notified and moves to 22, and app 3, starting at 31 with an
        // uninstalled package, moves to 201 with no server call, as the record shows.
        assertEquals(2, reporter().confirmAll());
        assertFalse(history().has("1"));
        assertEquals(22, status("2"));
        assertEquals(201, status("3"));
        assertEquals("{1:c1=confirmed, 2:c2=notified}", server.record());

        install("p.later");
        // With installing_result pointing at /gone, app 2, now installed, moves from 22 to 202,
        // while app 3 stays at 201.
        serve(settings("'minimum_execution_millisec':'0'").replace("/installing_result", "/gone"));
        reporter().confirmAll();
        assertEquals(202, status("2"));
        assertEquals(201, status("3"));
        server.stop();
        // With the server stopped, the reset turns both 202 and 201 back into 31.
        OfferReporter.resetAllOfferStatusStatic();
        assertEquals(31, status("2"));
        assertEquals(31, status("3"));

        OfferReporter.addOffer(new Offer(tap("4", "p.four")));
        reporter().confirmAll();
        // With the server down, app 4 ends this pass at 12 rather than the 22 app 2 reached while
        // the server was up; app 2 keeps 202.
        assertEquals(12, status("4"));
        assertEquals(202, status("2"));
        OfferReporter.resetAllOfferStatusStatic();
        // The reset maps 12 to 11, while 202 and 201 went to 31, so the value it restores depends
        // on the status.
        assertEquals(11, status("4"));
        // No offer reached the error store during this sequence.
        assertEquals("", OfferReporter.getLocalErrors());
    }

    @Test
    public void offlineAndTooCloseTogetherPassesLeaveTheHistoryAlone() throws Exception {
        OfferReporter.addOffer(new Offer(tap("1", "p.one")));
        ConnectivityManager connectivity = (ConnectivityManager) Factory.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored for the second half.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network the pass returns without changing anything, and the offer keeps
        // status 11.
        assertEquals(1, reporter().confirmAll());
        assertEquals(11, status("1"));

        // A minimum gap of 60000 ms puts the next pass too close to the offline one, so it runs no
        // requests, as the empty record shows.
        serve(settings("'minimum_execution_millisec':'60000'"));
        shadowOf(connectivity).setActiveNetworkInfo(online);
        assertEquals(1, reporter().confirmAll());
        assertEquals(11, status("1"));
        assertEquals("{}", server.record());
    }

    @Test
    public void aPassStartedWhileAnotherIsUnderWayDoesNothing() throws Exception {
        OfferReporter.addOffer(new Offer(tap("1", "p.one")));
        final OfferReporter reporter = reporter();
        // offerQueue is read by reflection so the test can hold its monitor.
        Field queue = OfferReporter.class.getDeclaredField("offerQueue");
        queue.setAccessible(true);
        Thread first = new Thread(new Runnable() {
            @Override
            public void run() {
                reporter.confirmAll();
            }
        });
        // The first pass is expected to set its confirming flag and then wait on this monitor, so
        // the second call finds a pass under way and returns 0 at once.
        synchronized (queue.get(reporter)) {
            first.start();
            // Polls up to 200 times at 10 ms, about two seconds, for the first thread to report
            // that it is confirming.
            for (int i = 0; i < 200 && !reporter.isConfirming(); i++) {
                Thread.sleep(10);
            }
            assertEquals(0, reporter.confirmAll());
            assertEquals(11, status("1"));
        }
        // Once the monitor is released, the first pass finishes and notifies app 1, moving it to
        // 22.
        first.join();
        assertEquals(22, status("1"));
    }

    @Test
    public void expiredOffersMoveToTheErrorStoreOfAtMostTwenty() throws Exception {
        JSONObject stored = new JSONObject();
        for (int i = 0; i < 21; i++) {
            // A tap_time of 0 lies far beyond the one-day offer_expire_millisec, so every offer
            // has expired by the first pass.
            stored.put("e" + i, tap("e" + i, "p.e").put("status", 22).put("index", i).put("tap_time", 0));
        }
        Const.getPreferences().edit().putString("cyvenor_tap_history", stored.toString()).commit();
        reporter().confirmAll();
        // After one pass, e0 is still in the history but is flagged as an error.
        assertTrue(history().getJSONObject("e0").getBoolean("error"));
        // The second pass moves the flagged offers into the error store and returns 0.
        assertEquals(0, reporter().confirmAll());

        JSONObject errors = new JSONObject(OfferReporter.getLocalErrors());
        // Errors are keyed as app id:campaign id:package name; with 21 candidates and a cap of 20,
        // e0, the lowest index, is the one dropped.
        assertEquals(20, errors.length());
        assertTrue(errors.has("e1:ce1:p.e"));
        assertFalse(errors.has("e0:ce0:p.e"));
        assertEquals(20, reporter().loadLocalErrors().size());
        // loadLocalErrors lists the errors in index order, so the last of the 20 is e20.
        assertEquals("e20", reporter().loadLocalErrors().get(19).getAppId());

        // A pass that stops at an error store it cannot read keeps the offers it had already moved.
        OfferReporter.addOffer(new Offer(tap("1", "p.one").put("status", 201)));
        OfferReporter.addOffer(new Offer(tap("2", "p.two").put("error", true)));
        // A JSON array where the error store holds an object makes the store unreadable for the
        // next pass.
        Const.getPreferences().edit().putString("cyvenor_tap_errors", "[]").commit();
        reporter().confirmAll();
        assertEquals(201, status("1"));
    }

    @Test
    public void backgroundReporterAndConfirmAllIfNeededRunPasses() throws Exception {
        install("p.one");
        OfferReporter.addOffer(new Offer(tap("1", "p.one")));
        // The test polls for up to five seconds because the pass may finish after this call
        // returns.
        OfferReporter.confirmAllIfNeeded();
        for (int i = 0; i < 500 && history().has("1"); i++) {
            Thread.sleep(10);
        }
        assertFalse(history().has("1"));

        OfferReporter.stopReporter();
        // A 50 ms background sleep lets the restarted reporter confirm app 2 with no explicit
        // call.
        serve(settings("'minimum_execution_millisec':'0','bg_confirming_sleep_millisec':'50'"));
        OfferReporter.startReporter();
        OfferReporter.addOffer(new Offer(tap("2", "p.one")));
        for (int i = 0; i < 500 && history().has("2"); i++) {
            Thread.sleep(10);
        }
        assertFalse(history().has("2"));
        OfferReporter.stopReporter();
        // The stopped reporter's thread ends before another test can start it again.
        Thread.sleep(300);
        // On the stopped reporter, this call returns the message instead of running a pass.
        assertEquals("stop background process. ", reporter().checkProcessAndConfirmAll(0));

        // A stop and a start before the old thread wakes leave one background loop.
        serve(settings("'minimum_execution_millisec':'0'"));
        OfferReporter.startReporter();
        OfferReporter.stopReporter();
        OfferReporter.startReporter();
        // After stop and restart, exactly one thread may remain; polling allows up to two seconds
        // for the old thread to end.
        int threads = reporterThreads();
        for (int i = 0; i < 200 && threads != 1; i++) {
            Thread.sleep(10);
            threads = reporterThreads();
        }
        assertEquals(1, threads);
    }

    /**
     * Counts each thread once, at its first stack frame from a class nested in OfferReporter,
     * meaning a class name that begins with OfferReporter$.
     */
    private static int reporterThreads() {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(OfferReporter.class.getName() + "$")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }
}
