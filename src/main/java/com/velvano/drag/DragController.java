/*
 * Drags the direct children of a layout together by the tracker's offset, corrects them against
 * linked views at the top and bottom edges, and hands the release velocity to a fling thread. A
 * press records each child's position. Moves past a distance threshold or a time limit post slides
 * to the UI thread, where each child is placed at its recorded position plus the scaled offset.
 * Each slide carries a generation number, and settling raises the settled generation so that
 * slides queued before it are dropped. Links added with addLink name the source and anchor views
 * that are checked for overscroll.
 */
package com.velvano.drag;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velvano.menu.item.MenuItem;
import com.velvano.musicplayer.MusicActivity;
import com.velvano.util.SafeRunnable;
import com.sybelix.util.Log;
import com.sybelix.util.MathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DragController implements DragListener {
    /**
     * Multipliers applied to the tracker offsets before children move; only the horizontal one has
     * a setter here.
     */
    float scaleX=1.0f;
    float scaleY=1.0f;
    /**
     * Minimum drag distance before moves start sliding; the constructor clamps it to between 3 and
     * 15.
     */
    float threshold;
    public TouchEvent lastEvent;
    public DragTracker tracker;
    /**
     * Set at each laid-out press; while it is null, a release computes no fling and moves skip the
     * 250 ms start rule.
     */
    Long startTime=null;
    Long endTime=null;
    boolean animating=false;
    boolean cancelled=false;
    boolean dragStarted=false;
    /**
     * Set when a press arrives before the layout is measured, so the next move retries the start.
     */
    boolean waitingForLayout=false;
    boolean dragging=false;

    /**
     * Position of each direct child at the press, as x and y; every slide places children relative
     * to these, so repeated slides do not add up.
     */
    Map<View,Float[]> childPositions = new HashMap<>();
    /**
     * generation counts posted slides; settledGeneration is that count when settling last began,
     * and slides numbered at or below it return at once.
     */
    int generation=0;
    int settledGeneration=-1;

    /**
     * Thread that runs flings; it is started in the constructor and stopped by startSettling.
     */
    FlingThread flinger=new FlingThread(this);

    public DragController() {
        flinger.start();

        // Clamp the second size from getPixelSizes into 3 to 15, e.g. 2 becomes 3 and 20 becomes
        // 15.
        threshold =Math.min(15,Math.max(3,ActivityUtil.getPixelSizes(MusicActivity.currentInstance,0,MathUtil.convert(1.5))[1]));
    }

    private void beginLayoutDrag(View view, TouchEvent event) {
        recordChildPositions((ViewGroup)view, event);

        startTime = System.currentTimeMillis();
        // A press while the fling thread still reports velocity stops the fling instead of
        // starting fresh, and makes the next move drag at once.
        if(Math.abs(flinger.velocity)>0.0) {
            startSettling();
        }else {
            dragStarted = false;
            cancelled = false;
            animating = false;
        }
    }

    /**
     * Runs on the UI thread through postSlide and holds the controller lock while moving children.
     * The offset is read from the tracker when the slide runs, so a late slide uses the newest
     * position rather than the one at posting.
     */
    private void slideChildren(View view, DragTracker tracker, int myGeneration,SlideCallback callback) throws Exception {
        synchronized (this) {

            float dx = tracker.getOffsetX() * scaleX;
            float dy = tracker.getOffsetY() * scaleY;

            boolean overscrolling=false;
            float newOffset=0.0f;

            boolean didExtraProcessingPass = false;
            int overscrollCount=0;

            // at most two passes; the second only runs after an overscroll correction
            while(true) {
                // A slide posted before the last settling, or run while cancelled, leaves the
                // children where they are.
                if (settledGeneration >= myGeneration)
                    return;
                if (cancelled)
                    return;
                if (overscrollCount > 1)
                    break;
                if(Float.isInfinite(dy)) {
                    Log.error("infinite y ");
                    return;
                }
                if(Float.isNaN(dy)) {
                    Log.error("nan y");
                    return;
                }
                // Each child goes to its press position plus the offset; a child added after the
                // press is not in the map and does not move.
                for (View child : childPositions.keySet()) {

                    tracker.setMoving(true);
                    Float[] orig = childPositions.get(child);
                    float x = orig[0] + dx;
                    float y = orig[1] + dy;
                    child.setX(x);
                    child.setY(y);
                }

                boolean[] overscrolled = new boolean[1];

                // dy<0 selects the bottom checks in computeOverscroll, otherwise the top ones.
                float offset = computeOverscroll(view,dy<0,overscrolled);
                if(overscrolled[0])overscrolling=true;

                // the children overshot the top or bottom boundary, correct and run another pass
                if(offset!=0) {
                    // Example: dy of -40 with a correction of 10 gives -30 for the second pass.
                    dy+=offset;
                    newOffset=-offset;
                    didExtraProcessingPass=true;
                }
                overscrollCount++;
                if (!didExtraProcessingPass)
                    break;
            }
            // Shifting the anchor by the negated correction makes later offsets come out already
            // corrected: in the example, anchorY falls by 10, so getOffsetY is 10 larger for the
            // same touch.
            if(newOffset!=0) {
                tracker.moveAnchor(0, newOffset);
            }
            if(callback!=null)callback.onSlideDone(newOffset,overscrolling);
        }
    }

    /**
     * Clears and refills the map under the controller lock, which slideChildren also holds, so a
     * slide never sees a half-filled map.
     */
    private void recordChildPositions(ViewGroup parent, TouchEvent event) {
        synchronized (this) {
            childPositions.clear();

            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);

                Float[] props = {child.getX(), child.getY()};

                childPositions.put(child, props);

            }
        }
    }

    public static interface SlideCallback {
        void onSlideDone(float offset, boolean overscrolling);
    }

    /**
     * Only the velocity of the result is passed on, with true for stopOnOverscroll.
     */
    private void applyFling(FlingResult result, DragTracker dt) {
        fling(true,result.getVelocity(),dt);
    }

    private void fling(boolean stopOnOverscroll, double velocity ,DragTracker dt){
        flinger.fling(stopOnOverscroll,velocity,dt);

    }

    /**
     * Counts the layout as measured if any child has a size or a position off the origin. With no
     * children it counts as laid out; when every child is zero-sized at the origin it does not.
     */
    public static boolean isLaidOut(ViewGroup parent){
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if(child.getWidth()>0 || child.getHeight()>0)return true;
            if(child.getX()!=0 || child.getY()!=0)return true;
        }
        return parent.getChildCount()==0;
    }

    /**
     * Returns the correction to add to the vertical offset, and sets overscrolled when a linked
     * view passes an edge. Indices 1 and 3 of the bound arrays are used as top and bottom. With
     * several links, a later link's correction replaces an earlier one, except in the anchor
     * branch, which keeps the larger.
     */
    public float computeOverscroll(View parent, boolean bottom,boolean[] overscrolled) throws Exception {
        overscrolled[0]=false;
        float offset = 0.0f;
        float[] parentBounds = ViewBuilder.getBounds(parent,false);
        for(ViewLink link : links) {
            View child = ViewBuilder.getView(link.getSourceName(), true);
            // A source view that cannot be found is logged and skipped.
            if(child == null) {
                Log.error("Not found: "+link);
                continue;
            }
            float[] childBounds = ViewBuilder.getBounds(child,false);
            float[] relCBounds = ViewBuilder.getRelativeBounds(child,parent);

            View anchor = ViewBuilder.findView(link.getTargetName());

            float[] anchorBounds = ViewBuilder.getBounds(anchor,false);
            float[] anchorRelBounds = ViewBuilder.getRelativeBounds(anchor,parent);

            float heightBasedOnAnchor = anchorBounds[3] - childBounds[1];

            boolean scrollable = (parentBounds[3] - parentBounds[1]) > heightBasedOnAnchor;//if we can actually scroll the target view or not
            if(bottom&&relCBounds[1]<0) {
                if(scrollable) {
                    // Example: a source top 20 above the parent gives 20, which pushes the
                    // children back down.
                    offset = -relCBounds[1];
                }
                else {
                    //if the target can't scroll, we follow the anchor of the view.
                    if(anchorRelBounds[3]>0) {
                        //the anchor of the view itself has reached the edge.
                        overscrolled[0]=true;
                        offset = Math.max(Math.abs(anchorRelBounds[3]), offset);
                    }
                }
            }

            if(!bottom) {//top
                if(relCBounds[1]>0) {
                    overscrolled[0]=true;
                    offset = -Math.abs(relCBounds[1]);   //overscroll by the top
                }
                else if (anchorRelBounds[3] < 0){
                    if(scrollable) {
                        // The anchor's relative bottom, which is negative here (e.g. -15), is used
                        // as the correction itself.
                        offset = anchorRelBounds[3];
                    }
                    else {
                        if(relCBounds[1]>0) {
                            //we don't want to scroll, and this view is overscrolled by its top also
                            offset = Math.min(-Math.abs(relCBounds[1]),offset);
                        }
                    }
                }
            }
        }

        return offset;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    /**
     * Pairs a source view name with an anchor view name; computeOverscroll looks both up by name
     * on every pass.
     */
    public static class ViewLink {
        String sourceName;
        String targetName;
        boolean optional;

        public ViewLink(String sourceName, String anchorView, boolean optional) {
            this.sourceName = sourceName;
            this.targetName = anchorView;
            this.optional = optional;
        }

        public String getSourceName() {
            return sourceName;
        }

        public String getTargetName() {
            return targetName;
        }
    }



    /**
     * ACTION_DOWN begins a drag and ACTION_UP ends it; a layout not yet measured defers the start to
     * onDragMoved.
     */
    public void onDragStateChanged(View body,String nodeName, MenuItem item, TouchEvent event, DragTracker tracker) {
        // Only a press on a layout starts a drag; a release is handled for any view.
        if(body instanceof ViewGroup) {
            if (event.getAction()==MotionEvent.ACTION_DOWN) {
                if(!isLaidOut((ViewGroup)body)) {
                    waitingForLayout =true;
                    return;
                }else{
                    waitingForLayout =false;
                    beginLayoutDrag(body,event);
                }
            }
        }
        if (event.getAction()==MotionEvent.ACTION_UP) {
            waitingForLayout =false;
            // The tracker and release event are kept only when a slide has moved children.
            if(tracker.isMoving()) {
                lastEvent = event;
                this.tracker = tracker;
            }
            cancelled=false;
            if (startTime != null) {
                endTime = System.currentTimeMillis();

                // A fling is computed only once some press has begun a drag, that is, once
                // startTime has been set.
                FlingResult result = tracker.computeFling();
                if (result != null) {
                    applyFling(result, tracker);
                }
            }

            dragging=false;
        }
    }

    public void onDragMoved(View child,String nodeName,TouchEvent event, DragTracker tracker) {
        cancelled=false;
        float dx = tracker.getOffsetX() * scaleX;
        float dy = tracker.getOffsetY() * scaleY;
        // Once dragging, every move posts a slide; before that, the move must pass the checks
        // below.
        if(!dragging) {
            if(waitingForLayout) {
                if(child instanceof  ViewGroup) {
                    if(isLaidOut((ViewGroup)child)) {
                        waitingForLayout=false;
                        beginLayoutDrag(child,event);
                    }
                }
                // The move that completes a deferred start only records positions; a later move
                // can slide.
                return;
            }
            float avgMove = MathUtil.distance(dx,dy,0,0);
            if (startTime != null) {
                // More than 250 ms after startTime, any move starts dragging, however small.
                if(System.currentTimeMillis() - startTime > 250)dragging=true;
            }
            if(!dragging) {
                // Example: with a threshold of 8, an offset of (5, 6) is about 7.8 and waits,
                // while (6, 7) is about 9.2 and starts the drag; dragStarted, set by settling,
                // skips the distance test.
                if (dragStarted || avgMove > threshold) {
                    dragging = true;
                } else {
                    return;
                }
            }
        }
            postSlide(child, tracker,null);

    }

    /**
     * Generation is bumped as the slide is posted, so settling drops the slides still queued on
     * the UI thread.
     */
    void postSlide(final View child, final DragTracker tracker,final SlideCallback callback) {
        generation++;
        final int myGeneration = generation;
        SafeRunnable runnable = new SafeRunnable() {
            @Override
            protected void execute() throws Exception {
                slideChildren(child, tracker,myGeneration,callback);
            }
        };
        ViewBuilder.activity.runOnUiThread(runnable);
    }



    List<ViewLink> links = new ArrayList<>();

    public void addLink(String sourceName, String anchor, boolean optional) {
        links.add(new ViewLink(sourceName,anchor,optional));
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * beginLayoutDrag calls this when a press meets a running fling: it stops the fling, blocks
     * queued slides and marks the next move to drag at once.
     */
    public void startSettling() {
        flinger.stopFling();
        dragStarted=true;
        // cancelled blocks slides until the next move or release clears it.
        cancelled=true;
        // slides queued up to now are dropped
        settledGeneration=generation;
        animating=true;
    }

    public boolean isDragging() {
        return dragging;
    }

    public float getThreshold() {
        return threshold;
    }

    public void clearLinks() {
        links.clear();
    }
}
