package edu.cmu.pocketsphinx;

/**
 * Stand-in for pocketsphinx's hypothesis (the native library is not served): the words the
 * stand-in Decoder reports for an utterance.
 */
public class Hypothesis {

    private final String hypstr;

    Hypothesis(String hypstr) {
        this.hypstr = hypstr;
    }

    public String getHypstr() {
        return hypstr;
    }
}
