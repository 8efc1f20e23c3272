// Stand-in for K-9 Mail's com.fsck.k9.mail.store.imap.NegativeImapResponseException (not served):
// the IMAP server answered a command with NO or BAD.
package com.fsck.k9.mail.store.imap;

import com.fsck.k9.mail.MessagingException;

public class NegativeImapResponseException extends MessagingException {

    public NegativeImapResponseException(String message) {
        super(message);
    }
}
