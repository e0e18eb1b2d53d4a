/*
 * Groups drawing views under string keys so any thread can request a redraw of every live view of
 * a key. The first constructor starts one background thread. After each 10 ms sleep, that thread
 * posts a tick to the UI thread of MusicActivity.currentInstance. The tick redraws the views of
 * keys queued by invalidateKey, then the entries whose TTL has expired. Subclasses draw through
 * drawContent.
 */
package com.velvano.cache.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.velvano.musicplayer.MusicActivity;
import com.velvano.util.ErrorReporter;
import com.velvano.util.SafeRunnable;
import com.sybelix.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class CachedView extends View {

	public static class CacheEntry {
		public Long ttlMillis;
		/**
		 * Weak keys let garbage-collected views drop out without explicit removal.
		 */
		public Set<CachedView> views = Collections.newSetFromMap(new WeakHashMap<CachedView, Boolean>());
		public CacheEntry(Long ttl) {
			this.ttlMillis = ttl;
		}
	}

	static Invalidator invalidator;
	static Map<String, CacheEntry> registry = new HashMap<String, CacheEntry>();

	static Map<String, CacheEntry> entriesByKey = new HashMap<String, CacheEntry>();

	public CachedView(String key, Context context) {
		super(context);
		startInvalidator();

		CacheEntry entry = entriesByKey.get(key);
		if (entry == null) {
			entry = new CacheEntry(null);
			entriesByKey.put(key, entry);
		}
		entry.views.add(this);
	}

	private void startInvalidator() {
		// The class lock makes concurrent constructors start a single thread.
		synchronized (Invalidator.class) {
			if (invalidator == null) {
				invalidator = new Invalidator();
				invalidator.start();
			}
		}
	}

	/**
	 * Needs a constructed CachedView first, since the constructor creates invalidator; a queued
	 * key with no entry is dropped at the next tick.
	 */
	public static void invalidateKey(String key) {
		invalidator.markDirty(key);
	}

	private static class Invalidator extends Thread {

		List<CacheEntry> entries = new ArrayList<CacheEntry>();
		Map<CacheEntry, Long> lastRun = new HashMap<CacheEntry, Long>();

		private List<String> pendingKeys = new ArrayList<String>();

		SafeRunnable tick = new SafeRunnable() {
			private void invalidateEntry(CacheEntry entry) {
				for (CachedView view : entry.views) {
					view.invalidate();
				}
			}

			@Override
			public void execute() {
				synchronized (pendingKeys) {
					for (String key : pendingKeys) {
						if (entriesByKey.containsKey(key)) invalidateEntry(entriesByKey.get(key));
					}
					pendingKeys.clear();
				}

				for (CacheEntry entry : entries) {
					Long last = lastRun.get(entry);
					Long ttl = entry.ttlMillis;
					Long now = System.currentTimeMillis();
					// With ttl 500 and last run 1000, now 1400 is skipped; now 1501 redraws and
					// records 1501.
					if (last != null && last + ttl >= now) {
						continue;
					}
					invalidateEntry(entry);
					lastRun.put(entry, now);
				}
			}
		};

		private void scheduleTick() {
			try {
				sleep(10);
				MusicActivity.currentInstance.runOnUiThread(tick);
			} catch (Throwable e) {
				ErrorReporter.logError(e);
				Log.sleep(1000);
			}
		}

		public void markDirty(String key) {
			synchronized (pendingKeys) {
				pendingKeys.add(key);
			}
		}

		@Override
		public void run() {
			while (true) {
				scheduleTick();
			}
		}
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Errors are reported, not thrown, so the draw pass carries on.
		try {
			drawContent(canvas);
		} catch (Throwable e) {
			ErrorReporter.logError(e);
		}
	}

	protected abstract void drawContent(Canvas canvas) throws Exception;
}
