package com.alsafen.parking;

import android.content.Context;

import com.alsafen.parking.model.Understanding;
import com.alsafen.parking.model.UnderstandingStatus;
import com.alsafen.parking.tts.MyTTS;
import com.alsafen.parking.utils.Utils;

import java.util.Locale;

/**
 * Speech input: opens the microphone, and answers a pending question with what is heard.
 */
public class VoiceIO {

	public static void listen() {
		Utils.runInMainUiThread(VR::start);
	}

	/** Opens the microphone once what is being said has been said. */
	public static void listenAfterTheSpeech() {
		MyTTS.wrap("", aborted -> {
			if (!aborted)
				listen();
		}).setControllingBubblesAlone().speak();
	}

	public static void toggleListening() {
		if (VR.isListening())
			VR.get().stop();
		else
			listen();
	}

	/** A yes or a no answers the pending question; anything else leaves it waiting. */
	static void heard(String text) {
		UnderstandingStatus status = App.self.getUnderstandingStatus();
		Understanding pending = status.getPendingConfirmation();
		if (pending == null)
			return;
		boolean yes = saysOneOf(text, R.array.yes_words);
		if (yes || saysOneOf(text, R.array.no_words)) {
			status.setPendingConfirmation(null);
			Context ctx = MainActivity.get() != null ? MainActivity.get() : App.self;
			pending.onUserDecision(ctx, yes);
		}
	}

	private static boolean saysOneOf(String text, int wordsRes) {
		String said = " " + text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}']+", " ") + " ";
		for (String word : App.self.getResources().getStringArray(wordsRes))
			if (said.contains(" " + word + " "))
				return true;
		return false;
	}
}
