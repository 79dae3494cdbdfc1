/*
 * A plain stand-in for Unity's com.unity3d.player.UnityPlayer, so that the plug-in builds and runs
 * here. Unity brings the real class; this one is left out of the jar.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    /** Every message sent, in order, as { gameObject, methodName, message }. */
    public static final List<String[]> messages = new ArrayList<String[]>();

    /**
     * Records only; Unity delivers to the GameObject.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + methodName + " " + message);
        messages.add(new String[] { gameObject, methodName, message });
    }
}
