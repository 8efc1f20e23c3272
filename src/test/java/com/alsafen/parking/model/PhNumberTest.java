/*
 * Checks that PhNumber treats one phone number written with international prefix and with local
 * punctuation as equal, with equal hash codes, and a number differing only in its last digit as
 * unequal.
 */
package com.alsafen.parking.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhNumberTest {

    @Test
    public void onePhoneInTwoFormsIsEqual() {
        PhNumber<?> international = new PhNumber("+1 (650) 555-0123");
        PhNumber<?> local = new PhNumber("650.555.0123");
        assertEquals(international, local);
        assertEquals(international.hashCode(), local.hashCode());
        assertNotEquals(international, new PhNumber("650-555-0124"));
    }
}
