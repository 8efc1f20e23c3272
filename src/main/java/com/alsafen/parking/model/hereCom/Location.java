/*
 * Pairs a position with an address and an array of access points. Each Access is itself
 * Positionable with an access type, so the place and its entrances convert to DoublePoint the same
 * way.
 */
package com.alsafen.parking.model.hereCom;

import com.alsafen.parking.orm.Xml.ML;

public class Location extends Positionable {
	
	public static class Access extends Positionable {
		@ML ("accessType")
		protected String accessType = null;

		public String getAccessType() {
			return accessType;
		}

		public void setAccessType( String accessType ) {
			this.accessType = accessType;
		}
	}

	@ML ("address")
	protected Address address = null;
	
	@ML ("access")
	protected Access[] access = null;
	
	public Access[] getAccess() {
		return access;
	}
	
	public Address getAddress() {
		return address;
	}

	public void setAccess(Access[] access) {
		this.access = access;
	}

	public void setAddress(Address address) {
		this.address = address;
	}
}
