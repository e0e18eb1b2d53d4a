/*
 * Draws a horizontal playback bar that fills in proportion to how far the current track has
 * played, and lets the user seek by touching or dragging along it. Each draw recomputes the
 * fraction from the shared player. Bus events, registered under the slide id only while the view
 * is attached, trigger redraws and record the file of the last playback error so that file's bar
 * shows as empty.
 */
package com.velvano.musicplayer.gui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;

import com.velvano.audio.AudioFocusHelper;
import com.velvano.cache.view.CachedView;
import com.velvano.musicplayer.playback.MusicEvent;
import com.velvano.musicplayer.playback.MusicEventBus;
import com.velvano.musicplayer.playback.MusicEventListener;
import com.velvano.musicplayer.playback.PlaybackController;
import com.velvano.musicplayer.playback.PlaybackException;
import com.velvano.musicplayer.playback.PlayerHolder;
import com.velvano.musicplayer.playback.PlayerState;
import com.velvano.musicplayer.gui.playback.PlaybackNotifier;
import com.sybelix.util.ErrorReporter;

import java.io.File;

public class SlideView extends CachedView implements View.OnTouchListener {
	int drawCount = 0;
	float position = 0;
	/**
	 * Distance, as a fraction of the width, that a touch must move from its down point before
	 * moves seek; on a 400 px bar it is 1.2 px.
	 */
	final float touchThreshold = 0.003f;
	/**
	 * Fraction of the width where the current touch went down.
	 */
	float progress;
	boolean moved = false;
	private final String slideId;
	private File failedFile;

	public SlideView(String id, Context context) {
		super("slideDraw", context);
		slideId = id + "_slide";
		setup(id);
	}

	/**
	 * Returns position divided by duration, so 30000 ms into a 120000 ms track gives 0.25; a
	 * missing player or a stopped state gives 0.
	 */
	public static float playbackFraction(File failedFile) throws Exception {
		PlaybackController playbackController = PlayerHolder.getInstance().getController();
		MediaPlayer player = playbackController.getPlayer();
		float fraction;
		if (player == null) {
			fraction = 0;
		}
		else {
			int duration = player.getDuration();
			int currentPosition = playbackController.getPlayer().getCurrentPosition();
			if (playbackController.getState() == PlayerState.Stopped) {
				fraction = 0;
			}
			else {
				File uiCurrentFile = PlayerHolder.getInstance().getUi().nextFile(true);
				// Shows zero when the UI's next file is the one that last failed, or when duration
				// or position is unknown (-1) or the duration is zero.
				if (uiCurrentFile != null && failedFile != null && uiCurrentFile.equals(failedFile)
						|| duration <= 0
						|| currentPosition == -1)
					fraction = 0;
				else
					fraction = (float) currentPosition / (float) duration;
			}
		}
		return fraction;
	}

	private void updatePosition() throws Exception {
		position = playbackFraction(failedFile);
	}

	private void setup(String parentViewKey) {
		MusicEventListener listener = new MusicEventListener() {

			@Override
			public void onMusicEvent(MusicEvent ev) {
				if (ev.getEventType() == MusicEvent.EventType.Error && ev.getError() instanceof PlaybackException) {
					failedFile = ((PlaybackException) ev.getError()).getFile();
				}
				// Every event, error or not, invalidates the slideDraw key so the bar is redrawn.
				invalidateKey("slideDraw");
			}
		};
		MusicEventBus.addListener(slideId, listener);

		addOnAttachStateChangeListener(new OnAttachStateChangeListener() {

			@Override
			public void onViewDetachedFromWindow(View v) {
				try {
					MusicEventBus.unregisterListener(slideId);
				}
				catch (Exception e) {
					ErrorReporter.report(e);
				}
			}

			@Override
			public void onViewAttachedToWindow(View v) {
				// Shown again after a detach: listens to the bus again.
				MusicEventBus.addListener(slideId, listener);
			}
		});
		setOnTouchListener(this);
	}

	@Override
	protected void drawContent(Canvas canvas) throws Exception {
		updatePosition();

		drawCount++;
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(0xff222255);
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		Paint positionPaint = new Paint();
		positionPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		positionPaint.setColor(0xff555588);
		float height = getHeight();
		float position = this.position;
		// Width 400 at position 0.25 fills 100 px, and the white outline is a 4 px marker centred
		// there.
		float right = getWidth() * position;
		canvas.drawRect(0, 0, right, height, positionPaint);
		Paint border = new Paint();
		border.setStyle(Paint.Style.STROKE);
		border.setColor(0xffffffff);
		canvas.drawRect(right - 2, 0, right + 2, height - 1, border);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final float touchPosition = event.getX() / getWidth();
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			progress = touchPosition;
			moved = false;
		}
		// Up, cancel and other actions are consumed without seeking.
		if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE) {
			return true;
		}

		try {
	
			// A down always seeks; a move seeks only once it has gone past touchThreshold from the
			// down point, and every later move seeks too.
			if (!moved) {
				if (Math.abs(touchPosition - progress) > touchThreshold)
					moved = true;
				else if (event.getAction() != MotionEvent.ACTION_DOWN)
					return true;
			}

			// Touches in the first 1% snap to the start, so 0.005 seeks to 0.
			final float fraction = touchPosition < 0.01 ? 0 : touchPosition;
			PlaybackController ctrl = PlayerHolder.getInstance().getController();
			if(ctrl == null || ctrl.getPlayer() == null) {
				return true;
			}
			PlayerState state = ctrl.getState();
			// When the player is neither playing nor paused, playback is started and then paused
			// before the seek.
			if(!ctrl.getPlayer().isPlaying() 
					&& state != PlayerState.Paused) {
				PlaybackNotifier.playNow(false);
				PlaybackNotifier.pauseTrack();
			}
			AudioFocusHelper.seekToFraction(ctrl, fraction);
			invalidateKey("slideDraw");

		}
		catch (Throwable e) {
			ErrorReporter.report(e);
		}
		// Returns true for all events so the whole gesture stays with this view.
		return true;
	}

}
