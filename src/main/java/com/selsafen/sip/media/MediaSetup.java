/*
 * Fills the G.711 u-law decode table, the encode table for every 16-bit sample, and the audio
 * buffer size, all on the first call; later init calls return at once.
 */
package com.selsafen.sip.media;

import android.media.AudioFormat;
import android.media.AudioRecord;

// The G.711 u-law tables and buffer size that RtpPlayer needs, made once.
public class MediaSetup {
	static final short[] ulawToPcm = new short[256];
	static final byte[] pcmToUlaw = new byte[65536];
	static int bufferSize;

	public static void init() {
		if (bufferSize > 0) {
			return;
		}
		for (int i = 0; i < 256; i++) {
			int ulaw = ~i;
			int exponent = (ulaw >> 4) & 7;
			// Works on the inverted byte with bias 0x84, so 0xFF decodes to 0; this is why
			// RtpPlayer sends 0xFF for silence.
			int sample = ((((ulaw & 0x0F) << 3) + 0x84) << exponent) - 0x84;
			ulawToPcm[i] = (short) ((ulaw & 0x80) != 0 ? -sample : sample);
		}
		for (int i = 0; i < 65536; i++) {
			int sample = (short) i;
			int sign = sample < 0 ? 0x80 : 0;
			// Clips to 32635, so adding the bias 0x84 stays within 15 bits. For example, 0 becomes
			// 132, with exponent 0 and mantissa 0, and is encoded as 0xFF.
			sample = Math.min(Math.abs(sample), 32635) + 0x84;
			int exponent = 7;
			while (exponent > 0 && (sample & (1 << (exponent + 7))) == 0) {
				exponent--;
			}
			pcmToUlaw[i] = (byte) ~(sign | exponent << 4 | ((sample >> (exponent + 3)) & 0x0F));
		}
		// Uses at least 3200 bytes, which is 200 ms of 8 kHz 16-bit mono audio.
		bufferSize = Math.max(3200, AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT));
	}
}
