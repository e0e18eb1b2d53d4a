/*
 * Builds a column of read-only text rows and slide views, then keeps them showing the current file
 * name, its directory and metadata of the playing track. bindInfoPanel lays out one row per
 * PanelItem into the given group, keeps each in a PanelSlot, registers a MusicEventBus listener
 * and a detach listener, then starts a first refresh. refreshPanels fills the rows from
 * PlayerHolder's UI and controller on a thread started by refreshPanelsAsync, and the InfoPanel
 * monitor runs these refreshes one at a time. errorFile is set by playback error events and
 * cleared by later refreshing events, and it flags the current file row.
 */
package com.velvano.musicplayer.gui.search;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velvano.drag.ActivityUtil;
import com.velvano.drag.LayoutElement;
import com.velvano.drag.ViewBuilder;
import com.velvano.musicplayer.MediaKeyRegistry;
import com.velvano.musicplayer.MetaInfo;
import com.velvano.musicplayer.MusicActivity;
import com.velvano.musicplayer.playback.MediaPlayerEvent;
import com.velvano.musicplayer.playback.MusicEvent;
import com.velvano.musicplayer.playback.MusicEventBus;
import com.velvano.musicplayer.playback.MusicEventListener;
import com.velvano.musicplayer.playback.PlaybackController;
import com.velvano.musicplayer.playback.PlaybackException;
import com.velvano.musicplayer.playback.PlayerHolder;
import com.velvano.musicplayer.gui.PlayerControls;
import com.velvano.musicplayer.gui.widget.SlideView;
import com.sybelix.util.ErrorReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InfoPanel extends ViewGroup {
	/**
	 * One slot per item in display order; cleared at the start of each bind and read by the event
	 * and layout listeners.
	 */
	List<PanelSlot> panels = new ArrayList<PanelSlot>(); 
	/**
	 * File named by the last PlaybackException; refreshPanels compares it with the next file to
	 * mark that row as an error.
	 */
	private File errorFile;
	/**
	 * Static, so once any layout listener throws, every later bind in any InfoPanel skips adding
	 * layout listeners.
	 */
	static boolean layoutFailed;
	int layoutChanges = 0;
	int updateCount = 0;
	/**
	 * Ids of the text views built by bindInfoPanel; the detach listener removes them from
	 * ViewBuilder and empties the list.
	 */
	List<String> viewIds = new ArrayList<String>();
	
	public InfoPanel(Context context)
	{
		super(context);
	}

	/**
	 * Returns whatever the UI's MediaKeyRegistry holds for the id; refreshPanels shows "Unknown
	 * type" when that is null.
	 */
	public static MetaInfo getMetaInfo(PlayerControls ui, int metaId) {
		MediaKeyRegistry activity = ui.getMetadata();
		return activity.get(metaId);
	}
	/**
	 * Reads one key in a single pass. The result is null when the tag is missing or when any step
	 * throws, in which case the error is logged; the retriever is released before returning.
	 */
	public static String extractMetadata(File nextFile, int metaId) {
		try {
			MediaMetadataRetriever r = new MediaMetadataRetriever();
			try {
				r.setDataSource(nextFile.getAbsolutePath());
				return r.extractMetadata(metaId);	
			} finally {
				r.release();
			}
		}
		catch (Throwable t)
		{
			com.velvano.util.ErrorReporter.logError(t);
		}
		
		return null;
	}
	
	/**
	 * Places no children: bindInfoPanel adds its rows to the group it is given, not to this view.
	 */
	@Override 
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	     // DO NOT call super 
	}

	
	/**
	 * Creates a container with id slidePanel_<index> at vertical fraction y and the given height,
	 * with padding filled in as margins by %d. It then adds a SlideView, basicSlide_<index>, that
	 * fills the container and is attached by the container's id. For index 2 this gives
	 * slidePanel_2 holding basicSlide_2.
	 */
	private void addSlidePanel(Activity activity, ViewGroup parentView, int index, int padding, float y, float height) throws Exception {
		String baseId =  "slidePanel_"+index;
		String parentParams = "id="+baseId+",xPer=0,yPer="+y+",widthPer=1,heightPer="+height+",margins=%d,type=ViewGroup";
		ViewGroup parent = (ViewGroup)ViewBuilder.buildView(String.format(parentParams,padding),parentView);
		
		String id = "basicSlide_"+index;

		String viewParams;
		viewParams = "xPer=0,yPer=0,widthPer=1,heightPer=1";
		
		SlideView v = new SlideView(id, activity);
		ViewBuilder.buildView(viewParams, baseId, v);
	}

	/**
	 * Called on tick updates to invalidate rows that have a background, so InfoPanelBackground
	 * redraws. The null check is needed because Slide slots have no EditText.
	 */
	private void clearPanels(List<PanelSlot> panels) {
		for (PanelSlot slot : panels)
		{
			PanelItem item = slot.getItem();
			if (item.isWithBackground())
			{
				EditText et = slot.getEditText();
				if (et != null)
					ActivityUtil.invalidateView(et);
			}
		}
	}

	/**
	 * Returns the longest directory path or file name among the items, which bindInfoPanel uses as
	 * the font sizing text so every row shares one size. For /sdcard/Music/x.mp3, the directory
	 * "/sdcard/Music" (13 characters) beats "x.mp3" (5). Ties keep the earlier item. The result is
	 * "[None]" with no UI or no next file, and null when only Meta or Slide items are present.
	 */
	private String getLongestLabel(List<PanelItem> items) throws Exception {
		
		PlayerControls ui = PlayerHolder.getInstance().getUi();
		File f = ui == null ? null : ui.nextFile(true);
		
		if (f == null)
		{
			return "[None]";
		}
		
		String result = null;
		
		
		for (PanelItem item : items)
		{
			PanelType type = item.getType();
			
			String text = null;
			switch (type)
			{
				case CurrentDirectory:
					text = f.getParentFile().getAbsolutePath();
					break;
				case CurrentFile:
					text = f.getName();
					break;
			}
			
			if (text != null)
			{
				if (result == null || result.length() < text.length())
				{
					result = text;
				}
			}
			
		}
		
		return result;
	}
	
	/**
	 * Each call starts a new thread. The thread then waits for the panel's monitor, so refreshes
	 * never overlap; the method's own lock covers only creating the thread. Exceptions are
	 * reported, not thrown.
	 */
	private synchronized void refreshPanelsAsync(final List<PanelSlot> panels) {		
		final InfoPanel panel = this;
		
		
		
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					synchronized(panel)
					{
						refreshPanels(panels);
					}
				} catch (Exception e) {
					ErrorReporter.report(e);
				}
			}
		};
		
		t.start();	
		
	}
	/**
	 * Returns early without a UI. For each slot it resets the text colour and then picks text by
	 * type. Rows whose text stays null keep their previous text: Slide rows, and Meta rows while
	 * the controller has no MediaPlayer. An unknown type throws, and the remaining rows are then
	 * skipped.
	 */
	private synchronized void refreshPanels(List<PanelSlot> panels) throws Exception {
		PlaybackController player = PlayerHolder.getInstance().getController();
		PlayerControls ui = PlayerHolder.getInstance().getUi();
		
		if (ui == null)
			return;
			
		for (PanelSlot slot : panels)
		{
			PanelItem item = slot.getItem();
			PanelType type = item.getType();
			
			String text = null;
			EditText editText = slot.getEditText();
			ActivityUtil.resetTextColor(editText);
			
			File f = ui.nextFile(true);
			
			switch (type)
			{
				case CurrentDirectory:
					if (ui == null)
					{
						text = "None";	
					}
					else if (f == null)
					{
						text = "[None]";
					}
					else
					{
						text = f.getParentFile().getAbsolutePath();
					}
					break;
				case CurrentFile:
					if (f == null)
					{
						text = "[None]";
					}
					else if (f.equals(errorFile))
					{
						// Highlight colour for the file whose playback last failed.
						ActivityUtil.setTextColor(editText, 0xffff6700);
						text = "(Error!) "+f.getName();
					}
					else if (ui == null || f == null)
					{
						text = "None";
					}
					else
					{
						text = f.getName();
					}
					break;
				case Meta:
					MediaKeyRegistry activity = ui.getMetadata();
					MediaPlayer mediaPlayer = player.getPlayer();
					if (mediaPlayer == null)
					{
						
					}
					else
					{
						MetaInfo metaInfo = getMetaInfo(ui, item.getMetaId());

						if (metaInfo == null)
						{
							text = "Unknown type: "+item.getMetaId();
						}
						else
						{
							text = metaInfo.getValue();
							if (text == null)
								text = "[Unknown]";
							
							// Produces "<label>: <value>", or "<label>: [Unknown]" when the
							// registry entry has no value.
							text = metaInfo.getLabel() + ": " + text;
						}	
						
						int sdkVersion = Build.VERSION.SDK_INT;
					}
					break;
				case Slide:
					
					break;
				default:
					throw new Exception("Unknown: "+type);
			}
			if (text != null)
				ViewBuilder.setText(editText, text);
		}
	}
	
	private static String getCurrentFileText() throws Exception {
		PlayerControls ui = PlayerHolder.getInstance().getUi();
		if (ui == null)
			return "none";
		return ""+ui.nextFile(true).getName();
	}


	/**
	 * The first item must be a text row and items must not be empty, because the event listener
	 * reads the width of panels.get(0)'s EditText. The call builds the views synchronously and
	 * then fills them asynchronously.
	 */
	public void bindInfoPanel(String id, ViewGroup group, float heightOffset,
			String backgroundColor, List<PanelItem> items) throws Exception {
		panels.clear();
		String baseText = getLongestLabel(items);
		// Fallback sizing text, used when getLongestLabel finds neither a file nor a directory
		// item.
		if (baseText == null)
			baseText = "j!jxkjfkdjfkfdfdfddjfkdjfkjd";
	    Point screenSize = ActivityUtil.getScreenSize(MusicActivity.currentInstance);
		String fontParams = "[baseText:"+ViewBuilder.sanitizeId(baseText)+";minSize:1;defaultWidth:"+screenSize.x+";defaultHeight:555]";
		// Each item gets an equal share of the group's height. SongInfoPage's 13 default items get
		// 1/13 ≈ 0.0769 each, so row i starts at yPer i × 0.0769.
		float itemHeight = 1f/items.size();
		
		// Text rows use itemHeight plus heightOffset as height; with heightOffset at -0.005 that is
		// slightly shorter than the spacing.
		float height = itemHeight+heightOffset; 
		// A one-element array so the anonymous listeners can change it. It is shared by every row
		// of this bind, so only the first layout change on any row starts a refresh.
		final boolean _layoutRequested[] = new boolean[]{false};
		int i = 0;
		
		float panelY = 0f;
		for (PanelItem item : items)
		{			
			String baseIdx = "panelType: "+item.getType();
			
			PanelSlot slot = new PanelSlot();
			slot.setItem(item);
			PanelType type = item.getType();
			switch (type)
			{
				case Slide:
					// Slide panels take the full itemHeight with no padding, unlike text rows,
					// which use the offset height.
					addSlidePanel((Activity)getContext(),group,i,0,panelY, itemHeight);
					break;
				case Meta:
				case CurrentFile:
				case CurrentDirectory:
					// The type plus position, for example "Meta_0" or "CurrentFile_10", keeps ids
					// unique within one bind.
					String textId = type+"_"+i;
					String textParams = "enabled=false,fontParams="+fontParams+",backgroundColor="+backgroundColor+",foregroundColor=0xffffffff,id="+textId+",xPer=0,yPer="+panelY+",widthPer=1,heightPer="+height+",type=edittext";
					LayoutElement le = LayoutElement.parse(ViewBuilder.activity, textParams);      
					viewIds.add(textId);
					EditText editText = (EditText)ViewBuilder.buildView(le, group, null, null);
					if (item.isWithBackground())
					{
						InfoPanelBackground background = new InfoPanelBackground(editText);
						editText.setBackground(background);
					}
					if (!layoutFailed)
					{
						editText.addOnLayoutChangeListener(new OnLayoutChangeListener() {
							
							@Override
							public void onLayoutChange(View v, int left, int top, int right,
									int bottom, int oldLeft, int oldTop, int oldRight,
									int oldBottom) {
								try
								{
									layoutChanges++;
									if (!_layoutRequested[0])
									{
										refreshPanelsAsync(panels);
										_layoutRequested[0] = true;
									}
								}
								catch (Throwable t)
								{
									layoutFailed = true;
									com.velvano.util.ErrorReporter.logError(t);
								}
							}
						});
					}				
					
					slot.setEditText(editText);
					break;
				default:
					throw new Exception("Unknown: "+item);
			}
			// Advances for every item, Slide included, so each row keeps its fixed slot.
			panelY+=itemHeight;
			panels.add(slot);
			i++;
		}
		// Width of the first row at the previous event. Starting at -1 makes the first non-error
		// event always refresh.
		final int lastWidth[] = new int[]{-1};
		MusicEventListener listener = new MusicEventListener() {
			
			@Override
			public void onMusicEvent(MusicEvent e) {
				// Only a PlaybackException marks a file; other error events cause no refresh.
				if (e.getEventType() == MusicEvent.EventType.Error)
				{
					if (e.getError() instanceof PlaybackException)
					{
						PlaybackException pe = (PlaybackException)e.getError();						
						errorFile = pe.getFile();
						refreshPanelsAsync(panels);
					}				
				}
				else
				{
					int width = panels.get(0).getEditText().getWidth();
					// A TickUpdate with unchanged width does nothing. Any other media event, or a
					// tick after the width changed (for example on rotation), clears errorFile and
					// refreshes.
					if (e.getMediaPlayerEventType() != MediaPlayerEvent.TickUpdate || width != lastWidth[0])
					{
						errorFile = null;
						updateCount++;
						refreshPanelsAsync(panels);
					}
					
					if (e.getMediaPlayerEventType() == MediaPlayerEvent.TickUpdate)
					{
						clearPanels(panels);
					}
					
					lastWidth[0] = width;
				}
			}
		};
		
		// Built from the screen id so the detach listener unregisters exactly this listener.
		final String listenerId = id+"_info";
		MusicEventBus.addListener(listenerId,listener);
		
		// When the group leaves the window, stops event delivery and removes the built views from
		// ViewBuilder, so a later bind can reuse the same ids.
		group.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
			
			@Override
			public void onViewDetachedFromWindow(View v) {
				try
				{
					MusicEventBus.unregisterListener(listenerId);

					for (String viewId : viewIds)
					{
						ViewBuilder.removeViewById(viewId);
					}
					viewIds.clear();
				}
				catch (Exception e)
				{
					ErrorReporter.report(e);
				}
			}
			
			@Override
			public void onViewAttachedToWindow(View v) {
				
			}
		});				
		
		
		
		// Fills the rows right away instead of waiting for a layout or music event.
		refreshPanelsAsync(panels);
	}
	
	/**
	 * Pairs a PanelItem with its text view; editText stays null for Slide items.
	 */
	public static class PanelSlot
	{
		public EditText getEditText() {
			return editText;
		}

		public void setEditText(EditText editText) {
			this.editText = editText;
		}

		public void setItem(PanelItem item) {
			this.item = item;
		}

		public PanelItem getItem() {
			return item;
		}

		EditText editText;
		PanelItem item;
	}
}
