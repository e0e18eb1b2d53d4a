package com.velvano.drag;

import java.util.ArrayList;
import java.util.List;

/**
 * Touch events in the order they were dispatched, so a session can be replayed.
 */
public class EventLog {
    private List<TouchEvent> events = new ArrayList<>();

    public synchronized void add(TouchEvent event) {
        events.add(event);
    }

    /**
     * The list itself, not a copy, so it keeps growing as events are added.
     */
    public List<TouchEvent> getEvents() {
        return events;
    }
}
