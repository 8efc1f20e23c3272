/*
 * Polls checker.check() on each timer run; a true result runs the action and hands the task to
 * App.self.cancelTimerTask, which also happens once the false checks exceed the limit.
 */
package com.alsafen.parking.utils;

import com.alsafen.parking.App;

import java.util.TimerTask;

public class ConditionMonitoringTask extends TimerTask {

	public static interface Checker {
		public abstract boolean check();
	}

	final int maxCount;
	private int count;
	private final Checker checker;
	private final Runnable action;

	public ConditionMonitoringTask(Checker checker, Runnable action) {
		// The default limit is 40000 false checks.
		this(checker, action, 40000);
	}

	public static ConditionMonitoringTask monitorFor(Checker checker, Runnable action, long delay, long period) {
	    	ConditionMonitoringTask task = new ConditionMonitoringTask(checker, action);
	    	App.self.getTimer().schedule(task, delay, period);
	    	return task;
	}

	@Override
	public void run() {
		boolean yes = checker.check();
		if (yes) {
			action.run();
		}
		// With maxCount 2, three false checks push count to 3, which exceeds the limit and ends
		// monitoring.
		if (yes || ++count > maxCount) {
			App.self.cancelTimerTask(this);
		}
	}

	public ConditionMonitoringTask(Checker checker, Runnable action, int maxCount) {
		count = 0;
		this.checker = checker;
		this.action = action;
		this.maxCount = maxCount;
	}
}
