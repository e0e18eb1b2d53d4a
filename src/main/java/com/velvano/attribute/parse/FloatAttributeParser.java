/*
 * Parses the value text as a float and hands it, with key and holder, to the subclass's
 * applyFloat.
 */
package com.velvano.attribute.parse;

import java.util.Map;

public abstract class FloatAttributeParser<T extends com.velvano.util.drag.AttributeHolder> extends AttributeParser<T> {

	@Override
	final public void parseValue(T holder, final String key, String value, Map<String, String> attributes) {
		// Float.parseFloat throws NumberFormatException on text that is not a number, so a bad
		// value stops here before applyFloat runs.
		applyFloat(holder, key, Float.parseFloat(value), attributes);
	}

	protected abstract void applyFloat(T holder, String key, Float value, Map<String, String> attributes);
}
