/*
 * Extends the pocketsphinx Decoder. It applies the JSGF grammar and keyword search from a
 * SpeechRecognizerSetup, then accumulates every chunk given to processRaw into one sample buffer.
 * processRaw also updates the amplitude totals, call count and start time. avgAmp,
 * getDurationInFrames, isAliveDuring and the shouldReset flag read these values; the flag turns on
 * once processing has run longer than 5000 ms. Seg copies a native Segment into a plain object
 * with helpers that tell silence from phoneme, group phoneme runs and average the buffered samples
 * over a frame range.
 */
package com.alsafen.parking.voice.sphinx;

import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Pair;

import com.alsafen.parking.App;
import com.alsafen.parking.Log;
import com.alsafen.parking.VR;
import com.robinlabs.utils.BaseUtils;

import edu.cmu.pocketsphinx.Decoder;
import edu.cmu.pocketsphinx.Segment;
import edu.cmu.pocketsphinx.SegmentList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.experimental.Accessors;

public class HotwordDecoderBase extends Decoder {

	static final String TAG = HotwordDecoderBase.class.getSimpleName();

	private SpeechRecognizerSetup setup;

	private Handler mainHandler = new Handler(Looper.getMainLooper());

	private int timesProcessRawAnIntCalled = 0;

	/**
	 * Running sum of absolute sample values and the number of samples summed, used by avgAmp.
	 */
	private long ampSum = 0l;
	private long totalNumberOfTheSamples = 0l;

	/**
	 * Time of the first processRaw call, in milliseconds; null until audio arrives.
	 */
	private Long firstProcessRawCallAt = null;

	public HotwordDecoderBase(SpeechRecognizerSetup setup) {
		super(setup.getConfig());
		this.setup = setup;
		Pair<String, String> jsgf = setup.getJsgf();
		// Each optional search from the setup is applied through its Pair, with first and second
		// passed to the native setter.
		if (jsgf != null) {
			super.setJsgfFile(jsgf.first, jsgf.second);
		}

		Pair<String, String> kws = setup.getKws();
		if (kws != null) {
			super.setKws(kws.first, kws.second);
		}

	}

	public double avgAmp() {
		// Mean absolute amplitude; with no samples yet this is 0.0/0 and gives NaN.
		return (double) ampSum / totalNumberOfTheSamples;
	}

	/**
	 * Native failures here, in setSearch and in startUtt are logged instead of thrown.
	 */
	public void endUtt() {
		try {
			super.endUtt();
		} catch (Throwable t) {
			Log.e(TAG, t.getMessage(), t);
		}
	}

	/**
	 * Counts buffered samples, not recognizer frames.
	 */
	int getDurationInFrames() {
		return BaseUtils.sizeof(data);
	}

	public static Set<Integer> getIndexes(Collection<Seg> seg) {
		// Returns null for a null or empty collection. Otherwise it returns a set, which is empty
		// if no word yields an index.
		Set<Integer> result = null;
		if (seg != null)
			for (Seg e : seg) {
				if (result == null)
					result = new HashSet<>();
				Integer i = e.getIndex();
				if (i != null)
					result.add(i);
			}
		return result;
	}

	public List<Seg> getSegList() {
		SegmentList segList = super.seg();
		// Stays null when the decoder reports no segments.
		List<Seg> result = null;

		if (segList != null)
			for (Segment s : segList) {
				if (result == null)
					result = new ArrayList<>();
				result.add(new Seg(s));
			}

		return result;

	}

	public SpeechRecognizerSetup getSetup() {
		return setup;
	}

	public int getTimesProcessRawAnIntCalled() {
		return timesProcessRawAnIntCalled;
	}

	public long getTotalNumberOfTheSamples() {
		return totalNumberOfTheSamples;
	}

	public long isAliveDuring() {
		// Milliseconds since audio first arrived, or 0 before any call.
		return firstProcessRawCallAt == null ? 0l : System.currentTimeMillis() - firstProcessRawCallAt;
	}

	public boolean isShouldReset() {
		return shouldReset;
	}

	protected void launchTarget() {
		VR.markLastStartedAt();
		// The handler is bound to the main looper, so the app is activated on the UI thread.
		mainHandler.post(() -> App.self.activateApp());
	}

	/**
	 * Every sample passed to processRaw, in arrival order; null until the first non-empty chunk.
	 */
	private short[] data = null;

