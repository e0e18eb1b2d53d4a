/*
 * Lists saved playback positions (bookmarks) from a BookmarkSource and lets the user load, delete,
 * overwrite or flag them for auto-overwrite. Selecting a row through playResultFile calls
 * refreshList, which on the UI thread hides the search controls and shows the four bookmark
 * buttons built in onPagingLayout. Static state is shared with other screens: currentPosition
 * marks the bookmark whose playback is active and is shown with a "[Current]" suffix, and
 * currentItem mirrors the selected row. Bookmarks are saved through BookmarkDialog, whose
 * callbacks update currentPosition and reload the screen.
 */
package com.velvano.musicplayer.gui.search;

import android.app.Activity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velvano.util.SafeRunnable;
import com.velvano.util.FileUtils;
import com.velvano.drag.DragListener;
import com.velvano.drag.DragTracker;
import com.velvano.drag.NoOpDragListener;
import com.velvano.drag.TouchEvent;
import com.velvano.drag.ViewBuilder;
import com.velvano.drag.ActivityUtil;
import com.velvano.menu.item.MenuGroup;
import com.velvano.menu.item.MenuItem;
import com.velvano.cache.view.explorer.ItemAction;
import com.velvano.musicplayer.MusicActivity;
import com.velvano.musicplayer.bookmark.BookmarkSource;
import com.velvano.musicplayer.db.DbManager;
import com.velvano.musicplayer.db.model.Bookmark;
import com.velvano.musicplayer.db.model.MusicFile;
import com.velvano.musicplayer.db.model.Play;
import com.velvano.musicplayer.gui.BaseScreen;
import com.velvano.musicplayer.gui.PlayerControls;
import com.velvano.musicplayer.gui.widget.FileBrowser;
import com.velvano.musicplayer.gui.playback.PlaybackNotifier;
import com.velvano.musicplayer.playback.PlayerHolder;
import com.sybelix.util.CollectionUtils;
import com.sybelix.util.Log;
import com.sybelix.util.file.FileEntry;
import com.sybelix.util.file.FileFinder;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class BookmarkSearch extends BaseSearchScreen {
	/**
	 * setCurrentPosition and getCurrentPosition synchronize on this object around currentPosition.
	 */
	static public final Object lock = new Object();
	/**
	 * Database bookmark currently being played; set after loading, saving or overwriting, and
	 * compared by id in isCurrentPosition.
	 */
	static private Bookmark currentPosition = null;
    /**
     * Bookmark-package value of the selected row, written by refreshList and cleared in onDetach.
     */
    private static com.velvano.musicplayer.bookmark.Bookmark currentItem = null;
	/**
	 * True while the result list has a selection; it decides whether the search controls or the
	 * bookmark buttons are shown.
	 */
	boolean hasItems=false;
	/**
	 * Points at the most recently constructed or shown screen.
	 */
	public static BookmarkSearch instance = null;

	public BookmarkSearch() {
		BookmarkSearch.instance = this;
	}

    /**
     * The button's visible flag (kept by ActivityUtil, the button stays shown) doubles as the
     * flag's state; the toggle listener reads it back to decide the new value.
     */
    private void updateAutoOverwrite(View overwriteButton, boolean value) throws Exception {
        // The label shows the flag as ON or OFF after a selection; before that, onPagingLayout
        // sets a plain label.
        ActivityUtil.setText((TextView) overwriteButton, "Auto Overwrite " + (value ? "ON" : "OFF"));
        ActivityUtil.setVisible(overwriteButton, value);
    }

    public static void setCurrentPosition(final Bookmark position) {
		synchronized (lock) {
			currentPosition = position;
		}
	}
    /**
     * Does nothing when either argument is null. Otherwise it writes the play's end position into
     * the given existing bookmark, then marks that bookmark current and reloads the screen if one
     * was given.
     */
    public static void savePosition(Play play, Bookmark autoOverwriteSelection, final BaseScreen screen) throws Exception {
        if (autoOverwriteSelection == null) return;
        if (play == null) return;
        final long ms = play.endMs.intValue();
        BookmarkDialog.saveBookmark(play, null, CollectionUtils.listOf(autoOverwriteSelection), ms, new BookmarkDialog.BookmarkCallback() {
            @Override
            public void onSaved(Bookmark bookmark) {
                setCurrentPosition(bookmark);
                if (screen != null) {
                    screen.reload();
                }
            }
        });
    }

	/**
	 * A newly saved bookmark becomes current only when none is current yet. Unlike savePosition,
	 * screen is reloaded without a null check, so callers must pass one.
	 */
	public static void saveNewPosition(final BaseScreen screen) throws Exception {
        BookmarkDialog.saveWithOptionalName(false, null, true, new BookmarkDialog.BookmarkCallback() {
            @Override
            public void onSaved(Bookmark bookmark) {
                if (BookmarkSearch.getCurrentPosition() == null) {
                    setCurrentPosition(bookmark);
                }
                screen.reload();
            }
        });
    }

	// Forgets the current position once a file from another folder is opened.
	public static void clearIfOtherFolder(File file) throws Exception {
		// Compares the file's parent with the parent of the bookmark's player file; the file is
		// expected to have a parent directory.
		if (currentPosition == null) return;
		if (!file.getParentFile().equals(currentPosition.createPlayer().getParentFile())) {
			clearCurrentPosition();
		}
	}

	/**
	 * Matches by id, so two separately loaded copies of the same row count as equal; null on
	 * either side gives false.
	 */
	static public boolean isCurrentPosition(Bookmark position) {
		Bookmark current = BookmarkSearch.getCurrentPosition();
		if (current == null) return false;
		if (position == null) return false;
		return current.id.equals(position.id);
	}

	/**
	 * Removes the row from the database and returns the same object for convenience.
	 */
	private Bookmark deletePosition(Bookmark position) throws Exception {
		position.delete(DbManager.openDatabase().getDatabase());
		return position;
	}

	/**
	 * Returns the current position under the lock.
	 */
	public static Bookmark getCurrentPosition() {
		synchronized (lock) {
			return currentPosition;
		}
	}
    /**
     * Read without the lock, unlike currentPosition.
     */
    public static com.velvano.musicplayer.bookmark.Bookmark getCurrentItem() {
        return BookmarkSearch.currentItem;
    }

	public static void clearCurrentPosition() {
		setCurrentPosition(null);
	}

	/**
	 * Runs on the UI thread because it changes view visibility and text. It may therefore complete
	 * after the caller returns.
	 */
	private void refreshList() {
		SafeRunnable refreshRunnable = new SafeRunnable() {
			@Override
			protected void execute() throws Exception {
                MenuGroup group = resultTree.getMainView();
				// The local value is copied into the field so that both visibility calls and other
				// methods see the same result.
				boolean hasItems = !CollectionUtils.isEmpty(group.getSelectedItems());
				BookmarkSearch.this.hasItems = hasItems;
                String[] searchFields = {"searchAllButton", "searchBox", "searchMusicButton", "searchPathButton", "prevSearchResults", "moreSearchResults"};
				// The two button sets are mutually exclusive: search controls show with no
				// selection and bookmark buttons show with one.
				ViewBuilder.setVisibleAll(!BookmarkSearch.this.hasItems, searchFields);
                String[] bookmarkFields = {"loadSavedPosition", "deleteSavedPosition", "overwriteSavedPosition", "autoOverwriteSavedPosition"};
				ViewBuilder.setVisibleAll(BookmarkSearch.this.hasItems, bookmarkFields);
                com.velvano.musicplayer.bookmark.Bookmark item = getSelectedItem();
				if (item != null) {
                    // store() yields the database model, whose autoOverwrite flag sets the toggle
                    // label and its visible-flag state.
                    Bookmark bookmark = item.store();
					View autoOverwriteText = ViewBuilder.findView("autoOverwriteSavedPosition");
					updateAutoOverwrite(autoOverwriteText, bookmark.autoOverwrite.booleanValue());
				}
                // Cleared to null when nothing is selected, so getCurrentItem reflects the
                // live selection.
                currentItem = item;
				MusicActivity.currentScreen.handleState(null);
				((View) ViewBuilder.findView(group.getParentName()).getParent()).invalidate();
			}
		};
		MusicActivity.currentInstance.runOnUiThread(refreshRunnable);
	}

	/**
	 * Takes the first element the selection set yields, so with several selected rows the set's
	 * iteration order decides which one is used.
	 */
	private com.velvano.musicplayer.bookmark.Bookmark getSelectedItem() {
		Set<MenuItem> selection = resultTree.getMainView().getSelectedItems();
		if (CollectionUtils.isEmpty(selection)) {
			return null;
		}
        MenuItem firstItem = selection.iterator().next();
		return (com.velvano.musicplayer.bookmark.Bookmark) firstItem.getValue();
	}

	/**
	 * Same choice as getSelectedItem but through a copied list, and converted to the database
	 * model; returns null on an empty selection.
	 */
	private Bookmark getSelectedPosition() throws Exception {
		List<MenuItem> selectedItems = getSelectedItems();
		if (CollectionUtils.isEmpty(selectedItems)) return null;
        MenuItem item = selectedItems.get(0);
		return ((com.velvano.musicplayer.bookmark.Bookmark)item.getValue()).store();
	}
    /**
     * Requires a non-empty selection, because get(0) throws otherwise. The bookmark's millisecond
     * position is carried in the "ms" extra.
     */
    private PositionFile buildPositionFile() {
        List<MenuItem> selectedItems = getSelectedItems();
        MenuItem item = selectedItems.get(0);
        com.velvano.musicplayer.bookmark.Bookmark value = (com.velvano.musicplayer.bookmark.Bookmark) item.getValue();
        PositionFile ret = new PositionFile(value);
		ret.putExtra("ms", value.getMs());
		return ret;
	}

	@Override
	protected FileBrowser createResultTree(File folder, Map<File, List<File>> resolvedSelections, Map<File, Comparator<File>> fileComparators, ItemAction folderAction) throws Exception {
		FileBrowser ui = new FileBrowser(folder, resolvedSelections, fileComparators, true, folderAction) {
			@Override
			protected SpannableString applyStyle(FileEntry entry, File file, SpannableString name, int selectionBegin, int selectionEnd) throws Exception {
				Bookmark bookmark = new Bookmark();
                // The entry timestamp is used as the bookmark key, so a row with no matching
                // database record throws instead of rendering.
                if (!bookmark.exists(DbManager.openDatabase(), entry.getTimestamp())) {
					throw new Exception("Not found: " + entry.getTimestamp());
				}
                MusicFile musicFile = new MusicFile();
				// A missing music file is only logged; a null musicFile makes both format helpers
				// return empty strings.
				if (!musicFile.exists(DbManager.openDatabase(), bookmark.musicFileId)) {
					Log.error("Not found: " + bookmark.musicFileId);
					musicFile = null;
				}
                String progress = HistorySearch.formatProgress(bookmark.positionMs, musicFile);
				String message = "\n" + progress + "\u2014" + HistorySearch.formatMinutes(bookmark.positionMs, musicFile);
				SpannableString append = new SpannableString(message);
				SpannableString formatted;
                append.setSpan(HistorySearch.highlightSpan, 0, append.length(), 0);
				CharSequence head = name;
				if (BookmarkSearch.isCurrentPosition(bookmark)) {
					head = TextUtils.concat(new SpannableString(name), " [Current]");
				}
				CharSequence result;
				// Selected rows also show the file name in brackets on its own line, and the whole
				// addition is highlighted.
				if (entry.getSelection().isSelected()) {
					formatted = new SpannableString("\n[" + file.getName() + "]" + message);
					formatted.setSpan(HistorySearch.highlightSpan, 0, formatted.length(), 0);
					result = TextUtils.concat(head, formatted);
				} else {
					result = TextUtils.concat(head, append);
				}
				return new SpannableString(result);
			}
		};
		return ui;
	}

	@Override
	protected void onResultTreeReady(FileBrowser ui) {
		// The bookmark display mode is applied once the tree exists.
		ui.setMode(getResultStyle(), true, true);
	}

	@Override
	protected void playResultFile(PositionFile entry, MenuItem selectedItem) throws Exception {
        MenuGroup group = resultTree.getMainView();
		Boolean deleted = (Boolean) selectedItem.getExtras().get("deleted");
		if (deleted == Boolean.TRUE) return;
		group.toggleItem(true, selectedItem);
		refreshList();
	}

	@Override
	protected void onPagingLayout(final String rootKey, float pieceWidth) throws Exception {
		DragListener loadListener = new DragListener() {
			@Override
			public void onDragStateChanged(View view, String action, MenuItem item, TouchEvent event, DragTracker drag) throws Exception {
				// ACTION_UP is the touch release; all button listeners here act only on it.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					BookmarkSearch.this.loadSelectedPosition();
				}
			}
			@Override
			public void onDragMoved(View view, String action, TouchEvent event, DragTracker drag) {
			}
		};
        DragListener deleteListener = createDeleteListener();
		DragListener updateListener = new DragListener() {
			@Override
			public void onDragStateChanged(View view, String action, MenuItem item, TouchEvent event, DragTracker drag) throws Exception {
				if (event.getAction() == MotionEvent.ACTION_UP) {
                    List<MenuItem> selection = getSelectedItems();
					if (CollectionUtils.isEmpty(selection)) {
						ActivityUtil.showMessage(MusicActivity.currentInstance, "Note", "No selected position");
						return;
					}
                    boolean createdNew = false;
                    // Overwriting needs a play to take the end position from; with no current play
                    // a pending one is created, and the user is told when that fails too.
                    Play session = DbManager.openDatabase().getCurrentPlay();
					if (session == null) {
                        session = BookmarkDialog.createPendingPlay();
						if (session == null) {
							ActivityUtil.showMessage(MusicActivity.currentInstance, "Note", "No music playing to save.");
							return;
						} else {
							createdNew = true;
						}
					}
					// Writes the play's end position into the selected bookmark; the callback
					// marks it current and reloads.
					BookmarkSearch.savePosition(session, BookmarkSearch.this.getSelectedPosition(), BookmarkSearch.this);
					if (createdNew) {
						// A play created here is persisted only after the bookmark save has been
						// requested.
						session.update(DbManager.openDatabase().getDatabase());
					}
					BookmarkSearch.this.reload();
				}
			}
			@Override
			public void onDragMoved(View view, String action, TouchEvent event, DragTracker drag) {
			}
		};
		DragListener overwriteToggleListener = new DragListener() {
			@Override
			public void onDragStateChanged(View view, String action, MenuItem item, TouchEvent event, DragTracker drag) throws Exception {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// The new flag is the inverse of the view's tracked visible flag, which
					// updateAutoOverwrite then sets to match.
					boolean visible = !ActivityUtil.isVisible(view);
					BookmarkSearch.this.updateAutoOverwrite(view, visible);
                    // Assumes a selection exists, as the button is shown only while one does.
                    Bookmark bookmark = BookmarkSearch.this.getSelectedPosition();
					bookmark.autoOverwrite = visible;
					bookmark.update(DbManager.openDatabase().getDatabase());
                    // Replaces the shared current copy when the same bookmark was edited, so later
                    // reads see the new autoOverwrite value.
                    if (currentPosition != null && Objects.equals(currentPosition.id, bookmark.id)) {
						setCurrentPosition(bookmark);
					}
				}
			}
			@Override
			public void onDragMoved(View view, String action, TouchEvent event, DragTracker drag) {
			}
		};
        String loadExpr = "id=loadSavedPosition,xPer=0,y=0,widthPer=" + pieceWidth + ",heightPer=1,text=Load,type=button";
        View load = ViewBuilder.buildView(loadExpr, rootKey, loadListener);
        String deleteExpr = "id=deleteSavedPosition,xPer=" + pieceWidth + ",y=0,widthPer=" + pieceWidth + ",heightPer=1,text=Delete,type=button";
        View delete = ViewBuilder.buildView(deleteExpr, rootKey, deleteListener);
        String updateExpr = "id=overwriteSavedPosition,xPer=" + (2f*pieceWidth) + ",y=0,widthPer=" + pieceWidth + ",heightPer=1,text=Overwrite,type=button";
        View update = ViewBuilder.buildView(updateExpr, rootKey, updateListener);
        String autoOverwriteExpr = "id=autoOverwriteSavedPosition,xPer=" + (3f * pieceWidth) + ",y=0,widthPer=" + pieceWidth + ",heightPer=1,type=button";
        View autoOverwrite = ViewBuilder.buildView(autoOverwriteExpr, rootKey, overwriteToggleListener);
		((TextView) autoOverwrite).setText("Auto\nOverwrite");
		// Sets the tracked flag to true while the setVisibility calls below hide all four buttons
		// until a row is selected.
		ActivityUtil.setVisible(autoOverwrite, true);
		load.setVisibility(View.INVISIBLE);
		delete.setVisibility(View.INVISIBLE);
		update.setVisibility(View.INVISIBLE);
		autoOverwrite.setVisibility(View.INVISIBLE);
	}

    /**
     * On release, it asks for confirmation using the bookmark's name, falling back to its player
     * file's name. After a confirmed delete, the row stays listed, is relabelled "[Deleted]" plus
     * the name cut to 25 characters, is marked deleted so taps are ignored, and the selection is
     * cleared.
     */
    private DragListener createDeleteListener() {
        return new DragListener() {
            @Override
            public void onDragStateChanged(final View view, String action, MenuItem item, final TouchEvent event, DragTracker drag) throws Exception {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    MenuItem selectedItem = getSelectedItems().get(0);
                    Bookmark position = BookmarkSearch.this.getSelectedPosition();
                    String menuItemName = position.createPlayer().getName();
                    Button button = selectedItem.getButton();
                    if (position.name != null) {
                        menuItemName = position.name;
                    }
                    final String name = menuItemName;
                    ActivityUtil.ConfirmListener confirmCallback = new ActivityUtil.ConfirmListener() {
                        @Override
                        public void onConfirm(boolean confirmed) throws Exception {
                            if (!confirmed) return;
                            BookmarkSearch.this.deletePosition(position);
                            String truncated = FileUtils.truncate(name, 25, true);
                            ActivityUtil.setText(button, "[Deleted] " + truncated);
                            selectedItem.getExtras().put("deleted", Boolean.TRUE);
                            resultTree.getMainView().clearSelection();
                            BookmarkSearch.this.refreshList();
                        }
                    };
                    ActivityUtil.showConfirm(MusicActivity.currentInstance, "Delete?", "Do you want to delete " + name, "Delete", "No", confirmCallback);
                }
            }

            @Override
            public void onDragMoved(View view, String action, TouchEvent event, DragTracker drag) {

            }
        };
    }

	@Override
	protected void bindSearchView(Activity searchActivity, Object contextView) throws Exception {
		// The empty-result notice stays off during this first name search; onSearchComplete turns
		// it back on.
		showNoticeOnEmpty = false;
        startSearch(SearchMode.Names);
	}

	@Override
	protected void onDetach() {
		// The selection mirror is dropped when the screen is detached.
		BookmarkSearch.currentItem = null;
	}
	@Override
	protected void onShown() {
		// Showing the screen resets the search flags, re-registers it as instance and reloads the
		// list.
		suppressFocusSearch = false;
		hasRemoteEntries = false;
		instance = this;
		reload();
	}

	@Override
	protected FileFinder createFileSource() throws Exception {
        // Bookmarks are loaded into the source before the screen searches it.
        BookmarkSource source = new BookmarkSource();
		source.loadBookmark();
		return source;
	}
	@Override
	protected Map buildFolderMap() {
		return null;
	}
	@Override
	public String getSearchTitle() {
		return "Bookmark Search";
	}
	@Override
	public String getSearchPathLabel() {
		return "Save Bookmark";
	}

	@Override
	protected String getBackgroundColor() {
		return "0xff331111";
	}

	@Override
	protected void onSearchComplete() {
		showNoticeOnEmpty = true;
	}

	@Override
	protected DragListener createPathsListener() {
		// Saving needs either a current play or a file the player would play next; otherwise the
		// user gets a note and nothing is saved.
		return new NoOpDragListener() {
			@Override
			public void onDragStateChanged(View view, String action, MenuItem item, TouchEvent event, DragTracker drag) throws Exception {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Play session = DbManager.openDatabase().getCurrentPlay();
					if (session == null) {
                        PlayerControls ui = PlayerHolder.getInstance().getUi();
						if (ui == null || ui.nextFile(false) == null) {
							ActivityUtil.showMessage(MusicActivity.currentInstance, "Note", "There is no position to save.");
							return;
						}
					}
					saveBookmark();
				}
			}
		};
	}

	public void saveBookmark() throws Exception {
		saveNewPosition(this);
	}

	@Override
	protected FileBrowser.Mode getResultStyle() {
		return FileBrowser.Mode.Bookmarks;
	}

	/**
	 * currentPosition is null while playback rewinds and the file opens. It is set to the loaded
	 * bookmark only after openFile returns. buildPositionFile and getSelectedPosition both need a
	 * selected row.
	 */
	public void loadSelectedPosition() throws Exception {
		setCurrentPosition(null);
		PlaybackNotifier.rewindPlayback(false);
		buildPositionFile();
		hasRemoteEntries = true;
        Bookmark position = getSelectedPosition();
		position.exists(DbManager.openDatabase(), position.id);
        PositionFile file = position.createPlayer();
		MusicActivity.currentInstance.openFile(this, file);
		this.setCurrentPosition(position);
	}

	/**
	 * Returns a new list, so callers may index into it without touching the group's own set.
	 */
	public List<MenuItem> getSelectedItems() {
        MenuGroup group = resultTree.getMainView();
		return new ArrayList<MenuItem>(group.getSelectedItems());
	}
}
