/*
 * Checks audio for a two-part hotword, using a phonetic (allphone) recognizer: a short lead-in
 * phoneme group followed by a group of at least five phonemes. processRaw passes the audio to the
 * base decoder and strips silence from the hypothesis. It then wraps the segments as Seg objects
 * with their average amplitude, builds an anti-score from acoustic scores and silence lengths, and
 * groups the segments with Seg.getParts. It scores the groups against phoneme sets and calls
 * launchTarget when every check passes. Static state shared by all instances records how far the
 * last call got, the best level reported so far, and the last accepted segment list, which is used
 * to ignore repeats. selfConfig fills a SpeechRecognizerSetup with the model files and options
 * this decoding uses.
 */
package com.alsafen.parking.voice.sphinx;

import com.alsafen.parking.App;
import com.alsafen.parking.VR;
import com.alsafen.parking.suzie.SuziePopup;
import com.alsafen.parking.utils.Utils;
import com.robinlabs.utils.BaseUtils;

import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.Segment;
import edu.cmu.pocketsphinx.SegmentList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class HotwordPhoneticDecoder extends HotwordDecoderBase {
    static String TAG = "HotwordPhoneticDecoder";
    /**
     * Stage reached by the last processRaw call; lower is further, 1 means accepted. It is static,
     * so every instance shares it.
     */
    private static int vaLevel = 99;
    /**
     * Segments of the last accepted detection, compared by isPrevSegListRepeating so the same
     * match is not launched twice.
     */
    private static List<Seg> prevSuccessfulSegList;
    /**
     * Lowest vaLevel reported so far; Integer.MAX_VALUE means it has not yet been loaded from the
     * LAST_REPORTED_VA_LEVEL property.
     */
    private static float lastReportedVaLevel = Integer.MAX_VALUE;

    public HotwordPhoneticDecoder(final SpeechRecognizerSetup c) {
	super(c);
    }

    /**
     * True when l has the same size as the previous list and the same words at each compared
     * position, with equal ascore and duration everywhere except the last compared position. A
     * trailing silence-or-null in both lists is left out, so prev [r, aa, sil] and curr [r, aa,
     * sil] with different silence lengths compare only r and aa. A single-silence pair leaves
     * nothing to compare and returns true.
     */
    private static boolean isPrevSegListRepeating(final List<Seg> l) {
	if (BaseUtils.isEmpty(l))
	    return false;
	if (BaseUtils.isEmpty(prevSuccessfulSegList))
	    return false;
	if (prevSuccessfulSegList.size() != l.size())
	    return false;

	int lastIndex = l.size() - 1;

	if (prevSuccessfulSegList.get(lastIndex).isSilOrNull() && l.get(lastIndex).isSilOrNull())
	    lastIndex--;

	/* is prev compared with current */

	for (int i = 0; i <= lastIndex; i++) {

	    Seg prev = prevSuccessfulSegList.get(i);
	    Seg curr = l.get(i);

	    // A null segment at any compared position means no repeat.
	    if (!prev.isNotNull() || !curr.isNotNull())
		return false;

	    if (!prev.getWord().equals(curr.getWord()))
		return false;

	    if (prev.getAscore() == curr.getAscore() && prev.getDurationInFrames() == curr.getDurationInFrames()) {
		continue;
	    }

	    // only the last compared segment may differ in score or duration
	    return i == lastIndex;
	}

	return true;
    }

    /**
     * Divides the pattern match by the negated acoustic score, so a more confident (closer to
     * zero) score gives more; a match of 1 at ascore -500 yields 0.002.
     */
    private static double score(final Seg seg, final Object... patterns) {
	if (seg == null || BaseUtils.isEmpty(patterns))
	    return 0;
	return BaseUtils.scoreString(seg.getWord(), patterns) / -seg.getAscore();
    }

    public static void selfConfig(SpeechRecognizerSetup c, File assetDir) {
	c
		.setAcousticModel(new File(assetDir, "en-us-ptm"))
		.setDictionary(new File(assetDir, "phonemes.dict"))
		.setJsgfFile("main", new File(assetDir, "models/grammar/ok_robin.jsgf"))
		.setString("-backtrace", "no")
		.setKeywordThreshold(((float) 1.0) / ((float) 1e+30))
		.setBoolean("-allphone_ci", true)
		.setBoolean("-remove_noise", true);
    }

    @Override
    public int processRaw(short[] data, int nSamples, boolean noSearch, boolean fullUtt, int sampleRate) {
	int rv = 0;
	try {
	    rv = super.processRaw(data, nSamples, noSearch, fullUtt, sampleRate);
	    // While music plays, audio is still decoded, but detection is skipped unless
	    // HotwordActivation allows it during speech.
	    if (App.self.isMusicActive() && !HotwordActivation.shouldWorkAlsoWhileSpeaking())
		return rv;

	    Hypothesis hyp = super.hyp();
	    super.getInSpeech();
	    if (hyp != null) {
		String hypstr = hyp.getHypstr();
		// Silence tokens at either end are dropped; a hypothesis made only of silence stops here.
		while (hypstr.startsWith("sil "))
		    hypstr = hypstr.substring(4);
		while (hypstr.endsWith(" sil"))
		    hypstr = hypstr.substring(0, hypstr.length() - 4);
		if (BaseUtils.isEmpty(hypstr) || hypstr.equals("sil"))
		    return rv;

		CharSequence[] parts = Utils.splitBy(hypstr, "sil");

		// More than two speech parts between silences requests a reset and ends detection.
		if (BaseUtils.isEmpty(parts) || parts.length > 2) {
		    setShouldReset(true);
		    return rv;
		}

		SegmentList segments = super.seg();
		final ArrayList<Seg> segs = new ArrayList<Seg>();
		int frames = super.nFrames();
		float ascoreRate = 0;
		int goodSegsCounter = 0;
		ArrayList<Seg> shortWords = new ArrayList<Seg>();
		vaLevel = 7;
		List<List<Seg>> parts2 = null;
		boolean anyJoin = false;

		// Utterances of 150 frames or fewer leave parts2 null, so SetReset exits at level 6.
		if (segments != null && frames > 150) {
		    for (Segment seg : segments) {
			Seg s2 = new Seg(seg);
			if (seg.getStartFrame() < seg.getEndFrame()) {
			    // average absolute amplitude over the segment's range
			    double avgAmp = 0;
			    // Frame numbers are used as sample indexes; indexes at or past nSamples add 0.
			    for (int i = seg.getStartFrame(); i < seg.getEndFrame(); i++)
				avgAmp += i < nSamples ? Math.abs(data[i]) : 0;
			    avgAmp = avgAmp / (seg.getEndFrame() - seg.getStartFrame());
			    s2.setAvgAmp(avgAmp);
			}

			segs.add(s2);
			if (s2.isGood())
			    goodSegsCounter++;
		    }

		    // A repeat of the last accepted list is only reported as level 7 (if better than
		    // before) and never relaunches.
		    if (isPrevSegListRepeating(segs)) {
			if (lastReportedVaLevel == Integer.MAX_VALUE)
			    lastReportedVaLevel = App.self.getProps().getFloat("LAST_REPORTED_VA_LEVEL",
				    Integer.MAX_VALUE);
			boolean betterLevel1 = vaLevel < lastReportedVaLevel;
			if (betterLevel1 || vaLevel == 0) {
			    lastReportedVaLevel = vaLevel;
			    if (betterLevel1)
				App.self.getProps().setAndSave("LAST_REPORTED_VA_LEVEL", lastReportedVaLevel);
			    App.self.getAnalytics().track_va(vaLevel);
			    App.self.writeIntoDebugFile(TAG, "vaLevel=" + vaLevel);
			}
			return rv;
		    }

		    // Each non-null segment adds p for each threshold its ascore falls below, with p 1.55
		    // for silence and 1.0 otherwise: a word at -2500 adds 3, a silence at -2500 adds 4.65.
		    for (Seg seg : segs) {
			if (!seg.isNotNull())
			    continue;
			int ascore = seg.getAscore();
			boolean isSil = seg.isSil();
			double p = isSil ? 1.55 : 1.0;
			if (ascore < -500)
			    ascoreRate += p;
			if (ascore < -1000)
			    ascoreRate += p;
			if (ascore < -2000)
			    ascoreRate += p;
			if (ascore < -3000)
			    ascoreRate += p;
			if (ascore < -4000)
			    ascoreRate += p;
			if (ascore < -5000)
			    ascoreRate += p;
			if (ascore < -6000)
			    ascoreRate += p;
			if (ascore < -7000)
			    ascoreRate += p;

			if (isSil) {
			    // Silence adds 1.7 for each length threshold exceeded, so 60 frames adds 8.5;
			    // silence whose word starts with '<' adds p once more.
			    int dr = seg.getDurationInFrames();
			    if (dr > 10)
				ascoreRate += 1.7;
			    if (dr > 20)
				ascoreRate += 1.7;
			    if (dr > 30)
				ascoreRate += 1.7;
			    if (dr > 40)
				ascoreRate += 1.7;
			    if (dr > 50)
				ascoreRate += 1.7;
			    if (dr > 100)
				ascoreRate += 1.7;
			    if (dr > 150)
				ascoreRate += 1.7;
			    if (dr > 200)
				ascoreRate += 1.7;
			    if (dr > 250)
				ascoreRate += 1.7;
			    if (dr > 300)
				ascoreRate += 1.7;
			    if (dr > 350)
				ascoreRate += 1.7;
			    if (seg.getWord().charAt(0) == '<')
				ascoreRate += p;

			}
		    }

		    // getParts also receives shortWords, whose size later raises the anti-score.
		    parts2 = Seg.getParts(segs, shortWords);

		    // join segment groups until each hypothesis part has enough segments, or a pass joins none
		    anyJoin = false;
		    boolean joined = true;
		    // This runs only when the hypothesis has exactly two parts. For example, if parts[0]
		    // has three words but group 0 has two segments, group 1 is merged into group 0;
		    // merging stops at two groups.
		    while (joined && BaseUtils.sizeof(parts2) > 2 && BaseUtils.sizeof(parts) == 2) {
			joined = false;
			for (int j = 0; j < parts.length; j++) {
			    String[] parts_j_words = parts[j].toString().split("\\s+");
			    while (parts_j_words.length > parts2.get(j).size() && BaseUtils.sizeof(parts2) > 2) {
				List<Seg> tmp = parts2.remove(j + 1);
				parts2.get(j).addAll(tmp);
				anyJoin = joined = true;
			    }
			}
		    }
		}

		// Each break leaves vaLevel at the last stage reached, which finally then reports.
		SetReset: {
		    vaLevel = 6;
		    if (BaseUtils.isEmpty(parts2))
			break SetReset;
		    if (BaseUtils.isEmpty(data))
			break SetReset;

		    if (data.length < nSamples)
			System.out.println("xxxxxxxxxxxxxxxxx");

		    // A lead-in group and a following group are both required.
		    if (BaseUtils.sizeof(parts2) <= 1)
			break SetReset;
		    List<Seg> robinPart = parts2.get(0);

		    boolean leadInMatched = false;
		    if (BaseUtils.sizeof(parts2) > 1) {
			if (true) {
			    // The first group must be a two- or three-phoneme lead-in matching these sets.
			    // More than three phonemes never matches.
			    List<Seg> leadIn = parts2.get(0);
			    robinPart = parts2.get(1);
			    int N = BaseUtils.sizeof(leadIn);
			    if (N >= 2) {
				if (N > 3) {
				} else if (N == 2) {
				    if (BaseUtils.isOneFrom(leadIn.get(0).getWord(), "hh", "th", "f", "p", "t", "k")
					    && BaseUtils.isOneFrom(leadIn.get(1).getWord(), "ey", "eh", "iy", "ay")) {
					leadInMatched = true;
					leadIn.get(0).getAscore();
					leadIn.get(1).getAscore();
				    }
				} else if (N == 3) {
				    if (BaseUtils.isOneFrom(leadIn.get(0).getWord(), "aa", "ah", "er", "ao", "ow", "uh", "aw")) {
					if (BaseUtils.isOneFrom(leadIn.get(1).getWord(), "k", "g", "t", "hh")
						&& BaseUtils.isOneFrom(leadIn.get(2).getWord(), "ey", "eh", "iy", "ay")) {
					    leadInMatched = true;
					    leadIn.get(0).getAscore();
					    leadIn.get(1).getAscore();
					    leadIn.get(2).getAscore();
					}
				    } else {
				    }
				}
			    }
			}
		    }

		    // From here a reset is requested whatever the outcome, but only if the second group
		    // has at least five segments.
		    if (leadInMatched) {
			vaLevel = 5;
			if (BaseUtils.sizeof(robinPart) < 5) {
			    break SetReset;

			}

			setShouldReset(true);

			// Adds weighted phoneme matches over the first five segments; scoreN repeats them
			// divided by acoustic confidence through score().
			double score = BaseUtils.scoreString(robinPart.get(0).getWord(), "r", 1.1, "y", 0.8, "l", 0.8)
				+ BaseUtils.scoreString(robinPart.get(1).getWord(), "aa", 1, "ah", 1, "er", 1, "ao", 1, "ow")
				+ BaseUtils.scoreString(robinPart.get(2).getWord(), "b", 1, "p", 0.9, "d", 0.8)
				+ BaseUtils.scoreString(robinPart.get(3).getWord(), "ih", 1, "iy", 1, "eh", 1, "ah", 1, "ae",
					1, "er", 1, "aa")
				+ BaseUtils.scoreString(robinPart.get(4).getWord(), "n", 1.1, "m", 0.8, "ng", 1);

			double scoreN = score(robinPart.get(0), "r", 1.1, "y", 0.9, "l", 0.9)
				+ score(robinPart.get(1), "aa", 1, "ah", 1, "er", 1, "ao", 1, "ow")
				+ score(robinPart.get(2), "b", 1, "p", 0.9, "d", 0.8)
				+ score(robinPart.get(3), "ih", 1, "iy", 1, "eh", 1, "ah", 1, "ae", 1, "er", 1, "aa")
				+ score(robinPart.get(4), "n", 1.1, "m", 0.8, "ng", 1);
			if (shortWords.size() > 1) {
			    // Each short word beyond the first adds 2, so three short words add 4.
			    ascoreRate += (shortWords.size() - 1) * 2;

			}
			vaLevel = 4;
			double mark = goodSegsCounter * score;

			// All three thresholds must hold; mark is only logged.
			if (score >= 3.80 && scoreN >= 0.014 && goodSegsCounter >= 5) {
			    vaLevel = 3;

			    // At 16000 Hz n0 is 16. An rv above that adds 3.
			    double n0 = sampleRate;
			    n0 = n0 / 16000;
			    n0 *= 16;
			    n0 = (int) n0;

			    vaLevel = 2;
			    // At 8000 Hz n0 is 8, so a lower sample rate makes this penalty easier to trigger.
			    if (rv > n0) {
				ascoreRate += 3;
			    }

			    double avgAmp = avgAmp();
			    // Each lower amplitude threshold passed adds 3, so below 30 the total added is 12.
			    if (avgAmp < 150) {
				ascoreRate += 3;
			    }
			    if (avgAmp < 100) {
				ascoreRate += 3;
			    }
			    if (avgAmp < 50) {
				ascoreRate += 3;
			    }
			    if (avgAmp < 30) {
				ascoreRate += 3;
			    }

			    StringBuilder sb = new StringBuilder();

			    sb.append("!!recognized:");
			    sb.append(" score=").append(score);
			    sb.append(" score2=").append(scoreN);
			    sb.append(" antiScore=").append(ascoreRate);
			    sb.append(" avgAmp=").append(avgAmp);
			    sb.append(" sinceFrame=").append(rv);
			    sb.append(" anyJoin=").append(anyJoin);
			    sb.append(" nGoodSegs=").append(goodSegsCounter);
			    sb.append(" nn=").append(mark);
			    sb.append("||");
			    for (Seg seg : segs) {
				sb.append(seg);
				sb.append(':').append(seg.avgAmp(this));
				sb.append(' ');
			    }
			    App.self.writeIntoDebugFile(TAG, sb);

			    // The match is accepted only at an anti-score of 15 or less. It launches only when
			    // an activity or the popup is showing, VR is not listening, no call is active, the
			    // phone is unlocked, and more than 3000 ms have passed since VR last started.
			    if (ascoreRate <= 15) {
				App.self.writeIntoDebugFile(TAG, "!!correctly");
				vaLevel = 1;

				prevSuccessfulSegList = segs;

				if ((App.self.anyRunningActivity() || SuziePopup.isVisible())
					&& !VR.isListening() && !App.self.isInPhoneConversation()
					&& !App.self.isPhoneLocked()
					&& (System.currentTimeMillis() - VR.getLastStartedAt()) > 3000) {
				    launchTarget();
				}

			    }
			}
		    }
		}
	    }

	} finally {
	    // Runs on every exit, including exceptions. It reports vaLevel when it is below the stored
	    // best or equals 0, and saves it only when it is below.
	    if (lastReportedVaLevel == Integer.MAX_VALUE)
		lastReportedVaLevel = App.self.getProps().getFloat("LAST_REPORTED_VA_LEVEL", Integer.MAX_VALUE);
	    boolean vaLevelImproved = vaLevel < lastReportedVaLevel;
	    if (vaLevelImproved || vaLevel == 0) {
		lastReportedVaLevel = vaLevel;
		if (vaLevelImproved)
		    App.self.getProps().setAndSave("LAST_REPORTED_VA_LEVEL", lastReportedVaLevel);
		App.self.getAnalytics().track_va(vaLevel);
		App.self.writeIntoDebugFile(TAG, "vaLevel=" + vaLevel);
	    }
	}
	return rv;
    }
}
