package com.alsafen.parking.model;

import com.alsafen.parking.VoiceIO;
import com.alsafen.parking.tts.MyTTS;
import com.alsafen.parking.utils.Utils;

import java.io.Serializable;

/**
 * The text an Understanding says and shows.
 */
public class QueryInterpretation implements Serializable {

	private CharSequence text;

	public QueryInterpretation(CharSequence text) {
		this.text = text;
	}

	public void sayAndShow(boolean confirm) {
		sayAndShow(confirm, false);
	}

	/** Replaces the {name} macro in the text. */
	public void expandMacros(String name, String value) {
		text = Utils.getString(text, name, value);
	}

	/** Says and shows the text; the listener, told before and after, opens the microphone when listen is set. */
	public void sayAndShow(boolean confirm, boolean listen, MyTTS.OnSaidListener listener) {
		MyTTS.wrap(text, listener).setShowInASeparateBubble().speak();
	}

	/** Says and shows the text, then opens the microphone when listen is set. */
	public void sayAndShow(boolean confirm, final boolean listen) {
		MyTTS.wrap(text, aborted -> {
			if (listen && !aborted)
				VoiceIO.listen();
		}).setShowInASeparateBubble().speak();
	}
}
