/*
 * Stores session records as JSON text in a local SQLite table, keyed by user and the time of
 * saving in milliseconds. createTable must run first. save writes the session JSON with its keys
 * unchanged, SYNC false and SYNCABLE at its default of 1.
 */
package com.bridelin.eduapp.database.tables;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

import timber.log.Timber;

public class SessionTable {
    public static final String TABLE_SESSION_ACTIVITY = "SESSION";

    public static final String COLUMN_ID = "ID";
    public static final String COLUMN_USER_ID = "USER_ID";
    public static final String COLUMN_ACTIVITY_TIME = "ACTIVITY_TIME";
    public static final String COLUMN_JSON = "JSON";
    public static final String COLUMN_SYNCABLE = "SYNCABLE";
    public static final String COLUMN_SYNC = "SYNC";


    private static final String TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_SESSION_ACTIVITY + "( " +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_USER_ID + " INTEGER NOT NULL, " +
                    COLUMN_ACTIVITY_TIME + " INTEGER NOT NULL, " +
                    COLUMN_JSON + " TEXT NOT NULL, " +
                    COLUMN_SYNCABLE + " BOOLEAN NOT NULL DEFAULT 1, " +
                    COLUMN_SYNC + " BOOLEAN, " +
                    "UNIQUE(" + COLUMN_USER_ID + ", " + COLUMN_ACTIVITY_TIME + ")" +
                    ");";

    public static void createTable(SQLiteDatabase db) {
        Timber.e("Creating Session table.");
        db.execSQL(TABLE_CREATE);
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        Timber.e("Upgrading Session table from %d to %d", oldVersion, newVersion);
    }

    public static boolean save(
            SQLiteDatabase db, int userId, JSONObject session
    ) {

        ContentValues cv = new ContentValues(4);
        cv.put(COLUMN_USER_ID, userId);
        // The timestamp is part of the unique key, so a second save for the same user in the same
        // millisecond replaces the first row.
        cv.put(COLUMN_ACTIVITY_TIME, System.currentTimeMillis());
        cv.put(COLUMN_JSON, session.toString());
        cv.put(COLUMN_SYNC, false);

        // replace yields -1 on failure and a row id otherwise, so the result tells whether the row
        // was stored.
        return db.replace(
                TABLE_SESSION_ACTIVITY,
                null,
                cv
        ) >= 0;
    }
}
