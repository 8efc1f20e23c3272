// Stand-in for K-9 Mail's com.fsck.k9.mail.ssl.LocalKeyStore (not served): the certificates the user
// accepted for a server. None are kept here: the trust is the JVM's trust store (javax.net.ssl.trustStore).
package com.fsck.k9.mail.ssl;

import android.content.Context;

public class LocalKeyStore {

    public static LocalKeyStore createInstance(Context context) {
        return new LocalKeyStore();
    }
}
