/*
 * Phone row of the contacts data table, carrying the number along with the photo, starred and
 * contact-frequency columns.
 */
package com.alsafen.parking.model.android.contacts;

import com.alsafen.parking.db.SqliteDB.DB;
import com.robinlabs.utils.BaseUtils;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = false)
@Accessors(chain = true)
public class PhoneDetails extends Details {

	@DB("data1")
	protected String number = null;

	@DB("photo_id")
	protected Long photoId = null;

	@DB("starred")
	protected Integer starred = null;

	@DB("last_time_contacted")
	protected Long lastTimeContacted = null;

	@DB("times_contacted")
	protected Integer timesContacted = null;

	@Override
	public boolean isEmpty() {
		// Only the number decides emptiness, so a row with a photo or contact counts but no number
		// still counts as empty.
		return BaseUtils.isEmpty(number);
	}
}
