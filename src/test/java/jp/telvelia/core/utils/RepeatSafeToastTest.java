/*
 * Checks that RepeatSafeToast suppresses a repeat of the same text. Two "saved" calls and the
 * app_name resource give two toasts, and the latest reads "Game". "saved" stays suppressed exactly
 * 4000 ms after it was first shown and shows again at 4001 ms, so the window is strictly longer
 * than 4000 ms.
 */
package jp.telvelia.core.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jp.telvelia.core.utils")
public class RepeatSafeToastTest {
    @Test
    public void sameToastShowsAgainOnlyAfterFourSeconds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RepeatSafeToast.show(activity, "saved");
        RepeatSafeToast.show(activity, "saved");
        RepeatSafeToast.show(activity, jp.telvelia.core.R.string.app_name);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Game", ShadowToast.getTextOfLatestToast());

        ShadowSystemClock.advanceBy(Duration.ofMillis(4000));
        RepeatSafeToast.show(activity, "saved");
        assertEquals(2, ShadowToast.shownToastCount());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        RepeatSafeToast.show(activity, "saved");
        assertEquals(3, ShadowToast.shownToastCount());
    }
}
