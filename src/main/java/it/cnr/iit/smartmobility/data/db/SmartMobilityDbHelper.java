package it.cnr.iit.smartmobility.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Manages a local database for user data.
 */
public class SmartMobilityDbHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases. onCreate runs only
     * when the file does not exist yet, so changed CREATE statements never reach installed copies
     * on their own.
     */
    public static final int DB_VERSION = 1;
    public static final String DB_NAME = "SmartMobility.db";


    public SmartMobilityDbHelper(Context context) {
        // A null factory gives the default cursor.
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Creates all three tables together; runs once, when the database file is first opened.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Create a table to hold user data
        sqLiteDatabase.execSQL(
                SmartMobilityContract.UserEntry.CREATE_TABLE_SQL
        );

        // Create a table to hold reminders data
        sqLiteDatabase.execSQL(
                SmartMobilityContract.ReminderEntry.CREATE_TABLE_SQL
        );

        // Create a table to hold addresses data
        sqLiteDatabase.execSQL(
                SmartMobilityContract.AddressEntry.CREATE_TABLE_SQL
        );
    }

    /**
     * Leaves tables untouched: if DB_VERSION grows, existing databases keep the old schema unless
     * code is added here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        //nothing to do, since we don't have versions
    }

    /**
     * Erase the whole database. Use with extreme caution, as it is irreversible.
     *
     * @param context application Context
     */
    public static void delete(Context context) {
        // Removes the database file; a later open through a helper recreates empty tables via
        // onCreate.
        context.deleteDatabase(DB_NAME);
    }
}
