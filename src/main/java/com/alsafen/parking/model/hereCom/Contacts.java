/*
 * Holds a place's phone and website entries as VLPair arrays bound under phone and website; both
 * start null and have only plain accessors.
 */
package com.alsafen.parking.model.hereCom;

import com.alsafen.parking.orm.Xml.ML;

import java.io.Serializable;

public class Contacts  implements Serializable {

	@ML("phone")
	protected VLPair[] phones = null;

	@ML("website")
	protected VLPair[] webSites = null;

	public VLPair[] getPhones() {
		return phones;
	}

	public VLPair[] getWebSites() {
		return webSites;
	}

	public void setPhones(VLPair[] phones) {
		this.phones = phones;
	}

	public void setWebSites(VLPair[] webSites) {
		this.webSites = webSites;
	}

}
