/*
 * Stores records in one SQLite table with id, category, description and date-time columns. The
 * table name, column names and SQL pieces all come from string resources. The constructor keeps
 * the context and column names in static fields, then builds a version 1 DatabaseOpenHelper. That
 * helper's onCreate uses those column names to create the table the first time the file is opened.
 * Insert, update and delete each open a writable connection, run one statement and close it. The
 * three date-range query methods format SQL text from resources and use the database field as it
 * stands, so open() must come first; the cursor is read before close().
 */
package com.velvovel.workreporthelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
    Use SQLite database to store recording records
 */

public class RecordDatabase {

    /**
     * Static, so every instance shares the context and column names, and each new RecordDatabase
     * overwrites them with its own.
     */
    private static Context context;
    // database of SQLiteDatabase data type
    private SQLiteDatabase database;
    // DatabaseOpenHelper instance
    private DatabaseOpenHelper openHelper;

    private static String idColumn;
    private static String categoryColumn;
    private static String descriptionColumn;
    private static String dateTimeColumn;

    public RecordDatabase(Context context){
        RecordDatabase.context = context;
        // Load all column names from string resources
        loadColumnNames();

        // No file is opened here. The helper opens or creates the database on the first
        // getWritableDatabase call, in open().
        openHelper = new DatabaseOpenHelper(context, context.getResources().getString(R.string.dbName),
                null, 1);
    }

    private void loadColumnNames(){
        idColumn = this.context.getResources().getString(R.string.KEY_ID);
        categoryColumn= this.context.getResources().getString(R.string.KEY_TASK_CATEGORY);
        descriptionColumn = this.context.getResources().getString(R.string.KEY_TASK_DESCRIPTION);
        dateTimeColumn = this.context.getResources().getString(R.string.KEY_DATE_N_TIME);
    }

    public void open(){
        // On the first call for a new file, the helper runs onCreate, which needs the column names
        // loaded in the constructor.
        database = openHelper.getWritableDatabase();
    }

    public void close(){
        // If open() was never called, database is still null and close() does nothing.
        if (database != null){
            database.close();
        }
    }

    // Insert new record into database
    // @param
    // (String category, String description, String date)
    public void insertRecord(String category, String description, String date){
        ContentValues newRecord = new ContentValues();
        newRecord.put(categoryColumn, category);
        newRecord.put(descriptionColumn, description);
        newRecord.put(dateTimeColumn, date);

        open();
        database.insert(
            context.getResources().getString(R.string.dbTable),
            null,
            newRecord);
        close();
    }

    // update existing record
    // @param
    // (long id, String category, String description, String date)

    public void updateRecord(long id, String category, String description, String date){
        ContentValues updateValues = new ContentValues();
        updateValues.put(categoryColumn, category);
        updateValues.put(descriptionColumn, description);
        updateValues.put(dateTimeColumn, date);

        // strFormatLeftEqualRight is filled with the id column name and the id. The id is a long,
        // so that part of the clause holds only digits and a possible minus sign. The other update
        // arguments are null because no ? placeholders are used.
        String where = String.format(
                context.getString(R.string.strFormatLeftEqualRight),
                idColumn, id);

        open();
        // All three value columns of the matching row are overwritten. If no row has that id, the
        // update changes nothing and raises no error.
        database.update(
                context.getResources().getString(R.string.dbTable),
                updateValues,
                where,
                null);
        close();
    }

    // get details of a record
    // @param
    // long id
    // @return
    // Cursor
    public Cursor queryRecord(long id){
        // A null column list returns every column. database must already be open.
        return database.query(context.getResources().getString(R.string.dbTable), null,
                String.format(context.getString(R.string.strFormatLeftEqualRight),
                        idColumn, id),
                null, null, null, null);
    }

