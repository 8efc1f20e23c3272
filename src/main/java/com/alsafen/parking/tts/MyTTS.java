package com.alsafen.parking.tts;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.TextView;

import com.alsafen.parking.App;
import com.alsafen.parking.Log;
import com.alsafen.parking.MainActivity;
import com.alsafen.parking.i.IViewsHolder;
import com.alsafen.parking.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Speaks through android.speech.tts.TextToSpeech, and plays audio URLs, one wrapper at a time, and
 * shows each wrapper's content as a bubble in MainActivity's conversation.
 */
public class MyTTS {

	/** Told once, when the text has been said or aborted. */
	public interface OnSaidListener {
		void onSaid(boolean aborted);
	}

	/** A said-listener of a text that a tap on the bubble's menu aborts. */
	public interface OnSaidListenerMenuAborts extends OnSaidListener {
	}

	/** Told just before the text is spoken. */
	public interface OnStringSpeakListener {
		void onToSpeak();
	}

	public static class Wrapper<T> {

		private T wrapped;
		private OnSaidListener listener;
		private final CountDownLatch said = new CountDownLatch(1);
		boolean controllingBubblesAlone, showInNewBubble = true, shouldHideBubbles, menuDisabled;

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

		public Wrapper<T> setShouldHideBubbles(boolean shouldHideBubbles) {
			this.shouldHideBubbles = shouldHideBubbles;
			return this;
		}

		public Wrapper<T> setMenuDisabled(boolean menuDisabled) {
			this.menuDisabled = menuDisabled;
			return this;
		}

		/** What is spoken: the wrapped text. */
		@Override
		public String toString() {
			CharSequence text = getCharSequence(wrapped);
			return text == null ? "" : text.toString();
		}

		/** The object when it is a cls, or what it wraps when that is; else null. */
		public static <I> I findInterface(Object o, Class<I> cls) {
			if (cls.isInstance(o))
				return cls.cast(o);
			if (o instanceof Wrapper && cls.isInstance(((Wrapper<?>) o).getWrapped()))
				return cls.cast(((Wrapper<?>) o).getWrapped());
			return null;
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

	/**
	 * An audio URL that is played, in turn with the texts, through a TtsMediaPlayer. Another text
	 * suspends it (paused, onSuspend) until the texts are said (onResume); another PlayableUrl ends it.
	 */
	public static class PlayableUrl extends Wrapper<Object> {

		private final String url;
		private final boolean loop;
		private int since;
		private TtsMediaPlayer player;

		public PlayableUrl(String text, String url, boolean loop) {
			super(text);
			this.url = url;
			this.loop = loop;
		}

		/** The position, in ms, to start from. */
		public void setSince(int since) {
			this.since = since;
		}

		public void onPreparationStart(TtsMediaPlayer mp) {
		}

		public void onStartSpeaking() {
		}

		public void onSuspend() {
		}

		/** True when handled. */
		public boolean onResume() {
			return true;
		}

		/** Not spoken: played. */
		@Override
		public String toString() {
			return "";
		}

		private void play() {
			Utils.runInMainUiThread(() -> {
				final TtsMediaPlayer mp = player = new TtsMediaPlayer();
				try {
					onPreparationStart(mp);
					mp.setLooping(loop);
					mp.setOnPreparedListener(p -> {
						if (since > 0)
							mp.seekTo(since);
						mp.start();
						onStartSpeaking();
					});
					mp.setOnCompletionListener(p -> ended(this, false));
					mp.setOnErrorListener((p, what, extra) -> {
						ended(this, true);
						return true;
					});
					mp.setDataSource(App.self, Uri.parse(url));
					mp.prepareAsync();
				} catch (Exception e) {
					Log.e("MyTTS", "play " + url, e);
					ended(this, true);
				}
			});
		}

		/** Pauses a playing player; true when it was playing. */
		private boolean suspend() {
			TtsMediaPlayer mp = player;
			if (mp == null || !mp.isPlaying())
				return false;
			mp.pause();
			return true;
		}

		private void release() {
			TtsMediaPlayer mp = player;
			player = null;
			if (mp != null)
				mp.release();
		}
	}

	private static TextToSpeech tts;
	/** The App the engine was made for: a new App gets a new engine. */
	private static App ttsApp;
	private static boolean ready, engineWorks;
	private static final LinkedList<Wrapper<?>> queue = new LinkedList<>();
	private static Wrapper<?> current, lastBubbleSource;
	/** The utterance id of the text being spoken. */
	private static String currentId;
	/** The PlayableUrl that texts interrupted, and whether it was playing then. */
	private static PlayableUrl suspended;
	private static boolean suspendedPlaying;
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
			current = suspended = null;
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
		if (wrapper instanceof PlayableUrl)
			for (Wrapper<?> w : new Wrapper<?>[] { current instanceof PlayableUrl ? current : null, suspended })
				if (w != null) {
					// one audio at a time: a new one ends the one before
					if (w == current)
						current = null;
					else
						suspended = null;
					said(w, true);
				}
		queue.add(wrapper);
		next();
	}

