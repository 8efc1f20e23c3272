/*
 * Image span that switches between play and pause images, each with a pressed variant. It does
 * this by replacing the pressed and released drawables that TouchableImageSpan uses.
 */
package com.alsafen.parking.spans;

import android.graphics.drawable.Drawable;

public class PlayPauseImgSpan extends TouchableImageSpan {

	private Drawable play;
	private Drawable pause; 
	private Drawable playPressed;
	private Drawable pausePressed; 
	
	public PlayPauseImgSpan(Drawable play, Drawable playPressed, Drawable pause, Drawable pausePressed) {
		super(play, playPressed);
		
		this.play = play;
		this.playPressed = playPressed;
		this.pause = pause;
		this.pausePressed = pausePressed;  
		
	}
	
	/**
	 * When playing is true the pause images are selected, otherwise the play images. Nothing here
	 * triggers a redraw.
	 */
	public PlayPauseImgSpan switchPlayPause(boolean playing) {
		if(playing) {
			dPressed = pausePressed;
			dReleased = pause;
		} else {
			dPressed = playPressed;
			dReleased = play;
		}
		
		return this;
	}
}
