package com.alsafen.parking.model;

/**
 * An answer made of places that the conversation can show and the map can mark.
 */
public interface PoiLikeGeoSpannable {
}
