/*
 * Records the touch points of one drag and derives its offset and release velocity. The anchor
 * starts at the start point, and the offset is the current point minus the anchor, so moving the
 * anchor changes the offset without a new touch. addState appends timestamped points, which
 * computeFling later walks from newest to oldest.
 */
package com.velvano.drag;

import android.view.View;

import com.sybelix.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Tracks the state of a drag for the item being dragged.
 */
public class DragTracker {
    /**
     * Appended in arrival order by addState; computeFling treats the last entry as the newest.
     */
    List<DragState> states = new ArrayList<>();
    float startX;
    float startY;
    View view;
    private long startTime;
    float currentX;
    float currentY;
    /**
     * Reference point for the offsets; moveAnchor shifts it after overscroll corrections.
     */
    float anchorX;
    float anchorY;

    float touchX;
    float touchY;
    private boolean moving=false;


    public float getOffsetY() {
        return currentY - anchorY;
    }

    public void setMoving(boolean moving) {
        this.moving = moving;
    }

    public void setCurrent(float currentX, float currentY) {
        this.currentX = currentX;
        this.currentY=currentY;
    }

    /**
     * Moves the current point, and so the offset, to the event's coordinates; the anchor is left
     * as it is.
     */
    public void updateCurrent(TouchEvent e) {
        setCurrent(e.getX(),e.getY());
    }

    public float getOffsetX() {
        return currentX - anchorX;
    }

    public void moveAnchor(float dx, float dy) {
        anchorY+=dy;
        anchorX+=dx;

    }

    public void setTouch(TouchEvent e) {
        touchX = e.getX();
        touchY=e.getY();
    }

    public boolean isMoving() {
        return moving;
    }

    public static class DragState {
        long time;
        float dragX;
        float dragY;

        public DragState(long time, float x, float y) {
            this.time = time;
            this.dragX = x;
            this.dragY=y;
        }

        public long getTime() {
            return time;
        }

        public float getDragX() {
            return dragX;
        }

        public float getDragY() {
            return dragY;
        }

        @Override
        public String toString() {
            return "DragState{" +
                    "dragX=" + dragX +
                    ", dragY=" + dragY +
                    ", time=" + time +
                    '}';
        }
    }

    public DragTracker(View view, float startX, float startY) {
        this.view = view;
        startTime = System.currentTimeMillis();
        this.startX=startX;
        this.startY=startY;
        this.anchorX = startX;
        this.anchorY=startY;
    }

    /**
     * Stores the event's own time, so velocity follows event timestamps rather than the clock at
     * the call.
     */
    public void addState(TouchEvent event) {
        this.states.add(new DragState(event.getTime(), event.getX(), event.getY()));
    }

    /**
     * Both totals and the time span are taken backward, older point minus newer, so their signs
     * cancel in the velocity. Example: y of 100, 90, 80 at 0, 10, 20 ms gives totalDy 20 over a
     * duration of -20, so yVel is -1 per ms, the upward motion. A run needs at least two steps in
     * one direction; otherwise flingStartTime stays null and no fling is returned.
     */
    public FlingResult computeFling() {
        List<DragState> states = this.getStates();
        Float totalDx = 0.0f;
        Float totalDy=0.0f;
        Float lastX = null;
        Float lastY = null;
        List<DragState> flingStates = new LinkedList<>();
        Long flingStartTime = null;
        boolean flipped =false;
        Float flipZeroValue = null;
        Long flipStartTime = null;
        // walk back from the newest state until the vertical direction changes
        for (int i = states.size() - 1; i >= 0; i--) {
            DragTracker.DragState dragState = states.get(i);
            if (lastX != null) {
                float dX = dragState.getDragX() - lastX;
                float dY = dragState.getDragY() - lastY;

                // Only the vertical step is tested for reversal, even when the reference sign came
                // from horizontal movement.
                float axisToUse = dY;
                if (flipZeroValue != null) {
                    float lastOtherDirection = Math.signum(flipZeroValue);
                    float otherDirection = Math.signum(axisToUse);
                    // A step with no vertical movement is a pause, not a reversal.
                    if (otherDirection != 0 && otherDirection != lastOtherDirection) {
                        flipped = true;
                        break;
                    }
                }
                // Timing starts at the second step, once a reference sign exists; each further
                // step pushes the start back to an older point.
                if (flipStartTime != null && !flipped) {
                    flingStartTime = dragState.getTime();

                }
                totalDx+=dX;
                totalDy+=dY;
                // Inserting at the front keeps the fling states oldest first.
                flingStates.add(0,dragState);
            }
            // The reference sign is taken from the first nonzero total, preferring vertical over
            // horizontal. The run is timed from the newest state, where the totals start.
            if (flipZeroValue == null) {
                if(totalDy!=0.0f) {
                    flipStartTime = states.get(states.size() - 1).getTime();
                    flipZeroValue=totalDy;
                } else if(totalDx!=0.0f) {
                    flipStartTime = states.get(states.size() - 1).getTime();
                    flipZeroValue=totalDx;
                }
            }

            if(flipped)break;

            lastX = dragState.getDragX();
            lastY = dragState.getDragY();
        }

        if (flingStartTime != null) {
            if (flipStartTime == null) {
                Log.error("null start.");
            }
            Long duration = flingStartTime - flipStartTime;
            double xVel = totalDx / duration;
            double yVel = totalDy / duration;
            return new FlingResult(flingStates, totalDx, totalDy,xVel,yVel,true);
        }
        return null;
    }


    public float getCurrentX() {
        return currentX;
    }

    public float getCurrentY() {
        return currentY;
    }

    public float getStartX() {
        return startX;
    }

    public float getStartY() {
        return startY;
    }

    public List<DragState> getStates() {
        return states;
    }

    public View getView() {
        return view;
    }
}
