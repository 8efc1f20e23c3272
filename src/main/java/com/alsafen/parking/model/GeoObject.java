package com.alsafen.parking.model;

import java.io.Serializable;

/** Any object on the map. */
public interface GeoObject extends Serializable {
}
