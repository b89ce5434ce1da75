/*
 * Robolectric tests of DatabaseAdapter. Each test starts from TestSupport.setUp with student1
 * saved under user ID 5. execOnFile changes the database file directly, with raw SQL, to recreate
 * older schema versions or row states; the test then reopens the adapter under the host key to see
 * how it reacts. The tests cover user lookup, hashed passwords and the version-1 upgrade,
 * subjects, pending sync rows, selecting a file by suffix and a downgrade.
 */
package com.bridelin.eduapp;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.bridelin.eduapp.database.DatabaseAdapter;
import com.bridelin.eduapp.database.DatabaseAdapter.TableType;
import com.bridelin.eduapp.util.AppConstants;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseAdapterTest {
    private DatabaseAdapter db;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        db = DatabaseAdapter.getInstance();
        // The "id" of 5 here is the USER_ID that execOnFile queries.
        db.saveUser("student1", "secret1", "tok1", new JSONObject("{\"id\":5,\"roles\":[{\"id\":4}]}"));
    }

    /** Runs SQL on the app's database file, with the adapter's own connection closed, and returns the stored password. */
    private static String execOnFile(String... sql) {
        // Switching the adapter to the "other" suffix frees the host-key file for this raw
        // connection. Tests must reopen with hostKey before using the adapter again.
        DatabaseAdapter.open(TestSupport.app(), "other");
        SQLiteDatabase file = SQLiteDatabase.openDatabase(TestSupport.app()
                .getDatabasePath("LEARNAPP" + AppConstants.hostKey).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (String statement : sql) {
            file.execSQL(statement);
        }
        // stringForQuery returns the first column of the first row and throws if no row matches,
        // so user 5 must still exist.
        String password = DatabaseUtils.stringForQuery(file, "SELECT PASSWORD FROM USER WHERE USER_ID = 5", null);
        file.close();
        return password;
    }

    @Test
    public void usersAreFoundByPasswordTokenOrName() throws Exception {
        assertEquals(5, db.findUser("student1", "secret1").optInt("id"));
        // The token lookup matches on the token, so at the next checks the password in its place
        // finds nothing.
        assertEquals(5, db.findUserByToken("student1", "tok1").optInt("id"));
        assertEquals(5, db.findUserByName("student1").optInt("id"));
        assertNull(db.findUser("student1", "wrong"));
        assertNull(db.findUserByToken("student1", "secret1"));

        assertTrue(db.saveUser("student2", "secret2", "tok2", new JSONObject("{\"id\":6}")));
        assertEquals(6, db.findUser("student2", "secret2").optInt("id"));
    }

    @Test
    public void passwordsAreStoredHashedAndVersion1PasswordsAreHashedOnUpgrade() {
        // With no statements, the call only reads the stored password, which must differ from the
        // plain text.
        assertNotEquals("secret1", execOnFile());

        // Writing a plain password and setting user_version to 1 reproduces an old database; the
        // returned value confirms it is plain.
        assertEquals("secret1", execOnFile("UPDATE USER SET PASSWORD = 'secret1'", "PRAGMA user_version = 1"));
        // Reopening runs the upgrade, after which the plain password still logs in but is no
        // longer stored as-is.
        db = DatabaseAdapter.open(TestSupport.app(), AppConstants.hostKey);
        assertEquals(5, db.findUser("student1", "secret1").optInt("id"));
        assertNotEquals("secret1", execOnFile());
    }

    @Test
    public void subjectsAreKeptUnderTheirCurriculumId() throws Exception {
        db.saveUserSubject(5, new JSONObject("{\"curriculum\":[{\"id\":9}]}"), false);
        db.saveUserSubject(5, new JSONObject("{\"curriculum\":[{\"id\":9,\"items\":[1]}]}"), true);

        // Lookup by 0 returns the object saved with false (one key, "id"); lookup by 9 returns the
        // one saved with true (two keys, "id" and "items").
        assertEquals(1, db.findUserSubject(5, 0).getJSONArray("curriculum").getJSONObject(0).length());
        assertEquals(2, db.findUserSubject(5, 9).getJSONArray("curriculum").getJSONObject(0).length());
        assertNull(db.findUserSubject(6, 9));
    }

    @Test
    public void onlySyncableUnsentRowsArePending() throws Exception {
        db.savePageActivity(5, new JSONObject("{\"pageActivities\":[{\"pageId\":1}]}"));
        // Pending rows come back as objects whose "payload" holds the saved JSON.
        assertEquals(1, db.queryPendingSyncable(TableType.PAGE_ACTIVITY, 0, 0).getJSONObject(0)
                .getJSONObject("payload").getJSONArray("pageActivities").getJSONObject(0).getInt("pageId"));

        execOnFile("UPDATE PAGE_ACTIVITY SET SYNCABLE = 0");
        db = DatabaseAdapter.open(TestSupport.app(), AppConstants.hostKey);
        // With SYNCABLE cleared, the row is no longer syncable but still counts as a pending row;
        // the USER table has no pending rows.
        assertEquals(0, db.queryPendingSyncable(TableType.PAGE_ACTIVITY, 0, 0).length());
        assertEquals(1, db.queryPendingRows(TableType.PAGE_ACTIVITY, 0, 0, false).length());
        assertEquals(0, db.queryPendingRows(TableType.USER, 0, 0, false).length());
    }

    @Test
    public void anotherSuffixOpensAnotherDatabase() {
        assertNull(DatabaseAdapter.open(TestSupport.app(), "other").findUserByName("student1"));
        // The suffix is trimmed, so a space-padded host key opens the same file as the plain one.
        assertNotNull(DatabaseAdapter.open(TestSupport.app(), " " + AppConstants.hostKey + " ").findUserByName("student1"));
        try {
            // A blank suffix is refused with IllegalArgumentException.
            DatabaseAdapter.open(TestSupport.app(), " ");
            throw new AssertionError("a blank suffix was taken");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aDowngradeRecreatesEmptyTables() {
        // A user_version above the adapter's makes the reopen a downgrade, which leaves the tables
        // empty.
        execOnFile("PRAGMA user_version = 3");
        db = DatabaseAdapter.open(TestSupport.app(), AppConstants.hostKey);
        assertNull(db.findUserByName("student1"));
        assertEquals(0, db.queryPendingRows(TableType.SESSION, 0, 0, false).length());
    }
}
