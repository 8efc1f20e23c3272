/*
 * Keyword-spotting decoder that, after the base class decodes each audio buffer, decides whether
 * to launch the target and whether the decoder should be rebuilt. selfConfig points a setup at an
 * acoustic model, a dictionary and a keyword list registered as the search "main". In processRaw,
 * a hypothesis always requests a reset, then is checked against the app's screen, call, lock and
 * timing state before it is logged and launchTarget runs. Without a hypothesis, a reset is
 * requested once the base-class call counter passes 5. SpeechRecognizer's recognizer thread reads
 * that reset flag after each processRaw and rebuilds the decoder through the public constructor.
 */
package com.alsafen.parking.voice.sphinx;

import com.alsafen.parking.App;
import com.alsafen.parking.VR;
import com.alsafen.parking.suzie.SuziePopup;
import com.robinlabs.utils.BaseUtils;

import edu.cmu.pocketsphinx.Hypothesis;

import java.io.File;
import java.util.List;
import java.util.Set;

public class  HotwordDicDecoder extends HotwordDecoderBase {
    
    /**
     * The model, dictionary and keyword list are resolved against assetsDir; the keyword list
     * becomes a search named "main", so that is the name to select for this decoder.
     */
    public static void selfConfig(SpeechRecognizerSetup c, File assetsDir) {
        c.setAcousticModel(new File(assetsDir, "en-us-ptm"))
         .setDictionary(new File(assetsDir, "models/lm/words.dic"))
         .setKwsFile("main", new File(assetsDir, "models/lm/robin.lst"));
    }
    
    /**
     * Must stay public with exactly this parameter: SpeechRecognizer finds it through
     * getConstructor(SpeechRecognizerSetup.class) and calls it again on every reset.
     */
    public HotwordDicDecoder(SpeechRecognizerSetup c) {
        super(c);
    }

    static Integer[] myIdxs = {1, 379, 106, 694, 431, 430, 883, 421, 432, 736, 820, 568, 682, 927, 745, 829, 556, 808, 925, 892, 514, 934, 703, 871, 872, 871, 820, 909, 718, 908, 592, 935, 892, 925, 934, 929, 928, 865, 676, 619, 613, 846, 655, 883, 823, 886, 907, 844, 930, 379, 443, 619, 451, 442, 493, 484, 577, 568, 500, 491, 115, 111, 498, 494, 493, 496, 484, 497, 492, 490, 495, 619, 934};
    static Integer[] myAntiIdxs = {46, 745, 747, 724, 816, 808, 725, 934, 753, 87, 276, 594, 570, 465, 592, 589, 402, 906, 591, 598, 590, 842, 274, 934, 626, 695, 569, 716, 821, 431, 640, 94, 283, 611, 535, 64, 830, 814, 704, 452, 674, 253, 495, 409, 730, 682, 500, 614, 883, 772, 254, 346, 557, 752, 746, 829, 115, 925, 436, 312, 421, 928, 926, 851, 457, 463, 116, 872, 793, 443, 437, 494, 892, 589, 547, 514, 919, 898, 862, 262, 799, 106, 613, 766, 442, 499, 715, 325, 878, 310, 936, 724, 841, 367, 578, 430, 904, 757, 929, 871, 787, 820, 583, 694, 877, 296, 631, 52, 610, 305, 850, 661, 568, 905, 241, 199, 942, 725, 577, 451, 473, 835, 688, 484, 621, 627, 703, 673, 556, 941, 884, 863, 311, 472, 913, 220, 478, 306, 304, 809, 736, 121, 295, 935, 751, 620, 604, 893, 940, 73, 619, 683, 625, 709, 745, 115, 619, 741, 808, 493, 430, 421, 804, 426, 424, 745, 484, 115, 493};
    
    @Override
    public int processRaw(short[] samples, int length, boolean noSearch, boolean fullUtt, int sampleRate){
        // The base class decodes the samples first; its returned length is passed back unchanged
        // on every path below.
        length = super.processRaw(samples, length, noSearch, fullUtt, sampleRate);
        
        // With music playing and speaking-time activation off, the hypothesis is ignored and no
        // reset is requested for this buffer.
        if ( App.self.isMusicActive() && !HotwordActivation.shouldWorkAlsoWhileSpeaking() ) return length;
        
        Hypothesis hyp = hyp();
        boolean inSpeech = this.getInSpeech();
                
        if (hyp == null) {
            // With no hit, a reset is requested only once the base-class call counter exceeds 5.
            if (this.getTimesProcessRawAnIntCalled() > 5) {
                this.setShouldReset(true);
            }
        } else {
            List<Seg> segList = getSegList();

            // Any hypothesis requests a reset, even when the launch below is skipped, so the
            // recognizer loop rebuilds the decoder after this buffer.
            this.setShouldReset(true);

            int maxAscore = Integer.MIN_VALUE;
            for(Seg s: segList ) if ( s.getAscore() > maxAscore ) maxAscore = s.getAscore();
            
            Set<Integer> iSet = getIndexes(segList);
            
            // Launch gate: returns unless an activity, the popup or the assistant role is active,
            // and also returns while VR is listening, during a phone call, with the phone locked,
            // or within 3000 ms of VR's last start. Example: a hit 2500 ms after that start is
            // dropped; one at 3001 ms passes.
            if ( !( App.self.anyRunningActivity() || SuziePopup.isVisible() || App.self.isRobinCurrentAssist() ) || VR.isListening() || App.self.isInPhoneConversation() || App.self.isPhoneLocked() || ( System.currentTimeMillis()-VR.getLastStartedAt() )<=3000 ) return length;
            
            // Stamped before launching, so another hit within the next 3000 ms fails the time
            // check above.
            VR.markLastStartedAt();

            {
                {
                    StringBuilder sb = new StringBuilder();
                    // One debug line: segment count, average amplitude and speech flag, then each
                    // segment with its own average amplitude.
                    sb.append("sz=").append(segList.size()).append(" avg=").append(this.avgAmp()).append(" ").append(inSpeech).append(" || ");
                    for(Seg s: segList){
                        sb.append(s).append(':').append(s.avgAmp(this)).append(' ');
                    }
                    App.self.writeIntoDebugFile(TAG, sb);
                }

                // The indexes from getIndexes are written as a comma-separated list, and only when
                // there are any.
                if (!BaseUtils.isEmpty(iSet)) {
                    StringBuilder sb = new StringBuilder();
                    for(Integer i : iSet ){
                        sb.append(i).append(',');
                    }
                    App.self.writeIntoDebugFile(TAG, sb);
                }
            }

            launchTarget();
        }

        return length;
    }
}
