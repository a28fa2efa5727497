/*
 * Holds the SIP user, password, host and port read from default shared preferences; SipEngine and
 * CallManager read the fields directly, so reload must run again after the preferences change.
 */
package com.selsafen.sip;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selsafen.ui2.MainActivity;

// The SIP account, as stored under MainActivity's keys.
public class Account {
	Context context;
	String user;
	String password;
	String host;
	int port;

	Account(Context context) {
		this.context = context;
		reload();
	}

	public void reload() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		user = prefs.getString(MainActivity.userNamePrefKey, "");
		password = prefs.getString(MainActivity.userPasswordPrefKey, "");
		host = prefs.getString(MainActivity.userHostPrefKey, "");
		// Port defaults to 5060; a non-numeric stored value makes parseInt throw
		// NumberFormatException.
		port = Integer.parseInt(prefs.getString(MainActivity.userPortPrefKey, "5060"));
	}
}
