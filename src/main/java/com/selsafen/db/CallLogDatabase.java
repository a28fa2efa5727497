/*
 * Keeps a SQLite table of calls, one row per number, call type and user, holding a running count,
 * an optional name and a status. getCallCount and updateCallCount find a row by the three WHERE
 * parameters. insertCall starts a row as online, and setAllStatus rewrites the status of every row
 * for every user. getCalls gives list screens a cursor that carries a ready-made details column.
 */
package com.selsafen.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// The call log: a row per number and user.
public class CallLogDatabase extends SQLiteOpenHelper {
	/**
	 * Binds three parameters, always in the order number, type, user, after any SET values.
	 */
	static final String WHERE = " WHERE number = ? AND type = ? AND user = ?";

	public CallLogDatabase(Context context) {
		super(context, "calllog.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type TEXT, count TEXT, name TEXT, user TEXT, status TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public int getCallCount(String number, String type, String user) {
		Cursor cursor = getReadableDatabase().rawQuery("SELECT count FROM calls" + WHERE, new String[] { number, type, user });
		try {
			// count is stored as TEXT, and getInt lets SQLite convert it; -1 means no row matched.
			return cursor.moveToFirst() ? cursor.getInt(0) : -1;
		} finally {
			cursor.close();
		}
	}

	public void insertCall(String number, String type, String count, String name, String user) {
		getWritableDatabase().execSQL("INSERT INTO calls (number, type, count, name, user, status) VALUES (?, ?, ?, ?, ?, ?)",
				new Object[] { number, type, count, name, user, "online" });
	}

	public void updateCallCount(String number, String type, String count, String user) {
		getWritableDatabase().execSQL("UPDATE calls SET count = ?" + WHERE, new Object[] { count, number, type, user });
	}

	public void setAllStatus(String status) {
		getWritableDatabase().execSQL("UPDATE calls SET status = ?", new Object[] { status });
	}

	public Cursor getCalls(String user) {
		// Builds details from the row: name Ann, count 3 and status online give "Ann, 3 calls,
		// online", and a null name gives ", 3 calls, online". The caller owns the cursor and must
		// close it.
		return getReadableDatabase().rawQuery("SELECT *, ifnull(name, '') || ', ' || count || ' calls, ' || status AS details"
				+ " FROM calls WHERE user = ? ORDER BY number", new String[] { user });
	}
}
