/*
 * Runs the INVITE side of SIP for one call at a time, using SipEngine to build, send and parse
 * messages. state moves from IDLE to CALLING through call(), or to RINGING when handle() sees an
 * INVITE while idle. A 2xx response or acceptCall() moves it to TALKING through connect(), which
 * starts the RtpPlayer toward the address in the peer's SDP. hangUp, rejectCall, a BYE, a CANCEL
 * or a final failure return it to IDLE and report through engine.status. call, hangUp, acceptCall,
 * rejectCall and handle are synchronized, because handle runs on the engine's receive thread.
 */
package com.selsafen.sip;

import com.selsafen.sip.media.RtpPlayer;

import java.net.InetSocketAddress;

// One call at a time, out or in, with PCMU audio while it is connected.
public class CallManager {
	public static final int INCOMING = 1002;
	public static final int CONNECTED = 1003;
	public static final int ENDED = 1004;
	static final int IDLE = 0;
	static final int CALLING = 1;
	static final int RINGING = 2;
	static final int TALKING = 3;

	/**
	 * Static so that CallActivity can show it; set by call() and by each incoming INVITE taken
	 * while idle.
	 */
	public static String remoteNumber;
	SipEngine engine;
	int state;
	String callId;
	String uri;
	String from;
	String to;
	String branch;
	String invite;
	int cseq;
	RtpPlayer player;

	CallManager(SipEngine engine) {
		this.engine = engine;
	}

	public synchronized void call(String number) {
		remoteNumber = number;
		// A fresh player opens its RTP socket now, so that sdp() can put its port into the INVITE.
		player = new RtpPlayer();
		callId = SipEngine.newId();
		uri = "sip:" + number + "@" + engine.account.host;
		// Our tag stays fixed for the whole dialog; to gets the peer's tag from the final
		// response.
		from = "<sip:" + engine.account.user + "@" + engine.account.host + ">;tag=" + SipEngine.newId();
		to = "<" + uri + ">";
		state = CALLING;
		invite("");
	}

	void invite(String authorization) {
		branch = SipEngine.newId();
		// Each INVITE, including the retry after a challenge, gets a new branch and the next CSeq
		// number, so the switch treats it as a new transaction.
		engine.request("INVITE", uri, from, to, callId, ++cseq, branch, authorization, sdp());
	}

	public synchronized void hangUp() {
		if (state == TALKING) {
			engine.request("BYE", uri, from, to, callId, ++cseq, SipEngine.newId(), "", "");
		} else if (state == CALLING) {
			// CANCEL must repeat the pending INVITE's branch and CSeq number, so neither is
			// renewed here.
			engine.request("CANCEL", uri, from, to, callId, cseq, branch, "", "");
		}
		// A RINGING call is left to rejectCall, and IDLE has no running player to stop.
		if (state != IDLE && state != RINGING) {
			player.stop();
			state = IDLE;
		}
	}

	public synchronized void acceptCall() {
		if (state == RINGING) {
			player = new RtpPlayer();
			// A new player is needed because its port goes into the 200 OK's SDP; connect then
			// takes the caller's media address from the saved INVITE.
			reply(invite, "200 OK", sdp());
			connect(invite);
		}
	}

	public synchronized void rejectCall() {
		if (state == RINGING) {
			reply(invite, "486 Busy Here", "");
			state = IDLE;
		}
	}

	public boolean isInCall() {
		return state != IDLE;
	}

