/*
 * Connects to the configured mail account's IMAP Inbox over SSL/TLS on port 993 and turns its
 * messages into app Message objects for a feed. consume re-reads the MailService from preferences
 * and, on a background AThread, _consume decodes the stored password, builds an ImapStore, probes
 * the Inbox and passes the store to a SuccessFailureBase handler. Login failures speak a prompt
 * and show a password dialog that calls consume again. getN first tries the soft-referenced Cache;
 * otherwise it goes through consume into _getN, which walks Inbox sequence numbers from the newest
 * or the oldest message and converts each one with convert and extractBodyText. _getN delivers its
 * outcome on the main UI thread and turns it into a cancel when the worker thread's abort flag is
 * set.
 */
package com.alsafen.parking.feed.mail;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.AuthType;
import com.fsck.k9.mail.AuthenticationFailedException;
import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.BodyPart;
import com.fsck.k9.mail.ConnectionSecurity;
import com.fsck.k9.mail.FetchProfile;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.NetworkType;
import com.fsck.k9.mail.filter.Base64;
import com.fsck.k9.mail.internet.BinaryTempFileBody;
import com.fsck.k9.mail.internet.MimeBodyPart;
import com.fsck.k9.mail.internet.MimeMultipart;
import com.fsck.k9.mail.internet.RawDataBody;
import com.fsck.k9.mail.oauth.OAuth2TokenProvider;
import com.fsck.k9.mail.ssl.DefaultTrustedSocketFactory;
import com.fsck.k9.mail.ssl.LocalKeyStore;
import com.fsck.k9.mail.ssl.TrustManagerFactory;
import com.fsck.k9.mail.store.StoreConfig;
import com.fsck.k9.mail.store.imap.ImapFolder;
import com.fsck.k9.mail.store.imap.ImapMessage;
import com.fsck.k9.mail.store.imap.ImapStore;
import com.fsck.k9.mail.store.imap.ImapStoreSettings;
import com.fsck.k9.mail.store.imap.NegativeImapResponseException;
import com.google.android.gms.common.api.ApiException;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.alsafen.parking.AThread;
import com.alsafen.parking.App;
import com.alsafen.parking.Launchers;
import com.alsafen.parking.Log;
import com.alsafen.parking.MainActivity;
import com.alsafen.parking.R;
import com.alsafen.parking.RunningInActivity;
import com.alsafen.parking.feed.MailFeedControllerBase;
import com.alsafen.parking.i.IGoogleSignContext;
import com.alsafen.parking.i.SuccessFailure;
import com.alsafen.parking.i.SuccessFailureBase;
import com.alsafen.parking.messaging.Addressable;
import com.alsafen.parking.messaging.Message;
import com.alsafen.parking.model.MailService;
import com.alsafen.parking.pref.PasswordPreference;
import com.alsafen.parking.pref.PrefsActivity;
import com.alsafen.parking.tts.MyTTS;
import com.alsafen.parking.utils.Utils;
import com.robinlabs.utils.BaseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.codec.QuotedPrintableInputStream;
import org.apache.james.mime4j.dom.field.DateTimeField;
import org.apache.james.mime4j.field.DefaultFieldParser;

public class MailFeedControllerK9 extends MailFeedControllerBase {
    static        final String  TAG              = MailFeedControllerK9.class.getSimpleName();
    static final String   MESSAGE_ID      = "Message-ID";
    static final int      N_PRELOAD       = 10;

    // matches the "On <date> ... wrote:" line that introduces quoted history in replies
    private static final String _pattern = "On\\s+((Mon|Tue|Wed|Thu|Fri|Sat|Sun),)?\\s+((((Jan(uary)?|Ma(r(ch)?|y)|Jul(y)?|Aug(ust)?|Oct(ober)?|Dec(ember)?)\\s+31)|((Jan(uary)?|Ma(r(ch)?|y)|Apr(il)?|Ju((ly?)|(ne?))|Aug(ust)?|Oct(ober)?|(Sep(t)?|Nov|Dec)(ember)?)\\s+(0?[1-9]|([12]\\d)|30))|(Feb(ruary)?\\s+(0?[1-9]|1\\d|2[0-8]|(29(?=,\\s+((1[6-9]|[2-9]\\d)(0[48]|[2468][048]|[13579][26])|((16|[2468][048]|[3579][26])00)))))))\\,\\s+((1[6-9]|[2-9]\\d)\\d{2}))([,]|(\\s+at))?\\s+([0-9]{1,2})[:]{1}([0-5][0-9]){1}(\\s?([aApP][mM])[,]?)?\\s+.*?(((wrote){1}(:)?)|:){1}";

