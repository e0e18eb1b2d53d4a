/*
 * Parses the value text as a decimal int and hands it, with key and holder, to the subclass's
 * applyInteger.
 */
package com.velvano.attribute.parse;

import java.util.Map;

public abstract class IntegerAttributeParser<T extends com.velvano.util.drag.AttributeHolder> extends AttributeParser<T> {

	@Override
	final public void parseValue(T holder, final String key, String value, Map<String, String> attributes) {
		// Integer.parseInt rejects hex prefixes, decimals and out-of-range numbers with
		// NumberFormatException.
		applyInteger(holder, key, Integer.parseInt(value), attributes);
	}

	protected abstract void applyInteger(T holder, String key, Integer value, Map<String, String> attributes);
}
