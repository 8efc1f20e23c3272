// Stand-in for K-9 Mail's com.fsck.k9.mail.store.imap.ImapMessage (not served): a message in an
// open ImapFolder, over angus-mail's IMAPMessage. What ImapFolder.fetch did not load is loaded when read.
package com.fsck.k9.mail.store.imap;

import static com.fsck.k9.mail.MessagingException.call;

import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.internet.MimeBodyPart;

import jakarta.mail.Message;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.MimeMessage;

import java.util.Date;

public class ImapMessage {
    final Message message;

    ImapMessage(Message message) {
        this.message = message;
    }

    public boolean isSet(Flag flag) throws MessagingException {
        return call(() -> message.isSet(flag.flag));
    }

    public void setFlag(Flag flag, boolean set) throws MessagingException {
        call(() -> {
            message.setFlag(flag.flag, set);
            return null;
        });
    }

    public String getSubject() throws MessagingException {
        return call(message::getSubject);
    }

    public Date getSentDate() throws MessagingException {
        return call(message::getSentDate);
    }

    public String getFirstHeader(String name) throws MessagingException {
        return call(() -> {
            String[] values = message.getHeader(name);
            return values == null ? null : values[0];
        });
    }

    public String getUid() throws MessagingException {
        // The folder is asked for the UID, which angus-mail may fetch from the server, whereas K-9
        // Mail returns the UID the message was made with.
        return call(() -> String.valueOf(((UIDFolder) message.getFolder()).getUID(message)));
    }

    /** the Message-ID header (loaded by an ENVELOPE fetch) */
    public String getMessageId() {
        try {
            // An envelope that was not fetched is loaded from the server here, and a failure comes
            // out as IllegalStateException, unlike K-9 Mail, which reads the already parsed
            // header.
            return ((MimeMessage) message).getMessageID();
        } catch (jakarta.mail.MessagingException e) {
            throw new IllegalStateException(e);
        }
    }

    public Address[] getFrom() throws MessagingException {
        jakarta.mail.Address[] from = call(message::getFrom);
        if (from == null)
            return null;
        Address[] result = new Address[from.length];
        for (int i = 0; i < from.length; i++)
            result[i] = new Address(from[i]);
        return result;
    }

    public Body getBody() throws MessagingException {
        return MimeBodyPart.bodyOf(message);
    }

    public String getContentType() throws MessagingException {
        return call(message::getContentType);
    }
}
