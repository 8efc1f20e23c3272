/*
 * Holds one burst record, with each field bound to the tag named in its Xml.ML annotation, and
 * nested value types for links, details, language-analysis data, origin and playback steps.
 * Several getters fill gaps when their own field is empty. Category, duration, text and source
 * fall back to the nested Details, and the content links fall back to the top-level fields. Each
 * derived value is stored back into its field, so later changes to the inputs do not reach it.
 * getBurstUrl picks an id, reads the audio link through getContentURLs and extracts a query id
 * with getQueryIdFromAudioUrl.
 */
package com.alsafen.parking.model.audioburst;

import com.alsafen.parking.orm.Xml;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import static com.robinlabs.utils.BaseUtils.indexOfIgnoreCase;
import static com.robinlabs.utils.BaseUtils.isEmpty;

/**
 * Object fields start as null, so object getters may return null unless a fallback supplies a
 * value.
 */
public class Burst implements Serializable {

	/**
	 * A private monitor used only by getKeywords; it is an instance field, so each Burst locks
	 * independently.
	 */
	private final Object $lock = new Object[0];

	public static String getQueryIdFromAudioUrl(String aurl) {
		if (aurl == null) {
			return null;
		}
		int hp = aurl.indexOf("//");
		// Needs at least one character after "//" before the loop starts scanning.
		if (hp < 0 || hp + 2 >= aurl.length()) {
			return null;
		}
		int l = aurl.length();
		int qiidStart;
		int qiidEnd;
		// Each pass jumps to the next slash and steps past it. A slash in the last position ends
		// the search, which also keeps charAt(p) in range.
		for (int p = hp + 2;;) {
			p = aurl.indexOf('/', p);
			if (p < 0 || p == l - 1) {
				return null;
			} else {
				++p;
				if (Character.isDigit(aurl.charAt(p))) {
					qiidStart = p;
					qiidEnd = aurl.indexOf('/', p);
					// If a digit segment has no closing slash, qiidEnd is -1. The loop resumes at
					// p, the next indexOf finds no slash, and null is returned, so the loop always
					// ends.
					if (qiidEnd > qiidStart) {
						return aurl.substring(qiidStart, qiidEnd);
					}
				}
			}
		}
	}

	/**
	 * Playback steps are read from the "speak" tag.
	 */
	@Xml.ML(value = "speak")
	protected Step[] steps = null;

	@Xml.ML(value = "burstSource")
	protected Integer burstSource = null;

	@Xml.ML(value = "no")
	protected Integer no = null;

	@Xml.ML(value = "audioURL")
	protected String audioURL = null;

	@Xml.ML(value = "imageURL")
	protected String imageURL = null;

	@Xml.ML(value = "details")
	protected Details details = null;

	@Xml.ML(value = "index")
	protected Integer index = null;

	@Xml.ML(value = "burstId")
	protected String burstId = null;

	@Xml.ML(value = "repositoryBurstId")
	protected String repositoryBurstId = null;

	/**
	 * Raw publication date text. getPublicationDate parses it and falls back to Details.dated when
	 * it is empty.
	 */
	@Xml.ML(value = "publicationDate")
	protected String _publicationDate = null;

