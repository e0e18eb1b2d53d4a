/*
 * Walks a directory tree under base in depth-first order, one file at a time, as a cursor that
 * next and previous move forward and backward, wrapping around at the top level. The path from
 * base to the current file is a stack of PathState frames; each frame holds a directory, its
 * filtered and sorted children and the child currently chosen. The goTo methods rebuild that stack
 * from a target file. Moves pass through commitMove into addToHistory, which pushes the previously
 * recorded file onto the undo list, clears redo and notifies listeners. Cached listings override
 * the file system, and sorters remembers a comparator per directory.
 */
package com.sybelix.util.file;

import com.velvano.musicplayer.db.DbManager;
import com.velvano.musicplayer.gui.search.PositionFile;
import com.sybelix.util.CollectionUtils;
import com.sybelix.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

public class FileNavigator extends FileFinder {

    /**
     * Shared by all instances; defaultSorters lists this forward comparator first and its reverse
     * second.
     */
    private static FileComparator pathSorter = new FileComparator();
    private static ReverseComparator reverseSorter = new ReverseComparator(new FileComparator());
    /**
     * Incremented by each construction to give instanceId, so the first navigator gets 1.
     */
    static int instanceCount = 0;
    String childName = null;
    /**
     * Frames from base down to the current file's directory. The top frame's current entry is the
     * cursor, and an empty stack means there is no current file.
     */
    private Stack<PathState> history = new Stack<PathState>();
    boolean enabled = true;


    /**
     * Out-parameter for next: reset at the start of each call and set to true when the walk wraps
     * from the end of the top-level listing back to its first entry.
     */
    public static class Flag {
        boolean flag;

        public void reset() {
            this.flag = false;
        }

        public void setFlag(boolean b) {
            flag = b;
        }
    }

    /**
     * Marker type for the synthetic child entry that listChildren appends to every listing when
     * childName is set.
     */
    public static class ChildFile extends File {

        public ChildFile(File parent, String child) {
            super(parent, child);
        }
    }

    /**
     * Places ChildFile instances after all others and treats every other pair as equal, leaving
     * their order to the next comparator in a chain.
     */
    public static class ChildLastComparator implements Comparator {
        public int compareFiles(File a, File b) {
            if (a instanceof ChildFile) {
                return 1;
            }
            if (b instanceof ChildFile) {
                return -1;
            }
            return 0;

        }

        @Override
        public int compare(Object a, Object b) {
            return compareFiles((File) a, (File) b);
        }


    }

    /**
     * Applies each comparator in order and returns the first nonzero result; returns zero when all
     * agree or there are none.
     */
    public static class ChainComparator<T> implements Comparator<T> {
        Comparator<T>[] comparators;

        public ChainComparator(Comparator<T>... comparators) {
            this.comparators = comparators;
        }

        @Override
        public int compare(T a, T b) {
            for (Comparator<T> comparator : comparators) {
                int r = comparator.compare(a, b);
                if (r != 0) {
                    return r;
                }

            }
            return 0;
        }
    }

    /**
     * Undo holds previously recorded files and redo holds files left by undo, newest last in both;
     * both are guarded by the undoFiles monitor.
     */
    List<File> undoFiles = new LinkedList<File>();
    List<File> redoFiles = new LinkedList<File>();
    private boolean recordEnabled = true;
    /**
     * Listings cached here take precedence over the file system in listChildren and findParent.
     */
    Map<File, List<File>> childrenCache = new HashMap<File, List<File>>();
    Map<File, Comparator<File>> sorters = new HashMap<File, Comparator<File>>();
    /**
     * The same monitor as synchronized(this) and the synchronized methods, so copy, copyStack and
     * toString exclude the navigation methods.
     */
    Object lock = this;
    Object auxLock = new Object();
    /**
     * Keyed by id, so notifications run in id order and registering an id again replaces the old
     * callback.
     */
    Map<String, FileChangeListener> listeners = new TreeMap<String, FileChangeListener>();
    /**
     * Set during undo and redo so that their goToFile moves are not recorded as new history.
     */
    boolean busy = false;
    int moveCount = 0;
    /**
     * addToHistory drops the oldest undo entry before adding only when the size exceeds this
     * limit, so that path holds at most 101 entries.
     */
    private int undoLimit = 100;
    /**
     * File reached by the last recorded move; it moves onto the undo list, tagged with a position,
     * only when the next move is recorded.
     */
    File pendingFile = null;
    int instanceId;
    private File base;

