// Stand-in for K-9 Mail's com.fsck.k9.mail.store.imap.ImapStoreSettings (not served): where and how
// ImapStore logs in.
package com.fsck.k9.mail.store.imap;

import com.fsck.k9.mail.AuthType;
import com.fsck.k9.mail.ConnectionSecurity;

public class ImapStoreSettings {
    public final String host, username, password;
    public final int port;
    public final AuthType authType;

    /**
     * connectionSecurity has one value, IMAPS. No client certificate is offered and the folder
     * names are used as given, so clientCertificateAlias, autoDetectNamespace and pathPrefix are not kept.
     */
    public ImapStoreSettings(String host, int port, ConnectionSecurity connectionSecurity, AuthType authType,
                             String username, String password, String clientCertificateAlias,
                             boolean autoDetectNamespace, String pathPrefix) {
        this.host = host;
        this.port = port;
        this.authType = authType;
        this.username = username;
        this.password = password;
    }
}
