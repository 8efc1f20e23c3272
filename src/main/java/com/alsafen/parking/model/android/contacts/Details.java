/*
 * Base for contacts data rows. It holds the row, raw contact and contact ids, the display name and
 * the type code shared by every kind, and requires subclasses to say whether the row carries data.
 */
package com.alsafen.parking.model.android.contacts;

import com.alsafen.parking.db.SqliteDB.DB;

import lombok.Data;
import lombok.experimental.Accessors;

@DB(uri = "content://com.android.contacts/data")
@Data
@Accessors(chain = true)
public abstract class Details {

	@DB("raw_contact_id")
	protected Long rawContactId = null;

	@DB("contact_id")
	protected Long contactId = null;

	@DB("display_name")
	protected String displayName;

	/**
	 * data2 holds the kind-specific type code, read here as a Long.
	 */
	@DB("data2")
	protected Long typeId = null;

	@DB("_id")
	protected Long id = null;

	public abstract boolean isEmpty();

	
}
