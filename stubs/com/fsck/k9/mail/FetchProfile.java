// Stand-in for K-9 Mail's com.fsck.k9.mail.FetchProfile (not served): what ImapFolder.fetch loads.
package com.fsck.k9.mail;

import java.util.ArrayList;

public class FetchProfile extends ArrayList<FetchProfile.Item> {

    public enum Item {
        /** flags, UID, size and all headers */
        ENVELOPE,
        /** the whole message, for messages up to StoreConfig.getMaximumAutoDownloadMessageSize() */
        BODY
    }
}
