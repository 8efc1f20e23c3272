// Stand-in for K-9 Mail's com.fsck.k9.mail.ssl.TrustManagerFactory (not served): the trust managers
// of the JVM's trust store (LocalKeyStore adds none).
package com.fsck.k9.mail.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;

public class TrustManagerFactory {
    private final TrustManager[] trustManagers;

    private TrustManagerFactory(TrustManager[] trustManagers) {
        this.trustManagers = trustManagers;
    }

    /**
     * keyStore is ignored here, whereas K-9 Mail also trusts the certificates kept in it.
     */
    public static TrustManagerFactory createInstance(LocalKeyStore keyStore) {
        try {
            javax.net.ssl.TrustManagerFactory tmf =
                    javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            return new TrustManagerFactory(tmf.getTrustManagers());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public TrustManager[] getTrustManagers() {
        return trustManagers;
    }
}
