/*
 * Builds a search screen: a top bar with a text box and mode buttons, a results area below it, and
 * file searches whose matches are shown a page of up to 100 files at a time. startSearch makes a
 * fresh finder and clears the paging history, then hands it to runSearch. runSearch disables the
 * controls, scans with a filter built for the chosen mode, collects the page, and builds a
 * FileBrowser for it on the UI thread. pathHistory keeps the first file of each page shown: Prev
 * Results pops it to go back, and More Results reruns the same finder from where it stopped.
 * Subclasses supply the file source, the folder map and the completion hook.
 */
package com.velvano.musicplayer.gui.search;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.sybelix.util.BackgroundTask;
import com.sybelix.util.CollectionUtils;
import com.sybelix.util.ErrorReporter;
import com.sybelix.util.Log;
import com.sybelix.util.StringUtils;
import com.sybelix.util.file.EntryList;
import com.sybelix.util.file.FileEntry;
import com.sybelix.util.file.FileFinder;
import com.sybelix.util.file.FileMatcher;
import com.sybelix.util.file.FilterEntry;
import com.sybelix.util.file.ScanEvent;
import com.sybelix.util.file.ScanListener;
import com.velvano.musicplayer.MusicActivity;
import com.velvano.musicplayer.bookmark.Bookmark;
import com.velvano.musicplayer.playback.MusicEvent;
import com.velvano.musicplayer.gui.BaseScreen;
import com.velvano.musicplayer.gui.widget.FileBrowser;
import com.velvano.musicplayer.gui.playback.TrackManager;
import com.velvano.musicplayer.history.HistoryFile;
import com.velvano.musicplayer.history.MusicPlayFile;
import com.velvano.util.SafeRunnable;
import com.velvano.audio.AudioFocusHelper;
import com.velvano.drag.ActivityUtil;
import com.velvano.drag.DragListener;
import com.velvano.drag.DragTracker;
import com.velvano.drag.NoOpDragListener;
import com.velvano.drag.TouchEvent;
import com.velvano.drag.ViewBuilder;
import com.velvano.cache.view.explorer.ItemAction;
import com.velvano.menu.item.MenuGroup;
import com.velvano.menu.item.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses must supply bindSearchView, createFileSource, buildFolderMap and onSearchComplete.
 * The DragListener methods are empty here; the buttons use their own listeners.
 */
