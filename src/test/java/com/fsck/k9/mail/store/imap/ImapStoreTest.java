package com.fsck.k9.mail.store.imap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.ConnectivityManager;

import com.fsck.k9.mail.AuthType;
import com.fsck.k9.mail.AuthenticationFailedException;
import com.fsck.k9.mail.ConnectionSecurity;
import com.fsck.k9.mail.FetchProfile;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.NetworkType;
import com.fsck.k9.mail.internet.BinaryTempFileBody;
import com.fsck.k9.mail.internet.MimeBodyPart;
import com.fsck.k9.mail.internet.MimeMultipart;
import com.fsck.k9.mail.internet.RawDataBody;
import com.fsck.k9.mail.ssl.DefaultTrustedSocketFactory;
import com.fsck.k9.mail.ssl.LocalKeyStore;
import com.fsck.k9.mail.ssl.TrustManagerFactory;
import com.fsck.k9.mail.store.StoreConfig;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * The stand-in K-9 IMAP store against GreenMail on imap.gmail.com:993, called as MailFeedControllerK9 calls it.
 * GreenMail's TLS server needs the JDK's TLS: Conscrypt refuses the anonymous cipher suites it enables.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ImapStoreTest {
    static final String USER = "driver@gmail.com", PASSWORD = "secret";

    private GreenMail greenMail;

    @Before
    public void startServer() {
        greenMail = new GreenMail(new ServerSetup(993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS));
        greenMail.start();
    }

    @After
    public void stopServer() {
        greenMail.stop();
    }

    private ImapStore store(String password) {
        Context context = RuntimeEnvironment.getApplication();
        TrustManagerFactory tmf = TrustManagerFactory.createInstance(LocalKeyStore.createInstance(context));
        BinaryTempFileBody.setTempDirectory(context.getCacheDir());
        StoreConfig config = new StoreConfig() {
            public boolean useCompression(NetworkType type) { return false; }
            public int getMaximumAutoDownloadMessageSize() { return 1024 * 1024; }
        };
        ImapStoreSettings settings = new ImapStoreSettings("imap.gmail.com", 993, ConnectionSecurity.SSL_TLS_REQUIRED,
                AuthType.PLAIN, USER, password, null, true, null);
        return new ImapStore(settings, config, new DefaultTrustedSocketFactory(context, tmf),
                context.getSystemService(ConnectivityManager.class), null);
    }

    @Test
    public void readsADeliveredMessageAndMarksItSeen() throws Exception {
        MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
        mail.setFrom("Alice <alice@example.com>");
        mail.setSubject("Lunch");
        mail.setSentDate(new Date());
        mail.setHeader("Received", "from mx.example.com by imap.gmail.com; Tue, 3 Jun 2025 10:15:00 +0000");
        jakarta.mail.internet.MimeMultipart alternative = new jakarta.mail.internet.MimeMultipart("alternative");
        jakarta.mail.internet.MimeBodyPart plain = new jakarta.mail.internet.MimeBodyPart(), html = new jakarta.mail.internet.MimeBodyPart();
        plain.setText("Café at noon", "UTF-8");
        html.setText("<p>Café at noon</p>", "UTF-8", "html");
        html.setHeader("Content-Transfer-Encoding", "quoted-printable");
        alternative.addBodyPart(plain);
        alternative.addBodyPart(html);
        mail.setContent(alternative);
        mail.saveChanges();
        greenMail.setUser(USER, USER, PASSWORD).deliver(mail);

        ImapFolder login = store(PASSWORD).getFolder("Inbox");
        assertTrue(login.exists());
        login.close();

        ImapFolder inbox = store(PASSWORD).getFolder("Inbox");
        inbox.open(ImapFolder.OPEN_MODE_RW);
        assertEquals(1, inbox.getMessageCount());
        String uid = inbox.getUidFromMessageId(mail.getMessageID());
        assertEquals(1, inbox.getSeqNumberFromUid(uid));
        List<ImapMessage> messages = inbox.getMessages(1, 1, new Date(0), null);
        FetchProfile profile = new FetchProfile();
        profile.add(FetchProfile.Item.ENVELOPE);
        profile.add(FetchProfile.Item.BODY);
        inbox.fetch(messages, profile, null);
        ImapMessage m = messages.get(0);
        assertEquals("Lunch", m.getSubject());
        assertEquals(uid, m.getUid());
        assertEquals(mail.getMessageID(), m.getMessageId());
        assertEquals("alice@example.com", m.getFrom()[0].getAddress());
        assertTrue(m.getFirstHeader("Received").endsWith("; Tue, 3 Jun 2025 10:15:00 +0000"));
        assertFalse(m.isSet(Flag.SEEN));
        MimeBodyPart part = (MimeBodyPart) ((MimeMultipart) m.getBody()).getBodyPart(1);
        assertTrue(part.getContentType().startsWith("text/html"));
        RawDataBody body = (RawDataBody) part.getBody();
        assertEquals("quoted-printable", body.getEncoding());
        assertEquals("<p>Caf=C3=A9 at noon</p>", new String(((BinaryTempFileBody) body).getInputStream().readAllBytes(), StandardCharsets.US_ASCII));
        m.setFlag(Flag.SEEN, true);
        inbox.close();

        inbox = store(PASSWORD).getFolder("Inbox");
        inbox.open(ImapFolder.OPEN_MODE_RO);
        assertTrue(inbox.getMessage(uid).isSet(Flag.SEEN));
        inbox.close();

        try {
            store("wrong").getFolder("Inbox").exists();
            fail();
        } catch (AuthenticationFailedException expected) {
        }
    }
}
