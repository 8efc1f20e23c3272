/*
 * Static helpers for the app's Android side: posting to the UI thread, dialogs, guarded runs that
 * log or swallow exceptions, reading streams and raw or asset resources, spans, view-tree search
 * and date formatting. Most of them reach the application through App.self, so they need the App
 * to have been created first. The stream readers share one private loop, and several helpers lean
 * on BaseUtils for null-safe picks such as first and getRandom.
 */
package com.alsafen.parking.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;

import com.alsafen.parking.App;
import com.alsafen.parking.Log;
import com.robinlabs.utils.BaseUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * The app's static helpers.
 */
public class Utils {

	static final String TAG = "Utils";

	public static final boolean isAndroid42orAbove = Build.VERSION.SDK_INT >= 17;
	public static final boolean isAndroid44orAbove = Build.VERSION.SDK_INT >= 19;
	public static final boolean isAndroid6orAbove = Build.VERSION.SDK_INT >= 23;

	private static final Random random = new Random();

	/** Runs now when on the UI thread, otherwise posts it there. */
	public static void runInMainUiThread(Runnable r) {
		// Comparing loopers tells whether the caller is on the main thread; only then is running
		// inline the same as posting.
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			new Handler(Looper.getMainLooper()).post(r);
	}

	/** Asks the question; yes runs onYes, exit finishes the activity. */
	public static void askYesOrExit(final Activity a, int titleRes, CharSequence msg, final Runnable onYes) {
		// A finishing or destroyed activity can't show a window, so the question is silently
		// dropped.
		if (isDeadOrDying(a))
			return;
		// The dialog can't be cancelled, so back or an outside tap can't dismiss it: the user must
		// pick one of the two buttons.
		new AlertDialog.Builder(a).setTitle(titleRes).setMessage(msg).setCancelable(false)
				.setPositiveButton(android.R.string.yes, (d, w) -> onYes.run())
				.setNegativeButton(android.R.string.cancel, (d, w) -> a.finish())
				.show();
	}

	/** A shown dialog with positive and negative buttons. */
	public static AlertDialog askConfirmation(Activity a, int titleRes, CharSequence msg, DialogInterface.OnClickListener onYes) {
		return new AlertDialog.Builder(a).setTitle(titleRes).setMessage(msg)
				.setPositiveButton(android.R.string.yes, onYes)
				.setNegativeButton(android.R.string.no, null)
				.show();
	}

	/** The same listener, whose calls run it only the first time. */
	@SuppressWarnings("unchecked")
	public static <T> T once(final T listener) {
		// One flag per proxy, so each wrapped listener gets its own first call, even across
		// threads.
		final AtomicBoolean done = new AtomicBoolean();
		// The proxy implements only the interfaces the listener's class itself declares, so T must
		// be one of them or the cast fails at the caller.
		return (T) Proxy.newProxyInstance(listener.getClass().getClassLoader(), listener.getClass().getInterfaces(),
				(proxy, method, args) -> {
					// equals, hashCode and toString go straight through and don't use up the one
					// allowed call.
					if (method.getDeclaringClass() == Object.class)
						return method.invoke(listener, args);
					// getAndSet makes the first call win even when calls race; every later call
					// returns null, so this suits methods returning void or objects rather than
					// primitives.
					return done.getAndSet(true) ? null : method.invoke(listener, args);
				});
	}

