/*
 * Reads only the mimetype column of a contacts data row and returns the Details subclass that row
 * should be loaded as.
 */
package com.alsafen.parking.model.android.contacts;

import android.provider.ContactsContract;

import com.alsafen.parking.db.ContentProviderRequestBuilder.Resolver;
import com.alsafen.parking.db.SqliteDB.DB;
import com.alsafen.parking.db.SqliteDB.DB_Only_Resolver;

import lombok.Data;
import lombok.experimental.Accessors;

@DB(uri = "content://com.android.contacts/data")
@DB_Only_Resolver
@Data
@Accessors(chain = true)
public class ContactRecordResolver implements Resolver {

	@DB("mimetype")
	protected String mimeType = null;

	/** Picks the details class matching the row's MIME type, or null if none does. */
	@Override
	public Class resolve() {

		Class result = null;

		// A null mimeType makes this String switch throw NullPointerException.
		switch (mimeType) {
		// For example, a row whose mimetype is the email item type resolves to EmailDetails.
		case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
			result = EmailDetails.class;
			break;
		case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
			result = CompanyDetails.class;
			break;
		case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
			result = PhoneDetails.class;
			break;
		}

		// Any other kind, such as a structured name or a postal address, matches no case and
		// yields null.
		return result;
	}

}
