/*
 * Holds a postal address split into parts. Most fields accept two binding spellings, usually
 * lower-case and capitalized, so either form fills the same field; there is no logic beyond
 * accessors.
 */
package com.alsafen.parking.model.hereCom;

import com.alsafen.parking.orm.Xml.ML;
import com.alsafen.parking.orm.Xml.ML_alternatives;

import java.io.Serializable;

public class Address implements Serializable {

	/**
	 * Unlike the other fields it has no explicit initializer, though it still starts null.
	 */
	@ML_alternatives ({@ML ("state"), @ML ("State")})
	protected String state;

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	/**
	 * Filled from either text or Label.
	 */
	@ML_alternatives ({@ML ("text"), @ML ("Label")})
	protected String text = null;

	/**
	 * Filled from either HouseNumber or house.
	 */
	@ML_alternatives ({@ML ("HouseNumber"), @ML ("house")})
	protected String house = null;

	@ML_alternatives ({@ML ("street"), @ML ("Street")})
	protected String street = null;

	@ML_alternatives ({ @ML("PostalCode"), @ML("postalCode") })
	protected String postalCode = null;

	@ML_alternatives({ @ML("city"), @ML("City") })
	protected String city = null;

	@ML_alternatives ({ @ML("county"), @ML("County") })
	protected String county = null;

	/**
	 * Filled from countryCode or from Country, so both spellings land in one field.
	 */
	@ML_alternatives ({ @ML("countryCode"), @ML("Country") })
	protected String countryCode = null;

	/**
	 * Has a single binding, unlike state, so only the stateCode spelling fills it.
	 */
	@ML("stateCode")
	protected String stateCode = null;

	/**
	 * Extra entries kept as a VLPair array; starts null until filled.
	 */
	@ML("AdditionalData")
	protected VLPair[] additionalData = null;

	/**
	 * Takes either District or district.
	 */
	@ML_alternatives({@ML("District"), @ML("district")})
	protected String district = null;

	public VLPair[] getAdditionalData() {
		return additionalData;
	}

	public String getCity() {
		return city;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getCounty() {
		return county;
	}

	public String getDistrict() {
		return district;
	}

	public String getHouse() {
		return house;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getStateCode() {
		return stateCode;
	}

	public String getStreet() {
		return street;
	}

	public String getText() {
		return text;
	}

	public void setAdditionalData(VLPair[] additionalData) {
		this.additionalData = additionalData;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public void setHouse(String house) {
		this.house = house;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public void setStateCode(String stateCode) {
		this.stateCode = stateCode;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setText(String text) {
		this.text = text;
	}

}
