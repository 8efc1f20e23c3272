package com.alsafen.parking.model.hereCom;

import com.alsafen.parking.orm.Xml.ML;

import java.io.Serializable;

/**
 * Another name of a place, in a language.
 */
public class NLPair implements Serializable {

	@ML("name")
	protected String name = null;

	@ML("language")
	protected String language = null;
}
