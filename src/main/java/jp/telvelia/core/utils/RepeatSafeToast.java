package jp.telvelia.core.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/**
 * Display toast, but prevent the same toast from being sent out too frequently
 */
public class RepeatSafeToast {

    /**
     * Default duration - duplicate toast should not be shown before this time elapsed
     */
    private static final int DURATION = 4000;

    /**
     * Map from toast text or resource to the time it was last shown
     */
    private static final Map<Object, Long> lastShown = new HashMap<Object, Long>();

    /**
     * The boundary is inclusive: text shown at t=1000 stays suppressed through t=5000.
     */
    private static boolean isRecent(Object text) {
        return lastShown.get(text) != null && lastShown.get(text) + DURATION >= System.currentTimeMillis();
    }

    /**
     * Send off toast with given text, unless duplicate toast already shown recently
     *
     * @param context context to show from
     * @param resId   String resource to send
     */
    public static synchronized void show(Context context, int resId) {
        // An int id and a String are separate keys, so the same message sent once by id and once
        // as text is not deduplicated.
        if (isRecent(resId)) return;
        Toast toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 1, 16);
        toast.show();
        // Entries are never removed, so the map grows with every distinct text.
        lastShown.put(resId, System.currentTimeMillis());

    }

    /**
     * Send off toast with given text, unless duplicate toast already shown recently
     *
     * @param context context to show from
     * @param text    text to send
     */
    public static synchronized void show(Context context, String text) {
        if (isRecent(text)) return;

        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 1, 16);
        toast.show();
        lastShown.put(text, System.currentTimeMillis());
    }
}
