// Stand-in for the operator's SIP switch and balance service (see README), on 127.0.0.1 only.
package com.selsafen.stubs;

import com.sun.net.httpserver.*;

import java.io.*;
import java.math.*;
import java.net.*;
import java.security.*;
import java.util.*;
import java.util.regex.*;

/**
 * Runs a minimal SIP switch on one loopback UDP port, with an HTTP /balance endpoint on the same
 * port number, and takes its users as name:password strings that each start with a balance of 100.
 * A background thread reads each datagram: packets whose first byte is 0x80 are echoed back, and
 * their payload after 12 bytes is kept in lastAudio, while all others go to the synchronized text
 * handler. That handler challenges REGISTER and INVITE with an MD5 digest over one fixed nonce and
 * records contacts. It answers an INVITE from a registered user to a numeric target with 200 OK
 * and SDP, and takes one from the caller's balance. call, cancel and bye act on the shared dialog
 * fields, which are last set by call or by an incoming INVITE.
 */
public class SipSwitch implements Runnable, HttpHandler {
	final DatagramSocket socket;
	final HttpServer http;
	final String nonce = Long.toHexString(System.nanoTime());
	final Map<String, String> passwords = new HashMap<>();
	final Map<String, Integer> balances = new HashMap<>();
	public final Map<String, SocketAddress> contacts = new HashMap<>();
	// Each request's method and response's code that came.
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	public volatile byte[] lastAudio;
	SocketAddress peer;
	String callId;
	String from;
	String to;
	String invite;
	int cseq;

	public SipSwitch(int port, String... users) throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		socket = new DatagramSocket(port, loopback);
		for (String user : users) {
			passwords.put(user.split(":")[0], user.split(":")[1]);
			balances.put(user.split(":")[0], 100);
		}
		http = HttpServer.create(new InetSocketAddress(loopback, getPort()), 0);
		http.createContext("/balance", this);
		http.start();
		new Thread(this).start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void close() {
		socket.close();
		http.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		byte[] body = String.valueOf(balances.get(exchange.getRequestURI().getQuery().substring(5))).getBytes();
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	// RTP (version 2) comes to the SIP port too, and is echoed.
	public void run() {
		byte[] buffer = new byte[8192];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				if (buffer[0] == (byte) 0x80) {
					lastAudio = Arrays.copyOfRange(buffer, 12, packet.getLength());
					socket.send(packet);
				} else {
					handle(new String(buffer, 0, packet.getLength()), packet.getSocketAddress());
				}
			} catch (Exception e) {
			}
		}
	}

	synchronized void handle(String message, SocketAddress sender) throws Exception {
		String kind = find(message, "^(?:SIP/2.0 )?(\\S+)");
		received.add(kind);
		String user = find(header(message, "From"), "sip:([^@]*)");
		boolean register = kind.equals("REGISTER");
		String authorization = header(message, register ? "Authorization" : "Proxy-Authorization");
		String expected = md5(md5(user + ":switch:" + passwords.get(user)) + ":" + nonce + ":"
				+ md5(kind + ":" + find(authorization, "uri=\"([^\"]*)")));
		if (message.startsWith("SIP")) {
			if (header(message, "CSeq").endsWith("INVITE") && kind.compareTo("200") >= 0) {
				to = header(message, "To");
				send(request("ACK", ""), sender);
			}
		} else if (kind.equals("BYE") || kind.equals("CANCEL")) {
			reply(message, "200 OK", "", sender);
			if (kind.equals("CANCEL")) {
				reply(invite, "487 Request Terminated", "", sender);
			}
		} else if (kind.equals("ACK")) {
			return;
		} else if (authorization.isEmpty()) {
			reply(message, register ? "401 Unauthorized" : "407 Proxy Authentication Required", (register ? "WWW" : "Proxy")
					+ "-Authenticate: Digest realm=\"switch\", nonce=\"" + nonce + "\"\r\n", sender);
		} else if (!authorization.contains(expected) || !register && !contacts.containsKey(user)) {
			reply(message, "403 Forbidden", "", sender);
		} else if (register) {
			contacts.put(user, sender);
			reply(message, "200 OK", "Expires: 300\r\n", sender);
		} else if (!find(message, "^INVITE sip:([^@]*)").matches("\\+?[0-9]+")) {
			reply(message, "404 Not Found", "", sender);
		} else {
			invite = message;
			peer = sender;
			callId = header(message, "Call-ID");
			to = header(message, "From");
			from = header(message, "To") + ";tag=" + callId.hashCode();
			reply(message, "100 Trying", "", sender);
			reply(message, "180 Ringing", "", sender);
			balances.put(user, balances.get(user) - 1);
			reply(message, "200 OK", sdp(), sender);
		}
	}

	// Calls a registered user from number 100.
	public synchronized void call(String user) throws IOException {
		peer = contacts.get(user);
		callId = Long.toHexString(System.nanoTime());
		from = "<sip:100@switch>;tag=" + callId;
		to = "<sip:" + user + "@switch>";
		invite = request("INVITE", sdp());
		send(invite, peer);
	}

	public synchronized void cancel() throws IOException {
		send(request("CANCEL", ""), peer);
	}

	public synchronized void bye() throws IOException {
		cseq++;
		send(request("BYE", ""), peer);
	}

	String request(String method, String extra) {
		return method + " " + find(to, "(sip:[^>;]*)") + " SIP/2.0\r\nVia: SIP/2.0/UDP switch\r\nFrom: " + from + "\r\nTo: " + to
				+ "\r\nCall-ID: " + callId + "\r\nCSeq: " + cseq + " " + method + "\r\n" + extra;
	}

	void reply(String request, String status, String extra, SocketAddress target) throws IOException {
		String requestTo = header(request, "To");
		send("SIP/2.0 " + status + "\r\nVia: " + header(request, "Via") + "\r\nFrom: " + header(request, "From") + "\r\nTo: "
				+ requestTo + (requestTo.contains("tag=") ? "" : ";tag=" + header(request, "Call-ID").hashCode())
				+ "\r\nCall-ID: " + header(request, "Call-ID") + "\r\nCSeq: " + header(request, "CSeq") + "\r\n" + extra, target);
	}

	void send(String message, SocketAddress target) throws IOException {
		String body = find(message, "(?s)(v=0.*)");
		byte[] data = (message.replace(body, "") + (body.isEmpty() ? "" : "Content-Type: application/sdp\r\n") + "Content-Length: "
				+ body.length() + "\r\n\r\n" + body).getBytes();
		socket.send(new DatagramPacket(data, data.length, target));
	}

	String sdp() {
		return "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + getPort() + " RTP/AVP 0\r\n";
	}

	static String header(String message, String name) {
		return find(message, "(?im)^" + name + ":\\s*(.*?)\\r?$");
	}

	static String find(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		return matcher.find() ? matcher.group(1) : "";
	}

	static String md5(String text) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
	}

	public static void main(String[] args) throws IOException {
		SipSwitch sipSwitch = new SipSwitch(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		Scanner input = new Scanner(System.in);
		while (input.hasNext()) {
			String command = input.next();
			if (command.equals("call")) {
				sipSwitch.call(input.next());
			} else if (command.equals("cancel")) {
				sipSwitch.cancel();
			} else if (command.equals("bye")) {
				sipSwitch.bye();
			}
		}
	}
}
