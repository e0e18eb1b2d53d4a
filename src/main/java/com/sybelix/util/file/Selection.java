/*
 * Holds a selection's name, selected flag, description and optional integer ranges. locked is
 * fixed at construction; configure and setRanges change the other values.
 */
package com.sybelix.util.file;

import java.util.List;

public class Selection {
    String name;
    private boolean hidden;
    private boolean selected;
    private String description;
    /**
     * setRanges stores the given list by reference.
     */
    private List<Integer[]> ranges;
    private final boolean locked;

    /**
     * Throws when selected is true, so a new Selection starts unselected until configure sets the
     * flag.
     */
    public Selection(boolean locked, boolean selected) throws Exception {
        this.locked = locked;
        if (selected) {
            throw new Exception("Not implementedd");
        }

    }

    public List<Integer[]> getRanges() {
        return ranges;
    }

    public void setRanges(List<Integer[]> ranges) {
        this.ranges = ranges;
    }

    public void configure(String name, boolean selected, String description) {
        this.name = name;
        this.selected = selected;
        this.description = description;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isLocked() {
        return locked;
    }

    public String getName() { return name; }

    public boolean isSelected() {
        return selected;
    }
}
