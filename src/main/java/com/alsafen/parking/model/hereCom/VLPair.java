/*
 * Holds a value with a label, which the mapping reads from either "label" or "key". The key
 * accessors read and write the same label field.
 */
package com.alsafen.parking.model.hereCom;

import com.alsafen.parking.orm.Xml;

import java.io.Serializable;

public class VLPair implements Serializable {

	@Xml.ML("value")
	protected String value = null;

	@Xml.ML_alternatives({@Xml.ML("label"), @Xml.ML("key")})
	protected String label = null;

	public String getKey() {
		return label;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}

	public void setKey(String label) {
		this.label = label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
