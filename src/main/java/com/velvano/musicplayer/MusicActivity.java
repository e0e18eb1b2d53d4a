/*
 * The main Android activity of the music player. onCreate requests audio focus and starts the
 * lock-screen service. It then sets up the display, database and a session, and builds three
 * overlay regions (top, middle, bottom) that screens attach to. When storage permission is still
 * pending, a background thread waits before startApp runs on the UI thread. A polling loop and a
 * screen broadcast receiver hide the lock-screen overlay during calls or after unlock. Media keys
 * drive playback, and destruction ends the session and exits the process. Static fields expose the
 * live instance and current screens to other classes.
 */
package com.velvano.musicplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.provider.DocumentFile;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velvano.musicplayer.db.DbManager;
import com.velvano.musicplayer.db.model.MusicFile;
import com.velvano.musicplayer.db.model.Play;
import com.velvano.musicplayer.db.model.Session;
import com.velvano.musicplayer.gui.BaseScreen;
import com.velvano.musicplayer.gui.lockscreen.LockScreenTextService;
import com.velvano.musicplayer.gui.playback.PlaybackNotifier;
import com.velvano.musicplayer.gui.playback.TrackManager;
import com.velvano.musicplayer.gui.search.FileBrowserScreen;
import com.velvano.musicplayer.gui.search.MainMenuPage;
import com.velvano.musicplayer.gui.search.PlaybackControlsScreen;
import com.velvano.musicplayer.gui.settings.NavigationAction;
import com.velvano.musicplayer.gui.settings.ScreenTarget;
import com.velvano.musicplayer.gui.settings.SettingsScreen;
import com.velvano.musicplayer.playback.PlayerHolder;
import com.velvano.util.PerformanceTimer;
import com.velvano.util.SafeRunnable;
import com.velvano.audio.AudioFocusHelper;
import com.velvano.database.DatabaseHelper;
import com.velvano.database.Record;
import com.velvano.drag.ActivityCallback;
import com.velvano.drag.ActivityUtil;
import com.velvano.drag.ViewBuilder;
import com.velvano.menu.item.MenuItem;
import com.velvano.storage.StorageHelper;
import com.sybelix.util.BackgroundTask;
import com.sybelix.util.CollectionUtils;
import com.sybelix.util.ErrorReporter;
import com.sybelix.util.Log;
import com.sybelix.util.ValueUtils;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MusicActivity extends Activity implements ActivityCallback {

	/**
	 * Set in onCreate and read statically, by getCurrentSessionId, onOrientationChanged and
	 * AudioFocusHelper; null before the first onCreate.
	 */
	public static MusicActivity currentInstance;
	public static MusicActivity createdInstance;
	/**
	 * Replaced with a new PlaybackNotifier on every showPanel call.
	 */
	public static PlaybackNotifier currentScreen;
	public static PlaybackControlsScreen currentPanel;
	/**
	 * True between onPause and the next onResume.
	 */
	boolean paused;
	/**
	 * The screens last shown, in top, middle, bottom order; showPanels hides them all before
	 * refilling the list.
	 */
	List<BaseScreen> panels = new ArrayList<BaseScreen>();
	/**
	 * The top screen from the last showPanels call; onKeyDown sends play/pause to it when it is a
	 * PlaybackNotifier.
	 */
	BaseScreen focusedPanel = null;
	private final boolean locked = false;
	/**
	 * Created in onCreate and ended in exitApp.
	 */
	private Session currentSession;
	boolean isLocked = false;
	/**
	 * Starts as Up, so a first rotation reporting Up changes nothing.
	 */
	Object lastOrientation = ActivityUtil.Orientation.Up;
	Boolean extraFlag = null;
	Boolean nullableFlag = null;
	ActivityUtil.Orientation orientationState = null;
	/**
	 * Non-null once registered, which stops onStart from registering a second receiver.
	 */
	private BroadcastReceiver screenOnOffReceiver;

	/**
	 * Builds a full-width ViewGroup from a comma-separated key=value string. position supplies the
	 * vertical placement, so ("top", "yPer=0", 0.5f) yields
	 * "id=top,backgroundColor=0xff444444,xPer=0,yPer=0,widthPer=1,heightInches=0.5,type=ViewGroup".
	 */
	public static View createView(final String id, String position, float heightInches, Object context) throws Exception {
		String heightInchesKey = "heightInches";
		String colorValue = "0xff444444";
		String layoutDef = "id=" + id
				+ ",backgroundColor=" + colorValue
				+ ",xPer=0"
				+ "," + position
				+ ",widthPer=1"
				+ "," + heightInchesKey + "=" + heightInches
				+ ",type=ViewGroup";
		return ViewBuilder.buildViewGroup(layoutDef, context, null);
	}

	public static void attachToGroup(ViewGroup viewGroup) {
	}

	/**
	 * focusedPanel changes at once on the calling thread, while the view work is posted to the UI
	 * thread.
	 */
	private void showPanels(final BaseScreen topScreen, final BaseScreen middleScreen, final boolean isPlaybackScreen, final BaseScreen settingsScreen) {
		focusedPanel = topScreen;
		final MusicActivity activity = this;
		runOnUiThread(new SafeRunnable() {
			@Override
			protected void execute() throws Exception {
				// The old screens are hidden first so the new ones replace them in the same named
				// regions.
				for (BaseScreen p : panels) {
					p.hide();
				}
				topScreen.attach(activity, "top");
				try {
					// The playback screen is shown rather than attached. A failure in the middle
					// screen is reported, so the bottom screen still attaches.
					if (isPlaybackScreen) {
						middleScreen.show(activity, "middle");
					} else {
						middleScreen.attach(activity, "middle");
					}
				} catch (Throwable e) {
					ErrorReporter.report(e);
				}

				settingsScreen.attach(activity, "bottom");
				// The list is refilled only after the attaches. If the top or bottom attach
				// throws, the old list stays.
				panels.clear();
				panels.add(topScreen);
				panels.add(middleScreen);
				panels.add(settingsScreen);
			}
		});
	}

	/**
	 * Returns null when no activity exists yet or its session isn't set; otherwise returns the
	 * session's id.
	 */
	public static Long getCurrentSessionId() {
		if (currentInstance == null) {
			return null;
		}
		if (currentInstance.getCurrentSession() == null) {
			return null;
		}
		return currentInstance.getCurrentSession().getId();
	}

	/**
	 * Only hides the lock-screen overlay, and only while the service instance exists. It is called
	 * on restart, resume, calls, alarm changes and unlock.
	 */
	private void updateLockScreen() {
		if (LockScreenTextService.instance != null) {
			// On the UI thread, where the overlay's window is removed, also from the call-state loop.
			runOnUiThread(new SafeRunnable() {
				@Override
				protected void execute() {
					LockScreenTextService.instance.hideOverlay();
				}
			});
		}
	}

	private void startLockScreenLoop() {
		// Polls twice a second while the lock screen overlay is visible
		new BackgroundTask() {
			@Override
			protected void execute() {
				// The loop never exits, so the thread lives as long as the process. The finally
				// keeps the 500 ms pause even after an error, so a failing check can't spin.
				while (true) {
					try {
						if (LockScreenTextService.instance != null) {
							if (LockScreenTextService.instance.isVisible()) {
								// During a ringing or off-hook call this hides the overlay.
								handleCallState();
							}
						}
					} catch (Throwable e) {
						ErrorReporter.report(e);
					} finally {
						Log.sleep(500);
					}
				}
			}
		}.start();
	}

	/**
	 * Used when storage permission was requested. A background thread blocks in waitForUserButton,
	 * then startApp is posted to the UI thread, where view work must run.
	 */
	private void loadLibraryInBackground() {
		new BackgroundTask() {
			@Override
			protected void execute() {
				StorageHelper.waitForUserButton();
				SafeRunnable safeRunnable = new SafeRunnable() {

					@Override
					protected void execute() {
						startApp();
					}
				};
				runOnUiThread(safeRunnable);
			}
		}.start();
	}

	/**
	 * Runs on a background thread from startApp. A failing row is reported and skipped, so one bad
	 * play doesn't end the search.
	 */
	private void playNextAvailableTrack() throws Exception {
		System.currentTimeMillis();
		List<Long> playIds = DbManager.openDatabase().selectDescending("music_play", "id", "created", 25L);
		int count = 0;
		// Walks the most recent plays until one whose file still exists is found
		while (playIds.size() > 0) {
			try {
				// remove(0) shrinks the list on each pass, so the loop ends when the ids run out;
				// the count above 1000 is a second stop.
				Long playId = playIds.remove(0);
				// ZeroOrOne allows a missing row, which gives an empty list, and that id is
				// skipped.
				List<Play> plays = Play.loadOnColumns(DbManager.openDatabase(), Play.class, CollectionUtils.mapOf("id", playId), Record.Cardinality.ZeroOrOne, null);
				if (plays.size() > 0) {
					Play p = plays.get(0);
					Long musicFileId = p.musicFileId;
					MusicFile mf = new MusicFile();
					mf.exists(DbManager.openDatabase(), musicFileId);
					File file = mf.getFile();
					if (file.exists()) {
						// The first play whose file exists is selected through the shared
						// PlayerHolder UI, and the loop stops.
						PlayerHolder.getInstance().getUi().select(file);
						break;
					}
				}
			} catch (Throwable e) {
				ErrorReporter.report(e);
			} finally {
				count++;
				if (count > 1000) {
					break;
				}
			}
		}
	}

	/**
	 * Opens the shared DbManager with this activity. onCreate calls it before creating the
	 * session.
	 */
	private void registerListener() {
		DbManager db = DbManager.openDatabase();
		db.open(this);
	}

	/**
	 * The ids top, middle and bottom must match the region names showPanels attaches to. The float
	 * .5f is concatenated as 0.5, for example "yInches=0.5".
	 */
	private void createOverlayViews() throws Exception {
		createView("top", "yPer=0", 0.5f, this);

		String layoutDef = "id=middle"
				+ ",backgroundColor=0xff330000"
				+ ",xPer=0"
				+ "," + "yInches="
				+ .5f
				+ ",widthPer=1"
				+ "," + "heightToInchesFromBottom=" + .5f
				+ ",type=ViewGroup";
		ViewBuilder.buildViewGroup(layoutDef, this, null);

		String layoutDefLast = "id=bottom"
				+ ",backgroundColor=0xff444444"
				+ ",xPer=0"
				+ "," + "yInchesFromBottom="
				+ .5f
				+ ",widthPer=1"
				+ "," + "heightToInchesFromBottom=" + 0
				+ ",type=ViewGroup";
		ViewBuilder.buildViewGroup(layoutDefLast, this, null);
	}

	private void registerScreenReceiver() {
		// Registered once, on the application context, so it outlives the activity's stops.
		if (screenOnOffReceiver != null) {
			return;
		}
		final IntentFilter theFilter = new IntentFilter();
		theFilter.addAction(Intent.ACTION_SCREEN_ON);
		theFilter.addAction(Intent.ACTION_SCREEN_OFF);
		theFilter.addAction(Intent.ACTION_USER_PRESENT);
		theFilter.addAction("android.app.action.NEXT_ALARM_CLOCK_CHANGED");
		screenOnOffReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					String strAction = intent.getAction();
					// Alarm-clock changes and the two call actions hide the overlay and skip the
					// keyguard check.
					if (strAction.equals("android.app.action.NEXT_ALARM_CLOCK_CHANGED")) {
						updateLockScreen();
						return;
					}
					if (strAction.equals("android.intent.action.CALL")) {
						updateLockScreen();
						return;
					} else if (strAction.equals("android.intent.action.NEW_OUTGOING_CALL")) {
						updateLockScreen();
						return;
					}
					KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
					// During a ringing or off-hook call the overlay is already hidden, and the
					// screen actions are not examined further.
					if (handleCallState()) {
						return;
					}
					if (strAction.equals(Intent.ACTION_USER_PRESENT)
							|| strAction.equals(Intent.ACTION_SCREEN_OFF)
							|| strAction.equals(Intent.ACTION_SCREEN_ON)) {
						// While the keyguard still restricts input, only a log line is written;
						// once unlocked, the overlay is hidden.
						if (myKM.inKeyguardRestrictedInputMode()) {
							System.out.println("Screen off LOCKED");
						} else {
							System.out.println("Screen off UNLOCKED");
							updateLockScreen();
						}
					}
				} catch (Throwable e) {
					ErrorReporter.report(e);
				}
			}
		};
		getApplicationContext().registerReceiver(screenOnOffReceiver, theFilter);
	}

	/**
	 * Returns true after hiding the overlay when the phone is off-hook or ringing; returns false
	 * when idle, and does nothing then.
	 */
	private boolean handleCallState() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		int callState = tm.getCallState();
		if (TelephonyManager.CALL_STATE_OFFHOOK == callState) {
			updateLockScreen();
			return true;
		} else if (TelephonyManager.CALL_STATE_RINGING == callState) {
			updateLockScreen();
			return true;
		}
		return false;
	}

	/**
	 * Ends the session with reason "Exit", logging any failure to the database, then stops the
	 * whole process with System.exit(0), so nothing after the call runs.
	 */
	public void exitApp() {
		try {
			DbManager.openDatabase().endSession(currentSession, "Exit");
		} catch (Throwable e) {
			DatabaseHelper.logError(e);
		}
		System.exit(0);
	}

	/**
	 * Requests portrait or reverse portrait to match the device. Only Up and UpsideDown change the
	 * request; other orientations are remembered without effect, and a repeat of the last one
	 * returns early.
	 */
	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	public void onOrientationChanged(int rotation, boolean inverted, boolean stable) {
		Object[] result = ActivityUtil.getOrientationInfo(rotation);
		if (result[0] == lastOrientation) {
			return;
		}
		lastOrientation = result[0];
		if (result[0] == ActivityUtil.Orientation.Up) {
			currentInstance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (result[0] == ActivityUtil.Orientation.UpsideDown) {
			currentInstance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		}
	}

	/**
	 * The currentScreen parameter hides the static field of the same name, so the settings target
	 * returns to the caller's screen.
	 */
	public void openFile(BaseScreen currentScreen, File file) throws Exception {
		FileBrowserScreen fileBrowserPanel = new FileBrowserScreen();
		fileBrowserPanel.selectFile(file);
		showPanel(fileBrowserPanel, false, new ScreenTarget(NavigationAction.Previous, currentScreen));
	}

	/**
	 * Each call creates a new top PlaybackNotifier and a new SettingsScreen bound to screenTarget,
	 * then shows them around createdPanel.
	 */
	public void showPanel(BaseScreen createdPanel, boolean isPlaybackScreen, ScreenTarget screenTarget) {
		currentScreen = new PlaybackNotifier();
		BaseScreen settingsPanel = new SettingsScreen(this, screenTarget);
		showPanels(currentScreen, createdPanel, isPlaybackScreen, settingsPanel);
	}

	/**
	 * Portrait is forced when debug logging is on or the larger of the two scaled sizes is under
	 * 5. For example, 2.8 and 4.6 give 4.6, so portrait; 3.1 and 6.2 give 6.2, so no lock. The
	 * debug check runs before setDebug(false), so it sees the earlier flag.
	 */
	@SuppressLint("SourceLockedOrientationActivity")
	protected void setupDisplay() throws Exception {
		ActivityUtil.setupWindow(this);
		float[] xy = ActivityUtil.getScaledSize(this, 1 / getResources().getDisplayMetrics().xdpi, 1 / getResources().getDisplayMetrics().ydpi);
		float maxSize = Math.max(xy[0], xy[1]);
		if (Log.isDebug() || maxSize < 5) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActivityUtil.init(this);
		ActivityUtil.registerCallback(this, this);
		Log.setDebug(false);
		// The timer follows the debug flag as just set, not as it was during the orientation
		// check.
		PerformanceTimer.setEnabled(Log.isDebug());
		Log.isDebug();
		Log.setPrefix("AOUT: ");
		Log.info("Started...");
	}

	/**
	 * Must run on the UI thread: onCreate calls it directly, and loadLibraryInBackground posts it.
	 * It builds the regions and shows the main menu, then restores a track in the background so
	 * database work stays off the UI thread. Errors are logged and reported, not thrown.
	 */
	protected void startApp() {
		try {
			createOverlayViews();
			showExitPanel();
			Log.isDebug();
			new BackgroundTask() {
				@Override
				protected void execute() throws Exception {
					playNextAvailableTrack();
				}
			}.start();
		} catch (Throwable e) {
			Log.info(Log.formatStackTrace(e));
			ErrorReporter.report(e);
		}
	}

	/**
	 * Waits 222 ms on a background thread, then opens the file browser through GuiTestHelper.
	 */
	public void openFileBrowserInBackground() {
		new BackgroundTask() {
			@Override
			protected void execute() throws Exception {
				Log.sleep(222);
				GuiTestHelper.openFileBrowser();
			}
		}.start();
	}

	/**
	 * Shows the main menu in the middle region, with a settings target of Exit.
	 */
	public void showExitPanel() {
		BaseScreen theExitPanel = new MainMenuPage(this);
		showPanel(theExitPanel, false, new ScreenTarget(NavigationAction.Exit));
	}

	public Session getCurrentSession() {
		return currentSession;
	}

	/**
	 * Results other than RESULT_OK, such as a cancelled request, are ignored; any error in the
	 * steps below is reported rather than thrown.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		try {
			File path = new File("/data/media/abc.txt");

			File test = new File("/sdcard/Music");

			TrackManager trackManager = (TrackManager) PlaybackNotifier.getTrackManager();
			String dir = StorageHelper.getStorageDirectory(this).getAbsolutePath();
			File testing = new File(dir);
			boolean dirEx = testing.exists();
			boolean ex1 = path.exists();
			boolean ex2 = test.exists();
			File[] files = testing.listFiles();
			File cardDirTest = new File("/storage/3136-6261/");
			File abc = new File("/storage/3136-6261/" + "abc32.txt");
			DocumentFile docFile = DocumentFile.fromFile(abc);
			docFile.createFile("*/*", "avsddfd");
			boolean ex5 = abc.exists();
			docFile.delete();
			ContentResolver r = getContentResolver();
			Uri u2 = docFile.getUri();
			OutputStream os = r.openOutputStream(u2);
			byte[] buf = new byte[1024];
			os.write(buf, 0, 5);
			os.write(buf, 0, 6);
			os.write(buf, 0, 7);
			os.flush();
			os.close();

			Uri treeUri = resultData.getData();
			File fx = new File(treeUri.getPath());
			boolean exfx = fx.exists();
			DocumentFile.isDocumentUri(this, treeUri);
			DocumentFile d2 = DocumentFile.fromTreeUri(this, treeUri);
			this.grantUriPermission(this.getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			u2 = d2.getUri();
			path = new File(u2.getPath());
			ex1 = path.exists();
			path = new File("/document/video");
			boolean ex6a = path.exists();

			Uri fileUri3 = Uri.fromFile(new File(u2.getPath() + "/test.txt"));
		} catch (Throwable e) {
			ErrorReporter.report(e);
		}

	}

	/**
	 * Back is routed to the settings screen's back button instead of the default handling. If
	 * SettingsScreen.instance is null, the resulting NullPointerException is caught and reported.
	 */
	@Override
	public void onBackPressed() {
		SettingsScreen s = SettingsScreen.instance;
		try {
			s.getBackButton().dispatchCancel();
		} catch (Exception e) {
			ErrorReporter.report(e);
		}
	}

	/**
	 * The error handler is installed before the first step that can report.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ValueUtils.setDebugId(55444L);
		this.startService(new Intent(this, LockScreenTextService.class));
		createdInstance = this;
		ErrorReporter.setHandler(new com.velvano.util.ErrorReporter());
		AudioFocusHelper.requestAudioFocus(this);
		// currentInstance is set before setupDisplay registers the orientation callback, which
		// uses it.
		currentInstance = this;
		try {
			setupDisplay();
			StorageHelper.checkPermissions(this, false);
			registerListener();
			DbManager db = DbManager.openDatabase();
			currentSession = db.createSession();
			currentSession.updateColumn(db, "id", currentSession.getId() + "");
			// While a permission request is pending, startup waits in the background; otherwise
			// the UI is built at once. The lock-screen loop starts either way.
			if (StorageHelper.permissionRequested) {
				loadLibraryInBackground();
			} else {
				startApp();
			}
			startLockScreenLoop();
		} catch (Throwable e) {
			Log.info(Log.formatStackTrace(e));
			ErrorReporter.report(e);
		}
	}

	/**
	 * The overlay is stopped and focus released before exitApp, because exitApp ends the process.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LockScreenTextService.stopOverlay();
		AudioFocusHelper.releaseAudioFocus(this);
		exitApp();
	}

	/**
	 * Back gets the default handling, and headset hook counts as play/pause. Other non-media keys
	 * return false so the system handles them. Play/pause cancels the focused PlaybackNotifier's
	 * active button; next and previous go to PlaybackNotifier. The final super call is reached
	 * only after an exception.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		try {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				return super.onKeyDown(keyCode, event);
			}
			Integer mediaKey = null;
			switch (keyCode) {
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_HEADSETHOOK:
				mediaKey = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				mediaKey = KeyEvent.KEYCODE_MEDIA_NEXT;
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				mediaKey = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
				break;
			default:
			}
			if (mediaKey == null) {
				return false;
			}
			if (mediaKey == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
				if (focusedPanel instanceof PlaybackNotifier) {
					PlaybackNotifier notifier = (PlaybackNotifier) focusedPanel;
					MenuItem currentButton = notifier.getActiveButton();
					if (currentButton != null) {
						currentButton.dispatchCancel();
					}
				}
			} else if (mediaKey == KeyEvent.KEYCODE_MEDIA_NEXT) {
				PlaybackNotifier.next();
			} else if (mediaKey == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
				PlaybackNotifier.previous();
			}
			if (mediaKey != null) {
				return true;
			}
		} catch (Exception e) {
			ErrorReporter.report(e);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Any answer, granted or not, clears the pending flag and sets buttonPressed; the grant
	 * results aren't read.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		StorageHelper.permissionRequested = false;
		StorageHelper.buttonPressed = true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		updateLockScreen();
	}

	/**
	 * Clears the paused flag and hides the overlay each time the activity returns to the front.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		updateLockScreen();
	}

	/**
	 * Runs on every start, but registerScreenReceiver returns early once a receiver exists.
	 */
	@Override
	public void onStart() {
		super.onStart();
		registerScreenReceiver();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * When a finger lifts, cancels the "Fast Forward" and "Reverse" entries through Log.cancel.
	 * Every touch event is reported as consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			try {
				Log.cancel("Fast Forward", true);
				Log.cancel("Reverse", true);
			} catch (Exception e1) {
				ErrorReporter.report(e1);
			}
		}
		return true;
	}
}
