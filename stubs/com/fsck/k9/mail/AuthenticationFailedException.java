// Stand-in for K-9 Mail's com.fsck.k9.mail.AuthenticationFailedException (not served): the server
// refused the login; the message is the server's text.
package com.fsck.k9.mail;

public class AuthenticationFailedException extends MessagingException {

    public AuthenticationFailedException(String message) {
        super(message);
    }
}