    public FileNavigator(File base) throws Exception {
        this(base, null, true, true, null, null, null);
    }

    public FileNavigator(File base, String childName, boolean recordEnabled, boolean openBase, Map<File, List<File>> preCacheChildren, Map<File, Comparator<File>> sortCaches, FileMatcher options) throws Exception {

        // Sorters and cached listings are installed before goToBase so that the first listing
        // already uses them.
        if (sortCaches != null) {
            this.sorters.putAll(sortCaches);
        }
        instanceCount++;
        instanceId = instanceCount;
        if (preCacheChildren != null) {
            for (File k : preCacheChildren.keySet()) {
                cacheChildren(k, preCacheChildren.get(k));
            }
        }

        setRecordEnabled(recordEnabled);
        this.base = base;
        // Opens the first entry of base's filtered listing. With openBase false the stack stays
        // empty and current returns null.
        if (openBase) {
            goToBase(options != null ? options.getOptions() : null);
        }

        // Assigned after goToBase, so the frames built while opening base hold no ChildFile entry.
        this.childName = childName;
    }

    /**
     * Builds a new stack from each frame's copy method, keeping the order from bottom to top.
     */
    private Stack<PathState> copyStack(Stack<PathState> stack) {
        synchronized (lock) {
            Stack<PathState> copy = new Stack<PathState>();
            for (PathState s : stack) {
                copy.add(s.copy());
            }
            return copy;
        }
    }

    /**
     * Wraps the file in a PositionFile with the position stored under key "ms", the same key
     * addToHistory uses for undo entries.
     */
    private void addRedoEntry(File currentFile, Integer pos) {
        PositionFile c = new PositionFile(currentFile);
        c.putExtra("ms", pos);
        redoFiles.add(c);
        notifyChanged();
    }

