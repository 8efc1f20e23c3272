package com.alsafen.parking.model.audioburst;

import com.alsafen.parking.orm.Xml.ML;
import com.robinlabs.utils.BaseUtils;

import java.io.Serializable;

import lombok.Getter;

/**
 * A feed of bursts, as the Audioburst API and the app's backend answer a query. The categories
 * come as {"categories": {"category": [...]}}, so that they bind as one ABCategories.
 */
@Getter
public class ABFeed2 implements Serializable {

	@ML("bursts")
	protected Burst[] bursts = null;

	/** The query as asked. */
	@ML("query")
	protected String query = null;

	/** The query the server answered, after its rewriting. */
	@ML("actualQuery")
	protected String actualQuery = null;

	@ML("queryID")
	protected Long queryID = null;

	@ML("categories")
	protected ABCategories categories = null;

	/** The session state the backend sends with a staged feed. */
	@ML("staging")
	protected ABStaging staging = null;

	@ML("onboardingFeed")
	protected boolean onboardingFeed = false;

	@ML("abOfferPopularTags")
	protected boolean abOfferPopularTags = false;

	@ML("personalizedPreferencePlaylist")
	protected boolean personalizedPreferencePlaylist = false;

	/** True for null or a feed without bursts. */
	public static boolean isEmpty(ABFeed2 feed) {
		return feed == null || BaseUtils.isEmpty(feed.bursts);
	}

	public boolean hasCategotyList() {
		return !ABCategories.isEmpty(categories);
	}

	public boolean isStagingFeed() {
		return staging != null;
	}

	public String getFirstBurstCategory() {
		return BaseUtils.isEmpty(bursts) ? null : bursts[0].getCategory();
	}
}
