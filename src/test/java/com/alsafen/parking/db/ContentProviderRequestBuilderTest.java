package com.alsafen.parking.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import com.alsafen.parking.model.CallLogRecord;
import com.alsafen.parking.model.android.contacts.CompanyDetails;
import com.alsafen.parking.model.android.contacts.ContactRecordResolver;
import com.alsafen.parking.model.android.contacts.EmailDetails;
import com.alsafen.parking.model.android.contacts.PhoneDetails;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentProviderRequestBuilderTest {

    /** A provider whose tables, named by the URI's last segment, live in an in-memory SQLite database. */
    public static class RowsProvider extends ContentProvider {
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override public boolean onCreate() { return true; }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, sortOrder);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private SQLiteDatabase db;

    @After
    public void closeDb() {
        db.close();
    }

    private static List<Object> readAll(ContentProviderRequestBuilder.Cursor c) {
        List<Object> rows = new ArrayList<Object>();
        while (c.moveToNext())
            rows.add(c.getAsObject());
        c.close();
        return rows;
    }

    @Test
    public void contactDataRowsBecomeEmailPhoneAndCompanyDetails() {
        db = Robolectric.setupContentProvider(RowsProvider.class, ContactsContract.AUTHORITY).db;
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, contact_id INTEGER, display_name TEXT, "
                + "mimetype TEXT, data1 TEXT, data2 INTEGER, data4 TEXT, data5 TEXT, photo_id INTEGER, starred INTEGER, "
                + "last_time_contacted INTEGER, times_contacted INTEGER)");
        String insert = "INSERT INTO data (_id, raw_contact_id, contact_id, display_name, mimetype, data1, data2, data4, data5, "
                + "starred, times_contacted) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
        db.execSQL(insert, new Object[]{1, 70, 7, "Dana Levi", CommonDataKinds.Email.CONTENT_ITEM_TYPE, "dana@example.org", 2, null, null, null, null});
        db.execSQL(insert, new Object[]{2, 70, 7, "Dana Levi", CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+972 52 555 0101", 2, null, null, 1, 5});
        db.execSQL(insert, new Object[]{3, 70, 7, "Dana Levi", CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "Alsafen", 1, "Driver", "Fleet", null, null});
        db.execSQL(insert, new Object[]{4, 70, 7, "Dana Levi", CommonDataKinds.Photo.CONTENT_ITEM_TYPE, null, null, null, null, null, null});
        db.execSQL(insert, new Object[]{5, 80, 8, "Other", CommonDataKinds.Email.CONTENT_ITEM_TYPE, "other@example.org", 1, null, null, null, null});

        List<Object> rows = readAll(new ContentProviderRequestBuilder(ContactRecordResolver.class,
                EmailDetails.class, PhoneDetails.class, CompanyDetails.class).invoke("contact_id = ?", new String[]{"7"}, "_id"));

        assertEquals(4, rows.size());
        assertEquals(new EmailDetails().setAddress("dana@example.org"), rows.get(0));
        assertEquals(new PhoneDetails().setNumber("+972 52 555 0101").setStarred(1).setTimesContacted(5), rows.get(1));
        assertEquals(new CompanyDetails().setCompany("Alsafen").setTitle("Driver").setDepartment("Fleet"), rows.get(2));
        assertNull("a row no details class takes is withheld", rows.get(3));
        PhoneDetails phone = (PhoneDetails) rows.get(1);
        assertEquals(Long.valueOf(2), phone.getId());
        assertEquals(Long.valueOf(7), phone.getContactId());
        assertEquals(Long.valueOf(70), phone.getRawContactId());
        assertEquals("Dana Levi", phone.getDisplayName());
        assertEquals(Long.valueOf(2), phone.getTypeId());
    }

    @Test
    public void callLogRowsBecomeCallLogRecords() {
        db = Robolectric.setupContentProvider(RowsProvider.class, CallLog.AUTHORITY).db;
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, numbertype INTEGER, date INTEGER, "
                + "duration INTEGER, type INTEGER)");
        String insert = "INSERT INTO calls (_id, number, name, numbertype, date, duration, type) VALUES (?,?,?,?,?,?,?)";
        db.execSQL(insert, new Object[]{1, "0525550101", "Dana Levi", 2, 1700000000000L, 65, CallLog.Calls.INCOMING_TYPE});
        db.execSQL(insert, new Object[]{2, "0535550202", null, null, 1700000900000L, 0, CallLog.Calls.MISSED_TYPE});

        List<Object> rows = readAll(new ContentProviderRequestBuilder(CallLogRecord.class).invoke(null, null, "date DESC"));

        assertEquals(2, rows.size());
        assertEquals(new CallLogRecord().setContactID(2L).setId(2L).setNumber("0535550202").setDate(1700000900000L)
                .setDuratrion(0L).setType(CallLog.Calls.MISSED_TYPE), rows.get(0));
        assertEquals(new CallLogRecord().setContactID(1L).setId(1L).setNumber("0525550101").setCachedName("Dana Levi")
                .setCachedNumberType(2).setDate(1700000000000L).setDuratrion(65L).setType(CallLog.Calls.INCOMING_TYPE), rows.get(1));
    }
}
