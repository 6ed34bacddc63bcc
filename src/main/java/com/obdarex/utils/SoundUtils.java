/*
 * Plays a raw sound resource once, at a volume matching the ring stream, and releases the player
 * when playback completes.
 */
package com.obdarex.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.obdarex.Logger;

public class SoundUtils {

	public static void playSound(Context context, int rawId) {
		Logger.l("playSound: " + rawId);
		MediaPlayer mp = MediaPlayer.create(context.getApplicationContext(), rawId);
		if (null != mp) {
			try {
				AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				// The ring volume as a fraction of its maximum: 5 of 7 gives about 0.71. Failures
				// are logged, and the player keeps its default volume.
				float v = (float) am.getStreamVolume(AudioManager.STREAM_RING)
						/ am.getStreamMaxVolume(AudioManager.STREAM_RING);
				mp.setVolume(v, v);
			} catch (Exception e) {
				Logger.l(e);
			}
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
			});
			mp.start();
		}
	}
}
