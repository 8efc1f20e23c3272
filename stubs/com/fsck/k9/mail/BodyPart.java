// Stand-in for K-9 Mail's com.fsck.k9.mail.BodyPart (not served): a part of a multipart; the parts
// are internet.MimeBodyPart.
package com.fsck.k9.mail;

public abstract class BodyPart {
}