	synchronized void handle(String message) {
		if (message.startsWith("SIP/2.0 ")) {
			response(message);
		} else if (message.startsWith("INVITE") && state == IDLE) {
			invite = message;
			callId = SipEngine.header(message, "Call-ID");
			// As callee the roles swap: the peer's From becomes our To, and our From is its To
			// plus a new tag of ours.
			to = SipEngine.header(message, "From");
			from = SipEngine.header(message, "To") + ";tag=" + SipEngine.newId();
			// For a From of "<sip:100@host>;tag=x" this yields "100".
			remoteNumber = SipEngine.find(to, "sip:([^@>]*)");
			uri = "sip:" + remoteNumber + "@" + engine.account.host;
			state = RINGING;
			reply(message, "180 Ringing", "");
			engine.status(INCOMING);
		} else if (message.startsWith("CANCEL")) {
			reply(message, "200 OK", "");
			if (state == RINGING) {
				// The cancelled INVITE gets its own 487 final response, besides the 200 OK for the
				// CANCEL itself.
				reply(invite, "487 Request Terminated", "");
				state = IDLE;
				engine.status(487);
			}
		} else if (message.startsWith("BYE")) {
			reply(message, "200 OK", "");
			if (state == TALKING) {
				end(ENDED);
			}
		}
	}

	void response(String message) {
		// Only responses to the current call's INVITE count; answers to BYE or CANCEL are dropped
		// here.
		if (!SipEngine.header(message, "Call-ID").equals(callId) || !SipEngine.header(message, "CSeq").endsWith("INVITE")) {
			return;
		}
		// The status code sits at characters 8 to 10, so "SIP/2.0 200 OK" gives 200.
		int code = Integer.parseInt(message.substring(8, 11));
		if (code < 200) {
			if (code == 180) {
				engine.status(180);
			}
			return;
		}
		// The final response's To carries the peer's tag, which the ACK and any later BYE need.
		to = SipEngine.header(message, "To");
		// An ACK for a 2xx is a new transaction with its own branch, while an ACK for a non-2xx
		// reuses the INVITE's branch. It is sent before the state check, so a repeated final
		// response is still acknowledged.
		engine.request("ACK", uri, from, to, callId, cseq, code < 300 ? SipEngine.newId() : branch, "", "");
		if (state != CALLING) {
			return;
		}
		if (code == 401 || code == 407) {
			// Drops the peer's tag again, since the retried INVITE starts without one.
			to = "<" + uri + ">";
			String challenge = SipEngine.header(message, code == 407 ? "Proxy-Authenticate" : "WWW-Authenticate");
			invite((code == 407 ? "Proxy-Authorization: " : "Authorization: ")
					+ engine.authorization(challenge, "INVITE", uri) + "\r\n");
		} else if (code < 300) {
			connect(message);
		} else {
			end(code);
		}
	}

	void connect(String message) {
		// Uses the first c= and m=audio lines: "m=audio 4000 RTP/AVP 0" gives port 4000. A missing
		// line makes find return "", and parseInt then throws.
		player.start(new InetSocketAddress(SipEngine.find(message, "c=IN IP4 (\\S+)"),
				Integer.parseInt(SipEngine.find(message, "m=audio (\\d+)"))));
		state = TALKING;
		engine.status(CONNECTED);
	}

	void end(int status) {
		player.stop();
		state = IDLE;
		engine.status(status);
	}

	String sdp() {
		// The signalling socket is connected to the switch, so its local address is the interface
		// that reaches it.
		String address = engine.socket.getLocalAddress().getHostAddress();
		// Offers only payload type 0, PCMU, at the player's local port.
		return "v=0\r\no=- 1 1 IN IP4 " + address + "\r\ns=-\r\nc=IN IP4 " + address + "\r\nt=0 0\r\nm=audio "
				+ player.getLocalPort() + " RTP/AVP 0\r\n";
	}

	void reply(String request, String status, String body) {
		// An in-dialog request already has our tag in To and is echoed back; otherwise our tagged
		// from is sent, as in the first replies to an INVITE or a CANCEL.
		String requestTo = SipEngine.header(request, "To");
		engine.send("SIP/2.0 " + status + "\r\nVia: " + SipEngine.header(request, "Via") + "\r\nFrom: "
				+ SipEngine.header(request, "From") + "\r\nTo: " + (requestTo.contains(";tag=") ? requestTo : from)
				+ "\r\nCall-ID: " + SipEngine.header(request, "Call-ID") + "\r\nCSeq: " + SipEngine.header(request, "CSeq") + "\r\n", body);
	}
}