    /**
     * Shared by every instance and by both store builders; the first constructor call creates it
     * with a trust manager backed by the app's local key store.
     */
    private static DefaultTrustedSocketFactory trustedSocketFactory;

    /**
     * Matches each non-empty [...] or (...) span, so "Enable IMAP (see settings page) [x]" is
     * reduced to "Enable IMAP  " before handleLoginError speaks it.
     */
    Pattern                          enableImapPattern;
	/**
	 * Fixed configuration handed to every ImapStore this class creates. The auto-download limit is
	 * 1024 * 1024 * 100 = 104,857,600 bytes.
	 */
	private     StoreConfig          storeConfig           = new StoreConfig() {
            public boolean isSubscribedFoldersOnly() { return false; }
			public boolean isRemoteSearchFullText() { return true; }
			public boolean isPushPollOnConnect() { return false; }
			public String getOutboxFolder() { return "Outbox"; }
			public String getInboxFolder() { return "Inbox"; }
			public int getIdleRefreshMinutes() { return 1; }
			public String getDraftsFolder() { return "Drafts"; }
			public int getDisplayCount() { return 100; }
            @Override
			public boolean useCompression(NetworkType type) { return false; }
			public boolean isAllowRemoteSearch() { return true; }
			@Override
			public int getMaximumAutoDownloadMessageSize() { return 1024 * 1024 * 100;	}
	};
	
	/**
	 * Replaced on every consume call. convert reads it to decide which identifier a converted
	 * message gets.
	 */
	private MailService mailService=MailService.fromPreferences();
    private Cache cache=new Cache();

    /**
     * The pattern is compiled for each instance. The socket factory and the BinaryTempFileBody
     * temp directory are set up together, only while the static factory is still null.
     */
    public MailFeedControllerK9(Context context) {
        super(context);
        enableImapPattern = Pattern.compile("\\[[^\\]]+\\]|\\([^\\)]+\\)");
        if(trustedSocketFactory==null){
            TrustManagerFactory tmf=TrustManagerFactory.createInstance(LocalKeyStore.createInstance(App.self));
            trustedSocketFactory=new DefaultTrustedSocketFactory(App.self, tmf);
            BinaryTempFileBody.setTempDirectory(App.getDataCacheDir());
        }
    }

