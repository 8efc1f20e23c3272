// Stand-in for K-9 Mail's com.fsck.k9.mail.internet.RawDataBody (not served): a body whose stream
// still carries its transfer encoding.
package com.fsck.k9.mail.internet;

public interface RawDataBody {
    /** the Content-Transfer-Encoding, lower case ("quoted-printable", "base64", "7bit"...), or null */
    String getEncoding();
}
