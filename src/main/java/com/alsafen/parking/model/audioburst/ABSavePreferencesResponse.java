/*
 * Pairs a UserPreferences value with a Boolean success flag under the @ML names "preferences" and
 * "success"; both stay null until set, so an absent flag reads as null rather than false.
 */
package com.alsafen.parking.model.audioburst;

import com.alsafen.parking.orm.Xml.ML;

import java.io.Serializable;

public class ABSavePreferencesResponse implements Serializable {
	@ML("preferences")
	protected UserPreferences preferences = null;
	@ML("success")
	protected Boolean success = null;

	public UserPreferences getPreferences() {
		return preferences;
	}

	public Boolean getSuccess() {
		return success;
	}

	public void setPreferences(UserPreferences preferences) {
		this.preferences = preferences;
	}

	public void setSuccess(Boolean success) {
		this.success = success;
	}

}