	public int processRaw(short[] data, int nSamples, boolean no_search, boolean full_utt, int sampleRate) {
		if (firstProcessRawCallAt == null)
			firstProcessRawCallAt = System.currentTimeMillis();
		if (data != null && nSamples > 0) {
			if (this.data == null) {
				this.data = Arrays.copyOf(data, nSamples);
			} else {
				// Grows the buffer and appends the chunk. For example, 3 buffered samples plus
				// nSamples 2 gives length 5, with the new samples at indexes 3 and 4.
				int l = this.data.length;
				this.data = Arrays.copyOf(this.data, l + nSamples);
				for (int i = 0; i < nSamples; i++)
					this.data[l + i] = data[i];
			}
		}
		timesProcessRawAnIntCalled++;
		// The reset flag is only ever set here, never cleared; the caller must reset it with
		// setShouldReset(false).
		if (isAliveDuring() > 5000l)
			setShouldReset(true);
		if (!BaseUtils.isEmpty(data)) {
			// Only min(data.length, nSamples) samples are summed, so an nSamples larger than the
			// array cannot overrun it.
			for (int j = 0, n = Math.min(data.length, nSamples); j < n; j++) {
				ampSum += Math.abs(data[j]);
				totalNumberOfTheSamples++;
			}
		}
		// The sample rate is not passed on; the native call takes only the four other arguments.
		return super.processRaw(data, nSamples, no_search, full_utt);
	}

	public void setSearch(String search) {
		try {
			super.setSearch(search);
		} catch (Throwable t) {
			Log.e(TAG, t.getMessage(), t);
		}
	}
	private boolean shouldReset = false;

	public HotwordDecoderBase setShouldReset(boolean shouldReset) {
		this.shouldReset = shouldReset;
		return this;
	}

	public void startUtt() {
		try {
			super.startUtt();
		} catch (Throwable t) {
			Log.e(TAG, t.getMessage(), t);
		}
	}

	@Data
	@Accessors(chain = true)
	public static class Seg {
		/**
		 * Lombok generates chained getters and setters for these fields; avgAmp is not filled by
		 * the constructor.
		 */
		int ascore, lscore, prob, startFrame, endFrame, lBack;
		double avgAmp;
		String word;

		public Seg(Segment s) {
			setAscore(s.getAscore());
			setLscore(s.getLscore());
			setProb(s.getProb());
			setWord(s.getWord());
			setStartFrame(s.getStartFrame());
			setEndFrame(s.getEndFrame());
			setLBack(s.getLback());
		}

		static List<List<Seg>> getParts(List<Seg> seg) {
			return getParts(seg, null);
		}

		/**
		 * Groups consecutive phoneme segments into runs. For a, b, sil, c, where a, b and c are
		 * phonemes, the result is [[a, b], [c]]. sil goes into other, because exactly one run
		 * existed when it was met. Returns null if there are no phonemes.
		 */
		static List<List<Seg>> getParts(List<Seg> seg, List<Seg> other) {

			List<List<Seg>> result = null;
			List<Seg> l = null;

			boolean lastPh = false;

			if (!BaseUtils.isEmpty(seg)) {
				for (Seg s : seg) {
					boolean ph = s.isPhoneme();
					if (ph) {
						if (!lastPh) {
							if (result == null)
								result = new ArrayList<List<Seg>>();
							result.add(l = new ArrayList<>());
						}
						l.add(s);
					} else if (other != null && BaseUtils.sizeof(result) == 1) {
						other.add(s);
					}
					lastPh = ph;
				}
			}

			return result;

		}

		public int avgAmp(HotwordDecoderBase dec) {
			short[] data = dec.data;
			long ampSum = 0l;
			// Uses the frame range as indexes into the decoder's sample buffer, inclusive at both
			// ends.
			for (int i = startFrame; i <= endFrame; i++) {
				ampSum += Math.abs(data[i]);
			}
			// Divides by this segment's own frame count, not the decoder's.
			return (int) (ampSum / getDurationInFrames());
		}

		public int getDurationInFrames() {
			return endFrame - startFrame + 1;
		}

		public Integer getIndex() {
			String name = getWord();
			if (!BaseUtils.isEmpty(name)) {
				// Keeps only the digits of the word: "word12" gives 12, and a word with no digits
				// gives 1. An empty or null word gives null.
				String index = name.replaceAll("\\D+", "");
				return BaseUtils.isEmpty(index) ? 1 : Integer.parseInt(index);
			}
			return null;
		}

		public boolean hasGoodScore() {
			// A segment passes when its acoustic score is above -500.
			return getAscore() > -500;
		}

		public boolean isGood() {
			return isPhoneme() && hasGoodScore();
		}

		public boolean isNotNull() {
			return getStartFrame() != getEndFrame();
		}

		public boolean isPhoneme() {
			String word = getWord();
			// A phoneme is a segment whose word does not contain "sil" and that spans more than
			// one frame, so zero-length segments never count.
			return !word.contains("sil") && getStartFrame() != getEndFrame();
		}

		public boolean isSil() {
			return getWord().contains("sil");
		}

		public boolean isSilOrNull() {
			return getStartFrame() == getEndFrame() || isSil();
		}

		@Override
		public String toString() {
			// Formats the segment as word:ascore:duration(start:end).
			return word + ":" + ascore + ":" + getDurationInFrames() + "(" + startFrame + ":" + endFrame + ")";
		}

	}
}
