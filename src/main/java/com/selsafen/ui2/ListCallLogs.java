/*
 * Lists the call-log rows for the user stored in preferences, mapping the two names in columns
 * onto the two lines of each row. ListCDR swaps in its own columns from its constructor, which
 * runs before onCreate. A tap finishes with RESULT_OK and the row's number.
 */
package com.selsafen.ui2;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.selsafen.db.CallLogDatabase;

// The signed-in user's logged numbers. A tap hands the number back in extra "result".
public class ListCallLogs extends ListActivity {
	String[] columns = { "number", "name" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String user = PreferenceManager.getDefaultSharedPreferences(this).getString(MainActivity.userNamePrefKey, "");
		// getCalls selects _id, which SimpleCursorAdapter requires.
		Cursor cursor = new CallLogDatabase(this).getCalls(user);
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor, columns,
				new int[] { android.R.id.text1, android.R.id.text2 }, 0));
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// The adapter returns its cursor moved to the tapped row.
		Cursor cursor = (Cursor) getListAdapter().getItem(position);
		setResult(RESULT_OK, new Intent().putExtra("result", cursor.getString(cursor.getColumnIndex("number"))));
		finish();
	}
}
