// Stand-in for K-9 Mail's com.fsck.k9.mail.filter.Base64 (not served).
package com.fsck.k9.mail.filter;

import java.nio.charset.StandardCharsets;

public class Base64 {

    /** base64 text (line breaks allowed) decoded, read as UTF-8 */
    public static String decode(String encoded) {
        return new String(java.util.Base64.getMimeDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
