// Stand-in for K-9 Mail's com.fsck.k9.mail.oauth.OAuth2TokenProvider (not served): gives ImapStore
// the access token for an XOAUTH2 login.
package com.fsck.k9.mail.oauth;

import com.fsck.k9.mail.AuthenticationFailedException;

public interface OAuth2TokenProvider {

    /** the access token for the account, waiting at most timeoutMillis */
    String getToken(String username, long timeoutMillis) throws AuthenticationFailedException;

    /** the server refused the token last given for the account */
    void invalidateToken(String username);

    /** the callback of an authorization; no member of it is called */
    interface OAuth2TokenProviderAuthCallback {
    }
}
