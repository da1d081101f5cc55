package com.evrenex.hj_story;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

/**
 * this class provides api for storing and retrieving data from cache
 *
 */
@SuppressLint("Override")
public class DataCache {
	/**
	 * Internal class for SQLite access
	 */
	public class FeedReaderDbHelper extends SQLiteOpenHelper {

		/**
		 * Any change to this number makes onUpgrade or onDowngrade drop the table and every cached
		 * entry.
		 */
		public static final int DATABASE_VERSION = 1;

		public FeedReaderDbHelper(Context context, String name) {
			super(context, name, null, DATABASE_VERSION);
		}

		public void onCreate(SQLiteDatabase db) {
			db.execSQL(SQL_CREATE_ENTRIES);
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Entries are discarded rather than migrated; the table is then rebuilt empty.
			db.execSQL(SQL_DELETE_ENTRIES);
			onCreate(db);
		}

		public void onDowngrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Downgrades take the same path: drop and recreate.
			onUpgrade(db, oldVersion, newVersion);
		}
	}

	private static final String SQL_TABLE_NAME = "CACHE";
	private static final String SQL_COLUMN_KEY = "KEY";
	private static final String SQL_COLUMN_VALUE = "DATA";
	/**
	 * KEY is the primary key, so each key holds at most one value and a second insert raises a
	 * constraint error.
	 */
	private static final String SQL_CREATE_ENTRIES = "CREATE TABLE IF NOT EXISTS "
			+ SQL_TABLE_NAME
			+ " ("
			+ SQL_COLUMN_KEY
			+ " CHAR(255) PRIMARY KEY NOT NULL, "
			+ SQL_COLUMN_VALUE + " BLOB)";
	private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS "
			+ SQL_TABLE_NAME;
	// --
	private String dbName;
	private Context dbContext;
	private FeedReaderDbHelper dbHelper;

	/**
	 * constructor
	 * @param context application context
	 * @param dbName database name
	 */
	public DataCache(Context context, String dbName) {
		this.dbName = dbName;
		this.dbContext = context;
		open();
	}

	/**
	 * clear the cache
	 */
	public void clear() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// This removes the table itself, not just its rows, and then builds it again empty.
		db.execSQL(SQL_DELETE_ENTRIES);
		db.execSQL(SQL_CREATE_ENTRIES);
	}

	/**
	 * close the cache
	 */
	public void close() {
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	/**
	 * open the cache
	 */
	public void open() {
		if (dbHelper != null) {
			// Opening twice counts as a programming error; close() sets dbHelper back to null so
			// open() can follow it.
			throw new Error("dbHelper is already opened");
		}
		// The helper creates or opens the file only on the first getReadableDatabase or
		// getWritableDatabase call.
		dbHelper = new FeedReaderDbHelper(dbContext, dbName);
	}

	/**
	 * TODO: not implemented.
	 */
	public void beginQuery() {
	}

	/**
	 * TODO: not implemented.
	 */
	public void endQuery() {
	}

	/**
	 * remove a value for a key
	 * @param key key to remove
	 */
	public void remove(String key) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Define 'where' part of query.
		String selection = SQL_COLUMN_KEY + "=?";
		// Specify arguments in placeholder order.
		String[] selectionArgs = { key };

		db.delete(SQL_TABLE_NAME, selection, selectionArgs);
	}

	/**
	 * set a value for a key
	 * @param key key to set
	 * @param value value to store
	 */
	public void setKeyValue(String key, byte[] value) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// Create a new map of values, where column names are the keys
		ContentValues values = new ContentValues();
		// the key to update
		String selection = SQL_COLUMN_KEY + "=?";
		String[] selectionArgs = { key };

		try {
			// first try to insert, in case the key doesn't exist

			// set key-values
			values.put(SQL_COLUMN_KEY, key);
			values.put(SQL_COLUMN_VALUE, value);

			// Insert first; an existing key throws SQLiteConstraintException, and the catch then
			// updates the row with the same values.
			db.insertOrThrow(SQL_TABLE_NAME, null, values);
		} catch (SQLiteConstraintException e) {
			// if the key already exists, update!
			db.update(SQL_TABLE_NAME, values, selection, selectionArgs);
		}
	}

	/**
	 * get value for key
	 * @param key key to retrieve
	 * @return value for key
	 */
	public byte[] getValueForKey(String key) {
		// Stays null when the key is missing or any error occurs; DataStorage reads null as "not
		// cached".
		byte[] output = null;

		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			// Define 'where' part of query.
			String selection = SQL_COLUMN_KEY + "=?";
			// Specify arguments in placeholder order.
			String[] selectionArgs = { key };
			// columns to return
			String[] columns = { SQL_COLUMN_VALUE };

			Cursor cursor = db.query(SQL_TABLE_NAME, columns, selection, selectionArgs,
					null, null, null);

			// On an empty result moveToFirst returns false and getBlob throws, which the catch
			// turns into a null return.
			try {
				cursor.moveToFirst();
				output = cursor.getBlob(cursor.getColumnIndex(SQL_COLUMN_VALUE));
			} finally {
				cursor.close();
			}
		} catch (Exception e) { // TODO: catch proper exception
		}

		return output;
	}

	/**
	 * output key-ordered data entries in this cache
	 * TODO: not implemented yet
	 * @return TODO parameters and return value not defined yet
	 */
	public Vector<byte[]> getValues() {
		return null;
	}
}
