package com.velvano.drag;

import com.velvano.util.DaemonThread;

/**
 * Keeps sliding a DragController's children after the finger lifts, moving the tracker on by the
 * velocity each frame and slowing down until the velocity is small.
 */
public class FlingThread extends DaemonThread {
    static final int FRAME_MS = 16;
    /**
     * Velocity kept from one frame to the next.
     */
    static final double DECAY = 0.95;
    /**
     * Pixels per millisecond below which a fling stops, or does not start.
     */
    static final double MIN_VELOCITY = 0.1;

    private final DragController controller;
    /**
     * Pixels per millisecond along y; 0 while no fling runs.
     */
    volatile double velocity = 0.0;
    private boolean stopOnOverscroll;
    private DragTracker tracker;

    public FlingThread(DragController controller) {
        this.controller = controller;
    }

    /**
     * A zero-duration run gives an infinite or NaN velocity, which is not flung.
     */
    public synchronized void fling(boolean stopOnOverscroll, double velocity, DragTracker tracker) {
        // A rejected fling leaves any running fling as it is. The threshold is on the size, so
        // upward flings start too.
        if (Double.isNaN(velocity) || Double.isInfinite(velocity) || Math.abs(velocity) < MIN_VELOCITY) return;
        this.stopOnOverscroll = stopOnOverscroll;
        this.tracker = tracker;
        this.velocity = velocity;
        // Wakes execute, which waits while velocity is 0.
        notify();
    }

    public synchronized void stopFling() {
        velocity = 0.0;
    }

    public double getVelocity() {
        return velocity;
    }

    @Override
    public void execute() throws Exception {
        DragController.SlideCallback callback = new DragController.SlideCallback() {
            @Override
            public void onSlideDone(float offset, boolean overscrolling) {
                // The list has reached its end.
                if (overscrolling && stopOnOverscroll) stopFling();
            }
        };
        while (true) {
            synchronized (this) {
                // A loop, so a wakeup while velocity is still 0 waits again.
                while (velocity == 0.0) {
                    wait();
                }
            }
            // Sleeps without the lock so fling and stopFling can run meanwhile.
            Thread.sleep(FRAME_MS);
            synchronized (this) {
                // stopFling may have run during the sleep.
                if (velocity == 0.0) continue;
                // Only y moves, e.g. 1.0 px/ms over 16 ms moves 16 px.
                tracker.setCurrent(tracker.getCurrentX(), tracker.getCurrentY() + (float) (velocity * FRAME_MS));
                controller.postSlide(tracker.getView(), tracker, callback);
                // From 1.0 px/ms it takes 45 frames, about 720 ms, to fall below MIN_VELOCITY.
                velocity *= DECAY;
                if (Math.abs(velocity) < MIN_VELOCITY) velocity = 0.0;
            }
        }
    }
}