	public static void startFromNowhere(Intent intent) {
		// The intent is copied so the caller's flags stay as they were; NEW_TASK is needed because
		// the application context, not an activity, starts it.
		App.self.startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** Runs each, swallowing NullPointerExceptions. */
	public static void silentNpeSafe(Runnable... actions) {
		for (Runnable r : actions)
			try {
				r.run();
			} catch (NullPointerException ignored) {
			}
	}

	public static <T> T silentNpeSafe(Supplier<T> f, T fallback) {
		try {
			return f.get();
		} catch (NullPointerException e) {
			return fallback;
		}
	}

	/** Runs it, logging a NullPointerException. */
	public static void NpeSafe(Runnable r) {
		try {
			r.run();
		} catch (NullPointerException e) {
			Log.e(TAG, "NpeSafe", e);
		}
	}

	public static <T> T NpeSafe(Supplier<T> f, T fallback) {
		try {
			return f.get();
		} catch (NullPointerException e) {
			Log.e(TAG, "NpeSafe", e);
			return fallback;
		}
	}

	/** Runs it, logging whatever it throws. */
	public static void xSafe(RunnableWithException r) {
		try {
			r.run();
		} catch (Throwable e) {
			Log.e(TAG, "xSafe", e);
		}
	}

	public static <T> T xSafe(BaseUtils.Function0X<T> f, T fallback) {
		try {
			return f.invoke();
		} catch (Throwable e) {
			Log.e(TAG, "xSafe", e);
			return fallback;
		}
	}

	public static CharSequence[] splitBy(String s, String separator) {
		// Null gives an empty array, and the separator is quoted so it matches literally; trailing
		// empty parts are dropped, as String.split does.
		return s == null ? new CharSequence[0] : s.split(java.util.regex.Pattern.quote(separator));
	}

	public static boolean isMyPackage(String pkg) {
		return App.self.getPackageName().equals(pkg);
	}

	public static String getTextFromStream(InputStream in) throws IOException {
		return getTextFromStream(in, "UTF-8");
	}

	public static String getTextFromStream(InputStream in, String charset) throws IOException {
		return getTextFromStream(in, charset, null);
	}

	/** Reads the whole stream, stopping early once the aborter says so. */
	public static String getTextFromStream(InputStream in, BaseUtils.IAborted aborter) throws IOException {
		return getTextFromStream(in, "UTF-8", aborter);
	}

	private static String getTextFromStream(InputStream in, String charset, BaseUtils.IAborted aborter) throws IOException {
		if (in == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// The aborter is asked before each read, so an abort returns the text read so far; a read
		// of 0 or -1 ends the loop.
		for (int n; (aborter == null || !aborter.isAborted()) && (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		// A null charset falls back to UTF-8, the same default as the public overloads.
		return out.toString(charset == null ? "UTF-8" : charset);
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] findSpansOf(CharSequence text, Class<T> type) {
		// Plain text has no spans; the empty array is made reflectively because Java can't create
		// a generic T[].
		if (!(text instanceof Spanned))
			return (T[]) java.lang.reflect.Array.newInstance(type, 0);
		return ((Spanned) text).getSpans(0, text.length(), type);
	}

	public static <T> T findFirstSpanOf(CharSequence text, Class<T> type) {
		return BaseUtils.first(findSpansOf(text, type));
	}

	/** Depth-first search of the view tree. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T findFirstViewByClass(View v, Class<T> type) {
		// Pre-order search: the view itself is tested before its children, so the first match in
		// layout order wins; a null view gives null.
		if (type.isInstance(v))
			return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = findFirstViewByClass(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** A rounded copy; null gives null. */
	public static Rect toRect(RectF r) {
		if (r == null)
			return null;
		Rect rect = new Rect();
		r.round(rect);
		return rect;
	}

	public static String getRawText(int rawRes) {
		// The resource stream is closed however the read ends; a read failure is logged and gives
		// null rather than throwing.
		try (InputStream in = App.self.getResources().openRawResource(rawRes)) {
			return getTextFromStream(in);
		} catch (IOException e) {
			Log.e(TAG, "getRawText", e);
			return null;
		}
	}

	public static String getRandomString(int arrayRes) {
		// BaseUtils.getRandom gives null for an empty array.
		return BaseUtils.getRandom(App.self.getResources().getStringArray(arrayRes));
	}

	/** A string resource id or a text, with each {name} macro replaced by the value after it. */
	public static String getString(Object resOrText, Object... macroPairs) {
		// An Integer is taken as a string resource id; anything else is used as text, and null
		// stays null.
		String s = resOrText instanceof Integer ? App.self.getString((Integer) resOrText) : BaseUtils.toString(resOrText);
		// Keys and values alternate, and a trailing key with no value is ignored; for example
		// getString("Left {n} min", "n", 3) gives "Left 3 min".
		for (int i = 0; s != null && i + 1 < macroPairs.length; i += 2)
			s = s.replace("{" + macroPairs[i] + "}", String.valueOf(macroPairs[i + 1]));
		return s;
	}

	public static void setBounds(int size, Drawable... drawables) {
		for (Drawable d : drawables)
			if (d != null)
				d.setBounds(0, 0, size, size);
	}

	/** A copy of the text with each span set over its whole length. */
	public static Spannable setSpans(CharSequence text, Object... spans) {
		SpannableString s = new SpannableString(text);
		for (Object span : spans)
			s.setSpan(span, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}

	public static Spannable setSpans(char c, Object... spans) {
		return setSpans(String.valueOf(c), spans);
	}

	public static boolean isForegroundPackage() {
		ActivityManager am = (ActivityManager) App.self.getSystemService(App.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null)
			for (ActivityManager.RunningAppProcessInfo p : processes)
				if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
						&& isMyPackage(p.processName))
					return true;
		return false;
	}

	public static boolean isToday(Date date) {
		return date != null && android.text.format.DateUtils.isToday(date.getTime());
	}

	/** The date and time for today's items, else the date (with the time when asked). */
	public static CharSequence formatMessageDate(Date date, boolean withTime) {
		if (date == null)
			return "";
		// For today only the time is shown, whatever withTime says.
		if (isToday(date))
			return DateFormat.getTimeFormat(App.self).format(date);
		String day = DateFormat.getDateFormat(App.self).format(date);
		return withTime ? day + " " + DateFormat.getTimeFormat(App.self).format(date) : day;
	}

	public static boolean isDeadOrDying(Activity a) {
		return a == null || a.isFinishing() || a.isDestroyed();
	}

	/** An image at a path under the app's resource base (an asset path). */
	public static Drawable getImgResourceDrawable(String path) {
		// The asset stream is closed after decoding; a missing asset is logged and gives null.
		try (InputStream in = App.self.getAssets().open(path)) {
			return Drawable.createFromStream(in, path);
		} catch (IOException e) {
			Log.e(TAG, "getImgResourceDrawable " + path, e);
			return null;
		}
	}
}
