/*
 * osmdroid online tile source for Mapbox v4 raster tiles addressed by a map id, with zoom 0 to 22,
 * 512-pixel tiles and the app's access token appended to every URL.
 */
package com.alsafen.parking.map;

import com.alsafen.parking.App;
import com.alsafen.parking.R;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

public class MapBoxTileSource extends OnlineTileSourceBase {
	private final static String[] mapBoxBaseUrl = {"https://api.mapbox.com/v4/"};

	protected String mapBoxMapId = "";

	public MapBoxTileSource(String mapBoxMapId) {
		super(mapBoxMapId, 0, 
				22, 
				512, ".jpg",
				mapBoxBaseUrl,
				App.self.getString(R.string.MaxboxCopyright),
				MyTSP.policy);
		this.mapBoxMapId = mapBoxMapId;
		mName = "mapbox" + this.mapBoxMapId; 
	}

	@Override
	public String getTileURLString(final long pMapTileIndex) {
		return getBaseUrl() + getMapBoxMapId() + "/" + MapTileIndex.getZoom(pMapTileIndex) + "/" + MapTileIndex.getX(pMapTileIndex) + "/" + MapTileIndex.getY(pMapTileIndex) + "@2x.jpg80" +
				"?access_token=" + App.self.getMapboxToken();
	}

	public String getMapBoxMapId() {
		return mapBoxMapId;
	}
	
}
