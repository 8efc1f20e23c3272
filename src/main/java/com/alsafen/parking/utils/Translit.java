/*
 * Builds a Hebrew-to-Russian letter map by pairing HEB and RUS position by position; the first
 * getHebRus call builds it under the class lock, and every later call shares that one read-only
 * map.
 */
package com.alsafen.parking.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Transliteration tables. */
public class Translit {

	private static final String HEB = "אבגדהוזחטיכךלמםנןסעפףצץקרשת";
	private static final String RUS = "абгдхвзхтйкхлммннсапфццкршт";

	private static Map<Character, Character> hebRus = null;

	/** Hebrew letter to Russian letter, built on first use. */
	public static synchronized Map<Character, Character> getHebRus() {
		if (hebRus == null) {
			Map<Character, Character> m = new HashMap<Character, Character>();
			// Index i of HEB pairs with index i of RUS, so the two strings must stay aligned and
			// RUS at least as long.
			for (int i = 0; i < HEB.length(); i++)
				m.put(HEB.charAt(i), RUS.charAt(i));
			hebRus = Collections.unmodifiableMap(m);
		}
		return hebRus;
	}
}
