/*
 * Null-tolerant static helpers shared by the app: emptiness and size checks, array lookups, string
 * matching and splitting, date differences, a serialization deep copy, and runners that swallow
 * exceptions. Each check treats null the way an empty value would be treated, so callers can skip
 * null tests. howManyGroupsMatched pairs with Langutils.createPartsPattern to measure a common
 * prefix.
 */
package com.robinlabs.utils;

import com.alsafen.parking.utils.RunnableWithException;

import org.json.JSONArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;

/**
 * Null-safe static helpers: null counts as empty, size 0 or false.
 */
public class BaseUtils {

	public interface IAborted {
		boolean isAborted();
	}

	/** A function with no arguments that may throw. */
	public interface Function0X<R> {
		R invoke() throws Exception;
	}

	private static final Random random = new Random();

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmpty(Object[] a) {
		return a == null || a.length == 0;
	}

	public static boolean isEmpty(byte[] a) {
		return a == null || a.length == 0;
	}

	public static boolean isEmpty(short[] a) {
		return a == null || a.length == 0;
	}

	public static boolean isEmpty(int[] a) {
		return a == null || a.length == 0;
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> m) {
		return m == null || m.isEmpty();
	}

	public static boolean isEmpty(JSONArray a) {
		return a == null || a.length() == 0;
	}

	public static boolean isNotEmpty(Iterable<?> it) {
		return it != null && it.iterator().hasNext();
	}

	public static int sizeof(Object[] a) {
		return a == null ? 0 : a.length;
	}

	public static int sizeof(Collection<?> c) {
		return c == null ? 0 : c.size();
	}

	public static int sizeof(short[] a) {
		return a == null ? 0 : a.length;
	}

	public static int sizeof(CharSequence s) {
		return s == null ? 0 : s.length();
	}

	public static <T> T first(T[] a) {
		// Null or empty gives null, and so does an array whose first element is itself null.
		return isEmpty(a) ? null : a[0];
	}

	public static <T> T get(Reference<T> ref) {
		return ref == null ? null : ref.get();
	}

	public static <T> WeakReference<T> weakReference(T o) {
		return new WeakReference<T>(o);
	}

	public static <T> T getRandom(T[] a) {
		// Same null-on-empty rule as first; the index is drawn uniformly from the whole array.
		return isEmpty(a) ? null : a[random.nextInt(a.length)];
	}

	@SafeVarargs
	public static <T> T[] array(T... items) {
		// Returns the varargs array itself, with no copy.
		return items;
	}

	public static <T> T[] toArray(Collection<? extends T> c, T[] a) {
		return c == null ? a : c.toArray(a);
	}

	public static int indexOf(Object[] a, Object o) {
		for (int i = 0; i < sizeof(a); i++)
			if (eq(a[i], o))
				return i;
		return -1;
	}

	public static <K, E> int indexOf(E[] a, K key, BiPredicate<K, E> matches) {
		for (int i = 0; i < sizeof(a); i++)
			if (matches.test(key, a[i]))
				return i;
		return -1;
	}

	public static int indexOfIgnoreCase(String[] a, String s) {
		for (int i = 0; i < sizeof(a); i++)
			if (a[i] == null ? s == null : a[i].equalsIgnoreCase(s))
				return i;
		return -1;
	}

	public static boolean isOneFrom(String s, String... values) {
		return indexOf(values, s) >= 0;
	}

	/**
	 * The weight of the first pattern (a regular expression) that the whole word matches, from
	 * (pattern, weight) pairs; a last pattern with no weight counts 1.
	 */
	public static double scoreString(String word, Object... patternWeightPairs) {
		if (word == null || patternWeightPairs == null)
			return 0;
		// Patterns sit at even indexes and their weights after them; the first full match wins.
		// For scoreString("dog", "c.*", 2.5, "d.*"), "c.*" fails, "d.*" matches and has no weight,
		// giving 1; "cat" gives 2.5.
		for (int i = 0; i < patternWeightPairs.length; i += 2)
			if (word.matches(String.valueOf(patternWeightPairs[i])))
				return i + 1 < patternWeightPairs.length ? ((Number) patternWeightPairs[i + 1]).doubleValue() : 1;
		return 0;
	}

	public static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean is(Boolean b) {
		return b != null && b;
	}

	public static int count(boolean... values) {
		int n = 0;
		for (boolean b : values)
			if (b)
				n++;
		return n;
	}

