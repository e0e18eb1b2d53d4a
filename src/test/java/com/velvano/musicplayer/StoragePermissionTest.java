/*
 * Checks that startup asks for READ_EXTERNAL_STORAGE when external storage is emulated, and that
 * it stays blank until the user answers. A /storage directory is made and emulation is switched on
 * before the activity is built. After a one-second wait with empty rows, the test grants the
 * permission and hands the result to the activity. It then waits for the menu.
 */
package com.velvano.musicplayer;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class StoragePermissionTest {

	@Test
	public void startupWaitsForTheUsersAnswer() throws Exception {
		// Where the phone has to ask: its storage is emulated, below /storage.
		File storage = new File("/storage");
		// mkdir returns false when the directory already exists, so made records whether this test
		// created it.
		boolean made = storage.mkdir();
		try {
			ShadowEnvironment.setIsExternalStorageEmulated(true);
			AppStart.activity = AppStart.onMain(() -> Robolectric.buildActivity(MusicActivity.class).setup().get());
			// Robolectric keeps the last permission request the activity made; exactly one
			// permission is expected.
			String[] asked = shadowOf(AppStart.activity).getLastRequestedPermission().requestedPermissions;
			assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, asked);
			AppStart.step("wait:1000");
			// All three rows are still empty after a second, so nothing was built before the
			// answer.
			assertTrue(AppStart.screen(), AppStart.screen().startsWith("top: \nmiddle: \nbottom: \n"));
			// The user allows it.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
			// onMain takes a lambda that returns a value, hence return null. Request code 1 and a
			// granted result are passed straight to the callback.
			AppStart.onMain(() -> { AppStart.activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED}); return null; });
			for (int i = 0; i < 25 && !AppStart.screen().contains("middle: Basic Controls"); i++) AppStart.settle();
			assertTrue(AppStart.screen(), AppStart.screen().contains("top: Play | Stop | Prev | Next\nmiddle: Basic Controls | File Browser"));
		} finally {
			// Removes /storage only if this test made it, so a directory that was already there
			// survives.
			if (made) storage.delete();
		}
	}
}
