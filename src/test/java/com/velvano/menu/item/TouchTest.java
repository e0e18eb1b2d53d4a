/*
 * Builds a root that fills the window and a menu group from MenuItemFactory holding one recording
 * item, then sends touches to that item's button. It waits for the gestures to reach onGesture,
 * which runs away from the test thread. A tap must arrive as a down followed by an up carrying the
 * item's element id, and a two-finger move must not arrive at all.
 */
package com.velvano.menu.item;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.velvano.drag.ActivityUtil;
import com.velvano.drag.DragTracker;
import com.velvano.drag.TouchEvent;
import com.velvano.drag.ViewBuilder;
import com.velvano.musicplayer.gui.theme.MenuItemFactory;
import com.sybelix.util.CollectionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A touch on a MenuGroup's button travels through TouchEvent, the DragTaskQueue thread and
 * ViewBuilder.dispatchEvent to its MenuItem's onGesture.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchTest {

	/**
	 * Each gesture is stored as the action name, the element id, and a note when the view is not
	 * the item's button, so a single list comparison checks all three.
	 */
	static class RecordingItem extends MenuItem<String> {
		/**
		 * Synchronized because onGesture adds from another thread while the test reads.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());

		RecordingItem() {
			// menu_play is the element id that the expected event strings carry.
			super("Play", "menu_play", "play");
		}

		@Override
		public void onGesture(View view, String elementId, TouchEvent event, DragTracker dragTracker) {
			events.add(MotionEvent.actionToString(event.getAction()) + " " + elementId + (view == getButton() ? "" : " on another view"));
		}
	}

	/**
	 * JUnit makes a new instance for each test, so each test starts with an empty events list.
	 */
	RecordingItem item = new RecordingItem();

	@Before
	public void setUp() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityUtil.init(a);
		// The root has to exist first, because the factory is given "root" as the group's parent
		// id.
		ViewBuilder.buildViewGroup("id=root,xPer=0,yPer=0,widthPer=1,heightPer=1,type=ViewGroup", a, null);
		// As SettingsScreen.onAttach builds its bar.
		MenuGroup group = MenuItemFactory.createMenuItem("root", "menu", null, null, true, 0f, 1f, null, 5);
		group.setItems(CollectionUtils.listOf(item));
	}

	/**
	 * Polls for up to 5 s, running the main looper's posted work and sleeping 10 ms each round; on
	 * timeout it returns without failing and leaves the shortfall to the assertion.
	 */
	void awaitEvents(int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (item.events.size() < count && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void tapReachesTheItem() throws Exception {
		ActivityUtil.tap(item.getButton());
		awaitEvents(2);
		assertEquals(CollectionUtils.listOf("ACTION_DOWN menu_play", "ACTION_UP menu_play"), item.events);
	}

	/**
	 * Pointer i gets id i and sits at x = 10 + 20i, y = 10, so two fingers touch at (10,10) and
	 * (30,10).
	 */
	static MotionEvent event(int action, int fingers) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 + 20 * i;
			coords[i].y = 10;
		}
		// The pointer count is fingers, which is what decides the one-finger or two-finger case.
		return MotionEvent.obtain(0, 0, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void twoFingerEventsAreIgnored() throws Exception {
		View button = item.getButton();
		// Dispatched straight on the test thread, with no wait between the three events.
		button.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1));
		button.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 2));
		button.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1));
		// The queue runs in order, so once the up has arrived the move would have too.
		awaitEvents(2);
		assertEquals(CollectionUtils.listOf("ACTION_DOWN menu_play", "ACTION_UP menu_play"), item.events);
	}
}
