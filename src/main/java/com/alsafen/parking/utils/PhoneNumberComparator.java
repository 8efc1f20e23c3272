/*
 * Compares two phone numbers with Android's PhoneNumberUtils, one call at a time.
 */
package com.alsafen.parking.utils;

import android.telephony.PhoneNumberUtils;

public class PhoneNumberComparator {
    public synchronized static boolean comparePhoneNumbers(String a, String b) {
        return PhoneNumberUtils.compare(a, b);
    }
}