public abstract class BaseSearchScreen
	extends BaseScreen
	implements DragListener {

	/**
	 * Static, so it is shared by every instance. It is bumped on each result render so each
	 * container gets a new id, for example "searchFileParent_3" on the third render.
	 */
	static int searchParentIndex = 0;

	/**
	 * The finder used by the last search. More Results and goBack reuse it so the scan continues
	 * from its current position instead of restarting.
	 */
	private FileFinder fileSource;

	public enum SearchMode { Names, Paths, All };

	/**
	 * searchX and searchParentId are saved by addSearchButtons so that refreshSearchButtons and
	 * onSearchBoxFocused can rebuild buttons in the same slot.
	 */
	float searchX;
	String searchParentId;

	/**
	 * Set only when a 101st entry was seen and the scan was not stopped. It decides whether More
	 * Results is enabled.
	 */
	private boolean hasMoreResults = false;
	protected FileBrowser resultTree;
	protected boolean showNoticeOnEmpty = true;

	/**
	 * Each button takes a quarter of the parent width. With a start of .45, the first button spans
	 * .45–.70 and the second .70–.95; the paging buttons reuse these two slots.
	 */
	float buttonWidthPer = 0.25f;

	/**
	 * These ids are disabled together while a search runs and re-enabled by restoreSearchBox.
	 */
	List<String> searchButtonIds = CollectionUtils.listOf("searchMusicButton",
		"searchPathButton", "searchBox", "moreSearchResults");

	/**
	 * Becomes true once a result whose menu value is not a Bookmark is played. keepsViewOnHide
	 * returns it.
	 */
	boolean hasRemoteEntries = false;
	/**
	 * The first file of the first page since the last startSearch, which is the only place that
	 * clears it. Later pages pass it to filter.setRoot unless keepRoot is set.
	 */
	File firstResultFile = null;
	/**
	 * Null until the first search runs; the keyboard Done action then falls back to Names.
	 */
	SearchMode currentMode = null;


	/**
	 * Holds the first file of every page shown, in order. A size of 1 means the first page is
	 * showing.
	 */
	List<File> pathHistory = new ArrayList<File>();

	/**
	 * Once keepsViewOnHide sets this, focusing the box no longer calls onSearchBoxFocused; a click
	 * still does.
	 */
	boolean suppressFocusSearch = false;

	@Override
	protected boolean keepsViewOnHide() {
		suppressFocusSearch = true;
		return hasRemoteEntries;
	}

	@Override
	public void onDragMoved(View view, String path, TouchEvent e, DragTracker tracker) {
	}

	@Override
	public void onDragStateChanged(View view, String path, MenuItem item, TouchEvent e, DragTracker tracker) {
	}

	/**
	 * Called last in onAttach, after searchTop, searchBox and searchResults exist, so subclasses
	 * can look them up by id.
	 */
	protected abstract void bindSearchView(Activity activity, Object config) throws Exception;

	/**
	 * config must be the parent view id as a String, since it is cast directly. The order matters:
	 * the top bar comes first, then the box inside it, then the buttons beside the box, then the
	 * results area placed under the bar.
	 */
	@Override
	protected void onAttach(Activity activity, final Object config) throws Exception {
		String topParams = "id=" + "searchTop"
			+ ",backgroundColor=" + "0xff664444"
			+ ",x=0,y=0,widthPer=1"
			+ ",heightMulti=%s"
			+ ",margins=%d"
			+ ",type=ViewGroup";

		final String parentId = (String) config;

		// Fills the %s and %d slots of topParams with the height spec and a margin of 2.
		String resolvedParams = String.format(topParams, "[30 ; .45i ; 200]", 2);
		ViewBuilder.buildViewById(resolvedParams, parentId);

		// The box takes the left 45% of the bar, which is why the buttons are added starting at
		// .45.
		final EditText searchBox = (EditText)ViewBuilder.buildViewById("id=searchBox,type=edittext"
			+ "," +
			"x=0,y=0,widthPer=" + 0.45f + ",heightPer=1"
			, "searchTop");

		searchBox.setSingleLine();


		DragListener musicListener = new DragListener() {
			@Override
			public void onDragStateChanged(View view, String s, MenuItem menuItem, TouchEvent touchEvent, DragTracker dragTracker) throws Exception {
				// ACTION_UP is the release, so the search fires when the touch ends
				// rather than when it starts.
				if (touchEvent.getAction() == MotionEvent.ACTION_UP) {
					startSearch(SearchMode.All);
				}
			}

			@Override
			public void onDragMoved(View view, String path, TouchEvent e, DragTracker tracker) {
			}
		};

		addSearchButtons(.45f, "searchTop");

		searchBox.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// The search runs in a BackgroundTask so the scan stays off the UI thread. Errors
				// from starting the task are reported rather than thrown. Returning false leaves
				// the action unconsumed.
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					try {
						new BackgroundTask() {
							@Override
							protected void execute() throws Exception {
								SearchMode searchType = currentMode == null ? SearchMode.Names : currentMode;
								startSearch(searchType);
							}
						}.start();
					} catch (Throwable e) {
						ErrorReporter.report(e);
					}
				}
				return false;
			}
		});

		// Uses the height ViewBuilder recorded for the last view it built as the y offset, so the
		// results start below the top bar.
		int top = (int) ViewBuilder.lastHeight;
		int responseTextMargins = 2;


		// The results group fills the remaining height, with a margin of 2 on the left, right and
		// bottom.
		String resultParams = String.format("id=searchResults"
				+ ",backgroundColor=" + this.getBackgroundColor()
				+ ",x=0,y=" + top
				+ ",widthPer=1"
				+ ",heightRemainingPer=1"
				+ ",leftMargin=%d"
				+ ",rightMargin=%d"
				+ ",bottomMargin=%d"
				+ ",type=ViewGroup",
				responseTextMargins, // left
				responseTextMargins, // right
				responseTextMargins  // bottom
				);
		ViewBuilder.buildViewById(resultParams, (String) config);

		// Focus and click both lead to onSearchBoxFocused, which rebuilds the mode buttons only if
		// paging has replaced them.
		searchBox.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(v == searchBox && hasFocus && ! suppressFocusSearch) {
					try {
						onSearchBoxFocused();
					} catch (Exception e) {
						ErrorReporter.report(e);
					}
				}
			}
		});
		searchBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					onSearchBoxFocused();
				} catch (Exception e) {
					ErrorReporter.report(e);
				}
			}
		});

		bindSearchView(activity, config);
	}

	@Override
	protected void onDetach() {
	}

	/**
	 * Starts a fresh search. It duplicates the source so that walking the copy leaves the
	 * prototype unmoved. It also resets the first result and the history, so paging restarts from
	 * page one.
	 */
	public void startSearch(SearchMode searchType) throws Exception {

		firstResultFile = null;

		FileFinder searchRoot = createFileSource();
		FileFinder fileFinder = searchRoot.duplicate();

		// reset search state from previous search
		fileFinder.goToBase(null);

		pathHistory.clear();
		runSearch(searchType, fileFinder, false);
	}

	/**
	 * Stores the finder and mode so that later reruns reuse them. It then disables the controls,
	 * clears the old results, hides the keyboard and reads the trimmed query. Any failure
	 * re-enables the controls and is rethrown; the paging labels are refreshed either way.
	 */
	public void runSearch(SearchMode searchType, FileFinder finder, boolean keepRoot) throws Exception {
		fileSource = finder;
		currentMode = searchType;
		ViewBuilder.setEnabledAll(searchButtonIds, false, true);

		// A one-element array so the anonymous listener can update the time of its last progress
		// update.
		long[] lastUpdate = new long[] { 0 };

		String parentId = "searchResults";
		ViewBuilder.removeChildrenAsync(parentId);

		hideKeyboard(MusicActivity.currentInstance, "searchBox");

		final TextView searchBox = (TextView)ViewBuilder.findView("searchBox");
		FileMatcher filter;
		final String query = ("" + searchBox.getText()).trim();

		try {
			long startTime = System.currentTimeMillis();

			// shows search progress in the search box
			ScanListener scanListener = new ScanListener() {
				@Override
				protected void onEvent(int fileCount, ScanEvent event, FileEntry fileEntry, File baseFile) throws Exception {
					long time = System.currentTimeMillis();
					// Throttles the progress text: nothing in the first 250 ms, then at most one
					// update per 500 ms. With events at start+300, +600 and +900, the text updates
					// at 300 (the last update is 0) and at 900 (800 < 900), but not at 600.
					if(time - startTime > 250 && lastUpdate[0] + 500 < time) {
						ActivityUtil.setText(searchBox, "Searching... " + fileCount);
						lastUpdate[0] = time;
					}
					// On Finish, the box shows the query again and the buttons are re-enabled.
					if(event == ScanEvent.Finish) {
						restoreSearchBox(searchBox, query);
					}
				}
			};

			FilterEntry filterEntry;
			// Names copies the shared extension filter before changing it, so that filter is not
			// altered. All adds a metadata matcher, and Paths uses the parsed query as is. Every
			// mode asks for 101 entries: one more than a page, so the extra one shows that more
			// results exist.
			switch (searchType) {
				case Names:
					filter = TrackManager.getExtensionFilter().copy();
					filter.setText(query);
					filter.setIgnoreCase(true);
					filterEntry = new FilterEntry(filter, 101);
					break;
				case All:
					filter = FilterEntry.parseFilter(query, false);
					FileMetadataMatcher fileMetadataMatcher = new FileMetadataMatcher();
					filter.setMatchRule(fileMetadataMatcher);
					filterEntry = new FilterEntry(filter, 101);
					break;
				case Paths:
					// in paths mode, don't do any special path
					// checking. Just use filter as is.
					filter = FilterEntry.parseFilter(query, false);
					filterEntry = new FilterEntry(filter, 101);
					break;
				default:
					throw new Exception("Not implemented");
			}

			filter = filterEntry.getFilter();
			// More Results passes the first file of the search's first page as the root, where the
			// walk stops once it comes round again; a new search passes none. When going back,
			// keepRoot is true, so the position set by navigate in goBack is kept.
			if(! keepRoot) {
				filter.setRoot(firstResultFile);
			}

			// find may set this flag when the scan is stopped; a stopped search then shows no More
			// Results.
			boolean[] stopRef = new boolean[] { false };

			boolean truncateAt100Results = false;
			EntryList entryList = fileSource.find(filterEntry, scanListener, true, stopRef);

			List<File> fileList = new ArrayList<File>();

			int index = 0;

			// Index 0 records the page's first file in the history. With 101 entries, 100 are
			// shown and the flag is set; with exactly 100, all are shown and no More Results
			// appears.
			for (FileEntry fileEntry : entryList.getEntries()) {
				File file = fileEntry.getFile();
				if(firstResultFile == null) {
					firstResultFile = file;
				}

				if(index == 0) {
					addToPathHistory(file);
				}

				// the 101st result is not shown, it only marks that more results exist
				if(index == 100) {
					truncateAt100Results = true;
				} else {
					fileList.add(file);
				}
				index++;
			}

			// don't show more button for a stopped search
			if(stopRef[0]) {
				truncateAt100Results = false;
			}

			// Only when more results exist are the mode buttons swapped for Prev/More paging
			// buttons in the same slot.
			if(truncateAt100Results) {
				hasMoreResults = true;
				refreshSearchButtons();
			} else {
				hasMoreResults = false;
			}

			// All results go under one "/" folder key, with a null comparator for that key.
			File rootFile = new File("/");

			Map<File, List<File>> folderMap = new HashMap<File, List<File>>();
			folderMap.put(rootFile, fileList);

			// On a pick, this unwraps a MusicPlayFile to its absolute file and plays it from a
			// start time. For a HistoryFile it resumes at the stored end unless that end is within
			// 7.5 s of the metadata duration. A duration of 180000 ms with an end of 175000 gives
			// a diff of 5000, so play starts at 0. An end of 60000 gives a diff of 120000, so play
			// starts at 60000.
			ItemAction itemAction = new ItemAction() {

				@Override
				public void perform(com.velvano.cache.view.explorer.FileBrowser fileExplorer, File file, MenuItem item, Button clickedButton)
					throws Exception {

					if(file instanceof MusicPlayFile) {
						MusicPlayFile mpf = (MusicPlayFile) file;
						file = mpf.getAbsoluteFile();
					}

					PositionFile pf;

					if( ! (item.getValue() instanceof Bookmark)) {
						hasRemoteEntries = true;
					}

					int searchStartMs = 0;

					// set start time for awareness of seek/history
					if (item.getValue() instanceof HistoryFile) {

						HistoryFile historyFile = (HistoryFile) item.getValue();
						int endMs = historyFile.getEndMs();

						Integer metadataDurationMs = AudioFocusHelper.readMetadataInt(historyFile);
						int diff = metadataDurationMs - historyFile.getEndMs();
						boolean nearEnd = diff < 7500;

						if (!nearEnd) {
							searchStartMs = endMs;
						}
					}


					pf = new PositionFile(file);
					pf.putExtra("ms", searchStartMs);
					playResultFile(pf, item);
				}
			};


			// No matches: the optional notice is shown and onSearchComplete runs. No tree is
			// built, but the finally block still updates the labels.
			if (fileList.size() == 0) {
				if(showNoticeOnEmpty) {
					String msg = "";
					if(StringUtils.isBlank(query)) {
						msg = "No result for blank search";
					} else {
						msg = "No results for search '" + query + "'";
					}
					MusicActivity activity = MusicActivity.currentInstance;
					ActivityUtil.showNotice(activity, "Notice", msg);
				}
				onSearchComplete();
				return;
			}

			Map<File, Comparator<File>> sorters = new HashMap<File, Comparator<File>>();
			sorters.put(rootFile, null);

			resultTree = createResultTree(rootFile, folderMap, sorters, itemAction);

			resultTree.setTagReader(entryList);

			resultTree.setMode(getResultStyle(), false, false);

			// Runs on the UI thread. It makes a new container under searchResults, opens the tree
			// in it with the subclass's folder map, then calls the ready hook and the completion
			// hook.
			Runnable refreshUi = new SafeRunnable() {
				@Override
				protected void execute() throws Exception {
					long uiStart = System.currentTimeMillis();

					// create and hold area for generated elements in result set
					++searchParentIndex;
					String resultParentId = "searchFileParent_" + searchParentIndex;
					String topParams = "id=" + resultParentId
							+ ",backgroundColor=" + BaseSearchScreen.this.getBackgroundColor()
							+ ",xPer=0,yPer=0,widthPer=1,heightPer=1"
							+ ",type=ViewGroup";
					ViewBuilder.buildViewGroup(topParams, "searchResults", null);

					Map folderMap = buildFolderMap();

					long uiBuilt = System.currentTimeMillis();

					resultTree.open(MusicActivity.currentInstance, resultParentId, folderMap);

					long uiEnd = System.currentTimeMillis();


					onResultTreeReady(resultTree);

					onSearchComplete();

					long uiFinal = System.currentTimeMillis();
				}
			};

			MusicActivity.currentInstance.runOnUiThread(refreshUi);

		} catch (Throwable e) {
			restoreSearchBox(searchBox, query);
			throw e;
		} finally {
			updatePagingLabels();
		}
	}

	/**
	 * Overridable factory for the tree that shows the results.
	 */
	protected FileBrowser createResultTree(File rootFolder, Map<File, List<File>> sourceFolders, Map<File, Comparator<File>> sorters, ItemAction itemAction) throws Exception {
		return new FileBrowser(rootFolder, sourceFolders, sorters, true, itemAction);
	}

	protected void onResultTreeReady(FileBrowser resultTree) {
	}

	/**
	 * Called on each new search; startSearch duplicates the finder it returns before walking it.
	 */
	protected abstract FileFinder createFileSource() throws Exception;

	/**
	 * This map, not the one built in runSearch, is the one passed to resultTree.open.
	 */
	protected abstract Map buildFolderMap();

	/**
	 * Called after the empty-result notice, or after the tree has opened.
	 */
	protected abstract void onSearchComplete();

	protected FileBrowser.Mode getResultStyle() {
		return FileBrowser.Mode.Search;
	}

	public String getSearchTitle() {
		return "Search Title";
	}

	public String getSearchPathLabel() {
		return "Search Full Path";
	}

	/**
	 * Starts a Paths search on touch release. Subclasses can override it to change what the second
	 * button does.
	 */
	protected DragListener createPathsListener() {
		DragListener searchPathsListener = new NoOpDragListener() {
			@Override
			public void onDragStateChanged(View view, String s, MenuItem menuItem, TouchEvent touchEvent, DragTracker dragTracker) throws Exception {
				if (touchEvent.getAction() == MotionEvent.ACTION_UP) {
					startSearch(SearchMode.Paths);
				}
			}
		};
		return searchPathsListener;
	}

	protected String getBackgroundColor() {
		return "0xff553333";
	}

	/**
	 * Clears the saved bookmark position before the activity opens the file.
	 */
	protected void playResultFile(PositionFile positionFile, MenuItem item) throws Exception {
		BookmarkSearch.clearCurrentPosition();
		MusicActivity.currentInstance.openFile(this, positionFile);
	}

	/**
	 * Replaces the mode buttons with the paging buttons at the saved slot.
	 */
	private void refreshSearchButtons() throws Exception {
		hideSearchButtons();
		hidePagingButtons();
		addPagingButtons(searchX, searchParentId);
	}

	/**
	 * Runs through ActivityUtil.run. It first removes both button sets so repeat calls do not
	 * leave duplicates, and saves the slot for later rebuilds.
	 */
	private void addSearchButtons(final float startX, final String parentId) {

		ActivityUtil.run(new SafeRunnable() {
			@Override
			protected void execute() throws Exception {
				clearSearchButtons();

				searchX = startX;
				searchParentId = parentId;


				DragListener searchPathsListener = createPathsListener();
				DragListener searchNamesListener = new NoOpDragListener() {
					@Override
					public void onDragStateChanged(View view, String s, MenuItem menuItem, TouchEvent touchEvent, DragTracker dragTracker) throws Exception {
						if (touchEvent.getAction() == MotionEvent.ACTION_UP) {
							startSearch(SearchMode.Names);
						}
					}
				};

				String titleText = getSearchTitle();
				String pathLabelText = getSearchPathLabel();

				String musicButtonParams = "id=searchMusicButton"
						+ ",xPer=" + (startX) + ",y=0,widthPer=" + buttonWidthPer + ",heightPer=1"
						+ ",text=" + titleText
						+ ",type=button";
				ViewBuilder.buildView(musicButtonParams, parentId, searchNamesListener);

				String pathButtonParams = "id=searchPathButton"
						+ ",xPer=" + (startX + buttonWidthPer) + ",y=0,widthPer=" + buttonWidthPer + ",heightPer=1"
						+ ",text=" + pathLabelText
						+ ",type=button";
				ViewBuilder.buildView(pathButtonParams, parentId, searchPathsListener);
				// Hook for subclasses to lay out extra controls after the two mode buttons.
				onPagingLayout(parentId, buttonWidthPer);

			}
		});
	}

	protected void onPagingLayout(String parentId, float widthPer) throws Exception {
	}

	/**
	 * Prev Results calls goBack. More Results calls reloadSearch, which continues the same finder.
	 */
	private void addPagingButtons(final float startX, final String parentId) {
		final DragListener prevResultsListener = new NoOpDragListener() {
			@Override
			public void onDragStateChanged(View view, String s, MenuItem menuItem, TouchEvent touchEvent, DragTracker dragTracker) throws Exception {
				if (touchEvent.getAction() == MotionEvent.ACTION_UP) {
					goBack();
				}
			}
		};

		final DragListener moreResultsListener = new NoOpDragListener() {
			@Override
			public void onDragStateChanged(View view, String s, MenuItem menuItem, TouchEvent touchEvent, DragTracker dragTracker) throws Exception {
				if (touchEvent.getAction() == MotionEvent.ACTION_UP) {
					reloadSearch();
				}
			}
		};

		ActivityUtil.run(new SafeRunnable() {
			@Override
			protected void execute() throws Exception {
				String prevButtonParams = "id=prevSearchResults"
						+ ",xPer=" + (startX) + ",y=0,widthPer=" + buttonWidthPer + ",heightPer=1"
						+ ",text=" + "Prev Results"
						+ ",type=button";
				ViewBuilder.buildView(prevButtonParams, parentId, prevResultsListener);

				String moreButtonParams = "id=moreSearchResults"
						+ ",xPer=" + (startX + buttonWidthPer) + ",y=0,widthPer=" + buttonWidthPer + ",heightPer=1"
						+ ",text=" + "More Results"
						+ ",type=button";
				ViewBuilder.buildView(moreButtonParams, parentId, moreResultsListener);


				updatePagingLabels();
			}
		});

	}

	private void hideSearchButtons() throws Exception {
		ViewBuilder.removeViewById("searchMusicButton");
		ViewBuilder.removeViewById("searchPathButton");
	}

	private void hidePagingButtons() throws Exception {
		ViewBuilder.removeViewById("prevSearchResults");
		ViewBuilder.removeViewById("moreSearchResults");
	}

	private void clearSearchButtons() throws Exception {
		hideSearchButtons();
		hidePagingButtons();
	}

	/**
	 * id must name an EditText; its window token is used to close the soft keyboard.
	 */
	public static void hideKeyboard(Activity activity, String id) throws Exception {

		EditText searchBox = (EditText) ViewBuilder.findView(id);

		InputMethodManager inputManager =(InputMethodManager)
				activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
	}

	/**
	 * Re-enables the controls and replaces the "Searching..." text with the query.
	 */
	private void restoreSearchBox(TextView searchBox, String query) throws Exception {
		ViewBuilder.setEnabledAll(searchButtonIds, true, true);
		ActivityUtil.setText(searchBox, query);
	}

	private void addToPathHistory(File parentFile) {
		pathHistory.add(parentFile);
	}
	private void showResults(List<File> resultFiles) throws Exception {
		String parentId = "searchResults";
		ViewBuilder.findView(parentId);
		ViewBuilder.removeChildrenAsync(parentId);

		MenuGroup body = new MenuGroup();
		body.configure(parentId, false, new ArrayList<MenuItem>(), null, "[40;.4i;120]", null, this);
		List<MenuItem> folderItems = resultTree.createItems(parentId, resultFiles, null, null);
		body.setItems(folderItems);

	}

	/**
	 * Prev is always enabled; More is enabled only when hasMoreResults is set. With one page in
	 * the history, Prev reads "Search Again", because goBack would then start over. In debug
	 * builds, the third page shows "(dev: 2)" and "(dev: 3)". A history size of 1 still overrides
	 * Prev's label.
	 */
	private void updatePagingLabels() throws Exception {

		int pathSize = pathHistory.size();

		ViewBuilder.setEnabledAll(CollectionUtils.listOf("prevSearchResults"), true, true);
		ViewBuilder.setEnabledAll(CollectionUtils.listOf("moreSearchResults"), hasMoreResults, true);
		ViewBuilder.setTextById("prevSearchResults", "Prev Results");

		if(Log.isDebug()) {
			ViewBuilder.setTextById("prevSearchResults", "Prev Results" + " (dev: " + (pathSize - 1) + ")");
			ViewBuilder.setTextById("moreSearchResults", "More Results" + " (dev: " + pathSize + ")");
		}
		if(pathSize == 1) {
			ViewBuilder.setTextById("prevSearchResults", "Search\nAgain");
		}
	}

	/**
	 * Adding pathIndex (-1) to the size gives the last index. With [A,B,C] on page 3, C is dropped
	 * and B is popped, leaving [A]. The finder moves to B and reruns with keepRoot, and runSearch
	 * appends that page's first file again. With [A] only, the list ends up empty and a fresh
	 * search runs.
	 */
	private void goBack() throws Exception {
		int pathIndex = -1;
		if(pathHistory.size() > 0) {
			pathHistory.remove(pathHistory.size() + pathIndex);
		}
		if(pathHistory.size() > 0) {
			File file = pathHistory.remove(pathHistory.size() + pathIndex);
			fileSource.goToFile(file, null);
			rerunSearch(true);
		} else {
			startSearch(currentMode);
		}
	}

	/**
	 * Continues the same finder without keepRoot, so the filter root is reset to firstResultFile.
	 */
	public void reloadSearch() throws Exception {
		rerunSearch(false);
	}

	public void rerunSearch(boolean keepRoot) throws Exception {
		runSearch(currentMode, fileSource, keepRoot);
	}


	/**
	 * Returns early if the mode buttons still exist. Otherwise it rebuilds them at the saved slot,
	 * replacing the paging buttons.
	 */
	private void onSearchBoxFocused() throws Exception {
		View button = ViewBuilder.getView("searchMusicButton", true);
		if(button != null) {
			return;
		}
		clearSearchButtons();
		addSearchButtons(searchX, searchParentId);
	}

	@Override
	public void onMusicEvent(MusicEvent event) {
	}

}
