/*
 * Keeps tag operations in a local SQLite table as an ordered log and replays them into a batch.
 * Rows from addTag record a name with either a string or a date value, and rows from addDeleteTag
 * record a name to remove. query reads rows in id order into a SetDeleteTags, stops when either
 * collection reaches its QueryResult limit, and returns the last id it read, so clearUntil can
 * then delete exactly the rows consumed. Each operation closes the helper afterwards, and any
 * SQLiteException deletes the whole database file.
 */
package net.nortavan.logpush;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.Date;

import lombok.NonNull;

class LPDbAdapter {
    /**
     * Creates the tags table on first open. On a version change it drops and recreates the table,
     * discarding all stored rows.
     */
    private static class LPDatabaseHelper extends SQLiteOpenHelper {
        private static final String CREATE_TABLE =
                "CREATE TABLE tags"
                        + " (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT"
                        + ", op_type INTEGER NOT NULL"
                        + ", name TEXT NOT NULL"
                        + ", string_value TEXT NULL"
                        + ", datetime_value INTEGER NULL"
                        + ");";
        /**
         * Resolved once from the name so that deleteDatabase can remove the file directly.
         */
        private final File mDatabaseFile;

        LPDatabaseHelper(Context context, String dbName) {
            super(context, dbName, null, DATABASE_VERSION);
            mDatabaseFile = context.getDatabasePath(dbName);
        }

