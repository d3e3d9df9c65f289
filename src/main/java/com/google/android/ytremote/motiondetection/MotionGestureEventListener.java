package com.google.android.ytremote.motiondetection;

/**
 * Listener to be notified when a specific motion occurs.
 */
public interface MotionGestureEventListener {
    /**
     * Called on the sensor callback thread for each detected shake.
     */
    public void onShake();
}
