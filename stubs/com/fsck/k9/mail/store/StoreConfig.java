// Stand-in for K-9 Mail's com.fsck.k9.mail.store.StoreConfig (not served): the account settings
// ImapStore asks.
package com.fsck.k9.mail.store;

import com.fsck.k9.mail.NetworkType;

public interface StoreConfig {

    /** whether to ask the server for COMPRESS=DEFLATE on this kind of network */
    boolean useCompression(NetworkType type);

    /** messages up to this size are loaded whole by a BODY fetch; larger ones part by part as read */
    int getMaximumAutoDownloadMessageSize();
}
