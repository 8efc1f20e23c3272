/*
 * Hands out the items of an array one at a time, lowest index first, using a bit set in which a
 * set bit marks an item not yet returned. next takes and clears the first set bit, next(item)
 * first clears the given item as well, and prev reopens the given item and returns an earlier
 * visited one.
 */
package com.alsafen.parking.map;

import com.alsafen.parking.BitSetPlus;
import com.alsafen.parking.model.GeoObject;

import java.io.Serializable;

public class MapItemIterator<T extends GeoObject> implements Serializable {
	
	private BitSetPlus reminder;
	private T[] facilities = null;
	
	MapItemIterator() {  
	}

	private void setBits() {
		for (int i=0; i<facilities.length; i++) { 
			reminder.set(i);
		}		
	}
	
	public T get(int idx) {
		return facilities==null ? null : facilities[idx];
	}
	
	public void reset() {
		reminder = new BitSetPlus(facilities.length);
		setBits();
	}
	
	public int size() {
		return facilities==null ? 0 : facilities.length;
	}
	
	/**
	 * The array is cloned, so replacing elements in the caller's array later does not affect
	 * iteration, and reset then marks every item as remaining.
	 */
	public MapItemIterator(T[] facilities) {
		this.facilities = facilities.clone();
		reset();
	}

	/**
	 * marks the given item as visited and returns the next remaining one
	 */
	public T next(T afterThis) {
		if (afterThis != null) {
			reminder.clear(indexOf(afterThis));
		}
		return next();
	}

	public int indexOf(T t) {
		if (t == null || facilities == null)
			return -1;
		for (int i = 0; i < facilities.length; i++) {
			// Matches by reference, so an equal but distinct object is not found and yields -1.
			if (facilities[i] == t) {
				return i;
			}
		}
		return -1;
	}
	
	public T next() {
		int index = reminder.nextSetBit(0);
		if (index >= 0) {
			reminder.clear(index);
			return facilities[index];
		}
		return null;
	}
	
	public T prev(T beforeThis) {
		int crrIndex = indexOf(beforeThis);
		reminder.set(crrIndex);
		if (crrIndex == 0) {
			crrIndex = facilities.length - 1;
		}
		int index = reminder.prevClearBit(crrIndex);
		if (index >= 0) {
			reminder.set(index);
			return facilities[index];
		}
		return null;
	}
	
	public boolean hasNext() {
		return reminder.cardinality() > 0;
	}
	
	public boolean hasPrev() {
	    return reminder.cardinality() < facilities.length;
	}
	
}
