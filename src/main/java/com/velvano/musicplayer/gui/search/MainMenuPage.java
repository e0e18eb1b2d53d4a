/*
 * Main menu screen. On attach it creates a menu group through MenuItemFactory and fills it with
 * six NewScreenAction entries, each opening another screen class, then attaches the group to
 * MusicActivity. It ignores music events and does nothing on detach.
 */
package com.velvano.musicplayer.gui.search;

import android.app.Activity;
import android.view.ViewGroup;

import com.velvano.drag.ViewBuilder;
import com.velvano.menu.item.MenuGroup;
import com.velvano.musicplayer.MusicActivity;
import com.velvano.musicplayer.playback.MusicEvent;
import com.velvano.musicplayer.playback.PlaybackController;
import com.velvano.musicplayer.playback.PlayerHolder;
import com.velvano.musicplayer.gui.BaseScreen;
import com.velvano.musicplayer.gui.navigation.NewScreenAction;
import com.velvano.musicplayer.gui.theme.MenuItemFactory;
import com.sybelix.util.CollectionUtils;

import java.util.List;

public class MainMenuPage extends BaseScreen {
	/**
	 * The activity given to the constructor, passed to every action, as opposed to the activity
	 * given to onAttach.
	 */
	private final MusicActivity activity;
 
	public MainMenuPage(MusicActivity activity) {
		this.activity = activity;
	}
	

	@Override
	protected void onAttach(Activity activity, Object param) throws Exception {
		// param must be the String id of the parent view.
		String id = (String)param;
		PlaybackController controller = PlayerHolder.getInstance().getController();
		int padding = 5;
		
		// Each entry pairs a label with the screen class it opens; for example, "Search" opens
		// BookmarkListPage.
		List<NewScreenAction> actions = CollectionUtils.listOf(
				new NewScreenAction("Basic Controls","Basic Controls", this.activity, PlaybackControlsScreen.class),
				new NewScreenAction("File Browser","File Browser", this.activity, FileBrowserScreen.class),
				new NewScreenAction("Search","Search", this.activity, BookmarkListPage.class),
				new NewScreenAction("History","History", this.activity, HistorySearch.class),
				new NewScreenAction("Bookmarks","Bookmarks", this.activity, BookmarkSearch.class),
				new NewScreenAction("Song Information","Song Information", this.activity, SongInfoPage.class)
		);
		
		String heightSpec;
		// With six actions this is 6 × 0.6, which in double is 3.5999999999999996. The cast to
		// float prints it as 3.6, giving "[.33% ; 3.6i ; .92%]".
		double heightPer = actions.size()*.6;
		heightSpec = "[.33% ; "+((float)heightPer)+"i ; .92%]";
		
		MenuGroup group = MenuItemFactory.createMenuItem(id,"mainMenu",-10066330,null,false,0, 
				null, heightSpec, padding);
		group.setItems(actions);
		
		// Found by the "mainMenu" id given to createMenuItem, so this must run after the group is
		// created.
		ViewGroup menuGroup = (ViewGroup)ViewBuilder.findView("mainMenu");
		
		MusicActivity.attachToGroup(menuGroup);
	}

	
	@Override
	public void onMusicEvent(MusicEvent e) {
		
	}
	
	@Override
	protected void onDetach() {
		
	}
}
