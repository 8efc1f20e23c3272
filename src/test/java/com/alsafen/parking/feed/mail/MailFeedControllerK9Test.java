/*
 * Tests the mail feed's getN and readNext against a GreenMail IMAP server that Start.mailServer()
 * brings up before each test and that is stopped after it. Most tests first set the mailbox
 * credentials with Start.setMailbox; the settings test leaves them unset, and the password test
 * sets a wrong one. The getN helper clears heard, lets Host settle and asserts that exactly one
 * callback fired, so success, failure and cancel can each be checked from heard. Speech and
 * dialogs are checked through Host's said list and queued answers.
 */
package com.alsafen.parking.feed.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;

import com.alsafen.parking.App;
import com.alsafen.parking.Host;
import com.alsafen.parking.R;
import com.alsafen.parking.Start;
import com.alsafen.parking.i.SuccessFailure;
import com.alsafen.parking.messaging.Message;
import com.alsafen.parking.pref.PasswordPreference;
import com.alsafen.parking.pref.PrefsActivity;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The mail feed against the IMAP server of the start (GreenMail, the messages of stubs/server/data/mail). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailFeedControllerK9Test {
    private GreenMail server;
    private Host host;
    private MailFeedControllerK9 feed;
    /** what the handler heard: the messages, or "failure"/"cancel" */
    private final List<Object> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Start.mailServer();
        shadowOf(App.self).grantPermissions(Manifest.permission.RECORD_AUDIO);
        App.self.markRobinDdaOffered();
        host = new Host().launch();
        // The controller is built on the activity that is on top after the launch.
        feed = new MailFeedControllerK9(host.top());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private List<Message> getN(int n, String id, boolean fNew, boolean includeId, boolean markAsRead) {
        heard.clear();
        // The fifth argument is always true here; the last one, markAsRead, is passed on from the
        // test.
        feed.getN(n, id, fNew, includeId, true, new SuccessFailure<List<Message>>() {
            public void onSuccess(List<Message> result) { heard.add(result); }
            public void onFailure() { heard.add("failure"); }
            public void onCancel() { heard.add("cancel"); }
        }, markAsRead);
        host.settle();
        // Exactly one outcome must be heard; a second callback or none fails here.
        assertEquals(1, heard.size());
        // Returns null for "failure" or "cancel", so tests that expect those then look at
        // heard.get(0).
        return heard.get(0) instanceof List ? (List<Message>) heard.get(0) : null;
    }

    private static String text(int res) {
        return App.self.getString(res);
    }

    @Test
    public void getNGivesTheNewestOrTheOldestWithTheirTexts() {
        Start.setMailbox(Start.MAIL_USER, Start.MAIL_PASSWORD);
        // With n = 2 the newest comes first: the lunch reply, then the car wash.
        List<Message> two = getN(2, null, false, false, false);
        assertEquals(2, two.size());
        Message lunch = two.get(0), wash = two.get(1);
        assertEquals("Alice", lunch.getSender().getName());
        assertEquals("alice@example.com", lunch.getSender().getAddress());
        assertEquals("Re: Lunch", lunch.getSubject());
        assertEquals("<lunch-3@example.com>", lunch.getId());
        assertEquals(new Date(1748945940000L), lunch.getSent());
        assertEquals(new Date(1748946000000L), lunch.getReceived());
        assertEquals("text/html", lunch.getBodyMimeType());
        assertEquals("<div>Café at noon, the parking behind it is free.</div><div>", lunch.getBody().toString());
        // This sender has no name, so its display name is its address.
        assertEquals("bob@example.com", wash.getSender().getDisplayName());
        assertEquals("The car wash on Elm street is open again: 7 € a wash.", wash.getBody().toString().trim());
        // A negative n gives the oldest message first.
        assertEquals("Your permit is renewed", getN(-1, null, false, false, false).get(0).getSubject());
    }

    @Test
    public void markedAsReadOnTheServerThenFNewStopsThere() {
        Start.setMailbox(Start.MAIL_USER, Start.MAIL_PASSWORD);
        // With fNew set, all three messages count as new at the start.
        assertEquals(3, getN(3, null, true, false, false).size());
        // Fetching by id with markAsRead set marks the car wash message read on the server.
        List<Message> marked = getN(1, "<wash-2@example.com>", false, false, true);
        assertEquals("Car wash", marked.get(0).getSubject());
        List<Message> fresh = getN(3, null, true, false, false);
        // fNew now stops at the read message, so only the newer lunch reply is left.
        assertEquals(1, fresh.size());
        assertEquals("Re: Lunch", fresh.get(0).getSubject());
        List<Message> two = getN(2, null, false, false, false);
        assertFalse(two.get(0).isRead());
        assertTrue(two.get(1).isRead());
    }

    @Test
    public void withoutMailSetUpTheSettingsOpenOnMessages() {
        // No mailbox is set in this test, so getN cancels, asks for the mail setup and opens the
        // settings on the messages screen.
        assertEquals(null, getN(1, null, false, false, false));
        assertEquals("cancel", heard.get(0));
        assertTrue(host.said.contains(text(R.string.P_RQ_EmailConfiguration)));
        PrefsActivity prefs = (PrefsActivity) host.top();
        assertEquals("messages", prefs.getPreferenceScreen().getKey());
    }

    @Test
    public void anUnreachableServerIsOneFailure() {
        Start.setMailbox(Start.MAIL_USER, Start.MAIL_PASSWORD);
        // The server is stopped before the fetch, so the outcome is a single failure.
        server.stop();
        assertEquals(null, getN(1, null, false, false, false));
        assertEquals("failure", heard.get(0));
    }

    @Test
    public void aWrongPasswordIsAskedAgainThenTheMessagesCome() {
        Start.setMailbox(Start.MAIL_USER, "wrong");
        // The overload without markAsRead is used, and only onSuccess is overridden.
        feed.getN(1, null, false, false, true, new SuccessFailure<List<Message>>() {
            public void onSuccess(List<Message> result) { heard.add(result); }
        });
        host.settle();
        assertTrue(host.said.contains(text(R.string.P_WRONG_PASSWORD)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(App.self.getString(R.string.mail_password_title, Start.MAIL_USER), shadowOf(dialog).getTitle().toString());
        // Nothing is delivered while the password dialog waits.
        assertTrue(heard.isEmpty());
        // The queued answer fills the dialog; after settling, the password is stored and the fetch
        // goes on to success.
        host.answers.add(Start.MAIL_PASSWORD);
        host.settle();
        assertEquals(Start.MAIL_PASSWORD, PasswordPreference.getDecoded("mailPassword"));
        assertEquals("Re: Lunch", ((List<Message>) heard.get(0)).get(0).getSubject());
    }

    @Test
    public void readNextSpeaksTheNextMessage() {
        Start.setMailbox(Start.MAIL_USER, Start.MAIL_PASSWORD);
        feed.readNext();
        host.settle();
        feed.readNext();
        host.settle();
        // The lunch message is the third line from the end, so one line is spoken between the two
        // messages.
        assertEquals("From Alice: Re: Lunch. Café at noon, the parking behind it is free.", host.said.get(host.said.size() - 3));
        assertEquals("From bob@example.com: Car wash. The car wash on Elm street is open again: 7 € a wash.", host.said.get(host.said.size() - 1));
    }
}
