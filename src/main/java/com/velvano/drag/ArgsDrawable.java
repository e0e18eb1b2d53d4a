package com.velvano.drag;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * A background drawable configured through a map of named arguments and told which view it paints.
 */
public abstract class ArgsDrawable extends Drawable {

	/**
	 * Null until setView runs.
	 */
	protected View view;
	/**
	 * getArgs hands out this map itself, so callers fill it in place.
	 */
	private Map args = new HashMap();

	public void setView(View view) {
		this.view = view;
	}

	public Map getArgs() {
		return args;
	}
}
