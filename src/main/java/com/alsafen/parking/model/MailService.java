package com.alsafen.parking.model;

import com.alsafen.parking.App;
import com.alsafen.parking.R;
import com.robinlabs.utils.BaseUtils;

import lombok.Data;
import lombok.experimental.Accessors;

/** The user's mail account, as set in the "messages" group of the preferences. */
@Data
@Accessors(chain = true)
public class MailService {

    public static final String PREF_ADDRESS = "mailAddress", PREF_IMAP_SERVER = "mailImapServer", PREF_PASSWORD = "mailPassword";

    protected String mailAddress, imapServer, passwordPrefKey = PREF_PASSWORD;

    /** Every IMAP4rev1 server finds a message by its Message-ID header (SEARCH HEADER). */
    protected boolean suppportsSearchById = true;

    /** The account set in the preferences, or null when its address or IMAP server is missing. */
    public static MailService fromPreferences() {
        String address = App.self.getStringPref(PREF_ADDRESS), server = App.self.getStringPref(PREF_IMAP_SERVER);
        if (BaseUtils.isEmpty(address) || BaseUtils.isEmpty(server))
            return null;
        return new MailService().setMailAddress(address.trim()).setImapServer(server.trim());
    }

    public boolean isGmail() {
        return imapServer.toLowerCase().endsWith("gmail.com");
    }

    public String getPasswordDialogTitle() {
        return App.self.getString(R.string.mail_password_title, mailAddress);
    }
}
