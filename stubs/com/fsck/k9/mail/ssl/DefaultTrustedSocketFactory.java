// Stand-in for K-9 Mail's com.fsck.k9.mail.ssl.DefaultTrustedSocketFactory (not served): the TLS
// sockets ImapStore connects with, trusting what the TrustManagerFactory trusts.
package com.fsck.k9.mail.ssl;

import android.content.Context;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class DefaultTrustedSocketFactory {
    private final SSLSocketFactory socketFactory;

    public DefaultTrustedSocketFactory(Context context, TrustManagerFactory trustManagerFactory) {
        try {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, trustManagerFactory.getTrustManagers(), null);
            socketFactory = ssl.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public SSLSocketFactory getSocketFactory() {
        return socketFactory;
    }
}
