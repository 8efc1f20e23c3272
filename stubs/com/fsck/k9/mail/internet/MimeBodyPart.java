// Stand-in for K-9 Mail's com.fsck.k9.mail.internet.MimeBodyPart (not served): a part of a multipart,
// over angus-mail's Part. bodyOf gives the Body of any angus-mail part or message.
package com.fsck.k9.mail.internet;

import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.BodyPart;
import com.fsck.k9.mail.MessagingException;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;

public class MimeBodyPart extends BodyPart {
    private final Part part;

    public MimeBodyPart(Part part) {
        this.part = part;
    }

    public String getContentType() throws MessagingException {
        return MessagingException.call(part::getContentType);
    }

    public Body getBody() throws MessagingException {
        return bodyOf(part);
    }

    /** a MimeMultipart for a multipart, else the part's bytes with their transfer encoding */
    public static Body bodyOf(Part part) throws MessagingException {
        return MessagingException.call(() -> {
            if (part.isMimeType("multipart/*"))
                return new MimeMultipart((Multipart) part.getContent());
            return new BinaryTempFileBody(((MimePart) part).getEncoding(), part instanceof MimeMessage
                    ? ((MimeMessage) part).getRawInputStream()
                    : ((jakarta.mail.internet.MimeBodyPart) part).getRawInputStream());
        });
    }
}
