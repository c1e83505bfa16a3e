/*
 * Opens a local SQLite database of stored tests and counts its rows. The open/close lifecycle
 * follows the results store: open() asks for a writable handle, falls back to a readable one on
 * SQLException, and has to run before countTests. The table schema lives in the nested helper and
 * is recreated empty on any version upgrade.
 */
package olow.speedtest;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TestsDatabase {

    private Context context;
    private TestsOpenHelper mOpenHelper;
    private SQLiteDatabase database;

    public TestsDatabase(Context context){
        this.context = context;
    }

    public TestsDatabase open(){
        // The schema version is 1. A higher version would run onUpgrade and delete every stored
        // test.
        mOpenHelper = new TestsOpenHelper(context, "speedtest.db", null, 1);
        
        if(database != null && database.isOpen()) {
            database.close();
        }

        // Counting still works on the read-only fallback, since it only reads.
        try {
            database = mOpenHelper.getWritableDatabase();
        } catch(SQLException e) {
            database = mOpenHelper.getReadableDatabase();
        }
        
        return this;
    }

    public void close(){
        if(mOpenHelper!= null) {
            mOpenHelper.close();
        }

        if(database != null && database.isOpen()) {
            database.close();
        }
    }

    /**
     * COUNT(*) always returns exactly one row, so moveToFirst lands on it. The method returns 0 if
     * no usable cursor comes back.
     */
    public int countTests()
    {
        int count = 0;

        Cursor pointCursor= database.rawQuery("SELECT Count(*) FROM tests", null);

        if(pointCursor != null && !pointCursor.isClosed()) {
            pointCursor.moveToFirst();
            count = pointCursor.getInt(0);
            pointCursor.close();
        }

        return count;
    }

    private static class TestsOpenHelper extends SQLiteOpenHelper {
        /**
         * @see
         * android.database.sqlite.SQLiteOpenHelper#SQLiteOpenHelper(android.content
         * .Context, java.lang.String,
         * android.database.sqlite.SQLiteDatabase.CursorFactory, int)
         */
        public TestsOpenHelper(Context context, String name,
                               SQLiteDatabase.CursorFactory cursorFactory, int version) {
            super(context, name, cursorFactory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if(db != null && db.isOpen()) {

                // Every column except id and id_server is NOT NULL text, so each insert has to
                // supply all of them.
                db.execSQL("CREATE TABLE tests("
                        + " id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " id_server INTEGER DEFAULT 0,"
                        + " download STRING NOT NULL,"
                        + " upload STRING NOT NULL,"
                        + " latency STRING NOT NULL,"
                        + " dt STRING NOT NULL,"
                        + " dc STRING NOT NULL,"
                        + " ut STRING NOT NULL,"
                        + " uc STRING NOT NULL,"
                        + " lt STRING NOT NULL,"
                        + " time STRING NOT NULL,"
                        + " type STRING NOT NULL,"
                        + " network STRING NOT NULL,"
                        + " ip STRING NOT NULL,"
                        + " hash STRING NOT NULL);"
                );
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if(db != null && db.isOpen()) {

                // An upgrade discards all stored tests before recreating the table.
                db.execSQL("DROP TABLE IF EXISTS tests");

                onCreate(db);

            }
        }

    }

}
