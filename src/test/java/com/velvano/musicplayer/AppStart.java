package com.velvano.musicplayer;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.velvano.drag.ViewBuilder;
import com.velvano.musicplayer.gui.lockscreen.LockScreenTextService;
import com.velvano.musicplayer.playback.PlayerHolder;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs MusicActivity in Robolectric the way a phone runs it, then plays the user's
 * steps (-Dsteps) and prints the screen after each. -Dmusic=DIR is the phone's music folder.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class AppStart {

	/**
	 * Runs the class outside a test runner and exits with 0 only if every test passed.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppStart.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// An empty folder name links nothing, so the app starts with no music.
		boot(System.getProperty("music", ""));
		System.out.println(screen());
		// Steps are separated by ';' and each is trimmed; blank ones, such as after a trailing
		// ';', are skipped.
		for (String step : System.getProperty("steps", "").split(";")) {
			if (step.trim().isEmpty()) continue;
			System.out.println("> " + step);
			step(step.trim());
			System.out.println(screen());
		}
	}

	public static MusicActivity activity;
	private static java.nio.channels.FileLock sdcardLock;

	/** Links /sdcard to the music folder, sets up the stand-in decoder, and launches the app. */
	public static MusicActivity boot(String music) throws Exception {
		// /sdcard is the machine's: one run at a time holds it, until its JVM ends.
		// Held in a field: a collected channel closes and lets the lock go.
		sdcardLock = FileChannel.open(Paths.get("/tmp/sdcard.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
		Path sdcard = Paths.get("/sdcard");
		// Only a link left by an earlier run is removed. If /sdcard is a real directory,
		// createSymbolicLink below throws because the path exists.
		if (Files.isSymbolicLink(sdcard)) Files.delete(sdcard);
		if (!music.isEmpty()) {
			Files.createSymbolicLink(sdcard, Paths.get(music).toAbsolutePath());
			// Registered through /sdcard so the paths match the ones the app builds from external
			// storage.
			decode(new File("/sdcard"));
		}
		// A phone's external storage is its sdcard.
		ShadowEnvironment.setExternalStorageDirectory(sdcard);
		// The player accepts a plain path or a file: URI. Anything that is not a regular file gets
		// null media info, so it fails to load.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			String uri = read(source);
			File file = new File(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
			// The second argument is a preparation delay of 0, so a prepare completes at once.
			return file.isFile() ? new ShadowMediaPlayer.MediaInfo(durationMs(file), 0) : null;
		});
		Application app = RuntimeEnvironment.getApplication();
		// In INSTRUMENTATION_TEST mode the test runs off the main thread, so the activity is built
		// on the main thread.
		activity = onMain(() -> Robolectric.buildActivity(MusicActivity.class).setup().get());
		Intent started = shadowOf(app).getNextStartedService();
		// Robolectric only records started services. The lock-screen service is created and
		// started here by hand.
		if (started != null && started.getComponent().equals(new ComponentName(app, LockScreenTextService.class))) {
			onMain(() -> Robolectric.buildService(LockScreenTextService.class, started).create().startCommand(0, 1));
		}
		String[] asked = shadowOf(activity).getLastRequestedPermission() == null ? null : shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		if (asked != null) {
			// The user grants what the prompt asks for.
			shadowOf(app).grantPermissions(asked);
			int[] granted = new int[asked.length];
			java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
			// Hands every requested permission back as granted, on the main thread.
			onMain(() -> { activity.onRequestPermissionsResult(1, asked, granted); return null; });
		}
		settle();
		return activity;
	}

	/** The decoder's duration: the file's length played at 128 kbit/s. */
	static int durationMs(File file) {
		// 128 kbit/s is 16 bytes per ms, so a 160,000-byte file lasts 10,000 ms.
		return (int) (file.length() / 16);
	}

	/** Gives each file below dir its duration, under the path the app reads and the real one. */
	public static void decode(File dir) throws Exception {
		File[] files = dir.listFiles();
		// listFiles returns null for a non-directory or an unreadable one.
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory()) {
				decode(f);
			} else {
				String ms = String.valueOf(durationMs(f));
				ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, ms);
				// The canonical path resolves the /sdcard link to the real folder, so a lookup by
				// either path finds the duration.
				ShadowMediaMetadataRetriever.addMetadata(f.getCanonicalPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, ms);
			}
		}
	}

	private static String read(DataSource source) {
		try {
			// Reads Robolectric's private field by name. If that field is renamed, this fails with
			// a RuntimeException.
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			return (String) field.get(source);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public static void step(String step) throws Exception {
		// Steps look like "hold:Reverse:700", split on ':', so a text argument can never contain
		// ':'.
		String[] p = step.split(":");
		switch (p[0]) {
			case "tap":
				Dialog dialog = ShadowDialog.getLatestDialog();
				// A button in a showing dialog is looked for first, ahead of the overlay and the
				// activity.
				View button = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), p[1]) : null;
				// While the phone is locked, its screen shows the overlay, not the activity.
				View shown = button == null && activity.getSystemService(android.app.KeyguardManager.class).isKeyguardLocked() ? onMain(() -> onOverlay(p[1])) : null;
				if (button != null) {
					onMain(button::performClick);
				} else if (shown != null) {
					com.velvano.drag.ActivityUtil.tap((TextView) shown);
				} else {
					// A row of several lines is tapped by its first line. Where other views show the
					// text too (the File Browser's Back button takes the name of the song it goes
					// back to), the list's row: a list keys its rows by its own key, "___" and the item.
					String lines = java.util.regex.Pattern.quote(p[1]) + "(\n.*)?";
					List<TextView> rows = new ArrayList<>();
					List<TextView> matches = ViewBuilder.findViewsByText(p[1], lines);
					for (TextView v : matches) if (v.isShown() && ViewBuilder.getViewId(v).contains("___")) rows.add(v);
					// The row is tapped directly only when text matches several views and exactly
					// one of them is a shown row. Otherwise openItem searches.
					if (matches.size() > 1 && rows.size() == 1) com.velvano.drag.ActivityUtil.tap(rows.get(0));
					else GuiTestHelper.openItem(p[1], lines);
				}
				break;
			case "hold":
				View held = view(p[1]);
				// The finger stays at the centre for p[2] ms of the phone's clock, then lifts at
				// the same point.
				int[] at = touch(held, MotionEvent.ACTION_DOWN, 0, 0, null);
				advance(Long.parseLong(p[2]));
				touch(held, MotionEvent.ACTION_UP, 0, 0, at);
				break;
			case "drag":
				View dragged = view(p[1]);
				float dx = Float.parseFloat(p[2]), dy = Float.parseFloat(p[3]);
				int[] from = touch(dragged, MotionEvent.ACTION_DOWN, 0, 0, null);
				// Ten moves, each a tenth of the way, 16 ms apart: dx=100 goes 10, 20, … 100.
				for (int i = 1; i <= 10; i++) {
					touch(dragged, MotionEvent.ACTION_MOVE, dx * i / 10, dy * i / 10, from);
					Thread.sleep(16);
				}
				touch(dragged, MotionEvent.ACTION_UP, dx, dy, from);
				break;
			case "type":
				onMain(() -> {
					Dialog d = ShadowDialog.getLatestDialog();
					View focus = d != null && d.isShowing() ? d.getCurrentFocus() : activity.getCurrentFocus();
					// Nothing focused: the user taps the text field first, which focuses it.
					if (focus == null && (focus = find(activity.getWindow().getDecorView(), null)) != null) focus.requestFocus();
					TextView field = (TextView) focus;
					field.setText(p.length > 1 ? p[1] : "");
					// Submits the text as the keyboard's Done key would.
					field.onEditorAction(EditorInfo.IME_ACTION_DONE);
					return null;
				});
				break;
			case "key":
				// The name is given without its prefix: "key:BACK" sends KEYCODE_BACK.
				int code = KeyEvent.keyCodeFromString("KEYCODE_" + p[1]);
				onMain(() -> {
					// Down then up. The step's result is the up's.
					activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
					return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
				});
				break;
			case "screen":
				boolean off = p[1].equals("off");
				android.app.KeyguardManager keyguard = activity.getSystemService(android.app.KeyguardManager.class);
				// "off" locks the keyguard and any other value unlocks it. The matching broadcast
				// then tells the app.
				shadowOf(keyguard).setinRestrictedInputMode(off);
				shadowOf(keyguard).setKeyguardLocked(off);
				onMain(() -> { activity.sendBroadcast(new Intent(off ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_USER_PRESENT)); return null; });
				break;
			case "wait":
				advance(Long.parseLong(p[1]));
				break;
			default:
				throw new IllegalArgumentException("Unknown step: " + step);
		}
		settle();
	}

	/** Lets time pass on the phone's clock, with the app's own threads running meanwhile. */
	public static void advance(long ms) throws Exception {
		// Moves in 100 ms slices with the last one shorter: 250 becomes 100, 100, 50. Each slice
		// moves the looper clock and sleeps in real time, so the app's threads run too.
		for (long done = 0; done < ms; done += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - done)));
			Thread.sleep(Math.min(100, ms - done));
		}
	}

	/** Waits until the app's background work and the main thread are quiet. */
	public static void settle() throws Exception {
		Thread.sleep(400);
		// Work that a step started on the app's threads can outlast that on a slow or busy machine
		// (the top bar's Play opens the song on one): waits, up to 20 s, until each of them has
		// ended or sleeps, as its endless loops do between rounds, three looks in a row.
		for (int quiet = 0, i = 0; quiet < 3 && i < 1000; i++) {
			quiet = busy() ? 0 : quiet + 1;
			Thread.sleep(20);
		}
		// Once the threads are quiet, the main thread's pending messages run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean busy() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			Thread.State state = t.getState();
			// Only the app's thread types count. WAITING and TIMED_WAITING count as quiet.
			boolean app = t instanceof com.velvano.util.DaemonThread || t instanceof com.sybelix.util.BackgroundTask;
			if (app && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) return true;
		}
		return false;
	}

	/** The screen once it shows part, for work the app does on its own threads (up to 20 s). */
	public static String screenWith(String part) throws Exception {
		for (int i = 0; i < 50 && !screen().contains(part); i++) settle();
		return screen();
	}

	/** The view showing text, or else the layout's view of that id (the slider shows no text). */
	private static View view(String text) throws Exception {
		// A layout id wins over shown text.
		View byId = ViewBuilder.getView(text, true);
		if (byId != null) return byId;
		GuiTestHelper.waitForView(text, null, null);
		return ViewBuilder.findTextView(text, null);
	}

	/** Touches at the view's centre, as it stood at the gesture's start (from), plus dx, dy. */
	private static int[] touch(View view, int action, float dx, float dy, int[] from) throws Exception {
		// A gesture's later events reuse its start location, so a move or up lands relative to
		// where the finger went down.
		int[] at = from != null ? from : new int[2];
		if (from == null) onMain(() -> { view.getLocationOnScreen(at); return null; });
		float x = at[0] + view.getWidth() / 2f + dx, y = at[1] + view.getHeight() / 2f + dy;
		long now = SystemClock.uptimeMillis();
		// Built in screen coordinates, then shifted by the view's location at dispatch time, since
		// dispatchTouchEvent expects view-relative coordinates.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		onMain(() -> {
			int[] now2 = new int[2];
			view.getLocationOnScreen(now2);
			event.offsetLocation(-now2[0], -now2[1]);
			return view.dispatchTouchEvent(event);
		});
		return at;
	}

	/**
	 * Blocks until the main looper has run work, and rethrows its exception here. Calling it from
	 * the main thread would wait forever on the latch.
	 */
	public static <T> T onMain(Callable<T> work) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		CountDownLatch done = new CountDownLatch(1);
		new Handler(Looper.getMainLooper()).post(() -> {
			try {
				result.set(work.call());
			} catch (Exception e) {
				error.set(e);
			}
			done.countDown();
		});
		done.await();
		if (error.get() != null) throw error.get();
		return result.get();
	}

	private static View find(View root, String text) {
		// Depth-first search returning the first match. A null text matches a shown EditText;
		// otherwise a shown TextView's whole text must equal text.
		if (root instanceof TextView && root.isShown() && (text == null ? root instanceof EditText : ((TextView) root).getText().toString().equals(text))) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The overlay's windows: every window but the activity's and the open dialog's. */
	static List<View> overlayRoots() {
		List<View> roots = new ArrayList<>();
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		Dialog shown = ShadowDialog.getLatestDialog();
		for (String name : windows.getViewRootNames()) {
			View root = windows.getRootView(name);
			// Decor views are compared by identity.
			if (root != activity.getWindow().getDecorView() && (shown == null || root != shown.getWindow().getDecorView())) roots.add(root);
		}
		return roots;
	}

	private static View onOverlay(String text) {
		for (View root : overlayRoots()) {
			View found = find(root, text);
			if (found != null) return found;
		}
		return null;
	}

	private static void texts(View view, List<String> out) {
		if (view == null || !view.isShown()) return;
		// Skips empty and zero-size text. Newlines become spaces so each view is one entry.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0 && ((TextView) view).getTextSize() > 0) {
			out.add(((TextView) view).getText().toString().replace('\n', ' '));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
		}
	}

	/** What the phone shows: the three panels, the lock-screen overlay, a dialog, and the player. */
	public static String screen() throws Exception {
		return onMain(() -> {
			StringBuilder sb = new StringBuilder();
			for (String panel : new String[]{"top", "middle", "bottom"}) {
				List<String> out = new ArrayList<>();
				texts(ViewBuilder.getView(panel, true), out);
				sb.append(panel).append(": ").append(String.join(" | ", out)).append('\n');
			}
			LockScreenTextService service = LockScreenTextService.instance;
			if (service != null && service.isVisible()) {
				List<String> out = new ArrayList<>();
				for (View root : overlayRoots()) texts(root, out);
				sb.append("overlay: ").append(String.join(" | ", out)).append('\n');
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				List<String> out = new ArrayList<>();
				texts(dialog.getWindow().getDecorView(), out);
				sb.append("dialog: ").append(String.join(" | ", out)).append('\n');
			}
			// Always appended last, even when no panel, overlay or dialog shows.
			sb.append("player: ").append(PlayerHolder.getInstance().getController().getState())
					.append(" at ").append(PlayerHolder.getPosition()).append(" ms");
			return sb.toString();
		});
	}
}
