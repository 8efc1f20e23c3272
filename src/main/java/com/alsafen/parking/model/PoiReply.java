package com.alsafen.parking.model;

import java.io.Serializable;

/**
 * The places found for a search, in the order of the results.
 */
public class PoiReply implements PoiLikeGeoSpannable, Serializable {

	protected Poi[] pois = null;

	public Poi[] getPois() {
		return pois;
	}

	public PoiReply setPois(Poi[] pois) {
		this.pois = pois;
		return this;
	}
}
