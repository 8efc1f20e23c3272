package com.alsafen.parking;

import android.app.Application;

import java.util.Timer;
import java.util.TimerTask;

public class App extends Application {

	public static App self;

	private final Timer timer = new Timer("App.timer", true);

	@Override
	public void onCreate() {
		super.onCreate();
		self = this;
	}

	public Timer getTimer() {
		return timer;
	}

	public void cancelTimerTask(TimerTask task) {
		if (task != null)
			task.cancel();
		timer.purge();
	}
}
