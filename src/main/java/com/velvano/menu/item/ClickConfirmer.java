/*
 * Turns a click on a registered menu item into a two-step confirmation. The first ACTION_UP is
 * swallowed and marks the item as pending, and it can swap the button text for a prompt; a second
 * ACTION_UP on the same item lets the click through. All state is static and shared: the per-item
 * ConfirmState map, the single pending item in activeHolder, and the saved texts of views that
 * show a prompt. MenuItem.processGesture calls handleClick before its own handling and drops the
 * gesture when CancelEvent comes back.
 */
package com.velvano.menu.item;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velvano.drag.ActivityUtil;
import com.velvano.drag.DragTracker;
import com.velvano.drag.TouchEvent;
import com.sybelix.util.ErrorReporter;

import java.util.HashMap;
import java.util.Map;

public class ClickConfirmer {
    
    /**
     * Holds at most one pending item; a click on any other item while it is set cancels the
     * confirmation instead of acting.
     */
    static ActiveHolder activeHolder = new ActiveHolder();
    
    static Map<MenuItem,ConfirmState> states = new HashMap<MenuItem,ConfirmState>();
    
    /**
     * Text each view showed before a prompt replaced it; filled only on the first prompt so a
     * repeat prompt cannot overwrite the original, and emptied by restoreTexts.
     */
    public static Map<View,String> originalTexts = new HashMap<View,String>();
    
    public static enum ClickResult { ProceedNormally, CancelEvent }
    
    public static class ActiveHolder {
        MenuItem item;
        
        public MenuItem getItem() { return item; }
        
        public void setItem(MenuItem item) { this.item = item; }
    }
    
    /**
     * Returns null, not a ClickResult, when dispatch throws, which the caller treats like
     * ProceedNormally. The finally block resets the button of every registered item on every call,
     * whether or not its state is enabled.
     */
    public static ClickResult handleClick(MenuItem item, View view, TouchEvent event, DragTracker tracker) {
        ClickResult res = ClickResult.ProceedNormally;
        try {
            res = dispatch(item, view, event, tracker);
        } catch (Exception e) {
            ErrorReporter.report(e);
            res = null;
        } finally {
            for (MenuItem mi : states.keySet()) {
                ActivityUtil.resetView(mi.getButton());
            }
        }
        return res;
    }
    
    private static void resetActive() {
        activeHolder.setItem(null);
        
        restoreTexts();
    }

    public static interface ConfirmCallback {
        /** Called on each click of an item with confirmation enabled.
         * 
         * @param ps Populate ps[0] with the text to show while the confirmation is pending.
         * @return false to process the click normally, true to require a confirming second click.
         */
        boolean onConfirm(String[] ps);
        
    }
    
    public static class ConfirmState {
        boolean enabled;
        
        private ConfirmCallback callback;
        
        public void setCallback(ConfirmCallback callback) { this.callback = callback; }


        public void setEnabled(boolean b) {
            enabled = b;
            
        }

        public boolean isEnabled() { return enabled; }

        /**
         * Inverts the callback: onConfirm returning true (confirmation wanted) gives false, so
         * dispatch goes on to confirm; a missing callback also gives false, so an enabled item
         * without a callback always needs two clicks.
         */
        public boolean runCallback(String[] args) {
            if (callback == null) return false;
            
            return ! callback.onConfirm(args);
        }
    }
    
    /**
     * Replaces any earlier state for the same item.
     */
    public static void register(MenuItem menuItem, boolean enabled, ConfirmCallback cb) {
        
        ConfirmState state = new ConfirmState();
        state.setCallback(cb);
        state.setEnabled(enabled);
        
        states.put(menuItem, state);
        
    }
    
    public static boolean isActive(MenuItem item) {
        ConfirmState state = findState(item);
        if (state == null) return false;
        
        return activeHolder.getItem() == item;
    }
    
    private static ClickResult dispatch(MenuItem item, View view, TouchEvent event, DragTracker tracker) throws Exception {
        
        // Only the finger-up event takes part; down and move events always pass through.
        if (event.getAction() != MotionEvent.ACTION_UP) return ClickResult.ProceedNormally;
        
        ConfirmState state = findState(item);
        
        MenuItem active = activeHolder.getItem();
        
        // Example: item A is pending and the user taps unregistered item B: A's text is restored,
        // A stops pending and B's tap is swallowed.
        if (state == null) {
            if (active != null) {
                resetActive();
                return ClickResult.CancelEvent;
            }
            return ClickResult.ProceedNormally;
        }


        String[] ps = new String[1];
        // The callback runs on every click, including the confirming one, so it can let any click
        // through.
        if (state.runCallback(ps)) return ClickResult.ProceedNormally;
        if (ps[0] != null) {
            // The view must be a TextView whenever a prompt text is given.
            if (!ClickConfirmer.originalTexts.containsKey(view))
                ClickConfirmer.originalTexts.put(view, ((TextView) view).getText().toString());
            ActivityUtil.setText((TextView) view, ps[0]);
        }
        
        
        
        // Example: the first ACTION_UP on A with prompt "Sure?" shows the prompt and is cancelled;
        // the next ACTION_UP on A restores the text, including the prompt just set, and proceeds.
        if (active == item) {
            deactivate(item);
            return ClickResult.ProceedNormally;
        }
        
        if (active == null) {
            activate(item);
            return ClickResult.CancelEvent;
        // The active one wasn't this one, so we are going to cancel
        } else {
            // A click on a different confirmable item while one is pending cancels both;
            // restoreTexts also undoes the prompt just set on this view, so neither item ends up
            // pending.
            resetActive();
            return ClickResult.CancelEvent;
        }
    }
    
    private static void restoreTexts() {
        for (View v: originalTexts.keySet()) {
            try {
                String s = originalTexts.get(v);
                if (s != null) {
                    ActivityUtil.setText((TextView) v, s);
                }
            } catch (Exception ex) {
                ErrorReporter.report(ex);
            }
        }
        originalTexts.clear();
    }

    private static void deactivate(MenuItem item) {
        activeHolder.setItem(null);
        restoreTexts();
        
    }

    private static void activate(MenuItem item) {
        activeHolder.setItem(item);
        
    }

    /**
     * A disabled state is treated the same as an unregistered item.
     */
    private static ConfirmState findState(MenuItem item) {
        ConfirmState state = states.get(item);
        
        if (state == null) return null;
        
        if (! state.isEnabled()) return null;
        
        return state;
    }

}
