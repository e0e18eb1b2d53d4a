/*
 * Trims tables that outgrow their row limits. Each run counts, under the shared database lock, how
 * far each configured table is above its limit, then deletes its oldest rows by the created column
 * in batches of at most ten, pausing between batches. Table and id column names come from each
 * class's Table annotation. In debug mode the constructor also records the configured classes, so
 * checkTested can flag a class that is inserted without a limit.
 */
package com.velvano.database;

import com.velvano.musicplayer.gui.settings.SettingsScreen;
import com.sybelix.util.BackgroundTask;
import com.sybelix.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CleanupTask extends BackgroundTask{
    /**
     * Pause in milliseconds before each run starts counting; scheduleCleanup passes 1000.
     */
    private final int intervalMs;
    private Map<? extends Class<? extends Record>, Integer> limits;
    private final DatabaseHelper owner;
    /**
     * Static, so the last constructed task decides which classes checkTested accepts; it is only
     * filled in debug mode.
     */
    private static List<? extends Class<? extends Record>> entityClasses;

    //used to make sure all of the entity classes have been tested, in order not to forget to test any.
    public static void checkTested(Class<? extends Record> aClass) throws Exception {
        // Record.insert calls this in debug mode; the constructor is the only place entityClasses
        // is set, so a CleanupTask must have been constructed first.
        synchronized (DatabaseHelper.lock){
            if(Log.isDebug() && !entityClasses.contains(aClass)){
                throw new Exception("Didn't test: " + aClass);
            }
        }
    }

    public CleanupTask(DatabaseHelper owner, int intervalMs, Map<? extends Class<? extends Record>, Integer> limits) {
        this.owner = owner;
        this.intervalMs = intervalMs;
        this.limits = limits;

        if(Log.isDebug()) {
            entityClasses = new ArrayList<>(limits.keySet());
        }
    }

    /**
     * Returns how many rows the table holds beyond the limit, never below zero: 130 rows with
     * limit 100 gives 30, and 80 rows gives 0.
     */
    private Long countExcess(Class<? extends Record> entityClass, int limit) throws Exception {
        Table table = entityClass.getAnnotation(Table.class);
        // This rejects classes without a Table annotation before getTable reads the annotation.
        if(table == null) throw new Exception(entityClass + " Must have mappedTable");
        String tableName = getTable(entityClass);
        Long count = owner.countRows(tableName);
        return Math.max(count - limit, 0);
    }

    private void cleanBatch(Class<? extends Record> entityClass, Long excess, int[] cleaned, int[] deleted) throws Exception {
        String tableName = getTable(entityClass);
        String idColumn = getIdColumn(entityClass);

        // At most ten ids per batch, so each delete holds the lock only briefly; an excess of 23
        // is cleared as 10, 10, then 3.
        Long limit = Math.min(excess, 10);
        List oldest = owner.selectAscending(tableName, idColumn, "created", limit);

        // Constraint failures are skipped, so rows still referenced elsewhere stay, and
        // actualDeleted can be lower than the batch size.
        int actualDeleted = owner.deleteWhereIn(tableName, idColumn, oldest, true);

        // cleaned holds the requested batch size, not the number deleted, so the remaining excess
        // in execute still shrinks when rows could not be deleted, and the loop ends.
        cleaned[0] = limit.intValue();
        deleted[0] = actualDeleted;
    }

    public String getIdColumn(Class<? extends Record> entityClass) {
        return entityClass.getAnnotation(Table.class).idColumn();
    }

    @Override
    protected void execute() throws Exception {
        Log.sleep(intervalMs);
        Long countExcess;

        Map<Class<? extends Record>, Long> cleanups = new HashMap<>();
        //number of rows above the limit, per entity class

        int totalExcess = 0;
        for (Class<? extends Record> entityClass : limits.keySet()) {
            // The lock is taken once per class rather than around the whole loop, so other
            // database work can run between counts.
            synchronized (DatabaseHelper.lock) {
                int limit = limits.get(entityClass);
                countExcess = countExcess(entityClass, limit);
                if (countExcess != null) {
                    cleanups.put(entityClass, countExcess);
                    totalExcess += countExcess;
                }
            }
        }

        // Publishes the total excess through SettingsScreen.devModeLabel; per-batch progress
        // replaces it below.
        SettingsScreen.devModeLabel = "Total excess: " + totalExcess;

        //now iterate over the cleanup lists and process them in order / slices
        int[] cleaned = new int[1];
        int[] deleted = new int[1];
        for (Class c : cleanups.keySet()) {
            // Caps each class at 1000 batches, so a run deletes at most 10000 rows per class.
            for (int maxBatches = 0; ++maxBatches <= 1000; ) {
                Long excess = cleanups.get(c);
                // The loop moves to the next class once the remaining excess reaches zero.
                if (excess == 0) break;
                cleanBatch(c, excess, cleaned, deleted);
                SettingsScreen.devModeLabel = "Cleaned: " + cleaned[0] + "/" + deleted[0];
                cleanups.put(c, excess - cleaned[0]);
                Log.sleep(1000);
            }
        }

        Log.info("cleanup finished... " + totalExcess);
    }

    public String getTable(Class<? extends Record> entityClass) {
        return entityClass.getAnnotation(Table.class).table();
    }

}
