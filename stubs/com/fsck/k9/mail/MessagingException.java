// Stand-in for K-9 Mail's com.fsck.k9.mail.MessagingException (not served): a mail failure; call()
// runs an angus-mail step and turns its exceptions into this library's.
package com.fsck.k9.mail;

import com.fsck.k9.mail.store.imap.NegativeImapResponseException;

import org.eclipse.angus.mail.iap.BadCommandException;
import org.eclipse.angus.mail.iap.CommandFailedException;

import java.io.IOException;

public class MessagingException extends Exception {

    public MessagingException(String message) {
        super(message);
    }

    public MessagingException(String message, Throwable cause) {
        super(message, cause);
    }

    public interface Step<T> {
        T run() throws jakarta.mail.MessagingException, IOException;
    }

    /** A refused login, a NO or BAD answer of the server, or another failure, with the server's text. */
    public static <T> T call(Step<T> step) throws MessagingException {
        try {
            return step.run();
        } catch (jakarta.mail.AuthenticationFailedException e) {
            throw new AuthenticationFailedException(e.getMessage());
        } catch (jakarta.mail.MessagingException e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof CommandFailedException || t instanceof BadCommandException)
                    throw new NegativeImapResponseException(e.getMessage());
            }
            throw new MessagingException(e.getMessage(), e);
        } catch (IOException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }
}
