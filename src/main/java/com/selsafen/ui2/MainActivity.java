/*
 * Runs the dial pad screen. Key presses edit the number at the cursor and play DTMF tones, and
 * picks from contacts, call logs and settings come back through onActivityResult. Placing a call
 * records it in the call log store, hands the number to the SIP engine's call manager and swaps
 * the keypad row for the in-call row. Ending a call reverses that swap and hangs up on a worker
 * thread. onCreate loads shared preferences before the action bar, tone generator and listeners
 * are built, and the other methods use these fields.
 */
package com.selsafen.ui2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import com.selsafen.db.CallLogDatabase;
import com.selsafen.sip.SipEngine;
import com.selsafen.sip.SipStatus;
import com.selsafen.sip.media.MediaSetup;
import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.utils.AudioHelper;
import com.zingsocial.R;

// Dial pad screen: places and ends calls and picks numbers from contacts and call logs.
public class MainActivity extends Activity  {
	public static boolean sipRegistered = false;
	public static int stateIdle = 1;
	public static int stateDialing = 2;

	/**
	 * Keys into the default SharedPreferences, read in onCreate and setupActionBar and written on
	 * sign-out.
	 */
	public static String optimizationPrefKey = "semiplatinum";
	public static String userNamePrefKey = "userName_preference";
	public static String userPasswordPrefKey = "userName_password";
	public static String userPortPrefKey = "userName_port";
	public static String switchTypePrefKey = "switch_type";
	public static String userHostPrefKey = "user_host";
	public static String autoLoginPrefKey = "user_autologin";
	public static String optimizationPrefKeyAlt = "optimization";
	public static String footerTextPrefKey = "footer_text";
	public static String bgColorPrefKey = "bgColor";
	public static String balanceUrlPrefKey = "balance_url";
	public static String headerTextPrefKey = "header_text";
	public static String settingsPrefKey = "settings";
	/**
	 * Static and shared across instances: onResume runs onConnected only when this holds "2", then
	 * puts it back to "1", so each setting to "2" triggers that redraw once.
	 */
	public static String resumeFlag = "1";
	public static String opcodeKey = "opcode";

	/**
	 * Set to the live activity in onCreate so other components can reach it statically.
	 */
	public static MainActivity instance;
	public static Context appContext;

	TextView balanceView;
	String userName;
	String userPassword;
	int savedVolumeStream;
	ToneGenerator toneGenerator = null;
	MainActivity self = null;

	/**
	 * Finds a display name for a number through the PhoneLookup filter URI, using the first
	 * matching row. The number is URI-encoded before it is appended to the path. If the query
	 * returns no cursor, null comes back. If no row matches, "Unknown" is returned instead.
	 */
	public static String lookupContactName(Context context, String sipNumber) {
		String contactName = null;

		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri
				.encode(sipNumber));

		Cursor cursor = contentResolver.query(uri,
				new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);

		if (cursor == null) {
			return contactName;
		}

		if (cursor.moveToFirst()) {
			contactName = cursor.getString(cursor
					.getColumnIndex(PhoneLookup.DISPLAY_NAME));
		}

