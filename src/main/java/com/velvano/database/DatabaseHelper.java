/*
 * Wraps one Android SQLite database for subclasses that supply its name and setup scripts. open
 * runs the scripts once, and the query helpers return rows as maps keyed by column name. Every
 * method that touches the database synchronizes on the static lock, and Record and CleanupTask
 * take the same lock, so all helpers and records share one monitor. Statement failures are
 * rethrown wrapped with the SQL text, and deleteWhereIn unwraps them to skip constraint
 * violations. scheduleCleanup builds the per-entity row limits and starts a CleanupTask.
 */
package com.velvano.database;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.velvano.musicplayer.db.DbManager;
import com.velvano.musicplayer.db.model.Bookmark;
import com.velvano.musicplayer.db.model.Directory;
import com.velvano.musicplayer.db.model.MusicFile;
import com.velvano.musicplayer.db.model.Play;
import com.velvano.musicplayer.db.model.Session;
import com.velvano.musicplayer.gui.theme.AppTheme;
import com.velvano.util.FileUtils;
import com.sybelix.util.BackgroundTask;
import com.sybelix.util.CollectionUtils;
import com.sybelix.util.ErrorReporter;
import com.sybelix.util.Log;
import com.sybelix.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class DatabaseHelper {
    
    //to be used to synchronize on all the operations
    public static Object lock = new Object();
    /**
     * Shared format for Date values: Record.bindArgs writes dates with it and Record.setColumn
     * parses them back, so stored date text must match this pattern.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SQLiteDatabase database;
    /**
     * Set when open fails; open still marks itself initialized, so a failed open is not retried.
     */
    private boolean failed = false;

    /**
     * Static, so the activity from the most recent open call is the one openDatabase uses to
     * locate the file.
     */
    protected static Activity activity;
    boolean initialized = false;
    
    public static void logError(Throwable exception){
        com.velvano.util.ErrorReporter.logError(exception);
    }
    // sql scripts executed when the database is opened
    abstract protected List<String> getStatements() throws IOException;

    /**
     * openDatabase resolves this name to a file path through FileUtils.getFilePath.
     */
    abstract protected String getDatabaseName();
    

    /**
     * Called at the start of several operations; its body is empty, so the calls have no effect.
     */
    public static void logOperation(String operation){
    }

    /**
     * deletes all the rows with id into ids parameter.
     * @param table name of the table
     * @param columnName name of the column
     * @param ids ids to be deleted
     * @param ignoreConstraintError if given, ignores an constraint error, continuing with next id.
     */
    public int deleteWhereIn(String table, String columnName, List ids, boolean ignoreConstraintError) throws Exception {
        // Issues one delete per id rather than a single IN clause, so a constraint failure on one
        // id does not stop the others: with ids 1, 2, 3 and row 2 still referenced, two rows go
        // and 2 is returned. The ids are written into the SQL as text.
        synchronized (lock) {
            int deleted = 0;
            for(Object id: ids){
                String command = "delete from " + table + " where " + columnName + " = " + id;
                try {
                    execute(command);
                    deleted ++;
                } catch (SQLiteConstraintException exception) {
                    if (!ignoreConstraintError) {
                        throw exception;
                    }
                } catch (Exception e) {
                    // execute wraps every failure in a plain Exception whose cause is the
                    // original, so a constraint violation normally arrives here rather than in the
                    // catch above.
                    if (ignoreConstraintError && e.getCause() != null && e.getCause() instanceof SQLiteConstraintException) {
                        continue;
                    }
                    else
                    {
                        throw e;
                    }
                }
            }
            return deleted;
        }
    }

    private LinkedHashMap readRow(Cursor cursor) throws Exception {
        synchronized (lock) {
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String columnName = cursor.getColumnName(i);
                int columnType = cursor.getType(i);
                Object value;
                // getString returns null for null columns, and integers come back as Long. Floats
                // or blobs throw, so every queried column must be text, integer or null.
                if (columnType == Cursor.FIELD_TYPE_STRING || columnType == Cursor.FIELD_TYPE_NULL) {
                    value = cursor.getString(i);
                } else if (columnType == Cursor.FIELD_TYPE_INTEGER) {
                    value = cursor.getLong(i);
                } else {
                    throw new Exception("Not supported: " + columnType);
                }
                // Keys are the cursor's column names, so an expression column keeps its text;
                // countRows relies on this for count(*).
                row.put(columnName, value);
            }
            return row;
        }
    }

    public Cursor query(String sql, String[] args){
        synchronized (lock) {
            // Uses the database field directly, so open or getDatabase must have run first; the
            // caller owns the cursor and must close it.
            return database.rawQuery(sql, args);
        }
    }

    public SQLiteDatabase getDatabase() {
        synchronized (lock){
            // Opens the database lazily on first use, and later calls return the same instance.
            return database == null ? openDatabase(): database;
        }
    }

    public List selectAscending(String from, String selectColumn, String orderColumn, Long limit) throws Exception {
        return selectOrdered(from, selectColumn, orderColumn, limit, true);
    }

    public List selectDescending(String from, String selectColumn, String orderColumn, Long limit) throws Exception {
        return selectOrdered(from, selectColumn, orderColumn, limit, false);
    }

    public List selectOrdered(String from, String selectColumn, String orderColumn, Long limit, boolean ascending) throws Exception {
        // A null limit means no limit, which SQLite takes as "limit -1"; "limit null" fails.
        List<LinkedHashMap> rows = queryAll("select " + selectColumn + " from " + from + " order by " + orderColumn + " " + (ascending ? "asc": "desc") + " limit " + (limit == null ? -1 : limit));
        // Example: selectAscending("T", "id", "created", 10L) runs select id from T order by
        // created asc limit 10 and returns the ten id values.
        return extractColumn(rows, selectColumn);
    }

    public List extractColumn(List<LinkedHashMap> rows, String columnName) {
        // Flattens the rows to one column's values in row order; a row without that column
        // contributes null.
        List result = new ArrayList(rows.size());
        for(LinkedHashMap row : rows){
            result.add(row.get(columnName));
        }
        return result;
    }

    public void open(Activity activity) {
        synchronized (lock){
            // initialized is set in the finally block, so the scripts run at most once per helper,
            // even if they fail.
            if(!initialized) {
                try {
                    this.activity = activity;
                    openDatabase();
                    List<String> statements = getStatements();
                    for (String sql : statements) {
                        sql = sql.trim();
                        if(sql.length() == 0){
                            continue;
                        }
                        runScript(sql);
                    }
                    // On a first run in debug mode, fake files are populated on a background
                    // thread, after the scripts have created the schema.
                    if(AppTheme.isFirstRun && Log.isDebug()) {
                        new BackgroundTask() {
                            @Override
                            protected void execute() throws Exception {
                                DbManager.populateFakeFiles();
                            }
                        }.start();
                    }
                } catch (Throwable e) {
                    failed = true;
                    ErrorReporter.report(e);
                }
                finally {
                    initialized = true;
                }
            }
        }
    }

    private SQLiteDatabase openDatabase() {
        synchronized (lock){
            String path = FileUtils.getFilePath(activity, getDatabaseName());
            database = SQLiteDatabase.openOrCreateDatabase(new File(path),null);
            // With foreign keys on, deleting a referenced row raises a constraint error, which
            // deleteWhereIn can skip; synchronous off stops SQLite from waiting for disk syncs.
            database.execSQL("PRAGMA foreign_keys = ON");
            database.execSQL("pragma synchronous=off");
            return database;
        }
    }

    public void runScript(String script) throws Exception {
        synchronized (lock){
            logOperation("runScript");
            // Splits the script on semicolons, since execSQL runs one statement at a time.
            List<String> statements = StringUtils.splitBy(script, ";", true);
            for (String sql : statements) {
                //dont execute comments
                if(sql.startsWith("#")) continue;
                execute(sql);
            }
        }
    }

    public void execute(String statement) throws Exception {
        synchronized (lock){
            try {
                database.execSQL(statement);
            } catch (Throwable throwable) {
                // Keeps the original failure as the cause, which deleteWhereIn inspects.
                throw new Exception("Error on statement:\n" + statement + "\n" + throwable, throwable);
            }
        }
    }

    public List<LinkedHashMap> queryRows(String sql, String[] args) throws Exception {
        synchronized (lock) {
            Cursor res = null;
            res = query(sql, args);
            List<LinkedHashMap> rows = new ArrayList();
            try{
                while (res.moveToNext()) {
                    //read current row to a local map.
                    LinkedHashMap<String, Object> row = readRow(res);
                    rows.add(row);
                }
            }
            finally{
                // The cursor is closed even if reading a row throws.
                res.close();
            }
            return rows;
        }
    }

    public List<LinkedHashMap> queryAll(String sql) throws Exception {
        return queryRows(sql, null);
    }

    public Long countRows(String table) throws Exception {
        List<LinkedHashMap> rows = queryAll("select count(*) from " + table);
        // count(*) yields one integer row, read back as the Long stored under the key count(*).
        return (Long) rows.get(0).get("count(*)");
    }

    public void scheduleCleanup() {
        // Limits scale with AppTheme.getScrollDelay(): with a delay of 30, bookmarks and plays
        // keep 300 rows, music files 150, directories 60 and sessions 30.
        int constantScrollsToLiveInBookmarks = 10;
        Map<? extends Class<? extends Record>, Integer> limits = CollectionUtils.mapOf(
                Bookmark.class, constantScrollsToLiveInBookmarks * AppTheme.getScrollDelay(),
                Play.class, constantScrollsToLiveInBookmarks * AppTheme.getScrollDelay(),
                MusicFile.class, 5 * AppTheme.getScrollDelay(),
                Directory.class, 2 * AppTheme.getScrollDelay(),
                Session.class, AppTheme.getScrollDelay()
        );
        // These keys are also the classes checkTested accepts in debug mode, so each Record
        // subclass that gets inserted needs an entry here.
        new CleanupTask(this, 1000, limits).start();
    }

}
