/*
 * Turns a date string into a Date by reading its digits as milliseconds since the epoch.
 */
package com.alsafen.parking.model.audioburst;

import com.robinlabs.utils.BaseUtils;

import java.util.Date;

class ABUtils {
	public static Date parseDate(String d) {
		// Only what digitsOnly returns is parsed, e.g. "/Date(1500000000000)/" gives
		// 1500000000000. Empty or unparsable digits, such as a run too long for a long, give null.
		CharSequence digits = BaseUtils.digitsOnly(d);
		if (!BaseUtils.isEmpty(digits))
			try {
				return new Date(Long.parseLong(digits.toString()));
			} catch (Throwable e) {
			}
		return null;
	}

}
