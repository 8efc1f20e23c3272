// Stand-in for K-9 Mail's com.fsck.k9.mail.store.imap.ImapFolder (not served): a mail folder over
// angus-mail's IMAPFolder; it logs in on first use and close() logs out.
package com.fsck.k9.mail.store.imap;

import static com.fsck.k9.mail.MessagingException.call;

import com.fsck.k9.mail.FetchProfile;
import com.fsck.k9.mail.MessagingException;

import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;
import jakarta.mail.search.ComparisonTerm;
import jakarta.mail.search.MessageIDTerm;
import jakarta.mail.search.ReceivedDateTerm;

import org.eclipse.angus.mail.imap.IMAPFolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ImapFolder {
    public static final int OPEN_MODE_RW = Folder.READ_WRITE;
    public static final int OPEN_MODE_RO = Folder.READ_ONLY;

    private final ImapStore store;
    private final String name;
    private Store connection;
    private IMAPFolder folder;

    ImapFolder(ImapStore store, String name) {
        this.store = store;
        this.name = name;
    }

    private IMAPFolder folder() throws MessagingException {
        if (folder == null) {
            connection = store.connect();
            folder = (IMAPFolder) call(() -> connection.getFolder(name));
        }
        return folder;
    }

    public boolean exists() throws MessagingException {
        IMAPFolder f = folder();
        return call(f::exists);
    }

    public void open(int mode) throws MessagingException {
        IMAPFolder f = folder();
        call(() -> {
            f.open(mode);
            return null;
        });
    }

    /** closes the folder and logs out; a failure on the way out is left unsaid */
    public void close() {
        if (connection == null)
            return;
        try {
            if (folder.isOpen())
                folder.close(false);
            connection.close();
        } catch (jakarta.mail.MessagingException ignored) {
        }
        connection = null;
        folder = null;
    }

    public int getMessageCount() throws MessagingException {
        return call(folder::getMessageCount);
    }

    /** the UID of the message with this Message-ID header, or null */
    public String getUidFromMessageId(String messageId) throws MessagingException {
        return call(() -> {
            Message[] found = folder.search(new MessageIDTerm(messageId));
            return found.length == 0 ? null : String.valueOf(folder.getUID(found[0]));
        });
    }

    public int getSeqNumberFromUid(String uid) throws MessagingException {
        return byUid(uid).getMessageNumber();
    }

    /**
     * The UID is looked up on the server at once, and a MessagingException is thrown if no message
     * has it, unlike K-9 Mail, which builds the message from the UID alone without asking the
     * server.
     */
    public ImapMessage getMessage(String uid) throws MessagingException {
        return new ImapMessage(byUid(uid));
    }

    private Message byUid(String uid) throws MessagingException {
        return call(() -> {
            Message m = folder.getMessageByUID(Long.parseLong(uid));
            if (m == null)
                throw new jakarta.mail.MessagingException("no message with UID " + uid);
            return m;
        });
    }

    /** the messages numbered start to end that arrived on or after earliestDate; listener is not called */
    public List<ImapMessage> getMessages(int start, int end, Date earliestDate, Object listener) throws MessagingException {
        return call(() -> {
            Message[] range = folder.getMessages(start, end);
            List<ImapMessage> result = new ArrayList<>();
            // The date term is built even when earliestDate is null, whereas K-9 Mail leaves the
            // date filter out when earliestDate is null.
            for (Message m : folder.search(new ReceivedDateTerm(ComparisonTerm.GE, earliestDate), range))
                result.add(new ImapMessage(m));
            return result;
        });
    }

    /** loads what the profile names into the messages; listener is not called */
    public void fetch(List<ImapMessage> messages, FetchProfile profile, Object listener) throws MessagingException {
        call(() -> {
            Message[] ms = new Message[messages.size()];
            for (int i = 0; i < ms.length; i++)
                ms[i] = messages.get(i).message;
            if (profile.contains(FetchProfile.Item.ENVELOPE)) {
                jakarta.mail.FetchProfile envelope = new jakarta.mail.FetchProfile();
                envelope.add(jakarta.mail.FetchProfile.Item.ENVELOPE);
                envelope.add(jakarta.mail.FetchProfile.Item.FLAGS);
                envelope.add(UIDFolder.FetchProfileItem.UID);
                envelope.add(IMAPFolder.FetchProfileItem.HEADERS);
                folder.fetch(ms, envelope);
            }
            if (profile.contains(FetchProfile.Item.BODY)) {
                List<Message> whole = new ArrayList<>();
                for (Message m : ms) {
                    if (m.getSize() <= store.storeConfig.getMaximumAutoDownloadMessageSize())
                        whole.add(m);
                }
                jakarta.mail.FetchProfile body = new jakarta.mail.FetchProfile();
                body.add(IMAPFolder.FetchProfileItem.MESSAGE);
                folder.fetch(whole.toArray(new Message[0]), body);
            }
            return null;
        });
    }
}
