package com.alsafen.parking.up;

/**
 * Thrown by a URunnable to have the query interpreted again.
 */
public class Reinterpret extends Exception {
	static final long serialVersionUID = 1L;
}
