/*
 * osmdroid online tile source for Mapbox style tiles. The constructor fixes zoom 0 to 22,
 * 512-pixel PNG tiles and the attribution text, and getTileURLString builds each tile request from
 * the style id and the app's access token.
 */
package com.alsafen.parking.map;

import com.alsafen.parking.App;
import com.alsafen.parking.R;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

public class MapBoxStyledTileSource extends OnlineTileSourceBase {
	private String mapboxStyleId = "";
	
	public MapBoxStyledTileSource(String styleId) {
		this(styleId, 22);
	}

	public String getMapboxStyleId() {
		return mapboxStyleId;
	}
	
	public MapBoxStyledTileSource(String mapboxStyleId, int zoomMaxLevel) {
		super(
				mapboxStyleId, 0, 
				22, 
				512, ".png",
				"https://api.mapbox.com/styles/v1/mapbox/".split(";"),
				App.self.getString(R.string.MaxboxCopyright),

				MyTSP.policy);
		this.mapboxStyleId = mapboxStyleId;
		mName = "mapbox" + mapboxStyleId; 
	}

	@Override
	public String getTileURLString(final long pMapTileIndex) {
		// For zoom 3, x 4 and y 2 this yields the base URL, the style id and
		// "/tiles/3/4/2?access_token=" followed by the token.
		return getBaseUrl() + getMapboxStyleId() + "/tiles/" + MapTileIndex.getZoom(pMapTileIndex) + "/" + MapTileIndex.getX(pMapTileIndex) + "/" + MapTileIndex.getY(pMapTileIndex) + 
				"?access_token=" + App.self.getMapboxToken();
	}
}
