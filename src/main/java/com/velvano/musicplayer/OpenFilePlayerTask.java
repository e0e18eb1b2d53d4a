/*
 * A background task that, when started, opens the "File Player" screen through GuiTestHelper.
 */
package com.velvano.musicplayer;

import com.sybelix.util.BackgroundTask;

class OpenFilePlayerTask extends BackgroundTask {

	final MusicActivity activity;

	OpenFilePlayerTask(MusicActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void execute() throws Exception {
		GuiTestHelper.openScreen("File Player");
	}
}
