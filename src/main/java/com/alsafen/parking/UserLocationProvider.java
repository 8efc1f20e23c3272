package com.alsafen.parking;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.alsafen.parking.geo.OsmGeocoder;
import com.alsafen.parking.model.DoublePoint;
import com.robinlabs.utils.BaseUtils;

/**
 * The user's country: where the last known location is, else the SIM's, else the network's.
 */
public class UserLocationProvider {

	private static String country;

	public static String getCountry() {
		return getCountry(false);
	}

	/** With force, looks the country up again. */
	public static String getCountry(boolean force) {
		if (force || country == null) {
			Location l = getLastKnownLocation();
			String c = l == null ? null : OsmGeocoder.getFromLatlonCountry(new DoublePoint().setLat(l.getLatitude()).setLon(l.getLongitude()));
			if (BaseUtils.isEmpty(c))
				c = App.self.getSimCountryIso();
			if (BaseUtils.isEmpty(c))
				c = ((TelephonyManager) App.self.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
			country = c;
		}
		return country;
	}

	/** The newest fix of the location providers, or null (also without the location permission). */
	private static Location getLastKnownLocation() {
		if (!App.self.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) && !App.self.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
			return null;
		LocationManager lm = (LocationManager) App.self.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String p : lm.getProviders(true)) {
			Location l = lm.getLastKnownLocation(p);
			if (l != null && (best == null || l.getTime() > best.getTime()))
				best = l;
		}
		return best;
	}
}
