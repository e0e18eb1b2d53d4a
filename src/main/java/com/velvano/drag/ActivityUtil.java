package com.velvano.drag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.velvano.util.SafeRunnable;
import com.sybelix.util.ErrorReporter;

/**
 * Static helpers for the activity, its display and its views. Callers are often on background
 * threads, so view and dialog helpers post their work to the UI thread and ignore null views.
 */
public class ActivityUtil {

    /**
     * Device orientations in the order OrientationEventListener counts them: Left has the left
     * side at the top (90 degrees), Right the right side (270 degrees). Unknown is a flat device.
     */
    public enum Orientation {Up, Left, UpsideDown, Right, Unknown}

    /**
     * An exception thrown here is passed to ErrorReporter.report and never reaches the dialog.
     */
    public interface ConfirmListener {
        void onConfirm(boolean confirmed) throws Exception;
    }

    /**
     * An exception thrown here is passed to ErrorReporter.report and never reaches the dialog.
     */
    public interface PromptCallback {
        void onResult(String text, boolean saved) throws Exception;
    }

    /**
     * Must run before runOnUiThread, getTextFit and the view helpers, which all read
     * ViewBuilder.activity.
     */
    public static void init(Activity activity) {
        ViewBuilder.activity = activity;
        com.velvano.util.ErrorReporter.activity = activity;
    }

