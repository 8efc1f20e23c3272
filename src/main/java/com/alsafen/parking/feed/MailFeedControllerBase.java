package com.alsafen.parking.feed;

import android.content.Context;
import android.text.Html;

import com.alsafen.parking.App;
import com.alsafen.parking.R;
import com.alsafen.parking.i.SuccessFailure;
import com.alsafen.parking.messaging.Message;
import com.alsafen.parking.tts.MyTTS;
import com.robinlabs.utils.BaseUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The mail feed: reads the inbox to the user one message at a time, newest first, going on from
 * the message read last. The mail itself comes through getN.
 */
public abstract class MailFeedControllerBase implements IFeed {

    private static final Pattern CHARSET = Pattern.compile(";\\s*charset\\s*=\\s*\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

    protected Context context;

    /** Lookups by id may be answered from the cache and read ahead. */
    protected boolean fAdvance;

    /** The id of the message read last. */
    protected String currentId;

    public MailFeedControllerBase(Context context) {
        this.context = context;
    }

    /**
     * Up to |N| messages from id (newest first for a positive N, oldest first for a negative one),
     * or from the newest or oldest without an id; includeId steps over the message of the id. With
     * fNew, reading stops at the first message already read.
     */
    public abstract void getN(int N, String id, boolean fNew, boolean includeId, boolean fetchBody, SuccessFailure<List<Message>> handler);

    /** The same; with markAsRead, the message of the id read alone (N == 1) is marked SEEN. */
    public abstract void getN(int N, String id, boolean fNew, boolean includeId, boolean fetchBody, SuccessFailure<List<Message>> handler, boolean markAsRead);

    /** Marks the message SEEN on the server; false without an id. */
    public boolean markAsRead(String msgId) {
        if (msgId == null)
            return false;
        getN(1, msgId, false, false, false, new SuccessFailure<List<Message>>() {}, true);
        return true;
    }

    /** The charset parameter of a content type, or null. */
    public static String extractCharset(String mimeType) {
        Matcher m = CHARSET.matcher(mimeType);
        return m.find() ? m.group(1) : null;
    }

    /** The content type without its parameters. */
    public static String extractMimeType(String mimeType) {
        int i = mimeType.indexOf(';');
        return (i < 0 ? mimeType : mimeType.substring(0, i)).trim();
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public boolean bindConext(Context context) {
        this.context = context;
        return true;
    }

    /** The next older message. */
    @Override
    public void readNext() {
        read(1, currentId != null);
    }

    /** The next newer message. */
    @Override
    public void readPrevious() {
        read(-1, currentId != null);
    }

    @Override
    public void readAgain() {
        read(1, false);
    }

    @Override
    public void readDetailed() {
        readAgain();
    }

    @Override
    public void coutinueReading() {
        readNext();
    }

    private void read(int N, boolean stepOver) {
        getN(N, currentId, false, stepOver, true, new SuccessFailure<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                if (BaseUtils.isEmpty(messages)) {
                    MyTTS.speakText(R.string.P_NO_MORE_MESSAGES);
                    return;
                }
                Message m = messages.get(0);
                currentId = m.getId();
                MyTTS.speakText(say(m));
            }

            @Override
            public void onFailure() {
                MyTTS.speakText(R.string.P_MAIL_FAILED);
            }
        });
    }

    /** The sender, the subject and the text of the message. */
    private static String say(Message m) {
        CharSequence body = m.getBody();
        if (body != null && "text/html".equals(m.getBodyMimeType()))
            body = Html.fromHtml(body.toString(), Html.FROM_HTML_MODE_COMPACT);
        return App.self.getString(R.string.P_MAIL_MESSAGE, m.getSender() == null ? "" : m.getSender().getDisplayName(),
                BaseUtils.isEmpty(m.getSubject()) ? "" : m.getSubject(), body == null ? "" : body.toString().trim());
    }
}
