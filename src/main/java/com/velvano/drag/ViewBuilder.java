/*
 * Builds Android views from parsed LayoutElement specs, registers them by id in static maps, and
 * routes their touch input to drag listeners. buildView sets the spec's parent, creates the view
 * and computes FrameLayout params from size and position rules in inches, percent and pixels, then
 * registers it, attaches it and installs a touch handler. Each touch is wrapped in an OrderedTask
 * and posted to eventThread, which calls replayEvent; that logs the event and hands it to
 * dispatchEvent, which runs ancestors' handlers before the view's own. setActivity must be called
 * before anything is built, because creation, measuring and UI posting all read the static
 * activity.
 */
package com.velvano.drag;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velvano.menu.item.MenuGroup;
import com.velvano.menu.item.MenuItem;
import com.velvano.util.FileUtils;
import com.velvano.util.PerformanceTimer;
import com.velvano.util.SafeRunnable;
import com.sybelix.util.CollectionUtils;
import com.sybelix.util.ErrorReporter;
import com.sybelix.util.Log;
import com.sybelix.util.BackgroundTask;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class ViewBuilder {
    /**
     * Shared Activity used to construct widgets, convert inches to pixels, measure the window and
     * post work to the UI thread; null until setActivity is called.
     */
    public static Activity activity = null;
    /**
     * Height most recently resolved from a height expression in applySize; only written there.
     */
    public static float lastHeight = 0;

    /**
     * Registry of built views keyed by element id; getViewIds scans it by identity, so a view
     * registered under two ids makes getViewId throw.
     */
    private static Map<String, View> views = new TreeMap<String, View>();
    private static Map<String, LayoutElement> viewSpecs = new TreeMap<String, LayoutElement>();
    /**
     * Drag listeners keyed by view id; replayEvent looks handlers up here at dispatch time, so
     * replacing an entry changes which listener receives later events.
     */
    private static Map<String, DragListener> touchHandlers = new HashMap<String, DragListener>();
    /**
     * Per-id objects; dispatchEvent casts the entry for the target id to MenuItem.
     */
    private static Map<String, Object> values = new TreeMap<String, Object>();
    private static Map<String, Map<String, Object>> dataStore = new TreeMap<String, Map<String, Object>>();
    /**
     * Active drag trackers per view. Wrapped in a synchronized map because dispatchEvent runs on
     * the event queue or the replay task rather than the UI thread.
     */
    public static Map<View, DragTracker> viewStates = Collections.synchronizedMap(new HashMap<View, DragTracker>());
    /**
     * Spec for every created view, including views without an id; dispatchEvent uses it to find a
     * parent's id and handler.
     */
    private static Map<View, LayoutElement> specByView = new LinkedHashMap<>();
    private static List<List<String>> idGroups = new ArrayList<List<String>>();
    public static boolean replaying = false;
    /**
     * Debug-only buffer of the last ten events seen by MenuGroup listeners, printed by
     * getEventLog.
     */
    public static List recentEvents = new LinkedList<>();
    static boolean hasUnnamedRemoval = false;
    /**
     * Incremented on each onTouch call and stamped into the posted OrderedTask as its sequence
     * number.
     */
    static int touchCounter = 0;

    static DragTaskQueue eventThread = new DragTaskQueue();
    static EventLog eventLog = new EventLog();

    /**
     * Scratch measurement array reused by createLayoutParams; that method is synchronized so two
     * builds don't overwrite each other's bounds. Layout: left, top, right, bottom, width, height.
     */
    static float[] bounds = new float[6];

    static {
        // Started once when the class is first loaded, before any touch listener can post tasks to
        // it.
        ViewBuilder.eventThread.start();
    }

    /**
     * The parent must be stored on the spec before createView, because layout params are computed
     * during creation and measure reads spec.getParent. registerView must run before
     * setTouchHandler, which throws for a view with no registered id. A null parent stays null, so
     * sizes are measured against the window and the view is added as activity content.
     */
    public static View buildView(LayoutElement spec, Object parent, View existingView, DragListener touchHandler) throws Exception {
        PerformanceTimer.start("add");

        if (!(parent instanceof Activity)) {
            // A non-Activity parent may be a view or an id string; getViewGroup resolves and casts
            // it, throwing if an id is unknown or the view is not a ViewGroup.
            parent = parent == null ? null : getViewGroup(parent);
            spec.setParent((ViewGroup) parent);
        }

        // An existing view placed on the spec takes precedence over the element type in
        // createView, so the view is reused and only restyled and re-laid out.
        spec.setView(existingView);
        // Creates or reuses the view and sets its layout params, which addToParent reads later.
        View view = createView(spec);

        applyViewSpec(view, spec);

        if (view instanceof TextView) {
            // Font fitting runs after applyViewSpec so a spec-given font size is in place first.
            fitText((TextView) view, spec);
        }

        String id = spec.getElementId();
        if (id != null) {
            registerView(view, spec, id);
        }

        applyBackground(view, spec);
        addToParent(view, parent, spec);
        view.setEnabled(spec.getEnabled());

        setTouchHandler(view, touchHandler);

        // Closes the timing section opened by the PerformanceTimer.start call with the same key at
        // the top of this method.
        PerformanceTimer.getElapsed("add");

        return view;
    }

    /**
     * A View passes through unchanged; anything else is cast to String and treated as an id, so
     * any other type raises ClassCastException.
     */
    public static View toView(Object value, boolean nullOK) throws Exception {
        if (value instanceof View) {
            return (View) value;
        } else {
            return getView((String) value, nullOK);
        }
    }

    public static View buildView(String controlId, ViewGroup parent) throws Exception {
        return buildView(controlId, parent, null, null);
    }

    public static View buildView(String controlId, Object parent, View existingView) throws Exception {
        return buildView(controlId, parent, existingView, null);
    }

    public static View buildView(String controlId, Object parent, View existingView, DragListener touchHandler) throws Exception {
        // Parses the control id into a spec using the static activity, then runs the spec-based
        // build.
        return buildView(LayoutElement.parse(ViewBuilder.activity, controlId), parent, existingView, touchHandler);
    }

    public static View buildView(String controlId, Object parent, DragListener touchHandler) throws Exception {
        return buildView(controlId, parent, null, touchHandler);
    }

    public static ViewGroup getViewGroup(Object nameOrView) throws Exception {
        return (ViewGroup) getView(nameOrView);
    }

    private static void applyBackground(View view, LayoutElement spec) {
        Drawable background = spec.getBackgroundDrawable();

        // A drawable that needs its host view receives it before it is installed.
        if (background instanceof ArgsDrawable) {
            ((ArgsDrawable) background).setView(view);
        }

        if (background != null) {
            view.setBackground(background);
        }
    }

    /**
     * A duplicate id silently replaces the earlier view and spec; it is reported only when debug
     * logging is on.
     */
    public static synchronized void registerView(View view, LayoutElement spec, String id) {
        if (ViewBuilder.views.containsKey(id) && Log.isDebug()) {
            Log.error("Already exists: " + id + "\n" + Log.testStackTrace());
        }

        ViewBuilder.views.put(id, view);
        ViewBuilder.viewSpecs.put(id, spec);
    }

    /**
     * A null handler leaves the view's touch listener untouched. The view must already be
     * registered under an id, otherwise this throws.
     */
    public static void setTouchHandler(final View view, final DragListener touchHandler) throws Exception {
        if (touchHandler == null) return;

        String id = getViewId(view);
        if (id == null) {
            throw new Exception("no id: " + view);
        }

        // The listener does no work on the UI thread beyond counting and wrapping the event; the
        // real handling runs on eventThread, and returning true claims every touch sequence for
        // this view.
        View.OnTouchListener viewListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                ViewBuilder.touchCounter++;
                final TouchEvent touchEvent = new TouchEvent(event);

                OrderedTask task = new OrderedTask(ViewBuilder.touchCounter) {
                    @Override
                    protected void execute() throws Exception {
                        // The id is read again when the task runs, not when the listener was
                        // installed, so a view that was removed or re-registered is resolved
                        // against the current registry.
                        replayEvent(getViewId(view), view, touchEvent);
                    }
                };

                eventThread.post(task);

                return true;
            }
        };

        ViewBuilder.touchHandlers.put(id, touchHandler);
        view.setOnTouchListener(viewListener);
    }

    /**
     * The text change always runs on the UI thread, so this can be called from any thread; the
     * non-TextView check therefore happens inside the posted runnable, not at the call site.
     */
    public static void setText(final View view, final CharSequence text) {
        SafeRunnable r = new SafeRunnable() {
            @Override
            protected void execute() throws Exception {
                if (!(view instanceof TextView)) {
                    throw new Exception("Don't know how to set text: " + view);
                }

                ((TextView) view).setText(text);

                LayoutElement spec = getViewSpecOf(view);
                if (spec == null) return;

                // Refitting only applies to views registered under an id, because the spec is
                // found through the id.
                fitText((TextView) view, spec);
            }
        };

        ViewBuilder.activity.runOnUiThread(r);
    }

    public static void setBackgroundColor(View view, Integer backgroundColor) {
        view.setBackgroundColor(backgroundColor);
    }

    /**
     * Uses the layout params already set on the view. A ViewGroup parent gets a child; anything
     * else adds the view as content of the given Activity, or of the static activity when the
     * parent is null or not an Activity.
     */
    public static void addToParent(View view, Object parent, LayoutElement spec) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        if (parent instanceof ViewGroup) {
            ((ViewGroup)parent).addView(view, layoutParams);
        } else {
            Activity parentActivity = parent instanceof Activity ? (Activity)parent : activity;
            parentActivity.addContentView(view, layoutParams);
        }
    }

    public static void setVisible(View view, boolean flag) {
        // Hidden views use INVISIBLE rather than GONE, so they keep their place in the layout.
        view.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
    }

    public static void measure(LayoutElement spec, float[] resultBounds) throws IllegalAccessException, InvocationTargetException {
        ViewGroup parent = spec.getParent();
        Activity activity = spec.getActivity();
        // Writes the parent's or window's bounds into resultBounds using the same six-slot layout
        // as the static bounds array.
        ViewBuilder.measureParent(activity, parent, resultBounds);
    }


    /**
     * Replays recorded events on a background task, sleeping between them by their timestamp
     * differences to keep the original timing; for example times 1000, 1250 and 1300 give sleeps
     * of 250 and 50 ms. The replaying flag is reset in finally so it clears even if a replayed
     * handler throws.
     */
    public static void replayEvents(final EventLog eventLog) {
        new BackgroundTask() {
            @Override
            protected void execute() throws Exception {
                replaying = true;

                try {
                    List<TouchEvent> events = eventLog.getEvents();

                    long start = System.currentTimeMillis();
                    long prevEventTime = -1;
                    for (int i = 0; i < events.size(); i++) {
                        TouchEvent event = events.get(i);

                        if (i > 0) {
                            Log.sleep((int)(event.getTime() - prevEventTime));
                        }

                        // Replayed events carry only a target id; replayEvent resolves the live
                        // view from the registry.
                        replayEvent(event.getTargetId(), null, event);

                        prevEventTime = event.getTime();
                    }
                } finally {
                    replaying = false;
                }
            }
        }.start();
    }

    /**
     * Fills the height with a fraction of the space left below the view's top. For example with
     * parentHeight 800, yPos 200 and ratio 0.5 the height becomes 300. It runs after applyPosition
     * so yPos is already known.
     */
    private static void applyHeightRatio(Float xPos, Float yPos, Float[] width, Float[] height, LayoutElement spec, float parentWidth, float parentHeight) throws Exception {
        Float heightRatio = spec.getHeightRemainingPercent();
        if (heightRatio != 0) {
            if (height[0] != null) {
                throw new Exception("Height already set");
            }

            height[0] = heightRatio * (parentHeight - yPos);
        }
    }

    /**
     * Every dispatched event, live or replayed, is appended to eventLog here. A registered view
     * for the id takes precedence over the passed view, which is only a fallback when the id is
     * unknown or null.
     */
    public static void replayEvent(String id, View view, TouchEvent event) throws Exception {
        event.setTargetId(id);
        eventLog.add(event);
        View found = id == null ? null : getView(id, true);
        if (found != null) {
            view = found;
        }

        DragListener dragListener = ViewBuilder.touchHandlers.get(id);
        // The same view is passed as both the current and the root target, which marks the level
        // where tracker cleanup happens in dispatchEvent.
        dispatchEvent(view, view, id, event, dragListener);
    }

    /**
     * An unknown id is ignored rather than raising an error.
     */
    public static void setTextById(String id, CharSequence text) throws Exception {
        View view = getView(id, true);
        if (view == null) return;

        setText(view, text);
    }

    public static View getView(Object nameOrView) throws Exception {
        return toView(nameOrView, false);
    }

    public static void putValue(String id, Object value) {
        ViewBuilder.values.put(id, value);
    }

    public static void putData(String path, String key, Object value) {
        // Stores the value in the nested data store under the given path and key; removeView drops
        // the whole top-level entry whose key equals the removed view's id.
        CollectionUtils.putNested(dataStore, path, key, value);
    }

    /**
     * Runs on the UI thread. With nullOK true, ids with no registered view are skipped; with
     * false, the first missing id raises inside the runnable and the remaining ids are not
     * processed.
     */
    public static void setEnabledAll(final List<String> ids, final boolean enabled, final boolean nullOK) {
        SafeRunnable r = new SafeRunnable() {
            @Override
            protected void execute() throws Exception {
                for (String id : ids) {
                    View view = ViewBuilder.getView(id, nullOK);
                    if (view != null) {
                        view.setEnabled(enabled);
                    }
                }
            }
        };

        ViewBuilder.activity.runOnUiThread(r);
    }

    public static void setVisibleAll(boolean flag, String... ids) throws Exception {
        for (String id : ids) {
            setVisibleById(id, flag);
        }
    }

    /**
     * Resolves "[min; preferred; max]" expressions against a fresh measurement of the parent; each
     * axis may be set this way only if no earlier step has filled it, otherwise it throws.
     */
    private static void applySize(Float[] height, Float[] width, LayoutElement spec) throws Exception {
        float[] measurement = new float[6];
        ViewBuilder.measure(spec, measurement);

        String widthMulti = spec.getWidthMulti();
        if (widthMulti != null) {
            if (width[0] != null) {
                throw new Exception("Width already set");
            }

            width[0] = resolveSize(widthMulti, true, measurement).floatValue();
        }

        String heightMulti = spec.getHeightMulti();
        if (heightMulti != null) {
            if (height[0] != null) {
                throw new Exception("height already set");
            }

            height[0] = resolveSize(heightMulti, false, measurement).floatValue();
            lastHeight = height[0];
        }
    }

    /**
     * Each axis must come from exactly one source; a second source throws. Width-of-height scales
     * the parent's height, not the view's: with parentHeight 800 and a factor of 0.25 the width is
     * 200.
     */
    private static void applyRelativeSize(Float[] height, Float[] width, LayoutElement spec, Float parentWidth, Float parentHeight) throws Exception {
        Float heightPct = spec.getHeightPercent();
        if (heightPct != null) {
            if (height[0] != null) {
                throw new Exception("Height already set");
            }
            height[0] = parentHeight * heightPct;
        }

        Integer pixelHeight = spec.getHeight();
        if (pixelHeight != null) {
            if (height[0] != null) {
                throw new Exception("Height already set");
            }
            height[0] = (float)pixelHeight;
        }

        Float widthPct = spec.getWidthPercent();
        Float widthPerOfHeight = spec.getWidthPerOfHeight();
        if (widthPct != null) {
            if (width[0] != null) {
                throw new Exception("Width already set");
            }
            width[0] = parentWidth * widthPct;
        }

        if (widthPerOfHeight != null) {
            if (width[0] != null) {
                throw new Exception("Width already set");
            }
            width[0] = parentHeight * widthPerOfHeight;
        }

        Integer pixelWidth = spec.getWidth();
        if (pixelWidth != null) {
            if (width[0] != null) {
                throw new Exception("Width already set");
            }
            width[0] = (float)pixelWidth;
        }
    }

    /**
     * Within this method a percent takes precedence over a pixel value for the same axis, and the
     * pixel value is ignored. Percent positions are offset from the parent's origin: parentX 0,
     * width 1000 and 0.1 give x 100.
     */
    private static void applyPosition(Float[] xPos, Float[] yPos, LayoutElement spec, Float parentX, Float parentY, Float parentWidth, Float parentHeight) throws Exception {
        Float xPct = spec.getXPercent();
        if (xPct != null) {
            if (xPos[0] != null) {
                throw new Exception("xPos already set");
            }

            xPos[0] = parentX + parentWidth * xPct;
        } else {
            Integer xPixels = spec.getXPosition();
            if (xPixels != null) {
                if (xPos[0] != null) {
                    throw new Exception("xPos already set");
                }
                xPos[0] = (float)xPixels;
            }
        }

        Float yPct = spec.getYPercent();
        if (yPct != null) {
            if (yPos[0] != null) {
                throw new Exception("yPos already set");
            }
            yPos[0] = parentY + parentHeight * yPct;
        } else if (spec.getYPosition() != null) {
            Integer yPixels = spec.getYPosition();
            if (yPixels != null) {
                if (yPos[0] != null) {
                    throw new Exception("yPos already set");
                }
                yPos[0] = (float)yPixels;
            }
        }
    }

    /**
     * Returns v1's left and top, then the gaps between v1's right edge and v2's width and between
     * v1's bottom edge and v2's height. Both bounds come from getX/getY, so each is relative to
     * that view's own parent.
     */
    public static float[] getRelativeBounds(View v1, View v2) {
        float[] bounds1 = getBounds(v1, false);
        float[] bounds2 = getBounds(v2, false);

        float h2 = bounds2[3] - bounds2[1];
        float w2 = bounds2[2] - bounds2[0];

        return new float[] {bounds1[0], bounds1[1], w2 - bounds1[2], h2 - bounds1[3]};
    }

    /**
     * Type matching is exact and case-sensitive: "button", "edittext" and "ViewGroup". Any other
     * type throws unless the spec already carries a view.
     */
    private static View createView(LayoutElement spec) throws Exception {
        View view;
        String type = spec.getElementType();

        if (spec.getView() != null) {
            view = spec.getView();
        } else if ("button".equals(type)) {
            view = createButton(spec);
        } else if ("edittext".equals(type)) {
            view = createEditText(spec);
        } else if ("ViewGroup".equals(type)) {
            view = createFrameLayout(spec);
        } else {
            throw new Exception("Unknown type: " + type);
        }

        // Records the spec against the view and computes its layout params, so a layout rule error
        // surfaces here, before the view is attached.
        registerViewSpec(view, spec);

        return view;
    }

    public static View buildViewGroup(String controlId, Object group, DragListener touchListener) throws Exception {
        // Throws ClassCastException if the spec did not produce a ViewGroup.
        return (ViewGroup)buildView(controlId, group, touchListener);
    }

    public static TextView findTextViewById(String id) throws Exception {
        return findTextView(id, null);
    }

    /**
     * Null arguments are skipped; if every argument is null the result is null. For example
     * maximum(3, null, 7) is 7.
     */
    public static Integer maximum(Integer... values) {
        Integer max = null;
        for (Integer value : values) {
            if (value == null) continue;
            if (max == null || value > max) max = value;
        }

        return max;
    }

    /**
     * Null arguments are skipped and all-null input gives null; minimum(3, null, 7) is 3.
     */
    public static Integer minimum(Integer... values) {
        Integer min = null;
        for (Integer value : values) {
            if (value == null) continue;

            if (min == null || value < min) min = value;
        }

        return min;
    }

    /**
     * Each line is "offset - event" for touch events, where the offset is milliseconds since the
     * first entry; other entries are printed without an offset.
     */
    public static String getEventLog() {
        String log = "";

        long startTime = 0;
        for (int i = 0; i < ViewBuilder.recentEvents.size(); i++) {
            Object o = ViewBuilder.recentEvents.get(i);
            if (o instanceof TouchEvent) {
                TouchEvent e = (TouchEvent)o;
                if (i == 0) startTime = e.getTime();
                log += (e.getTime() - startTime) + " - ";
            }
            log += o.toString() + "\n";
        }

        return log;
    }

    /**
     * Scans every registered id and compares by identity, so the cost grows with the registry
     * size. Returns null, not an empty list, when the view is null or has no id.
     */
    public static List<String> getViewIds(View from) {
        synchronized (ViewBuilder.class) {
            List<String> ids = null;
            if (from == null) return null;

            Set<String> keys = ViewBuilder.views.keySet();
            for (String key : keys) {
                View view = ViewBuilder.views.get(key);
                if (view == from) {
                    if (ids == null) {
                        ids = new ArrayList<String>();
                    }
                    ids.add(key);
                }
            }

            return ids;
        }
    }

    /**
     * A view registered under more than one id is treated as an error rather than picking one.
     */
    public static synchronized String getViewId(View from) throws Exception {
        List<String> ids = getViewIds(from);
        if (ids == null) return null;

        if (ids.size() > 1) {
            throw new Exception("Invalid number of ids for view: " + ids);
        }

        return ids.get(0);
    }

    /**
     * Replaces the separator characters comma, colon, semicolon and equals with underscores; for
     * example "a:b=c" becomes "a_b_c".
     */
    public static String sanitizeId(String id) {
        id = id.replace(',', '_');
        id = id.replace(':', '_');
        id = id.replace(';', '_');
        id = id.replace('=', '_');
        return id;
    }

    private static void applyViewSpec(View view, LayoutElement spec) throws Exception {
        String text = spec.getLabelText();
        // setText posts to the UI thread, so the text may appear after buildView has returned.
        if (text != null)
            setText(view, text);

        Integer backgroundColor = spec.getBackgroundColor();
        if (backgroundColor != null) {
            setBackgroundColor(view, backgroundColor);
        }

        Integer foregroundColor = spec.getForegroundColor();
        if (foregroundColor != null) {
            setTextColor(view, foregroundColor);
        }

        // Padding is reset to zero so the computed layout size is the drawing area.
        view.setPadding(0, 0, 0, 0);
    }

    public static void setTextColor(View view, Integer foregroundColor) throws Exception {
        if (!(view instanceof TextView)) {
            throw new Exception("Don't know how to set color: " + view);
        }

        ((TextView)view).setTextColor(foregroundColor);
    }

    private static void registerViewSpec(View view, LayoutElement spec) throws Exception {
        ViewBuilder.specByView.put(view, spec);
        applyLayoutParams(view, spec);
    }

    public static void removeChildrenAsync(final Object group) {
        SafeRunnable r = new SafeRunnable() {
            @Override
            protected void execute() throws Exception {
                ViewBuilder.clearContainer(group);
            }
        };

        activity.runOnUiThread(r);
    }

    /**
     * Collects descendants depth-first, and each nested group's descendants are listed before the
     * group itself, so removing them in list order detaches inner views first.
     */
    public static List<View> getAllChildren(ViewGroup g) {
        int count = g.getChildCount();
        List<View> children = new ArrayList<View>(count);

        for (int i = 0; i < count; i++) {
            View v = g.getChildAt(i);
            if (v instanceof ViewGroup) {
                children.addAll(getAllChildren((ViewGroup)v));
            }

            children.add(v);
        }

        return children;
    }

    public static String getDebugLog() {
        Log.error("Doesn't work with apk build");
        return FileUtils.ensureLocked(ViewBuilder.eventLog, true);
    }

    public static void setActivity(Activity activity) {
        ViewBuilder.activity = activity;
    }

    /**
     * With a parent group, bounds come from the group's layout params width and height with origin
     * 0,0. Without one, the window size from ActivityUtil is used. Slots 4 and 5 hold width and
     * height, derived from the right/left and bottom/top differences.
     */
    public static void measureParent(Activity activity, ViewGroup group, float[] resultBounds) throws IllegalAccessException, InvocationTargetException {
        if (group != null) {
            resultBounds[0] = 0;
            resultBounds[1] = 0;
            resultBounds[2] = group.getLayoutParams().width;
            resultBounds[3] = group.getLayoutParams().height;
        } else {
            Point displaySize = ActivityUtil.getDisplaySize(activity);

            resultBounds[0] = 0;
            resultBounds[1] = 0;

            resultBounds[2] = displaySize.x;
            resultBounds[3] = displaySize.y;

            Point windowSize = ActivityUtil.getWindowSize(activity);

            resultBounds[2] = windowSize.x;
            resultBounds[3] = windowSize.y;
        }

        resultBounds[4] = resultBounds[2] - resultBounds[0];
        resultBounds[5] = resultBounds[3] - resultBounds[1];
    }

    /**
     * Recurses to the parent first, so the outermost ancestor's handler runs before the view's
     * own. Parent calls get a null id, so no MenuItem is looked up for them. Cleanup on ACTION_UP
     * only happens at the rootTarget level. Events that report a nonzero pointer count are
     * returned from at once.
     */
    public static void dispatchEvent(final View view, final View rootTarget, final String id, final TouchEvent event, final DragListener handler) {
        if (event.getPointerCount() != 0) return;

        // Forward the event to the parent first, translated into the parent's coordinates
        ViewParent parentView = view.getParent();
        if (parentView != null && parentView instanceof View) {
            View castParent = (View) parentView;
            float rawX = event.getRawX();
            float rawY = event.getRawY();
            // The parent's event reuses the original time, action, pointer count, raw coordinates
            // and pointer id, so parent handlers see the same gesture.
            TouchEvent parentEvent = new TouchEvent(event.getTime(), rawX - castParent.getX(), rawY
                    - castParent.getY(), event.getAction(), event.getPointerCount(), event.getRawX(), event.getRawY());
            parentEvent.setPointerId(event.getPointerId());
            LayoutElement parentSpec = ViewBuilder.specByView.get(castParent);
            String parentId = parentSpec == null ? null : parentSpec.getElementId();
            // A parent with no spec or no id gets a null handler and only forwards further up.
            DragListener parentHandler = parentId == null ? null : touchHandlers.get(parentId);

            ViewBuilder.dispatchEvent(castParent, rootTarget, null, parentEvent, parentHandler);
        }

        final DragListener listener = handler;
        if (listener != null) {
            try {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    DragTracker tracker = ViewBuilder.viewStates.get(view);
                    // A down event arriving while a tracker is already active clears that
                    // tracker's entry and ends the dispatch for this view, so no new drag starts
                    // on that touch.
                    if (tracker != null) {
                        ViewBuilder.viewStates.put(view, null);
                        return;
                    }

                    // The drag starts at the event's local coordinates.
                    tracker = new DragTracker(view, event.getX(), event.getY());
                    ViewBuilder.viewStates.put(view, tracker);
                }

                final DragTracker tracker = ViewBuilder.viewStates.get(view);

                if (tracker != null) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        tracker.setTouch(event);
                    }

                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        tracker.updateCurrent(event);
                        tracker.addState(event);
                        handler.onDragMoved(view, id, event, tracker);
                    }

                    // Handler items come from the values map under the view id; the item's
                    // selected state decides whether the callbacks run on the UI thread or inline
                    // on the dispatching thread.
                    final MenuItem handlerItem = id == null ? null : (MenuItem)ViewBuilder.getValue(id);
                    boolean uiThread = handlerItem != null ? handlerItem.isSelected() : false;

                    SafeRunnable r = new SafeRunnable() {
                        @Override
                        protected void execute() throws Exception {
                            if (Log.isDebug() && listener instanceof MenuGroup) {
                                // Keeps at most ten entries by dropping the oldest after each add.
                                recentEvents.add(event);
                                if (recentEvents.size() > 10) {
                                    recentEvents.remove(0);
                                }
                            }

                            if (handlerItem != null) {
                                handlerItem.processGesture(view, id, event, tracker);
                            }

                            listener.onDragStateChanged(view, id, handlerItem, event, tracker);
                        }
                    };


                    if (uiThread) {
                        ViewBuilder.activity.runOnUiThread(r);
                    } else {
                        r.run();
                    }
                }
            } catch (Exception e) {
                // Listener failures are reported and swallowed, so the ACTION_UP tracker cleanup
                // below still runs.
                ErrorReporter.report(e);
            }
        }

        // At gesture end, a detached root drops every tracker; an attached root drops only the
        // trackers of itself and its ancestors, leaving other drags in place.
        if (event.getAction() == MotionEvent.ACTION_UP && view == rootTarget) {
            if (view.getParent() == null) {
                ViewBuilder.viewStates.clear();
            } else {
                List<View> ancestors = getAncestors(rootTarget, true);
                for (View ancestor : ancestors) {
                    ViewBuilder.viewStates.remove(ancestor);
                }
            }
        }
    }

    /**
     * True if the view or any ancestor has a tracker that reports movement.
     */
    public static boolean isHighlighted(View v) {
        List<View> ancestors = getAncestors(v, true);
        for (View ancestor : ancestors) {
            DragTracker tracker = viewStates.get(ancestor);
            if (tracker != null && tracker.isMoving()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Lists the view first when requested, then each parent in order outward, stopping at the
     * first parent that is not a View, such as the window root.
     */
    private static List<View> getAncestors(View child, boolean includeChild) {
        List<View> ancestors = new ArrayList<View>();
        if (includeChild) {
            ancestors.add(child);
        }

        View v = child;
        do {
            ViewParent parent = v.getParent();
            if (!(parent instanceof View)) return ancestors;

            v = (View)parent;
            ancestors.add(v);
        } while (v != null);

        return ancestors;
    }

    public static boolean hasText(String text, String regex) throws Exception {
        return findTextView(text, regex) != null;
    }

    /**
     * Returns null when nothing matches and throws when more than one view matches.
     */
    public static TextView findTextView(String text, String regex) throws Exception {
        List<TextView> views = findViewsByText(text, regex);
        if (views.size() == 0) return null;

        if (views.size() > 1) {
            throw new Exception("Found more than one view with text '" + text + "'; views (" + views.size() + "): " + views);
        }

        return views.get(0);
    }

    /**
     * A non-null regex takes precedence over text and must match the whole text, with dot matching
     * newlines. Only registered TextViews are searched.
     */
    public static List<TextView> findViewsByText(String text, String regex) {
        synchronized (ViewBuilder.class) {
            Pattern p = null;
            if (regex != null) {
                p = Pattern.compile(regex, Pattern.MULTILINE | Pattern.DOTALL);
            }

            List<TextView> views = new ArrayList<TextView>();
            Set<String> keys = ViewBuilder.views.keySet();
            for (String key: keys) {
                View value = ViewBuilder.views.get(key);
                if (!(value instanceof TextView)) continue;

                CharSequence viewText = ((TextView) value).getText();
                if (p != null) {
                    if (p.matcher(viewText.toString()).matches()) {
                        views.add((TextView)value);
                    }
                } else {
                    if (viewText.toString().equals(text)) {
                        views.add((TextView)value);
                    }
                }
            }

            return views;
        }
    }

    private static EditText createEditText(LayoutElement spec) {
        EditText editText = new EditText(ViewBuilder.activity);
        // Plain text input with suggestions turned off.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        return editText;
    }

    public static LayoutElement getViewSpec(String id) {
        return ViewBuilder.viewSpecs.get(id);
    }

    /**
     * Measures the given parent, or the window when the parent is null, then resolves the
     * expression against that size.
     */
    public static Integer computeSize(ViewGroup parent, String expression, boolean horizontal) throws IllegalAccessException, InvocationTargetException {
        float[] bounds = new float[6];
        measureParent(activity, parent, bounds);

        return resolveSize(expression, horizontal, bounds);
    }

    /**
     * Takes the minimum of the first part, the average of the second and the maximum of the third,
     * then clamps the average between them. For "[100; 150 250; 180]": min 100, average
     * (150+250)/2 = 200, max 180, so the result is 180. Each part must yield at least one value,
     * since getAverage unboxes the average.
     */
    public static Integer resolveSize(String expression, boolean horizontal, float[] bounds) {
        Dimension[] dims = parseSizes(expression);

        float parentWidth = bounds[4];
        float parentHeight = bounds[5];

        dims[0].compute(activity, horizontal, parentWidth, parentHeight);
        dims[1].compute(activity, horizontal, parentWidth, parentHeight);
        dims[2].compute(activity, horizontal, parentWidth, parentHeight);

        Integer min = dims[0].getMin();
        Integer avg = dims[1].getAverage();
        Integer max = dims[2].getMax();

        Integer size = avg;
        if (min != null && size < min) {
            size = min;
        }

        if (max != null && size > max) {
            size = max;
        }

        return size;
    }

    /**
     * One part of a size expression. The inch and percent values are converted to pixels by
     * compute, which must run before getMin, getMax or getAverage read the converted fields.
     */
    public static class Dimension {
        Double inches;
        Double percent;
        Integer pixels = null;
        private Integer fromInches = null;
        private Integer fromPercent = null;

        public Integer getMin() {
            return minimum(this.pixels, this.fromInches, this.fromPercent);
        }

        /**
         * The horizontal flag picks the axis: inches convert on the x slot of getPixelSizes and
         * percent scales the parent width; otherwise the y slot and parent height are used. The
         * number before % is multiplied by the parent size as written.
         */
        public void compute(Activity activity, boolean horizontal, float parentWidth, float parentHeight) {
            if (horizontal) {
                if (this.inches != null) {
                    float[] pixelSizes = ActivityUtil.getPixelSizes(activity, this.inches, 0);
                    this.fromInches = (int)pixelSizes[0];
                }

                if (percent != null) {
                    this.fromPercent = (int)(this.percent * parentWidth);
                }
            } else {
                if (this.inches != null) {
                    float[] pixelSizes = ActivityUtil.getPixelSizes(activity, 0, this.inches);
                    this.fromInches = (int)pixelSizes[1];
                }

                if (percent != null) {
                    this.fromPercent = (int)(this.percent * parentHeight);
                }
            }
        }

        public void setInches(Double inches) {
            this.inches = inches;
        }

        public void setPixels(Integer pixels) {
            this.pixels = pixels;
        }

        public Integer getMax() {
            return maximum(pixels, fromInches, fromPercent);
        }

        public Integer getAverage() {
            return average(this.pixels, this.fromInches, this.fromPercent).intValue();
        }

        public void setPercent(Double percent) {
            this.percent = percent;
        }
    }

    /**
     * Null values are skipped and do not count toward the divisor; average(10, null, 20) is 15.0.
     * Returns null when every value is null.
     */
    public static Float average(Integer ...values) {
        Float sum = 0f;
        int count = 0;
        for (Integer value : values) {
            if (value == null) continue;

            sum += value;
            count++;
        }

        if (count == 0) return null;

        return sum / count;
    }

    // Expression form: "[min; preferred; max]", each part made of inches ("i"), percent ("%") and pixel values
    private static Dimension[] parseSizes(String expression) {
        // Brackets are stripped, then exactly three semicolon-separated parts are expected for
        // min, preferred and max.
        expression = expression.replace("[", "");
        expression = expression.replace("]", "");
        String[] parts = expression.split(";");

        return new Dimension[] {parseSize(parts[0]), parseSize(parts[1]), parseSize(parts[2])};
    }

    private static Dimension parseSize(String expr) {
        // Tokens are separated by single whitespace characters; a suffix of "i" means inches and
        // "%" percent, and anything else must parse as an integer pixel count. A later token of
        // the same kind replaces an earlier one.
        String[] parts = expr.trim().split("\\s");
        Dimension dim = new Dimension();

        for (String part: parts) {
            part = part.trim();
            if (part.endsWith("i")) {
                dim.setInches(Double.parseDouble(part.substring(0, part.length() - 1)));
            } else if (part.endsWith("%")) {
                dim.setPercent(Double.parseDouble(part.substring(0, part.length() - 1)));
            } else {
                dim.setPixels(Integer.parseInt(part));
            }
        }

        return dim;
    }

    private static Button createButton(LayoutElement spec) {
        return new Button(ViewBuilder.activity);
    }

    private static ViewGroup createFrameLayout(LayoutElement spec) {
        return new FrameLayout(ViewBuilder.activity);
    }

    public static Object getValue(String id) {
        return ViewBuilder.values.get(id);
    }

    public static Object getData(String path, String key) {
        return CollectionUtils.getPath(dataStore, path, key);
    }

    /**
     * With raw true the result is x, y, width and height; otherwise it is left, top, right and
     * bottom. Coordinates are relative to the view's parent.
     */
    public static float[] getBounds(View v, boolean raw) {
        float[] bounds = new float[4];

        bounds[0] = v.getX();
        bounds[1] = v.getY();

        if (raw) {
            bounds[2] = v.getWidth();
            bounds[3] = v.getHeight();
        } else {
            bounds[2] = bounds[0] + v.getWidth();
            bounds[3] = bounds[1] + v.getHeight();
        }

        return bounds;
    }

    /**
     * With nullOK false a missing id throws an exception listing every registered id, which helps
     * locate typos in control ids.
     */
    public static synchronized View getView(String id, boolean nullOK) throws Exception {
        if (id == null) Log.warnOnce("this shouldn't happen");
        View view = ViewBuilder.views.get(id);
        if (view == null && !nullOK) {
            throw new Exception("not found: " + id + "; avail: " + views.keySet());
        }

        return view;
    }

    /**
     * The steps run in a fixed order and each fills a slot only if no earlier step did, so every
     * axis must come from one rule. Margins then shift the position and shrink the size. Example:
     * parent 1000x800, x 10%, y 50 px, width 50%, height 200 px, left and right margins 5, top
     * margin 10: x 105, y 60, width 490, height 190.
     */
    public static synchronized FrameLayout.LayoutParams createLayoutParams(LayoutElement spec) throws Exception {
        float[] bounds = ViewBuilder.bounds;
        measure(spec, bounds);

        Float parentWidth = bounds[4];
        Float parentHeight = bounds[5];

        Float[] xPos = new Float[] {null};
        Float[] yPos = new Float[] {null};
        Float[] width = new Float[] {null};
        Float[] height = new Float[] {null};

        applySize(height, width, spec);
        applyDimensions(height, width, spec);
        applyOffsets(xPos, yPos, spec);

        // Unlike the other steps, this overwrites yPos without the already-set check, so a
        // distance from the bottom takes precedence over a y given in inches.
        applyYOffset(xPos, yPos, spec, parentWidth, parentHeight);
        applyRelativeSize(height, width, spec, parentWidth, parentHeight);
        applyPosition(xPos, yPos, spec, bounds[0], bounds[1], parentWidth, parentHeight);
        applyHeightRatio(xPos[0], yPos[0], width, height, spec, parentWidth, parentHeight);

        // Margins move the view's origin here and are subtracted from its size further down, so
        // the outer box keeps the computed size.
        xPos[0] += spec.getLeftMarginTotal();
        yPos[0] += spec.getTopMarginTotal();

        Float yInchesFromBottom = spec.getHeightToInchesFromBottom();
        if (yInchesFromBottom != null) {
            if (height[0] != null) {
                throw new Exception("Height already set");
            }

            float[] pixelSizes = ActivityUtil.getPixelSizes(ViewBuilder.activity, 0, yInchesFromBottom);
            // The height stretches from the top of the view down to a point the given inches above
            // the parent's bottom; with parentHeight 800, an inch value worth 100 px and y 200,
            // the height is 500.
            height[0] = parentHeight - pixelSizes[1] - yPos[0];
        }



        if (xPos[0] == null) {
            throw new Exception("xPos not set");
        }
        if (yPos[0] == null) {
            throw new Exception("yPos not set");
        }
        if (height[0] == null) {
            throw new Exception("height not set");
        }
        if (width[0] == null) {
            throw new Exception("width not set");
        }

        if (spec.getHeightAdj() != null) {
            height[0] = height[0] + spec.getHeightAdj();
        }

        if (spec.getWidthAdj() != null) {
            width[0] = width[0] + spec.getWidthAdj();
        }

        width[0] = width[0] - (spec.getLeftMarginTotal() + spec.getRightMarginTotal());
        height[0] = height[0] - (spec.getTopMarginTotal() + spec.getBottomMarginTotal());

        // The view is positioned only through its left and top margins; right and bottom margins
        // stay zero.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width[0].intValue(),height[0].intValue());
        params.setMargins(xPos[0].intValue(), yPos[0].intValue(), 0, 0);
        params.gravity = 2;

        return params;
    }

    /**
     * Both inch offsets are converted in one getPixelSizes call, where slot 0 is horizontal and
     * slot 1 vertical; a missing axis is passed as 0 and then not applied.
     */
    private static void applyOffsets(Float[] xPos, Float[] yPos, LayoutElement spec) throws Exception {
        float[] offsets;

        Float yOffset = spec.getYInches();
        Float xOffset = spec.getXInches();
        if (yOffset != null || xOffset != null) {
            offsets = ActivityUtil.getPixelSizes(activity, xOffset == null ? 0 : xOffset, yOffset == null ? 0 : yOffset);
        } else {
            offsets = null;
        }

        if (xOffset != null) {
            if (xPos[0] != null) {
                throw new Exception("xpos already set");
            }

            xPos[0] = offsets[0];
        }

        if (yOffset != null) {
            if (yPos[0] != null) {
                throw new Exception("ypos already set");
            }

            yPos[0] = offsets[1];
        }
    }

    /**
     * Places the view's top the given inches above the parent's bottom: with parentHeight 800 and
     * an offset worth 150 px, y becomes 650.
     */
    private static void applyYOffset(Float[] xPos, Float[] yPos, LayoutElement spec, Float parentWidth, Float parentHeight) {
        float[] offsets;

        Float yInchesBottom = spec.getYInchesFromBottom();

        if (yInchesBottom != null) {
            offsets = ActivityUtil.getPixelSizes(activity, 0, yInchesBottom == null ? 0 : yInchesBottom);
        } else {
            offsets = null;
        }

        if (yInchesBottom != null) {
            yPos[0] = parentHeight - offsets[1];
        }
    }

    /**
     * Converts inch sizes to pixels in one call; each axis throws if an earlier step already set
     * it.
     */
    private static void applyDimensions(Float[] height, Float[] width, LayoutElement spec) throws Exception {
        float[] newSizes;

        Float heightInches = spec.getHeightInches();
        Float widthInches = spec.getWidthInches();
        if (heightInches != null || widthInches != null) {
            newSizes = ActivityUtil.getPixelSizes(activity, widthInches == null ? 0 : widthInches, heightInches == null ? 0 : heightInches);
        } else {
            newSizes = null;
        }

        if (heightInches != null) {
            if (height[0] != null) {
                throw new Exception("Height already set");
            }
            height[0] = newSizes[1];
        }

        if (widthInches != null) {
            if (width[0] != null) {
                throw new Exception("width already set");
            }
            width[0] = newSizes[0];
        }
    }

    public static void setVisibleById(String id, boolean flag) throws Exception {
        View view = getView(id, true);
        if (view == null) return;

        setVisible(view, flag);
    }

    public static View buildViewById(String controlId, String parentId) throws Exception {
        // The parent id is resolved through getViewGroup inside buildView, so an unknown parent id
        // throws.
        return buildView(controlId, parentId, null, null);
    }

    public static synchronized void removeViewById(String id) throws Exception {
        View view = getView(id, true);
        if (view == null) return;

        removeView(view);
    }

    public static View findView(String id) throws Exception {
        return getView(id, false);
    }

    /**
     * Removal runs through runSafely. The view is detached only from a FrameLayout parent.
     * Registry entries for the view and its id are dropped; an unnamed view also sets the flag.
     */
    public static synchronized void removeView(final View view) throws Exception {
        if (view == null) throw new Exception("No view");

        ActivityUtil.runSafely(new SafeRunnable() {
            @Override
            protected void execute() throws Exception {
                if (view.getParent() instanceof FrameLayout) {
                    ((FrameLayout)view.getParent()).removeView(view);
                } else {
                    Log.error("No parent.  should probably not remove: " + view);
                }

                String id = getViewId(view);
                specByView.remove(view);
                viewStates.remove(view);
                if (id == null) {
                    if (!hasUnnamedRemoval) {
                        hasUnnamedRemoval = true;
                    }
                    return;
                }

                // Only entries keyed by the id are removed here; specByView and viewStates were
                // already cleared above using the view itself.
                ViewBuilder.views.remove(id);
                viewSpecs.remove(id);
                touchHandlers.remove(id);
                values.remove(id);
                dataStore.remove(id);
            }
        });
    }

    private static void applyLayoutParams(View view, LayoutElement spec) throws Exception {
        view.setLayoutParams(ViewBuilder.createLayoutParams(spec));
    }

    /**
     * The target must resolve to a FrameLayout, or the cast throws; an unknown id is ignored.
     * Every descendant goes through removeView so its registry entries are dropped, and then the
     * container is emptied in one call.
     */
    public static void clearContainer(Object target) throws Exception {
        FrameLayout parent = (FrameLayout) toView(target, true);
        if (parent == null) return;

        List<View> children = getAllChildren(parent);
        for (View child : children) {
            removeView(child);
        }

        parent.removeAllViews();
    }

    /**
     * A forced font size from the spec is applied first; fitting only runs when font parameters
     * exist, and its result replaces that size. Example: width 200, height 80 gives a fitting
     * height of 40; fits of 12 for the base text and 18 for the real text give 12, a minimum of 14
     * raises it to 14, and the cap keeps it at or below 15.
     */
    private static void fitText(TextView view, LayoutElement spec) throws Exception {
        Float forcedSize = spec.getFontSize();
        TextStyle fontParams = spec.getFontParams();

        if (forcedSize != null) {
            view.setTextSize(forcedSize);
        }

        if (fontParams == null) return;

        String exampleText = fontParams.getBaseText();
        Float minFontSize = fontParams.getMinSize();

        ActivityUtil.getDisplaySize(ViewBuilder.activity);
        int width = view.getWidth();

        int height = view.getHeight();

        // Before layout the view reports zero size, so the defaults from the font parameters are
        // used; if a side is still zero, fitting is skipped.
        if (width == 0) {
            width = fontParams.getDefaultHeight();
        }

        if (height == 0) {
            height = fontParams.getDefaultWidth();
        }

        if (width == 0 || height == 0) return;

        // Only half the view height is offered to the text fitter.
        height = (int)(height * 0.5f);

        int exampleFit = ActivityUtil.getTextFit(view.getPaint(), exampleText, width, height, true);
        String text = exampleText;
        // Without a base text the view's own text is fitted, and blank text leaves the size
        // unchanged.
        if (text == null) {
            text = view.getText().toString();
            if (text.trim().length() == 0) {
                return;
            }
        }


        int textFit = ActivityUtil.getTextFit(view.getPaint(), text, width, height, true);
        if (textFit == 35) {
            textFit = ActivityUtil.getTextFit(view.getPaint(), text, width, height, true);
        }

        // The smaller of the two fits is used, so the font never exceeds what the base text
        // allows.
        int size = Math.min(exampleFit, textFit);

        if (minFontSize != null && size < minFontSize) {
            size = minFontSize.intValue();
        }

        if (size > 15) {
            size = 15;
        }

        view.setTextSize(size);
    }

    /**
     * Returns null for views registered without an id, even if specByView holds a spec for them.
     */
    private static LayoutElement getViewSpecOf(View view) throws Exception {
        String id = getViewId(view);
        if (id == null) return null;

        return getViewSpec(id);
    }

    /**
     * A SafeRunnable that carries the touch counter value from when it was created, so tasks
     * posted from onTouch can be told apart by sequence.
     */
    public static abstract class OrderedTask extends SafeRunnable {
        public int id;
        public OrderedTask(int id) {
            this.id = id;
        }
    }
}