    /**
     * Must run before any view is added: the layouts fill the whole screen, without a title bar.
     */
    public static void setupWindow(Activity activity) {
        // requestWindowFeature throws once content has been set, so this cannot move after
        // setContentView.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Passes each orientation sensor reading to the callback, see getOrientationInfo.
     */
    public static void registerCallback(Activity activity, final ActivityCallback callback) {
        // No reference is kept or returned, so nothing here can disable the listener again.
        OrientationEventListener listener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int rotation) {
                Object[] info = getOrientationInfo(rotation);
                // The callback gets the raw degrees and the two flags, not the Orientation in
                // info[0].
                callback.onOrientationChanged(rotation, (Boolean) info[1], (Boolean) info[2]);
            }
        };
        listener.enable();
    }

    /**
     * Returns {Orientation, Boolean inverted, Boolean stable} for a rotation in degrees. Each
     * orientation covers 45 degrees either side of its axis (Up is 315 to 44); stable means within
     * 30 degrees of the axis.
     */
    public static Object[] getOrientationInfo(int rotation) {
        // ORIENTATION_UNKNOWN is -1, which the formula below would map to Up.
        if (rotation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return new Object[] {Orientation.Unknown, false, false};
        }
        // Adding 45 shifts each border onto a multiple of 90, e.g. 100 gives 145 / 90 = 1, Left;
        // 330 gives 375 / 90 = 4, folded by % 4 to Up.
        Orientation orientation = Orientation.values()[((rotation + 45) / 90) % 4];
        // Distance to the nearest axis, 0 to 45, e.g. 100 gives |145 % 90 - 45| = 10.
        int fromAxis = Math.abs((rotation + 45) % 90 - 45);
        // Only UpsideDown counts as inverted; Left and Right do not.
        return new Object[] {orientation, orientation == Orientation.UpsideDown, fromAxis <= 30};
    }

    public static int getVersion(Activity activity) {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The display area available to applications, in pixels.
     */
    public static Point getDisplaySize(Activity activity) {
        Point size = new Point();
        // Leaves out the space system decorations such as the navigation bar take; getScreenSize
        // includes it.
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * The size of the content area views are added to; the display size until it is laid out.
     */
    public static Point getWindowSize(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        // Width is 0 until the first layout pass; the height is not checked on its own.
        if (content.getWidth() == 0) {
            return getDisplaySize(activity);
        }
        return new Point(content.getWidth(), content.getHeight());
    }

    /**
     * The whole physical screen, in pixels.
     */
    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        // Includes the system bars, so it can be larger than getDisplaySize.
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }

    /**
     * Fractions of the screen size in pixels, e.g. 0.25 of a 2000 px high screen gives 500.
     */
    public static float[] getScaledSize(Activity activity, double xFraction, double yFraction) {
        Point size = getScreenSize(activity);
        return new float[] {(float) (xFraction * size.x), (float) (yFraction * size.y)};
    }

    /**
     * Inches to pixels by the physical density of each axis, which can differ, e.g. 0.5 inch at
     * 400 xdpi gives 200 px.
     */
    public static float[] getPixelSizes(Activity activity, double xInches, double yInches) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return new float[] {(float) (xInches * metrics.xdpi), (float) (yInches * metrics.ydpi)};
    }

    /**
     * The largest text size in sp (as TextView.setTextSize takes it), at least 1, at which the
     * text fits in width x height pixels; wrapped over several lines when wrap is set. A null text
     * fits at any size.
     */
    public static int getTextFit(TextPaint paint, String text, int width, int height, boolean wrap) {
        if (text == null) {
            text = "";
        }
        // Needs init to have run first.
        DisplayMetrics metrics = ViewBuilder.activity.getResources().getDisplayMetrics();
        // Measures on a copy so the caller's paint keeps its size.
        TextPaint measured = new TextPaint(paint);
        int low = 1;
        // A line cannot be taller than the box, so height in sp bounds the search, e.g. 300 px at
        // 3 px per sp gives 100. At least 1 keeps low <= high.
        int high = Math.max(1, (int) (height / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, metrics)));
        while (low < high) {
            // Rounds up so low = size always moves; rounding down would loop forever once high =
            // low + 1.
            int size = (low + high + 1) / 2;
            // TextPaint takes pixels, so each trial size in sp is converted.
            measured.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, metrics));
            boolean fits;
            if (wrap) {
                // Height of all wrapped lines at this width, without extra spacing or font
                // padding.
                fits = new StaticLayout(text, measured, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false).getHeight() <= height;
            } else {
                // One line: the whole text must fit the width and one line's spacing the height.
                fits = measured.measureText(text) <= width && measured.getFontSpacing() <= height;
            }
            if (fits) {
                low = size;
            } else {
                high = size - 1;
            }
        }
        // The largest size that fit, or 1 when none did, even if 1 overflows too.
        return low;
    }

    /**
     * Activity.runOnUiThread on the activity given to init: runs at once on the UI thread,
     * otherwise posts.
     */
    public static void runOnUiThread(Runnable runnable) {
        // Needs init to have run first.
        ViewBuilder.activity.runOnUiThread(runnable);
    }

    public static void run(Runnable runnable) {
        runOnUiThread(runnable);
    }

    public static void runSafely(Runnable runnable) {
        runOnUiThread(runnable);
    }

    /**
     * Text set through ViewBuilder, so a view built from a layout gets its font fitted again.
     */
    public static void setText(TextView view, CharSequence text) {
        if (view == null) return;
        ViewBuilder.setText(view, text);
    }

    public static void setTextColor(final TextView view, final int color) {
        if (view == null) return;
        runOnUiThread(new SafeRunnable() {
            @Override
            protected void execute() throws Exception {
                view.setTextColor(color);
            }
        });
    }

    /**
     * Back to the foregroundColor of the view's layout; a view without one keeps its color.
     */
    public static void resetTextColor(final TextView view) {
        if (view == null) return;
        runOnUiThread(new SafeRunnable() {
            @Override
            protected void execute() throws Exception {
                // Only views built from a layout have an id and a spec.
                String id = ViewBuilder.getViewId(view);
                if (id == null) return;
                Integer color = ViewBuilder.getViewSpec(id).getForegroundColor();
                if (color != null) {
                    view.setTextColor(color);
                }
            }
        });
    }

    public static void invalidateView(View view) {
        if (view == null) return;
        // postInvalidate works from any thread, so this is not posted.
        view.postInvalidate();
    }

    /**
     * Redraws the view and all its descendants.
     */
    public static void invalidateTree(final View view) {
        if (view == null) return;
        runOnUiThread(new SafeRunnable() {
            @Override
            protected void execute() throws Exception {
                view.invalidate();
                if (view instanceof ViewGroup) {
                    for (View child : ViewBuilder.getAllChildren((ViewGroup) view)) {
                        child.invalidate();
                    }
                }
            }
        });
    }

    /**
     * Redraws the view so its drawable shows the item's current state.
     */
    public static void resetView(View view) {
        // Same as refreshView.
        invalidateView(view);
    }

    public static void refreshView(View view) {
        invalidateView(view);
    }

    /**
     * A null text color leaves the text color as it is.
     */
    public static void setColors(final View view, final Integer textColor, final Integer backgroundColor) {
        if (view == null) return;
        runOnUiThread(new SafeRunnable() {
            @Override
            protected void execute() throws Exception {
                if (textColor != null) {
                    ViewBuilder.setTextColor(view, textColor);
                }
                // backgroundColor is unboxed here, so it must not be null.
                view.setBackgroundColor(backgroundColor);
            }
        });
    }

    public static void setBackground(final View view, final Drawable background) {
        if (view == null) return;
        runOnUiThread(new SafeRunnable() {
            @Override
            protected void execute() throws Exception {
                view.setBackground(background);
            }
        });
    }

    public static void setChildVisibility(final ViewGroup group, final int visibility) {
        if (group == null) return;
        runOnUiThread(new SafeRunnable() {
            @Override
            protected void execute() throws Exception {
                for (int i = 0; i < group.getChildCount(); i++) {
                    // Direct children only; grandchildren keep their visibility.
                    group.getChildAt(i).setVisibility(visibility);
                }
            }
        });
    }

    /**
     * Moves every child by dx, dy from where it is now.
     */
    public static void setChildOffset(final ViewGroup group, final float dx, final float dy) {
        if (group == null) return;
        runOnUiThread(new SafeRunnable() {
            @Override
            protected void execute() throws Exception {
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    // Relative to the current position, so repeated calls add up, e.g. two calls
                    // with dx 10 move 20 px.
                    child.setX(child.getX() + dx);
                    child.setY(child.getY() + dy);
                }
            }
        });
    }

    /**
     * An on/off flag kept in the view's tag. The view stays shown and tappable either way.
     */
    public static void setVisible(View view, boolean visible) {
        if (view == null) return;
        // Replaces any other tag the view had.
        view.setTag(visible);
    }

    public static boolean isVisible(View view) {
        // A view never set, or with a tag that is not a Boolean, reads as not visible.
        return view != null && Boolean.TRUE.equals(view.getTag());
    }

    public static void showDialog(final Activity activity, final String title, final String message) {
        // Uses the given activity, so this works without init.
        activity.runOnUiThread(new SafeRunnable() {
            @Override
            protected void execute() throws Exception {
                // A null listener still lets OK dismiss the dialog.
                new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                        .setPositiveButton("OK", null).show();
            }
        });
    }

    public static void showMessage(Activity activity, String title, String message) {
        showDialog(activity, title, message);
    }

    public static void showNotice(Activity activity, String title, String message) {
        showDialog(activity, title, message);
    }

    /**
     * The listener gets true for the yes button and false for the no button, on the UI thread.
     */
    public static void showConfirm(final Activity activity, final String title, final String message, final String yes, final String no, final ConfirmListener listener) {
        activity.runOnUiThread(new SafeRunnable() {
            @Override
            protected void execute() throws Exception {
                DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Back or a touch outside dismisses without a click, so the listener
                            // may never run.
                            listener.onConfirm(which == DialogInterface.BUTTON_POSITIVE);
                        } catch (Exception e) {
                            ErrorReporter.report(e);
                        }
                    }
                };
                new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                        .setPositiveButton(yes, answer).setNegativeButton(no, answer).show();
            }
        });
    }

    /**
     * Asks for one line of text. OK and the keyboard's Done answer with saved true, Cancel with
     * saved false; the callback runs on the UI thread.
     */
    public static void showTextPrompt(final Activity activity, final String title, final PromptCallback callback) {
        activity.runOnUiThread(new SafeRunnable() {
            @Override
            protected void execute() throws Exception {
                final EditText input = new EditText(activity);
                input.setSingleLine(true);
                input.setImeOptions(EditorInfo.IME_ACTION_DONE);
                final DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            callback.onResult(input.getText().toString(), which == DialogInterface.BUTTON_POSITIVE);
                        } catch (Exception e) {
                            ErrorReporter.report(e);
                        }
                    }
                };
                // The dialog is kept so the Done handler below can dismiss it.
                final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(input)
                        .setPositiveButton("OK", answer).setNegativeButton("Cancel", answer).show();
                input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Other actions return false and get the default handling.
                        if (actionId != EditorInfo.IME_ACTION_DONE) return false;
                        // Done is not a dialog button and does not close it, so it is dismissed
                        // here before answering as OK.
                        dialog.dismiss();
                        answer.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        return true;
                    }
                });
            }
        });
    }

    /**
     * {red, green, blue} of a color.
     */
    public static int[] gradientColors(int color) {
        // Alpha is dropped.
        return new int[] {Color.red(color), Color.green(color), Color.blue(color)};
    }

    /**
     * Each component is expected in 0 to 255.
     */
    public static int blendColor(int alpha, int red, int green, int blue) {
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Touches the middle of the view the way a finger does: a down and an up event go through
     * dispatchTouchEvent on the UI thread, so the view's own touch handling runs. Raw coordinates
     * are on the screen, the others relative to the view.
     */
    public static void tap(final TextView view) {
        // Unlike the other view helpers, a null view is not skipped here.
        runOnUiThread(new SafeRunnable() {
            @Override
            protected void execute() throws Exception {
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                float x = location[0] + view.getWidth() / 2f;
                float y = location[1] + view.getHeight() / 2f;
                // Both events share one down time, which makes them one gesture.
                long downTime = SystemClock.uptimeMillis();
                for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    // Created at screen coordinates, then offset so getX and getY are
                    // view-relative while getRawX and getRawY keep the screen position.
                    MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
                    event.offsetLocation(-location[0], -location[1]);
                    view.dispatchTouchEvent(event);
                }
            }
        });
    }
}
