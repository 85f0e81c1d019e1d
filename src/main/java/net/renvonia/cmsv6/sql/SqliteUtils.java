/*
 * Each method opens the database through the helper, runs one query or write, and closes the
 * helper again, so no connection stays open between calls. Lookups and updates match on account
 * and server together. selete returns every saved row, oldest first.
 */
package net.renvonia.cmsv6.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import net.renvonia.cmsv6.model.UserInfo;

/**
 * Saved sign-ins for the account drop-down of the login screen.
 * A row is one account on one server: isExist/update find it by account and server, and
 * update replaces its password and remember flag.
 */
public class SqliteUtils {
	private static final String DB_NAME = "userinfo.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "userinfo";

	private DbHelper mHelper;

	public SqliteUtils(Context context) {
		mHelper = new DbHelper(context.getApplicationContext());
	}

	/** 所有保存的账号 (按保存顺序) */
	public ArrayList<UserInfo> selete() {
		ArrayList<UserInfo> list = new ArrayList<UserInfo>();
		SQLiteDatabase db = mHelper.getReadableDatabase();
		// Ordering by the AUTOINCREMENT id puts rows in insertion order.
		Cursor cursor = db.rawQuery("SELECT name, pwd, server, remember FROM " + TABLE + " ORDER BY id", null);
		try {
			while (cursor.moveToNext()) {
				list.add(new UserInfo(cursor.getString(0), cursor.getString(1),
						cursor.getString(2), cursor.getString(3)));
			}
		} finally {
			// Closed in finally so that a failure while reading still releases the cursor and the
			// helper.
			cursor.close();
			mHelper.close();
		}
		return list;
	}

	/** 该服务器上的账号是否已保存 */
	public boolean isExist(String account, String pwd, String server) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT id FROM " + TABLE + " WHERE name = ? AND server = ?",
				new String[] { account, server });
		try {
			// True when at least one row has that account and server.
			return cursor.moveToFirst();
		} finally {
			cursor.close();
			mHelper.close();
		}
	}

	/**
	 * Adds a row without checking for an existing one, so the same account and server appear twice
	 * unless isExist is consulted first.
	 */
	public void insert(String account, String pwd, String server, String remember) {
		ContentValues values = new ContentValues();
		values.put("name", account);
		values.put("pwd", pwd);
		values.put("server", server);
		values.put("remember", remember);
		mHelper.getWritableDatabase().insert(TABLE, null, values);
		mHelper.close();
	}

	public void update(String account, String pwd, String server, String remember) {
		ContentValues values = new ContentValues();
		values.put("pwd", pwd);
		values.put("remember", remember);
		// Updates every row with that account and server; when none match, nothing is changed and
		// nothing is inserted.
		mHelper.getWritableDatabase().update(TABLE, values, "name = ? AND server = ?",
				new String[] { account, server });
		mHelper.close();
	}

	private static final class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is first created.
			db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " name TEXT, pwd TEXT, server TEXT, remember TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
