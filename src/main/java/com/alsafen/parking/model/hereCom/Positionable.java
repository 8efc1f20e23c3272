/*
 * Base for anything carrying a position array, read as latitude then longitude.
 */
package com.alsafen.parking.model.hereCom;

import com.alsafen.parking.model.DoublePoint;
import com.alsafen.parking.orm.Xml.ML;
import com.robinlabs.utils.BaseUtils;

import java.io.Serializable;

public class Positionable implements Serializable {
	
	@ML("position")
	protected Double[] position = null;

	public Double[] getPosition() {
		return position;
	}
	
	public void setPosition(Double[] position) {
		this.position = position;
	}
	
	public DoublePoint toDoublePoint() {
		// Fewer than two elements gives null; extra elements are ignored, so [52.5, 13.4, 34.0]
		// yields lat 52.5 and lon 13.4.
		return BaseUtils.sizeof( position ) >= 2 ? new DoublePoint().setLat( position[0] ).setLon( position[1] ) : null;
	}
}
