/*
 * Email row of the contacts data table, with the address in data1. The row is empty when that
 * address is empty as BaseUtils judges it.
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
public class EmailDetails extends Details {

	@DB("data1")
	protected String address = null;


	@Override
	public boolean isEmpty() {
		return BaseUtils.isEmpty(address);
	};
	
}
