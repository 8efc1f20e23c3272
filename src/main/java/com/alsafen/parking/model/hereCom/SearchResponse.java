/*
 * Holds a parsed here.com place search reply, with its search context and result items, and turns
 * the items into Poi objects wrapped in a PoiReply. The fields are filled by the Xml.ML mapping
 * from the keys named in the annotations. Each Poi starts out with its item's title, point,
 * vicinity, hours and tags. It keeps the item so that fullfillDetails can later fetch place
 * details through the processor it is given, and then reverse geocode the point if the address
 * still lacks a leading house number. Both lookups record success, so repeated calls skip finished
 * work and retry lookups that returned nothing.
 */
package com.alsafen.parking.model.hereCom;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;

import com.alsafen.parking.App;
import com.alsafen.parking.GeoItemsOverlay;
import com.alsafen.parking.UnderstandingProcessorBase;
import com.alsafen.parking.geo.OsmGeocoder;
import com.alsafen.parking.model.Poi;
import com.alsafen.parking.model.PoiLikeGeoSpannable;
import com.alsafen.parking.model.PoiReply;
import com.alsafen.parking.model.osm.ReverseGeocode;
import com.alsafen.parking.orm.Xml;
import com.alsafen.parking.utils.ImageFetcher;
import com.robinlabs.utils.BaseUtils;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class SearchResponse extends Response {

	static final String TAG = SearchResponse.class.getName();

	@Xml.ML("search")
	protected Search search = null;

	@Xml.ML("results")
	protected Results results = null;

	/**
	 * When set, toPoiLikeGeoSpannable yields null even if there are items.
	 */
	protected boolean fGas = false;

	public Results getResults() {
		return results;
	}

	public Search getSearch() {
		return search;
	}

	/**
	 * @return the fGas
	 */
	public boolean isfGas() {
		return fGas;
	}

	public void setResults(Results results) {
		this.results = results;
	}

	public void setSearch(Search search) {
		this.search = search;
	}

	/**
	 * @param fGas the fGas to set
	 */
	public SearchResponse setfGas(boolean fGas) {
		// Returns this so the flag can be set in a chain right after construction.
		this.fGas = fGas;
		return this;
	}

	public PoiLikeGeoSpannable toPoiLikeGeoSpannable() {
		return toPoiLikeGeoSpannable(null);
	}

	public PoiLikeGeoSpannable toPoiLikeGeoSpannable(final UnderstandingProcessorBase up) {
		// Returns null for missing results, a null or empty item array, or a set fGas flag;
		// otherwise one Poi per item, in item order.
		Results r = getResults();
		if (r == null) return null;
		Results.Item[] is = r.getItems();
		if (BaseUtils.isEmpty(is))
			return null;
		if (fGas) {
			return null;
		}

		Poi[] pn = new Poi[is.length];
		for (int i = 0; i < is.length; i++) {
			final Results.Item I = is[i];
			// The anonymous subclass captures the item in a final local so that each Poi can look
			// up its own details after this method has returned.
			Poi ppn = new Poi() {

				Results.Item item = I;
				// Stays null until a details request returns a response, and so doubles as the
				// flag for isDetailsRequestNeeded.
				PlaceDetailsResponse placeDetailsResponse = null;

				// The details request runs before the reverse geocode because the address it sets
				// may already begin with a house number, which then skips the geocode. A bad href
				// skips only the details.
				public void fullfillDetails(UnderstandingProcessorBase up) {
					try {
						{ //get contacts and address
							if (isDetailsRequestNeeded()) {
								PlaceDetailsResponse pdr = up.hereComPoiDetails(new URL(item.getHref()));
								// A null reply leaves placeDetailsResponse null, so the next call
								// asks again.
								if (pdr != null) {
									this.placeDetailsResponse = pdr;
									Contacts c = pdr.getContacts();
									if (c != null) {
										VLPair[] phones = c.getPhones();
										if (!BaseUtils.isEmpty(phones)) {
											// Only the first phone number and the first website
											// are kept.
											setPhone(phones[0].getValue());
										}
										VLPair[] webSites = c.getWebSites();
										if (!BaseUtils.isEmpty(webSites)) {
											setUrl(webSites[0].getValue());
										}
									}
									Location l = pdr.getLocation();
									if (l != null) {
										Address a = l.getAddress();
										if (a != null) {
											String str = a.getText();
											if (!BaseUtils.isEmpty(str))
												setAddress(Html.fromHtml(str));
										}
									}
								}
							}
						}
					} catch (MalformedURLException e) {}

					{ //get address
						if (isAddressRequestNeeded()) {
							ReverseGeocode rg = OsmGeocoder.getFromLatlon(getPoint());
							if (rg != null) {
								// Set only on a non-null geocode, after which
								// isAddressRequestNeeded is false whatever the address looks like.
								ah = true;
								String sStr = rg.toString();
								if (!BaseUtils.isEmpty(sStr))
									setAddress(sStr);
							}
						}
					}
				}

				// an address starting with a house number is taken as complete
				@Override
				public boolean isAddressRequestNeeded() {
					// "12 Elm St" counts as complete, also on several lines as the details give it.
					// "Elm St" does not, and neither does "12 Ab", which has fewer than three
					// characters after the space.
					String addr = BaseUtils.toString(getAddress());
					return !ah &&
							(
								BaseUtils.isEmpty(addr) ||
								!addr.matches("(?s)^\\d+\\s+[^,]..+")
							);
				}

				// Field initializers run at construction whatever their position among the
				// methods, so ah is false before any call.
				boolean ah = false;

				@Override
				public boolean isDetailsRequestNeeded() {
					return placeDetailsResponse == null;
				}

			};
			ppn.setName(I.getTitle());
			if (I.getDistance() != null)
				ppn.setDistance((long) I.getDistance().intValue());
			ppn.setPoint(I.toDoublePoint());
			Category c = I.getCategory();
			if (c != null) {
				ppn.setCategory(c.getTitle());
			}
			ppn.setSource("here.com");

			ppn.setImageUrl(I.getIcon());
			// A marker is built only when the item has an icon URL, from the bitmap that
			// ImageFetcher.getFromCache returns for it.
			if (ppn.getImageUrl() != null) {
				Bitmap b = ImageFetcher.getFromCache(ppn.getImageUrl());
				ppn.setMarker(GeoItemsOverlay.boundCenterBottom(new BitmapDrawable(App.self.getResources(), b)));
			}

			// The vicinity is the first address and decides whether a reverse geocode is needed
			// later, unless the details replace it first.
			ppn.setAddress(I.getVicinity());

			OpeningHours oh = I.getOpeningHours();
			if (!OpeningHours.isEmpty(oh))
				ppn.setHours(oh.toPoiHours());

			// Attribution is set only for non-empty tags, while the tags themselves are copied as
			// they are, even when null or empty.
			if (!BaseUtils.isEmpty(I.getTags()))
				ppn.setAttribution(Tag.toCharSequence(I.getTags()));

			ppn.setTags(I.getTags());
			// The item id, taken from "id" or "placeId", becomes the reference.
			ppn.setReference(I.getId());

			pn[i] = ppn;
		}
		return new PoiReply().setPois(pn);
	}

	public static class Results implements Serializable {

		@Xml.ML("items")
		protected Item[] items = null;

		@Xml.ML("next")
		protected String next = null;

		public Item[] getItems() {
			return items;
		}

		public String getNext() {
			return next;
		}

		public void setItems(Item[] items) {
			this.items = items;
		}

		public void setNext(String next) {
			this.next = next;
		}

		public static class Item extends Positionable {

			/**
			 * Either key fills the field, so both reply shapes map to the same id.
			 */
			@Xml.ML_alternatives({@Xml.ML("id"), @Xml.ML("placeId")})
			protected String id = null;

			@Xml.ML("href")
			protected String href = null;

			@Xml.ML_alternatives({@Xml.ML("title"), @Xml.ML("name")})
			protected String title = null;

			@Xml.ML("type")
			protected String type = null;

			@Xml.ML("alternativeNames")
			protected NLPair[] alternativeNames = null;

			@Xml.ML("category")
			protected Category category = null;

			@Xml.ML("icon")
			protected String icon = null;

			@Xml.ML("vicinity")
			protected String vicinity = null;

			@Xml.ML("distance")
			protected Integer distance = null;

			@Xml.ML("averageRating")
			protected Double averageRating = null;

			@Xml.ML("openingHours")
			protected OpeningHours openingHours = null;

			@Xml.ML("tags")
			protected Tag[] tags = null;

			public NLPair[] getAlternativeNames() {
				return alternativeNames;
			}
			public Double getAverageRating() {
				return averageRating;
			}
			public Category getCategory() {
				return category;
			}
			public Integer getDistance() {
				return distance;
			}
			public String getHref() {
				return href;
			}
			public String getIcon() {
				return icon;
			}
			public String getId() {
				return id;
			}
			public OpeningHours getOpeningHours() {
				return openingHours;
			}
			public Tag[] getTags() {
				return tags;
			}
			public String getTitle() {
				return title;
			}
			public String getType() {
				return type;
			}
			public String getVicinity() {
				return vicinity;
			}
			public void setAlternativeNames(NLPair[] alternativeNames) {
				this.alternativeNames = alternativeNames;
			}
			public void setAverageRating(Double averageRating) {
				this.averageRating = averageRating;
			}
			public void setCategory(Category category) {
				this.category = category;
			}
			public void setDistance(Integer distance) {
				this.distance = distance;
			}


			public void setHref(String href) {
				this.href = href;
			}


			public void setIcon(String icon) {
				this.icon = icon;
			}


			public void setId(String id) {
				this.id = id;
			}


			public void setOpeningHours(OpeningHours openingHours) {
				this.openingHours = openingHours;
			}


			public void setTags(Tag[] tags) {
				this.tags = tags;
			}

			public void setTitle(String title) {
				this.title = title;
			}
			public void setType(String type) {
				this.type = type;
			}
			public void setVicinity(String vicinity) {
				this.vicinity = vicinity;
			}
		}

	}

	/**
	 * Describes how the search was run: its context, its ranking and whether it supports panning.
	 */
	public static class Search implements Serializable {

		@Xml.ML("context")
		protected Context context = null;

		@Xml.ML("ranking")
		protected String ranking = null;

		@Xml.ML("supportsPanning")
		protected Boolean supportsPanning = null;

		public Context getContext() {
			return context;
		}

		public String getRanking() {
			return ranking;
		}

		public Boolean getSupportsPanning() {
			return supportsPanning;
		}

		public void setContext(Context context) {
			this.context = context;
		}

		public void setRanking(String ranking) {
			this.ranking = ranking;
		}

		public void setSupportsPanning(Boolean supportsPanning) {
			this.supportsPanning = supportsPanning;
		}

		public static class Context implements Serializable {

			@Xml.ML("type")
			protected String type = null;

			@Xml.ML("href")
			protected String href = null;

			/**
			 * The location of the search context, as parsed from the "location" key.
			 */
			@Xml.ML("location")
			protected Location location = null;

			public String getHref() {
				return href;
			}

			public Location getLocation() {
				return location;
			}

			public String getType() {
				return type;
			}

			public void setHref(String href) {
				this.href = href;
			}

			public void setLocation(Location location) {
				this.location = location;
			}

			public void setType(String type) {
				this.type = type;
			}

		}

	}
}
