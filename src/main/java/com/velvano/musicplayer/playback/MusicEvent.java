/*
 * A message posted on MusicEventBus, built in one of three shapes chosen by eventType: a player
 * state change with its reason, a new file, or an error. Fields that a shape does not use stay
 * null, so listeners read them according to eventType.
 */
package com.velvano.musicplayer.playback;

import java.io.File;

public class MusicEvent {
    
    public enum EventType {
        StateChange, Error, NewFile  
    }

    StateChangeReason stateChangeReason;
    MediaPlayerEvent mediaPlayerEventType;
    PlayerState mediaPlayerState;
    EventType eventType;
    private File file;
    private Exception error;

    /**
     * Empty event with no type set; fromError fills it in.
     */
    public MusicEvent() { }
    
    /**
     * State-change shape; PlaybackController adds the file afterwards through setFile.
     */
    public MusicEvent(StateChangeReason stateChangeReason,
            MediaPlayerEvent mediaPlayerEventType, PlayerState playerState) {
        this.stateChangeReason = stateChangeReason;
        this.mediaPlayerEventType = mediaPlayerEventType;
        this.mediaPlayerState = playerState;
        eventType = EventType.StateChange;
    }

    /**
     * New-file shape; the player fields stay null.
     */
    public MusicEvent(File file) {
        this.file = file;
        this.eventType = EventType.NewFile;
    }

    /**
     * Error shape; MusicEventBus reads the error and, for a PlaybackException, remembers its file.
     */
    public static MusicEvent fromError(Exception e) {
        MusicEvent event = new MusicEvent();
        event.eventType = EventType.Error;
        event.error = e;
        return event;            
    }

    public File getFile() {
        return file;
    }
    
    public void setFile(File file) {
        this.file = file;
    }
    
    public MediaPlayerEvent getMediaPlayerEventType() {
        return mediaPlayerEventType;
    }

    public PlayerState getMediaPlayerState() {
        return mediaPlayerState;
    }

    public StateChangeReason getStateChangeReason() {
        return stateChangeReason;
    }

    public EventType getEventType() {
        return eventType;
    }

    public Exception getError() {
        return error;
    }

    @Override
    public String toString() {
        return "MusicEvent{" +
                "eventType=" + eventType +
                ", file=" + file +
                ", stateChangeReason=" + stateChangeReason +
                ", mediaPlayerEventType=" + mediaPlayerEventType +
                ", mediaPlayerState=" + mediaPlayerState +
                '}';
    }

}
