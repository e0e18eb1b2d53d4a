/*
 * Background drawable for info rows. It fills the host view's full size with a translucent dark
 * colour, then draws a border through PlayingButtonDrawable.drawBorder. The sizes come from the
 * view at draw time, not from the drawable's bounds, and the paints are static and shared by every
 * instance.
 */
package com.velvano.musicplayer.gui.search;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.velvano.musicplayer.gui.theme.PlayingButtonDrawable;
import com.sybelix.util.Log;

public class InfoPanelBackground extends Drawable {

	/**
	 * Shared by all instances; a colour change here affects every info row.
	 */
	static Paint backgroundPaint = new Paint();
	static {
		backgroundPaint.setStyle(Style.FILL_AND_STROKE);
		backgroundPaint.setColor(0x99111111);
		
	}
	static Paint borderPaint;
	static {
		borderPaint = new Paint();
		borderPaint.setStyle(Style.FILL_AND_STROKE);
		borderPaint.setColor(0x33aaaaaa);
	}

	private final View view;
	public InfoPanelBackground(View view)
	{
		this.view = view;
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Failures are logged rather than thrown, so one bad draw does not break the view.
		try
		{
			canvas.drawRect(0,0,view.getWidth(),view.getHeight(), backgroundPaint);
			PlayingButtonDrawable.drawBorder(view, 0, canvas, borderPaint);
		}
		catch (Exception e)
		{
			Log.error("Error at InfoPanelBackground "+e.getMessage());
		}			
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	/**
	 * Alpha and colour filters are ignored; the colours come only from the static paints.
	 */
	@Override
	public void setAlpha(int alpha) {
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}


}
