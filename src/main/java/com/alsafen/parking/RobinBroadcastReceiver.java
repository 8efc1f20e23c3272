/*
 * A base class whose constructor records every receiver instance in a static set with weak keys.
 * Static helpers can then find an existing receiver of a class, create one on demand, or
 * unregister all receivers of a class. A receiver that nothing else references can be collected
 * and drops out of the set. Every add and iteration holds the class monitor.
 */
package com.alsafen.parking;

import android.content.BroadcastReceiver;

import androidx.annotation.NonNull;

import com.robinlabs.utils.BaseUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.WeakHashMap;

public abstract class RobinBroadcastReceiver extends BroadcastReceiver {

	public RobinBroadcastReceiver() {
		// Adding under the same class lock that the static methods hold while iterating keeps the
		// set from changing during their loops.
		synchronized (RobinBroadcastReceiver.class) {
			receivers.add(this);
		}
		App.self.writeIntoDebugFile("BroadcastReceiver: "+this.getClass().getSimpleName());
	}

	private static Collection<RobinBroadcastReceiver> receivers = Collections
			.synchronizedCollection(Collections
					.newSetFromMap(new WeakHashMap<RobinBroadcastReceiver, Boolean>()));

	/**
	 * Returns the first tracked receiver matching cls. Otherwise it creates one by reflection, and
	 * that object's constructor registers it. It returns null if instantiation throws, for example
	 * when there is no accessible no-argument constructor.
	 */
	public static RobinBroadcastReceiver getInstance(
			@NonNull Class<? extends RobinBroadcastReceiver> cls) {

		synchronized (RobinBroadcastReceiver.class) {

			for (RobinBroadcastReceiver r : receivers)
				if (BaseUtils.isInstanceOf(r, cls))
					return r;

			try {
				return cls.newInstance();
			} catch (Exception e) {
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T extends RobinBroadcastReceiver> T lookForInstance(
			@NonNull Class<T> cls) {

		synchronized (RobinBroadcastReceiver.class) {

			for (RobinBroadcastReceiver r : receivers)
				if (BaseUtils.isInstanceOf(r, cls))
					return (T) r;

		}

		return null;
	}

	/**
	 * Unregisters each tracked match from App.self. The instances remain in the set until they are
	 * collected.
	 */
	public static void unregisterReceiver(
			Class<? extends RobinBroadcastReceiver> cls) {
		synchronized (RobinBroadcastReceiver.class) {
			for (RobinBroadcastReceiver r : receivers)
				if (BaseUtils.isInstanceOf(r, cls))
					App.self.unregisterReceiver(r);
		}
	}

}
