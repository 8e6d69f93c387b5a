/*
 * Holds no state, so repeated resume calls all act the same.
 */
package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's UnityPlayer, the Unity engine's player that a Unity build hands to the SDK
 * (the engine is not rebuilt here): resume() only logs that the engine was asked to resume.
 */
public class UnityPlayer {
    public void resume() {
        Log.d("UnityPlayer", "resume");
    }
}