    // load and sort records saved on a certain date
    // @param
    // String targetDate
    // @return
    // Cursor
    public Cursor queryByDate(String targetDate) {
        // The whole statement comes from the str8GroupQuery pattern filled with eight pieces.
        // targetDate is written into the SQL text, and the rows are ordered by category.
        String query = String.format(
                context.getResources().getString(R.string.str8GroupQuery),
                context.getResources().getString(R.string.dbSelectAllFrom),
                context.getResources().getString(R.string.dbTable),
                context.getResources().getString(R.string.dbWhereDate),
                dateTimeColumn, context.getResources().getString(R.string.dbEqual),
                targetDate, context.getResources().getString(R.string.dbOrderBy),
                categoryColumn);
        return database.rawQuery(query, null);
    }

    // load all records save in the target week
    // @param
    // String targetWeek
    // String targetYear
    // @return
    // Cursor
    public Cursor queryByWeek(String targetWeek, String targetYear) {

        // The str10GroupQuery pattern takes ten pieces, in order. The strDBFormatWeekYear format
        // and the date-time column come before the comparison piece, followed by targetWeek, then
        // targetYear, then the order by category.
        String query = String.format(
                context.getResources().getString(R.string.str10GroupQuery),
                context.getResources().getString(R.string.dbSelectAllFrom),
                context.getResources().getString(R.string.dbTable),
                context.getResources().getString(R.string.dbWhereStrftime),
                context.getResources().getString(R.string.strDBFormatWeekYear),
                dateTimeColumn, context.getResources().getString(R.string.dbEqual),
                targetWeek, targetYear, context.getResources().getString(R.string.dbOrderBy),
                categoryColumn);
        return database.rawQuery(query, null);
    }

    // load all records saved in the target month
    // @param
    // String targetMonth
    // String targetYear
    // @return
    // Cursor
    public Cursor queryByMonth(String targetMonth, String targetYear) {
        // Same pattern and argument order as queryByWeek, but with strDBFormatMonthYear in place
        // of the week format, followed by targetMonth and targetYear.
        String query = String.format(
                context.getResources().getString(R.string.str10GroupQuery),
                context.getResources().getString(R.string.dbSelectAllFrom),
                context.getResources().getString(R.string.dbTable),
                context.getResources().getString(R.string.dbWhereStrftime),
                context.getResources().getString(R.string.strDBFormatMonthYear),
                dateTimeColumn,
                context.getResources().getString(R.string.dbEqual),
                targetMonth, targetYear, context.getResources().getString(R.string.dbOrderBy),
                categoryColumn);
        return database.rawQuery(query, null);
    }

    // Delete a record from the database
    // @param
    // long id
    public void deleteRecord(long id){
        // This uses the same id-based where clause as updateRecord. A missing id deletes nothing.
        open();
        database.delete(
                context.getResources().getString(R.string.dbTable),
                String.format(
                        context.getResources().getString(R.string.strFormatLeftEqualRight),
                        idColumn, id),
                null);
        close();
    }

    /**
     * onCreate uses the outer static context and column names, so the constructor's
     * loadColumnNames call must run before the helper opens the database.
     */
    private class DatabaseOpenHelper extends SQLiteOpenHelper{

        // Constructor
        public DatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                                  int version){
            super (context, name, factory, version);
        }

        // Creates a table
        @Override
        public void onCreate(SQLiteDatabase db){
            String dbCreate;
            // The CREATE statement is filled from resources in this order: the create keyword and
            // table, then each of the four columns followed by its type piece.
            dbCreate = String.format(
                    context.getResources().getString(R.string.strFormatCreateTable),
                    context.getResources().getString(R.string.dbCreateTable),
                    context.getResources().getString(R.string.dbTable),
                    idColumn, context.getResources().getString(R.string.dbIntPriKeyAuto),
                    categoryColumn, context.getResources().getString(R.string.dbTextNotNull),
                    descriptionColumn, context.getResources().getString(R.string.dbTextNotNull),
                    dateTimeColumn, context.getResources().getString(R.string.dbDateTimeNotNull));

            db.execSQL(dbCreate);
        }

        /**
         * The version is always 1 here, so this empty method never runs.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){ }
    }

}
