/*
 * Holds one staging record: identifiers, device, last phrase, a latest Offer and the listening
 * history. Offer carries the prompt text and the Actions for yes, no and end. Each Action can
 * build a burst request URL from its burst id plus a query id cut from its audio URL.
 * toUnderstanding turns the latest offer into an Understanding that opens the microphone and asks
 * for confirmation only when a yes or no Action has a burst id. Dates are kept as raw strings and
 * parsed by ABUtils.parseDate on each getter call.
 */
package com.alsafen.parking.model.audioburst;

import com.alsafen.parking.R;
import com.alsafen.parking.model.Understanding;
import com.alsafen.parking.orm.Xml.ML;
import com.alsafen.parking.utils.Utils;
import com.robinlabs.utils.BaseUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

public class ABStaging implements Serializable {
	@ML("id")
	protected String id = null;
	@ML("device")
	protected String device = null;
	@ML("userId")
	protected String userId = null;
	@ML("name")
	protected String name = null;
	@ML("lastEntry")
	protected String _lastEntry = null;
	@ML("lastPhrase")
	protected String lastPhrase = null;
	@ML("latestOffer")
	protected Offer latestOffer = null;
	@ML("listeningHistory")
	protected HistoryEntry[] listeningHistory = null;

	private void fakeSimpleResponse() {
		setLatestOffer(new Offer().setOffer("You are my biggest fan - thank you. No more news for you right now, will have more as they happen. Any other topic you would like to hear about? Ask me for another category or simply ask What\u2019s the latest on anything you care about."));
	}

	public String getDevice() {
		return device;
	}

	public String getId() {
		return id;
	}

	/**
	 * Parsed on every call, giving null when the stored text holds no usable digits; there is no
	 * setter for the raw value.
	 */
	public Date getLastEntry() {
		return ABUtils.parseDate(_lastEntry);
	}

	public String getLastPhrase() {
		return lastPhrase;
	}

	public Offer getLatestOffer() {
		return latestOffer;
	}

	public HistoryEntry[] getListeningHistory() {
		return listeningHistory;
	}

	public String getName() {
		return name;
	}

