/*
 * Screen listing details of the playing song. onAttach creates a parent menu item, then
 * addInfoView builds a container and binds an InfoPanel to it. The rows are either the configured
 * panelItems or the defaults: one Meta row per default key, then the file, directory and slide
 * rows. setPanelItems and setBackgroundColor take effect only if called before attach, and
 * PerformanceTimer brackets both steps.
 */
package com.velvano.musicplayer.gui.search;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.view.ViewGroup;

import com.velvano.drag.ViewBuilder;
import com.velvano.menu.item.MenuGroup;
import com.velvano.musicplayer.playback.MusicEvent;
import com.velvano.musicplayer.gui.BaseScreen;
import com.velvano.musicplayer.gui.theme.MenuItemFactory;
import com.sybelix.util.CollectionUtils;
import com.velvano.util.PerformanceTimer;

import java.util.ArrayList;
import java.util.List;

public class SongInfoPage extends BaseScreen {
	/**
	 * Passed unchanged as the backgroundColor of every text row; the default has zero alpha.
	 */
	private String backgroundColor = "0x00000000";
	private MenuGroup basicInfoView;

	List<Integer> metaIds = new ArrayList<Integer>();
	
	@Override
	protected void onAttach(Activity activity, Object param) throws Exception {
		
		// Starts from the defaults on every attach, so attaching the same page again lists each
		// field once.
		metaIds = new ArrayList<Integer>(defaultMetaIds);
		
		PerformanceTimer.start("info1");
		// param must be the String id of the parent view.
		String baseId = (String)param;

		// Same value as 0xff666666, an opaque dark grey.
		int fontColor =-10066330;
		float yPer = 0f;
		float heightPer = 1f;
		String heightOverride = null;
		
		
		int color = 0x99ff0000;

		basicInfoView = MenuItemFactory.createMenuItem(baseId,"basic_info_parent",fontColor, color,true, yPer, heightPer, heightOverride, 1);
		PerformanceTimer.getTotalTime("info1");
		
		PerformanceTimer.start("info2");
		addInfoView(activity, baseId,5,0,1);
		PerformanceTimer.getTotalTime("info2");
	}
	/**
	 * Creates the fullMusicInfo container under baseId. The InfoPanel itself is not added to the
	 * view tree; its rows go into this container. With y=0, height=1 and padding 5 the spec reads
	 * "yPer=0.0,widthPer=1,heightPer=1.0,margins=5".
	 */
	private void addInfoView(Activity activity, String baseId, int padding, float y, float height) throws Exception {
		ViewGroup basicInfo = (ViewGroup)ViewBuilder.buildViewById(String.format(
				"id=fullMusicInfo,backgroundColor=0x00000000,"
				+ "xPer=0,yPer="+y+",widthPer=1,heightPer="+height+",margins=%d,type=ViewGroup", padding), baseId);
		InfoPanel infoPanel = new InfoPanel(activity);

		List<PanelItem> panelItems = new ArrayList<PanelItem>();
		// A list set through setPanelItems is the whole row list, and metaIds are not used.
		List<PanelItem> extraItems = this.panelItems;
		// Without configured items, show the metadata fields followed by the file, directory and slide panels
		if (extraItems == null)
		{
			for (Integer metaId : metaIds)
			{
				panelItems.add(PanelItem.createMeta(metaId));
			}

			extraItems = CollectionUtils.listOf(PanelItem.createType(PanelType.CurrentFile),
												PanelItem.createType(PanelType.CurrentDirectory),
												PanelItem.createType(PanelType.Slide));

		}
		// Meta rows come first, so the default layout has 10 metadata rows followed by file,
		// directory and slide, 13 rows in total.
		panelItems.addAll(extraItems);
		
		infoPanel.bindInfoPanel(baseId,basicInfo, -.005f, backgroundColor, panelItems);
	}
	
	/**
	 * Ten keys, in display order. The list is static, and onAttach copies it, so changes to
	 * metaIds leave it untouched.
	 */
	static List<Integer> defaultMetaIds = new ArrayList<Integer>();
	static {
		defaultMetaIds.add(MediaMetadataRetriever.METADATA_KEY_TITLE);
		defaultMetaIds.add(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		defaultMetaIds.add(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		defaultMetaIds.add(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		defaultMetaIds.add(MediaMetadataRetriever.METADATA_KEY_GENRE);
		defaultMetaIds.add(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
		defaultMetaIds.add(MediaMetadataRetriever.METADATA_KEY_DATE);
		defaultMetaIds.add(MediaMetadataRetriever.METADATA_KEY_DURATION);
		defaultMetaIds.add(MediaMetadataRetriever.METADATA_KEY_LOCATION);
		defaultMetaIds.add(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS);		
	}


	@Override
	public void onMusicEvent(MusicEvent e) {
		
	}
	@Override
	protected void onDetach() {
		
	}

	/**
	 * Null means use the defaults; set through setPanelItems before the page is attached.
	 */
	List<PanelItem> panelItems = null;

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	
	public void setPanelItems( List<PanelItem> panelItems)
	{
		this.panelItems = panelItems;
	}


}
