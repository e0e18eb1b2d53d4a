/*
 * Listens for screen-off and user-present broadcasts and shows or removes an overlay window above
 * the lock screen. On screen-off the receiver sums two scaled panel heights, gets the root view
 * and window parameters from createOverlayViews, and adds the window. When mainViewEnabled is set,
 * it also fills two child views with a song info page and a playback notifier. hideOverlay and
 * onDestroy undo this, sharing the visible flag and the static view references with the receiver.
 * onCreate must run initReceiver first, since it sets the window manager the receiver uses.
 */
package com.velvano.musicplayer.gui.lockscreen;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velvano.drag.ActivityUtil;
import com.velvano.drag.ViewBuilder;
import com.velvano.musicplayer.MusicActivity;
import com.velvano.musicplayer.playback.MusicEventBus;
import com.velvano.musicplayer.gui.theme.AppTheme;
import com.velvano.musicplayer.gui.playback.PlaybackNotifier;
import com.velvano.musicplayer.gui.search.PanelItem;
import com.velvano.musicplayer.gui.search.PanelType;
import com.velvano.musicplayer.gui.search.SongInfoPage;
import com.sybelix.util.BackgroundTask;
import com.sybelix.util.CollectionUtils;
import com.sybelix.util.Log;

/**
 * Background service that adds an overlay window when the screen turns off and removes it when
 * the user unlocks. The window's height and panel layout come from the screen size.
 */
public class LockScreenTextService extends Service {

	/**
	 * Chooses between the full panel layout and the bare test views; createOverlayViews,
	 * createPlaybackNotifier, onDestroy and the receiver all branch on it.
	 */
	public static boolean mainViewEnabled = true;

	/**
	 * Set each time a window is added; nothing in this class clears it.
	 */
	static boolean overlayAdded;
	/**
	 * Set when createOverlayViews returns null; from then on the receiver ignores every broadcast.
	 */
	static boolean initFailed;
	
	
	/**
	 * True only between a completed show in the receiver and removal in hideOverlay or onDestroy,
	 * so a second window is not added and an absent one is not removed.
	 */
	private boolean visible = false;
	private WindowManager windowManager;
	private TextView textView;
	
    private View rootView;
    ViewGroup.LayoutParams layoutParams;

	private BroadcastReceiver screenReceiver;
	/**
	 * topView also serves as the marker hideOverlay checks before hiding the panels.
	 */
	private static View topView;
	private SongInfoPage songInfoPage;
	private PlaybackNotifier playbackNotifier;
	/**
	 * Set in onCreate so the static stopOverlay can reach the running service.
	 */
	public static LockScreenTextService instance;
	private static View infoView;
	private static View lockView;
	
	/**
	 * Both flags pick debug views in createOverlayViews; showHelloText wins when both are set.
	 */
	static boolean showHelloText;
	static boolean showSubView;
	
	public LockScreenTextService() {
		super();
	}

	/**
	 * Clears the container, builds a page holding one current-file panel and attaches it by the
	 * container's view id to MusicActivity.currentInstance.
	 */
	public static SongInfoPage createSongInfoPage(final View rootView) throws Exception {
		ViewBuilder.removeChildrenAsync(rootView);

		SongInfoPage page = new SongInfoPage();

		page.setBackgroundColor("0x99000000");
		PanelItem info = PanelItem.createType(PanelType.CurrentFile);
        info.setWithBackground(true);
        page.setPanelItems(CollectionUtils.listOf(info));

		String viewId = ViewBuilder.getViewId(rootView);
		page.attach(MusicActivity.currentInstance, viewId);
		return page;
	}

