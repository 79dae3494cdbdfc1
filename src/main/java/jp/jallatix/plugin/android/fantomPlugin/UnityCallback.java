package jp.jallatix.plugin.android.fantomPlugin;

import com.unity3d.player.UnityPlayer;

/**
 * A Unity object's method that receives one result: AndroidResults writes returnValue, and invoke
 * sends it to that method.
 */
final class UnityCallback {
    private String gameObject;
    private String methodName;
    /**
     * This field is package-visible and writable so AndroidResults can put the result here before
     * invoke.
     */
    String returnValue;

    UnityCallback(final String gameObject,final String methodName,final String returnValue) {
        this.gameObject = gameObject;
        this.methodName = methodName;
        this.returnValue = returnValue;
    }
    void invoke() {
        // UnitySendMessage passes a single string, so every result arrives as text. Structured
        // results arrive as JSON.
        UnityPlayer.UnitySendMessage(gameObject, methodName, returnValue);
    }
    void dispose() {
        gameObject = null;
        methodName = null;
        returnValue = null;
    }
}
