/*
 * A plain stand-in for Unity's com.unity3d.player.UnityPlayerActivity, so that the plug-in's
 * activity builds and runs here. Unity brings the real class; this one is left out of the jar.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No player view, unlike Unity.
        UnityPlayer.currentActivity = this;
    }
}
