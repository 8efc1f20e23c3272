package com.alsafen.parking.model;

import com.alsafen.parking.VoiceIO;
import com.alsafen.parking.tts.MyTTS;

import java.io.Serializable;

/**
 * The text an Understanding says and shows.
 */
public class QueryInterpretation implements Serializable {

	private final CharSequence text;

	public QueryInterpretation(CharSequence text) {
		this.text = text;
	}

	public void sayAndShow(boolean confirm) {
		sayAndShow(confirm, false);
	}

	/** Says and shows the text, then opens the microphone when listen is set. */
	public void sayAndShow(boolean confirm, final boolean listen) {
		MyTTS.wrap(text, aborted -> {
			if (listen && !aborted)
				VoiceIO.listen();
		}).setShowInASeparateBubble().speak();
	}
}
