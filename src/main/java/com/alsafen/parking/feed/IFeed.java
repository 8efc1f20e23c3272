package com.alsafen.parking.feed;

import android.content.Context;

/** Something the user has read to them item by item: news, mail. */
public interface IFeed {

    Context getContext();

    /** Binds the feed to the context it shows in; true when it took it. */
    boolean bindConext(Context context);

    void readNext();

    void readPrevious();

    void readAgain();

    void readDetailed();

    void coutinueReading();
}
