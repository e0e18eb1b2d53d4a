/*
 * Maps subclasses to table rows by reflection: the Table annotation on the class gives the table
 * and id column, and Column annotations on public fields give each field's column. Reads go
 * through loadOnColumns, which builds a WHERE clause, runs it through DatabaseHelper.queryRows and
 * copies each row into records with setValues and setColumn. Writes collect field values with
 * getValues and bind them with bindArgs, which formats Dates with the shared date format and
 * stores Booleans as 1 or 0. Every query, insert, update and delete here holds
 * DatabaseHelper.lock.
 */
package com.velvano.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sybelix.util.CollectionUtils;
import com.sybelix.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Record {


    /**
     * Expected row count passed to loadOnColumns: ZeroOrOne and One throw on other counts, and
     * Many forbids loading into an existing record.
     */
    public enum Cardinality{
        ZeroOrOne,
        One,
        Many
    }

    /**
     * A no-argument constructor is needed, since loadOnColumns creates records with newInstance.
     */
    public Record(){}

    /**
     * The subclass needs a Table annotation; without one the annotation is null and this call
     * throws.
     */
    public String getTable(){
        return getClass().getAnnotation(Table.class).table();
    }

    public String getIdColumn() {
        return getClass().getAnnotation(Table.class).idColumn();
    }

    /**
     * Loads the row with the given id into this record, if present
     * @param databaseWrapper
     * @param idValue
     * @return true if the row was found
     * @throws Exception
     */
    public boolean exists(DatabaseHelper databaseWrapper, Long idValue) throws Exception {
        // Loads into this object itself, so on a hit its fields hold the row, and on a miss they
        // stay unchanged.
        String idColumn = getIdColumn();
        List loaded = loadOnColumns(databaseWrapper, getClass(), CollectionUtils.mapOf(idColumn, idValue), Cardinality.ZeroOrOne, this);
        return loaded.size() > 0;
    }

    /**
     * Loads the rows whose columns match all of the given values
     * @param helper
     * @param aClass class of the records to create
     * @param columns column / value pairs to match
     * @param cardinality expected number of rows, if set
     * @param toLoad if set, the rows are loaded into it
     * @return the loaded records
     * @throws Exception
     */
    public static <T extends Record> List<T> loadOnColumns(DatabaseHelper helper, Class<? extends T> aClass, Map<String, Object> columns, Cardinality cardinality, T toLoad) throws Exception {
        synchronized (DatabaseHelper.lock){
            DatabaseHelper.logOperation("loadOnColumns");
            Record activeRecord;
            if(toLoad != null){
                activeRecord = toLoad;
            }
            else{
                // Without toLoad, a fresh record is created up front to read the table name, and
                // it is reused for the first row.
                activeRecord = aClass.newInstance();
            }
            String table = activeRecord.getTable();
            String sql = "select * from " + table + " where ";

            List<String> params = new ArrayList<>();
            String where = "";
            int i = 0;
            // Builds one condition per entry, joined by and: {name="a", id=5} gives name = ? and
            // id = 5, with "a" passed as a bound argument and numbers written inline.
            for(String column : columns.keySet()){
                Object val = columns.get(column);
                if(i > 0) where += " and ";
                if(val instanceof String) {
                    where += column + " = ? ";
                    params.add((String)val);
                }
                else if(val instanceof Integer) {
                    where += column + " = " + val;
                }
                else if(val instanceof Long) {
                    where += column + " = " + val;
                }
                else{
                    // Only String, Integer and Long values pass; a null value also ends up here.
                    throw new Exception("type not supported: " + val);
                }
                i++;
            }
            String[] args;
            if(params.size() > 0){
                args = new String[params.size()];
                for(i = 0; i < params.size(); i++){
                    args[i] = params.get(i);
                }
            }
            else{
                // queryRows gets null instead of an empty array when nothing is bound.
                args = null;
            }
            sql += where;
            List<LinkedHashMap> rows = helper.queryRows(sql, args);
            // Counts are checked before any row is copied, so a failed check leaves toLoad
            // unchanged.
            if(cardinality != null) {
                switch (cardinality) {
                    case ZeroOrOne:
                        if(rows.size() > 1) throw new Exception("Expected zero or one");
                        break;
                    case One:
                        if(rows.size() != 1) throw new Exception("Expected One");
                        break;
                    case Many:
                        if(toLoad != null) throw new Exception("Cannot have many and toLoad set");
                        break;
                }
            }
            List result = new ArrayList<>();

            Record switchIfNotExisting = activeRecord;
            // With toLoad set, every row is written into that same object; otherwise the first row
            // uses the record created above, and each later row gets a new instance.
            for(LinkedHashMap row: rows){
                Record recordToUse;
                if( toLoad != null){
                    recordToUse = toLoad;
                    toLoad = (T) switchIfNotExisting;
                }
                else{
                    if(activeRecord == null) {
                        activeRecord = switchIfNotExisting;
                        activeRecord = aClass.newInstance();
                    }
                    recordToUse = activeRecord;
                    activeRecord = null;
                }
                recordToUse.setValues(row);
                result.add(recordToUse);
            }
            return result;
        }
    }

    public void setValues(Map row) throws Exception {
        // Every column in the row must map to a field, because setColumn throws when none matches;
        // with select * each table column needs a Column field.
        for(Object column: row.keySet()){
            setColumn(column, row.get(column));
        }
    }

    protected void setColumn(Object column, Object val) throws Exception {
        // Searches public fields only, including inherited ones, for a Column annotation naming
        // this column.
        for (Field field : getClass().getFields()) {
            Column columnMeta = field.getAnnotation(Column.class);
            if (columnMeta != null) {
                String dbColumn = columnMeta.column();
                if(!column.equals(dbColumn)) continue;
                try {
                    if(val == null){
                        field.set(this, val);
                        return;
                    }
                    // Dates arrive as text and are parsed with the shared format. Integer, Short
                    // and Boolean fields are converted from the Long that readRow produces, with
                    // any non-zero value meaning true. Other field types take the value unchanged.
                    if(field.getType() == Date.class){
                        val = DatabaseHelper.dateFormat.parse((String) val);
                    }
                    else if(field.getType() == Integer.class){
                        if(val instanceof Number == false) throw new Exception("not implemented: " + field);
                        val = ((Number) val).intValue();
                    }
                    else if(field.getType() == Short.class){
                        if(val instanceof Number == false) throw new Exception("not implemented: " + field);
                        val = ((Number) val).shortValue();
                    }
                    else if(field.getType() == Boolean.class){
                        if(val instanceof Number == false) throw new Exception("not implemented: " + field);
                        val = ((Number) val).intValue() != 0;
                    }
                    field.set(this, val);
                    return;
                }
                catch (Exception e){
                    throw new Exception("error on field " + field + "; column: " + dbColumn + "; val: " + val, e);
                }
            }
        }
        throw new Exception("Field not found: " + column);
    }

    public List<Record> loadByColumn(DatabaseHelper databaseWrapper, String column, String value) throws Exception {
        // Loads every row whose column equals the given text value, each as a new record.
        return loadMany(databaseWrapper, CollectionUtils.mapOf(column, value));
    }

    public <T> List<T> loadMany(DatabaseHelper databaseWrapper, Map<String, Object> columns) throws Exception {
        return (List) loadOnColumns(databaseWrapper, getClass(), columns, Cardinality.Many, null);
    }

    public void updateColumn(DatabaseHelper databaseWrapper, String column, String value) throws Exception {
        synchronized (DatabaseHelper.lock){
            // Writes one column by id without changing this object's field; the id comes from the
            // current field values.
            databaseWrapper.getDatabase().execSQL("UPDATE " + getTable() + " SET " + column + " = ? WHERE " + getIdColumn() + " = ?", new Object[]{value, getValues().get(getIdColumn())});
        }
    }

    public long insert(SQLiteDatabase database) throws Exception {
        synchronized (DatabaseHelper.lock){
            DatabaseHelper.logOperation("insert");
            if(Log.isDebug()) {
                // In debug mode this throws for classes missing from the cleanup limits.
                CleanupTask.checkTested(getClass());
            }
            Map<String, Object> valuesMap = getValues();

            String statement = "INSERT INTO " + getTable() + " ( ";
            int count = 0;
            StringBuilder sbColumns = new StringBuilder();
            StringBuilder sbParams = new StringBuilder();

            // Columns and params are filled in one pass over the same map, so placeholders line up
            // with values in whatever order the HashMap yields.
            Object[] params = new Object[valuesMap.keySet().size()];

            for (String columnName : valuesMap.keySet()) {
                if (sbColumns.length() > 0){
                    sbColumns.append(", ");
                    sbParams.append(", ");
                }
                sbColumns.append(columnName);
                sbParams.append(" ? ");
                params[count] = valuesMap.get(columnName);
                count++;
            }
            // Example: fields id=null and name="a" give INSERT INTO T ( id, name ) values ( ? , ?
            // ), with the null id bound as NULL.
            statement += sbColumns + " ) values ( " + sbParams + ")";
            SQLiteStatement sqlStatement = database.compileStatement(statement);
            bindArgs(sqlStatement, params);

            long id;
            try {
                // executeInsert returns the new row id, which is written back into the id field;
                // setColumn narrows it if that field is an Integer or Short.
                id = sqlStatement.executeInsert();
                setColumn(getIdColumn(), id);
            } finally {
                sqlStatement.close();
            }
            return id;
        }
    }

    public int update(SQLiteDatabase database) throws Exception {
        synchronized (DatabaseHelper.lock){
            DatabaseHelper.logOperation("update");
            String idColumn = getIdColumn();
            Map<String, Object> valuesMap = getValues();
            Object idValue = valuesMap.get(idColumn);
            if(idValue == null) throw new Exception("id '" + idColumn + "' not set");
            // The id is taken out of the SET list and appended to the WHERE clause as literal
            // text.
            valuesMap.remove(idColumn);
            int count = 0;

            Object[] params = new Object[valuesMap.keySet().size()];
            StringBuilder sbValues = new StringBuilder();
            sbValues.append("UPDATE " + getTable() + " ");
            sbValues.append(" set ");
            for (String columnName : valuesMap.keySet()) {
                if (count > 0) sbValues.append(", ");
                Object val = valuesMap.get(columnName);
                sbValues.append(" " + columnName + " = ? ");
                params[count] = val;

                count++;
            }
            sbValues.append(" where " + idColumn + " = " + idValue);
            SQLiteStatement sqlStatement = database.compileStatement(sbValues.toString());
            bindArgs(sqlStatement, params);
            try {
                // Returns the number of rows changed, which is 0 when no row has this id.
                int updatedCount = sqlStatement.executeUpdateDelete();
                return updatedCount;
            } finally {
                sqlStatement.close();
            }
        }
    }

    public void delete(SQLiteDatabase database) throws Exception {
        synchronized (DatabaseHelper.lock){
            DatabaseHelper.logOperation("delete");
            Map<String, Object> valuesMap = getValues();
            String idColumn = getIdColumn();
            // The id field must be set; its text form is bound as the delete argument.
            Object id = valuesMap.get(idColumn).toString();
            database.delete(getTable(), " " + idColumn + " = ?", new String[]{id.toString()});
        }
    }

    public final Map<String, Object> getValues() throws Exception {
        // Builds a new map on each call, so update can remove entries from it; fields holding null
        // are included with a null value.
        Map<String, Object> valuesMap = new HashMap<>();
        for(Field field: getClass().getFields()){
            Column column = field.getAnnotation(Column.class);
            if(column != null) {
                String columnName = column.column();
                if(columnName == null) throw new Exception("Must set column: " + field);
                valuesMap.put(columnName, field.get(this));
            }
        }
        return valuesMap;
    }

    private void bindArgs(SQLiteStatement sqlStatement, Object[] params) throws Exception {
        // SQLite bind indexes start at 1.
        int i = 1;
        for (Object value : params) {
            if(value instanceof Date){
                String formatted = DatabaseHelper.dateFormat.format((Date) value);
                sqlStatement.bindString(i, formatted);
            }
            else if(value instanceof String){
                sqlStatement.bindString(i, (String) value);
            }
            else if(value instanceof Long){
                sqlStatement.bindLong(i, (Long) value);
            }
            else if(value instanceof Integer){
                sqlStatement.bindLong(i, (Integer) value);
            }
            else if(value instanceof Short){
                sqlStatement.bindLong(i, (Short) value);
            }
            else if(value instanceof Boolean){
                sqlStatement.bindLong(i, ((Boolean) value) ? 1 : 0);
            }
            else {
                // Null binds as NULL; any other unhandled type, such as a Double, throws.
                if (value != null) throw new Exception("not implemented: " + value);
                sqlStatement.bindNull(i);
            }
            i++;
        }
    }

}
