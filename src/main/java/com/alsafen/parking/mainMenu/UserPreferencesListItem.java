/*
 * A checkable list row whose payload is a UserPreferences.Key. When the check state really
 * changes, it flips the key's selected flag and posts the whole UserPreferences object as JSON to
 * the personal playlist settings URL. Rows sort by their text.
 */
package com.alsafen.parking.mainMenu;

import com.alsafen.parking.App;
import com.alsafen.parking.RequestFormers;
import com.alsafen.parking.fetchers.JsonDomFetcher;
import com.alsafen.parking.i.ICheckable;
import com.alsafen.parking.model.audioburst.ABSavePreferencesResponse;
import com.alsafen.parking.model.audioburst.UserPreferences;
import com.alsafen.parking.model.help.HelpTopic;
import com.alsafen.parking.orm.Json;
import com.alsafen.parking.utils.Utils;
import com.robinlabs.utils.BaseUtils;

import java.net.URL;

import org.json.JSONObject;

public class UserPreferencesListItem extends HelpTopic.Example<UserPreferences.Key> implements ICheckable, Comparable<UserPreferencesListItem> {

	
	
	public UserPreferencesListItem(CharSequence text) {
		super(text);
		
	}

	/**
	 * onStateChanged serializes this object, not the payload key.
	 */
	protected UserPreferences userPreferences = null;

	public UserPreferences getUserPreferences() {
		return userPreferences;
	}

	@Override
	public boolean isChecked() {
		return getPayload().isSelected();
	}

	/**
	 * Serializes with an indent of 3 and sends the body asynchronously. A null or unsuccessful
	 * response is reported to analytics, and any Throwable thrown while building the request is
	 * ignored.
	 */
	void onStateChanged() {
		final JSONObject injson = Json.convertToJson(getUserPreferences());
		if (injson != null) {
			try {
				String stringBody = injson.toString(3);
				if(!BaseUtils.isEmpty(stringBody)){
					final Class<ABSavePreferencesResponse> c = ABSavePreferencesResponse.class;
					final URL  rqUrl = RequestFormers.getPersonalPlaylistSettingsUrl();
					new JsonDomFetcher<ABSavePreferencesResponse>(c) {
						@Override
						protected void onPostExecute(ABSavePreferencesResponse result) {
							super.onPostExecute(result);
							if (result == null || !BaseUtils.is(result.getSuccess()))
								App.self.getAnalytics().track_audioburstResponseError(rqUrl, "CalledFrom", "HelpActivity,onPostExecute(ABSavePreferencesResponse)");
						}
	
					}.execute(rqUrl,stringBody,null);
				}
			} catch (Throwable e) {
			}
		}
	}

	@Override
	public void setChecked(boolean checked) {
		// The old value is compared before it is overwritten, so checking an already checked row
		// sends no request.
		boolean changed = checked != getPayload().isSelected();
		getPayload().setSelected(checked);
		if (changed)
			onStateChanged();
	}
	
	public UserPreferencesListItem setUserPreferences(UserPreferences userPreferences) {
		this.userPreferences = userPreferences;
		return this;
	}

	@Override
	public int compareTo(UserPreferencesListItem o) {
		// Any NullPointerException, for example from a null o, makes the comparison return 0.
		return Utils.silentNpeSafe(() -> toString().compareTo(o.toString()), 0);
	}
}
