package edu.cmu.pocketsphinx;

/**
 * Stand-in for pocketsphinx's recognition listener (the native library is not served).
 */
public interface RecognitionListener {

    void onBeginningOfSpeech();

    void onEndOfSpeech();

    void onPartialResult(Hypothesis hypothesis);

    void onResult(Hypothesis hypothesis);

    void onError(Exception e);

    void onTimeout();
}
