package com.sybeto.InternetPolyglot.media;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one audio file from the cache, releasing its player when the file ends.
 */
public class SoundService {

	public static void playSound(String filePath) throws IOException {
		MediaPlayer player = new MediaPlayer();
		// Each call makes a new player; this listener is where the player is released once its
		// file has played to the end.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.setDataSource(filePath);
		player.prepare();
		player.start();
	}
}
