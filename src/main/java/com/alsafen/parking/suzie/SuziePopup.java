package com.alsafen.parking.suzie;

/**
 * The state of the floating overlay.
 */
public class SuziePopup {

	static boolean visible;

	public static boolean isVisible() {
		return visible;
	}
}
