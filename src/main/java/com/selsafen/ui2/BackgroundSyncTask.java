/*
 * Fetches a balance for the signed-in user and shows it in MainActivity's balanceView. When the
 * balance URL preference is set, run requests it with the user name added as a user query
 * parameter. It then takes the first line of the reply and posts it to the UI thread; a failed
 * request is only logged.
 */
package com.selsafen.ui2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

// Shows the user's balance from the balance URL, when one is set.
public class BackgroundSyncTask implements Runnable {
	MainActivity activity;
	Context context;

	public BackgroundSyncTask(MainActivity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}

	@Override
	public void run() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String balanceUrl = prefs.getString(MainActivity.balanceUrlPrefKey, "");
		if (balanceUrl.isEmpty()) {
			return;
		}
		try {
			// The name is URL-encoded, so "a b" is sent as "a+b".
			URL url = new URL(balanceUrl + "?user=" + URLEncoder.encode(prefs.getString(MainActivity.userNamePrefKey, ""), "UTF-8"));
			final String balance = new BufferedReader(new InputStreamReader(url.openStream())).readLine();
			// Views may be changed only on the UI thread.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					activity.balanceView.setText(balance);
				}
			});
		} catch (IOException e) {
			Log.e("BackgroundSyncTask", e.toString());
		}
	}
}
