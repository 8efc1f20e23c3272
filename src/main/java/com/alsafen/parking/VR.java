/*
 * The static current holds the session in use. Start aborts any earlier session before opening a
 * new recognizer. End, reached from abort, onResults or onError, destroys the recognizer and
 * clears current only while current still points at this session. The first recognized string goes
 * to VoiceIO.heard after the session has ended.
 */
package com.alsafen.parking;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

/**
 * A speech-recognition session over android.speech.SpeechRecognizer; what it hears goes to VoiceIO.
 */
public class VR implements RecognitionListener {

	private static VR current;

	private static long lastStartedAt;

	private final SpeechRecognizer recognizer;

	/**
	 * True from start until end of speech, a result, an error or an abort; isListening reads it
	 * through current.
	 */
	private boolean listening;

	private VR() {
		recognizer = SpeechRecognizer.createSpeechRecognizer(App.self);
		recognizer.setRecognitionListener(this);
	}

	public static VR get() {
		return current;
	}

	public static boolean isListening() {
		return current != null && current.listening;
	}

	public static long getLastStartedAt() {
		return lastStartedAt;
	}

	public static void markLastStartedAt() {
		lastStartedAt = System.currentTimeMillis();
	}

	/** Starts a new session, ending the one before. */
	static VR start() {
		if (current != null)
			current.abort();
		current = new VR();
		current.listening = true;
		markLastStartedAt();
		current.recognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
				.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM));
		return current;
	}

	public void abort() {
		recognizer.cancel();
		end();
	}

	public void stop() {
		// Only asks the recognizer to finish; the session ends when onResults or onError arrives.
		recognizer.stopListening();
	}

	private void end() {
		listening = false;
		recognizer.destroy();
		// A late callback from an older session must not clear the session that replaced it.
		if (current == this)
			current = null;
	}

	@Override
	public void onResults(Bundle results) {
		ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		// Ending first means current is already cleared or replaced when heard runs, so a session
		// started from there is not ended by this one.
		end();
		if (texts != null && !texts.isEmpty())
			VoiceIO.heard(texts.get(0));
	}

	@Override
	public void onError(int error) {
		end();
	}

	@Override
	public void onEndOfSpeech() {
		listening = false;
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
	}

	@Override
	public void onBeginningOfSpeech() {
	}

	@Override
	public void onRmsChanged(float rmsdB) {
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
	}
}
