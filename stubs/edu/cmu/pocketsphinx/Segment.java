package edu.cmu.pocketsphinx;

/**
 * Stand-in for pocketsphinx's word segment (the native library is not served): a word and the
 * frames it spans. The stand-in Decoder has no acoustic or language model, so its scores are 0.
 */
public class Segment {

    private final String word;
    private final int startFrame, endFrame;

    Segment(String word, int startFrame, int endFrame) {
        this.word = word;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    public String getWord() {
        return word;
    }

    public int getStartFrame() {
        return startFrame;
    }

    public int getEndFrame() {
        return endFrame;
    }

    public int getAscore() {
        return 0;
    }

    public int getLscore() {
        return 0;
    }

    public int getProb() {
        return 0;
    }

    public int getLback() {
        return 1;
    }
}
