/*
 * Lets a file search match audio files by their embedded album, artist or title tags as well as by
 * name. evaluate gets those three tags through readMetadata, which uses Android's
 * MediaMetadataRetriever, and passes each non-null value to the FileMatcher's name test. The first
 * value that passes gives Match; otherwise the rule answers NoResponse.
 */
package com.velvano.musicplayer.gui.search;

import android.media.MediaMetadataRetriever;

import com.sybelix.util.CollectionUtils;
import com.sybelix.util.file.FileMatchRule;
import com.sybelix.util.file.FileMatcher;
import com.sybelix.util.file.MatchResult;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileMetadataMatcher extends FileMatchRule {
	static List<Integer> metadataKeys = 
			CollectionUtils.listOf(
					MediaMetadataRetriever.METADATA_KEY_ALBUM, 
					MediaMetadataRetriever.METADATA_KEY_ARTIST, 
					MediaMetadataRetriever.METADATA_KEY_TITLE);
			
			

	
	/**
	 * Returns null for a directory, or when anything from opening the source to reading a key
	 * throws, for example on a file that is not media. Otherwise the map has an entry for every
	 * requested key, with a null value where the file lacks that tag.
	 */
	public static Map<Integer, String> readMetadata(File f, List<Integer> metadataKeys) {
		
		if (f.isDirectory())
			return null;
		
		String filePath = f.getAbsolutePath();
		Map<Integer, String> result = new HashMap<Integer, String>();
		try
		{
			MediaMetadataRetriever r = new MediaMetadataRetriever();
			try
			{
				r.setDataSource(filePath);
				for (Integer key : metadataKeys)
				{
					String extracted = r.extractMetadata(key);
					result.put(key, extracted);
				}
				return result;
			}
			finally
			{
				// Runs whether or not setDataSource throws, so the retriever is released before
				// the catch turns the failure into null.
				r.release();
			}
		}
		catch (Throwable t)
		{
			return null;
		}
	}
	
	
	@Override
	public MatchResult evaluate(File f, FileMatcher fileMatcher) throws Exception {
		Map<Integer, String> metadata = readMetadata(f,metadataKeys);

		if (metadata != null)
		{
			// The keys come from a HashMap, so the order is not the list's order; one matching tag
			// is enough, so the order does not change the result.
			for (Integer key : metadata.keySet())
			{
				String result = metadata.get(key);
				if (result != null)
				{
					if (fileMatcher.matchesName(result))
						return MatchResult.Match;					
				}
			}
		}
		
		return MatchResult.NoResponse;
	}
	
	
}
