/*
 * Keeps one local row per user id holding the user name, a PBKDF2 hash of the password, a token
 * and the user JSON. Logins are answered without a server. find hashes the given password with the
 * same name-based salt that save used and compares hashes in SQL. findByToken and findByName look
 * users up by token or name alone. upgradeTable converts plain-text passwords from version 1 rows
 * to that hash form.
 */
package com.bridelin.eduapp.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import timber.log.Timber;

public class UserTable {
    public static final String TABLE_USER = "USER";

    public static final String COLUMN_USER_ID = "USER_ID";
    public static final String COLUMN_USER_NAME = "USER_NAME";
    public static final String COLUMN_USER_PASSWORD = "PASSWORD";
    public static final String COLUMN_USER_TOKEN = "USER_TOKEN";
    public static final String COLUMN_USER_JSON = "USER_JSON";


    /**
     * Only USER_ID is a key. USER_NAME is not unique, so several rows may share a name.
     */
    private static final String TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_USER + "( " +
                    COLUMN_USER_ID + " INTEGER NOT NULL, " +
                    COLUMN_USER_NAME + " TEXT NOT NULL, " +
                    COLUMN_USER_PASSWORD + " TEXT NOT NULL, " +
                    COLUMN_USER_TOKEN + " TEXT NOT NULL, " +
                    COLUMN_USER_JSON + " TEXT, " +
                    "PRIMARY KEY(" + COLUMN_USER_ID + ")" +
                    ");";

    public static void createTable(SQLiteDatabase db) {
        Timber.e("Creating User Activity table.");
        db.execSQL(TABLE_CREATE);
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        Timber.e("Upgrading User table from %d to %d", oldVersion, newVersion);
        // This runs only when upgrading from below version 2. Rehashing values that are already
        // hashed would change them, and find would stop matching.
        if (oldVersion < 2) {
            // Version 1 kept passwords in plain text: store their hashes instead.
            Cursor cursor = db.query(TABLE_USER, new String[] {COLUMN_USER_ID, COLUMN_USER_NAME, COLUMN_USER_PASSWORD},
                    null, null, null, null, null);
            try {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    ContentValues cv = new ContentValues(1);
                    cv.put(COLUMN_USER_PASSWORD, hashPassword(cursor.getString(1), cursor.getString(2)));
                    db.update(TABLE_USER, cv, COLUMN_USER_ID + " = ?", new String[] {cursor.getString(0)});
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * The stored form of a password: PBKDF2, salted with the user name.
     */
    public static String hashPassword(String userName, String password) {
        try {
            // The salt is "USER" plus the user name, with 10000 iterations and a 256-bit key. That
            // gives 32 bytes and 44 Base64 characters. The same name and password always produce
            // the same string, so the hash can be compared in SQL. The password must not be null.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), (TABLE_USER + userName).getBytes("UTF-8"), 10000, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            // Failures are rethrown unchecked, so save and find have no checked exception to
            // declare.
            throw new IllegalStateException(e);
        }
    }

    public static boolean save(
            SQLiteDatabase db,
            String userName,
            String password,
            String token,
            JSONObject user
    ) {
        // Drop the $$hashKey property before storing the JSON.
        user.remove("$$hashKey");

        int userId = 0, userSubjectId = 0;

        try {
            // If "id" cannot be read, userId stays 0 and save returns false without writing.
            userId = user.getInt("id");
            userSubjectId = ((JSONObject) user.getJSONArray("roles").get(0)).optInt("id", 0);
        } catch (JSONException exception) {
            Timber.e("Error reading user information.");
        }

        long insertId = -1;

        if(userId > 0) {

            ContentValues cv = new ContentValues(5);
            cv.put(COLUMN_USER_ID, userId);
            cv.put(COLUMN_USER_NAME, userName);
            // The name is part of the salt, so a row whose USER_NAME changed would need its
            // password hashed again.
            cv.put(COLUMN_USER_PASSWORD, hashPassword(userName, password));
            cv.put(COLUMN_USER_TOKEN, token);
            cv.put(COLUMN_USER_JSON, user.toString());

            // Primary key if already exists will erase the previous or otherwise add.
            insertId = db.replace(
                    TABLE_USER,
                    null,
                    cv
            );
        }

        return insertId >= 0;
    }

    public static JSONObject find(
            SQLiteDatabase db, String userName, String password
    ) {

        String where = COLUMN_USER_NAME + " = ? " + " AND " + COLUMN_USER_PASSWORD + " = ? ";

        Cursor cursor = db.query(
                TABLE_USER,
                new String[] {COLUMN_USER_JSON},
                where,
                new String[] {userName, hashPassword(userName, password)},
                null,
                null,
                null
        );
        JSONObject userJson = null;

        try {

            // With no match userJson stays null. If several rows match, the last one read wins.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

                try {
                    userJson = new JSONObject(cursor.getString(0));
                } catch (JSONException exception) {
                    Timber.e("Failed to parse user json from database where %s", where);
                }
            }
        } finally {
            cursor.close();
        }

        return userJson;
    }

    public static JSONObject findByToken(
            SQLiteDatabase db, String userName, String token
    ) {

        // The token is compared exactly as stored, without hashing.
        String where = COLUMN_USER_NAME + " = ? " + " AND " + COLUMN_USER_TOKEN + " = ? ";

        Cursor cursor = db.query(
                TABLE_USER,
                new String[] {COLUMN_USER_JSON},
                where,
                new String[] {userName, token},
                null,
                null,
                null
        );
        JSONObject userJson = null;

        try {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

                try {
                    userJson = new JSONObject(cursor.getString(0));
                } catch (JSONException exception) {
                    Timber.e("Failed to parse user json from database where %s", where);
                }
            }
        } finally {
            cursor.close();
        }

        return userJson;
    }

    public static JSONObject findByName(SQLiteDatabase db, String userName) {

        String where = COLUMN_USER_NAME + " = ? ";

        Cursor cursor = db.query(
                TABLE_USER,
                new String[] {COLUMN_USER_JSON},
                where,
                new String[] {userName},
                null,
                null,
                null
        );
        JSONObject userJson = null;

        try {
            // Only the name is checked here, with no password or token. Among duplicate names the
            // last row read is returned.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

                try {
                    userJson = new JSONObject(cursor.getString(0));
                } catch (JSONException exception) {
                    Timber.e("Failed to parse user json from database where %s", where);
                }
            }
        } finally {
            cursor.close();
        }

        return userJson;
    }
}
