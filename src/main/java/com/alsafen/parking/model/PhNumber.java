/*
 * Wraps a phone number so that equality follows phone-number matching rather than exact text. The
 * self-typed parameter lets setPhone return the subclass for chaining.
 */
package com.alsafen.parking.model;

import android.telephony.PhoneNumberUtils;

import com.alsafen.parking.utils.PhoneNumberComparator;
import com.robinlabs.utils.BaseUtils;

import java.io.Serializable;

public class PhNumber <T extends PhNumber> implements Serializable {

	protected String phone = null;

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj != null) {
			if (obj instanceof PhNumber<?>) {
				result = PhoneNumberComparator.comparePhoneNumbers(((PhNumber<?>)obj).phone, phone);
			}else{
				// Any other object is compared through its string form, so a PhNumber can equal a
				// plain String holding a matching number.
				result = PhoneNumberComparator.comparePhoneNumbers(BaseUtils.toString(obj), phone);
			}
		}
		return result;
	}

	public String getPhone() {
		return phone;
	}
	
	@Override
	public int hashCode() {
		if (!BaseUtils.isEmpty(phone)) {
			// Hashes only the caller-ID min-match form, so numbers that compare equal in equals
			// tend to land in the same bucket. An empty phone falls back to the identity hash.
			return PhoneNumberUtils.toCallerIDMinMatch(phone).hashCode();
		}
		return super.hashCode();
	}

	/**
	 * Unlike equals, this returns false when either phone is null and uses the platform
	 * comparison.
	 */
	public boolean isSamePhone(PhNumber<?> contact) {		return contact== this || 
				(contact!=null && getPhone()!=null && contact.getPhone()!=null && PhoneNumberUtils.compare(getPhone(), contact.getPhone()));
	}

	public T setPhone(String phone) {
		this.phone = phone;
		// Unchecked cast to the caller's declared subtype.
		return (T) this;
	}

	public PhNumber() {
		super();
	}
	

	public PhNumber(String phone) {
		super();
		this.phone = phone;
	}

}