    /**
     * Takes a snapshot under the listeners lock and calls the callbacks outside it, so a callback
     * can call addListener, which takes that lock. Each callback's failure is printed and does not
     * stop the rest.
     */
    private void notifyListeners(File f, boolean moved) {

        Map<String, FileChangeListener> snapshot = new TreeMap<String, FileChangeListener>();
        synchronized (listeners) {
            snapshot.putAll(listeners);
        }
        for (String k : snapshot.keySet()) {
            try {
                snapshot.get(k).onChanged(f, moved);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Lands on the pos-th entry of the filtered listing; any index past the end, including 0 on an
     * empty directory, throws.
     */
    private void openChildAt(File base, int pos, SearchState options) throws Exception {
        List<File> files = listFiltered(base, options);
        if (pos >= files.size()) {
            throw new Exception("Invalid index in " + base + ": " + pos);
        }
        goToFile(files.get(pos), options);
    }

    /**
     * Climbs from target through findParent until it reaches base, inserting each frame at the
     * bottom; for base/a/b/song the stack ends as (base→a), (a→b), (b→song). If a null parent
     * appears before base, it throws, and the stack cleared at the start stays partly rebuilt.
     * Passing base itself climbs past base to the root and throws. The move is still committed in
     * finally when recordMove is set.
     */
    private void rebuildStack(File target, boolean recordMove, SearchState opt) throws Exception {
        try {
            synchronized (this) {
                this.history.clear();
                File child = target;
                while (true) {
                    File parentFile = findParent(child);
                    if (parentFile == null) {
                        throw new Exception("file '" + target + "' not child of base '" + this.base + "'");
                    }
                    this.history.add(0, new PathState(parentFile, child, listFiltered(parentFile, opt)));
                    if (parentFile.equals(this.base)) {
                        break;
                    }
                    child = parentFile;
                }
            }
        } finally {
            if (recordMove) {
                commitMove();
            }
        }
    }

    /**
     * Drops excluded files and sorts with ChildFile entries last, followed by the directory's
     * sorter. Sorting happens only when a sorter is present. Class-wide synchronization serializes
     * listings across all instances; the instance lock is taken first, as next and previous take
     * it, so the two locks are always taken in one order.
     */
    private synchronized List<File> listFiltered(File f, SearchState opt) {
        synchronized(FileNavigator.class) {
            List<File> children = listChildren(f);
            if (opt != null && opt.getExcluded() != null) {
                // removeAll can run because listChildren returns a fresh ArrayList, never the
                // cached list.
                children.removeAll(opt.getExcluded());
            }
            // sorterFor stores the default comparator on first use, so null arises only from a
            // null stored in sorters.
            Comparator<File> sorter = sorterFor(f);
            ChainComparator chain = new ChainComparator(new ChildLastComparator(), sorter);
            if (sorter != null) {
                Collections.sort(children, chain);
            }
            return children;
        }
    }

    /**
     * Runs for each committed move and refresh. Under the undoFiles lock, it records nothing while
     * busy or disabled, or for a move while recording is off. Otherwise it pushes the previous
     * pendingFile onto undo, tagged with the getCurrentEndMs value, makes the current file pending
     * and clears redo. Listeners are told in finally whether recording happened, including after
     * the early returns.
     */
    private void addToHistory(boolean move) {
        boolean success = false;
        File f = current(null);
        try {
            synchronized (undoFiles) {
                success = false;
                if (busy) {
                    return;
                }
                if (!enabled) return;
                if (move && !recordEnabled) return;
                success = true;
                if (undoFiles.size() > undoLimit) {
                    undoFiles.remove(0);
                }
                if (pendingFile != null) {
                    // remember the playback position of the file being left
                    Integer pos = DbManager.openDatabase().getCurrentEndMs();
                    pendingFile = new PositionFile(pendingFile);
                    ((PositionFile) pendingFile).putExtra("ms", pos);
                    addToUndo(pendingFile);
                }
                pendingFile = f;
                // Any recorded move discards the redo entries.
                redoFiles.clear();
            }
        } finally {
            notifyListeners(f, success);
        }
    }

    /**
     * Non-directories pass. A directory passes when there are no options or no maxDepth, or when
     * depthOf gives at most maxDepth.
     */
    private boolean withinDepthLimit(File p, SearchState opt) {
        if (opt == null) return true;
        return opt.getMaxDepth() == null || !p.isDirectory() || this.depthOf(p) <= opt.getMaxDepth();
    }

    /**
     * Prefers the cached listing and falls back to listFiles, returning a new mutable list either
     * way, with a ChildFile appended when childName is set. When there is no cache entry and
     * listFiles returns null, the result of CollectionUtils.listOf comes back without a ChildFile.
     */
    private List<File> listChildren(File file) {
        synchronized (this) {
            List<File> children = this.childrenCache.get(file);
            if (children == null) {
                File[] files = file.listFiles();
                if (files != null) {
                    children = Arrays.asList(files);
                }
            }

            if (children != null) {
                List<File> r = new ArrayList<File>();
                for (File f : children) {
                    r.add(f);
                }
                if (childName != null) {
                    r.add(new ChildFile(file, childName));
                }
                return r;
            }
            return CollectionUtils.listOf();
        }
    }

    /**
     * Returns the stored comparator, even a null one; otherwise it stores and returns the first
     * default, pathSorter.
     */
    private synchronized Comparator<File> sorterFor(File file) {
        if (sorters.containsKey(file)) {
            return sorters.get(file);
        }
        Comparator<File> sorter = defaultSorters().get(0);
        sorters.put(file, sorter);
        return sorter;
    }

    private void addToUndo(File current) {
        undoFiles.add(current);
        notifyChanged();
    }

    private void commitMove() {
        addToHistory(true);
    }

    private void notifyChanged() {
    }

    /**
     * The one-argument constructor opens and records base, then its stack, child name, cache and
     * sorters are replaced with copies from this navigator. Listeners, undo and redo lists and the
     * record settings are not carried over. The maps are new HashMaps over the same lists and
     * comparators.
     */
    public FileNavigator copy() throws Exception {
        synchronized (lock) {
            FileNavigator newNav = new FileNavigator(base);
            newNav.history = copyStack(this.history);
            newNav.childName = childName;
            newNav.childrenCache = new HashMap<File, List<File>>(this.childrenCache);
            newNav.sorters = new HashMap<File, Comparator<File>>(this.sorters);
            return newNav;
        }
    }

    /**
     * Takes one depth-first step. A nonempty directory within the depth limit is entered at its
     * first child by pushing a frame. Otherwise the cursor moves to the next sibling, popping
     * finished frames on the way up. At the end of the top-level listing it wraps to that
     * listing's first entry and sets flag. Example: with base [a/, c] and a holding [x], next from
     * a returns x, and next again finds x last, pops the frame and returns c.
     */
    public File next(FileNavigator.Flag flag, Long[] id, SearchState options) {
        moveCount++;
        try {
            synchronized (this) {


                File nextFile, parent;
                if (flag != null) {
                    flag.reset();
                }
                File source = current(null);
                List<File> children;
                // A directory whose children are all excluded is stepped over like an empty one.
                if (source.isDirectory() && (children = this.listFiltered(source, options)).size() > 0 && withinDepthLimit(source, options)) {
                    nextFile = children.get(0);
                    parent = source;
                    PathState ns = new PathState(parent, nextFile, children);
                    history.push(ns);
                } else {
                    while (true) {
                        PathState old = this.history.peek();
                        parent = old.getCurrent();
                        children = old.getFiles();
                        // Searches the listing stored when the frame was pushed, so later
                        // file-system changes are not seen; if the current entry is missing,
                        // indexOf gives -1 and the walk resumes at the first entry.
                        int pos = children.indexOf(parent);
                        if (pos != children.size() - 1) {
                            nextFile = children.get(pos + 1);
                            old.setCurrent(nextFile);
                            return nextFile;
                        }
                        if (history.size() != 1) {
                            history.pop();
                        } else {
                            nextFile = children.get(0);
                            if (flag != null) {
                                flag.setFlag(true);
                            }
                            old.setCurrent(nextFile);
                            return nextFile;
                        }
                    }
                }
                return nextFile;
            }
        } finally {
            // In finally, so the step is committed even when the body throws.
            commitMove();
        }
    }

    @Override
    public File findParent(File file) {
        File parent = file.getParentFile();
        outer:
        for (File f : childrenCache.keySet()) {
            for (File c : childrenCache.get(f)) {
                if (c.equals(file)) {
                    parent = f;
                    break outer;
                }
            }
        }
        return parent;
    }

    @Override
    public File current(Long[] id) {
        synchronized (this) {
            return this.history.size() == 0 ? null : this.history.peek().getCurrent();
        }
    }

    @Override
    public File previous(Long[] id, SearchState opt) throws Exception {
        // Set when the call that makes this step records the move itself.
        boolean recorded = false;
        try {
            synchronized (this) {
                File currentFile = current(null);
                File file;
                List<File> siblings;
                int currentIndex;
                PathState old = this.history.peek();
                File parent = old.getCurrent();
                siblings = old.getFiles();
                currentIndex = siblings.indexOf(parent);
                if (old.getBase().listFiles() == null || currentIndex == -1) {
                    goToParentOrBase(old.getBase());
                    recorded = true;
                    return previous(id, opt);
                }
                if (currentIndex == 0 && this.history.size() > 1) {
                    recorded = true;
                    return ascend();
                }
                // Index 0 gets here only at the top level, where the walk wraps to the last
                // sibling.
                file = currentIndex == 0 ? siblings.get(siblings.size() - 1) : siblings.get(currentIndex - 1);

                // Example: stepping back from c in [a/, c], where a holds [x, y/] and y holds [z],
                // pushes frames for a and y and lands on z.
                while (file.isDirectory()) {
                    List<File> children = listFiltered(file, opt);
                    // An empty directory becomes the result itself.
                    if (children.size() == 0) {
                        old.setCurrent(file);
                        break;
                    } else {
                        PathState ns = new PathState(file, null, children);
                        old.setCurrent(file);
                        file = children.get(children.size() - 1);
                        // Depth limits are not handled while descending; a maxDepth throws once a
                        // nonempty directory is entered.
                        if (opt != null && opt.getMaxDepth() != null) {
                            throw new Exception("Not supported");
                        }
                        this.history.push(ns);
                        old = this.history.peek();
                    }
                }
                old.setCurrent(file);
                return file;
            }
        } finally {
            if (!recorded) {
                commitMove();
            }
        }
    }

    @Override
    public void goToBase(SearchState opt) throws Exception {
        // Opens the first entry of base's filtered listing, not base itself.
        goToIndex(base, 0, opt);
    }

    public void goToIndex(File f, int i, SearchState opt) throws Exception {
        openChildAt(f, i, opt);
    }

    @Override
    public void goToFile(File f, SearchState opt) throws Exception {
        goToFileWithHistory(f, true, opt);
    }


    /**
     * Stores the list itself; listChildren copies it on each read, and findParent treats each
     * listed file as a child of parent.
     */
    public void cacheChildren(File parent, List<File> children) {
        childrenCache.put(parent, children);
    }

    /**
     * The options apply only when the stack is empty; once a position exists, the rebuild lists
     * without exclusions.
     */
    public void goToFileWithHistory(File target, boolean recordMove, final SearchState opt) throws Exception {
        if (this.history.size() == 0) {
            rebuildStack(target, recordMove, opt);
            return;
        }

        rebuildStack(target, recordMove, null);
    }

    public void addListener(String id, FileChangeListener callback) {
        synchronized (listeners) {
            listeners.put(id, callback);
        }
    }

    /**
     * When false, addToHistory records nothing, for moves and refreshes alike.
     */
    public void setEnabled(boolean b) {
        this.enabled = b;
    }

    @Override
    public FileFinder duplicate() throws Exception {
        return copy();
    }

    /**
     * Takes the newest undo entry and goes there. The file being left (current when null) goes
     * onto redo with the getCurrentEndMs value. busy keeps the goToFile move unrecorded, and the
     * target becomes pendingFile directly. With undo empty it returns null and changes nothing.
     */
    public File undo(File currentFile, SearchState opt) throws Exception {
        busy = true;
        try {
            synchronized (this.undoFiles) {
                if (this.undoFiles.size() == 0) {
                    return null;
                }
                currentFile = currentFile == null ? current(null) : currentFile;
                Integer ms = DbManager.openDatabase().getCurrentEndMs();
                addRedoEntry(currentFile, ms);
                File target = undoFiles.remove(undoFiles.size() - 1);
                goToFile(target, opt);
                pendingFile = target;
                notifyChanged();
                return target;
            }
        } finally {
            busy = false;
        }
    }

    /**
     * Opposite of undo: takes the newest redo entry, goes there unrecorded, makes it pending, and
     * pushes the file being left onto undo without a position.
     */
    public File redo(SearchState opt) throws Exception {
        busy = true;
        try {
            synchronized (undoFiles) {
                if (redoFiles.size() == 0) {
                    return null;
                }
                File currentFile = current(null);
                File target = redoFiles.remove(redoFiles.size() - 1);
                goToFile(target, opt);
                pendingFile = target;
                addToUndo(currentFile);
                return target;
            }
        } finally {
            busy = false;
        }
    }

    public void setRecordEnabled(boolean recordEnabled) {
        this.recordEnabled = recordEnabled;
    }

    @Override
    public synchronized List<File> getFiles() {
        return this.history.peek().getFiles();
    }

    /**
     * A fresh list on each call, with pathSorter first and reverseSorter second.
     */
    public synchronized List<Comparator<File>> defaultSorters() {
        List<Comparator<File>> l = new ArrayList<Comparator<File>>();
        l.add(pathSorter);
        l.add(reverseSorter);
        return l;
    }

    public boolean isBase(File dir) {
        return dir.equals(getBase());
    }

    public File getBase() {
        return base;
    }

    /**
     * Logs, then opens the first entry of last's parent, or of base when last has no parent; the
     * listing here is unfiltered.
     */
    public void goToParentOrBase(File last) throws Exception {
        Log.error("Defaulting to parent or base: " + last, new Object[0]);
        File newSource = last.getParentFile() != null ? last.getParentFile() : getBase();
        goToIndex(newSource, 0, null);
    }

    public File getParent() {
        File f = current(null);
        return f == null ? null : findParent(f);
    }

    public File getCurrent() {
        return current(null);
    }

    public File nextFile() {
        return next(null, null, null);
    }

    /**
     * Pops the top frame and points the frame below at the popped entry's parent, the directory
     * just left, returning what that frame pointed at before. At the top level it returns null and
     * records no move.
     */
    public File ascend() {
        if (history.size() <= 1) return null;
        File ps;
        try {
            File parent;
            PathState old;
            synchronized (this) {
                parent = this.history.peek().getCurrent();
                this.history.pop();
                old = this.history.peek();
            }
            ps = old.getCurrent();
            old.setCurrent(findParent(parent));
        } finally {
            commitMove();
        }
        return ps;
    }

    /**
     * Records the current position as a non-move, so recordEnabled does not block it, but busy and
     * enabled do.
     */
    public void refresh() {
        addToHistory(false);
    }

    /**
     * Returns the live lists used for undo and redo, not copies.
     */
    public List<File> getUndoFiles() {
        return undoFiles;
    }

    public List<File> getRedoFiles() {
        return redoFiles;
    }

    @Override
    public String toString() {
        synchronized (lock) {
            String s = "Navigator:\n  ["+history.peek().getCurrent() + "]\n";
            for (int i = history.size() - 1; i >= 0; i--) {
                s += "-> " + history.get(i).getBase() + "\n";
            }
            return s;
        }
    }

}
