// Stand-in for K-9 Mail's com.fsck.k9.mail.Body (not served): the content of a message or part,
// either an internet.MimeMultipart or an internet.BinaryTempFileBody.
package com.fsck.k9.mail;

import java.io.InputStream;

public interface Body {
    InputStream getInputStream() throws MessagingException;
}
