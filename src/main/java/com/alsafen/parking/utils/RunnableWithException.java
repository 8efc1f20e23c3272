/*
 * A task whose run may throw a checked Exception.
 */
package com.alsafen.parking.utils;

public interface RunnableWithException {
	public void run() throws Exception;
}
