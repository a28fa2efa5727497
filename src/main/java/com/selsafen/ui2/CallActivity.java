/*
 * Shows the caller's number and finishes with RESULT_OK on accept; reject finishes without setting
 * a result, which Android delivers as RESULT_CANCELED.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selsafen.sip.CallManager;
import com.zingsocial.R;

// The incoming-call screen; MainActivity answers the call on its result.
public class CallActivity extends Activity {
	public static CallActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_call);
		((TextView) findViewById(R.id.callerNumber)).setText(CallManager.remoteNumber);
	}

	public void onAccept(View view) {
		MainActivity.resumeFlag = "2";
		setResult(RESULT_OK);
		finish();
	}

	public void onReject(View view) {
		finish();
	}
}
