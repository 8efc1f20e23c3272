package com.alsafen.parking.tts;

import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.alsafen.parking.App;
import com.alsafen.parking.MainActivity;
import com.alsafen.parking.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Speaks through android.speech.tts.TextToSpeech, one wrapper at a time, and shows what it says as
 * a bubble in MainActivity's conversation.
 */
public class MyTTS {

	/** Told once, when the text has been said or aborted. */
	public interface OnSaidListener {
		void onSaid(boolean aborted);
	}

	public static class Wrapper<T> {

		private T wrapped;
		private OnSaidListener listener;
		private final CountDownLatch said = new CountDownLatch(1);
		boolean controllingBubblesAlone, showInNewBubble = true;

		public Wrapper() {
		}

		@SuppressWarnings("unchecked")
		public Wrapper(Object text) {
			wrapped = (T) text;
		}

		public T getWrapped() {
			return wrapped;
		}

		public void setWrapped(T wrapped) {
			this.wrapped = wrapped;
		}

		public void onSaid(boolean aborted) {
			if (listener != null)
				listener.onSaid(aborted);
		}

		/** Either flag set means the text was not said to its end. */
		public void onSaid(boolean stopped, boolean aborted) {
			onSaid(stopped || aborted);
		}

		/** The wrapper shows its own bubbles: no bubble is added for it. */
		public Wrapper<T> setControllingBubblesAlone() {
			controllingBubblesAlone = true;
			return this;
		}

		public Wrapper<T> setShowInASeparateBubble() {
			return setShowInNewBubble(true);
		}

		public Wrapper<T> setShowInNewBubble(boolean showInNewBubble) {
			this.showInNewBubble = showInNewBubble;
			return this;
		}

		public void speak() {
			speakText(this);
		}

		/** With wait, returns once the text is said (never waits on the UI thread). */
		public void speak(boolean wait) {
			speak();
			if (wait && Looper.myLooper() != Looper.getMainLooper())
				try {
					said.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
		}

		/** A string resource id, or a text. */
		public static CharSequence getCharSequence(Object text) {
			return text instanceof Integer ? App.self.getText((Integer) text) : (CharSequence) text;
		}
	}

	private static TextToSpeech tts;
	/** The App the engine was made for: a new App gets a new engine. */
	private static App ttsApp;
	private static boolean ready, engineWorks;
	private static final LinkedList<Wrapper<?>> queue = new LinkedList<>();
	private static Wrapper<?> current;
	private static int utterances;

	public static Wrapper wrap(Object text) {
		return new Wrapper<Object>(text);
	}

	public static Wrapper wrap(Object text, OnSaidListener listener) {
		Wrapper<Object> w = new Wrapper<Object>(text);
		w.listener = listener;
		return w;
	}

	public static void speakText(String text) {
		wrap(text).speak();
	}

	public static void speakText(int resId) {
		wrap(resId).speak();
	}

	public static synchronized void speakText(Wrapper wrapper) {
		if (ttsApp != App.self) {
			ttsApp = App.self;
			ready = false;
			current = null;
			queue.clear();
			tts = new TextToSpeech(App.self, status -> {
				synchronized (MyTTS.class) {
					ready = true;
					engineWorks = status == TextToSpeech.SUCCESS;
					if (engineWorks)
						tts.setOnUtteranceProgressListener(progress);
				}
				next();
			});
		}
		queue.add(wrapper);
		next();
	}

	public static boolean isSpeaking() {
		return current != null || !queue.isEmpty();
	}

	/** Stops the current text and drops the queued ones; each is told it was aborted. */
	public static void abort() {
		List<Wrapper<?>> dropped;
		synchronized (MyTTS.class) {
			dropped = new ArrayList<>(queue);
			if (current != null)
				dropped.add(0, current);
			queue.clear();
			current = null;
			if (tts != null && engineWorks)
				tts.stop();
		}
		for (Wrapper<?> w : dropped)
			said(w, true);
	}

	private static void next() {
		final Wrapper<?> w;
		final String id;
		synchronized (MyTTS.class) {
			if (!ready || current != null || queue.isEmpty())
				return;
			w = current = queue.poll();
			id = "u" + ++utterances;
		}
		final CharSequence text = Wrapper.getCharSequence(w.getWrapped());
		if (!w.controllingBubblesAlone)
			Utils.runInMainUiThread(() -> MainActivity.showBubble(text, w.showInNewBubble));
		if (engineWorks && text != null && text.length() > 0) {
			Bundle params = new Bundle();
			params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
			if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, id) == TextToSpeech.SUCCESS)
				return;
		}
		ended(w, false);
	}

	private static void ended(Wrapper<?> w, boolean aborted) {
		synchronized (MyTTS.class) {
			if (w == null || current != w)
				return;
			current = null;
		}
		said(w, aborted);
		next();
	}

	private static void said(Wrapper<?> w, boolean aborted) {
		Utils.runInMainUiThread(() -> w.onSaid(false, aborted));
		w.said.countDown();
	}

	private static final UtteranceProgressListener progress = new UtteranceProgressListener() {
		@Override
		public void onStart(String utteranceId) {
		}

		@Override
		public void onDone(String utteranceId) {
			ended(current, false);
		}

		@Override
		public void onError(String utteranceId) {
			ended(current, true);
		}
	};
}
