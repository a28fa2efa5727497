/*
 * Opens the sign-in form, or goes straight to MainActivity when auto-login is stored. fieldIds and
 * fieldKeys are parallel arrays: the field at index i edits the preference at the same index.
 * onSignIn saves all four values and turns on auto-login only when every field is filled. openMain
 * then finishes this screen, so back does not return to it.
 */
package com.selsafen.ui2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.zingsocial.R;

// The app's start: the sign-in form, or with auto-login the dial pad at once.
public class StartActivity extends Activity {
	public static Context appContext;
	static final int[] fieldIds = { R.id.userName, R.id.password, R.id.host, R.id.port };
	static final String[] fieldKeys = { MainActivity.userNamePrefKey, MainActivity.userPasswordPrefKey,
			MainActivity.userHostPrefKey, MainActivity.userPortPrefKey };
	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With false, the defaults are applied only the first time, never over later changes.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Auto-login skips both the permission request and the form.
		if (prefs.getBoolean(MainActivity.autoLoginPrefKey, false)) {
			openMain();
			return;
		}
		// Contacts access is asked for only together with a missing microphone grant.
		if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS }, 0);
		}
		setContentView(R.layout.activity_start);
		for (int i = 0; i < fieldIds.length; i++) {
			((EditText) findViewById(fieldIds[i])).setText(prefs.getString(fieldKeys[i], ""));
		}
	}

	public void onSignIn(View view) {
		SharedPreferences.Editor editor = prefs.edit();
		boolean complete = true;
		for (int i = 0; i < fieldIds.length; i++) {
			EditText field = (EditText) findViewById(fieldIds[i]);
			// Every empty field is marked, not just the first one.
			if (field.length() == 0) {
				field.setError("Required");
				complete = false;
			}
			editor.putString(fieldKeys[i], field.getText().toString());
		}
		// An incomplete form is never committed, so none of its values are stored. commit is
		// synchronous, so MainActivity reads the new account.
		if (complete) {
			editor.putBoolean(MainActivity.autoLoginPrefKey, true).commit();
			openMain();
		}
	}

	void openMain() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
