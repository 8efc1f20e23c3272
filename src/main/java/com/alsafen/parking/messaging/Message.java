package com.alsafen.parking.messaging;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

/** A message read to the user: who sent it, when, its subject and its text. */
@Data
@Accessors(chain = true)
public class Message {

    /** The kind of message: 1 for mail. */
    protected int type;

    /** The id the feed finds it again by. */
    protected String id;

    protected Addressable sender;

    protected String subject;

    protected Date sent, received;

    protected boolean read;

    protected CharSequence body;

    protected String bodyMimeType, bodyEncoding;
}
