/*
 * Builds a nested holder from bracketed text such as [a:1;b:2]. It creates an instance of the
 * target class and lets it parse the inner key-value pairs. The filled instance is then passed to
 * the subclass's applyObject.
 */
package com.velvano.attribute.parse;

import java.util.Map;

public abstract class ObjectAttributeParser<T extends com.velvano.util.drag.AttributeHolder, TOCREATE extends com.velvano.util.drag.AttributeHolder> extends AttributeParser<T> {

	/**
	 * Instantiated through newInstance, so it needs an accessible no-argument constructor.
	 */
	private final Class<? extends TOCREATE> targetClass;

	public ObjectAttributeParser(Class<? extends TOCREATE> targetClass) {
		this.targetClass = targetClass;
	}

	protected abstract void applyObject(T holder, String key, TOCREATE value, Map<String, String> attributes);

	@Override
	public void parseValue(T holder, String key, String value, Map<String, String> attributes) throws Exception {
		if (!value.startsWith("[") || !value.endsWith("]")) {
			throw new Exception("Not surrounded by braces.  Should look like  key=[key1:value;key2:value2]");
		}
		// Drops the brackets: "[a:1;b:2]" becomes "a:1;b:2", which parse splits with ';' between
		// entries and ':' inside each.
		value = value.substring(1, value.length() - 1);
		// Any exception from the reflective construction propagates through the throws clause to
		// the caller.
		TOCREATE result = targetClass.newInstance();
		result.parse(null, value, ';', ':', null);
		applyObject(holder, key, result, attributes);
	}
}
