/*
 * Puts audio back to normal mode with the speaker off, and unmutes outgoing audio for every
 * RtpPlayer.
 */
package com.selsafen.utils;

import android.content.Context;
import android.media.AudioManager;

import com.selsafen.sip.media.RtpPlayer;

public class AudioHelper {
	public static void restoreAudio(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setSpeakerphoneOn(false);
		RtpPlayer.audioEnabled = true;
	}
}
