package edu.cmu.pocketsphinx;

/**
 * Stand-in for pocketsphinx's finite-state grammar (the native library is not served): only a
 * parameter type here; the stand-in Decoder takes no words from it.
 */
public class FsgModel {
}
