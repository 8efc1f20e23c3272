/*
 * Keeps a mutable flag, true unless changed, that shouldPropagateClicks reports; the setter
 * returns the same span so calls can be chained.
 */
package com.alsafen.parking.spans;

import com.alsafen.parking.spans.i.IClickPropagationControlSpan;

import java.io.Serializable;

public class ClickPropagationControlSpan implements Serializable, IClickPropagationControlSpan {

	protected boolean shouldPropagateClicks = true;	
	
	public ClickPropagationControlSpan setShouldPropagateClicks(boolean value) {		
		this.shouldPropagateClicks = value;
		return this;
	}	
	
	@Override
	public boolean shouldPropagateClicks() {		
		return shouldPropagateClicks;
	}	
}
