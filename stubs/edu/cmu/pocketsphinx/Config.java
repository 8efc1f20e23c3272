package edu.cmu.pocketsphinx;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for pocketsphinx's decoder configuration (the native library is not served): the
 * options by name ("-samprate", "-hmm", "-dict", ...), as strings.
 */
public class Config {

    private final Map<String, String> options = new HashMap<>();

    public void setString(String key, String value) {
        options.put(key, value);
    }

    public void setFloat(String key, double value) {
        options.put(key, String.valueOf(value));
    }

    public void setBoolean(String key, boolean value) {
        options.put(key, value ? "yes" : "no");
    }

    public String getString(String key) {
        return options.get(key);
    }

    public double getFloat(String key) {
        return Double.parseDouble(options.get(key));
    }
}