    /**
     * Runs on the AThread started by consume. The outcome is onSuccess with a probed store,
     * onFailure on a connection-type error, or handleLoginError on rejected credentials. Any other
     * Exception, for example from password decoding or from the handler itself, is printed in the
     * outer catch, and the handler then receives none of these calls.
     */
    private void _consume (final MailService ms, final SuccessFailureBase<ImapStore,NegativeImapResponseException> storeHandler){
        try {
            final String password = PasswordPreference.getDecoded(ms.getPasswordPrefKey());
            final boolean wrongPassword = BaseUtils.isEmpty(password);
            ImapStore istore;
            boolean lfail;
            try{
                if (wrongPassword) {
                    // An empty password is sent down the same path as a server rejection, but with
                    // wrongPassword true, so the prompt says that no password is set.
                    throw new AuthenticationFailedException("");
                }
                // The host comes from the MailService, with IMAPS port 993, mandatory SSL/TLS,
                // PLAIN authentication, the mail address as user name and the decoded password.
                final ImapStoreSettings settings = new ImapStoreSettings(
                        ms.getImapServer(),
                        993,
                        ConnectionSecurity.SSL_TLS_REQUIRED,
                        AuthType.PLAIN,
                        ms.getMailAddress(),
                        password,
                        null,
                        true,
                        null
                );
                istore=new ImapStore(settings, storeConfig, trustedSocketFactory, App.self.getConnectivityManager(), null);
                ImapFolder rfolder=istore.getFolder("Inbox");
                try{
                    // The return value is ignored. The call only exercises the connection to the
                    // Inbox so that login or network errors surface here, and the folder is closed
                    // on both the failure and the success path.
                    rfolder.exists();
                }catch(Throwable e){
                    try {
                        rfolder.close();
                    } catch (Throwable e1){}
                    throw e;
                }
                rfolder.close();
                lfail=false;
            } catch (AuthenticationFailedException e){
                handleLoginError(ms, storeHandler, e, wrongPassword);
                return;
            } catch (Throwable e) {
                Log.d(TAG, "probably connection problem");
                istore=null;
                lfail=true;
            }
            if(!lfail){
                try {
                    // The handler may throw NegativeImapResponseException, which _getN rethrows.
                    // It is treated as a login error with wrongPassword false, so the user is
                    // asked for the password again.
                    storeHandler.onSuccess(istore);
                }catch(NegativeImapResponseException e){
                    handleLoginError(ms, storeHandler, e, false);
                    return;
                }
            } else {
                storeHandler.onFailure();
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Two paths. For a Gmail account whose server message mentions a "settings page" (in any
     * letter case), the message is spoken and the request is cancelled. Otherwise a password
     * prompt is spoken and a dialog is shown. On OK, consume is called again with the same
     * storeHandler, which repeats the login and the original request. On cancel, the handler's
     * onCancel is called.
     */
    private void handleLoginError(final MailService ms, final SuccessFailureBase<ImapStore,NegativeImapResponseException> storeHandler, Exception e, final boolean emptyPassword){
        String message = e.getMessage();
        // A null message is logged as an empty string.
        Log.d(TAG, BaseUtils.isEmpty(message) ? "" : message);
        // the server explains how to enable IMAP; speak it without the bracketed parts
        if (ms.isGmail() && !BaseUtils.isEmpty(message) && message.toLowerCase().contains("settings page")) {
            MyTTS.speakText(enableImapPattern.matcher(message).replaceAll(""));
            storeHandler.onCancel();
            return;
        }
        new RunningInActivity(context) {
            @Override
            public void run() {
                // Both before and after speaking, a finished or finishing activity ends the
                // request with onCancel instead of opening a dialog on it.
                Activity activity = getActivity();
                if (Utils.isDeadOrDying(activity)) {
                    storeHandler.onCancel();
                    return;
                }
                MyTTS.speakText(emptyPassword ? R.string.P_PASSWORD_NOT_SPECIFIED : R.string.P_WRONG_PASSWORD);
                if (Utils.isDeadOrDying(activity)) {
                    storeHandler.onCancel();
                    return;
                }
                PasswordPreference.showPasswordDialog(activity, ms.getPasswordPrefKey(), ms.getPasswordDialogTitle(),
                        new SuccessFailure() {
                    @Override
                    public void onCancel() {
                        Log.d(TAG, "onCancel");
                        storeHandler.onCancel();
                    }

                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "onSuccess");
                        MailFeedControllerK9.this.consume(storeHandler);
                    }
                });
            }
        };
    }

    /**
     * The sign of N picks the direction and its absolute value caps how many sequence numbers are
     * visited. When id is given, the walk starts at that message's sequence number, and exclId
     * moves the start one step past it. When fNew is set, the walk stops early at a read message.
     * NegativeImapResponseException propagates to the caller; any other error ends in onCancel or
     * onFailure on the UI thread.
     */
    private void _getN(final ImapStore store, final int N, final String id, final boolean fNew, final boolean exclId, final boolean fetchBody, final SuccessFailure<List<Message>> handler, final boolean markAsRead) throws NegativeImapResponseException{
        // The cast requires the caller to run on an AThread, as the worker started by consume
        // does. The cast is outside the try, so any other thread fails here.
        final AThread currentThread                    = (AThread)Thread.currentThread();
        try{
            currentThread.condAbort();
            final ArrayList<Message> result=new ArrayList<Message>();
            if(store!=null)
            {
                boolean done=false;
                try {
                    currentThread.condAbort();
                    ImapFolder inbox=store.getFolder("Inbox");
                    final int mode=markAsRead?ImapFolder.OPEN_MODE_RW:ImapFolder.OPEN_MODE_RO;
                    try{
                        inbox.open(mode);
                        Log.d(TAG, "f!=null");
                        int start, stop, step;
                        // With M = 50, N = 3 gives start 50, stop 1 and step -1, visiting 50, 49
                        // and 48. N = -3 gives start 1, stop 50 and step 1, visiting 1, 2 and 3. N
                        // = 0 visits nothing.
                        final boolean fFromNewest=N>0;
                        int M=inbox.getMessageCount();
                        start=fFromNewest?M:1;
                        stop=fFromNewest?1:M;
                        step=fFromNewest?-1:1;
                        final FetchProfile fetchProfile=new FetchProfile();
                        fetchProfile.add(FetchProfile.Item.ENVELOPE);
                        if(fetchBody)
                            fetchProfile.add(FetchProfile.Item.BODY);
                        // set when the lookup by id already settled the result
                        boolean finished=false;
                        // The id is resolved to a UID and then to a sequence number. An unknown id
                        // finishes with an empty list, which is still delivered through the
                        // success path.
                        if(id!=null){
                            String uidS=inbox.getUidFromMessageId(id);
                            if(BaseUtils.isEmpty(uidS)){
                                finished=true;
                            }else{
                                start=inbox.getSeqNumberFromUid(uidS);
                                // For example, an anchor at sequence 20 with N = 5 and newest
                                // first gives start 19, so messages 19 down to 15 are visited.
                                if(exclId){
                                    if(fFromNewest){
                                        start--;
                                    }else
                                        start++;
                                }else{
                                    // A single included anchor is fetched directly by UID,
                                    // skipping the loop. This is the only path that sets the SEEN
                                    // flag, and only when the flag is not set already.
                                    if(N==1){
                                        ImapMessage lm=inbox.getMessage(uidS);
                                        List<ImapMessage> mml=Collections.singletonList(lm);
                                        inbox.fetch(mml, fetchProfile, null);
                                        if(mml.get(0)!=lm)
                                            System.out.println("Karaul");
                                        result.add(convert(lm,fetchBody));
                                        if(markAsRead)
                                        {
                                            Flag   flag=Flag.SEEN;
                                            if (!lm.isSet(flag))
                                                lm.setFlag(flag, true);
                                        }
                                        finished=true;
                                    }
                                }
                            }
                        }
                        // A start outside 1..M skips the loop and leaves the result empty. With
                        // exclId, this happens when the anchor is the last message in the walk
                        // direction, giving a start of 0 or M+1.
                        if(!finished&&start>0&&start<=M) {
                            int cnt=0;
                            boolean unreadFound=false;
                            int i;
                            for(i=start;fFromNewest?i>=stop:i<=stop;i+=step){
                                currentThread.condAbort();
                                cnt++;
                                // cnt also counts sequence numbers that return no message, so at
                                // most |N| positions are examined, not |N| messages returned.
                                if(cnt>Math.abs(N))
                                    break;
                                final List<ImapMessage> mml = inbox.getMessages(i, i, new Date(0), null);
                                if(BaseUtils.isEmpty(mml)) continue;
                                currentThread.condAbort();
                                final ImapMessage lm=mml.get(0);
                                inbox.fetch(mml, fetchProfile, null);
                                boolean isRead=lm.isSet(Flag.SEEN);
                                // Only the first visited message decides whether the fNew stop
                                // applies. With flags unread, unread, read, unread and N = 10, the
                                // result holds the first two messages. If the first message is
                                // read, fNew has no effect.
                                if(cnt==1){
                                    unreadFound=!isRead;
                                }
                                if(fNew&&unreadFound&&cnt>1&&isRead)
                                    break;
                                currentThread.condAbort();
                                result.add(convert(lm,fetchBody));
                            }
                        }
                    } catch (Throwable e) {
                        try {
                            inbox.close();
                        } catch (Throwable e1){}
                        throw e;
                    }
                    done=true;
                    inbox.close();
                } catch(Throwable t){
                    // a failure while closing the folder does not spoil the result
                    if(!done)
                        throw t;
                }
                // Even after a successful fetch, notifyResult reports onCancel if the thread was
                // aborted in the meantime.
                Utils.runInMainUiThread(new Runnable(){
                    public void run() {
                        notifyResult(true, currentThread, handler, result);
                    }
                });
                return;
            }
        }
        catch(NegativeImapResponseException e){
            // Rethrown untouched so that _consume's catch around storeHandler.onSuccess treats it
            // as a login error.
            throw e;
        } catch(Throwable t){
            t.printStackTrace();
        }
        // Reached when the store is null or when any other error was caught. The thread's abort
        // flag then chooses onCancel over onFailure.
        Utils.runInMainUiThread(new Runnable(){
            @Override
            public void run(){
                if(currentThread.fAbort){
                    handler.onCancel();
                }else
                    handler.onFailure();
            }
        });
    }

    /**
     * Builds a type-1 Message from the envelope: subject, sent date, received date, id, read flag
     * and first sender. A body is added when one can be extracted.
     */
    private Message convert(ImapMessage source, boolean withBody) throws MessagingException, IOException {
        final Message result = new Message();
        result.setType(1);

        result.setSubject(source.getSubject());
        result.setSent(source.getSentDate());

        String received = source.getFirstHeader("Received");
        if (!BaseUtils.isEmpty(received)) {
            // The date follows the last ';' of the first Received header, as in "from a by b;
            // <timestamp>". It is prefixed with "Date:" so the mime4j field parser treats it as a
            // date header. A parse error only leaves the received date unset.
            int i = received.lastIndexOf(';');
            if (i >= 0) {
                received = received.substring(i + 1);
                received = "Date: " + received;

                try {
                    DateTimeField f = (DateTimeField) DefaultFieldParser.parse(received);
                    if (f != null){
                        result.setReceived(f.getDate());
                    }
                } catch (MimeException e) {
                    e.printStackTrace();
                }
            }
        }


        // The RFC Message-ID header is used when the service supports search by id; otherwise the
        // IMAP UID is used.
        result.setId(mailService.isSuppportsSearchById()?getId(source):source.getUid());
        Log.d(TAG, "id=" + result.getId());
        
        result.setRead(source.isSet(Flag.SEEN));

        // Only the first From address becomes the sender. With no From addresses, the sender stays
        // unset.
        final Address[] sa = source.getFrom();
        if (!BaseUtils.isEmpty(sa)) {
            result.setSender(Addressable.fromEmail(sa[0]));
        }

        // The body is also extracted when the subject is empty, even if withBody is false.
        // filterMsgHistory then cuts the quoted reply history from the text.
        if(withBody || BaseUtils.isEmpty(result.getSubject())){
            BodyText bt = extractBodyText(source.getBody(), source.getContentType());
            if (bt != null) {
                result
                    .setBody(filterMsgHistory(bt.getText()))
                    .setBodyMimeType(bt.getMimeType())
                    .setBodyEncoding(bt.getEncoding());
            }
        }

        return result;
    }

    /**
     * Returns the first text found, or null for a null body, a multipart with no text part, or a
     * non-text leaf. Multipart bodies are searched recursively. Leaf bodies are decoded into a
     * String.
     */
    static BodyText extractBodyText (final Body body, final String topPartMimeType) throws MessagingException, IOException {
        if (null != body) {
            if (body instanceof MimeMultipart) {
                MimeMultipart multipart = (MimeMultipart) body;
                for (int i = 0; i < multipart.getCount(); ++i) {
                    MimeBodyPart bp = (MimeBodyPart) multipart.getBodyPart(i);
                    String partMimeType = bp.getContentType().toLowerCase();
                    if (partMimeType.startsWith("text/html")) {
                        BodyText r = extractBodyText(bp.getBody(), partMimeType);
                        if (r != null)
                            return r;
                    }
                }
                // The second pass takes any part in order. For example, a multipart/mixed whose
                // HTML sits in a nested multipart/alternative has no top-level text/html part, so
                // this pass recurses into the nested one, which then prefers its own HTML.
                for (int i = 0; i < multipart.getCount(); ++i) {
                    BodyPart part= multipart.getBodyPart(i);
                    if(part==null) continue;
                    BodyText r = extractBodyText(((MimeBodyPart)part).getBody(), ((MimeBodyPart)part).getContentType());
                    if (r != null)
                        return r;
                }
            } else {
                String mimeType = topPartMimeType.toLowerCase();
                boolean isPlainText = mimeType.startsWith("text/");
                boolean isHtml = mimeType.startsWith("text/html");
                if (isPlainText || isHtml) {

                    final InputStream input=body.getInputStream();
                    final String encName = extractCharset(mimeType);
                    String encoding=null;
                    // Only a RawDataBody reports its transfer encoding here. Other bodies are read
                    // exactly as their stream yields them.
                    if(body instanceof RawDataBody)
                        encoding=((RawDataBody)body).getEncoding();
                    InputStream decodedInput=input;
                    if("quoted-printable".equals(encoding))
                        decodedInput=new QuotedPrintableInputStream(input);
                    String databody=null;
                    if(decodedInput!=null) {
                        databody = BaseUtils.toString(Utils.getTextFromStream(decodedInput, encName));
                    }
                    // Base64 is decoded on the already charset-decoded string, after reading.
                    // Quoted-printable is decoded while the stream is read, and any other transfer
                    // encoding leaves the text as read.
                    if(!BaseUtils.isEmpty(encoding)){
                        switch(encoding){
                            case "base64":
                                databody= Base64.decode(databody);
                        }
                    }
                    // The encoding is labelled "UTF-8" whatever the source charset was, because
                    // the text is now held as a Java String.
                    return new BodyText().setText(databody).setMimeType(extractMimeType(mimeType)).setEncoding("UTF-8");
                }
            }
        }
        return null;
    }

     private static final Pattern filterHistoryPattern = Pattern.compile(_pattern, Pattern.CASE_INSENSITIVE);

     /**
      * Keeps only the text before the first "On ... wrote:" line. For example, "Thanks\nOn Mon,
      * <date> at <time> X wrote:\n> old" keeps "Thanks\n". Text with no match is returned whole,
      * empty input is returned unchanged, and null is returned when the split yields no pieces.
      */
     private static CharSequence filterMsgHistory(final CharSequence msg) {
         if (BaseUtils.isEmpty(msg))
             return msg;
         String[] parts = filterHistoryPattern.split(msg);
         if (!BaseUtils.isEmpty(parts))
             return msg.subSequence(0, parts[0].length());
         return null;
     }
     
     private static String getId(ImapMessage message){
    	 return message.getMessageId();
     }

    /**
     * Opens the "messages" group of PrefsActivity as a nested activity and then cancels the
     * pending request, so the caller does not wait for a store.
     */
    private void openGroupSettings(SuccessFailureBase storeHandler, boolean fSpoken){
        Intent intent = new Intent("ACTION_OPEN_GROUP");
        intent.setClass(App.self, PrefsActivity.class);
        intent.putExtra("EXTRA_GROUP_ID", "messages");
        Launchers.startNestedActivity(getContext(), intent);
        storeHandler.onCancel();
    }

    /**
     * Tries XOAUTH2 login with a token that is already obtained. Returns true after the store has
     * been passed to storeHandler and the folder closed, null when the server rejects the token,
     * and false on any other error. An abort is rethrown. An exception thrown by
     * storeHandler.onSuccess also closes the folder and counts as a failure.
     */
    private Boolean checkOAuthLogin(final MailService ms, final SuccessFailureBase storeHandler, final String token) throws AThread.AbortedException {
        final AThread currentThread=(AThread)Thread.currentThread();
        currentThread.condAbort();
        final ImapStoreSettings settings = new ImapStoreSettings(
                ms.getImapServer(),
                993,
                ConnectionSecurity.SSL_TLS_REQUIRED,
                AuthType.XOAUTH2,
                ms.getMailAddress(),
                null,
                null,
                true,
                null
        );
        currentThread.condAbort();
        // The provider returns the same fixed token for every account and request, and
        // invalidating a token has no effect.
        ImapStore istore=new ImapStore(settings, storeConfig, trustedSocketFactory, App.self.getConnectivityManager(), new OAuth2TokenProvider() {
            public List<String> getAccounts() { return null; }

            public void authorizeApi(String s, Activity activity, OAuth2TokenProviderAuthCallback oAuth2TokenProviderAuthCallback) {
                System.out.println("YYYYYYYYYYYYYY");
            }

            @Override
            public String getToken(String s, long l) throws AuthenticationFailedException {
                return token;
            }

            @Override
            public void invalidateToken(String s) {
            }
        });
        currentThread.condAbort();
        try {
            ImapFolder rfolder=istore.getFolder("Inbox");
            try{
                currentThread.condAbort();
                rfolder.exists();
                currentThread.condAbort();
                storeHandler.onSuccess(istore);
            }catch(Throwable e){
                try {
                    rfolder.close();
                } catch (Throwable e1){}
                throw e;
            }
            rfolder.close();
            return true;
        }catch(AuthenticationFailedException e){
            Log.d(TAG, "OAuth:AuthenticationFailedException", e);
            return null;
        }catch(AThread.AbortedException e){
            throw e;
        }catch(Throwable e) {
            App.self.writeIntoDebugFile("K9:t");
            e.printStackTrace();
        }
        return false;
    }

    private static void openUrlOnActivity(final String authURL, MainActivity ma){
        ma.openUrl(authURL);
    }

    /**
     * On a new AThread that uses the context's aborter, ends the request from a sign-in result. It
     * calls onFailure when there is no account and the exception's status code is 12500, calls
     * onCancel in every other non-null case, and does nothing when data is null.
     */
    private void handleSignIn(final SuccessFailureBase storeHandler, final GoogleAuthorizationCodeFlow flow, final Account account, final AThread.IFunction doWithAccessToken, IGoogleSignContext.GoogleSignInResult data){
        new AThread(){
            @Override
            public void run() {
                setAborter(getContext());
                final IGoogleSignContext.GoogleSignInResult gsres=data;
                if (gsres != null) {
                    if (gsres.getAccount() == null) {
                        final ApiException exc = gsres.getException();
                        if (exc != null && exc.getStatusCode() == 12500) {
                            storeHandler.onFailure();
                            return;
                        }
                    } else {
                        try {
                            throw null;
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    storeHandler.onCancel();
                }
            }
        }.start();
    }

    /**
     * Calls onSuccess only when done_ is true and the thread was not aborted; otherwise it calls
     * onCancel.
     */
    private static void notifyResult(final boolean done_, final AThread currentThread, final SuccessFailure<List<Message>> handler, final ArrayList<Message> result) {
        if(done_&&!currentThread.fAbort)
            handler.onSuccess(result);
        else
            handler.onCancel();
    }

    /**
     * With no mail service configured, a configuration prompt is spoken and its callback opens the
     * settings group, which cancels the handler. Otherwise the login runs on a new AThread whose
     * aborter comes from the context.
     */
    public void consume(final SuccessFailureBase<ImapStore,NegativeImapResponseException> storeHandler){
		if((mailService=MailService.fromPreferences())==null){
			MyTTS.wrap(R.string.P_RQ_EmailConfiguration, fSpoken -> openGroupSettings(storeHandler, fSpoken)).speak();
			return;
		}
		new AThread(){
            @Override
            public void run() {
                this.setAborter(getContext());
                _consume(mailService, storeHandler);
            }
        }.start();
    }

    /**
     * The same request as the full overload, with messages left unmarked.
     */
    @Override
    public void getN(int N, String id, boolean fNew, boolean includeId, boolean fetchBody, SuccessFailure<List<Message>> handler){
        getN(N, id, fNew, includeId, fetchBody, handler, false);
    }
    @Override
    public boolean markAsRead(String msgId){
        return super.markAsRead(msgId);
    }
    /**
     * A cache hit calls the handler at once on the caller's thread. A miss speaks a progress
     * phrase and goes through consume. Failure and cancel are moved to the UI thread, while
     * onSuccess runs on consume's worker thread and calls _getN there.
     */
    @Override
    public void getN(final int N, final String id, final boolean fNew, final boolean includeId, final boolean fetchBody, final SuccessFailure<List<Message>> handler, final boolean markAsRead){
        List<Message> lm=null;
        // The cache is used only for anchored requests that need no body and no flag change.
        final boolean useCache=id!=null&&!fetchBody&&!markAsRead;
        if(useCache){
            lm=cache.get(N, id, fNew, includeId);
            if(!BaseUtils.isEmpty(lm)){
                handler.onSuccess(lm);
                return;
            }
        }
        MyTTS.speakText(R.string.P_COMMUNICATION_WMS);
        consume(new SuccessFailureBase<ImapStore,NegativeImapResponseException>() {
            public void onFailure() {
                Utils.runInMainUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.onFailure();
                    }
                });
            }

            @Override
            public void onCancel() {
                Utils.runInMainUiThread(new Runnable(){

                    public void run() {
                        handler.onCancel();
                    }

                });
            }

            @Override
            public void onSuccess(final ImapStore store) throws NegativeImapResponseException {
                SuccessFailure<List<Message>> onAdvanced = new SuccessFailure<List<Message>>() {
                    public void onCancel() {
                        handler.onCancel();
                    }
                    public void onFailure() {
                        handler.onFailure();
                    }
                    public void onSuccess(List<Message> result) {
                        handler.onSuccess(result);
                    }
                };
                // useCache already implies that fetchBody and markAsRead are false, so this branch
                // differs from the other only in passing fNew as false and in routing the result
                // through onAdvanced.
                if(useCache&&fAdvance){
                    _getN(store, N, id, false, includeId, false, onAdvanced, false);
                } else {
                   _getN(store, N, id, fNew, includeId, fetchBody, handler, markAsRead);
                }
            }
        });
    }
    
