// Stand-in for K-9 Mail's com.fsck.k9.mail.ConnectionSecurity (not served).
package com.fsck.k9.mail;

public enum ConnectionSecurity {
    /** TLS from the start of the connection (IMAPS) */
    SSL_TLS_REQUIRED
}
