/*
 * Collects a pocketsphinx decoder configuration for SpeechRecognizer, which reads this setup back
 * through its getters. setDecoderClass has the chosen decoder class call its own static selfConfig
 * on this setup, which can then set the model, dictionary, threshold and searches through the
 * chained setters. The JSGF and keyword searches are only held here as search name and file path
 * until the recognizer is built.
 */
package com.alsafen.parking.voice.sphinx;

import androidx.core.util.Pair;

import edu.cmu.pocketsphinx.Config;
import edu.cmu.pocketsphinx.Decoder;

import java.io.File;

/**
 * Builds a SpeechRecognizer: the decoder class, which configures this setup through its static
 * selfConfig(SpeechRecognizerSetup, File), the decoder options, and the grammar and keyword
 * searches the decoder registers when it is built.
 */
public class SpeechRecognizerSetup {

	private final Config config;
	private Class<? extends HotwordDecoderBase> decoderClass;
	/**
	 * Search name first, file path second; each stays null until its setter is called.
	 */
	private Pair<String, String> jsgf, kws;

	private SpeechRecognizerSetup(Config config) {
		this.config = config;
	}

	public static SpeechRecognizerSetup defaultSetup() {
		// Starts from the library's default decoder options, which the setters then overwrite key
		// by key.
		return new SpeechRecognizerSetup(Decoder.defaultConfig());
	}

	public SpeechRecognizerSetup setDecoderClass(Class<? extends HotwordDecoderBase> decoderClass, File assetDir) {
		this.decoderClass = decoderClass;
		try {
			// Static call with a null receiver: the class must have a public static
			// selfConfig(SpeechRecognizerSetup, File). A missing method, or an exception thrown
			// inside it, ends up as an IllegalArgumentException.
			decoderClass.getMethod("selfConfig", SpeechRecognizerSetup.class, File.class).invoke(null, this, assetDir);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(decoderClass + " has no selfConfig", e);
		}
		return this;
	}

	public Class<? extends HotwordDecoderBase> getDecoderClass() {
		return decoderClass;
	}

	public SpeechRecognizer getRecognizer() throws Exception {
		// The recognizer is built from the values set so far, so every setter must be called
		// before this.
		return new SpeechRecognizer(this);
	}

	public Config getConfig() {
		return config;
	}

	public Pair<String, String> getJsgf() {
		return jsgf;
	}

	public Pair<String, String> getKws() {
		return kws;
	}

	public SpeechRecognizerSetup setAcousticModel(File model) {
		return setString("-hmm", model.getPath());
	}

	public SpeechRecognizerSetup setDictionary(File dictionary) {
		return setString("-dict", dictionary.getPath());
	}

	public SpeechRecognizerSetup setKwsFile(String search, File file) {
		kws = new Pair<>(search, file.getPath());
		return this;
	}

	public SpeechRecognizerSetup setJsgfFile(String search, File file) {
		jsgf = new Pair<>(search, file.getPath());
		return this;
	}

	public SpeechRecognizerSetup setKeywordThreshold(float threshold) {
		config.setFloat("-kws_threshold", threshold);
		return this;
	}

	public SpeechRecognizerSetup setString(String key, String value) {
		config.setString(key, value);
		return this;
	}

	public SpeechRecognizerSetup setBoolean(String key, boolean value) {
		config.setBoolean(key, value);
		return this;
	}
}
