/*
 * Builds a row or column of buttons under a parent view from a list of strings or MenuItems, and
 * tracks which of them are selected. configure or attachTo must run first to set the parent.
 * setItemsAndFocus then wraps the raw entries, stores them and schedules layoutItems through
 * ActivityUtil.runSafely, which clears the parent's old children and builds one button per item.
 * Each button's first background is saved under the item key as "originalBackground", and
 * updateItemView repaints from it or from the override colors as the selection changes. Selection
 * changes are gated by the enabled flag, and the group serves as a no-op DragListener when no
 * listener is given.
 */
package com.velvano.menu.item;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;

import com.velvano.util.SafeRunnable;
import com.velvano.drag.ActivityUtil;
import com.velvano.drag.ArgsDrawable;
import com.velvano.drag.DragListener;
import com.velvano.drag.DragTracker;
import com.velvano.drag.LayoutElement;
import com.velvano.drag.TouchEvent;
import com.velvano.drag.ViewBuilder;
import com.sybelix.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Lays out a list of {@link MenuItem}s as buttons and keeps track of which ones are selected.
 */
public class MenuGroup implements DragListener {
    /** ID of the parent view; also the key prefix of items created from strings. */
    private String parentName;
    
    /** Passed to {@link LayoutElement} when the items are laid out. */
    private String stateName;
    
    /**
     * Instantiated anew for each item in layoutItems, so every button gets its own drawable; null
     * means no drawable.
     */
    private Class<? extends Drawable> drawableClass;
    
    /**
     * Extra arguments copied into each ArgsDrawable.
     */
    private Map drawableArgs;
    
    /* The raw items last passed to setItemsAndFocus */
    List items;
    
    private boolean animated = true;

    private List<MenuItem> menuItems = null;

    /**
     * Fixed height per item; replaced by the size computed from heightPercent when that is set.
     */
    private Integer height;

    /**
     * Size string resolved against the nearest parent that has a width; any value containing "%"
     * is rejected.
     */
    private String heightPercent;

    private DragListener listener;

    private Set<MenuItem> selectedItems = new HashSet<MenuItem>();
    
    private boolean focusable = false;

    private boolean highlighted = false;
    
    private Integer highlightColor = null;
    
    private Integer defaultColor = null;

    /** If set, overrides the original background of unselected items */
    Integer backgroundColor;
    Integer textColor;
    
    boolean enabled = true;
    
    public boolean isHighlighted() {
        return highlighted;
    }
    
    /**
     * Needs a public no-argument constructor on the class. The "menuItem" and "view" keys are put
     * after the copied arguments, so they win over entries of the same name in drawableArgs.
     */
    private Drawable createDrawable(Class<? extends Drawable> drawableClass, MenuItem item)
            throws IllegalAccessException, InstantiationException {
        Drawable drawable = drawableClass == null ? null
                : drawableClass.newInstance();
        
        if (drawable instanceof ArgsDrawable) {
            if (drawableArgs != null) {
                ((ArgsDrawable) drawable).getArgs().putAll(drawableArgs);
            }
            
            ((ArgsDrawable) drawable).getArgs().put("menuItem", item);

            ((ArgsDrawable) drawable).getArgs().put("view", this);
        }
        return drawable;
    }
    
    /**
     * Walks up from the given view, itself included, to the first ancestor whose width is above
     * zero; returns null when the chain reaches a parent that is not a ViewGroup, or when the
     * start is null.
     */
    public static ViewGroup findVisibleParent(ViewGroup view) {
        ViewGroup result = view;

        while (true) {
            if (result == null)
                return null;
            if (result.getWidth() > 0) {
                return result;
            }
            ViewParent parent = result.getParent();

            if (!(parent instanceof ViewGroup)) {
                return null;
            }
            result = (ViewGroup) parent;
        }
    }
    
