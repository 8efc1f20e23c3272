// Stand-in for K-9 Mail's com.fsck.k9.mail.Flag (not served): a message flag, as angus-mail names it.
package com.fsck.k9.mail;

import jakarta.mail.Flags;

public enum Flag {
    SEEN(Flags.Flag.SEEN);

    public final Flags.Flag flag;

    Flag(Flags.Flag flag) {
        this.flag = flag;
    }
}