		// The cursor is closed before the fallback so it is released on both the match and
		// no-match paths.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		if (contactName == null) {
			contactName = "Unknown";
		}
		Log.e("Contact name is ^^^^^^^^^^^^^^^^^^^^^", contactName);
		return contactName;
	}

	int selectionStart;
	int selectionEnd;

	/**
	 * Inserts a keypad character at the cursor rather than at the end, and plays its tone first.
	 * Only "#", "*", "+" and the digits 0 to 9 are accepted. Any other string reaches
	 * Integer.parseInt and throws. Example: text "1234" with the cursor at 2 and digit "9" gives
	 * "12" + "9" + "34" = "12934", with the cursor moved to 3.
	 */
	private void appendDigit(String digit) {

		String initialNumber = dialedNumberField.getText().toString();
		selectionStart = dialedNumberField.getSelectionStart();
		if (digit.equals("#"))
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_P, 100);
		else if (digit.equals("*"))
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_S, 100);
		else if (digit.equals("+")) {
			// no tone for +
		} else
			toneGenerator.startTone(Integer.parseInt(digit), 100);

		String firstSubString = initialNumber.substring(0, selectionStart);
		String secondSubString = initialNumber.substring(selectionStart,
				initialNumber.getBytes().length);

		String finalString = firstSubString + digit + secondSubString;
		// The cursor moves one past the inserted character so repeated presses keep typing in
		// order at that spot.
		selectionStart = selectionStart + 1;
		dialedNumberField.setText(finalString);
		dialedNumberField.setSelection(selectionStart);
	}

	String currentNumber;
	EditText dialedNumberField;

	final void setStatusText(String text) {
		statusView.setText(text);
	}

	/**
	 * Needs prefs and headerText to be loaded already; onCreate sets both before calling this. The
	 * stored colour has no leading "#", so one is prefixed; a value that Color.parseColor rejects
	 * throws.
	 */
	private void setupActionBar() {
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		String bgColor = prefs.getString(bgColorPrefKey, null);

		if (bgColor != null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(Color
					.parseColor("#" + bgColor)));
		} else {
			actionBar.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.footer_bg));
		}

		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		LayoutInflater inflater = LayoutInflater
				.from(getApplicationContext());

		View view = inflater.inflate(R.layout.actionbar_layout, null);
		Button label1 = (Button) view.findViewById(R.id.logo1);
		ImageButton img = (ImageButton) view.findViewById(R.id.pho_contacts);
		img.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// The request code passed here is RESULT_CANCELED (0). No branch in
					// onActivityResult matches 0, so whatever this screen returns is ignored.
					startActivityForResult((new Intent(Intent.ACTION_DIAL,
							Uri.parse("content://contacts/people/"))),
							RESULT_CANCELED);
				} catch (Exception e) {
					e.printStackTrace();
					android.util.Log.e("tag", "contatc list error");
				}

			}
		});
		if (headerText != null) {
			label1.setText(headerText);
		}

		actionBar.setCustomView(view, layoutParams);
	}

	/**
	 * Works on currentNumber, selectionStart and selectionEnd, which the back-delete listener
	 * captures just before calling. Collapsed cursor above 0: the character before it goes and the
	 * cursor steps back, so "12345" with the cursor at 3 becomes "12" + "45" = "1245" with the
	 * cursor at 2. Selection 1 to 3: that range goes and the cursor stays at 1, giving "145".
	 * Cursor at 0: the text is set back unchanged.
	 */
	final String deleteDigit() {

		String initialNumber = currentNumber;
		if (selectionStart == 0 && selectionEnd == 0) {
			Log.i("No Phone numbers found", currentNumber);
		} else if (selectionStart == selectionEnd && selectionStart > 0) {
			String firstSubString = currentNumber.substring(0, selectionStart);
			String secondSubString = currentNumber.substring(selectionStart,
					currentNumber.getBytes().length);
			firstSubString = firstSubString.substring(0,
					firstSubString.getBytes().length - 1);
			initialNumber = firstSubString + secondSubString;
			selectionStart = selectionStart - 1;
		} else if (selectionStart != selectionEnd) {

			String firstSubString = currentNumber.substring(0, selectionStart);
			String secondSubString = currentNumber.substring(selectionEnd,
					currentNumber.getBytes().length);
			initialNumber = firstSubString + secondSubString;
		}

		dialedNumberField.setText(initialNumber);
		dialedNumberField.setSelection(selectionStart);
		return initialNumber;
	}

	final void clearNumber() {
		dialedNumberField.setText("");
	}

	final void sendCustomBroadcast() {
		Intent intent = new Intent();
		intent.setAction("com.tutorialspoint.CUSTOM_INTENT");
		sendBroadcast(intent);
	}

	/**
	 * Tears down the in-call screen only if one is live. Any exception from the release or finish
	 * is swallowed.
	 */
	final void endCallSession() {
		try {

			if (CallActivity.instance != null) {
				SettingsPreferenceActivity.getInstance().release();
				CallActivity.instance.finish();
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Request codes for startActivityForResult. Each value is distinct, so every branch in
	 * onActivityResult matches only its own caller.
	 */
	int contactRequestCode = 1;
	int resultRequestCode = 5;
	int callLogRequestCode = 4;

	int callRequestCode = 2;
	int sipRequestCode = 3;
	boolean autoLoginEnabled = false;
	SharedPreferences prefs = null;
	boolean optimizationEnabled = false;
	CallLogDatabase callLogStore;
	ProgressDialog progressDialog = null;

	AudioManager audioManager = null;
	Intent unusedIntent = null;
	Intent sipServiceIntent = null;
	TableRow beforeDialRow;
	TableRow afterDialRow;
	TextView statusView;
	TextView footerView;
	Chronometer callTimer;
	boolean showSettingsMenu = false;
	String headerText = null;
	String balanceUrl = null;

	/**
	 * Labels for the three optimization choices, in index order.
	 */
	final CharSequence[] optimizationOptions = { "No Optimzation",
			"Optimization 1", "Optimization 2" };

	/**
	 * Registered in onCreate for SettingsPreferenceActivity.statusAction and unregistered in
	 * onDestroy.
	 */
	private final BroadcastReceiver registrationReceiver = new RegistrationReceiver(this);

	/**
	 * Redraws the screen for an active call: shows the status, swaps the rows and fills the field
	 * with the call manager's remote number. The field is cleared first so only the remote number
	 * is left.
	 */
	private void onConnected() {
		setStatusText("connected");

		beforeDialRow.setVisibility(View.GONE);
		afterDialRow.setVisibility(View.VISIBLE);
		clearNumber();

		// remoteNumber is a static field of the call manager
		dialedNumberField.setText(SipEngine.getInstance().getCallManager()
				.remoteNumber);
		onCallStatus(null);
		showConnectedUi();
	}

	public void goOffline() {
		Log.e("Unregister all", "Offline all contacts");
		// Sets every contact status in the call log store to "offline". Called during
		// signOutWithProgress.
		callLogStore.setAllStatus("offline");
	}

	/**
	 * Runs BackgroundSyncTask on its own thread so the sync never blocks the caller. Called from
	 * onCreate and after each call ends.
	 */
	public void startBackgroundSync(final Context context) {
		new Thread(new BackgroundSyncTask(this, context)).start();
	}

	/**
	 * When quit is true, pressing OK also finishes this activity.
	 */
	public void showMessage(String messageText, final boolean quit) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(messageText);
		alertDialog.setCancelable(true);
		alertDialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (quit) {
							MainActivity.this.finish();
						}
					}
				});
		AlertDialog alert = alertDialog.create();
		alert.show();
	}

	public void confirmSignout() {
		new AlertDialog.Builder(this)
				.setTitle("Signout")
				.setMessage("Do you want to Signout ?")
				.setNegativeButton(android.R.string.no, null)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {

								signOutWithProgress();
							}

						}).create().show();
	}

	public void resetMuteLoudIcons() {
		ImageButton muteButton = (ImageButton) findViewById(R.id.call_mute);
		ImageButton loudButton = (ImageButton) findViewById(R.id.call_loud);
		muteButton.setImageResource(R.drawable.mutee);
		loudButton.setImageResource(R.drawable.speaker);
	}

	/**
	 * The progress dialog is shown on the UI thread. The worker then dismisses it, marks contacts
	 * offline, turns off auto-login so the next launch does not sign in again, and returns to
	 * StartActivity.
	 */
	public void signOutWithProgress() {
		final ProgressDialog pgDialog = new ProgressDialog(this);
		pgDialog.setMessage("Cannot reach Server ! Please wait Signing out...");
		pgDialog.show();
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				pgDialog.dismiss();
				goOffline();

				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
						MainActivity.this).edit();
				editor.putBoolean(autoLoginPrefKey, false);
				editor.commit();
				editor.apply();
				finish();
				startActivity(new Intent(MainActivity.this,
						StartActivity.class));
			}
		});
		t.start();
	}

	/**
	 * Posts through runOnUiThread so it can be called from threads other than the UI thread. It
	 * shows the dial button and hides the end button.
	 */
	public void resetCallUi() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				ImageButton dialButton = (ImageButton) findViewById(R.id.phone_dial);
				ImageButton endButton = (ImageButton) findViewById(R.id.phone_end);
				dialButton.setVisibility(View.VISIBLE);
				endButton.setVisibility(View.GONE);

			}
		});

	}

	/**
	 * The reverse of resetCallUi, also posted to the UI thread: it hides dial and shows end.
	 */
	public void showConnectedUi() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				ImageButton dialButton = (ImageButton) findViewById(R.id.phone_dial);
				ImageButton endButton = (ImageButton) findViewById(R.id.phone_end);
				dialButton.setVisibility(View.GONE);
				endButton.setVisibility(View.VISIBLE);

			}
		});

	}

	/**
	 * Keypad handler. Once the field holds 40 characters, presses are ignored. The blink fades the
	 * key out over 100 ms and repeats once in reverse, so it is back at full opacity after about
	 * 200 ms. Ids that are not listed fall through with no effect.
	 */
	public void numberOnClick(View v) {
		if (dialedNumberField.getText().toString().length() < 40) {

			Animation alphaAnim = new AlphaAnimation(1, 0);
			// Blink the pressed key
			alphaAnim.setDuration(100);
			alphaAnim.setInterpolator(new LinearInterpolator());
			alphaAnim.setBackgroundColor(android.R.color.white);
			alphaAnim.setRepeatCount(1);
			alphaAnim.setRepeatMode(Animation.REVERSE);
			v.startAnimation(alphaAnim);

			switch (v.getId()) {
			case R.id.num_one:
				appendDigit("1");
				break;
			case R.id.num_two:
				appendDigit("2");
				break;
			case R.id.num_three:
				appendDigit("3");
				break;
			case R.id.num_four:
				appendDigit("4");
				break;
			case R.id.num_five:
				appendDigit("5");
				break;
			case R.id.num_six:
				appendDigit("6");
				break;
			case R.id.num_seven:
				appendDigit("7");
				break;
			case R.id.num_eight:
				appendDigit("8");
				break;
			case R.id.num_nine:
				appendDigit("9");
				break;
			case R.id.num_star:
				appendDigit("*");
				break;
			case R.id.num_zero:
				appendDigit("0");
				break;
			case R.id.num_hash:
				appendDigit("#");
				break;
			default:
				break;
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.e("onActivityResult", data + "");
		Log.e("onActivityResult", requestCode + "  " + resultCode);

		// Both the call-log screen and the screen using resultRequestCode return the chosen number
		// in the "result" extra.
		if ((requestCode == callLogRequestCode) && resultCode == RESULT_OK) {
			String result = data.getStringExtra("result");
			dialedNumberField.setText(result);
		}
		if ((requestCode == resultRequestCode) && resultCode == RESULT_OK) {
			String result = data.getStringExtra("result");
			dialedNumberField.setText(result);
		}
		// Contact pick. The first query reads the contact id and HAS_PHONE_NUMBER, where "1" is
		// turned into true. Then all of that contact's phone rows are read.
		if ((requestCode == contactRequestCode) && (null != data)) {
			if (resultCode == RESULT_OK) {
				clearNumber();

				Uri contactData = data.getData();
				Cursor c2 = getContentResolver().query(contactData, null, null,
						null, null);
				if (c2 != null && c2.moveToFirst()) {
					String id = c2.getString(c2
							.getColumnIndex(ContactsContract.Contacts._ID));
					String hasPhone = c2
							.getString(c2
									.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
					c2.close();

					if (hasPhone.equalsIgnoreCase("1")) {
						hasPhone = "true";
					} else {
						hasPhone = "false";
					}

					if (Boolean.parseBoolean(hasPhone)) {
						Cursor phones = getContentResolver().query(
								CommonDataKinds.Phone.CONTENT_URI,
								null,
								CommonDataKinds.Phone.CONTACT_ID + " = ?",
								new String[] { id }, null);
						// Each row overwrites the field, so with several numbers the last row
						// wins. Characters outside letters and digits are stripped, so "+1 (202)
						// 555-0100" becomes "12025550100".
						while (phones.moveToNext()) {

							String number = phones
									.getString(phones
											.getColumnIndex(CommonDataKinds.Phone.NUMBER));

							String sipnumber = number.replaceAll(
									"[^a-zA-Z0-9]+", "");
							dialedNumberField.setText(sipnumber);
						}
						phones.close();
						return;
					}
				}
			}
		} else if ((requestCode == callRequestCode)
				&& (RESULT_OK == resultCode)) {
			SipEngine.getInstance().getCallManager()
					.acceptCall();
			clearNumber();
			onCallStatus(null);
		}
		else if (requestCode == callRequestCode && resultCode == RESULT_CANCELED) {
			SipEngine.getInstance().getCallManager()
					.rejectCall();
		} else if (requestCode == sipRequestCode) {
			SipEngine.getInstance().getAccount().reload();
			SipEngine.getInstance().reRegister();
		}

	}

	@Override
	public void onBackPressed() {
		// During a call, back does nothing, and super is never called, so the activity stays.
		// Otherwise it asks to sign out.
		if(!SipEngine.getInstance().getCallManager().isInCall()){
			confirmSignout();
		}
	}

	/**
	 * Dialing is blocked while the status view shows the message for 403, 1001 or 2018. The
	 * speaker and mute flags are reset before a new call. An empty field does nothing.
	 */
	public void onCallClick(View view) {
		int callStatus = 0;
		if(statusView.getText().toString().equals(SettingsPreferenceActivity.getStatusMessage(403))){
			callStatus = 1;
		}
		else if(statusView.getText().toString().equals(SettingsPreferenceActivity.getStatusMessage(1001))){
			callStatus = 1;
		}
		else if(statusView.getText().toString().equals(SettingsPreferenceActivity.getStatusMessage(2018))){
			callStatus = 1;
		}

		if(callStatus == 0){
			speakerOn = false;
			micMuted = false;
			String calledNumber = dialedNumberField.getText().toString();
			if (!"".equals(calledNumber)) {

				ImageButton dialButton = (ImageButton) findViewById(R.id.phone_dial);
				ImageButton endButton = (ImageButton) findViewById(R.id.phone_end);
				dialButton.setVisibility(View.GONE);
				endButton.setVisibility(View.VISIBLE);
				if (!calledNumber.equals("false") || calledNumber.length() > 0) {

					String contactName = lookupContactName(getApplicationContext(),
							calledNumber);
					try {

						// getCallCount returning -1 means there is no entry yet, so one is
						// inserted with count "1". Otherwise the count is raised, for example from
						// 3 to 4. A store error is only logged, so the call still goes ahead.
						int count = callLogStore.getCallCount(calledNumber, "1",
								userName);
						Log.e("No of Times Called:", count + "");
						if (count == -1) {
							// First call to this number
							callLogStore.insertCall(calledNumber,
									"1", "1", contactName,
									userName);
						} else {
							count++;
							callLogStore.updateCallCount(calledNumber, "1",
									count + "", userName);
						}
					} catch (Exception e) {
						Log.e("Error", e.toString());
						e.printStackTrace();
					}

				}
				beforeDialRow.setVisibility(View.GONE);
				afterDialRow.setVisibility(View.VISIBLE);

				// Placed after the call log update and the row swap, so the in-call UI is already
				// showing when the call manager starts.
				SipEngine.getInstance().getCallManager()
				.call(calledNumber);
			}
		}


	}

	public void onCallConf(View view) {

	}

	boolean speakerOn = false;

	/**
	 * Puts the volume stream saved in onCreate back and restores audio before the UI is reset.
	 * hangUp runs on its own thread so the UI thread is not held. Then the timer stops, contacts
	 * sync again, the field is cleared and the mute and speaker icons return to their defaults.
	 */
	public void onCallEnd(View view) {

		setVolumeControlStream(savedVolumeStream);
		AudioHelper.restoreAudio(appContext);
		speakerOn = false;
		micMuted = false;
		ImageButton dialButton = (ImageButton) findViewById(R.id.phone_dial);
		ImageButton endButton = (ImageButton) findViewById(R.id.phone_end);
		dialButton.setVisibility(View.VISIBLE);
		endButton.setVisibility(View.GONE);

		beforeDialRow.setVisibility(View.VISIBLE);
		afterDialRow.setVisibility(View.GONE);

		Thread t4 = new Thread(new Runnable() {

			@Override
			public void run() {
				
				SipEngine.getInstance().getCallManager()
						.hangUp();
			}
		});
		t4.start();

		callTimer.stop();

		resetCallUi();
		startBackgroundSync(MainActivity.this);
		clearNumber();
		resetMuteLoudIcons();

	}

	public void onCallHistoryClick(View view) {
		Intent intent = new Intent(this, ListCallLogs.class);
		startActivityForResult(intent, callLogRequestCode);

	}

	boolean micMuted = false;

	public void onCallHold(View view) {
	}

	/**
	 * ADJUST_SAME with FLAG_SHOW_UI shows the system volume panel without changing the level.
	 * speakerOn tracks the speakerphone state so each press flips it and its icon.
	 */
	public void onCallLoud(View view) {
		ImageButton loudButton = (ImageButton) findViewById(R.id.call_loud);
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
		if (!speakerOn) {
			speakerOn = true;
			audioManager.setSpeakerphoneOn(true);
			loudButton.setImageResource(R.drawable.speakerloud);

		} else {
			speakerOn = false;
			audioManager.setSpeakerphoneOn(false);
			loudButton.setImageResource(R.drawable.speaker);

		}

	}

	/**
	 * Takes a View only so it can be used as a click handler. onConnected and the accepted-call
	 * path call it with null.
	 */
	public void onCallStatus(View view) {
		ImageButton dialButton = (ImageButton) findViewById(R.id.phone_dial);
		ImageButton endButton = (ImageButton) findViewById(R.id.phone_end);
		dialButton.setVisibility(View.GONE);
		endButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Flips the shared RtpPlayer.audioEnabled flag and the mute icon. micMuted records which state
	 * is current.
	 */
	public void onCallmute(View view) {
		ImageButton mutButton = (ImageButton) findViewById(R.id.call_mute);
		if (!micMuted) {
			RtpPlayer.audioEnabled = false;
			micMuted = true;
			mutButton.setImageResource(R.drawable.muted);

		} else {
			RtpPlayer.audioEnabled = true;
			micMuted = false;
			mutButton.setImageResource(R.drawable.mutee);

		}

	}

	/**
	 * The result comes back under contactRequestCode and is handled by the contact-pick branch of
	 * onActivityResult.
	 */
	public void onContactClick(View view) {
		Intent intent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		intent.setType(CommonDataKinds.Phone.CONTENT_TYPE);
		startActivityForResult(intent, contactRequestCode);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Reads the volume stream before anything changes it, so onCallEnd can restore it.
		savedVolumeStream = getVolumeControlStream();
		super.onCreate(savedInstanceState);
		registerReceiver(registrationReceiver, new IntentFilter(
				SettingsPreferenceActivity.statusAction));

		MainActivity.instance = MainActivity.this;
		StartActivity.appContext = getApplicationContext();
		setContentView(R.layout.activity_main);
		balanceView = (TextView) findViewById(R.id.balance);
		callLogStore = new CallLogDatabase(MainActivity.this);

		// permitAll lifts StrictMode thread checks, so disk and network calls made on the main
		// thread are not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		self = this;
		// Preferences load before setupActionBar, which reads prefs and headerText.
		prefs = PreferenceManager.getDefaultSharedPreferences(self);
		userName = prefs.getString(userNamePrefKey, null);
		final String footerText = prefs.getString(footerTextPrefKey, null);
		balanceUrl = prefs.getString(balanceUrlPrefKey, null);
		autoLoginEnabled = prefs.getBoolean(autoLoginPrefKey, false);
		optimizationEnabled = prefs.getBoolean(optimizationPrefKey, false);
		headerText = prefs.getString(headerTextPrefKey, null);
		showSettingsMenu = prefs.getBoolean(settingsPrefKey, false);
		footerView = (TextView) findViewById(R.id.footer);

		if (footerText != null) {
			footerView.setVisibility(View.VISIBLE);
			footerView.setText(footerText);
		} else {
			footerView.setVisibility(View.GONE);
		}

		this.setupActionBar();

		// Created before the keypad gets listeners, because appendDigit uses it on every key.
		toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);

		appContext = getApplicationContext();
		MediaSetup.init();// Audio media initialization

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		Log.e("VOLUME", "------> " + getVolumeControlStream());
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		beforeDialRow = (TableRow) findViewById(R.id.beforeDialRow);
		afterDialRow = (TableRow) findViewById(R.id.afterDialRow);
		callTimer = (Chronometer) findViewById(R.id.callTimer);
		ImageButton zeroButton = (ImageButton) findViewById(R.id.num_zero);
		ImageButton backDeleteButton = (ImageButton) findViewById(R.id.backDelete);
		dialedNumberField = (EditText) findViewById(R.id.dailedNumber);

		// A caller can prefill the field with the "PhoneNumber" extra.
		String numberToCall = getIntent().getStringExtra("PhoneNumber");
		dialedNumberField.setText(numberToCall);

		statusView = (TextView) findViewById(R.id.statusMsg);

		// Starts the SIP engine as a service; the call methods reach it through
		// SipEngine.getInstance().
		sipServiceIntent = new Intent(this, SipEngine.class);
		startService(sipServiceIntent);

		backDeleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Captures the text and both selection ends before deleteDigit, which reads these
				// fields instead of the view.
				currentNumber = dialedNumberField.getText().toString();
				selectionStart = dialedNumberField.getSelectionStart();
				selectionEnd = dialedNumberField.getSelectionEnd();
				deleteDigit();
			}
		});

		zeroButton.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// A long press on zero inserts "+". Returning false lets the normal click fire as
				// well, so the zero handler still runs.
				appendDigit("+");
				return false;
			}
		});

		backDeleteButton.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// A long press on delete clears the whole number. Returning false lets a normal
				// click follow too.
				clearNumber();
				return false;
			}
		});

		this.startBackgroundSync(getApplicationContext());
		Log.e(MainActivity.class.getSimpleName(), SettingsPreferenceActivity.getSettings(getApplicationContext()).toString());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// The first menu item is shown only when the settings preference is true.
		if (showSettingsMenu) {
			menu.getItem(0).setVisible(true);
		} else {
			menu.getItem(0).setVisible(false);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// The exception is swallowed so onDestroy still finishes if the receiver was never
		// registered. The tone generator is released here since onCreate created it.
		try {
			unregisterReceiver(registrationReceiver);
		} catch (Exception e) {
		}
		toneGenerator.release();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent settingsActivity = new Intent(this,
					SettingsPreferenceActivity.class);
			// Opened for a result so that returning runs the reload and re-register branch in
			// onActivityResult.
			startActivityForResult(settingsActivity, sipRequestCode);
			break;
		// Signs out right away: it turns off auto-login, clears SipStatus.signedIn and returns to
		// StartActivity. Unlike signOutWithProgress, it does not mark contacts offline.
		case R.id.action_signout:
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(autoLoginPrefKey, false);
			editor.commit();
			editor.apply();
			Intent starActivity = new Intent(this, StartActivity.class);
			SipStatus.signedIn = false;
			finish();
			startActivity(starActivity);
			break;

		}
		return true;
	}

	@Override
	protected void onResume() {
		// Checked before super.onResume, so the connected UI is drawn before the activity resumes.
		if (resumeFlag.equals("2")) {
			onConnected();
		}

		resumeFlag = "1";
		super.onResume();
	}

	/**
	 * Opens ListCDR without waiting for a result.
	 */
	public void onSettingsClick(View view) {
		Intent listcdr = new Intent(this, ListCDR.class);
		this.startActivity(listcdr);
	}
}
