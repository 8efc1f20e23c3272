package com.alsafen.parking.suzie;

/**
 * The state of the floating overlay.
 */
public class SuziePopup {

	static boolean visible;

	public static boolean isVisible() {
		return visible;
	}

	/** With or without its bubbles: the overlay shows none of its own. */
	public static boolean isVisible(boolean withBubbles) {
		return visible;
	}

	public static void hideBubles() {
		visible = false;
	}
}