    /**
     * Repaints one item from the selection set and skips an item whose view is not found. A
     * selected item gets defaultColor and highlightColor only when the group is not highlighted
     * and highlightColor is set; otherwise it gets its saved original background. An unselected
     * item gets textColor if set, then backgroundColor if set, and otherwise its original
     * background, which must exist.
     */
    private void updateItemView(MenuItem item, boolean touchView) throws Exception {

        View view = item == null ? null : ViewBuilder.getView(item.getKey(), touchView);
        
        if (item != null && view == null) return;
        
        Object bg;
        if (item != null && selectedItems.contains(item)) {
            ViewBuilder.getViewSpec(ViewBuilder.getViewId(view)).getForegroundColor();

            bg = ViewBuilder.getData(item.getKey(), "originalBackground");
            
            if (!isHighlighted()) {
                 if (highlightColor != null) {
                    ActivityUtil.setColors(view, defaultColor, highlightColor);
                    return;
                 }
            }
            
        } else {
            // recolor
            if (textColor != null) {
                ((Button) view).setTextColor(textColor);
            }
            
            if (backgroundColor != null) {
                view.setBackgroundColor(backgroundColor);
                return;
            }
            bg = ViewBuilder.getData(item.getKey(), "originalBackground");
            if (bg == null) throw new Exception("implement this");
        }
        // The saved background is the Drawable the button had when first built in layoutItems.
        ActivityUtil.setBackground(view, (Drawable) bg);
        ActivityUtil.refreshView(view);

    }

    /**
     * Returns without building anything when the parent view is missing, and throws when focused
     * is not in items.
     */
    private void layoutItems(String parentId, boolean animated, List<MenuItem> items, MenuItem focused, DragListener dragListener)
            throws Exception {
        if (ViewBuilder.getView(parentId, true) == null) {
            if (Log.isDebug()) Log.error("FIXME FIXME FIXME this doesn't exist and needs cleaned up", new Object[0]);
            return;
        }

        // the focused item gets index 0, the items before it negative indexes
        int i = -1;
        if (focused != null) {
            int focusIndex = items.indexOf(focused);
            if (focusIndex == -1) {
                throw new Exception("Could not find focus item: " + focused);
            }
            // Example: items [a, b, c] with focused c at index 2: i starts at -3, so a, b and c
            // get -2, -1 and 0, and the items before the focus sit at negative offsets.
            i = -1 - focusIndex;
        }

        Integer unit = height;
        // heightPercent is resolved against the nearest parent with a real width, because the
        // parent itself may not be measured yet.
        if (heightPercent != null) {
            if (heightPercent.contains("%")) {
                throw new Exception(
                        "Percentages not supported as long as we are getting the nearest parent with bounds");
            }
            ViewGroup parent = (ViewGroup) ViewBuilder.findView(parentId);
            unit = ViewBuilder.computeSize(findVisibleParent(parent), heightPercent, false);
        }

        for (MenuItem item : items) {
            i += 1;

            String spec;
            // Animated groups place the items side by side, each in a 1/n slot of the width.
            // Example: 4 items give slot 0.25, so the item at index 2 gets xPer=0.5.
            if (animated) {
                float slot = 1f / items.size();
                spec = "xPer=" + i * slot + ",y=0,widthPer=" + slot + "," + (unit == null ? "heightPer=1.0" : "height=" + unit);
            } else {
                float slot = 1f / items.size();
                String heightSpec;
                String position;
                if (unit == null) {
                    heightSpec = "heightPer=" + slot;
                    position = "yPer=" + slot * i;
                } else {
                    heightSpec = "height=" + unit;
                    position = "y=" + unit.intValue() * i;
                }
                spec = "x=0," + position + ",widthPer=1," + heightSpec;
            }

            String extraSpec;
            String text;
            if (!item.isEnabled()) {
                extraSpec = ",enabled=false";
                text = item.getDisabledText();
            } else {
                extraSpec = ",enabled=true";
                text = item.getEnabledText();
            }

            LayoutElement le = new LayoutElement();
            le.init(null, spec + ",type=button" + extraSpec, stateName, text);
            le.setElementId(item.getKey());

            Drawable drawable = createDrawable(drawableClass, item);
            
            item.setDrawable(drawable);
            
            le.setBackgroundDrawable(drawable);

            Button button = (Button) ViewBuilder.buildView(le, parentId, null, dragListener);

            // Must be saved before the updateItemView call below, which reads it back for
            // unselected items and throws if it is missing.
            ViewBuilder.putData(item.getKey(), "originalBackground", button.getBackground());
            ViewBuilder.putValue(item.getKey(), item);

            ViewBuilder.setText(button, item.getTitle());
            
            item.setButton(button);
            
            // Applies the current selection colors, so items that were already selected keep their
            // look after a relayout.
            updateItemView(item, true);
        }
    }
    
