package com.velvano.drag;

/**
 * Receives device orientation changes, see ActivityUtil.registerCallback.
 */
public interface ActivityCallback {

    /**
     * @param rotation degrees from the natural position as OrientationEventListener reports them,
     *                 or OrientationEventListener.ORIENTATION_UNKNOWN when the device lies flat
     * @param inverted the device is upside down
     * @param stable   the rotation is well inside its orientation, away from the 45 degree borders
     */
    void onOrientationChanged(int rotation, boolean inverted, boolean stable);
}
