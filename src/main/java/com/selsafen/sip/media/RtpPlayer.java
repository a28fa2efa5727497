/*
 * Streams one call's audio over RTP. The constructor binds a UDP socket on a free port that the
 * SDP can advertise. start sends from a capture thread and plays on a receive thread, and stop
 * ends both by clearing running and closing the shared socket. audioEnabled is static, so muting
 * applies to whichever player is running.
 */
package com.selsafen.sip.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// RTP, PCMU, 20 ms frames: sends the microphone (silence while muted), plays what comes.
public class RtpPlayer implements Runnable {
	public static boolean audioEnabled = true;
	DatagramSocket socket;
	InetSocketAddress remote;
	volatile boolean running;

	public RtpPlayer() {
		try {
			socket = new DatagramSocket();
		} catch (SocketException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getLocalPort() {
		return socket.getLocalPort();
	}

	public void start(InetSocketAddress remote) {
		this.remote = remote;
		running = true;
		new Thread(this).start();
		new Thread(new Runnable() {

			@Override
			public void run() {
				play();
			}
		}).start();
	}

	public void stop() {
		running = false;
		// Closing the socket also wakes play from its blocking receive.
		socket.close();
	}

	public void run() {
		AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, MediaSetup.bufferSize);
		recorder.startRecording();
		short[] samples = new short[160];
		// Holds a 12-byte RTP header plus 160 u-law bytes, one 20 ms frame at 8000 Hz.
		byte[] packet = new byte[172];
		// Sets version 2 with no padding, extension or CSRC; byte 1 stays 0, which is payload type
		// PCMU.
		packet[0] = (byte) 0x80;
		long start = System.nanoTime();
		for (int sequence = 0; running; sequence++) {
			recorder.read(samples, 0, 160);
			for (int i = 0; i < 160; i++) {
				// Indexes the table by the unsigned 16-bit value; 0xFF is u-law silence.
				packet[12 + i] = audioEnabled ? MediaSetup.pcmToUlaw[samples[i] & 0xFFFF] : (byte) 0xFF;
			}
			// The sequence number wraps at 16 bits, and the timestamp advances by 160 samples per
			// frame.
			ByteBuffer.wrap(packet).putShort(2, (short) sequence).putInt(4, sequence * 160);
			try {
				// Sleeps until start plus sequence × 20 ms, so frame 5 goes out at 100 ms and late
				// frames do not push back later ones.
				Thread.sleep(Math.max(0, (start + sequence * 20000000L - System.nanoTime()) / 1000000));
				socket.send(new DatagramPacket(packet, packet.length, remote));
			} catch (IOException | InterruptedException e) {
			}
		}
		recorder.release();
	}

	void play() {
		AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, MediaSetup.bufferSize, AudioTrack.MODE_STREAM);
		track.play();
		byte[] buffer = new byte[1500];
		while (running) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				// Assumes a 12-byte header; each payload byte becomes two PCM bytes, low byte
				// first, so a 172-byte packet gives 320 bytes.
				ByteBuffer pcm = ByteBuffer.allocate((packet.getLength() - 12) * 2).order(ByteOrder.LITTLE_ENDIAN);
				for (int i = 12; i < packet.getLength(); i++) {
					pcm.putShort(MediaSetup.ulawToPcm[buffer[i] & 0xFF]);
				}
				track.write(pcm.array(), 0, pcm.capacity());
			} catch (IOException e) {
			}
		}
		track.release();
	}
}
