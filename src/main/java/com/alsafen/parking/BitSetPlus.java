package com.alsafen.parking;

import java.util.BitSet;

public class BitSetPlus extends BitSet {

	public BitSetPlus(int nbits) {
		super(nbits);
	}

	/** The highest clear bit at or below fromIndex, or -1. */
	public int prevClearBit(int fromIndex) {
		return previousClearBit(fromIndex);
	}
}
