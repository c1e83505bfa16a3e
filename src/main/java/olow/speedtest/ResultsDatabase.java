/*
 * Stores finished speed-test results in a local SQLite table through an SQLiteOpenHelper subclass.
 * open() has to run before insertResult. It asks for a writable database and falls back to a
 * readable one on SQLException. insertResult writes nothing and returns -1 unless the database is
 * open and writable. close() releases both the helper and the database handle.
 */
package olow.speedtest;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ResultsDatabase {

    private Context context;
    private ResultsOpenHelper mOpenHelper;
    /**
     * Null until open() is called.
     */
    private SQLiteDatabase database;

    public ResultsDatabase(Context context) {
        this.context = context;
    }

    /**
     * Each argument fills the column of the same meaning, and booleans are stored as the integers
     * 1 and 0. Returns the new row id, or -1 when nothing was inserted; SQLiteDatabase.insert also
     * returns -1 on failure, for example when a NOT NULL column receives null.
     */
    public long insertResult(
            String idServer,
            int download,
            int upload,
            int latency,
            int jitter,
            String date,
            String network,
            int type,
            double lat,
            double lon,
            String ip,
            String isp,
            boolean useSocket,
            boolean useInterfaceMeasurement,
            String serverName,
            long dataReceived,
            long dataSent,
            String resultSuffix)
    {
        ContentValues vals = new ContentValues();
        // Server id and suffix are joined with ';', so "42" and "a" become "42;a". A null suffix
        // becomes the text "null".
        vals.put("id_server", idServer + ";" + resultSuffix);
        vals.put("download", download);
        vals.put("upload", upload);
        vals.put("latency", latency);
        vals.put("jitter", jitter);
        vals.put("date", date);
        vals.put("network", network);
        vals.put("type", type);
        vals.put("lat", lat);
        vals.put("lon", lon);
        vals.put("ip", ip);
        vals.put("isp", isp);
        vals.put("use_socket", useSocket);
        vals.put("use_interface_measurement", useInterfaceMeasurement);
        vals.put("server_name", serverName);
        vals.put("data_received", dataReceived);
        vals.put("data_sent", dataSent);

        long rowId = -1;
        if(database != null && database.isOpen()) {
            if (!database.isReadOnly()) {
                rowId = database.insert("results", null, vals);
            }
        }

        return rowId;
    }

    /**
     * Calling open again closes the current handle before opening a new one.
     */
    public ResultsDatabase open(){
        // The schema version is 1. A higher version would run onUpgrade, which deletes every
        // stored result.
        mOpenHelper = new ResultsOpenHelper(context, "results.db", null, 1);
        
        if(database != null && database.isOpen()) {
            database.close();
        }

        // If the writable open fails, the readable handle makes later inserts return -1.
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

    private static class ResultsOpenHelper extends SQLiteOpenHelper {
        /**
         * @see
         * android.database.sqlite.SQLiteOpenHelper#SQLiteOpenHelper(android.content
         * .Context, java.lang.String,
         * android.database.sqlite.SQLiteDatabase.CursorFactory, int)
         */
        public ResultsOpenHelper(Context context, String name,
                                 SQLiteDatabase.CursorFactory cursorFactory, int version) {
            super(context, name, cursorFactory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if(db != null && db.isOpen()) {

                // id_server, date, network, ip, isp and server_name are NOT NULL, so passing null
                // for any of them makes the insert fail.
                db.execSQL("CREATE TABLE results(" +
                        " id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " id_server STRING NOT NULL," +
                        " download INTEGER," +
                        " upload INTEGER," +
                        " latency INTEGER," +
                        " jitter INTEGER," +
                        " date STRING NOT NULL," +
                        " network STRING NOT NULL," +
                        " type INTEGER," +
                        " lat DOUBLE," +
                        " lon DOUBLE," +
                        " ip STRING NOT NULL," +
                        " isp STRING NOT NULL," +
                        " use_socket INTEGER," +
                        " use_interface_measurement INTEGER," +
                        " server_name STRING NOT NULL," +
                        " data_received INTEGER," +
                        " data_sent INTEGER);"
                );
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if(db != null && db.isOpen()) {
                // An upgrade discards every stored result and recreates an empty table.
                db.execSQL("DROP TABLE IF EXISTS results");
                onCreate(db);
            }
        }

    }

}
