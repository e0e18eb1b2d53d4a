package com.velvano.drag;

import java.util.List;

/**
 * The last straight run of a drag, as measured by DragTracker.computeFling.
 */
public class FlingResult {
    /**
     * Pixels per millisecond on each axis; getVelocity picks one.
     */
    private double xVelocity;
    private double yVelocity;
    private boolean vertical;

    /**
     * Only the velocities and the axis are kept; the run's states and totals are what they were
     * computed from.
     */
    public FlingResult(List<DragTracker.DragState> states, float dx, float dy, double xVelocity, double yVelocity, boolean vertical) {
        this.xVelocity = xVelocity;
        this.yVelocity = yVelocity;
        this.vertical = vertical;
    }

    /**
     * Pixels per millisecond along the fling axis, positive in the direction the finger moved.
     */
    public double getVelocity() {
        // Only the fling axis counts; the other velocity is ignored.
        return vertical ? yVelocity : xVelocity;
    }
}
