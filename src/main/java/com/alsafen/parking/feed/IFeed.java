package com.alsafen.parking.feed;

import android.content.Context;

/**
 * A feed the user listens to and moves through by voice.
 */
public interface IFeed {

	Context getContext();

	boolean bindConext(Context ctx);

	void coutinueReading();

	void readNext();

	void readPrevious();

	void readAgain();

	/** The fuller version of the current item. */
	void readDetailed();
}
