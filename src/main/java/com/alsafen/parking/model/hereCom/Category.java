/*
 * A place category whose title Xml binds from the "title" child element.
 */
package com.alsafen.parking.model.hereCom;

import com.alsafen.parking.orm.Xml.ML;

import java.io.Serializable;

public class Category implements Serializable {

	@ML("title")
	protected String title = null;

	public String getTitle() {
		return title;
	}
}
