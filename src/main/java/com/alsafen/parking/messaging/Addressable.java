package com.alsafen.parking.messaging;

import com.robinlabs.utils.BaseUtils;

import lombok.Data;
import lombok.experimental.Accessors;

/** Whom a message is from: a name and an address. */
@Data
@Accessors(chain = true)
public class Addressable {

    protected String name;

    protected String address;

    public static Addressable fromEmail(com.fsck.k9.mail.Address email) {
        return new Addressable().setName(email.getPersonal()).setAddress(email.getAddress());
    }

    /** The name, or the address when there is none. */
    public String getDisplayName() {
        return BaseUtils.isEmpty(name) ? address : name;
    }
}
