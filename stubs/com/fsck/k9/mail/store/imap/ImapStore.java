// Stand-in for K-9 Mail's com.fsck.k9.mail.store.imap.ImapStore (not served): an IMAPS account,
// served by angus-mail. Each ImapFolder logs in on its own connection and closes it with the folder.
package com.fsck.k9.mail.store.imap;

import android.net.ConnectivityManager;

import com.fsck.k9.mail.AuthType;
import com.fsck.k9.mail.AuthenticationFailedException;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.NetworkType;
import com.fsck.k9.mail.oauth.OAuth2TokenProvider;
import com.fsck.k9.mail.ssl.DefaultTrustedSocketFactory;
import com.fsck.k9.mail.store.StoreConfig;

import jakarta.mail.Session;
import jakarta.mail.Store;

import java.util.Properties;

public class ImapStore {
    static final long TOKEN_TIMEOUT_MILLIS = 30000;

    final StoreConfig storeConfig;
    private final ImapStoreSettings settings;
    private final OAuth2TokenProvider oauthTokenProvider;
    private final Session session;

    public ImapStore(ImapStoreSettings settings, StoreConfig storeConfig, DefaultTrustedSocketFactory socketFactory,
                     ConnectivityManager connectivityManager, OAuth2TokenProvider oauthTokenProvider) {
        this.settings = settings;
        this.storeConfig = storeConfig;
        this.oauthTokenProvider = oauthTokenProvider;
        Properties props = new Properties();
        props.put("mail.imaps.ssl.socketFactory", socketFactory.getSocketFactory());
        // reading a body leaves the message unseen; only setFlag(SEEN) marks it
        props.put("mail.imaps.peek", "true");
        props.put("mail.imaps.compress.enable",
                String.valueOf(storeConfig.useCompression(NetworkType.fromConnectivityManager(connectivityManager))));
        if (settings.authType == AuthType.XOAUTH2)
            props.put("mail.imaps.auth.mechanisms", "XOAUTH2");
        session = Session.getInstance(props);
    }

    /**
     * Each call gives a new ImapFolder with its own connection, unlike K-9 Mail, which caches
     * folders by name and hands back the same instance.
     */
    public ImapFolder getFolder(String name) {
        return new ImapFolder(this, name);
    }

    /** a new connection, logged in */
    Store connect() throws MessagingException {
        final String password = settings.authType == AuthType.XOAUTH2
                ? oauthTokenProvider.getToken(settings.username, TOKEN_TIMEOUT_MILLIS) : settings.password;
        final Store store = MessagingException.call(() -> session.getStore("imaps"));
        try {
            MessagingException.call(() -> {
                store.connect(settings.host, settings.port, settings.username, password);
                return null;
            });
        } catch (AuthenticationFailedException e) {
            if (settings.authType == AuthType.XOAUTH2)
                oauthTokenProvider.invalidateToken(settings.username);
            throw e;
        }
        return store;
    }
}
