/*
 * A no-argument action; FileBrowser.revealFile runs a pending one instead of revealing a file.
 */
package com.velvano.cache.view.explorer;

public interface Callback {
	public void run();

}
