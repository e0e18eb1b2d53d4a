/*
 * Menu item whose horizontal drag seeks the player to the drag position when the item's value is
 * the file the player reports. Each gesture decides once, on its early move events, whether it is
 * a seek or part of a scroll. The two flags keep that decision until a non-move event resets them.
 */
package com.velvano.menu.item;

import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;

import com.velvano.musicplayer.playback.PlaybackController;
import com.velvano.musicplayer.playback.PlayerHolder;
import com.velvano.musicplayer.playback.PlayerState;
import com.velvano.audio.AudioFocusHelper;
import com.velvano.drag.DragTracker;
import com.velvano.drag.TouchEvent;

import java.io.File;

public class SeekMenuItem<T> extends MenuItem<T> {

    boolean seeking = false;
    boolean suppressed = false;
    
    public SeekMenuItem(CharSequence title, String key, T value) {
        super(title, key, value);
    }

    @Override
    public void onGesture(View view, String elementId, TouchEvent event,
            DragTracker dragTracker) throws Exception {
        
        
        // Down and up events end any previous gesture, so both flags start cleared for the next
        // drag.
        if (event.getAction() != MotionEvent.ACTION_MOVE) {
            seeking = false;
            suppressed = false;
            return;
        }
        
        // Once suppressed or seeking is set, this check is skipped for the rest of the gesture.
        if ((! seeking) && ! suppressed) {
            if (menuController.getScroller().isDragging()) {
                // a scroll is in progress, so this gesture is not a seek
                suppressed = true;
                return;
            }
            
            float offsetX = dragTracker.getOffsetX();
            // A seek starts once the drag has moved 10 or more along x in either direction.
            if (Math.abs(offsetX) >= 10) {
                seeking = true;
            }
        }
        
        if (suppressed) return;
        
        if (! seeking) return;
        
        Object chosenFile = getValue();
        
        File playingFile = PlayerHolder.getInstance().getUi().nextFile(false);
        PlaybackController controller = PlayerHolder.getInstance().getController();
        // File.equals only matches another File, so items whose value is a String, like those
        // MenuGroup makes from strings, never seek.
        if (playingFile != null && playingFile.equals(chosenFile)) {
            MediaPlayer mediaPlayer = controller.getPlayer();
            if (mediaPlayer == null) return;
            
            if (mediaPlayer.getDuration() <1) return;
            
            
            float finalX = dragTracker.getCurrentX();
            
            
            // Example: a finger at x 150 on a 600-wide view gives 0.25, a quarter of the way into
            // the track.
            float progress = finalX / (float) view.getWidth();
            boolean playing = mediaPlayer.isPlaying();
            boolean paused = controller.getState() == PlayerState.Paused;
            // A stopped player is left alone; seeking happens only while it is playing or paused.
            if (! playing && ! paused) return;
            
            AudioFocusHelper.seekToFraction(controller, progress);
        }
    }

}
