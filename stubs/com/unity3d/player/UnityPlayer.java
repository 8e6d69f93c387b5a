package com.unity3d.player;

/**
 * Stand-in for Unity's UnityPlayer, the Unity engine's player that a Unity build hands to the SDK
 * (the engine is not rebuilt here): it only remembers that it was resumed.
 */
public class UnityPlayer {
    private boolean resumed = false;

    public void resume() {
        resumed = true;
    }

    public boolean isResumed() {
        return resumed;
    }
}
