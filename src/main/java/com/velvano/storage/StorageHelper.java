package com.velvano.storage;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.velvano.drag.ActivityUtil;
import com.sybelix.util.ErrorReporter;
import com.sybelix.util.Log;

import java.io.File;

public class StorageHelper {
	
	/**
	 * Gets the external storage directory for this activity while handling
	 * the read permission issues.
	 * 
	 * When the storage is not emulated, this waits for the SD card to be listed.
	 */
				
	public static File getStorageDirectory(Activity activity) {
		// Any throwable from the lookup is reported and the root directory "/" is returned, so
		// callers always get a non-null File.
		try {
			File f = Environment.getExternalStorageDirectory();
			
			boolean emulated = false;
			// With emulated storage, fail over to the storage directory if it exists.
			checkPermissions(activity, true);
			if (Environment.isExternalStorageEmulated()) {
				File sdcardDir = new File("/storage/");
				if (sdcardDir.exists()) {
					// The write check only matters in debug builds, because only debug builds ask
					// for write permission in checkPermissions.
					if (!f.canWrite() && Log.isDebug()) {
						showSdCardNotice(activity);
					}
					// showSdCardNotice shows at most one dialog per process because of
					// noticeShown, so repeated calls here are harmless.
					if (!f.canRead() && !fallbackNoticeShown) {
						showSdCardNotice(activity);
					}
					// With emulated storage and an existing "/storage/", the result is always
					// "/storage/", even when the emulated directory is readable.
					f = sdcardDir;
					emulated = true;
				}
				
			}
			
			if (!emulated) {
				// A null or unreadable directory skips the SD card wait and goes straight to the
				// fallback, which is "/storage/" if readable, otherwise "/".
				if (f == null || !f.canRead()) {
					if (f != null) {
						showSdCardNotice(activity);
					}
					f = getFallbackDirectory();
				} else {
					// The wait's return value is discarded; f stays the directory read at the
					// start.
					waitForSdCard();
				}
			}
			return f;
		} catch (Throwable throwable) {
			ErrorReporter.report(throwable);
			Log.error("Failing over sd card...");
			return new File("/");
		}
	}
	
	/**
	 * Set once by showSdCardNotice and never cleared, so the notice dialog appears at most once
	 * per process.
	 */
	static boolean noticeShown;
	
	
	
	
	private static String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	
	public static boolean buttonPressed = false;
	
	/**
	 * Set once the external directory lists at least one file; after that waitForSdCard returns at
	 * once.
	 */
	static boolean sdCardListed;
	
	/**
	 * Blocks the calling thread in 50 ms steps until buttonPressed is set elsewhere; there is no
	 * timeout, so never call it on the UI thread. The log line is written only on the first pass.
	 */
	public static void waitForUserButton() {
		int count = 0;
		while (!buttonPressed) {
			Log.sleep(50);
			if (count == 0) {
				Log.info("waiting for user to press button");
			}
			count++;
		}
	}
	
	/**
	 * Set before the permission dialog opens so the notice below is suppressed while the user is
	 * still answering.
	 */
	public static boolean permissionRequested = false;
	/**
	 * Requests storage permission from the user when it is missing and shows a notice
	 * if the storage still cannot be read.
	 */
	public static void checkPermissions(Activity activity, boolean showNotice) {
		File f = Environment.getExternalStorageDirectory();
		if (Environment.isExternalStorageEmulated()) {
			File sdcardDir = new File("/storage/");
			if (sdcardDir.exists()) {
				// Runtime permission checks exist only on API 23 and up; older versions grant at
				// install time, so only the readability notice below applies.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					int readPermissionCheck = activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
					int writePermissionCheck = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					
					if (!Log.isDebug()) {
						// write permission only matters in debug builds
						writePermissionCheck = PackageManager.PERMISSION_GRANTED;
					}
					if (readPermissionCheck != PackageManager.PERMISSION_GRANTED ||
							writePermissionCheck != PackageManager.PERMISSION_GRANTED) {
						// Once the user has pressed the button, no further request is made, even
						// if permission is still missing.
						if (!buttonPressed) {
							permissionRequested = true;
							// Debug builds ask for read and write permission, release builds only
							// for read; request code 1 is what the activity's result callback
							// receives.
							activity.requestPermissions(Log.isDebug() ? permissions : new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
						}
					}
				}
				
				// A notice is shown only if storage is unreadable, no request is pending, the
				// caller asked for it and no fallback notice has been shown yet.
				if (!Environment.getExternalStorageDirectory().canRead() && !permissionRequested && showNotice && !fallbackNoticeShown) {
					fallbackNoticeShown = true;
					showSdCardNotice(activity);
				}
			}
		}
	}
	/**
	 * Shared by getStorageDirectory and checkPermissions so the fallback notice is raised only
	 * once between them.
	 */
	static boolean fallbackNoticeShown = false;
	private static File getFallbackDirectory() {
		File sdcardDir = new File("/storage/");
		File f;
		if (sdcardDir.exists() && sdcardDir.canRead()) {
			f = sdcardDir;
		}
		else {
			f = new File("/");
		}
		return f;
	}
	/**
	 * Synchronized so two threads cannot both pass the noticeShown test and open two dialogs.
	 */
	public synchronized static void showSdCardNotice(Activity activity) {
		if(!noticeShown){
			noticeShown = true;
			ActivityUtil.showMessage(activity, "Notice", "Cannot read SD Card.\nMake sure this application has permission in application settings.");
		}
	}

	private static File waitForSdCard() {
		// polls until the external storage lists files, giving up after about 100 tries
		File f = null;
		int count = 0;
		// Each pass sleeps 100 ms, and the loop gives up after 101 passes, roughly 10 seconds. An
		// empty directory counts as not yet listed.
		while (!sdCardListed) {
			f = Environment.getExternalStorageDirectory();
			if (f != null) {
				String[] files = f.list();
				if (files != null && files.length > 0) {
					sdCardListed = true;
					return f;
				}
			}
			Log.sleep(100);
			count ++;
			if (count > 100) {
				Log.info("giving up on sd card...");
				break;
			}
		}
		// After a timeout this returns the last directory polled, which may be null or empty.
		return f;
	}
}
