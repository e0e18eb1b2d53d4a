/*
 * Shows one directory of a FileNavigator as a touch-scrolled list of menu rows and opens tapped
 * rows. open must run first. It records the activity and root key, installs a DragController on
 * the root view and builds the MenuGroup that navigateTo fills. navigateTo moves the navigator,
 * filters its files and builds one row per file, keyed by keyFor. It can also scroll a selected
 * row into view from a background task. A tap, meaning a release that stayed within the scroller's
 * threshold, runs the ItemAction and then ascends or descends before reloading. Subclasses supply
 * populate and may relabel rows.
 */
package com.velvano.cache.view.explorer;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velvano.drag.ActivityUtil;
import com.velvano.drag.DragController;
import com.velvano.drag.DragListener;
import com.velvano.drag.DragTracker;
import com.velvano.drag.TouchEvent;
import com.velvano.drag.ViewBuilder;
import com.velvano.menu.item.MenuGroup;
import com.velvano.menu.item.MenuItem;
import com.velvano.menu.item.SeekMenuItem;
import com.velvano.musicplayer.MusicActivity;
import com.velvano.musicplayer.history.MusicPlayFile;
import com.velvano.util.SafeRunnable;
import com.sybelix.util.BackgroundTask;
import com.sybelix.util.MathUtil;
import com.sybelix.util.Log;
import com.sybelix.util.file.FileMatcher;
import com.sybelix.util.file.FileNavigator;
import com.sybelix.util.file.SearchState;
import com.sybelix.util.file.TargetType;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class FileBrowser implements DragListener {

	private FileNavigator fileSource;
	private final ItemAction actionHandler;
	private MenuGroup mainView;
	private ExplorerController listener;

	private FileMatcher filter;
	private File currentDir = null;
	private String rootKey;
	/**
	 * When set, revealFile runs it instead of revealing anything.
	 */
	Callback pendingCallback = null;
	/**
	 * Set by any drag movement and cleared when a qualifying release is handled.
	 */
	boolean pressed = false;
	public DragController scroller;
	private Activity activity;
	/**
	 * Farthest distance from the touch-down point in the current gesture; null right after
	 * ACTION_DOWN.
	 */
	Float bestDistance = null;
	/**
	 * openItem checks this before ascending from a ChildFile; allowFileOpen gates entering a
	 * directory.
	 */
	protected boolean allowDirectoryOpen = true;
	protected boolean allowFileOpen = true;

	public FileBrowser(File root, Map<File, List<File>> files,
                       final Map<File, Comparator<File>> sortOptions, boolean readOnly,
					   ItemAction itemActionHandler) throws Exception {
		// Wraps the root, the preloaded listings and the sort options in a new FileNavigator.
		this(new FileNavigator(root, "Back", true, readOnly, files, sortOptions, null), itemActionHandler);
	}

	public FileBrowser(FileNavigator fileSource, ItemAction itemActionHandler) {
		this.fileSource = fileSource;
		this.actionHandler = itemActionHandler;
	}

	/**
	 * A row key combines the root key, an ID part for a MusicPlayFile, and the path. Root main
	 * with /m/a.mp3 gives main___/m/a.mp3, or main___ID_7___/m/a.mp3 for play ID 7, which keeps
	 * same-path entries apart.
	 */
	public static String keyFor(String rootKey, File file) {
		String id = (file instanceof MusicPlayFile)
			? ("ID_"+((MusicPlayFile) file).getMusicPlayId()+"___")
			: "";
		return rootKey+"___"+id+file.getAbsolutePath();
	}

	private List<File> filterFiles(final List<File> files) throws Exception {
		// With no filter the input list itself is returned; navigateTo copies it.
		if (filter == null)
			return files;
		Log.info("XXX This sucks.  need a view of the file structure (incl. directories) that match.");
		// Targets both files and directories before the navigator filters the list.
		FileMatcher currentFilter = filter.copy().setTargetType(TargetType.Either);
		Pattern pattern = currentFilter.getPattern();
		if (pattern != null)
			currentFilter.setPattern(pattern.pattern(), true);
		return fileSource.filterList(files, currentFilter);
	}

	private void alignToView(View child, boolean up) throws Exception {
		scroller.startSettling();

		float bottom = child.getY() + child.getHeight();
		float top = child.getY();

		// now ensure that the view is visible
		ViewGroup view = (ViewGroup) ViewBuilder.findView(mainView
				.getParentName());
		float amountVisible = Math.min(child.getHeight(), view.getHeight());
		float parentHeight = view.getHeight();

		// Every sibling moves by one offset. A child at y -50 with height 40 in a 300-tall parent
		// gets +50 and lands at 0. A child at y 280 gets 300-280-40 = -20 and ends flush with the
		// bottom.
		float offset;
		if (top < 0 || up) {
			offset = -bottom + amountVisible;
		} else if (bottom > parentHeight) {
			offset = view.getHeight() - top - amountVisible;
		} else {
			// The child is already fully visible, so nothing moves, though settling has started.
			return;
		}

		// adjust the entire view to bring the selected child into view
		for (int i = 0; i < view.getChildCount(); i++) {
			View v = view.getChildAt(i);
			v.setY(v.getY() + offset);
			v.invalidate();
		}
		view.invalidate();

	}

	private void loadDirectory(final String viewKey,
			final Map cachedContent) throws Exception {
		// Set before buildMainView, which configures the group with rootKey.
		this.rootKey = viewKey;
		scroller = new DragController();
		scroller.setScaleX(0);
		View view = ViewBuilder.findView(viewKey);
		ViewBuilder.setTouchHandler(view, scroller);
		this.buildMainView(cachedContent);
		refresh(null);
	}

	private void buildMainView(final Map cachedContent) throws Exception {

		mainView = new MenuGroup();
		populate(mainView, cachedContent);
		mainView.setHighlighted(true);
		mainView.setFocusable(true);
		DragListener helper = new DragListener() {

			@Override
			public void onDragStateChanged(View sender, String tag,
					MenuItem value, TouchEvent te, DragTracker tracker) {
			}

			@Override
			public void onDragMoved(View sender, String tag, TouchEvent te, DragTracker tracker) {
			}
		};
		mainView.configure(rootKey, false, new ArrayList(),
				null, "[40;.4i;120]", null, this);

	}

	/**
	 *
	 * @param file
	 * @return true if missing
	 */
	public static boolean reportMissing(File file) {
		String msg;
		// Shows a Note dialog on the current MusicActivity when the file is gone; callers then
		// skip opening it.
		if (!file.exists()) {
			msg = "File may have moved or been deleted: "
					+ file.getAbsolutePath();
			ActivityUtil.showMessage(MusicActivity.currentInstance, "Note",
					msg);
			return true;
		}
		return false;
	}

	private File findExistingParent(File file) {
		if (file == null)
			return null;
		if (file.getParentFile().exists())
			return file.getParentFile();
		// Climbs one level per call until a parent exists.
		return findExistingParent(file.getParentFile());
	}

	public MenuGroup getMainView() {
		return mainView;
	}

	protected CharSequence getLabel(File name, int index, int length) {
		return name.getName();
	}

	public List<MenuItem> createItems(final String rootKey,
			List<File> files, File selection,
			MenuItem[] itemContainer) {
		List<MenuItem> items = new ArrayList<MenuItem>();
		int index = 0;
		for (File file : files) {
			String key = keyFor(rootKey, file);
			// Each row carries its File as the value, which onDragStateChanged reads back on a
			// tap.
			SeekMenuItem<File> mi = new SeekMenuItem<File>(
					getLabel(file, index, files.size()), key, file);
			index++;
			mi.setMenuController(this);
			if (file.isDirectory()) {
				// Directory rows get an extra layout spec that offsets x by 25 and width by -25.
				mi.setEnabledText("x=25,widthAdj=-25");
			}
			if (file.equals(selection)) {
				// Out-parameter: the one-element array receives the row matching selection, or
				// stays null.
				itemContainer[0] = mi;
			}
			items.add(mi);
		}

		return items;
	}

	public void open(Activity activity, String rootKey,
			Map cachedContent) throws Exception {
		this.activity = activity;
		this.loadDirectory(rootKey, cachedContent);
	}

	static boolean pauseLogged = false;

	private TouchEvent lastTouch;
	@Override
	public void onDragStateChanged(View sender, String tag, MenuItem value,
			TouchEvent te, DragTracker tracker) throws Exception {
		// A touch-down (ACTION_DOWN) is recorded as the start and the drag distance is reset.
		te.update();
		if (te.getAction() == MotionEvent.ACTION_DOWN) {
			lastTouch = te;
			bestDistance = null;
			return;
		}
		float distance = MathUtil.distance(lastTouch.getX(), lastTouch.getY(), te.getX(), te.getY());

		if (bestDistance == null || distance > bestDistance) {
			bestDistance = distance;
		}

		// Beyond the scroller threshold the gesture counts as a drag. For example, a touch-down at
		// (0,0) and a move to (30,40) give 50, so with threshold 10 the release opens nothing,
		// even if it lands back near the start.
		if (bestDistance > scroller.getThreshold())
			return;
		if (te.getAction() != MotionEvent.ACTION_UP)
			return;

		if (scroller.isAnimating()) {
			return;
		}

		pressed = false;
		if (scroller.isDragging()) {
			return;
		}

		if (ViewBuilder.isHighlighted(sender)) {
			return;
		}
		MenuItem mi = ((MenuItem) ViewBuilder.getValue(tag));
		// A tag with no associated MenuItem is raised as an error.
		if (mi == null)
			throw new Exception("Could not get association " + tag);
		File file = (File) mi.getValue();

		if (reportMissing(file))
			return;
		openItem(file);
	}

	@Override
	public void onDragMoved(View sender, String tag, TouchEvent te,
			DragTracker tracker) {
		pressed = true;
	}

	public void setFilter(FileMatcher matcher) {
		filter = matcher;
	}

	public void setListener(ExplorerController listener) {
		this.listener = listener;
	}

	protected abstract void populate(MenuGroup viewGroup,
			Map cachedContent);

	public void navigate(File appRootDirectory, File selection,
			Thread collectionTask) throws Exception {
		navigateTo(appRootDirectory, selection, collectionTask, null);
	}

	public void navigateTo(final File file, final File selectedFile,
			Thread thread, Runnable whenDone) throws Exception {
		if (file != null) {
			// Only directories can be listed; passing a file throws.
			if (!file.isDirectory()) {
				throw new Exception("Must be directory");
			}
			if (!file.equals(fileSource.getParent())) {
				// list() is null for an unreadable entry or a non-directory, so the navigator
				// falls back to a parent or base instead of indexing it.
				if (file.list() == null) {
					fileSource.goToParentOrBase(file);
				} else {
					fileSource.goToIndex(file, 0, null);
				}
			}
		}
		// A null file reloads the navigator's current parent unchanged.
		currentDir = fileSource.getParent();
		List<File> files = filterFiles(fileSource.getFiles());
		// Copied so the row list is independent of the navigator's or filter's list.
		files = new ArrayList<File>(files);
		ViewBuilder.removeChildrenAsync(rootKey);

		final MenuItem[] selectedItem = new MenuItem[1];
		List<MenuItem> items = createItems(rootKey,
				files, selectedFile, selectedItem);
		scroller.clearLinks();
		// Links the first and last row keys in the scroller; an empty listing adds no link.
		if (items.size() > 0) {
			String fromKey = items.get(items.size() - 1).getKey();
			String toKey = items.get(0).getKey();
			scroller.addLink(toKey, fromKey, false);
		}
		mainView.setItemsAndFocus(items, selectedItem[0], thread, true);

		// Rows stay hidden until the selected row is laid out. Then the overscroll offset is
		// applied and the rows reappear in the finally block, even on failure.
		if (selectedFile != null) {
			ViewGroup vg = (ViewGroup) ViewBuilder
					.findView(mainView.getParentName());
			ActivityUtil.setChildVisibility(vg, View.INVISIBLE);
			final String selectionKey = keyFor(rootKey, selectedFile);
			new BackgroundTask() {
				@Override
				protected void execute() throws Exception {

					Log.sleep(150);// give the layout time to update

					int n = 0;
					ViewGroup vg = null;
					try {
						do // wait for the view to come into existence.
						{

							vg = (ViewGroup) ViewBuilder.findView(mainView
									.getParentName());
							final View selectionView = ViewBuilder.getView(
									selectionKey, true);
							if (selectionView != null && vg.getHeight() > 0
									&& selectionView.getHeight() > 0) {
								break;
							}
							n++;
							// pauseLogged is static, so only the first wait across all browsers is
							// logged.
							if (!pauseLogged) {
								pauseLogged = true;
								Log.info("layout pause " + n
										+ "; mainFileView.getParent(): "
										+ mainView.getParentName());
							}
							if (n > 50) {
								// should not take 500 ms
								break;
							}
							Log.sleep(10);
						} while (true);
						boolean[] didSettle = new boolean[1];
						ActivityUtil.setChildOffset(vg, 0, scroller
								.computeOverscroll(vg, true, didSettle));

					} finally {
						ActivityUtil.setChildVisibility(vg, View.VISIBLE);
					}
				}
			}.start();
		}
		// Runs at once, without waiting for the background alignment.
		if (whenDone != null)
			whenDone.run();
	}

	public void goTo(final File file, boolean select) throws Exception {
		revealFile(file, select, true, null);
	}

	public void revealFile(final File file, final boolean select,
			final boolean firstTime, final Runnable whenDone) throws Exception {
		// A missing file falls back to its nearest existing ancestor.
		final File fileToSelect = !file.exists()
				? findExistingParent(file) : file;
		if (fileToSelect == null) {
			throw new Exception("Could not find parent that exists: " + file);
		}
		// Looked up on the caller's thread, before the UI-thread work runs.
		final View view = ViewBuilder.getView(keyFor(rootKey, fileToSelect),
				true);
		final File target = fileToSelect;
		SafeRunnable runnable = new SafeRunnable() {
			@Override
			protected void execute() throws Exception {
				if (pendingCallback != null) {
					pendingCallback.run();
					return;
				}
				// With no row for the target in the current listing, the folder from findParent is
				// loaded, selecting the target only when select is true. whenDone runs only on
				// this path.
				if (view == null) {
					final File selection = (select) ? target : null;
					File folder = getFileSource().findParent(target);
					navigateTo(folder, selection, null, whenDone);
					return;
				}

				// On the first try, a zero-height row is retried once from a background task with
				// firstTime false, so the second try aligns even if the row is still not laid out.
				if (firstTime && view.getHeight() == 0) {
					// The layout isn't ready yet.
					view.invalidate();
					new BackgroundTask() {
						@Override
						protected void execute() throws Exception {
							Log.sleep(1);
							revealFile(target, select, false, null);
						}
					}.start();
				} else {
					alignToView(view, false);
				}
			}
		};
		// activity is set by open, which must have run.
		activity.runOnUiThread(runnable);
	}

	public void refresh(Thread collectionTask) throws Exception {
		File selection = fileSource.getCurrent();
		navigate(null, null, collectionTask);
	}

	public File getCurrentDir() {
		return currentDir;
	}

	public boolean openItem(File opened) throws Exception {
		String key = keyFor(rootKey, opened);
		View openedView = ViewBuilder.getView(key, true);
		// Returns false when the row is not shown, without running the action.
		if (openedView == null)
			return false;
		MenuItem item = (MenuItem) ViewBuilder.getValue(key);
		Button button = (Button) openedView;
		// The action runs before any navigation, while the row is still shown.
		actionHandler.perform(this, opened, item, button);
		boolean closeFolder = allowDirectoryOpen;
		if (opened instanceof FileNavigator.ChildFile) {
			if (!closeFolder)
				return true;
			fileSource.ascend();
		} else if (opened.isDirectory()) {
			if (!allowFileOpen)
				return true;
			// Enters the directory with the current search options, then advances with nextFile.
			fileSource.goToFile(opened, filter == null ? null : filter.getOptions());
			fileSource.nextFile();
		} else
			return true;

		// Reached only after ascending or entering a directory; plain files returned earlier
		// without a reload.
		refresh(null);
		return true;
	}

	public FileNavigator getFileSource() {
		return fileSource;
	}

	public FileMatcher getFilter() {
		return filter;
	}

	public SearchState getSearchQuery() {
		return filter == null ? null : filter.getOptions();
	}

	public DragController getScroller() {
		return scroller;
	}

}