	public static boolean isSpeaking() {
		return current != null || !queue.isEmpty();
	}

	/** Something other than the wrapper is being said or played. */
	public static boolean isSpeakingNot(Wrapper<?> w) {
		return current != null && current != w || !queue.isEmpty();
	}

	/** The wrapper behind the last bubble shown. */
	public static Object getLastBubbleSource() {
		return lastBubbleSource;
	}

	/** Shows the wrapper's bubble again. */
	public static void showAnswerBubble(Wrapper<?> w, boolean newBubble) {
		Utils.runInMainUiThread(() -> showBubble(w, newBubble));
	}

	private static void showBubble(Wrapper<?> w, boolean newBubble) {
		TextView tv = MainActivity.showBubble(Wrapper.getCharSequence(w.getWrapped()), newBubble);
		if (tv != null) {
			lastBubbleSource = w;
			if (w instanceof IViewsHolder)
				((IViewsHolder) w).addView(tv, true);
		}
	}

	/** Stops the current text and drops the queued ones; each is told it was aborted. */
	public static void abort() {
		List<Wrapper<?>> dropped;
		synchronized (MyTTS.class) {
			dropped = new ArrayList<>(queue);
			if (current != null)
				dropped.add(0, current);
			if (suspended != null)
				dropped.add(suspended);
			queue.clear();
			current = suspended = null;
			if (tts != null && engineWorks)
				tts.stop();
		}
		for (Wrapper<?> w : dropped)
			said(w, true);
	}

	private static void next() {
		final Wrapper<?> w;
		final String id;
		PlayableUrl suspending = null, resuming = null;
		Wrapper<?> silent = null;
		synchronized (MyTTS.class) {
			if (!ready)
				return;
			Wrapper<?> head = queue.peek();
			if (current instanceof PlayableUrl && head != null && !(head instanceof PlayableUrl) && head.toString().isEmpty())
				// a bubble only: it shows beside what plays
				silent = queue.poll();
			else if (current instanceof PlayableUrl && !queue.isEmpty()) {
				suspending = suspended = (PlayableUrl) current;
				suspendedPlaying = suspended.suspend();
				current = null;
			}
			if (current == null && queue.isEmpty() && suspended != null) {
				current = suspended;
				suspended = null;
				if (suspendedPlaying)
					resuming = (PlayableUrl) current;
			}
			if (current != null || queue.isEmpty() || silent != null)
				w = null;
			else
				w = current = queue.poll();
			id = "u" + ++utterances;
		}
		if (suspending != null)
			Utils.runInMainUiThread(suspending::onSuspend);
		if (resuming != null) {
			final PlayableUrl p = resuming;
			Utils.runInMainUiThread(() -> {
				if (p.player != null) {
					p.player.start();
					p.onResume();
				}
			});
		}
		if (silent != null) {
			final Wrapper<?> bubble = silent;
			if (!bubble.controllingBubblesAlone)
				Utils.runInMainUiThread(() -> showBubble(bubble, bubble.showInNewBubble));
			said(bubble, false);
			next();
		}
		if (w == null)
			return;
		if (!w.controllingBubblesAlone)
			Utils.runInMainUiThread(() -> showBubble(w, w.showInNewBubble));
		if (w instanceof PlayableUrl) {
			((PlayableUrl) w).play();
			return;
		}
		if (w.listener instanceof OnStringSpeakListener)
			((OnStringSpeakListener) w.listener).onToSpeak();
		final String text = w.toString();
		if (engineWorks && text.length() > 0) {
			currentId = id;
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
			currentId = null;
		}
		said(w, aborted);
		next();
	}

	private static void said(Wrapper<?> w, boolean aborted) {
		Utils.runInMainUiThread(() -> {
			w.onSaid(false, aborted);
			if (w instanceof PlayableUrl)
				((PlayableUrl) w).release();
		});
		w.said.countDown();
	}

	private static final UtteranceProgressListener progress = new UtteranceProgressListener() {
		@Override
		public void onStart(String utteranceId) {
		}

		// only the text being spoken ends: a late or repeated callback must not end the next one
		@Override
		public void onDone(String utteranceId) {
			if (utteranceId != null && utteranceId.equals(currentId))
				ended(current, false);
		}

		@Override
		public void onError(String utteranceId) {
			if (utteranceId != null && utteranceId.equals(currentId))
				ended(current, true);
		}
	};
}
