package com.alsafen.parking.utils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class Langutils {

	/** A run of non-word characters, in any script. */
	public static final Pattern W_PLUS_RX = Pattern.compile("\\W+", Pattern.UNICODE_CHARACTER_CLASS);

	/**
	 * One nested optional group per character of the text, so that lookingAt() on a candidate
	 * matches the longest common prefix and the count of matched groups is its length.
	 */
	public static Pattern createPartsPattern(String text) {
		StringBuilder rx = new StringBuilder();
		int n = text.length();
		for (int i = 0; i < n; i++)
			rx.append('(').append(Pattern.quote(text.substring(i, i + 1)));
		for (int i = 0; i < n; i++)
			rx.append(")?");
		return Pattern.compile(rx.toString());
	}

	/** The lower-cased text and the same without its non-word characters, each with its parts pattern. */
	public static Map<String, Pattern> createPartsPatternsMap(String text) {
		Map<String, Pattern> result = new LinkedHashMap<String, Pattern>();
		String lc = text.toLowerCase(Locale.ROOT);
		for (String variant : new String[]{lc, W_PLUS_RX.matcher(lc).replaceAll("")})
			if (!result.containsKey(variant))
				result.put(variant, createPartsPattern(variant));
		return result;
	}
}
