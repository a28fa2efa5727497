/*
 * Updates MainActivity's status text on every status broadcast, and the four registration codes
 * set sipRegistered, which is true only for 200. Incoming opens CallActivity for a result, and
 * connected starts the call timer from now. Ringing only shows text, and any other code, such as
 * 1004, 487 or 404, ends the call session on screen.
 */
package com.selsafen.ui2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.selsafen.sip.CallManager;

// Shows the SIP engine's status and follows the call's events.
public class RegistrationReceiver extends BroadcastReceiver {
	MainActivity activity;

	public RegistrationReceiver(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra reads as 0 and is handled as a call end.
		int status = intent.getIntExtra("status", 0);
		activity.setStatusText(SettingsPreferenceActivity.getStatusMessage(status));
		if (status == 200 || status == 403 || status == 1001 || status == 2018) {
			MainActivity.sipRegistered = status == 200;
		} else if (status == CallManager.INCOMING) {
			activity.startActivityForResult(new Intent(activity, CallActivity.class), activity.callRequestCode);
		} else if (status == CallManager.CONNECTED) {
			activity.callTimer.setBase(SystemClock.elapsedRealtime());
			activity.callTimer.start();
		} else if (status != 180) {
			activity.endCallSession();
			activity.onCallEnd(null);
		}
	}
}
