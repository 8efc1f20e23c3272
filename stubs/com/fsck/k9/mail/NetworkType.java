// Stand-in for K-9 Mail's com.fsck.k9.mail.NetworkType (not served): the kind of the active network,
// asked of StoreConfig.useCompression.
package com.fsck.k9.mail;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public enum NetworkType {
    WIFI, MOBILE, OTHER;

    public static NetworkType fromConnectivityManager(ConnectivityManager cm) {
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null)
            return OTHER;
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return MOBILE;
            default:
                return OTHER;
        }
    }
}
