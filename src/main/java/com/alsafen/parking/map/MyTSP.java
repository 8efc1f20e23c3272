package com.alsafen.parking.map;

import org.osmdroid.tileprovider.tilesource.TileSourcePolicy;

/** The download policy of the Mapbox tile sources: no bulk downloads. */
class MyTSP {
	static final TileSourcePolicy policy = new TileSourcePolicy(4, TileSourcePolicy.FLAG_NO_BULK);
}
