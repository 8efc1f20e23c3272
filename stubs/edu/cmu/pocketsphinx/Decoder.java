package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for pocketsphinx's native decoder (the library is not served and its native code does
 * not run on the JVM). It decides no words: it splits the audio into 10 ms frames and marks speech
 * by their energy, and for an utterance that holds speech it reports the words its current search
 * was configured with (the keyword of a keyword list or keyphrase, the words of a grammar's public
 * rule), so the caller's own decision code runs. N-gram, allphone and FSG searches give no words.
 */
public class Decoder {

    /** mean absolute amplitude of a 16-bit frame that counts as speech */
    static final int SPEECH_LEVEL = 500;
    /** speech frames in a row that start speech, silent frames in a row that end it */
    static final int START_FRAMES = 10, END_FRAMES = 50;

    private final Config config;
    private final int frameSize;
    private final Map<String, String[]> searches = new HashMap<>();
    private String search;

    private int nFrames, speechRun, silenceRun, speechStart = -1, speechEnd = -1;
    private boolean inSpeech;

    public static Config defaultConfig() {
        Config c = new Config();
        c.setFloat("-samprate", 16000);
        return c;
    }

    public Decoder(Config config) {
        this.config = config;
        for (String model : new String[] {"-hmm", "-dict"}) {
            String path = config.getString(model);
            if (path != null && !new File(path).exists())
                throw new RuntimeException("Decoder: " + model + " " + path + " not found");
        }
        frameSize = (int) config.getFloat("-samprate") / 100;
    }

    public Config getConfig() {
        return config;
    }

    public void setKws(String name, String path) {
        for (String line : readLines(path)) {
            String phrase = line.replaceAll("/.*/", "").trim();
            if (!phrase.isEmpty()) {
                setKeyphrase(name, phrase);
                return;
            }
        }
        searches.put(name, new String[0]);
    }

    public void setKeyphrase(String name, String phrase) {
        searches.put(name, new String[] {phrase});
    }

    public void setJsgfFile(String name, String path) {
        setJsgfString(name, String.join("\n", readLines(path)));
    }

    public void setJsgfString(String name, String jsgf) {
        Matcher m = Pattern.compile("public\\s+<[^>]+>\\s*=([^;]*);").matcher(jsgf);
        searches.put(name, m.find() ? m.group(1).trim().split("\\s+") : new String[0]);
    }

    public void setLmFile(String name, String path) {
        searches.put(name, new String[0]);
    }

    public void setAllphoneFile(String name, String path) {
        searches.put(name, new String[0]);
    }

    public void setFsg(String name, FsgModel fsg) {
        searches.put(name, new String[0]);
    }

    public void setSearch(String name) {
        if (!searches.containsKey(name))
            throw new RuntimeException("Decoder: no search " + name);
        search = name;
    }

    public String getSearch() {
        return search;
    }

    public void startUtt() {
        nFrames = speechRun = silenceRun = 0;
        speechStart = speechEnd = -1;
        inSpeech = false;
    }

    public void endUtt() {
        inSpeech = false;
    }

    /** Returns the number of frames this call processed. */
    public int processRaw(short[] data, long nSamples, boolean noSearch, boolean fullUtt) {
        int frames = 0;
        for (int i = 0; i < nSamples; i += frameSize, frames++, nFrames++) {
            long sum = 0;
            int n = (int) Math.min(frameSize, nSamples - i);
            for (int j = i; j < i + n; j++)
                sum += Math.abs(data[j]);
            if (sum / n >= SPEECH_LEVEL) {
                silenceRun = 0;
                if (++speechRun >= START_FRAMES && !inSpeech) {
                    inSpeech = true;
                    if (speechStart < 0)
                        speechStart = nFrames - speechRun + 1;
                }
                if (inSpeech)
                    speechEnd = nFrames;
            } else {
                speechRun = 0;
                if (++silenceRun >= END_FRAMES)
                    inSpeech = false;
            }
        }
        return frames;
    }

    public boolean getInSpeech() {
        return inSpeech;
    }

    public int nFrames() {
        return nFrames;
    }

    private String[] words() {
        String[] words = search == null ? null : searches.get(search);
        return speechStart < 0 || words == null || words.length == 0 ? null : words;
    }

    public Hypothesis hyp() {
        String[] words = words();
        return words == null ? null : new Hypothesis(String.join(" ", words));
    }

    /** The words of the hypothesis, spread evenly over the frames that held speech. */
    public SegmentList seg() {
        List<Segment> segments = new ArrayList<>();
        String[] words = words();
        if (words != null) {
            int frames = speechEnd - speechStart + 1;
            for (int i = 0; i < words.length; i++)
                segments.add(new Segment(words[i], speechStart + i * frames / words.length,
                        speechStart + (i + 1) * frames / words.length - 1));
        }
        return new SegmentList(segments);
    }

    public void delete() {
        searches.clear();
        search = null;
    }

    private static List<String> readLines(String path) {
        try {
            return Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Decoder: cannot read " + path, e);
        }
    }
}
