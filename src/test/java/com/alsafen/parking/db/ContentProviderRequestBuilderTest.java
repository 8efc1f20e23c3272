/*
 * Reads rows from contacts-data and call-log tables that DeviceStart.provide opens, through
 * ContentProviderRequestBuilder, and compares each row with the model object it is mapped into.
 * For contacts data, a resolver class chooses among the email, phone and company detail classes
 * row by row and yields null for a row that none of them takes. For the call log, one record class
 * takes every row.
 */
package com.alsafen.parking.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.alsafen.parking.DeviceStart;
import com.alsafen.parking.model.CallLogRecord;
import com.alsafen.parking.model.android.contacts.CompanyDetails;
import com.alsafen.parking.model.android.contacts.ContactRecordResolver;
import com.alsafen.parking.model.android.contacts.EmailDetails;
import com.alsafen.parking.model.android.contacts.PhoneDetails;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentProviderRequestBuilderTest {

    /**
     * Set by each test and closed after it, so every test must assign it before anything can fail.
     */
    private SQLiteDatabase db;

    @After
    public void closeDb() {
        db.close();
    }

    /**
     * Drains the cursor into a list, keeping null rows in place, and closes the cursor even when
     * the list is empty.
     */
    private static List<Object> readAll(ContentProviderRequestBuilder.Cursor c) {
        List<Object> rows = new ArrayList<Object>();
        while (c.moveToNext())
            rows.add(c.getAsObject());
        c.close();
        return rows;
    }

    @Test
    public void contactDataRowsBecomeEmailPhoneAndCompanyDetails() throws Exception {
        // Opens the table behind the contacts "data" path, so the builder's query reads these
        // rows.
        db = DeviceStart.provide(ContactsContract.AUTHORITY, "data");

        // Only rows of contact 7 are read, ordered by _id, so the list order matches the row ids.
        List<Object> rows = readAll(new ContentProviderRequestBuilder(ContactRecordResolver.class,
                EmailDetails.class, PhoneDetails.class, CompanyDetails.class).invoke("contact_id = ?", new String[]{"7"}, "_id"));

        assertEquals(4, rows.size());
        assertEquals(new EmailDetails().setAddress("dana@example.org"), rows.get(0));
        assertEquals(new PhoneDetails().setNumber("+972 52 555 0101").setStarred(1).setTimesContacted(5), rows.get(1));
        assertEquals(new CompanyDetails().setCompany("Alsafen").setTitle("Driver").setDepartment("Fleet"), rows.get(2));
        // The fourth row stays in the list as null, so the count is still 4.
        assertNull("a row no details class takes is withheld", rows.get(3));
        PhoneDetails phone = (PhoneDetails) rows.get(1);
        // Besides its own fields, a details object also carries the shared id, contact, raw
        // contact, display name and type columns.
        assertEquals(Long.valueOf(2), phone.getId());
        assertEquals(Long.valueOf(7), phone.getContactId());
        assertEquals(Long.valueOf(70), phone.getRawContactId());
        assertEquals("Dana Levi", phone.getDisplayName());
        assertEquals(Long.valueOf(2), phone.getTypeId());
    }

    @Test
    public void callLogRowsBecomeCallLogRecords() throws Exception {
        db = DeviceStart.provide(CallLog.AUTHORITY, "calls");

        // A null selection reads every row, and "date DESC" puts the later call first.
        List<Object> rows = readAll(new ContentProviderRequestBuilder(CallLogRecord.class).invoke(null, null, "date DESC"));

        assertEquals(2, rows.size());
        assertEquals(new CallLogRecord().setContactID(2L).setId(2L).setNumber("0535550202").setDate(1700000900000L)
                .setDuratrion(0L).setType(CallLog.Calls.MISSED_TYPE), rows.get(0));
        assertEquals(new CallLogRecord().setContactID(1L).setId(1L).setNumber("0525550101").setCachedName("Dana Levi")
                .setCachedNumberType(2).setDate(1700000000000L).setDuratrion(65L).setType(CallLog.Calls.INCOMING_TYPE), rows.get(1));
    }
}
