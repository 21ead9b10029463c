/*
 * Calls UnitySendMessage with the fixed method name OnMessage, so every caller shares one Unity
 * handler and only the string differs.
 */
package jp.telvelia.core;

import com.unity3d.player.UnityPlayer;

/**
 * The plug-in's general channel to Unity: messages go to the "NativeListener" object.
 */
public class NativeListener {
    public static void sendMessage(String message) {
        UnityPlayer.UnitySendMessage("NativeListener", "OnMessage", message);
    }
}
