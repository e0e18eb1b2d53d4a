package com.velvano.drag;

/**
 * The value of an xAlign attribute, kept whole, colon included.
 */
public class Alignment {

	private final String value;

	public Alignment(String value) {
		// Stored as given, null included; nothing here checks it.
		this.value = value;
	}
}
