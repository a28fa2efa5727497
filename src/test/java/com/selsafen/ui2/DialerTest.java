/*
 * Drives the whole app under Robolectric against a local SipSwitch that knows alice with secret
 * and bob with word. Helpers sign in through StartActivity, start SipEngine as Android would, and
 * then poll. Each idle runs pending main-looper work and then parks 20 ms, so the engine's and
 * RtpPlayer's threads can answer. await, status and switchGets wait a bounded number of rounds and
 * return what they saw, so a failing assertion shows the actual value.
 */
package com.selsafen.ui2;

import static com.zingsocial.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.Color;
import android.graphics.drawable.*;
import android.media.*;
import android.os.*;
import android.preference.*;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.*;
import android.widget.*;

import com.selsafen.db.CallLogDatabase;
import com.selsafen.sip.SipEngine;
import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.stubs.SipSwitch;

import java.nio.charset.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.locks.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.fakes.*;
import org.robolectric.shadows.*;
import org.robolectric.util.*;

@RunWith(RobolectricTestRunner.class)
public class DialerTest {
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	SipSwitch sipSwitch;
	ActivityController<MainActivity> screen;
	MainActivity main;
	Intent callScreen;
	/**
	 * Sums the bytes written to any AudioTrack; the listener in
	 * callConnectsWithEchoedAudioAndIsLogged adds to it.
	 */
	int played;

	@Before
	public void setUp() throws Exception {
		sipSwitch = new SipSwitch(0, "alice:secret", "bob:word");
		// With the microphone granted, StartActivity skips its permission request.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
	}

	@After
	public void tearDown() {
		sipSwitch.close();
	}

	// Creates the engine as Android would.
	String signIn(String password, int status) {
		open("alice", password, "127.0.0.1", "" + sipSwitch.getPort());
		// startCommand runs onStartCommand, which reloads the account and registers.
		Robolectric.buildService(SipEngine.class).create().startCommand(0, 1);
		return status(status);
	}

	// From the app's start.
	void open(String... values) {
		// Auto-login is on only when no values are given, so open() goes straight to MainActivity
		// and open(values) fills in the form.
		prefs.edit().putBoolean(MainActivity.autoLoginPrefKey, values.length == 0).commit();
		StartActivity start = Robolectric.setupActivity(StartActivity.class);
		for (int i = 0; i < values.length; i++) {
			((TextView) start.findViewById(StartActivity.fieldIds[i])).setText(values[i]);
		}
		if (values.length > 0) {
			// Sign-in commits the preferences and starts MainActivity.
			start.findViewById(signIn).performClick();
		}
		// Robolectric does not launch started activities, so MainActivity is built from the intent
		// that StartActivity sent.
		screen = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup();
		main = screen.get();
	}

	String await(TextView view, String expected) {
		// Waits up to 300 rounds of at least 20 ms, about 6 s, which is longer than the engine's 3
		// s REGISTER timeout.
		for (int i = 0; i < 300 && !expected.equals(view.getText().toString()); i++) {
			idle();
		}
		return view.getText().toString();
	}

	String status(int status) {
		return await(main.statusView, SettingsPreferenceActivity.getStatusMessage(status));
	}

	boolean switchGets(String event) {
		// Waits up to 200 rounds, about 4 s.
		for (int i = 0; i < 200 && !sipSwitch.received.contains(event); i++) {
			idle();
		}
		return sipSwitch.received.contains(event);
	}

	void idle() {
		// Delivers broadcasts and posts from the engine's threads, then lets those threads run.
		shadowOf(Looper.getMainLooper()).idle();
		LockSupport.parkNanos(20000000);
	}

	void dial(String number) {
		main.dialedNumberField.setText(number);
		click(phone_dial);
	}

	void connect() {
		// Clearing the text first stops status() from matching a "connected" left over from an
		// earlier call.
		main.setStatusText("");
		dial("123");
		assertEquals("connected", status(1003));
	}

	CallActivity ring() throws Exception {
		main.setStatusText("");
		sipSwitch.call("alice");
		status(1002);
		// RegistrationReceiver started CallActivity for a result; its intent is kept for answer().
		callScreen = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(CallActivity.class, callScreen).setup().get();
	}

