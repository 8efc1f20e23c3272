package com.alsafen.parking;

import com.alsafen.parking.fetchers.AudioburstDataFetcher;
import com.alsafen.parking.fetchers.Fetcher;
import com.alsafen.parking.model.hereCom.PlaceDetailsResponse;
import com.alsafen.parking.orm.Json;
import com.alsafen.parking.orm.Xml;
import com.alsafen.parking.utils.Utils;
import com.robinlabs.utils.BaseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Works out an answer to what the user said, fetching from the outside services on the way; it can
 * be aborted, which ends the reads it has open.
 */
public class UnderstandingProcessorBase extends Fetcher<Object> implements BaseUtils.IAborted, AudioburstDataFetcher {

	private static final String TAG = "UnderstandingProcessor";

	private volatile boolean aborted = false;

	private final List<Runnable> onAbortHandlers = new CopyOnWriteArrayList<>();

	/** The last onboarding query this processor asked the news backend. */
	private String lastOnboardingQuery;

	@Override
	public Object setLastOnboardingQuery(String query) {
		lastOnboardingQuery = query;
		return this;
	}

	@Override
	public boolean isAborted() {
		return aborted;
	}

	/** The handler runs on abort, e.g. to close a stream being read. */
	public void addOnAbortHandlers(Runnable handler) {
		onAbortHandlers.add(handler);
	}

	public void abort() {
		aborted = true;
		for (Runnable r : onAbortHandlers)
			Utils.xSafe(r::run);
	}

	/** The details of a place found by the place search, from its href; null on failure. */
	public PlaceDetailsResponse hereComPoiDetails(URL href) {
		try (InputStream in = invokeRequest(href, null, null, null)) {
			return in == null ? null : Xml.setPropertiesFrom(Json.convertToDom(Utils.getTextFromStream(in, this)), PlaceDetailsResponse.class);
		} catch (IOException e) {
			exactNcePlace(TAG + "#hereComPoiDetails", e);
			_handleNce();
			return null;
		}
	}
}