        public void deleteDatabase() {
            Logger.lib.i(TAG, "Deleting database");
            // Closing first releases the open connection before the file is removed. A failed
            // delete is only logged.
            close();
            if (!mDatabaseFile.delete()) {
                Logger.lib.i(TAG, "Failed to delete: " + mDatabaseFile);
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.lib.v(TAG, CREATE_TABLE);
            db.execSQL(CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            String drop_stmt = "DROP TABLE IF EXISTS tags";
            Logger.lib.v(TAG, drop_stmt);
            db.execSQL(drop_stmt);
            onCreate(db);
        }
    }

    /**
     * Id returned by query when no row was read. AUTOINCREMENT ids start at 1, so
     * clearUntil(MIN_ID) deletes nothing.
     */
    public static final int MIN_ID = 0;

    /**
     * Values stored in op_type. A row with any other value makes query throw.
     */
    private static final int OP_TYPE_TAG = 1;
    private static final int OP_TYPE_DELETE_TAG = 2;

    private static final String DATABASE_NAME = "logpush";
    private static final String TABLE = "tags";
    /**
     * Raising this makes onUpgrade drop the table, losing any rows not yet consumed.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String KEY_ID = "id";

    private static final String KEY_OP_TYPE = "op_type";

    private static final String KEY_NAME = "name";

    private static final String KEY_STRING_VALUE = "string_value";
    private static final String KEY_DATETIME_VALUE = "datetime_value";

    private static final String TAG = LPDbAdapter.class.getSimpleName();

    private final LPDatabaseHelper mDb;

    public LPDbAdapter(Context context) {
        this(context, DATABASE_NAME);
    }

    public LPDbAdapter(Context context, String databaseName) {
        mDb = new LPDatabaseHelper(context, databaseName);
    }

    private long insertRow(ContentValues contentValues) {
        try {
            SQLiteDatabase db = mDb.getWritableDatabase();
            Logger.lib.v(TAG, "Insert: " + contentValues);
            // insert returns the new row id, or -1 when SQLite reports an error without throwing.
            return db.insert(TABLE, null, contentValues);
        } catch (SQLiteException e) {
            // The file is deleted and the exception rethrown, so the caller still sees the
            // failure. The finally close then runs on the already closed helper.
            Logger.lib.e(TAG, e);
            mDb.deleteDatabase();
            throw e;
        } finally {
            mDb.close();
        }
    }

    public long addDeleteTag(String name) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_OP_TYPE, OP_TYPE_DELETE_TAG);
        contentValues.put(KEY_NAME, name);
        return insertRow(contentValues);
    }

    public long addTag(String name, String value) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_OP_TYPE, OP_TYPE_TAG);
        contentValues.put(KEY_NAME, name);
        // datetime_value stays null, and query treats the row as a string tag because string_value
        // is non-null.
        contentValues.put(KEY_STRING_VALUE, value);
        return insertRow(contentValues);
    }

    public long addTag(String name, Date value) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_OP_TYPE, OP_TYPE_TAG);
        contentValues.put(KEY_NAME, name);
        // Stored as milliseconds since the epoch. A null date throws NullPointerException here
        // before anything is inserted.
        contentValues.put(KEY_DATETIME_VALUE, value.getTime());
        return insertRow(contentValues);
    }

    /**
     * Deletes every row whose id is at most the given id. For example, clearUntil(42) after a
     * query that returned 42 removes the rows that batch consumed and keeps any added since.
     * Errors are logged and the database deleted, not rethrown.
     */
    public void clearUntil(long id) {
        try {
            SQLiteDatabase db = mDb.getReadableDatabase();
            String sql = "DELETE FROM " + TABLE +
                    " WHERE ID <= " + id;
            Logger.lib.v(TAG, sql);
            db.execSQL(sql);
        } catch (SQLiteException e) {
            Logger.lib.e(TAG, e);
            mDb.deleteDatabase();
        } finally {
            mDb.close();
        }
    }

    @NonNull
    public QueryResult query() {
        Cursor c = null;
        SetDeleteTags setDeleteTags = new SetDeleteTags();
        // The catch returns early, so this is always assigned whenever the final return is
        // reached.
        int currentId;
        try {
            SQLiteDatabase db = mDb.getReadableDatabase();
            // Ascending id order replays operations in the order they were added, and makes
            // currentId the highest id consumed so far.
            String query = "SELECT " + KEY_ID + ", " +
                    KEY_OP_TYPE + ", " +
                    KEY_NAME + ", " +
                    KEY_STRING_VALUE + ", " +
                    KEY_DATETIME_VALUE + " " +
                    " FROM " + TABLE +
                    " ORDER BY " + KEY_ID + " ASC";
            Logger.lib.v(TAG, query);
            c = db.rawQuery(query, null);

            // Stays MIN_ID when the table is empty, so a following clearUntil removes nothing.
            currentId = MIN_ID;
            while (c.moveToNext()) {
                currentId = c.getInt(c.getColumnIndex(KEY_ID));
                int opType = c.getInt(c.getColumnIndex(KEY_OP_TYPE));
                String name = c.getString(c.getColumnIndex(KEY_NAME));
                switch (opType) {
                    case OP_TYPE_TAG:
                        String stringValue = c.getString(c.getColumnIndex(KEY_STRING_VALUE));
                        // A row whose string_value is null is read as a date tag from
                        // datetime_value.
                        if (stringValue != null) {
                            setDeleteTags.setTag(name, stringValue);
                        } else {
                            long dateValue = c.getLong(c.getColumnIndex(KEY_DATETIME_VALUE));
                            setDeleteTags.setTag(name, new Date(dateValue));
                        }
                        break;
                    case OP_TYPE_DELETE_TAG:
                        setDeleteTags.deleteTag(name);
                        break;
                    default:
                        // This is not a SQLiteException, so it escapes without deleting the
                        // database, while finally still closes the helper and cursor.
                        throw new IllegalStateException("Unexpected op_type: " + opType);
                }

                // Checked after each row is applied, so the row that reaches a limit is included
                // and currentId points at it, while later rows wait for the next query. If
                // MAX_TAGS_SIZE were 3 and ids 1 to 5 each set a new name, the loop would stop at
                // id 3 and return 3.
                if (setDeleteTags.getTags().size() >= QueryResult.MAX_TAGS_SIZE
                        || setDeleteTags.getDeleteTags().size() >= QueryResult.MAX_DELETE_TAGS_SIZE) {
                    break;
                }
            }
        } catch (SQLiteException e) {
            Logger.lib.e(TAG, e);
            mDb.deleteDatabase();
            // On a database error the file is deleted and an empty result returned instead of
            // throwing.
            return QueryResult.createEmpty();
        } finally {
            mDb.close();
            if (c != null) c.close();
        }

        return new QueryResult(currentId, setDeleteTags);
    }
}
