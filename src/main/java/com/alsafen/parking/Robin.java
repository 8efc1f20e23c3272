package com.alsafen.parking;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.alsafen.parking.suzie.SuzieService;
import com.alsafen.parking.voice.sphinx.HotwordActivation;

/**
 * The app's ongoing notification: a tap brings the overlay up, and its text tells whether the
 * hotword is listened for.
 */
public class Robin {

	static final int STICKY_ID = 1;

	/** Shows the ongoing notification, with these Notification flags added. */
	public static void showStickyNotification(int flags) {
		post(HotwordActivation.recognizer != null, flags);
	}

	/** Updates the ongoing notification, when it is shown, to tell whether the hotword is listened for. */
	public static void changeNotification(boolean hotwordOn) {
		for (StatusBarNotification n : App.self.getNotificationManager().getActiveNotifications())
			if (n.getId() == STICKY_ID)
				post(hotwordOn, 0);
	}

	private static void post(boolean hotwordOn, int flags) {
		NotificationManager nm = App.self.getNotificationManager();
		nm.createNotificationChannel(new NotificationChannel("sticky", App.self.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		Notification n = new Notification.Builder(App.self, "sticky")
				.setSmallIcon(android.R.drawable.ic_btn_speak_now)
				.setContentTitle(App.self.getString(R.string.app_name))
				.setContentText(App.self.getString(hotwordOn ? R.string.sticky_hotword : R.string.sticky_tap))
				.setContentIntent(PendingIntent.getService(App.self, 0, new Intent(App.self, SuzieService.class), PendingIntent.FLAG_IMMUTABLE))
				.setOngoing(true)
				.build();
		n.flags |= flags;
		nm.notify(STICKY_ID, n);
	}
}
