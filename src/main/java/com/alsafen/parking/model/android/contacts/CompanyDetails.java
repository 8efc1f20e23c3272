/*
 * Organization row of the contacts data table, with company, title and department read from the
 * generic data columns.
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
public class CompanyDetails extends Details {

	@DB("data1")
	protected String company = null;

	@DB("data4")
	protected String title = null;

	@DB("data5")
	protected String department = null;

	@Override
	public boolean isEmpty() {
		// Empty only when all three fields are empty; any single one being set keeps the row.
		return BaseUtils.isEmpty(company) 
				&& BaseUtils.isEmpty(title)
				&& BaseUtils.isEmpty(department);
	}
}
