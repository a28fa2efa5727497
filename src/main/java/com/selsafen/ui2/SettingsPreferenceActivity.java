/*
 * Shows the settings from R.xml.settings and maps SIP engine status codes to on-screen text.
 * statusAction names the broadcast that SipEngine sends. getStatusMessage has fixed text for
 * registration codes 200, 403, 1001 and 2018 and for the call events; any other code is a failure,
 * so 404 reads "Call failed (404)".
 */
package com.selsafen.ui2;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.selsafen.sip.CallManager;
import com.zingsocial.R;

import java.util.Map;

// The settings screen, and the SIP engine's status messages.
public class SettingsPreferenceActivity extends PreferenceActivity {
	public static final String statusAction = "com.selsafen.sip.STATUS";
	static SettingsPreferenceActivity instance;

	public static SettingsPreferenceActivity getInstance() {
		if (instance == null) {
			// With no screen created, it returns a plain object that Android never started.
			instance = new SettingsPreferenceActivity();
		}
		return instance;
	}

	public void release() {
		instance = null;
	}

	public static String getStatusMessage(int status) {
		switch (status) {
		case 200:
			return "Registered";
		case 403:
			return "Wrong user name or password";
		case 1001:
			return "Registering...";
		case 2018:
			return "Switch unreachable";
		case 180:
			return "Ringing";
		case CallManager.INCOMING:
			return "Incoming call";
		case CallManager.CONNECTED:
			return "connected";
		case CallManager.ENDED:
			return "Call ended";
		case 487:
			return "Call cancelled";
		default:
			return "Call failed (" + status + ")";
		}
	}

	public static Map<String, ?> getSettings(Context context) {
		// Returns every value in the default preferences, not only those shown on this screen.
		return PreferenceManager.getDefaultSharedPreferences(context).getAll();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		addPreferencesFromResource(R.xml.settings);
	}
}