    /**
     * Holds one message list through a SoftReference, so the garbage collector may drop it under
     * memory pressure, after which get returns null.
     */
    static class Cache{
        SoftReference<List<Message>> cache=null;
        /**
         * Finds the message whose id equals id and returns the window of |n| entries that starts
         * there. It returns null when the id is absent, the list was collected, or the window does
         * not fit inside the list; the caller then falls back to the server.
         */
        synchronized public List<Message> get(int n, String id, boolean fNew, boolean excludeId){
            if(id!=null&&cache!=null) {
                List<Message> result = null;
                List<Message> cached = cache.get();
                if (cached != null) {
                    Message idm = null;
                    int i, iIdm = 0;
                    for (i = 0; i < cached.size(); i++) {
                        Message m = cached.get(i);
                        if (id.equals(m.getId())) {
                            idm = m;
                            iIdm = i;
                            break;
                        }
                    }
                    if (idm != null) {
                        boolean fFromNewest = n > 0;
                        // For a list of 10 with the id at index 3, n = 4 gives indices 3 to 6, or
                        // 4 to 7 with excludeId. n = -2 gives start 3 and stop 3 - 2 + 1 = 2,
                        // walking indices 3 and 2.
                        int start = excludeId ? (fFromNewest ? iIdm + 1 : iIdm - 1) : iIdm, stop = fFromNewest ? start + n - 1 : start + n + 1, step = fFromNewest ? 1 : -1;
                        if (Math.min(start, stop) >= 0 && Math.max(start, stop) < cached.size()) {
                            // A window that covers the whole list returns the cached list itself
                            // rather than a copy.
                            if (fFromNewest && start == 0 && stop == cached.size() - 1) {
                                result = cached;
                            } else {
                                ArrayList<Message> list = new ArrayList<Message>(Math.abs(n));
                                if (fFromNewest) {
                                    for (i = start; i <= stop; i++)
                                        list.add(cached.get(i));
                                } else {
                                    for (i = start; i >= stop; i--)
                                        list.add(cached.get(i));
                                }
                                result = list;
                            }
                        }
                    }
                }
                return result;
            }
            return null;
        }
        /**
         * Replaces the whole cached list; there is no merging with earlier entries.
         */
        synchronized public void put(List<Message> lm){
            cache=new SoftReference(lm);
        }
    }

