/*
 * Runs as a sticky Android service that registers the account with its SIP switch over one
 * connected UDP socket and routes everything it receives. A background thread per socket reads
 * datagrams and passes REGISTER responses to this class's handle and everything else to
 * CallManager. After every datagram or timeout, that thread calls tick, which gives up on an
 * unanswered REGISTER and renews the registration. request and send build the wire messages for
 * both classes, and status turns each outcome into a broadcast for the UI. register, tick and
 * handle share the registration fields under the object's lock.
 */
package com.selsafen.sip;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.selsafen.ui2.SettingsPreferenceActivity;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// SIP over UDP with the account's switch; states go out as statusAction broadcasts.
public class SipEngine extends Service implements Runnable {
	/**
	 * Set in onCreate so that activities and tests can reach the running service.
	 */
	static SipEngine instance;
	Account account;
	CallManager callManager;
	DatagramSocket socket;
	String callId;
	int cseq;
	boolean challenged;
	long registerSentAt;
	long registeredUntil;

	public static SipEngine getInstance() {
		return instance;
	}

	public Account getAccount() {
		return account;
	}

	public CallManager getCallManager() {
		return callManager;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		account = new Account(this);
		callManager = new CallManager(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Picks up changed preferences before every registration started through the service.
		account.reload();
		reRegister();
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void reRegister() {
		status(1001);
		register(null);
	}

	synchronized void register(String authorization) {
		try {
			InetSocketAddress switchAddress = new InetSocketAddress(account.host, account.port);
			// The socket is replaced only when host or port change; connect limits it to the
			// switch's datagrams.
			if (socket == null || !switchAddress.equals(socket.getRemoteSocketAddress())) {
				if (socket != null) {
					socket.close();
				}
				socket = new DatagramSocket();
				socket.connect(switchAddress);
				// A 500 ms timeout makes receive return, so run can call tick at least twice a
				// second.
				socket.setSoTimeout(500);
				new Thread(this).start();
			}
			if (authorization == null) {
				// A challenge retry keeps the Call-ID, so handle still matches the answer to it.
				callId = newId();
			}
			registerSentAt = System.currentTimeMillis();
			// Marks this attempt as carrying credentials, so a second 401 ends as a refusal
			// instead of another retry.
			challenged = authorization != null;
			String address = "<sip:" + account.user + "@" + account.host + ">";
			request("REGISTER", "sip:" + account.host, address + ";tag=" + callId, address, callId, ++cseq, newId(),
					"Expires: 300\r\n" + (authorization == null ? "" : "Authorization: " + authorization + "\r\n"), "");
		} catch (IOException e) {
			registerSentAt = 0;
			status(2018);
		}
	}

	public void run() {
		// Keeps its own socket, so this thread stops once register swaps in a new socket and
		// closes the old one.
		DatagramSocket own = socket;
		byte[] buffer = new byte[8192];
		while (!own.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				own.receive(packet);
				handle(new String(buffer, 0, packet.getLength()));
			} catch (IOException e) {
			}
			// A receive timeout lands in the empty catch, so tick runs after every packet and
			// every timeout.
			tick();
		}
	}

	// Reports an unanswered REGISTER; registers again before the granted time runs out.
	synchronized void tick() {
		long now = System.currentTimeMillis();
		// No final answer within 3000 ms counts as an unreachable switch.
		if (registerSentAt > 0 && now - registerSentAt > 3000) {
			registerSentAt = 0;
			status(2018);
		}
		if (registeredUntil > 0 && now > registeredUntil) {
			registeredUntil = 0;
			register(null);
		}
	}

	synchronized void handle(String message) {
		// Anything outside a REGISTER transaction, incoming requests included, belongs to the
		// call.
		if (!header(message, "CSeq").endsWith("REGISTER")) {
			callManager.handle(message);
			return;
		}
		// Answers to an older registration are ignored.
		if (!header(message, "Call-ID").equals(callId)) {
			return;
		}
		int code = Integer.parseInt(message.substring(8, 11));
		if (code < 200) {
			return;
		}
		registerSentAt = 0;
		// Allows one digest retry per registration; a second 401 falls through to the refusal.
		if (code == 401 && !challenged) {
			register(authorization(header(message, "WWW-Authenticate"), "REGISTER", "sip:" + account.host));
		} else if (code < 300) {
			String expires = header(message, "Expires");
			// Renews at half the granted time: Expires 300 gives 500 × 300 = 150000 ms, and a
			// missing header counts as 300.
			registeredUntil = System.currentTimeMillis() + 500L * (expires.isEmpty() ? 300 : Integer.parseInt(expires));
			SipStatus.signedIn = true;
			status(200);
		} else {
			// Any other final code, including a second 401, is shown as wrong credentials.
			status(403);
		}
	}

	void status(int status) {
		// setPackage keeps the broadcast inside this app.
		sendBroadcast(new Intent(SettingsPreferenceActivity.statusAction).setPackage(getPackageName())
				.putExtra("status", status));
	}

	String localAddress() {
		return socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
	}

	void request(String method, String uri, String from, String to, String callId, int cseq, String branch,
			String extra, String body) {
		// z9hG4bK is the RFC 3261 branch prefix; extra must end in CRLF when it is not empty.
		send(method + " " + uri + " SIP/2.0\r\nVia: SIP/2.0/UDP " + localAddress() + ";branch=z9hG4bK" + branch
				+ "\r\nFrom: " + from + "\r\nTo: " + to + "\r\nCall-ID: " + callId + "\r\nCSeq: " + cseq + " " + method
				+ "\r\nContact: <sip:" + account.user + "@" + localAddress() + ">\r\n" + extra, body);
	}

	void send(String head, String body) {
		// Content-Length counts the body's chars, which equals its bytes for the ASCII SDP built
		// here; the blank line ends the head.
		byte[] data = (head + (body.isEmpty() ? "" : "Content-Type: application/sdp\r\n") + "Content-Length: "
				+ body.length() + "\r\n\r\n" + body).getBytes();
		try {
			socket.send(new DatagramPacket(data, data.length));
		} catch (IOException e) {
			Log.e("SipEngine", e.toString());
		}
	}

	String authorization(String challenge, String method, String uri) {
		String realm = find(challenge, "realm=\"([^\"]*)");
		String nonce = find(challenge, "nonce=\"([^\"]*)");
		// Follows RFC 2617 digest without qop: the response is MD5 of HA1, nonce and HA2, where
		// HA1 covers user, realm and password and HA2 covers method and URI.
		String response = md5(md5(account.user + ":" + realm + ":" + account.password) + ":" + nonce + ":"
				+ md5(method + ":" + uri));
		return "Digest username=\"" + account.user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\""
				+ uri + "\", response=\"" + response + "\"";
	}

	static String md5(String text) {
		try {
			// %032x keeps leading zeros, so every digest is 32 hex digits.
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String header(String message, String name) {
		// Matches case-insensitively, line by line, and takes the first hit: "CSeq: 2 INVITE\r"
		// gives "2 INVITE", and a missing header gives "".
		return find(message, "(?im)^" + name + ":\\s*(.*?)\\r?$");
	}

	static String find(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		// Returns group 1 of the first match, or "" when nothing matches.
		return matcher.find() ? matcher.group(1) : "";
	}

	static String newId() {
		return UUID.randomUUID().toString();
	}
}
