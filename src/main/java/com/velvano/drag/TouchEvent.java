package com.velvano.drag;

import android.view.MotionEvent;

/**
 * A touch as the drag code reads it. A MotionEvent is recycled once its callback returns, so its
 * values are copied here (and the event itself is kept as a private copy), because the event is
 * handled later on the DragTaskQueue thread.
 */
public class TouchEvent {
    private MotionEvent event;
    private long time;
    private float x;
    private float y;
    private int action;
    /**
     * Pointers down besides the first one: 0 for a one-finger touch, the only kind ViewBuilder
     * dispatches.
     */
    private int pointerCount;
    private float rawX;
    private float rawY;
    private int pointerId;
    private String targetId;

    public TouchEvent(MotionEvent event) {
        this.event = MotionEvent.obtain(event);
        update();
    }

    /**
     * No MotionEvent is kept: getEvent returns null and pointerId stays 0 until set.
     */
    public TouchEvent(long time, float x, float y, int action, int pointerCount, float rawX, float rawY) {
        this.time = time;
        this.x = x;
        this.y = y;
        this.action = action;
        this.pointerCount = pointerCount;
        this.rawX = rawX;
        this.rawY = rawY;
    }

    /**
     * Copies the values of the kept MotionEvent; an event built from values has none to copy.
     */
    public void update() {
        if (event == null) return;
        // Event time on the uptime clock, in milliseconds.
        time = event.getEventTime();
        x = event.getX();
        y = event.getY();
        // getAction, not getActionMasked: for a secondary pointer the pointer index stays in the
        // high bits.
        action = event.getAction();
        pointerCount = event.getPointerCount() - 1;
        // Screen coordinates, while x and y are relative to the view.
        rawX = event.getRawX();
        rawY = event.getRawY();
        // The pointer this action is about; for down, up and move this is the first pointer.
        pointerId = event.getPointerId(event.getActionIndex());
    }

    public MotionEvent getEvent() {
        return event;
    }

    public long getTime() {
        return time;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getAction() {
        return action;
    }

    public int getPointerCount() {
        return pointerCount;
    }

    public float getRawX() {
        return rawX;
    }

    public float getRawY() {
        return rawY;
    }

    public int getPointerId() {
        return pointerId;
    }

    public void setPointerId(int pointerId) {
        this.pointerId = pointerId;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    @Override
    public String toString() {
        return "TouchEvent{" +
                "action=" + action +
                ", x=" + x +
                ", y=" + y +
                ", pointerCount=" + pointerCount +
                ", targetId=" + targetId +
                '}';
    }
}
