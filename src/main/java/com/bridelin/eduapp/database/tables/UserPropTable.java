/*
 * Defines a table of named text values per user, one value for each PROP_NAME and USER_ID pair,
 * and creates it on a fresh database or during an upgrade.
 */
package com.bridelin.eduapp.database.tables;

import android.database.sqlite.SQLiteDatabase;

import timber.log.Timber;

public class UserPropTable {

    public static final String TABLE_USER_PROP = "USER_PROP";

    public static final String COLUMN_USER_ID = "USER_ID";
    public static final String COLUMN_PROP_NAME = "PROP_NAME";
    public static final String COLUMN_PROP_VALUE = "PROP_VALUE";


    private static final String TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_USER_PROP +
                    "(" + COLUMN_PROP_NAME + " TEXT NOT NULL, " +
                    COLUMN_PROP_VALUE + " TEXT, " +
                    COLUMN_USER_ID + " INTEGER, PRIMARY KEY(PROP_NAME, USER_ID)" +
                    ");";

    public static void createTable(SQLiteDatabase db) {
        Timber.e("Creating User prop table.");
        db.execSQL(TABLE_CREATE);
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        Timber.e("Upgrading User prop table from %d to %d", oldVersion, newVersion);
        // The table does not exist before version 5.
        if(oldVersion < 5) {
            createTable(db);
        }
    }
}
