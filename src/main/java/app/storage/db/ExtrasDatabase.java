/*
 * Supplies the SQLite helper for log extras. onCreate adds a log_extras table that holds sail,
 * board, wind direction, water and wind values for each log row, then runs
 * DatabaseHelper.onCreate. getInstance keeps one instance built on the application context.
 */
package app.storage.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.cache.DatabaseHelper;

public class ExtrasDatabase extends DatabaseHelper {
    /**
     * Lists the extras data columns without _id and log_id; LogExtrasDatabase hands this list to
     * its base class.
     */
    protected static final String[] columns = {"sail", "board", "direction", "water", "wind"};
    private static ExtrasDatabase instance;

    private ExtrasDatabase(Context context) {
        super(context);
    }

    public static ExtrasDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ExtrasDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // ON DELETE CASCADE removes a log's extras together with the log only where SQLite foreign
        // key enforcement is on for the connection.
        database.execSQL("CREATE TABLE log_extras ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "log_id INTEGER NOT NULL, "
                + "sail REAL, "
                + "board TEXT, "
                + "direction INTEGER, "
                + "water INTEGER, "
                + "wind INTEGER, "
                + "FOREIGN KEY ( log_id ) REFERENCES log ( _id ) ON DELETE CASCADE );");
        super.onCreate(database);
    }
}