    /**
     * Holds the decoded text, its MIME type and its encoding label. The setters return this, so
     * extractBodyText can chain them. equals and hashCode compare all three fields, and a null
     * field counts as equal only to null.
     */
    static class BodyText {
        public BodyText(){
            super();
            text = null;
            mimeType = null;
            encoding = null;
        }
        protected    String       text, mimeType, encoding;

        public String getEncoding() {
            return encoding;
        }

        public BodyText setEncoding(String encoding) {
            this.encoding = encoding;
            return this;
        }

        public String getMimeType() {
            return mimeType;
        }

        public BodyText setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public String getText() {
            return text;
        }

        public BodyText setText(String text) {
            this.text = text;
            return this;
        }

        @Override
        public String toString() {
            return "MailFeedControllerK9.BodyText(text=" + this.getText() + ", mimeType=" + this.getMimeType() + ", encoding=" + this.getEncoding() + ")";
        }

        @Override 
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof MailFeedControllerK9.BodyText)) return false;
            MailFeedControllerK9.BodyText other = (MailFeedControllerK9.BodyText) o;
            // Both sides must accept each other, which keeps equality symmetric with subclasses
            // that override canEqual.
            if (!other.canEqual(this)) return false;
            if (this.getText() == null ? other.getText() != null : !this.getText().equals(other.getText())) return false;
            if (this.getMimeType() == null ? other.getMimeType() != null : !this.getMimeType().equals(other.getMimeType())) return false;
            if (this.getEncoding() == null ? other.getEncoding() != null : !this.getEncoding().equals(other.getEncoding())) return false;
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof MailFeedControllerK9.BodyText;
        }

        @Override 
        public int hashCode() {
            // Each null field contributes 43, so a BodyText with all fields null hashes to
            // ((1*59+43)*59+43)*59+43 = 357642.
            final int PRIME = 59;
            int result = 1;
            final Object $text = this.getText();
            result = result * PRIME + ($text == null ? 43 : $text.hashCode());
            final Object $mimeType = this.getMimeType();
            result = result * PRIME + ($mimeType == null ? 43 : $mimeType.hashCode());
            final Object $encoding = this.getEncoding();
            result = result * PRIME + ($encoding == null ? 43 : $encoding.hashCode());
            return result;
        }
    }

}
