/*
 * Process-wide singleton that holds the single PlaybackController, created on first request, and
 * the current controls UI. getPosition reads the playback position in milliseconds from the
 * controller's player, or returns -1 when no player is open.
 */
package com.velvano.musicplayer.playback;

import android.media.MediaPlayer;

import com.velvano.musicplayer.gui.PlayerControls;
import com.velvano.musicplayer.gui.search.PlaybackControlsScreen;

public class PlayerHolder {
    private static PlayerHolder instance = null;

    private PlaybackController controller;
    private PlayerControls ui;

    public static synchronized PlayerHolder getInstance() {
        if(instance == null) {
            instance = new PlayerHolder();
        }
        return instance;
    }

    public void setUi(PlayerControls ui) {
        this.ui = ui;
    }

    public synchronized PlaybackController getController() {
        if(controller == null){
            controller = new PlaybackController();
        }
        return controller;
    }
    
    /**
     * Keeps a UI that is already set; the argument is used only when none is set yet.
     */
    public PlayerControls getOrInitUi(PlayerControls ui){
        if (this.ui == null) {
            setUi(ui);
        }
        return this.ui;
    }
    
    /**
     * Falls back to PlaybackControlsScreen.getTrackManager() when no UI was set, and keeps that
     * result.
     */
    public PlayerControls getUi(){
    	if (this.ui == null) {
    		this.ui = PlaybackControlsScreen.getTrackManager();
    	}
    	return this.ui;
    }

    public static int getPosition(){
    	PlaybackController controller = getInstance().getController();
		MediaPlayer player = controller.getPlayer();
    	if (player == null) {
    		return -1;
    	}
		return player.getCurrentPosition();
    }

}
