package com.alsafen.parking.model.audioburst;

import com.alsafen.parking.fetchers.AudioburstDataFetcher;
import com.alsafen.parking.orm.Xml.ML;
import com.robinlabs.utils.BaseUtils;

import java.io.Serializable;

import lombok.Getter;

/**
 * The backend's answer to a routing request: which Audioburst request serves the user's query,
 * a burst by its id, top stories (of a category) or a search.
 */
@Getter
public class ABRoute implements Serializable {

	@ML("burstId")
	protected String burstId = null;

	/** The search text, or the category of top stories. */
	@ML("query")
	protected String query = null;

	@ML("topStories")
	protected boolean topStories = false;

	/** Fetches the feed the route names straight from the Audioburst API. */
	public ABFeed2 toABFeed(AudioburstDataFetcher fetcher) {
		return !BaseUtils.isEmpty(burstId) ? fetcher.fetchABurst(burstId) : fetcher.fetchABFeed2(query, topStories, true);
	}
}
