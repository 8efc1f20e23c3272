// Stand-in for K-9 Mail's com.fsck.k9.mail.AuthType (not served): how ImapStore logs in.
package com.fsck.k9.mail;

public enum AuthType {
    /** user name and password */
    PLAIN,
    /** user name and an OAuth 2 access token from the OAuth2TokenProvider */
    XOAUTH2
}