	void answer(CallActivity call, int button) {
		call.findViewById(button).performClick();
		// Feeds CallActivity's result back to main; reject never sets one, so RESULT_CANCELED is
		// delivered.
		shadowOf(main).receiveResult(callScreen, shadowOf(call).getResultCode(), null);
	}

	void click(int id) {
		main.findViewById(id).performClick();
	}

	boolean visible(int id) {
		return main.findViewById(id).getVisibility() == View.VISIBLE;
	}

	boolean idleDialPad() {
		return visible(beforeDialRow) && !visible(phone_end);
	}

	boolean silent() {
		for (int i = 0; i < 20; i++) {
			idle();
		}
		// ISO-8859-1 maps each byte to one char, so this checks that every byte of the last audio
		// payload is 0xFF, u-law silence.
		return new String(sipSwitch.lastAudio, StandardCharsets.ISO_8859_1).matches("\u00ff+");
	}

	String number() {
		return main.dialedNumberField.getText().toString();
	}

	View button(int index) {
		// The tests use child 0 for history, 1 for contacts and 2 for call details.
		return ((ViewGroup) main.findViewById(beforeDialRow)).getChildAt(index);
	}

	@Test
	public void signInSavesRegistersAndLaterSkipsTheForm() {
		StartActivity start = Robolectric.setupActivity(StartActivity.class);
		// A blank form also marks the password, and since it is incomplete it stores nothing.
		start.findViewById(signIn).performClick();
		assertEquals("Required", ((TextView) start.findViewById(password)).getError());
		assertNull(prefs.getString(MainActivity.userNamePrefKey, null));
		assertEquals("Registered", signIn("secret", 200));
		assertEquals("alice", prefs.getString(MainActivity.userNamePrefKey, null));
		// Auto-login was stored, so a new start skips the form.
		start = Robolectric.setupActivity(StartActivity.class);
		assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusedOrUnreachableSwitchPlacesNoCall() {
		assertEquals("Wrong user name or password", signIn("wrong", 403));
		// After a 403 the test expects dialing to keep the dial button shown and to send no
		// INVITE.
		dial("123");
		assertTrue(visible(phone_dial));
		assertFalse(sipSwitch.received.contains("INVITE"));
		sipSwitch.close();
		// With the switch closed no answer comes, so tick reports 2018 after 3000 ms.
		SipEngine.getInstance().reRegister();
		assertEquals("Switch unreachable", status(2018));
	}

	@Test
	public void keypadInsertsAtTheCursorWithTones() {
		open();
		main.dialedNumberField.setText("13");
		main.dialedNumberField.setSelection(1);
		// The cursor sits after the 1, so 2 goes between 1 and 3; the long-pressed zero then
		// inserts + at the new cursor, giving "12+3".
		click(num_two);
		main.findViewById(num_zero).performLongClick();
		assertEquals("12+3", number());
		assertEquals(2, ShadowToneGenerator.getPlayedTones().get(0).type());
		main.dialedNumberField.setText("0123456789".repeat(4));
		// At 40 characters the test expects the hash not to be added.
		click(num_hash);
		assertEquals(40, number().length());
	}

	@Test
	public void deleteRemovesBeforeTheCursorOrTheSelection() {
		open();
		main.dialedNumberField.setText("12345");
		main.dialedNumberField.setSelection(3);
		// Deletes the 3 before the cursor; next the selection "24" goes as a whole, and a long
		// press clears the rest.
		click(backDelete);
		assertEquals("1245", number());
		main.dialedNumberField.setSelection(1, 3);
		click(backDelete);
		assertEquals("15", number());
		main.findViewById(backDelete).performLongClick();
		assertEquals("", number());
	}

	@Test
	public void displaySettingsShowOnTheBars() {
		open();
		assertFalse(visible(footer));
		assertTrue(barBackground() instanceof BitmapDrawable);
		prefs.edit().putString("header_text", "Acme").putString("footer_text", "Hi").putString("bgColor", "FF0000").commit();
		// Reopened so MainActivity reads the new display settings; "FF0000" shows as Color.RED.
		open();
		assertEquals("Acme", ((TextView) main.getActionBar().getCustomView().findViewById(logo1)).getText());
		assertEquals("Hi", ((TextView) main.findViewById(footer)).getText());
		assertTrue(visible(footer));
		assertEquals(Color.RED, ((ColorDrawable) barBackground()).getColor());
	}

	Object barBackground() {
		// Reads the private background field of the custom view's grandparent, the action bar
		// container.
		return ReflectionHelpers.getField(main.getActionBar().getCustomView().getParent().getParent(), "mBackground");
	}

	@Test
	public void callConnectsWithEchoedAudioAndIsLogged() {
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			public void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
				played += audioData.length;
			}
		});
		signIn("secret", 200);
		connect();
		List<Intent> statuses = shadowOf(app).getBroadcastIntents();
		// The second-to-last broadcast is 180, sent just before connected.
		assertEquals(180, statuses.get(statuses.size() - 2).getIntExtra("status", 0));
		// As Android does for a shown window.
		main.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
		// A Chronometer only updates while its window is visible; two seconds of looper time then
		// show "00:02".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("00:02", main.callTimer.getText().toString());
		for (int i = 0; i < 100 && played == 0; i++) {
			idle();
		}
		assertTrue(played > 0);
		click(phone_end);
		dial("123");
		// After the call and a second dial of 123, the log row for type "1" and alice holds count
		// 2.
		assertEquals(2, new CallLogDatabase(app).getCallCount("123", "1", "alice"));
	}

	@Test
	public void callEndsFromEitherSideOrIsRefused() throws Exception {
		signIn("secret", 200);
		connect();
		click(phone_end);
		// Ending locally sends BYE; after that the switch ends a call with its own BYE, giving
		// 1004, and refuses "*1" with 404.
		assertTrue(switchGets("BYE"));
		assertTrue(idleDialPad());
		connect();
		sipSwitch.bye();
		assertEquals("Call ended", status(1004));
		assertTrue(idleDialPad());
		dial("*1");
		assertEquals("Call failed (404)", status(404));
		assertTrue(idleDialPad());
	}

	@Test
	public void muteSendsSilenceAndTheEndRestoresAudio() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				// Every captured sample is 1000: plus the bias that is 1132, with exponent 3 and
				// mantissa 1, encoded as 0xCE, so unmuted audio is not silent.
				Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 1000);
				return sizeInShorts;
			}
		});
		signIn("secret", 200);
		connect();
		click(call_mute);
		assertTrue(silent());
		click(call_mute);
		assertFalse(silent());
		click(call_loud);
		assertTrue(main.audioManager.isSpeakerphoneOn());
		click(call_loud);
		assertFalse(main.audioManager.isSpeakerphoneOn());
		// Ending while muted must still leave the speaker off and outgoing audio enabled.
		click(call_mute);
		click(phone_end);
		assertFalse(main.audioManager.isSpeakerphoneOn());
		assertTrue(RtpPlayer.audioEnabled);
	}

	@Test
	public void incomingCallIsAcceptedOnTheCallScreen() throws Exception {
		signIn("secret", 200);
		CallActivity call = ring();
		// The switch calls from number 100.
		assertEquals("100", ((TextView) call.findViewById(callerNumber)).getText());
		answer(call, accept);
		screen.pause().resume();
		assertEquals("connected", status(1003));
		assertEquals("100", number());
		// The switch gets the 200 OK that carries our SDP.
		assertTrue(switchGets("200"));
		main.onBackPressed();
		// During the call, back opens no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void incomingCallIsRejectedOrCancelled() throws Exception {
		signIn("secret", 200);
		answer(ring(), reject);
		assertTrue(switchGets("486"));
		CallActivity call = ring();
		// A CANCEL while ringing gives 487 and closes the call screen.
		sipSwitch.cancel();
		assertEquals("Call cancelled", status(487));
		assertTrue(call.isFinishing());
	}

	@Test
	public void historyAndCallDetailsShowTheLog() {
		// A row for user alice, shown once the same name is in preferences.
		new CallLogDatabase(app).insertCall("555", "1", "3", "Ann", "alice");
		prefs.edit().putString(MainActivity.userNamePrefKey, "alice").commit();
		open();
		button(0).performClick();
		Intent history = shadowOf(main).getNextStartedActivityForResult().intent;
		ListCallLogs list = Robolectric.buildActivity(ListCallLogs.class, history).setup().get();
		shadowOf(list.getListView()).performItemClick(0);
		// The tapped row's number comes back in extra "result" and fills the field.
		shadowOf(main).receiveResult(history, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals("555", number());
		button(2).performClick();
		ListCDR details = Robolectric.buildActivity(ListCDR.class, shadowOf(main).getNextStartedActivity()).setup().get();
		View row = details.getListAdapter().getView(0, null, details.getListView());
		assertEquals("555", ((TextView) row.findViewById(android.R.id.text1)).getText());
		// details joins name, count and status as getCalls builds it.
		assertEquals("Ann, 3 calls, online", ((TextView) row.findViewById(android.R.id.text2)).getText());
	}

	@Test
	public void contactPickPutsTheNumberInTheField() {
		RoboCursor contact = new RoboCursor();
		RoboCursor phones = new RoboCursor();
		contact.setColumnNames(Arrays.asList("_id", "has_phone_number"));
		phones.setColumnNames(Arrays.asList(Phone.NUMBER));
		phones.setResults(new Object[][] { { "+1 (555) 010-0199" } });
		shadowOf(app.getContentResolver()).setCursor(Contacts.CONTENT_URI, contact);
		shadowOf(app.getContentResolver()).setCursor(Phone.CONTENT_URI, phones);
		open();
		button(1).performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		for (String hasPhone : new String[] { "1", "0" }) {
			contact.setResults(new Object[][] { { "7", hasPhone } });
			shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Contacts.CONTENT_URI));
			// A formatted number comes back as digits only when the contact has a phone; with
			// has_phone_number 0 the field is cleared.
			assertEquals(hasPhone.equals("1") ? "15550100199" : "", number());
		}
		// The phone query must filter by the picked contact's id, 7.
		assertEquals(Phone.CONTACT_ID + " = ? 7", phones.selection + " " + phones.selectionArgs[0]);
		main.getActionBar().getCustomView().findViewById(pho_contacts).performClick();
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " content://contacts/people/", dial.getAction() + " " + dial.getData());
	}

	@Test
	public void settingsChangeRegistersTheNewUser() {
		signIn("secret", 200);
		shadowOf(main).clickMenuItem(action_settings);
		Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
		prefs.edit().putString(MainActivity.userNamePrefKey, "bob").putString(MainActivity.userPasswordPrefKey, "word").commit();
		main.setStatusText("");
		// Returning from settings with RESULT_OK registers again with the new account, and the
		// switch then lists bob.
		shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals("Registered", status(200));
		assertTrue(sipSwitch.contacts.containsKey("bob"));
	}

	@Test
	public void signOutFromTheMenuOrBackReturnsToTheForm() {
		signIn("secret", 200);
		// Signing out from the menu opens the form again.
		shadowOf(main).clickMenuItem(action_signout);
		assertSignedOut();
		new CallLogDatabase(app).insertCall("555", "1", "1", "Ann", "alice");
		open();
		// Back asks first: the negative button keeps the screen, and the positive one signs out.
		for (int answer : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			assertFalse(main.isFinishing());
			main.onBackPressed();
			ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
		}
		for (int i = 0; i < 100 && !main.isFinishing(); i++) {
			idle();
		}
		assertSignedOut();
		Cursor calls = new CallLogDatabase(app).getCalls("alice");
		calls.moveToFirst();
		// Signing out through back also marks the logged calls offline.
		assertEquals("offline", calls.getString(calls.getColumnIndex("status")));
	}

	void assertSignedOut() {
		assertEquals(StartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(Robolectric.setupActivity(StartActivity.class).findViewById(userName));
	}

	@Test
	public void balanceShowsAndDropsAfterACall() {
		// The balance URL points at the switch's port; it answers 100, and 99 after a call.
		prefs.edit().putString(MainActivity.balanceUrlPrefKey, "http://127.0.0.1:" + sipSwitch.getPort() + "/balance").commit();
		signIn("secret", 200);
		assertEquals("100", await(main.balanceView, "100"));
		connect();
		click(phone_end);
		assertEquals("99", await(main.balanceView, "99"));
	}
}
