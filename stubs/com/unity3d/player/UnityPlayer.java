package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's own UnityPlayer: Unity is not rebuilt here. It holds the activity that
 * Unity runs in and logs each message that the plug-in sends to Unity's scripts, under the tag
 * "UnityPlayer", as "gameObject.method(message)".
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * This stub only logs the call, unlike Unity, which invokes the named method on the named
     * GameObject.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", gameObject + "." + methodName + "(" + message + ")");
    }
}
