package com.alsafen.parking;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.robinlabs.utils.BaseUtils;

/**
 * The user's country: from the SIM, else from the network.
 */
public class UserLocationProvider {

	private static String country;

	public static String getCountry() {
		return getCountry(false);
	}

	/** With force, looks the country up again. */
	public static String getCountry(boolean force) {
		if (force || country == null) {
			TelephonyManager tm = (TelephonyManager) App.self.getSystemService(Context.TELEPHONY_SERVICE);
			String c = App.self.getSimCountryIso();
			country = BaseUtils.isEmpty(c) ? tm.getNetworkCountryIso() : c;
		}
		return country;
	}
}
