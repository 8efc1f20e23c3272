/*
 * Drives PrefsActivity through the Host test helper. open starts the activity with a given intent
 * and answers for the questions it asks, box reads the check-box text shown after a title, and
 * tap, settle and screen act on and read what is displayed. The tests cover a box that shows both
 * its saved flag and the permissions it needs, a missing permission asked for and the screen
 * restarted with ACTION_RESTORE, the overlay settings, the messages group, and the Facebook logout
 * confirmation.
 */
package com.alsafen.parking.pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;

import com.alsafen.parking.App;
import com.alsafen.parking.Host;
import com.alsafen.parking.R;
import com.facebook.Profile;
import com.facebook.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {
    private static final String CALLS = "Say who is calling", SMS = "Read incoming SMS aloud", FLOATING = "Floating button";

    /**
     * Sets PrefsActivity as the target of the given intent and keeps the intent's action and
     * extras.
     */
    private static Host open(Intent intent, String... answers) {
        return new Host(answers).start(intent.setClass(App.self, PrefsActivity.class));
    }

    /** "[x]" or "[ ]": the check box after the title on the screen */
    private static String box(Host host, String title) {
        List<String> screen = host.screen();
        // If the title is not on the screen, indexOf gives -1 and this returns the first screen
        // entry instead of failing.
        return screen.get(screen.indexOf(title) + 1);
    }

    @Test
    public void eachBoxShowsItsFlagAndItsCapability() {
        App.self.setBooleanPref("callAlerts", true);
        App.self.setBooleanPref("smsNotify", true);
        shadowOf(App.self).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);
        Host host = open(new Intent());
        assertEquals("[x]", box(host, CALLS));
        // smsNotify is saved as true but RECEIVE_SMS is not granted, so the box shows unchecked.
        // With RECEIVE_SMS granted, as in aBoxWithItsCapabilityFlipsAndItsFlagIsSaved, the same
        // box can be checked.
        assertEquals("[ ]", box(host, SMS));
        assertEquals("[ ]", box(host, FLOATING));
    }

    @Test
    public void aMissingCapabilityIsAskedForThenTheScreenComesBackChecked() {
        shadowOf(App.self).grantPermissions(Manifest.permission.RECORD_AUDIO);
        App.self.markRobinDdaOffered();
        // The queued "yes" accepts the permission question that the tap below brings up.
        Host host = open(new Intent(), "yes");
        PrefsActivity first = (PrefsActivity) host.top();
        host.tap(CALLS);
        // The question is two strings joined by a newline: what is needed, then whether to
        // continue.
        assertTrue(host.said.contains(App.self.getString(R.string.PMRQ_ContactsPhoneState) + "\n" + App.self.getString(R.string.P_Want2Continue)));
        // Granting closes the first activity, and a new one started with ACTION_RESTORE takes the
        // top and shows the box checked.
        assertTrue(first.isFinishing());
        assertTrue(App.self.canSayCallerName());
        assertEquals("ACTION_RESTORE", host.top().getIntent().getAction());
        assertEquals("[x]", box(host, CALLS));
    }

    @Test
    public void theFloatingButtonComesBackCheckedFromTheOverlaySettings() {
        shadowOf(App.self).grantPermissions(Manifest.permission.RECORD_AUDIO);
        App.self.markRobinDdaOffered();
        Host host = open(new Intent(), "yes");
        host.tap(FLOATING);
        // Tapping the floating button first starts the system overlay permission screen, recorded
        // as the first entry of host.started.
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, host.started.get(0).getAction());
        assertEquals("ACTION_RESTORE", host.top().getIntent().getAction());
        assertEquals("[x]", box(host, FLOATING));
    }

    @Test
    public void aBoxWithItsCapabilityFlipsAndItsFlagIsSaved() {
        shadowOf(App.self).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        Host host = open(new Intent());
        PrefsActivity prefs = (PrefsActivity) host.top();
        host.tap(SMS);
        assertEquals("[x]", box(host, SMS));
        assertTrue(App.self.getBooleanPref("smsNotify"));
        host.tap(SMS);
        assertEquals("[ ]", box(host, SMS));
        assertFalse(App.self.getBooleanPref("smsNotify"));
        // With every needed permission already granted, toggling changes the flag in place and no
        // new activity replaces this one.
        assertEquals(prefs, host.top());
    }

    @Test
    public void openGroupMessagesShowsTheMailSettings() {
        // With group id "messages" only the mail settings are shown, and the calls entry is
        // absent.
        Host host = open(new Intent("ACTION_OPEN_GROUP").putExtra("EXTRA_GROUP_ID", "messages"));
        List<String> screen = host.screen();
        assertTrue(screen.containsAll(List.of("Mail address", "IMAP server", "Password")));
        assertFalse(screen.contains(CALLS));
    }

    @Test
    public void theFacebookLogoutIsConfirmedThenItsEntryGoes() {
        ProfileManager.Companion.getInstance().setCurrentProfile(new Profile("Dana"));
        Host host = open(new Intent());
        host.tap("Log out");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation message includes the signed-in profile's name.
        assertEquals("Logged in as: Dana", shadowOf(confirm).getMessage().toString());
        assertEquals("Log out", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The answer is queued after the dialog is already shown, and settle then lets Host give
        // it. Once it is confirmed, the current profile is cleared and the Log out entry leaves
        // the screen.
        host.answers.add("yes");
        host.settle();
        assertNull(ProfileManager.Companion.getInstance().getCurrentProfile());
        assertFalse(host.screen().contains("Log out"));
    }
}