    /**
     * Linear search over the wrapped items; for string entries the value is the string itself. The
     * first match wins, and items with a null value never match. setItemsAndFocus must have run
     * first.
     */
    public MenuItem findItem(Object value) {
        
        for (MenuItem mi : menuItems) {
            Object val = mi.getValue();
            if (val == null) continue;
            
            if (val.equals(value)) return mi;
        }
        return null;
    }

    public Set<MenuItem> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Both handlers are empty; the group is passed as the drag listener when none was configured.
     */
    @Override
    public void onDragStateChanged(View view, String elementId, MenuItem item, TouchEvent event, DragTracker dt) {
    }

    @Override
    public void onDragMoved(View view, String elementId, TouchEvent event, DragTracker dt) {
    }

    public void setDrawable(Class<? extends Drawable> drawableClass, Map drawableArgs) {
        this.drawableClass = drawableClass;
        this.drawableArgs = drawableArgs;
    }

    /**
     * Same as configure with no height, no size string and no state name.
     */
    public void attachTo(String parent, boolean animated, List items, DragListener dragListener) throws Exception {
        configure(parent, animated, items, null, null, null, dragListener);
    }
    
    public void configure(String parent, boolean animated, List items, Integer unit, String unitStr, String stateName, DragListener dragListener) throws Exception {
        this.parentName = parent;
        this.stateName = stateName;
        this.listener = dragListener;
        this.height = unit;
        this.heightPercent = unitStr;
        this.animated = animated;
        setItems(items);
    }

    public void setItems(List items) throws Exception {
        setItemsAndFocus(items, null, null, null);
    }
    
    /**
     * The raw items are stored before the parent check, so they are kept even when it throws.
     */
    public void setItemsAndFocus(List items, Object focusValue, Thread thread, Boolean start) throws Exception {
        this.items = items;

        if (parentName == null) throw new Exception("Must call create and set parent");
        
        final List<MenuItem> newItems = new ArrayList<MenuItem>();

        MenuItem focusItem = null;
        
        for (Object o: items) {
            MenuItem item;
            if (o instanceof String) {
                // Strings become SeekMenuItems keyed by parent name plus "___" plus the string;
                // parent "list" and "Jazz" give the key "list___Jazz", with "Jazz" as the value.
                item = new SeekMenuItem<Object>((String) o, parentName + "___" + o, o);
            } else if (o instanceof MenuItem) {
                item = (MenuItem) o;
            }  else {
                throw new Exception("Not supported: " + o);
            }
            item.setGroup(this);
            
            newItems.add(item);
            // Compares the raw entry, so focusValue must equal the string or the MenuItem itself;
            // with duplicates the last match gets the focus.
            if (o.equals(focusValue)) focusItem = item;
        }

        // menuItems is swapped in at once, so findItem sees the new items before the layout
        // runnable runs.
        this.menuItems = newItems;
        
        final MenuItem focused = focusItem;
        
        final MenuGroup group = this;
        final Thread finalThread = thread;
        ActivityUtil.runSafely(new SafeRunnable() {

            @Override
            public void execute() throws Exception {
                if (ViewBuilder.getView(parentName, true) != null) {
                    // Old buttons are removed before the new ones are built under the same parent.
                    ViewBuilder.removeChildrenAsync(parentName);
                } else
                    if (Log.isDebug()) Log.error("FIXME not found: " + parentName, new Object[0]);

                layoutItems(parentName, animated, newItems, focused, listener == null ? group : listener);
                
                // The optional thread runs only after layout: started on its own when start is
                // true, otherwise run in place. start must be non-null whenever thread is, because
                // it is unboxed.
                if (finalThread != null) {
                    if (start) {
                        finalThread.start();
                    } else {
                        finalThread.run();
                    }
                }
            }});
        
        
    }

