package com.alsafen.parking.utils;

/** Visits items one by one; walk returns false to stop the walk. */
public interface Walker<T> {
	boolean walk(T item);
}
