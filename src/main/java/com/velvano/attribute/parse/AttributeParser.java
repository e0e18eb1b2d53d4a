/*
 * Converts one key's string value into a typed value and applies it to a holder; subclasses define
 * how.
 */
package com.velvano.attribute.parse;

import java.util.Map;

public abstract class AttributeParser<T extends com.velvano.util.drag.AttributeHolder> {

	public abstract void parseValue(T holder, final String key, String value, Map<String, String> attributes) throws Exception;
}