	/**
	 * Filled separately from _publicationDate, and getPublicationDate does not consult it.
	 */
	@Xml.ML(tag = "publicationDateISO", format = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZ", timezoneWorkaround = true)
	protected Date publicationDateISO = null;

	@Xml.ML(value = "title")
	protected String title = null;

	@Xml.ML(value = "quote")
	protected String quote = null;

	@Xml.ML(value = "score")
	protected Double score = null;

	@Xml.ML(value = "text")
	protected String text = null;

	@Xml.ML(value = "duration")
	protected Double duration = null;

	@Xml.ML(value = "category")
	protected String category = null;

	@Xml.ML(value = "keywords")
	protected String[] keywords = null;

	@Xml.ML(value = "entities")
	protected String[] entities = null;

	/**
	 * When this stays null, getContentURLs builds one from the top-level audioURL, streamURL and
	 * imageURL and stores it here.
	 */
	@Xml.ML(value = "contentURLs")
	protected ContentURLs contentURLs = null;

	@Xml.ML(value = "DebugTrace")
	protected String debugTrace = null;

	@Xml.ML(value = "source")
	protected Source source = null;

	@Xml.ML(value = "transcript")
	protected String transcript = null;

	@Xml.ML("streamURL")
	protected String streamURL = null;

	/**
	 * A category name with a relevance weight, used inside NlpData; its setters return this so
	 * calls can be chained.
	 */
	public static class Category implements Serializable {

		@Xml.ML(value = "category")
		protected String category = null;

		@Xml.ML(value = "relevance")
		protected Double relevance = null;

		public String getCategory() {
			return category;
		}

		public Double getRelevance() {
			return relevance;
		}

		public Category setCategory(String category) {
			this.category = category;
			return this;
		}

		public Category setRelevance(Double relevance) {
			this.relevance = relevance;
			return this;
		}
	}

	/**
	 * Link bundle for a burst. It is either read from its own tag or synthesized by
	 * Burst.getContentURLs, in which case only the audio, stream and image links are set.
	 */
	public static class ContentURLs implements Serializable {
		@Xml.ML(value = "burstURL")
		protected String burstURL = null;

		@Xml.ML(value = "audioURL")
		protected String audioURL = null;

		@Xml.ML(value = "streamURL")
		protected String streamURL = null;

		@Xml.ML(value = "imageURL")
		protected String[] imageURL = null;

		@Xml.ML(value = "imageDarkUrl")
		protected String[] imageDarkUrl = null;

		@Xml.ML(value = "searchSiteURL")
		protected String searchSiteURL = null;

		public String getAudioURL() {
			return audioURL;
		}

		public String getBurstURL() {
			return burstURL;
		}

		public String[] getImageDarkUrl() {
			return imageDarkUrl;
		}

		public String[] getImageURL() {
			return imageURL;
		}

		public String getSearchSiteURL() {
			return searchSiteURL;
		}

		/**
		 * Prefers the stream link and falls back to the audio link when the stream link is null or
		 * empty as judged by isEmpty.
		 */
		public String getStreamOrAudioUrl() {
			return isEmpty(streamURL) ? audioURL: streamURL;		
		}
		
		public String getStreamURL() {
			return streamURL;
		}

		public void setAudioURL(String audioURL) {
			this.audioURL = audioURL;
		}

		public void setBurstURL(String burstURL) {
			this.burstURL = burstURL;
		}

		public void setImageDarkUrl(String[] imageDarkUrl) {
			this.imageDarkUrl = imageDarkUrl;
		}

		public void setImageURL(String[] imageURL) {
			this.imageURL = imageURL;
		}

		public void setSearchSiteURL(String searchSiteURL) {
			this.searchSiteURL = searchSiteURL;
		}

		public ContentURLs setStreamURL(String streamURL) {
			this.streamURL = streamURL;
			return this;
		}

	}

	/**
	 * Secondary description of a burst. Burst reads category, duration, text, dated,
	 * sourceAudioURL, show and sourceAudioPosition from it when its own values are missing.
	 */
	public static class Details implements Serializable {

		@Xml.ML(value = "status")
		protected Integer status = null;

		@Xml.ML(value = "category")
		protected String category = null;

		/**
		 * Uses minute precision with no zone in its pattern, unlike publicationDateISO.
		 */
		@Xml.ML(tag = "dated", format = "yyyy-MM-dd HH:mm")
		protected Date dated = null;

		@Xml.ML(value = "text")
		protected String text = null;

		@Xml.ML(value = "source")
		protected String source = null;

		@Xml.ML(value = "sourceId")
		protected Integer sourceId = null;
		
		@Xml.ML(value = "show")
		protected String show = null;

		@Xml.ML(value = "showId")
		protected Integer showId = null;

		@Xml.ML(value = "title")
		protected String title = null;

		@Xml.ML(value = "duration")
		protected Double duration = null;

		@Xml.ML(value = "sourceAudioURL")
		protected String sourceAudioURL = null;
		
		@Xml.ML(value = "sourceAudioPosition")
		protected Double sourceAudioPosition = null;
		

		/**
		 * Supplies the Keyword objects whose texts Burst.getKeywords flattens into strings.
		 */
		@Xml.ML(tag = "nlpData", indirect = true)
		protected NlpData nlpData = null;

		public String getCategory() {
			return category;
		}

		public Date getDated() {
			return dated;
		}

		public Double getDuration() {
			return duration;
		}

		public NlpData getNlpData() {
			return nlpData;
		}

		public String getShow() {
			return show;
		}
		
		public Integer getShowId() {
			return showId;
		}

		public String getSource() {
			return source;
		}

		public Double getSourceAudioPosition() {
			return sourceAudioPosition;
		}

		public String getSourceAudioURL() {
			return sourceAudioURL;
		}

		public Integer getSourceId() {
			return sourceId;
		}


		public Integer getStatus() {
			return status;
		}

		public String getText() {
			return text;
		}

		public String getTitle() {
			return title;
		}

		public void setCategory(String category) {
			this.category = category;
		}

		public void setDated(Date dated) {
			this.dated = dated;
		}

		public void setDuration(Double duration) {
			this.duration = duration;
		}

		public Details setNlpData(NlpData nlpData) {
			this.nlpData = nlpData;
			return this;
		}

		public void setShow(String show) {
			this.show = show;
		}

		public void setShowId(Integer showId) {
			this.showId = showId;
		}

		public void setSource(String source) {
			this.source = source;
		}

		public void setSourceAudioPosition(Double sourceAudioPosition) {
			this.sourceAudioPosition = sourceAudioPosition;
		}

		public void setSourceAudioURL(String sourceAudioURL) {
			this.sourceAudioURL = sourceAudioURL;
		}

		public void setSourceId(Integer sourceId) {
			this.sourceId = sourceId;
		}

		public void setStatus(Integer status) {
			this.status = status;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setTitle(String title) {
			this.title = title;
		}

	}

	/**
	 * Extends Keyword, so an entity also carries text and relevance. The inherited setters return
	 * Keyword, not Entity.
	 */
	public static class Entity extends Keyword {

		@Xml.ML(value = "count")
		protected Integer count = null;

		@Xml.ML(value = "type")
		protected String type = null;

		public Integer getCount() {
			return count;
		}

		public String getType() {
			return type;
		}

		public Entity setCount(Integer count) {
			this.count = count;
			return this;
		}

		public Entity setType(String type) {
			this.type = type;
			return this;
		}
	}

	/**
	 * Base type for Entity; text is the only part Burst.getKeywords keeps.
	 */
	public static class Keyword implements Serializable {

		@Xml.ML(value = "text")
		protected String text = null;

		@Xml.ML(value = "relevance")
		protected Double relevance = null;

		public Double getRelevance() {
			return relevance;
		}

		public String getText() {
			return text;
		}

		public Keyword setRelevance(Double relevance) {
			this.relevance = relevance;
			return this;
		}

		public Keyword setText(String text) {
			this.text = text;
			return this;
		}
	}

	/**
	 * A place attached to a Source, with coordinates held as whole numbers.
	 */
	public static class Location implements Serializable {

		@Xml.ML(value = "type")
		protected String type = null;

		@Xml.ML(value = "coordinates")
		protected Long[] coordinates = null;

		@Xml.ML(value = "text")
		protected String text = null;

		public Long[] getCoordinates() {
			return coordinates;
		}

		public String getText() {
			return text;
		}

		public String getType() {
			return type;
		}

		public void setCoordinates(Long[] coordinates) {
			this.coordinates = coordinates;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setType(String type) {
			this.type = type;
		}
	}

	/**
	 * Language-analysis results kept under Details. Its keywords are objects, whereas
	 * Burst.keywords holds only their texts.
	 */
	public static class NlpData implements Serializable {

		@Xml.ML(value = "totalTransactions")
		protected Integer totalTransactions = null;

		@Xml.ML(value = "keywords")
		protected Keyword[] keywords = null;

		@Xml.ML(value = "entities")
		protected Entity[] entities = null;

		@Xml.ML(value = "category")
		protected Category category = null;

		public Category getCategory() {
			return category;
		}

		public Entity[] getEntities() {
			return entities;
		}

		public Keyword[] getKeywords() {
			return keywords;
		}

		public Integer getTotalTransactions() {
			return totalTransactions;
		}

		public NlpData setCategory(Category category) {
			this.category = category;
			return this;
		}

		public NlpData setEntities(Entity[] entities) {
			this.entities = entities;
			return this;
		}

		public NlpData setKeywords(Keyword[] keywords) {
			this.keywords = keywords;
			return this;
		}

		public NlpData setTotalTransactions(Integer totalTransactions) {
			this.totalTransactions = totalTransactions;
			return this;
		}
	}

	/**
	 * Origin of a burst. When no source tag is read, Burst.getSource builds one that holds only
	 * the audio link, show name and position copied from Details.
	 */
	public static class Source implements Serializable {

		@Xml.ML(value = "sourceId")
		protected Long sourceId = null;

		@Xml.ML(value = "sourceName")
		protected String sourceName = null;

		@Xml.ML(value = "sourceType")
		protected String sourceType = null;

		@Xml.ML(value = "showId")
		protected Integer showId = null;

		@Xml.ML(value = "showName")
		protected String showName = null;

		@Xml.ML(value = "position")
		protected Double position = null;

		@Xml.ML(value = "audioURL")
		protected String audioURL = null;

		@Xml.ML(value = "imageURL")
		protected String imageURL = null;

		@Xml.ML(value = "imageDarkUrl")
		protected String imageDarkUrl = null;

		@Xml.ML(value = "titleSource")
		protected String titleSource = null;

		@Xml.ML(value = "location")
		protected Location location = null;

		public String getAudioURL() {
			return audioURL;
		}

		public String getImageDarkUrl() {
			return imageDarkUrl;
		}

		public String getImageURL() {
			return imageURL;
		}

		public Location getLocation() {
			return location;
		}

		public Double getPosition() {
			return position;
		}

		public Integer getShowId() {
			return showId;
		}

		public String getShowName() {
			return showName;
		}

		public Long getSourceId() {
			return sourceId;
		}

		public String getSourceName() {
			return sourceName;
		}

		public String getSourceType() {
			return sourceType;
		}

		public String getTitleSource() {
			return titleSource;
		}

		public Source setAudioURL(String audioURL) {
			this.audioURL = audioURL;
			return this;
		}

		public Source setImageDarkUrl(String imageDarkUrl) {
			this.imageDarkUrl = imageDarkUrl;
			return this;
		}

		public Source setImageURL(String imageURL) {
			this.imageURL = imageURL;
			return this;
		}

		public Source setLocation(Location location) {
			this.location = location;
			return this;
		}

		public Source setPosition(Double position) {
			this.position = position;
			return this;
		}

		public Source setShowId(Integer showId) {
			this.showId = showId;
			return this;
		}

		public Source setShowName(String showName) {
			this.showName = showName;
			return this;
		}

		public Source setSourceId(Long sourceId) {
			this.sourceId = sourceId;
			return this;
		}

		public Source setSourceName(String sourceName) {
			this.sourceName = sourceName;
			return this;
		}

		public Source setSourceType(String sourceType) {
			this.sourceType = sourceType;
			return this;
		}

		public Source setTitleSource(String titleSource) {
			this.titleSource = titleSource;
			return this;
		}
	}

	/**
	 * One playback step. entryType drives the predicates below: null or 1 means playable, and 0
	 * with a message ending in '?' means a question.
	 */
	public static class Step implements Serializable {

		@Xml.ML(value = "no")
		protected Integer no = null;

		@Xml.ML(value = "entryType")
		protected Integer entryType = null;

		@Xml.ML(value = "message")
		protected String message = null;

		@Xml.ML(value = "title")
		protected String title = null;

		@Xml.ML(value = "streamURL")
		protected String streamURL = null;
		
		@Xml.ML(value = "audioURL")
		protected String audioURL = null;
		
		@Xml.ML(value = "options")
		protected String[] options = null;

		/**
		 * Annotated to be set from the presence of either tag rather than from its content, so it
		 * can be true while options is null or empty.
		 */
		@Xml.ML_alternatives({ 
				@Xml.ML(tag = "options", ifpresents = true),
				@Xml.ML(tag = "HasEmptyArray_options", ifpresents = true)
				})
		protected boolean anyOptions = false;

		public String getAudioURL() {
			return audioURL;
		}

		public Integer getEntryType() {
			return entryType;
		}

		public String getMessage() {
			return message;
		}

		public Integer getNo() {
			return no;
		}

		public String[] getOptions() {
			return options;
		}

		public String getStreamURL() {
			return streamURL;
		}
		
		public String getTitle() {
			return title;
		}

		public boolean hasAnyOptions() {
			return anyOptions;
		}


		/**
		 * True only when options is non-empty and a case-insensitive lookup of "yes" in it gives a
		 * non-negative index.
		 */
		public boolean isConfirmationRequired() {
			return !isEmpty(options) && 0 <= indexOfIgnoreCase(options, "yes");
		}

		/**
		 * A missing entryType counts as playable. The unboxing in entryType == 1 is reached only
		 * when entryType is non-null.
		 */
		public boolean isPlayable() {
			return entryType == null || entryType == 1;
		}

		/**
		 * The null test comes first so the unboxing in entryType == 0 cannot throw. isEmpty guards
		 * endsWith against a null message.
		 */
		public boolean isQuestion() {
			return entryType != null && entryType == 0 && !isEmpty(message) && message.endsWith("?");
		}

		public void setAudioURL(String audioURL) {
			this.audioURL = audioURL;
		}

		public void setEntryType(Integer entryType) {
			this.entryType = entryType;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public void setNo(Integer no) {
			this.no = no;
		}

		/**
		 * Takes varargs, so calling setOptions() with no arguments stores an empty array rather
		 * than null.
		 */
		public void setOptions(String... options) {
			this.options = options;
		}

		public Step setStreamURL(String streamURL) {
			this.streamURL = streamURL;
			return this;
		}
		
		public Step setTitle(String title) {
			this.title = title;
			return this;
		}

	}

	public String getAudioURL() {
		return audioURL;
	}

	public String getBurstId() {
		return burstId;
	}

	public Integer getBurstSource() {
		return burstSource;
	}

	/**
	 * Builds the lookup URL, using repositoryBurstId when present and burstId otherwise. It
	 * returns null when both are empty or when building the URL throws. Example: id "7-9" contains
	 * a dash, so if the audio link yields "42", the URL ends with "&burstid=7-9&queryid=42".
	 */
	public java.net.URL getBurstUrl() {
		String bid = getRepositoryBurstId();
		if (isEmpty(bid)) {
			bid = getBurstId();
		}
		if (!isEmpty(bid)) {
			try {
				final StringBuilder burstUrlb = new StringBuilder("https://sapi.audioburst.com/v2/burst?appkey=AUDIOBURST_APP_KEY&burstid=");
				burstUrlb.append(URLEncoder.encode(bid, "UTF-8"));
				// The query id is added only for ids containing a dash. Reading getContentURLs
				// here may synthesize and store contentURLs as a side effect.
				if (0 <= bid.indexOf('-')) {
					ContentURLs cu = getContentURLs();
					if (cu != null) {
						String qid = getQueryIdFromAudioUrl(cu.getAudioURL());
						if (!isEmpty(qid)) {
							burstUrlb.append("&queryid=");
							burstUrlb.append(URLEncoder.encode(qid, "UTF-8"));
						}
					}
				}
				return new URL(burstUrlb.toString());
			} catch (UnsupportedEncodingException | MalformedURLException e) {
			}
		}
		return null;
	}

	/**
	 * Replaces a null or empty category with Details.category and stores it. A null Details leaves
	 * category unchanged, and an empty result is looked up again on the next call.
	 */
	public String getCategory() {
		if (isEmpty(category)) {
			Details d = getDetails();
			if (d != null) {
				category = d.getCategory();
			}
		}
		return category;
	}

	/**
	 * On the first call with no parsed links, creates and caches a ContentURLs from the top-level
	 * fields. Its image array holds the single imageURL, or stays null when that is empty.
	 */
	public ContentURLs getContentURLs() {
		if (contentURLs == null) {
			contentURLs = new ContentURLs();
			contentURLs.setAudioURL(getAudioURL());
			contentURLs.setStreamURL(getStreamURL());
			String iu = getImageURL();
			if (!isEmpty(iu)) {
				contentURLs.setImageURL(new String[] { iu });
			}
		}
		return contentURLs;
	}

	public String getDebugTrace() {
		return debugTrace;
	}

	public Details getDetails() {
		return details;
	}

	/**
	 * Copies Details.duration in when duration is null. The test is for null only, so a stored
	 * zero is kept.
	 */
	public Double getDuration() {
		if (duration == null) {
			Details d = getDetails();
			if (d != null) {
				duration = d.getDuration();
			}
		}
		return duration;
	}

	public String[] getEntities() {
		return entities;
	}

	public String getImageURL() {
		return imageURL;
	}

	public Integer getIndex() {
		return index;
	}

	/**
	 * On first read, derives keyword strings from Details.nlpData.keywords, skips entries with
	 * empty text and caches the result. The lock stops two threads from building and assigning the
	 * array at the same time.
	 */
	public String[] getKeywords() {
		synchronized ($lock) {
			if (isEmpty(keywords)) {
				try {
					// A null Details, null nlpData or null element throws NullPointerException.
					// The exception is caught, keywords keeps its earlier value, and the partial
					// list is dropped.
					Keyword[] kk = getDetails().getNlpData().getKeywords();
					if (!isEmpty(kk)) {
						ArrayList<String> kw = new ArrayList<>();
						for (Keyword k : kk) {
							String kt = k.getText();
							if (!isEmpty(kt)) {
								kw.add(kt);
							}
						}
						// When every entry has empty text, nothing is cached and the derivation
						// runs again on the next call.
						if (!isEmpty(kw)) {
							keywords = kw.toArray(new String[kw.size()]);
						}
					}
				} catch (NullPointerException npe) {
				}
			}
			return keywords;
		}
	}

	public Integer getNo() {
		return no;
	}

	/**
	 * Returns Details.dated when the raw text is null or empty and Details exists. Otherwise it
	 * passes the raw text, possibly empty, to ABUtils.parseDate. The date is not cached.
	 */
	public Date getPublicationDate() {
		if (isEmpty(_publicationDate)) {
			Details d = getDetails();
			if (d != null) {
				return d.getDated();
			}
		}
		return ABUtils.parseDate(_publicationDate);
	}

	public Date getPublicationDateISO() {
		return publicationDateISO;
	}

	public String getQuote() {
		return quote;
	}

	public String getRepositoryBurstId() {
		return repositoryBurstId;
	}

	public Double getScore() {
		return score;
	}

	/**
	 * Goes through getContentURLs, so a Burst without parsed links gets a synthesized bundle whose
	 * searchSiteURL is null.
	 */
	public String getSearchSiteUrl() {
		ContentURLs cu = getContentURLs();
		return cu == null ? null : cu.getSearchSiteURL();
	}

	/**
	 * Builds and caches a partial Source from Details when none was parsed. With a null Details
	 * the result stays null and the build is retried on later calls.
	 */
	public Source getSource() {
		if (source == null) {
			if (details != null) {
				source = new Source().setAudioURL(details.getSourceAudioURL()).setShowName(details.getShow()).setPosition(details.getSourceAudioPosition());
			}
		}
		return source;
	}

	public Step[] getSteps() {
		return steps;
	}

	public String getStreamURL() {
		return streamURL;
	}

	/**
	 * Uses the same fallback as getCategory: an empty text is replaced by Details.text and stored.
	 */
	public String getText() {
		if (isEmpty(text)) {
			Details d = getDetails();
			if (d != null) {
				text = d.getText();
			}
		}
		return text;
	}

	public String getTitle() {
		return title;
	}

	public String getTranscript() {
		return transcript;
	}

	/**
	 * True when the parsed or Details-derived Source has a non-null audio link; an empty link
	 * still counts.
	 */
	public boolean hasFullShowAudio() {
		Source s = getSource();
		return s != null && s.getAudioURL() != null;
	}

	public void setAudioURL(String audioURL) {
		this.audioURL = audioURL;
	}

	public void setBurstId(String burstId) {
		this.burstId = burstId;
	}

	public void setBurstSource(Integer burstSource) {
		this.burstSource = burstSource;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setContentURLs(ContentURLs contentURLs) {
		this.contentURLs = contentURLs;
	}

	public void setDebugTrace(String debugTrace) {
		this.debugTrace = debugTrace;
	}

	public void setDetails(Details details) {
		this.details = details;
	}

	public void setDuration(Double duration) {
		this.duration = duration;
	}

	public void setEntities(String[] entities) {
		this.entities = entities;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	public void setKeywords(String[] keywords) {
		this.keywords = keywords;
	}

	public void setNo(Integer no) {
		this.no = no;
	}

	public void setPublicationDateISO(Date publicationDateISO) {
		this.publicationDateISO = publicationDateISO;
	}

	public void setQuote(String quote) {
		this.quote = quote;
	}

	public void setRepositoryBurstId(String repositoryBurstId) {
		this.repositoryBurstId = repositoryBurstId;
	}

	public void setScore(Double score) {
		this.score = score;
	}

	public void setSource(Source source) {
		this.source = source;
	}

	public void setSteps(Step[] steps) {
		this.steps = steps;
	}

	/**
	 * Returns this so calls can be chained, unlike most other Burst setters.
	 */
	public Burst setStreamURL(String streamURL) {
		this.streamURL = streamURL;
		return this;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTranscript(String transcript) {
		this.transcript = transcript;
	}

}
