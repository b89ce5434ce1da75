package com.bridelin.eduapp.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.bridelin.eduapp.database.tables.ContentReviewTable;
import com.bridelin.eduapp.database.tables.PageActivityTable;
import com.bridelin.eduapp.database.tables.SessionTable;
import com.bridelin.eduapp.database.tables.UserPropTable;
import com.bridelin.eduapp.database.tables.UserSubjectTable;
import com.bridelin.eduapp.database.tables.UserTable;
import com.bridelin.eduapp.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class DatabaseAdapter {
  private static final String DATABASE_NAME_PREFIX = "LEARNAPP";
  private static final int DATABASE_VERSION = 2;

  /**
   * Guards creation and replacement of the single shared instance.
   */
  private static final Object lock = new Object();

  private static DatabaseAdapter instance;

  public enum TableType {

    CONTENT_REVIEW("CONTENT_REVIEW"),
    SESSION("SESSION"),
    PAGE_ACTIVITY("PAGE_ACTIVITY"),
    USER_PROP("USER_PROP"),
    USER("USER"),
    USER_SUBJECT("USER_SUBJECT");

    public final String tableName;

    TableType(String tableName) {
      // An empty table name falls back to the constant's own name.
      this.tableName = TextUtils.isEmpty(tableName) ? name() : tableName;
    }
  }

  /**
   * OpenHelper for Database
   */
  private static class OpenHelper extends SQLiteOpenHelper {
    OpenHelper(Context context, String databaseName) {
      // Null factory means the default cursor factory is used.
      super(context, databaseName, null /* factory */, DATABASE_VERSION);
    }

    /**
     * Delete all tables and recreate them.
     *
     * @param db The database
     * @return true if a database reference was provided
     */
    private boolean resetDatabase(final SQLiteDatabase db) {
      boolean success = false;

      if (db != null) {
        success = true;

        this.dropTable(TableType.CONTENT_REVIEW.tableName, db);
        this.dropTable(TableType.SESSION.tableName, db);
        this.dropTable(TableType.PAGE_ACTIVITY.tableName, db);
        this.dropTable(TableType.USER_PROP.tableName, db);
        this.dropTable(TableType.USER.tableName, db);
        this.dropTable(TableType.USER_SUBJECT.tableName, db);
        // Tables are recreated right after the drops, so the database is never left without them.
        this.onCreate(db);
      }

      return success;
    }

    /**
     * Delete a table
     *
     * @param tableName The table to delete
     * @param db        The database
     * @return true if a database reference was provided
     */
    private boolean dropTable(final String tableName, final SQLiteDatabase db) {
      boolean success = false;

      if (db != null) {
        success = true;

        Timber.d("Dropping table: %s", tableName);
        // Delete the table
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
      }

      return success;
    }

    /**
     * Initialize all tables
     *
     * @param db The database
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

      // Creation order follows the drop order in resetDatabase.
      ContentReviewTable.createTable(db);
      SessionTable.createTable(db);
      PageActivityTable.createTable(db);
      UserPropTable.createTable(db);
      UserTable.createTable(db);
      UserSubjectTable.createTable(db);
    }

    /**
     * Upgrade all tables.
     *
     * @param db         The database
     * @param oldVersion Old version
     * @param newVersion New version
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Timber.i("Upgrading database from version %d to %d", oldVersion, newVersion);

      // Versions up to 1 are upgraded table by table; any higher old version loses all data.
      if (oldVersion <= 1) {         // KNOWN OLD VERSION, UPGRADE EACH TABLE

        ContentReviewTable.upgradeTable(db, oldVersion, newVersion);
        SessionTable.upgradeTable(db, oldVersion, newVersion);
        PageActivityTable.upgradeTable(db, oldVersion, newVersion);
        UserPropTable.upgradeTable(db, oldVersion, newVersion);
        UserTable.upgradeTable(db, oldVersion, newVersion);
        UserSubjectTable.upgradeTable(db, oldVersion, newVersion);
      } else {
        // DESTROY ALL KNOWN OLD DATA
        Timber.e("Destroying old data during upgrade (Unknown old version).");
        this.resetDatabase(db);
      }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Timber.w("Downgrading database from version %d to %d", oldVersion, newVersion);

      // IF THIS CODE IS EXECUTING IT MEANS THE USER DOWNGRADED THE APP TO A LOWER VERSION
      Timber.e("Downgrading database is not currently supported!");
      // DESTROY ALL KNOWN DATA
      Timber.e("Destroying old data during downgrade.");
      // A downgrade always wipes and recreates every table.
      this.resetDatabase(db);

    }


  }

  private OpenHelper helper;
  private String databaseName;

  /**
   * Use {@link #open(Context, String)} to obtain the adapter.
   *
   * @param context      The context.
   * @param databaseName The full database name
   */
  private DatabaseAdapter(Context context, String databaseName) {
    helper = new OpenHelper(context, databaseName);
    this.databaseName = databaseName;
  }

  public static DatabaseAdapter getInstance() {
    // Only the null check is inside the lock; the instance is read after the lock is released.
    synchronized (lock)
    {
      if (instance == null)
      {
        Timber.e("ERROR: DatabaseAdapter.getInstance() called before adapter is initialized!");
        throw new IllegalStateException("Database helper not initialized.");
      }
    }

    return instance;
  }

  /**
   * Create and/or open a connection to a database, reopening it when the suffix changes.
   *
   * @param context The context
   * @param suffix  The database suffix. Used to calculate the actual database name.
   * @return The database adapter
   */
  public static DatabaseAdapter open(Context context, String suffix) {
    // A blank suffix would give a database name equal to the bare prefix, so it is refused.
    if (context == null || StringUtils.isBlank(suffix)) {
      throw new IllegalArgumentException("Context and suffix must be provided.");
    }

    synchronized (lock) {
      // The suffix is trimmed, so " a " and "a" open the same database.
      String databaseName = DATABASE_NAME_PREFIX + suffix.trim();
      if (instance == null) {
        // The application context is kept so no activity is held by the singleton.
        instance = new DatabaseAdapter(context.getApplicationContext(), databaseName);
        Timber.d("Database %s initialized.", instance.helper.getDatabaseName());
      } else {
        // A new suffix closes the old helper and replaces the singleton; references held by
        // earlier callers then point to a closed helper.
        if (!instance.databaseName.equals(databaseName)) {
          instance.helper.close();
          instance = new DatabaseAdapter(context.getApplicationContext(), databaseName);
          Timber.d("Database adapter reinitialized for database %s", databaseName);
        }
      }
    }
    return instance;
  }

  /**
   * Query the database and return matching rows as JSONObjects
   *
   * @param skip      Not applied
   * @param limit     The number of rows to return
   * @param tableType Table to query; only CONTENT_REVIEW, PAGE_ACTIVITY and SESSION are supported
   * @param syncableOnly if true, only rows with SYNCABLE = 1 are returned
   * @return JSONArray containing all rows returned by the query
   */
  private JSONArray queryPending(int skip, TableType tableType, int limit, boolean syncableOnly) {
    JSONArray result = new JSONArray();

    // Any other table type returns an empty array without querying.
    if (tableType == TableType.CONTENT_REVIEW || tableType == TableType.PAGE_ACTIVITY || tableType == TableType.SESSION) {
      // DEFAULT WHERE CLAUSE TO RETURN NON-SYNCED ROWS
      String selection = "SYNC = 0";

      // IF PARAMETER REQUESTS SYNCABLE ONLY ROWS TOO
      if (syncableOnly) {
        selection += " AND SYNCABLE = 1";
      }

      // IF PARAMETER REQUESTS LIMITED ROWS TO RETURN
      String strlimit = null;
      // Zero or a negative limit means no limit.
      if (limit > 0) {
        strlimit = Integer.toString(limit);
      }

      // SELECT JSON AND ID FIELDS
      String[] columns = new String[]{"JSON", "ID"};

      // EXECUTE THE QUERY
      Cursor cursor = helper.getReadableDatabase().query(tableType.tableName, columns, selection, null, null, null, null, strlimit);

      // EXTRACT ALL RECORDS FROM CURSOR
      try {
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
          try {
            // CREATE A NEW JSON OBJECT TO REPRESENT THIS ROW
            JSONObject jsonObject = new JSONObject();

            try {
              // PROCESS THE JSON AND ID FIELD FROM THIS DATABASE ROW
              // ADD THESE FIELDS TO THE JSON OBJECT
              // ADD THE ROW'S JSON OBJECT TO THE JSON RESULT ARRAY
              jsonObject.put("payload", new JSONObject(cursor.getString(0)));
              jsonObject.put("id", cursor.getInt(1));
              result.put(jsonObject);
            } catch (Exception e) {
              // A row whose JSON cannot be parsed is logged and skipped, so the result may have
              // fewer rows than the limit.
              Timber.e("Failed to parse json from database table %s where %s ", tableType.tableName, selection);
            }
          } finally {
            // Advancing in finally keeps a failing row from looping forever.
            cursor.moveToNext();
          }
        }
      } finally {
        // The cursor is closed even when reading fails.
        cursor.close();
      }
    }

    return result;
  }

  /**
   * Retrieve syncable rows from the database
   *
   * @param tableType The subtype
   * @param skip      Not applied
   * @param limit     Max number of rows to return
   * @return JSONArray containing json objects
   */
  public JSONArray queryPendingSyncable(TableType tableType, int skip, int limit) {
    // Passing true means only rows with SYNCABLE = 1 come back.
    return queryPendingRows(tableType, skip, limit, true);
  }

  /**
   * Retrieve non-synced rows from the database
   *
   * @param tableType The subtype
   * @param skip      Not applied
   * @param limit     Max number of rows to return
   * @param syncableOnly if true, only rows with SYNCABLE = 1 are returned
   * @return JSONArray containing json objects
   */
  public JSONArray queryPendingRows(TableType tableType, int skip, int limit, boolean syncableOnly) {
    // The skip value is passed on but never used in the query.
    return queryPending(skip, tableType, limit, syncableOnly);
  }


  /**
   * Delegates to {@link UserTable#find}.
   */
  public JSONObject findUser(String userName, String password)
  {
    // Opens the writable database even though this only reads.
    return UserTable.find( helper.getWritableDatabase(),userName, password);
  }

  /**
   * Delegates to {@link UserTable#findByToken}.
   */
  public JSONObject findUserByToken(String userName, String token) {
    return UserTable.findByToken(helper.getWritableDatabase(), userName, token);
  }


  /**
   * Delegates to {@link UserTable#findByName}.
   */
  public JSONObject findUserByName(String userName) {
    return UserTable.findByName(helper.getWritableDatabase(), userName);
  }

  public boolean saveContentActivity(int userId, JSONObject jsonObject) {
    return ContentReviewTable.save(helper.getWritableDatabase(), userId, jsonObject);
  }

  public boolean savePageActivity(int userId, JSONObject jsonObject) {
    return PageActivityTable.save(helper.getWritableDatabase(), userId, jsonObject);
  }

  public boolean saveSessionActivity(int userId, JSONObject jsonObject) {

    return SessionTable.save(helper.getWritableDatabase(), userId, jsonObject);
  }


  /***
   * Delegates to {@link UserTable#save}.
   */
  public boolean saveUser(String userName, String password, String token, JSONObject jsonObject){
    return UserTable.save(helper.getWritableDatabase(), userName, password,token, jsonObject);
  }


  /***
   * Delegates to {@link UserSubjectTable#find}.
   */
  public JSONObject findUserSubject(int userId, int userSubjectId){
    return UserSubjectTable.find(helper.getWritableDatabase(), userId, userSubjectId);
  }




  /***
   * Delegates to {@link UserSubjectTable#save}.
   */
  public boolean saveUserSubject(int userId, JSONObject jsonObject, boolean updateSubjectId){
    return UserSubjectTable.save(helper.getWritableDatabase(), userId, jsonObject, updateSubjectId);
  }


}
