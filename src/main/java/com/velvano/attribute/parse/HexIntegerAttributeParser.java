/*
 * Reads a hexadecimal value, optionally prefixed by 0x or #, and hands it to the subclass's
 * applyInteger as an int.
 */
package com.velvano.attribute.parse;

import java.util.Map;

public abstract class HexIntegerAttributeParser<T extends com.velvano.util.drag.AttributeHolder> extends AttributeParser<T> {

	@Override
	final public void parseValue(T holder, final String key, String value, Map<String, String> attributes) {
		String prefixToRemove = null;
		// Only the lowercase 0x prefix is recognised; "0XFF" reaches parseLong unchanged and
		// throws NumberFormatException.
		if (value.startsWith("0x")) {
			prefixToRemove = "0x";
		} else if (value.startsWith("#")) {
			prefixToRemove = "#";
		}
		if (prefixToRemove != null) {
			value = value.replace(prefixToRemove, "");
		}
		// Parsed as a long so eight-digit values above 7fffffff fit; intValue keeps the low 32
		// bits, so "0xff444444" gives 4282664004 and then -12303292.
		long out = Long.parseLong(value, 16);
		Integer val = ((Long) out).intValue();
		applyInteger(holder, key, val, attributes);
	}

	protected abstract void applyInteger(T holder, String key, Integer value, Map<String, String> attributes);
}
