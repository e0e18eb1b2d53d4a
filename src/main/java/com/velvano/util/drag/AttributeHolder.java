package com.velvano.util.drag;

import android.app.Activity;

/**
 * Something filled from "key=value" text, one attribute parser per key.
 */
public interface AttributeHolder {

	/**
	 * Returns the filled holder; entrySep separates entries and kvSep key from value.
	 */
	AttributeHolder parse(Activity activity, String text, char entrySep, char kvSep, String[] extraSpecs) throws Exception;
}
