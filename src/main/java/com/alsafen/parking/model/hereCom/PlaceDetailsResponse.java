package com.alsafen.parking.model.hereCom;

import com.alsafen.parking.orm.Xml.ML;

/**
 * The details of one place, fetched from a result item's href: its contacts and its location.
 */
public class PlaceDetailsResponse extends Response {

	@ML("contacts")
	protected Contacts contacts = null;

	@ML("location")
	protected Location location = null;

	public Contacts getContacts() {
		return contacts;
	}

	public Location getLocation() {
		return location;
	}
}
