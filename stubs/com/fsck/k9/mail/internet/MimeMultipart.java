// Stand-in for K-9 Mail's com.fsck.k9.mail.internet.MimeMultipart (not served): a multipart body,
// over angus-mail's Multipart.
package com.fsck.k9.mail.internet;

import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.BodyPart;
import com.fsck.k9.mail.MessagingException;

import jakarta.mail.Multipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class MimeMultipart implements Body {
    private final Multipart multipart;

    public MimeMultipart(Multipart multipart) {
        this.multipart = multipart;
    }

    public int getCount() throws MessagingException {
        return MessagingException.call(multipart::getCount);
    }

    /**
     * Each call wraps a new MimeBodyPart here; K-9 Mail's MimeMultipart returns the same stored
     * part.
     */
    public BodyPart getBodyPart(int index) throws MessagingException {
        return new MimeBodyPart(MessagingException.call(() -> multipart.getBodyPart(index)));
    }

    /** the parts with their boundaries, as on the wire */
    @Override
    public InputStream getInputStream() throws MessagingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MessagingException.call(() -> { multipart.writeTo(out); return null; });
        return new ByteArrayInputStream(out.toByteArray());
    }
}