	/**
	 * Returns a two-element array of root view and window parameters, or null after reporting an
	 * exception, which the receiver treats as a permanent failure. The window is as wide as the
	 * shorter screen side and infoHeight tall, pinned to the top.
	 */
	public static Object[] createOverlayViews(final Context con, int infoHeight) {
        try {
			final View view;
			if (showHelloText) {
				final View helloView = view = new TextView(con);
				((TextView)view).setText("Hello There!!!");
				((TextView)view).setTextColor(ContextCompat.getColor(con, android.R.color.white));
				((TextView)view).setTextSize(32f);

				view.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Turns the text view red on any touch and consumes the event.
						helloView.setBackgroundColor(Color.RED);
						return true;
					}
				});

			} else if (showSubView) {
				view = new FrameLayout(con);

				// A fixed 75 by 125 pixel box, offset 50 from the left and 25 from the top.
				final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(75, 125);
				params.setMargins(50, 25, 0, 0);

				final EditText editText = new EditText(con);
				editText.setText("Sub view!");
				editText.setTextColor(ContextCompat.getColor(con, android.R.color.white));
				editText.setBackgroundColor(0xffAA00FF);
				((FrameLayout)view).addView(editText, params);
				editText.setTextSize(12f);

			} else {
				if (mainViewEnabled) {
					view = new FrameLayout(con);

					final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(75, 125);
					params.setMargins(50, 25, 0, 0);

				} else {
					view = null;
				}
			}

			view.setBackgroundColor(Color.TRANSPARENT);
			// Without the overlay permission only a toast window can be shown
			int winType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
			// Settings.canDrawOverlays exists only from API 23; on older releases the system-error
			// type is kept.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(MusicActivity.currentInstance)) {
                    winType = WindowManager.LayoutParams.TYPE_TOAST;
                }
            }

			Point size = ActivityUtil.getScreenSize(MusicActivity.currentInstance);
			// For example, a 1080 by 1920 screen gives a width of 1080 in either orientation.
			int screenWidth = Math.min(size.x, size.y);
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
					screenWidth,
					infoHeight,
					winType,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
			layoutParams.gravity = Gravity.TOP;

			return new Object[] {view, layoutParams};
		} catch (Exception e) {
			if (Log.isDebug()) {
				com.sybelix.util.ErrorReporter.report(e);
			} else {
				com.velvano.util.ErrorReporter.logError(e);
			}
			return null;
		}
	}

	public static PlaybackNotifier createPlaybackNotifier(View rootView) throws Exception {

		// Returns null without touching the container when the main view is off.
		if (!mainViewEnabled) {
            return null;
        }

		// Otherwise clears the container and attaches a notifier tinted with the theme's overlay
		// color.
		ViewBuilder.removeChildrenAsync(rootView);

		PlaybackNotifier notifier = new PlaybackNotifier();

		notifier.setBackgroundAnd(AppTheme.overlayColor);

		String viewId = ViewBuilder.getViewId(rootView);
		notifier.attach(MusicActivity.currentInstance, viewId);
		return notifier;
	}

	public static void stopOverlay() {
        try {
            // Stopping the service leads to onDestroy, which unregisters the receiver and removes
            // the window; any throwable is only logged.
            if (instance != null) {
                instance.stopSelf();
            }
        } catch (Throwable th) {
            com.velvano.util.ErrorReporter.logError(th);
        }
	}

	public boolean isVisible() {
		return visible;
	}
	
	public void initReceiver() {
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		screenReceiver = new ScreenReceiver(this);
		IntentFilter filter1 = new IntentFilter (Intent.ACTION_SCREEN_OFF);
		// One receiver handles both actions; onReceive tells them apart by action.
		filter1.addAction(Intent.ACTION_USER_PRESENT);

		registerReceiver(screenReceiver, filter1);
	}

	public void hideOverlay() {
		try {
			if (!isVisible()) {
				return;
			}

			// The root view's window is removed, as the next screen-off adds a new one. Its
			// content panels are cleared below.
			windowManager.removeView(rootView);

			visible = false;

			// Panels exist only if mainViewEnabled was on when the overlay was shown; clearing the
			// statics lets the next screen-off build new ones.
			if (topView != null) {
				playbackNotifier.hide();
				songInfoPage.hide();
				ViewBuilder.clearContainer(lockView);

				infoView = null;
				topView = null;

                reset();
			}


		} catch (Throwable th) {
			com.sybelix.util.ErrorReporter.report(th);
		}
	}

	private static void reset() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, which
		// re-registers the receiver through onCreate.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		try {
			initReceiver();
        } catch (Throwable th) {
            com.sybelix.util.ErrorReporter.report(th);
        }
	}
	
	@Override
	public void onDestroy() {
		try {
			// Each step is guarded, so a service whose receiver or overlay was never set up can
			// still be destroyed.
			if (screenReceiver != null) {
                unregisterReceiver(screenReceiver);
            }
			if (isVisible()) {
                // removeViewImmediate removes the window synchronously, before the service goes
                // away.
                windowManager.removeViewImmediate(rootView);
                visible = false;
            }

			if (mainViewEnabled) {
                ViewBuilder.removeChildrenAsync(rootView);
                reset();

                // Drops the notifier's event listener by its view id, so playback events stop
                // reaching the detached view.
                MusicEventBus.removeListener(playbackNotifier.getViewId(), true);
            }
		} catch (Exception e) {
            com.velvano.util.ErrorReporter.logError(e);
		}
		// Placed after the try, so it runs even when teardown throws an Exception.
		super.onDestroy();
	}

	public class ScreenReceiver extends BroadcastReceiver {
		LockScreenTextService service;

		public ScreenReceiver(LockScreenTextService service) {
			this.service = service;
		}
		
		@Override
		public void onReceive(Context con, Intent intent) {
			if (initFailed) {
                return;
            }

			try {
				// Screen-off shows the overlay only if none is visible; the only other registered
				// action, user-present, hides it.
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					if (!isVisible()) {
                        float[] infoPanel = ActivityUtil.getScaledSize(MusicActivity.currentInstance, 0, 0.25);
                        float[] topPanel = ActivityUtil.getScaledSize(MusicActivity.currentInstance, 0, 0.5);

                        // infoY is the info panel's height and topY adds the top panel's; if these
                        // come back as 480 and 960, the window is 1440 tall and the top panel
                        // starts at y=480.
                        int infoY = (int)infoPanel[1];
                        int topY = infoY + (int)topPanel[1];

						Object[] viewRes = createOverlayViews(service, topY);
						if (viewRes == null) {
							initFailed = true;
							return;
						}

						rootView = (View)viewRes[0];
						layoutParams = (ViewGroup.LayoutParams)viewRes[1];
						windowManager.addView(rootView, layoutParams);
						overlayAdded = true;

						rootView.setFocusable(true);

						// With the main view off, a background task waits half a second, then
						// relabels the root view and adds a touch listener that turns it green.
						if (!mainViewEnabled) {
							new BackgroundTask() {
								@Override
								protected void execute() {

									Log.sleep(500);

									ViewBuilder.setText((TextView)rootView, "listener added");

									rootView.setOnTouchListener(new View.OnTouchListener() {
										@Override
										public boolean onTouch(View v, MotionEvent event) {
											v.setBackgroundColor(Color.GREEN);
											return true;
										}
									});
								}
							}.start();
						}

                        // The two child views are stacked inside the window at y=0 and y=infoY,
                        // then published to the statics that hideOverlay reads.
                        if (mainViewEnabled) {
                            String buttonClass = "info_lockscreen_back";
                            View infoView = MusicActivity.createView(buttonClass, "y=0", 0.25f, rootView);

                            String backClass = "top2_lockscreen_back";
                            View topView = MusicActivity.createView(backClass, "y=" + infoY, 0.5f, rootView);

                            infoView.setBackgroundColor(0);
                            topView.setBackgroundColor(0);

                            LockScreenTextService.topView = topView;
                            LockScreenTextService.infoView = infoView;
                            LockScreenTextService.lockView = rootView;

                            // hideOverlay calls hide() on both.
                            songInfoPage = createSongInfoPage(infoView);
                            playbackNotifier = createPlaybackNotifier(topView);
                        }

						// Set last, so if any step above throws, visible stays false and the next
						// screen-off runs the whole show path again.
						visible = true;
					}
				} else if (isVisible()) {
					hideOverlay();
				}
			} catch (Exception e) {
				com.sybelix.util.ErrorReporter.report(e);
			}
		}

	}
}