    /** If exclusive, assumes single selection. */
    public void toggleItem(boolean exclusive, MenuItem item) throws Exception {
        if (! enabled) return;
        
        // Read before clearSelection, which would otherwise erase whether the item was selected.
        boolean keepSelected = item != null && selectedItems.contains(item);
        if (exclusive) clearSelection();
        
        // Checked after an exclusive clear, so a null item still clears the selection before the
        // exception.
        if (item == null) throw new Exception("Null menuitem");
        
        // if toggling off
        if (selectedItems.contains(item)) {
            selectedItems.remove(item);
        // toggling on, unless an exclusive toggle of an already selected item
        } else {
            
            // Example: an exclusive toggle of selected A sees clearSelection remove A, and
            // keepSelected is true, so A stays off and nothing is selected; an exclusive toggle of
            // B while A is selected clears A and selects B.
            if (keepSelected && exclusive) {
                
            } else {
                selectedItems.add(item);
            }
        }
        
        // Only this item is repainted here; items removed by clearSelection were repainted there.
        updateItemView(item, true);
    }

    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    /**
     * Throws for an unknown value unless canBeNull is set, in which case it does nothing.
     */
    public void toggleItemByKey(boolean exclusive, Object obj, boolean canBeNull) throws Exception {
        if (! enabled) return;
        
        MenuItem mi = findItem(obj);
        if (mi == null && ! canBeNull) throw new Exception("No menuitem for " + obj);
        if (mi == null) return;
        
        toggleItem(exclusive, mi);
    }
    
    public boolean isItemSelected(MenuItem item) {
        synchronized (selectedItems) {
            return selectedItems.contains(item);    
        }
    }
    
    public void clearSelection() throws Exception {
        List<MenuItem> clone;
        
        // The copy is taken and the set cleared under the lock; the views are repainted afterward
        // from the copy, each now drawn as unselected.
        synchronized (selectedItems) {
            clone = new ArrayList<MenuItem>(selectedItems);
            selectedItems.clear();
        }
        
        for (MenuItem mi : clone) {
            updateItemView(mi, true);
        }
    }

    /**
     * Non-exclusive, so other selected items stay selected.
     */
    public void deselectItem(MenuItem item) throws Exception {
        if (! isItemSelected(item)) return;
        
        toggleItem(false, item);
    }

    public void setFocusable(boolean b) {
        this.focusable = b;
    }

    /**
     * Checks the raw entries, so a string entry matches by the string, not by the item that wraps
     * it.
     */
    public boolean containsItem(Object value) {
        return items.contains(value);
    }

    public String getParentName() {
        return parentName;
    }

    /**
     * Rebuilds the whole list and lays every button out again; no focus is passed.
     */
    public void addItem(Object obj) throws Exception {
        List newItems = new ArrayList();
        if (items != null) newItems.addAll(items);
        newItems.add(obj);
        setItems(newItems);
    }

    /**
     * Takes effect on the next repaint of each item; existing buttons are not updated here.
     */
    public void setHighlighted(boolean b) {
        this.highlighted = b;
    }
}
