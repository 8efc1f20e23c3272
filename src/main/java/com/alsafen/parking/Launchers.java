package com.alsafen.parking;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts activities of this app and of others.
 */
public class Launchers {

	/** Kills the package's background process, so that it starts afresh. */
	public static void killProcess(String pkg) {
		((ActivityManager) App.self.getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(pkg);
	}

	/** Starts the activity from any context: outside an activity it gets a task of its own. */
	public static void startNestedActivity(Context ctx, Intent intent) {
		if (!(ctx instanceof android.app.Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	public static void _startNestedActivity(MainActivity activity, Intent intent) {
		startNestedActivity(activity, intent);
	}

	/** Opens the store's page of the package. */
	public static void lookAtMarketFor(Context ctx, String pkg) {
		startNestedActivity(ctx, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
	}
}
