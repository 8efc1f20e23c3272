package com.alsafen.parking.tts;

import android.media.MediaPlayer;

/**
 * The MediaPlayer that MyTTS plays an audio URL with. It is playing, as speech is, from start() until
 * pause(), stop() or release(): also when the media has just come to its end, so that whoever is
 * told of the end can see that it played through.
 */
public class TtsMediaPlayer extends MediaPlayer {

	private volatile boolean playing;

	@Override
	public void start() {
		super.start();
		playing = true;
	}

	@Override
	public void pause() {
		playing = false;
		super.pause();
	}

	@Override
	public void stop() {
		playing = false;
		super.stop();
	}

	@Override
	public void release() {
		playing = false;
		super.release();
	}

	@Override
	public boolean isPlaying() {
		return playing;
	}
}
