/*
 * Maps each metadata key code to the metadata read for it and a display name. A code can be
 * registered only once, and a lookup of an unregistered code returns null.
 */
package com.velvano.musicplayer;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;
import java.util.Map;

public class MediaKeyRegistry {

	Map<KeyCode, MetaInfo> entries = new HashMap<KeyCode, MetaInfo>();

	public MetaInfo get(int keyCode) {
		return entries.get(new KeyCode(keyCode));
	}

	public void register(MediaMetadataRetriever retriever, int keyCode, String name) throws Exception {
		// A fresh KeyCode is built for each lookup, so lookups only match when KeyCode compares by
		// value.
		if (entries.containsKey(new KeyCode(keyCode))) {
			throw new Exception("Already has keycode: " + keyCode);
		}
		// The metadata is read once, at registration, and the stored MetaInfo is what get returns
		// afterwards.
		String info = retriever.extractMetadata(keyCode);
		entries.put(new KeyCode(keyCode), new MetaInfo(info, name));
	}
}
