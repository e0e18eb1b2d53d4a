package com.velvano.drag;

import android.app.Activity;

import com.velvano.attribute.parse.AttributeParser;
import com.velvano.util.drag.AttributeHolder;
import com.sybelix.util.CollectionUtils;

import java.util.Map;

/**
 * Fills itself from text such as "id=play,xPer=0,widthPer=1" by handing each value to the parser
 * registered for its key. A key with no parser is rejected.
 */
public class ConfigElement implements AttributeHolder {

	private final Map<String, AttributeParser> parsers;
	private Activity activity;

	public ConfigElement(Map<String, AttributeParser> parsers) {
		this.parsers = parsers;
	}

	/**
	 * The extra specs are read after the text, so their keys override the same keys in it; null
	 * entries are skipped.
	 */
	@Override
	public ConfigElement parse(Activity activity, String text, char entrySep, char kvSep, String[] extraSpecs) throws Exception {
		// Set before parsing so parsers can reach it through getActivity.
		this.activity = activity;
		Map<String, String> attributes = CollectionUtils.parseMap(text, entrySep, kvSep, false);
		if (extraSpecs != null) {
			for (String extra : extraSpecs) {
				if (extra != null) {
					attributes.putAll(CollectionUtils.parseMap(extra, entrySep, kvSep, false));
				}
			}
		}

		// Each parser also gets the whole map, so it can read the keys its value depends on.
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			AttributeParser parser = parsers.get(attribute.getKey());
			if (parser == null) {
				// The whole text is in the message so the failing spec can be found.
				throw new Exception("Unknown attribute '" + attribute.getKey() + "' in: " + text);
			}
			parser.parseValue(this, attribute.getKey(), attribute.getValue(), attributes);
		}
		return this;
	}

	public ConfigElement parseXml(Activity activity, String text, String[] extraSpecs) throws Exception {
		// Comma between entries and '=' between key and value, e.g. "id=play,xPer=0".
		return parse(activity, text, ',', '=', extraSpecs);
	}

	public ConfigElement init(Activity activity, String spec, String stateName, String extraSpec) throws Exception {
		// A null extraSpec becomes a null entry, which parse skips.
		return parseXml(activity, spec, new String[] {extraSpec});
	}

	public Activity getActivity() {
		return activity;
	}
}