	public String getUserId() {
		return userId;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLastPhrase(String lastPhrase) {
		this.lastPhrase = lastPhrase;
	}

	public void setLatestOffer(Offer latestOffer) {
		this.latestOffer = latestOffer;
	}

	public void setListeningHistory(HistoryEntry[] listeningHistory) {
		this.listeningHistory = listeningHistory;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Returns null when there is no offer or its text is empty. The offer text becomes the query
	 * interpretation, this staging object is attached, and the text used on no is a random pick
	 * from the P_Q_AB_No_Cat_More_Prefix string array.
	 */
	public Understanding toUnderstanding() {
		if (latestOffer == null || BaseUtils.isEmpty(latestOffer.getOffer()))
			return null;

		final Understanding r = new Understanding().setCommandByCode(126).setQueryInterpretation(latestOffer.getOffer())
				.setAbStaging(this)
				.setActivateMicrophone(true)
				.setConfirmationRequiredOnNo(Utils.getRandomString(R.array.P_Q_AB_No_Cat_More_Prefix));
		// Same test as isOnYesThere() || isOnNoThere(): && binds tighter than ||, so either action
		// with a non-empty burst id is enough.
		r.setConfirmationRequired(latestOffer.onYes != null && !BaseUtils.isEmpty(latestOffer.onYes.burstId) || latestOffer.onNo != null && !BaseUtils.isEmpty(latestOffer.onNo.burstId));
		return r;
	}

	/**
	 * An action tied to a burst; here action is an Integer code, unlike the String action in
	 * ABMessage.
	 */
	public static class Action implements Serializable {
		private static final String PLAY = "play";
		@ML("action")
		protected Integer action = null;
		@ML("burstId")
		protected String burstId = null;
		@ML("searchPharse")
		protected String searchPharse = null;
		@ML("audioURL")
		protected String audioURL = null;

		public Integer getAction() {
			return action;
		}

		public String getAudioURL() {
			return audioURL;
		}

		public String getBurstId() {
			return burstId;
		}

		/**
		 * Builds the burst request URL with the burst id URL-encoded as UTF-8; returns null for an
		 * empty burst id or when encoding or URL building fails.
		 */
		public URL getBurstUrl() {
			if (!BaseUtils.isEmpty(burstId)) {
				try {
					String r = "https://sapi.audioburst.com/v2/burst?appkey=APP_KEY_PLACEHOLDER&burstid=" + URLEncoder.encode(burstId, "UTF-8");
					// A query id is appended only for burst ids containing '-', and only when
					// getQueryId finds one in the audio URL.
					if (burstId.indexOf('-') >= 0) {
						String queryId = getQueryId();
						if (!BaseUtils.isEmpty(queryId))
							r += "&queryid=" + URLEncoder.encode(queryId, "UTF-8");
					}
					return new URL(r);
				} catch (UnsupportedEncodingException | MalformedURLException e) {
					return null;
				}
			}
			return null;
		}

		/* the query id is the path segment following "play/" in the audio URL */
		public String getQueryId() {
			// Example: for "h/play/q7/a.mp3" the search starts at the first "play". Skipping its
			// four letters and one more character lands on "q", and the next '/' ends the id,
			// giving "q7".
			if (audioURL != null) {
				int b = audioURL.indexOf(PLAY);
				if (b >= 0) {
					b += PLAY.length() + 1;
					int je = audioURL.indexOf('/', b);
					// je > b demands a non-empty segment; with no '/' after it, indexOf gives -1
					// and the method returns null.
					if (je > b)
						return audioURL.substring(b, je);
				}
			}
			return null;
		}

		public String getSearchPharse() {
			return searchPharse;
		}

		public void setAction(Integer action) {
			this.action = action;
		}

		public void setAudioURL(String audioURL) {
			this.audioURL = audioURL;
		}

		public void setBurstId(String burstId) {
			this.burstId = burstId;
		}

		public void setSearchPharse(String searchPharse) {
			this.searchPharse = searchPharse;
		}

	}

	/**
	 * One listened burst, with its listen date kept as raw text and parsed on each getListenDate
	 * call.
	 */
	public static class HistoryEntry implements Serializable {
		@ML("listenDate")
		protected String _listenDate = null;
		@ML("burstId")
		protected String burstId = null;

		public String getBurstId() {
			return burstId;
		}

		public Date getListenDate() {
			return ABUtils.parseDate(_listenDate);
		}

		public void setBurstId(String burstId) {
			this.burstId = burstId;
		}

	}

	/**
	 * One prompt in the staging flow; validUntil stays raw text and is parsed like the other
	 * dates.
	 */
	public static class Offer implements Serializable {
		@ML("step")
		protected Integer step = null;
		@ML("stage")
		protected String stage = null;
		@ML("validUntil")
		protected String _validUntil;
		@ML("offer")
		protected String offer = null;
		@ML("onYes")
		protected Action onYes = null;
		@ML("onNo")
		protected Action onNo = null;
		@ML("onEnd")
		protected Action onEnd = null;

		public String getOffer() {
			return offer;
		}

		public Action getOnEnd() {
			return onEnd;
		}

		public Action getOnNo() {
			return onNo;
		}

		public Action getOnYes() {
			return onYes;
		}

		public String getStage() {
			return stage;
		}

		public Integer getStep() {
			return step;
		}

		public Date getValidUntil() {
			return ABUtils.parseDate(_validUntil);
		}

		/**
		 * isOnNoThere and isOnYesThere apply the same non-empty burst id test that toUnderstanding
		 * uses for confirmation.
		 */
		public boolean isOnNoThere() {
			return onNo != null && !BaseUtils.isEmpty(onNo.getBurstId());
		}

		public boolean isOnYesThere() {
			return onYes != null && !BaseUtils.isEmpty(onYes.getBurstId());
		}

		/**
		 * True only for stage "podcast" in any letter case; a null stage gives false.
		 */
		public boolean isPodcast() {
			return "podcast".equalsIgnoreCase(getStage());
		}

		/**
		 * Returns this so an Offer can be created and filled in one expression, as
		 * fakeSimpleResponse does.
		 */
		public Offer setOffer(String offer) {
			this.offer = offer;
			return this;
		}

		public void setOnEnd(Action onEnd) {
			this.onEnd = onEnd;
		}

		public void setOnNo(Action onNo) {
			this.onNo = onNo;
		}

		public void setOnYes(Action onYes) {
			this.onYes = onYes;
		}

		public void setStage(String stage) {
			this.stage = stage;
		}

		public void setStep(Integer step) {
			this.step = step;
		}

	}

}
