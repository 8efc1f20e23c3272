/*
 * Holds one launchable activity's package, activity class and label, plus word arrays built from
 * the label and the package name for matching. Both constructors go through init, which derives
 * those arrays once. The ResolveInfo constructor gets labels from a static synchronized map keyed
 * by package, so every instance shares it and all activities of one package reuse the first label
 * loaded. The setters change only the raw fields and leave the arrays as they were.
 */
package com.alsafen.parking.launchers;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.alsafen.parking.utils.Translit;
import com.robinlabs.utils.BaseUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents an item in AppCache.
 */
public class AppCacheEntry {

	protected String pkName;
	protected String[] pkNameArray = null;
	protected String actName;
	protected String appName;
	protected String[] apNameArray = null;

	/**
	 * One label per package name, written only when missing, so a second activity in the same
	 * package gets the first activity's label.
	 */
	private static Map<String, String> appNames = Collections.synchronizedMap(new HashMap<String, String>());

	public AppCacheEntry(ResolveInfo info, PackageManager pm) {
		String appName = null;
		String pkName = info.activityInfo.packageName;
		try {

			appName = appNames.get(pkName);

			if (appName == null) {
				appName = info.loadLabel(pm).toString();
				appNames.put(info.activityInfo.packageName, appName);
			}

		} catch (Throwable t) {
			t.printStackTrace();
			// fall back to the package name when the label can't be obtained
			if (appName == null)
				appName = pkName;
		}

		ActivityInfo activityInfo = info.activityInfo;
		init(activityInfo.packageName, activityInfo.name, appName);
	}
	
	public String getActName() {
		return actName;
	}

	public String[] getApNameArray() {
		return apNameArray;
	}

	public String getAppName() {
		return appName;
	}

	public ComponentName getComponentName() {
		return new ComponentName(pkName, actName);
	}

	public Drawable getIcon(PackageManager pm) {
		try {
			return pm.getActivityIcon(getComponentName());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getPkName() {
		return pkName;
	}

	public String[] getPkNameArray() {
		return pkNameArray;
	}

	/**
	 * Queries launcher activities for this exact component and returns the first match, or null
	 * when the list is empty.
	 */
	public ResolveInfo getResolveInfo(PackageManager pm) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName(pkName, actName);
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		return BaseUtils.isEmpty(list) ? null : list.get(0);
	}

	private void init(String pkName, String actName, String appName) {

		this.pkName = pkName;
		this.actName = actName;
		this.appName = appName;

		// Splits the label on whitespace runs, so "Google Maps" becomes ["Google", "Maps"].
		apNameArray = appName.split("\\s+");

		// A single-word label is split again with BaseUtils.splitByCase; apNameArray takes that
		// result even if it has one piece, and appName is rewritten with spaces only when it has
		// more.
		if (BaseUtils.sizeof(apNameArray) == 1)
			if (BaseUtils.sizeof(apNameArray = BaseUtils.splitByCase(appName)) > 1)
				this.appName = TextUtils.join(" ", apNameArray);

		Translit.getHebRus();

		pkNameArray = BaseUtils.splitBy(pkName, '.');

		// strip common package prefixes like "com.", "com.google." or "com.google.android."
		if (pkNameArray.length > 1)
			if (BaseUtils.isOneFrom(pkNameArray[0], new String[]{"com", "org", "net", "gov"})) {
				// Skips a leading generic segment: "com.google.android.gm" gives offset 3 and
				// ["gm"], "com.google.maps" gives offset 2 and ["maps"], and "com.whatsapp" gives
				// offset 1 and ["whatsapp"].
				int i_offset = 1;
				if (pkNameArray.length > 2 && BaseUtils.isOneFrom(pkNameArray[1], new String[]{"android", "google"}))
					if (pkNameArray.length > 3 && BaseUtils.isOneFrom(pkNameArray[2], new String[]{"android", "google"}))
						i_offset = 3;
					else
						i_offset = 2;

				pkNameArray = Arrays.copyOfRange(pkNameArray, i_offset, pkNameArray.length);
			}

	}

	public void setActName(String actName) {
		this.actName = actName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setPkName(String pkName) {
		this.pkName = pkName;
	}

	/**
	 * init splits appName right away, so a null label here fails at once.
	 */
	public AppCacheEntry(String pkName, String actName, String appName) {
		init(pkName, actName, appName);
	}

}
