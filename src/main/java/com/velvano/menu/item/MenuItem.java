/*
 * Base for a menu button that carries a title, a view key and a value, and routes touch events
 * through the click confirmer before a subclass handles them. MenuGroup sets its group, button and
 * drawable during layout and finds its view by key. Changes to the enabled state and text are
 * posted to the UI thread of the current MusicActivity. processGesture is the single entry for
 * gestures: confirmation first, then onGesture, then the click action on finger-up.
 */
package com.velvano.menu.item;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velvano.musicplayer.MusicActivity;
import com.velvano.util.SafeRunnable;
import com.velvano.drag.ActivityUtil;
import com.velvano.drag.DragTracker;
import com.velvano.drag.TouchEvent;
import com.velvano.drag.ViewBuilder;
import com.velvano.cache.view.explorer.FileBrowser;

import java.util.HashMap;
import java.util.Map;

/**
 * A reusable button toggle managed by a {@link MenuGroup}.
 */
public abstract class MenuItem<T> {
    
    public static interface ClickAction  {
        public void onClick();
    }
    
    CharSequence title;
    
    private String enabledText;
    private String disabledText;
    
    /**
     * Id of the item's view in ViewBuilder; lookups by it find nothing until the group has laid
     * the item out.
     */
    String key;
    
    private Button button;

    ClickAction clickAction = null;

    private MenuGroup group;

    /** The value that the item represents. */
    protected T value;

    private Drawable drawable;

    private boolean enabled = true;;

    /**
     * Set only through setSelected; MenuGroup tracks selection in its own set and does not update
     * this field.
     */
    private boolean selected = false;
    
    /**
     * SeekMenuItem asks it whether a scroll is in progress, so it must be set before that item
     * gets move events.
     */
    FileBrowser menuController;
    
    private Map extras = new HashMap();

    public MenuItem(CharSequence title, String key, T value) {
        this.title = title;
        this.key = key;
        this.value = value;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }
    
    public void setButton(Button button) {
        this.button = button;
    }

    public void setMenuController(FileBrowser menuController) {
        this.menuController = menuController;
    }
    
    public void setClickAction(ClickAction action) {
        this.clickAction = action;
    }

    public void setGroup(MenuGroup menuGroup) {
        this.group = menuGroup;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public void setEnabled(final boolean enabled) {
        setEnabledWithText(enabled, null);
    }

    /**
     * The field, the view's enabled state and its text all change only when the runnable runs on
     * the UI thread, so isEnabled right after this call may still return the old value. The field
     * is updated even when no view exists yet, and the next layout uses it. A text requires the
     * view to be a TextView.
     */
    public void setEnabledWithText(final boolean enabled, final String text) {
        final MenuItem mi = this;
        SafeRunnable sr = new SafeRunnable() {
            @Override
            public void execute() throws Exception {
                mi.enabled = enabled;
                View view = ViewBuilder.getView(getKey(), true);
                
                if (view != null) {
                    view.setEnabled(enabled);
                    
                    if (text != null) {
                        if (! (view instanceof TextView)) throw new Exception("Not textView: " + view); 
                        
                        TextView tv = (TextView) view;
                        tv.setText(text);
                    }
                }
            }
            
        };
        MusicActivity.currentInstance.runOnUiThread(sr);
    }

    public FileBrowser getMenuController() {
        return menuController;
    }
    
    /**
     * A CancelEvent result resets the view and skips both onGesture and the click action; a null
     * result from a failed confirmation proceeds like ProceedNormally.
     */
    public final void processGesture(View view, String elementId, TouchEvent event, DragTracker dragTracker) throws Exception {
        ClickConfirmer.ClickResult cr = ClickConfirmer.handleClick(this, view, event, dragTracker);
        if (cr == ClickConfirmer.ClickResult.CancelEvent) {
            ActivityUtil.resetView(view);
            return;
        }
        
        onGesture(view, elementId, event, dragTracker);
        
        // The click action fires only on finger-up, after the subclass has seen the event.
        if (clickAction != null && event.getAction() == MotionEvent.ACTION_UP) {
            clickAction.onClick();
        }
    }

    /** Handles a gesture that was not canceled by the click confirmation. */
    public abstract void onGesture(View view, String elementId, TouchEvent event,
            DragTracker dragTracker) throws Exception;

    public void setEnabledText(String str) {
        this.enabledText = str;
        
    }

    public void setSelected(boolean b) {
        this.selected = b;
        
    }

    /**
     * Sends a synthetic ACTION_UP with no view and no tracker through processGesture, so it passes
     * the confirmer, reaches onGesture and fires any click action like a real release.
     */
    public void dispatchCancel() throws Exception {
        processGesture(null, null, new TouchEvent(0L, 0f, 0f, MotionEvent.ACTION_UP, 0, 0f, 0f), null);
        
    }

    public void setDisabledText(String string) {
        this.disabledText = string;
    }

    public CharSequence getTitle() {
        return title;
    }

    public T getValue() {
        return value;
    }
    
    public String getKey() { return key; }

    public String getEnabledText() {
        return enabledText;
    }
    
    /**
     * Chainable; as with setEnabled, the change is applied later on the UI thread.
     */
    public MenuItem<T> enable() {
        setEnabled(true);
        return this;
    }
    
    public MenuItem<T> disable() {
        setEnabled(false);
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getDisabledText() {
        return disabledText;
    }

    public Button getButton() {
        return button;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Returns the live map, so callers store per-item data in it directly.
     */
    public Map getExtras() {
        return extras;
    }
}
