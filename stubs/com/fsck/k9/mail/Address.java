// Stand-in for K-9 Mail's com.fsck.k9.mail.Address (not served): a sender's mail address and name.
package com.fsck.k9.mail;

import jakarta.mail.internet.InternetAddress;

public class Address {
    private final String address, personal;

    public Address(jakarta.mail.Address a) {
        address = a instanceof InternetAddress ? ((InternetAddress) a).getAddress() : a.toString();
        personal = a instanceof InternetAddress ? ((InternetAddress) a).getPersonal() : null;
    }

    public String getAddress() {
        return address;
    }

    /** the display name, or null */
    public String getPersonal() {
        return personal;
    }
}
