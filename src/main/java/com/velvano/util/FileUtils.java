/*
 * Helpers for reading asset text, building paths under the app's files directory and shortening
 * strings; getFilePath and joinPath both go through joinPathParts.
 */
package com.velvano.util;

import android.app.Activity;

import com.sybelix.util.ErrorReporter;
import com.sybelix.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {

	public static synchronized <T> T parseJson(String json, Class<? extends T> cls){
		Log.info("jackson doesn't work with apk build.  if you turn back on re-enable annotation @JsonIgnore");
		return null;
	}

	public static String readAssetText(Activity activity, String path) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader r = null;
		try {
			InputStream in = activity.getAssets().open(path);
			r = new BufferedReader(new InputStreamReader(in));
			String line;
			// Lines are rejoined with "\n" only between them, so a trailing newline is dropped and
			// "\r\n" endings come back as "\n".
			while ((line = r.readLine()) != null) {
				if (sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(line);
			}
		} finally {
			if (r != null) {
				try {
					r.close();
				} catch (Exception e) {
					// A failure to close is reported, not thrown, so it cannot hide the text
					// already read or an earlier IOException.
					ErrorReporter.report(e);
				}
			}
		}
		return sb.toString();
	}

	public static String getFilePath(Activity activity, String... parts) {
		String path = joinPathParts(parts);

		return joinPath(activity.getFilesDir().getAbsolutePath(), path);
	}

	public static synchronized String ensureLocked(Object object, boolean isDir) {
		return null;
	}

	public static String truncate(String string, int truncatedLength, boolean appendEllipse) {
		if (string.length() <= truncatedLength) {
			return string;
		}
		String append = appendEllipse ? "..." : "";
		// The ellipsis is added past the limit: truncate("abcdef", 3, true) gives "abc...", six
		// characters.
		return string.substring(0, truncatedLength) + append;
	}

	public static String joinPath(String... parts) {
		return joinPathParts(parts);
	}
	public static String joinPathParts(String[] parts) {
		if (parts == null || parts.length == 0 || parts[0] == null)
			return "";
		String path = "";
		for (String part : parts) {

			// Only one leading separator is stripped, and not the first part's, so ("a", "/b")
			// gives "a/b" and an absolute first part stays absolute.
			if (path.length() > 0 && part.startsWith(File.separator)) {
				part = part.substring(1, part.length());
			}
			// A separator is added only between parts and is not doubled: with "/" as separator,
			// ("a/", "b") gives "a/b", and an empty first part leaves ("", "/b") as "/b".
			if (path.length() > 0 && !path.endsWith(File.separator)) {
				path += File.separator;
			}
			path += part;
		}
		return path;
	}

}
