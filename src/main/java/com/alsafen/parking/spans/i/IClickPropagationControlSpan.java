package com.alsafen.parking.spans.i;

/**
 * Tells whether a tap on plain text goes on to the nearest clickable parent view.
 */
public interface IClickPropagationControlSpan {
	boolean shouldPropagateClicks();
}