	public static String toString(Object o) {
		return o == null ? null : o.toString();
	}

	public static String toLowerCase(String s) {
		return s == null ? null : s.toLowerCase(Locale.ROOT);
	}

	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	public static boolean containsIgnoreCase(String s, char c) {
		return s != null && (s.indexOf(Character.toLowerCase(c)) >= 0 || s.indexOf(Character.toUpperCase(c)) >= 0);
	}

	public static CharSequence digitsOnly(String s) {
		return s == null ? null : s.replaceAll("\\D", "");
	}

	public static long minutesBetween(Date from, Date to) {
		// Truncates toward zero and goes negative when to is before from; both dates must be
		// non-null.
		return TimeUnit.MILLISECONDS.toMinutes(to.getTime() - from.getTime());
	}

	public static long daysBetween(Date from, Date to) {
		return TimeUnit.MILLISECONDS.toDays(to.getTime() - from.getTime());
	}

	/** A deep copy through serialization. */
	@SuppressWarnings("unchecked")
	public static <T extends Serializable> T cloneSerializable(T o) throws IOException, ClassNotFoundException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The output stream is closed before its bytes are read back, so the serialized data is
		// flushed and complete.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(o);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			return (T) in.readObject();
		}
	}

	public static boolean isInstanceOf(Object o, Class<?> c) {
		return c != null && c.isInstance(o);
	}

	/** The class carries the annotation; with inherited set, a superclass may carry it. */
	public static boolean hasAnnotation(Class<?> c, Class<? extends Annotation> a, boolean inherited) {
		// Without inherited, the loop stops after the class itself; with it, the loop climbs
		// superclasses only, not interfaces.
		for (; c != null; c = inherited ? c.getSuperclass() : null)
			if (c.isAnnotationPresent(a))
				return true;
		return false;
	}

	public static Double ifNullThen(Double d, double dflt) {
		return d == null ? dflt : d;
	}

	public static int howManyGroupsMatched(Matcher m) {
		int n = 0;
		try {
			// Counts non-null groups. With a Langutils parts pattern for "abc", lookingAt on "abx"
			// leaves groups 1 and 2 set and group 3 null, giving 2, the common prefix length.
			for (int i = 1; i <= m.groupCount(); i++)
				if (m.group(i) != null)
					n++;
		} catch (IllegalStateException noMatch) {
			// nothing matched
		}
		return n;
	}

	public static boolean isSusbstringOf(String needle, String... haystacks) {
		if (needle != null && haystacks != null)
			for (String s : haystacks)
				if (s != null && s.contains(needle))
					return true;
		return false;
	}

	public static boolean isSusbstringOfIgC(String needle, String... haystacks) {
		if (needle == null || haystacks == null)
			return false;
		// Lower-cased copies, so the caller's array is untouched; a null haystack stays null and
		// is skipped.
		String[] lower = new String[haystacks.length];
		for (int i = 0; i < lower.length; i++)
			lower[i] = toLowerCase(haystacks[i]);
		return isSusbstringOf(toLowerCase(needle), lower);
	}

	/** "MyAppName" gives {"My", "App", "Name"}. */
	public static String[] splitByCase(String s) {
		// Splits only where a lowercase letter or digit meets an uppercase one, so "HTTPServer"
		// stays whole.
		return s == null ? new String[0] : s.split("(?<=[a-z0-9])(?=[A-Z])");
	}

	public static String[] splitBy(String s, char c) {
		if (s == null)
			return new String[0];
		List<String> parts = new ArrayList<String>();
		int from = 0;
		// Unlike String.split, empty parts are kept: "a,,b" gives {"a", "", "b"}, "a," gives {"a",
		// ""}, and "" gives {""}.
		for (int i; (i = s.indexOf(c, from)) >= 0; from = i + 1)
			parts.add(s.substring(from, i));
		parts.add(s.substring(from));
		return parts.toArray(new String[0]);
	}

	/** Runs each action, swallowing whatever it throws. */
	public static void silentXSafe(RunnableWithException... actions) {
		// Catches Throwable, so Errors are swallowed too; each action runs even when an earlier
		// one fails.
		if (actions != null)
			for (RunnableWithException r : actions)
				try {
					r.run();
				} catch (Throwable ignored) {
				}
	}

	public static <T> T silentXSafe(Function0X<T> f, T fallback) {
		try {
			return f.invoke();
		} catch (Throwable e) {
			return fallback;
		}
	}
}
