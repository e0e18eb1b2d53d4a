/*
 * Turns the value text into a Boolean and hands it, with key and holder, to the subclass's
 * applyBoolean.
 */
package com.velvano.attribute.parse;

import java.util.Map;

public abstract class BooleanAttributeParser<T extends com.velvano.util.drag.AttributeHolder> extends AttributeParser<T> {

	@Override
	final public void parseValue(T holder, final String key, String value, Map<String, String> attributes) {
		// Only "true", in any letter case, gives true; any other text, null included, gives false
		// rather than an error.
		applyBoolean(holder, key, Boolean.parseBoolean(value), attributes);
	}

	protected abstract void applyBoolean(T holder, String key, Boolean value, Map<String, String> attributes);
}
