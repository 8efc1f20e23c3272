/*
 * Parallel lookup tables for traffic congestion levels: the name at index i matches the opaque
 * ARGB color at index i.
 */
package com.alsafen.parking.map;

import com.robinlabs.utils.BaseUtils;

public interface CongColors {

	String[] CONG_NAMES = new String[]{"low", "moderate", "heavy", "severe"};
	int[]	 CONG_COLORS = new int[] {0xFFAAB7EF,0xFF4264FB,0xFFEE4E8B,0xFFB43B71};
	
	static byte getColorIndex(String cong_name) {
		return (byte)BaseUtils.indexOf(CONG_NAMES, cong_name);
	}
}
