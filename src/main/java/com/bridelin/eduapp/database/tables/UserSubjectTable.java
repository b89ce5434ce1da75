/*
 * Caches one JSON document per user and subject id in a local SQLite table. save takes the subject
 * id from the first "curriculum" entry when asked, or uses 0 otherwise. It then overwrites any row
 * with the same user and subject id. find reads the row back by that pair and parses it, returning
 * null when nothing matches or the text will not parse.
 */
package com.bridelin.eduapp.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class UserSubjectTable {
    public static final String TABLE_USER_SUBJECT = "USER_SUBJECT";

    public static final String COLUMN_USER_ID = "USER_ID";
    public static final String COLUMN_USER_SUBJ_ID = "USER_SUBJ_ID";
    public static final String COLUMN_USER_SUBJ_JSON = "USER_SUBJ_JSON";


    /**
     * The composite key allows at most one row per user and subject id, which is what lets save
     * overwrite through replace.
     */
    private static final String TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_USER_SUBJECT + "( " +
                    COLUMN_USER_ID + " INTEGER NOT NULL, " +
                    COLUMN_USER_SUBJ_ID + " INTEGER NOT NULL, " +
                    COLUMN_USER_SUBJ_JSON + " TEXT, " +
                    "PRIMARY KEY(" + COLUMN_USER_ID + ", " + COLUMN_USER_SUBJ_ID + ")" +
                    ");";

    public static void createTable(SQLiteDatabase db) {
        Timber.e("Creating User Activity table.");
        db.execSQL(TABLE_CREATE);
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        Timber.e("Upgrading User table from %d to %d", oldVersion, newVersion);
    }

    public static boolean save(
            SQLiteDatabase db, int userId, JSONObject subject, boolean updateSubjectId
    ) {
        // Drop the $$hashKey property before storing the JSON.
        subject.remove("$$hashKey");

        int userSubjectId = 0;

        // With updateSubjectId false, or when "curriculum" is missing or empty, the id stays 0.
        // For example {"curriculum":[{"id":7}]} gives 7, and so does the same call with the key
        // absent but a flag of true yielding 0 instead.
        if(updateSubjectId) {
            try {
                userSubjectId = subject.getJSONArray("curriculum").getJSONObject(0).getInt("id");
            } catch (Exception exception) {
                Timber.e("Error reading user information.");
            }
        }

        long insertId = -1;

        // For a userId of 0 or below nothing is written, insertId stays -1 and the method returns
        // false.
        if(userId > 0) {

            ContentValues cv = new ContentValues(3);
            cv.put(COLUMN_USER_ID, userId);
            cv.put(COLUMN_USER_SUBJ_ID, userSubjectId);
            cv.put(COLUMN_USER_SUBJ_JSON, subject.toString());

            // Primary key if already exists will erase the previous or otherwise add.
            insertId = db.replace(
                    TABLE_USER_SUBJECT,
                    null,
                    cv
            );
        }

        return insertId >= 0;
    }

    public static JSONObject find(
            SQLiteDatabase db, int userId, int subjectId
    ) {

        String where = COLUMN_USER_ID + " = ? " + " AND " + COLUMN_USER_SUBJ_ID + " = ? ";

        Cursor cursor = db.query(
                TABLE_USER_SUBJECT,
                new String[] {COLUMN_USER_SUBJ_JSON},
                where,
                new String[] {String.valueOf(userId), String.valueOf(subjectId)},
                null,
                null,
                null
        );
        JSONObject subjectJson = null;

        try {

            // The primary key limits this to one row. A parse failure is only logged, leaving
            // subjectJson null.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

                try {
                    subjectJson = new JSONObject(cursor.getString(0));
                } catch (JSONException exception) {
                    Timber.e("Failed to parse user json from database where %s", where);
                }
            }

        } finally {
            cursor.close();
        }

        return subjectJson;
    }
}
