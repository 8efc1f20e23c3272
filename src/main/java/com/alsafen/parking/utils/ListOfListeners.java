/*
 * Keeps listeners in a HashMap with a one-off flag; fire calls each one while holding the lock and
 * drops one-off listeners after their call.
 */
package com.alsafen.parking.utils;

import com.annimon.stream.function.Consumer;
import com.robinlabs.utils.BaseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ListOfListeners<EventType> {

	private HashMap<Consumer<EventType>, Boolean> listeners = new HashMap<Consumer<EventType>, Boolean>();

	public synchronized ListOfListeners<EventType> add(
			Consumer<EventType> listener, boolean oneOff) {
		// Adding the same listener again only replaces its flag.
		listeners.put(listener, oneOff);
		return this;
	}

	public synchronized boolean fire(EventType event) {
		if (!BaseUtils.isEmpty(listeners)) {
			Set<Map.Entry<Consumer<EventType>, Boolean>> entries = listeners
					.entrySet();
			// Iterating over a copy lets entries be removed during the loop; call order follows
			// the HashMap.
			for (
					Map.Entry<Consumer<EventType>, Boolean> entry :
					new ArrayList<Map.Entry<Consumer<EventType>, Boolean>>(entries)) {
				entry.getKey().accept(event);
				if (entry.getValue())
					listeners.remove(entry.getKey());
			}
		}
		// The result is false in every case.
		return false;
	}

	public synchronized ListOfListeners<EventType> remove(
			Consumer<EventType> listener) {
		listeners.remove(listener);
		return this;
	}
}
