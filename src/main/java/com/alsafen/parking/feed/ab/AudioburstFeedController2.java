/*
 * Plays a list of short audio clips ("bursts") from a feed, one after another, and shows each one
 * in an interactive player bubble. A single outer controller is kept behind a weak reference and
 * rebound to whatever Context asks for it. It tracks which burst in the feed is current and the
 * positions of the last two bursts played. For each play it creates a PlayerController. The
 * PlayerController builds a Spannable bubble (image, title, seekable progress bar and control
 * icons) and drives a TtsMediaPlayer through a MyTTS.PlayableUrl. When a burst ends on its own,
 * nextStep chooses between the burst's own steps, a server request for the next burst, or the next
 * burst in the list. Both controllers serialize through writeReplace/readResolve with
 * identity-hash keys in App.self.globalObjectMap, so a deserialized reference resolves to the live
 * object when that object still exists.
 */
package com.alsafen.parking.feed.ab;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.alsafen.parking.ABActionTracker;
import com.alsafen.parking.App;
import com.alsafen.parking.Launchers;
import com.alsafen.parking.Log;
import com.alsafen.parking.MainActivity;
import com.alsafen.parking.MultipleEventHandler;
import com.alsafen.parking.ProgressIndicatorHolder;
import com.alsafen.parking.R;
import com.alsafen.parking.RequestFormers;
import com.alsafen.parking.RobinLinkMovementMethod1;
import com.alsafen.parking.VoiceIO;
import com.alsafen.parking.feed.IFeed;
import com.alsafen.parking.fetchers.AudioburstDataFetcher;
import com.alsafen.parking.fetchers.ConcurrentFetcher;
import com.alsafen.parking.fetchers.Fetcher;
import com.alsafen.parking.i.IViewsHolder;
import com.alsafen.parking.i.SuccessFailure;
import com.alsafen.parking.model.ClientState;
import com.alsafen.parking.model.QueryInterpretation;
import com.alsafen.parking.model.Understanding;
import com.alsafen.parking.model.audioburst.ABFeed2;
import com.alsafen.parking.model.audioburst.Burst;
import com.alsafen.parking.model.audioburst.event_logging.AudioStateRequest;
import com.alsafen.parking.spans.ClickPropagationControlSpan;
import com.alsafen.parking.spans.ContentSpan;
import com.alsafen.parking.spans.InvisibleClickableSpan;
import com.alsafen.parking.spans.LmSpan;
import com.alsafen.parking.spans.MultiLinesSpan;
import com.alsafen.parking.spans.PlayPauseImgSpan;
import com.alsafen.parking.spans.PlayerBubbleProgressSpan;
import com.alsafen.parking.spans.RoundedBorderSpan;
import com.alsafen.parking.spans.TouchableImageSpan;
import com.alsafen.parking.suzie.SuziePopup;
import com.alsafen.parking.suzie.SuzieService;
import com.alsafen.parking.tts.MyTTS;
import com.alsafen.parking.tts.TtsMediaPlayer;
import com.alsafen.parking.utils.ImageFetcher;
import com.alsafen.parking.utils.RunnableWithException;
import com.alsafen.parking.utils.SmartSerializable;
import com.alsafen.parking.utils.Utils;
import com.robinlabs.utils.BaseUtils;

import java.io.ObjectStreamException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Acts as the feed object returned by getAndBindContext. During deserialization, readResolve hands
 * back the instance already registered under the same identity, when there is one.
 */
@SuppressWarnings("deprecation")
public class AudioburstFeedController2 extends AudioburstFeedControllerBase implements SmartSerializable.ReadResolve {

	static final String TAG = AudioburstFeedController2.class.getSimpleName();

	/**
	 * Holds the shared controller weakly, so it can be collected once nothing else refers to it.
	 * Read and replaced only under the class lock in getAndBindContext.
	 */
	private static transient volatile WeakReference<AudioburstFeedController2> wr = null;

	/**
	 * Remembers the player that offered the standalone app install, so openPlayStoreRejected can
	 * resume it later from a different callback.
	 */
	private static transient SoftReference<PlayerController> ruPc = new SoftReference<PlayerController>(null);

	/**
	 * Replacing this with a different feed object in getAndBindContext resets currentBurstNo to
	 * -1, so playback starts again from the first burst.
	 */
	protected ABFeed2 abFeed;

	/**
	 * setUnderstanding moves the old value into prevUnderstanding only when a different object
	 * arrives, so setting the same understanding twice keeps the earlier one as previous.
	 */
	private Understanding understanding = null;
	private Understanding prevUnderstanding = null;

	private transient Context context = null;
	private transient ProgressIndicatorHolder progress;
	/**
	 * Index into abFeed's bursts, where -1 means nothing has been played yet, so hasNext then
	 * checks index 0.
	 */
	int currentBurstNo = -1;
	/**
	 * Updated through setTheLastPosition only while a burst (not a full show) plays.
	 * pushCurrentState moves these into the prev* fields, which readDetailed reads to choose the
	 * full-show start point.
	 */
	private int lastBurstPlayerPosition = 0;
	private int prevBurstPlayerPosition = 0;
	private Burst lastBurst = null;
	private Burst prevBurst = null;
	/**
	 * Key of this instance in App.self.globalObjectMap, looked up by readResolve.
	 */
	private Integer identity = null;
	/**
	 * One-shot flags, so the closing prompt is spoken once for a normal feed and the staging outro
	 * once for a staging feed.
	 */
	private boolean after_burst_sentence_said = false;
	private boolean staging_after_burst_sentence_said = false;
	/**
	 * Set at the end of every nextStep to whether steps could be honoured then (MainActivity
	 * active or a Service context). The next nextStep reads it to decide between the step branch
	 * and the server branch.
	 */
	private boolean respectedSteps = true;
	/**
	 * Ids of bursts heard to the end in burst mode. reportABAction_Skip does not report a skip for
	 * these. Backed by a concurrent map because entries are added from playback callbacks.
	 */
	private Set<String> playedTillTheEnd = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	/**
	 * One player bubble for one burst, in either burst mode or full-show mode. It is the MyTTS
	 * wrapper whose wrapped Spannable is the bubble. It owns the media player reference, the
	 * position and play-time counters, and the click spans that call back into it.
	 */
	public class PlayerController extends MyTTS.Wrapper<Spannable> implements IViewsHolder, IDoNotWelcome, SmartSerializable.WriteReplace {

		private static final String FLD_currentPosition = "currentPosition";
		private static final String FLD_burst = "burst";
		private static final String FLD_isPlaying = "isPlaying";
		private static final String FLD_isFullShow = "isFullShow";
		private static final String FLD_isPlayedTillTheEnd = "isPlayedTillTheEnd";
		/**
		 * Package of the standalone app: used to detect whether it is installed, to target the
		 * view intent, and for killProcess before launching it.
		 */
		private static final String AB_STANDALONE_APP_PACKAGE = "com.audioburst.mobile";
		private transient PlayPauseImgSpan ic_btn;
		private transient TouchableImageSpan ic_share;
		private transient TouchableImageSpan ic_ab;
		private transient TouchableImageSpan ic_next;

		private transient MultipleEventHandler.EventSource es = null;
		private transient TTask timerTask = null;
		/**
		 * Set once by the timer task after two seconds of playing, and carried through
		 * serialization so the event is not sent again.
		 */
		boolean _2secPlaying_sent = false;
		private boolean fullShow;
		Burst burst;
		/**
		 * Set by the PlayableUrl's onPreparationStart and cleared when playback ends or is
		 * cancelled. A null value makes onPPButtonClick start a new play instead of resuming.
		 */
		private transient TtsMediaPlayer mp = null;
		private boolean hiddenForSuzie = false;
		/**
		 * Positions and durations are in milliseconds. startPosition is consumed by playBurst.
		 * lastReportedDurarion stays 0 until the player reports a duration, and switchMode resets
		 * it to 0.
		 */
		protected int theLastPosition = 0;
		protected int startPosition = 0;
		protected int lastReportedDurarion = 0;
		private boolean playedTillTheEnd = false;

		/**
		 * When true, a finished burst may move on to the next one even if the feed's current burst
		 * has changed. See playNextBust and nextStep.
		 */
		private boolean fContinue = false;
		private MyTTS.PlayableUrl pUrl = null;
		/**
		 * Player id sent in every AudioStateRequest. It is kept across serialization through the
		 * Parcellator's uuid.
		 */
		private String uniqueID = UUID.randomUUID().toString();
		/**
		 * Null until the bubble is first built. Afterwards it holds the play/pause state last
		 * passed to setWrapped(boolean), which the no-argument setWrapped reuses.
		 */
		private Boolean fPause = null;

		private Object setWrapped_SO = new Object();
		/**
		 * totalTimePlayed counts only forward movement of theLastPosition since prevPosition.
		 * Seeks set prevPosition to the target, so a jump is never counted as listening time.
		 */
		private int totalTimePlayed = 0;
		private int prevPosition = 0;

		/**
		 * Seeks when the progress bar is tapped. The touch x is made relative to the text (minus
		 * padding, plus scroll) and divided by the bar width. For example, x=50 on a 200-px bar
		 * gives 0.25, which is 30000 ms of a 120000 ms clip. A fraction clamped to 1 fails the pos
		 * < 1 test, so taps at or past the right end do nothing.
		 */
		private ClickableSpan pbarClickSpan = new ClickableSpan() {

			@Override
			public void onClick(View view) {
				if (view == null || !(view instanceof TextView))
					return;

				TextView tv = (TextView) view;

				MotionEvent event = RobinLinkMovementMethod1.getEvent(tv);
				if (event == null)
					return;

				int x = (int) event.getX() - tv.getTotalPaddingLeft();
				x = x + tv.getScrollX();

				final RectF barRect = progressSpan.getBarRect();
				if (barRect == null) {
					return;
				}
				final float barWidth = barRect.width();

				float pos = x / barWidth;
				if (pos > 1)
					pos = 1;

				if (pos < 1 && pos >= 0) {

					// mp is read once into a local, so the field being cleared between these calls
					// does not affect this sequence.
					TtsMediaPlayer _mp = mp;
					if (_mp != null) {

						try {
							int curPos = _mp.getCurrentPosition();
							int newPos = (int) (_mp.getDuration() * pos);

							// Counts the time played up to the tap before prevPosition is moved to
							// the seek target.
							updateTotalTimePlayed();

							if (newPos < curPos)
								ABActionTracker.trackABAction_rewind(burst.getBurstId(), createAsr());
							else if (newPos > curPos)
								ABActionTracker.trackABAction_forward(burst.getBurstId(), createAsr());

							prevPosition = newPos;
							_mp.seekTo(newPos);
							updateProgress();
							return;
						} catch (Throwable e) {
						}
					}
					// Without a player, only the remembered position moves, and a later play
					// resumes from it through onPPButtonClick. Nothing happens unless a duration
					// has been reported.
					if (lastReportedDurarion > 0) {
						int curPos = theLastPosition;
						int newPos = (int) (lastReportedDurarion * pos);

						updateTotalTimePlayed();

						if (newPos < curPos)
							ABActionTracker.trackABAction_rewind(burst.getBurstId(), createAsr());
						else if (newPos > curPos)
							ABActionTracker.trackABAction_forward(burst.getBurstId(), createAsr());

						setTheLastAndPrevPosition(newPos);
						updateProgress();

					}
				}
			}
		};

		final AudioburstFeedController2 outerController() {
			return AudioburstFeedController2.this;
		}

		private PlayerBubbleProgressSpan progressSpan = new PlayerBubbleProgressSpan();

		/**
		 * Uses the burst's search-site URL when present. Otherwise it fetches it on the
		 * App.self.tpx executor, because fetchAndResolve does a network fetch on the calling
		 * thread.
		 */
		private void resolveSSU(final SuccessFailure<String> callback) {

			final String ssu = burst.getSearchSiteUrl();
			if (!BaseUtils.isEmpty(ssu)) {
				callback.onSuccess(ssu);
			} else {
				App.self.tpx.submit(new Runnable() {

					@Override
					public void run() {
						fetchAndResolve(callback);
					}
				});

			}
		}

		/**
		 * Refetches the burst feed with the user id added and reports the search-site URL of its
		 * first burst. Details, title and number are copied onto that fetched burst, not onto
		 * this.burst. onFailure runs when the burst has no URL or the fetched feed is empty.
		 */
		private void fetchAndResolve(final SuccessFailure<String> callback) {

			AudioburstDataFetcher up = VoiceIO.getCurrentUP();
			if (up == null)
				up = new ConcurrentFetcher<>();

			URL burstUrl = burst.getBurstUrl();
			if (burstUrl != null) {

				final MultipleEventHandler.EventSource[] es = new MultipleEventHandler.EventSource[] { null };
				ProgressIndicatorHolder pih = ProgressIndicatorHolder.getProgressIndicatorHolder(context);

				// If the rebuilt string cannot be parsed as a URL, the exception is swallowed and
				// the original URL is fetched without the userId parameter.
				Uri uri = Uri.parse(burstUrl.toString()).buildUpon().appendQueryParameter("userId", App.self.getEffectiveUserId()).build();
				try {
					burstUrl = new URL(uri.toString());
				} catch (Throwable _e) {
				}

				// The one-element array lets showProgressFromGui store an event source. The
				// finally block fires it on the UI thread, closing the indicator whether or not
				// the fetch succeeds.
				pih.showProgressFromGui(es);

				try {

					ABFeed2 feed = up.fetchABFeed2(burstUrl);
					if (!ABFeed2.isEmpty(feed)) {
						Burst b = feed.getBursts()[0];
						b.setDetails(burst.getDetails());
						b.setTitle(burst.getTitle());
						b.setNo(burst.getNo());
						callback.onSuccess(b.getSearchSiteUrl());
						return;
					}

				} finally {
					if (es[0] != null)
						Utils.runInMainUiThread(new Runnable() {

							@Override
							public void run() {
								es[0].fireEvent();
							}
						});
				}

			}
			callback.onFailure();
		}

		private void trackTitleClick() {
			ABActionTracker.trackABAction_ClickTitle(burst.getBurstId(), createAsr());
		}

		private void trackLogoClick() {
			ABActionTracker.trackABAction_ClickLogo(burst.getBurstId(), createAsr());
		}

		/**
		 * The playing state is recorded before aboVoice pauses the player, so switchMode can
		 * report the state the user was in when they tapped.
		 */
		private InvisibleClickableSpan modeButton = new InvisibleClickableSpan() {

			@Override
			public void onClick(View view) {
				wasPlayingBeforeAbo.set(isPlaying());
				aboVoice();
				switchMode();
			}
		};

		private AtomicBoolean wasPlayingBeforeAbo = new AtomicBoolean();
		/**
		 * Clicks within 600 ms of the previous accepted click are dropped. The accepted click is
		 * handled on the App.self.tpx pool, not on the UI thread.
		 */
		private InvisibleClickableSpan playPauseButton = new InvisibleClickableSpan() {
			long lastClickTime = 0;

			@Override
			public void onClick(View view) {
				synchronized (this) {
					final long time = System.currentTimeMillis();
					// prevents double or more clicks interpretation
					if (time - lastClickTime < 600)
						return;

					lastClickTime = time;
				}
				App.self.tpx.execute(() -> onPPButtonClick());
			}
		};

		/**
		 * Throttles sharing to once per 6000 ms. A second tap 3 s after the first is ignored,
		 * while one 7 s later shares again.
		 */
		private InvisibleClickableSpan shareButton = new InvisibleClickableSpan() {

			Long lastCalled = null;

			@Override
			public void onClick(View view) {
				if (lastCalled == null || System.currentTimeMillis() - lastCalled > 6000) {
					lastCalled = System.currentTimeMillis();
					shareContent();
				}
			}
		};
		private TitlePartClickHandler tpch = new TitlePartClickHandler();

		/**
		 * A click on the title stops voice output and hides the SuziePopup bubbles when they are
		 * visible. A long click opens a menu in which any item runs onAbButtonClick.
		 */
		private class TitlePartClickHandler extends InvisibleClickableSpan {

			@Override
			public void onClick(View view) {
				aboVoice();
				if (SuziePopup.isVisible(true)) {
					setHiddenForSuzie(true);
					SuziePopup.hideBubles();
				}
			}

			@Override
			@SuppressLint("NewApi")
			public void onLongClick(View view) {

				final PopupMenu popup;

				// The three-argument PopupMenu constructor that takes a gravity exists only from
				// Android 4.4, so older versions fall back to the default placement.
				if (Utils.isAndroid44orAbove)
					popup = new PopupMenu(App.self, view, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				else
					popup = new PopupMenu(App.self, view);

				popup.getMenuInflater().inflate(R.menu.ab_player_menu, popup.getMenu());

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						onAbButtonClick();
						return true;
					}
				});

				try {
					popup.show();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * hasSLS is true when the package lookup returns null, and that branch offers to install
		 * the app. Otherwise the search-site URL is opened in the installed app, in a new task,
		 * after its process is killed.
		 */
		private void onAbButtonClick() {

			boolean hasSLS = App.self.getPackageInfo(0, AB_STANDALONE_APP_PACKAGE) == null;
			App.self.getAnalytics().track_AB_Standalone_Button(burst.getBurstId(), hasSLS);

			if (hasSLS) {
				// Stored statically because the confirmation callbacks run later and reach the
				// player through ruPc.
				ruPc = new SoftReference<AudioburstFeedController2.PlayerController>(this);
				final String bid = burst.getBurstId();
				// the standalone app is not installed, offer to install it
				Understanding.createUserConfirmationCommand().setQueryInterpretation(R.string.P_OfferAudioburstApp)
						.setOnUserHasConfirmed((ctx, result) -> openPlayStore(bid, ctx, result))
						.setOnHasUserRejected((ctx, result) -> openPlayStoreRejected(bid, ctx, result))
						.runIt(context, true);

			} else
				resolveSSU(new SuccessFailure<String>() {

					@Override
					public void onSuccess(String ssu) {
						aboVoice();
						if (Utils.isForegroundPackage())
							setHiddenForSuzie(true);
						else
							SuziePopup.hideBubles();

						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ssu));
						browserIntent.setData(Uri.parse(ssu));
						browserIntent.setPackage(AB_STANDALONE_APP_PACKAGE);
						browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						Launchers.killProcess(AB_STANDALONE_APP_PACKAGE);
						Launchers.startNestedActivity(context, browserIntent);
					}

				});
		}

		/**
		 * Used as the confirmation callback: records the choice and opens the market listing for
		 * the standalone package.
		 */
		private boolean openPlayStore(String bid, Context ctx, Understanding result) {

			App.self.getAnalytics().track_AB_Standalone_Button(bid, "Playstore");
			Launchers.lookAtMarketFor(ctx, AB_STANDALONE_APP_PACKAGE);
			return true;

		}

		/**
		 * When the user declines outside MainActivity, the remembered player is marked as not
		 * shown and toggled. If it had no player, this replays it and shows the bubble again.
		 * Returns false when nothing was resumed.
		 */
		private boolean openPlayStoreRejected(String bid, Context ctx, Understanding result) {

			App.self.getAnalytics().track_AB_Standalone_Button(bid, "PlaystoreRejected");
			PlayerController pc = ruPc.get();
			if (pc != null && !(ctx instanceof MainActivity)) {
				pc.setPlayerShown(false);
				pc.onPPButtonClick();
				return true;
			}
			return false;
		}

		/**
		 * Shares the resolved URL with "&ref=robin" appended, with the bubble title as subject. An
		 * empty URL shares nothing. Only the success callback is implemented.
		 */
		private void shareWithActivity(final MainActivity mainActivity) {
			resolveSSU(new SuccessFailure<String>() {

				@Override
				public void onSuccess(String ssu) {

					if (!BaseUtils.isEmpty(ssu)) {

						final String refSuurl = ssu + "&ref=robin";
						Intent share = new Intent();
						share.setAction(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_SUBJECT, title());
						share.putExtra(Intent.EXTRA_TEXT, refSuurl);
						Launchers._startNestedActivity(mainActivity, share);
						App.self.getAnalytics().track_AB_Share(burst.getBurstId());
					}
				}
			});
		}

		/**
		 * Creates the icon spans from the bitmaps and the registry of bubble views. The views are
		 * weak keys, so views the UI drops are not kept alive, and the map is synchronized because
		 * updates are posted from several threads.
		 */
		private void init() {
			ic_btn = new PlayPauseImgSpan(bm_play, bm_play_pressed, bm_pause, bm_pause_pressed);
			ic_share = new TouchableImageSpan(bm_share).setVShift(7).setAlign(Layout.Alignment.ALIGN_OPPOSITE);
			ic_ab = new TouchableImageSpan(bm_ab, bm_ab_pressed).setVShift(7);
			ic_next = new TouchableImageSpan(bm_next, bm_next_pressed).setVShift(4);
			tvm = Collections.synchronizedMap(new WeakHashMap<TextView, Boolean>());

		}

		/**
		 * The first bubble is built with the play/pause icon set by fContinue. The player
		 * registers itself under its identity hash only if that key is free;
		 * Parcellator.readResolve looks it up there.
		 */
		PlayerController(Burst burst, boolean fullShow, boolean fContinue, Integer lastPosition, int currentStep, String uuid) {
			init();
			uniqueID = uuid;
			if (lastPosition != null) {
				prevPosition = lastPosition;
				theLastPosition = lastPosition;
			}
			this.currentStep = currentStep;
			this.fullShow = fullShow;
			this.burst = burst;

			setWrapped(fContinue);
			setShowInNewBubble(true);
			setShouldHideBubbles(false);
			setShowInASeparateBubble();
			setMenuDisabled(true);
			App.self.globalObjectMap.putIfAbsent(identity = System.identityHashCode(this), this);

		}

		/**
		 * Lets showPlayer hand the bubble to MyTTS only once. addView also sets it when a view
		 * attaches.
		 */
		private boolean isPlayerShown = false;

		Integer identity = null;

		public PlayerController(Burst burst) {
			this(burst, false);
		}

		public PlayerController(Burst burst, boolean fullShow) {
			this(burst, fullShow, false, null, -1, UUID.randomUUID().toString());
		}

		public void setPlayer(TtsMediaPlayer mp) {
			this.mp = mp;
		}

		/**
		 * Starts playback of the burst clip or the full-show audio, depending on the mode. The
		 * PlayableUrl callbacks capture the player, update the icon, start or stop the progress
		 * timer, and, on a natural end, advance with nextStep. startPosition is passed as the
		 * start offset and then reset, so later plays start from 0 unless it is set again.
		 */
		public void playBurst() {
			App.self.showGoogleBanner(understanding, burst.getKeywords());
			showPlayer();

			pushCurrentState();

			pUrl = new MyTTS.PlayableUrl("", fullShow ? burst.getSource().getAudioURL() : burst.getContentURLs().getAudioURL(), false) {

				public synchronized void onPreparationStart(TtsMediaPlayer mps) {
					setPlayer(mps);
				};

				public void onSaid(boolean stopped, boolean aborted) {
					super.onSaid(stopped, aborted);
					boolean isCanceled = stopped | aborted;
					PlayerController.this.onEndPlaying(isCanceled);
					if (!isCanceled)
						PlayerController.this.nextStep();
				};

				public void onStartSpeaking() {
					PlayerController.this.onStartSpeaking();
				};

				// A suspend shows the play icon and stops the progress timer. A resume rebuilds
				// the bubble from the last play/pause state and shows it again.
				public void onSuspend() {
					fPause = false;
					ic_btn.switchPlayPause(fPause);
					outerController().stopWatching(PlayerController.this);
				}

				public boolean onResume() {

					PlayerController.this.setWrapped();
					MyTTS.showAnswerBubble(PlayerController.this, true);
					outerController().startWatching(PlayerController.this);
					return true;
				}
			};
			pUrl.setShouldHideBubbles(false).setMenuDisabled(true);
			pUrl.setSince(startPosition);
			// because it's already used and should not be used anymore
			startPosition = 0;
			MyTTS.speakText(pUrl);

		}

		/**
		 * Records play time and the share action, then shares once a MainActivity is available.
		 * Returns false when there is no burst.
		 */
		public boolean shareContent() {

			if (burst != null) {
				updateTotalTimePlayed();
				ABActionTracker.trackABAction_shareBurst(burst.getBurstId(), createAsr());
				MainActivity.runHere(context, this::shareWithActivity);
				return true;
			}
			return false;
		}

		boolean pauseIfIsPlaying() {
			if (isPlaying()) {
				onPPButtonClick();
				return true;
			}

			return false;
		}

		/**
		 * Pauses this burst if it is playing. Otherwise it aborts whatever answer bubble
		 * MainActivity is handling, or stops MyTTS speech when the context is not MainActivity.
		 */
		final synchronized void aboVoice() {
			if (!pauseIfIsPlaying()) {
				// answer bubble click case
				if (context instanceof MainActivity)
					((MainActivity) context).answerBubbleClickAbort();
				else if (MyTTS.isSpeaking()) {
					MyTTS.abort();
				}
			}
		}

		/**
		 * Advances currentStep and picks one of three paths. With 3 steps and currentStep -1, the
		 * calls play steps 0, 1 and 2; the fourth gives 3 >= 3, which counts as the last step and
		 * falls through to the server or list path. The step path also needs respectedSteps from
		 * the previous call, so a step chain interrupted outside MainActivity skips its remaining
		 * steps.
		 */
		public void nextStep() {

			boolean isInMainActivity = shouldRespectSteps();
			try {

				boolean noSteps = BaseUtils.isEmpty(burst.getSteps());
				boolean lastStep = (++currentStep) >= BaseUtils.sizeof(burst.getSteps());

				if (!noSteps && isInMainActivity && respectedSteps && !lastStep) {
					Burst.Step currentStep = burst.getSteps()[this.currentStep];

					if (currentStep.isPlayable()) {
						playBurst();
					} else {
						// A non-playable step is spoken as a message. QiListener waits for input
						// when confirmation or options are required, and otherwise moves on to the
						// next step.
						boolean cr = currentStep.isConfirmationRequired();
						boolean op = currentStep.hasAnyOptions();
						QueryInterpretation speech = new QueryInterpretation(currentStep.getMessage());
						speech.sayAndShow(cr, cr | op, new QiListener(cr, op));
					}

				} else if (App.self.shouldUseOnboarding() && isInMainActivity && (!respectedSteps || !noSteps) && (fContinue || isCurrentBurst(burst))) {

					takeNextBurstFromTheServer();

				} else {
					if (currentBurstNo == burstCount() - 2) {
						Log.d(TAG, "we just beginning to go to the last burst in the list ");
					}
					playNextBust();

				}
			} finally {
				// Records in finally, so the value is saved even if a branch throws.
				respectedSteps = isInMainActivity;
			}
		}

		private boolean shouldRespectSteps() {
			return MainActivity.isActive() || context instanceof Service;
		}

		/**
		 * A finished player advances the list only when it continues or still shows the feed's
		 * current burst, so a stale bubble does not move the index. At the end of the list the
		 * closing prompt is offered instead.
		 */
		private void playNextBust() {
			if (hasNext()) {
				if (fContinue || isCurrentBurst(burst)) {
					playOne(bursts(++currentBurstNo), true, false);
				}
			} else
				sayIHaveNoMoreAfter(false);
		}

		private transient Map<TextView, Boolean> tvm;

		/**
		 * Listener for a spoken step message. cr means confirmation is required and op means
		 * options are offered. Either one makes the app listen 50 ms after the speech ends instead
		 * of moving to the next step.
		 */
		public class QiListener implements MyTTS.OnSaidListenerMenuAborts, MyTTS.OnStringSpeakListener, SmartSerializable.WriteReplace {

			final boolean cr;
			final boolean op;
			final boolean anyInputRequired;

			public QiListener(boolean cr, boolean op) {
				this.cr = cr;
				this.op = op;
				anyInputRequired = cr || op;
			}

			public boolean isCr() {
				return cr;
			}

			public boolean isOp() {
				return op;
			}

			@Override
			public void onToSpeak() {
				if (anyInputRequired) {
					if (cr)
						ClientState.get().setState("yes_no");
					App.self.getUnderstandingStatus().setExpectingForRequestToAbServer(true);
				}
			}

			@Override
			public void onSaid(boolean aborted) {
				if (anyInputRequired) {
					App.self.tpx.schedule(new Runnable() {

						@Override
						public void run() {
							VoiceIO.listenAfterTheSpeech();

						}
					}, 50, TimeUnit.MILLISECONDS);

				}

				if (!aborted && !anyInputRequired)
					PlayerController.this.nextStep();
			}

			/**
			 * Serializes as a BurstStepMessageParcellator, which rebuilds a listener on the
			 * resolved player controller.
			 */
			@Override
			public Object writeReplace() throws ObjectStreamException {
				return new BurstStepMessageParcellator().setPlayerController(PlayerController.this).setCr(cr).setOp(op);
			}

		}

		public AudioStateRequest createAsr() {
			return createAsr(isPlaying());
		}

		/**
		 * Converts milliseconds to seconds, for example 45000 becomes 45.0. The arguments are
		 * evaluated left to right, so syncLastPosition refreshes theLastPosition before
		 * updateTotalTimePlayed adds to the total.
		 */
		public AudioStateRequest createAsr(boolean playing) {

			Log.d(TAG, "totalTimePlayed=" + totalTimePlayed);

			return new AudioStateRequest().setBurstId(burst.getBurstId()).setBurstLength(getDuration() / 1000.).setPositionInBurst(syncLastPosition() / 1000.)
					.setTotalPlayTime(updateTotalTimePlayed() / 1000.).setPlayerStatus(playing ? "play" : "pause").setFeed(abFeed).setPlayerId(uniqueID);
		}

		/**
		 * Rebuilds the bubble with the last play/pause state. It returns null if the bubble was
		 * never built.
		 */
		private Spannable setWrapped() {
			synchronized (setWrapped_SO) {
				return fPause != null ? setWrapped(fPause) : null;
			}
		}

		/**
		 * Rebuilds the whole bubble under setWrapped_SO. The existing image span is reused only if
		 * it holds a BitmapDrawable for the same URL, so the image is not fetched again. A new
		 * span loads its image asynchronously and then invalidates the views. Without an image
		 * URL, the title is the plain burst title, with no image and no full-show styling.
		 */
		private Spannable setWrapped(boolean playOrPause) {
			synchronized (setWrapped_SO) {
				fPause = playOrPause;
				SpannableStringBuilder b = new SpannableStringBuilder();
				CharSequence title = burst.getTitle();
				final String iUrl = BaseUtils.first(burst.getContentURLs().getImageURL());
				if (!BaseUtils.isEmpty(iUrl)) {

					// The image is a square, 140 units on each side, scaled for screen density.
					final int cSide = App.self.scaler.densityScaleIt(140);
					LmSpan iSpan = null;

					Spannable wrapped = getWrapped();
					if (!BaseUtils.isEmpty(wrapped)) {
						iSpan = BaseUtils.first(wrapped.getSpans(0, wrapped.length(), LmSpan.class));
						if (iSpan != null) {
							Drawable drawable = iSpan.getDrawable();
							if (drawable == null || !(drawable instanceof BitmapDrawable) || !iUrl.equals(iSpan.getImageUrl()))
								iSpan = null;
						}
					}
					// a freshly created span still has to get its image loaded
					final boolean newSpan = iSpan == null;
					if (newSpan)
						iSpan = LmSpan.createFromFutureImageSize(
								4,
								cSide,
								() -> trackLogoClick(),
								() -> trackTitleClick());

					final LmSpan _ispan = iSpan;
					if (newSpan)
						BaseUtils.silentXSafe(new RunnableWithException[] { () -> ImageFetcher.setImageTo(iUrl, result -> {
							BitmapDrawable bd = new BitmapDrawable(App.self.getResources(), result);
							bd.setBounds(0, 0, cSide, cSide);
							_ispan.setDrawable(bd);
							_ispan.setImageUrl(iUrl);
							invalidateBubbles();
						}, null, true) });
					// A null title becomes empty, and runs of whitespace collapse to single
					// spaces, so "A \n  B " becomes "A B".
					String mTitle = fullShow ? (burst.getDetails().getSource() + " > " + burst.getDetails().getShow()) : burst.getTitle();
					if (mTitle == null)
						mTitle = "";

					mTitle = mTitle.replaceAll("\\s+", " ").trim();
					title = Utils.setSpans(mTitle + "\n", iSpan, new MultiLinesSpan());

					if (fullShow) {
						title = Utils.setSpans(title, new ForegroundColorSpan(Color.rgb(1, 102, 34)));

					}

				}
				// The "00:00" text is only a carrier for the progress span and its click span,
				// which draw the bar and handle seeks. The controls row follows on its own line.
				b.append(Utils.setSpans(title, tpch)).append('\n').append(Utils.setSpans("00:00", pbarClickSpan, progressSpan.setProgress(getDurationAndPos())))
						.append("\n")
						.append(Utils.setSpans(ICON_PLACE_CHAR, ic_btn.switchPlayPause(playOrPause).setVShift(4), playPauseButton));

				// The next icon appears only while another burst may follow; see mayHaveNextBurst.
				if (mayHaveNextBurst()) {
					b.append(Utils.setSpans(ICON_PLACE_CHAR, ic_next, playNextButton));
				}
				b.append(Utils.setSpans(ICON_PLACE_CHAR, ic_ab, abButton));
				// The label names the other mode: "play burst" in full-show mode and "play full
				// show" in burst mode. It is hidden in burst mode when the burst has no full-show
				// audio.
				b.append(' ').append(
						Utils.setSpans(
								App.self.getString(fullShow ? R.string.P_Play_burst : R.string.P_Play_full_show),
								RoundedBorderSpan.newBlueBorder().setTopMargin(11).setAlign(Layout.Alignment.ALIGN_OPPOSITE).setLShift(90)
										.setHidden(!fullShow && !burst.hasFullShowAudio()), modeButton))
						.append(' ').append(Utils.setSpans(ICON_PLACE_CHAR, ic_share, shareButton));
				// The ContentSpan and ClickPropagationControlSpan (with propagation off) wrap the
				// full text, so taps on the bubble stay inside it.
				setWrapped(Utils.setSpans(b, new ContentSpan(this), new ClickPropagationControlSpan().setShouldPropagateClicks(false)));

				return b;
			}
		}

		public PlayerController showPlayer() {

			if (!this.isPlayerShown) {
				this.isPlayerShown = true;
				MyTTS.speakText(this);
			}

			return this;
		}

		public PlayerController setPlayerShown(boolean isPlayerShown) {
			this.isPlayerShown = isPlayerShown;
			return this;
		}

		/**
		 * Unlike the share and app buttons, the next button has no throttle.
		 */
		private InvisibleClickableSpan playNextButton = new InvisibleClickableSpan() {

			@Override
			public void onClick(View view) {

				playNextBust();
			}
		};
		private InvisibleClickableSpan abButton = new InvisibleClickableSpan() {

			Long lastCalled = null;

			@Override
			public void onClick(View view) {
				if (lastCalled == null || System.currentTimeMillis() - lastCalled > 6000) {
					lastCalled = System.currentTimeMillis();
					onAbButtonClick();
				}
			}
		};

		/**
		 * Redraws each registered view without setting new text. Progress and image changes live
		 * inside the existing spans, so a redraw is enough. The map's lock is held while
		 * iterating, as its synchronized wrapper requires.
		 */
		private void invalidateBubbles() {

			final Set<TextView> tvs = tvm.keySet();
			if (tvs != null)
				synchronized (tvm) {
					for (final TextView tv : tvs)
						tv.post(tv::invalidate);
				}
		}

		private void updateLook(boolean startPlaying) {
			setWrapped(startPlaying);
			updateBubbles();
		}

		/**
		 * Sets the rebuilt Spannable on every registered view, posted to each view's own queue.
		 */
		private void updateBubbles() {

			synchronized (tvm) {
				for (final Map.Entry<TextView, Boolean> en : tvm.entrySet()) {
					en.getKey().post(new Runnable() {

						@Override
						public void run() {

							TextView tv = en.getKey();
							if (tv != null)
								tv.setText(getWrapped());

						}
					});
				}
			}
		}

		/**
		 * A view joining the bubble counts as shown, so showPlayer will not add the bubble again.
		 */
		@Override
		public void addView(View view, boolean first) {
			this.isPlayerShown = true;
			final Set<TextView> tvs = tvm.keySet();
			if (tvs != null && !tvs.contains(view))
				tvm.put((TextView) view, first);
		}

		/**
		 * In burst mode, before the player reports a duration, this uses the burst's metadata
		 * seconds, rounded up to whole milliseconds: 12.25 s gives 12250. In full-show mode it
		 * returns lastReportedDurarion even while that is 0.
		 */
		public int getDuration() {

			return !fullShow && lastReportedDurarion <= 0 ? (int) Math.ceil(burst.getDuration() * 1000) : lastReportedDurarion;
		}

		/**
		 * Negative values from the player are ignored. Errors are logged and the cached position
		 * is returned. Position updates also reach the outer lastBurstPlayerPosition in burst
		 * mode.
		 */
		public int syncLastPosition() {
			TtsMediaPlayer _mp = mp;
			if (_mp != null)
				try {
					int pos = _mp.getCurrentPosition();
					if (pos >= 0)
						setTheLastPosition(pos);
					pos = _mp.getDuration();
					if (pos >= 0) {
						lastReportedDurarion = pos;
					}
				} catch (Throwable e) {
					Log.d(TAG, e.getMessage(), e);
				}
			return theLastPosition;
		}

		public void updateProgress() {
			progressSpan.setProgress(getDurationAndPos());
			invalidateBubbles();
		}

		public boolean isFullShow() {
			return fullShow;
		}

		/**
		 * Reports the action using the pre-tap playing state, flips the mode, resets the counters
		 * and restarts playback. Entering full show starts 3 s before the burst's point in the
		 * source: offset 600.5 s plus 20000 ms played gives 617500 ms. Returning to burst mode
		 * starts at 0. setStartPosition runs after the flip, so a full-show start does not
		 * overwrite lastBurstPlayerPosition.
		 */
		private void switchMode() {
			updateTotalTimePlayed();
			AudioStateRequest asr = createAsr(wasPlayingBeforeAbo.getAndSet(false) || isPlaying());
			if (!fullShow) {
				ABActionTracker.trackABAction_keepListening(burst.getBurstId(), asr);
				App.self.getAnalytics().track_AB_Full_Show_Button(burst.getBurstId());
			} else {
				ABActionTracker.trackABAction_backToBurst(burst.getBurstId(), asr);
				App.self.getAnalytics().track_AB_Back_Button(burst.getBurstId());
			}
			fullShow = !fullShow;
			playedTillTheEnd = false;
			lastReportedDurarion = 0;
			resetTotalTimePlayed();
			updateLook(false);
			setStartPosition(fullShow ? Math.max(getCurrentPosition() + (int) (burst.getSource().getPosition() * 1000) - 3000, 0) : 0);
			playBurst(false);
		}

		/**
		 * An ending that was not aborted counts as played to the end only if the player still
		 * reports playing at that moment. In burst mode this also records the id and the
		 * end-of-play events. After that, the position is synced, an aborted player is stopped,
		 * the player is dropped and the bubble shows the play icon.
		 */
		public void onEndPlaying(boolean aborted) {
			stopWatching(this);
			updateTotalTimePlayed();
			if (!aborted) {
				TtsMediaPlayer _mp = mp;
				if (_mp != null) {
					try {
						if (_mp.isPlaying()) {
							playedTillTheEnd = true;
							if (!fullShow) {
								AudioburstFeedController2.this.playedTillTheEnd.add(burst.getBurstId());
								ABActionTracker.trackABAction_endOfPlay(burst.getBurstId(), createAsr());
								App.self.getAnalytics().track_AB_EndOfBurst(burst.getBurstId());

							}
						}
					} catch (Throwable e) {
					}
				}
			}

			if (mp != null) {
				syncLastPosition();
				if (aborted)
					try {
						mp.stop();
					} catch (Throwable ignored) {
					}
			}
			mp = null;

			updateLook(false);
		}

		/**
		 * Reports playing, and un-hides the bubble as a side effect when playback is active. Any
		 * player error counts as not playing.
		 */
		public boolean isPlaying() {
			try {
				TtsMediaPlayer _mp = mp;
				if (_mp != null) {
					boolean playing = _mp.isPlaying();
					if (playing)
						setHiddenForSuzie(false);
					return playing;
				}
			} catch (Throwable e) {
			}
			return false;
		}

		/**
		 * Returns (duration, position) for the progress span. It prefers live player values and
		 * keeps the cached ones when the player is missing, reports negatives, or throws.
		 */
		private android.util.Pair<Integer, Integer> getDurationAndPos() {
			int pos = theLastPosition, mpPos;
			int dur = getDuration();
			try {
				TtsMediaPlayer _mp = mp;
				if (_mp != null) {
					mpPos = _mp.getCurrentPosition();
					if (mpPos >= 0) {
						setTheLastPosition(pos = mpPos);
					}
					mpPos = _mp.getDuration();
					if (mpPos >= 0)
						dur = mpPos;
				}
			} catch (Throwable e) {
			}

			return new android.util.Pair<Integer, Integer>(dur, pos);
		}

		public void playBurst(boolean fContinue) {
			this.fContinue = fContinue;
			playBurst();
		}

		/**
		 * A burst without steps plays at once. With steps, nextStep starts at step 0 because
		 * currentStep begins at -1.
		 */
		public PlayerController performAllSteps(boolean fContinue) {

			this.fContinue = fContinue;

			if (BaseUtils.isEmpty(burst.getSteps())) {
				showPlayer();
				playBurst();
			} else
				this.nextStep();

			return this;
		}

		/**
		 * Shows the pause icon and starts the progress timer. Start of play is tracked only in
		 * burst mode, when both the player position and startPosition are 0.
		 */
		public void onStartSpeaking() {
			fPause = true;
			playedTillTheEnd = false;
			ic_btn.switchPlayPause(true);
			startWatching(this);

			if (!fullShow) {
				TtsMediaPlayer _mp = mp;
				if (_mp != null)
					try {
						if (_mp.getCurrentPosition() == 0 && startPosition == 0) {
							updateTotalTimePlayed();
							ABActionTracker.trackABAction_startOfPlay(burst.getBurstId(), createAsr());
							App.self.getAnalytics().track_AB_Start_burst(burst.getBurstId(), abFeed.getActualQuery(), abFeed.isOnboardingFeed());
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
			}

		}

		public int getCurrentPosition() {
			return theLastPosition;
		}

		public PlayerController setStartPosition(int startPosition) {
			this.startPosition = startPosition;
			setTheLastAndPrevPosition(startPosition);
			return this;
		}

		private void setTheLastAndPrevPosition(int pos) {
			prevPosition = pos;
			setTheLastPosition(pos);
		}

		/**
		 * In burst mode, the outer lastBurstPlayerPosition follows this value, and readDetailed
		 * uses it to start the full show.
		 */
		private void setTheLastPosition(int pos) {
			this.theLastPosition = pos;
			if (!fullShow)
				outerController().lastBurstPlayerPosition = pos;
		}

		/**
		 * In burst mode, moves the previous last burst and its position into the prev* fields and
		 * makes this burst the last one, at position 0.
		 */
		private void pushCurrentState() {

			if (!fullShow) {
				prevBurst = lastBurst;
				prevBurstPlayerPosition = lastBurstPlayerPosition;
				lastBurstPlayerPosition = 0;
				lastBurst = burst;
			}
		}

		/**
		 * Handles play/pause in three cases. With no player, it starts a new play from the
		 * remembered position, unless the burst was played to the end. A playing player is paused
		 * and its position synced. A paused player short of its end resumes, after any other
		 * speech is aborted. A paused player at or past its duration is left alone.
		 */
		void onPPButtonClick() {
			TtsMediaPlayer _mp = mp;
			if (_mp == null) {
				if (!playedTillTheEnd)
					startPosition = theLastPosition;

				aboVoice();

				updateTotalTimePlayed();
				ABActionTracker.trackABAction_Play(burst.getBurstId(), createAsr());
				App.self.getAnalytics().track_AB_Play(burst.getBurstId());
				setHiddenForSuzie(false);
				playBurst(false);

			} else
				try {
					if (_mp.isPlaying()) {
						updateTotalTimePlayed();
						ABActionTracker.trackABAction_Pause(burst.getBurstId(), createAsr());
						App.self.getAnalytics().track_AB_Pause(burst.getBurstId());
						mp.pause();
						syncLastPosition();
					} else if (mp.getCurrentPosition() < mp.getDuration()) {
						setHiddenForSuzie(false);
						if (MyTTS.isSpeakingNot(pUrl)) {
							aboVoice();
							// mp is read again because aborting the other speech may end this play
							// and clear the field. In that case a fresh play starts instead of a
							// resume.
							if (mp == null) {
								updateTotalTimePlayed();
								ABActionTracker.trackABAction_Play(burst.getBurstId(), createAsr());
								App.self.getAnalytics().track_AB_Play(burst.getBurstId());
								playBurst(false);
								return;
							}
						}
						updateLook(true);
						pushCurrentState();

						ABActionTracker.trackABAction_Play(burst.getBurstId(), createAsr());
						App.self.getAnalytics().track_AB_Play(burst.getBurstId());
						mp.start();
					}

				} catch (Throwable e) {
					Log.e(TAG, "mp.stop()", e);
				}

		}

		/**
		 * A cancelled wrapper drops the player, so the next play/pause starts playback again.
		 */
		@Override
		public void onSaid(boolean cancelled, boolean aborted) {
			super.onSaid(cancelled, aborted);
			if (cancelled)
				mp = null;
		}

		public boolean isPlayedTillTheEnd() {
			return playedTillTheEnd;
		}

		public void setHiddenForSuzie(boolean hiddenForSuzie) {
			if (this.hiddenForSuzie && !hiddenForSuzie) {
				Log.d(TAG, "clear hiddenForSuzie");
			}
			this.hiddenForSuzie = hiddenForSuzie;
		}

		public boolean isHiddenForSuzie() {
			return hiddenForSuzie;
		}

		public Burst getBurst() {
			return burst;
		}

		/**
		 * Full-show mode shows the show name. Burst mode builds "aired 5 minutes ago on Show"; see
		 * formatTimestamp. Trailing periods are removed, so "Show." becomes "Show".
		 */
		public String title() {

			String ret = "";

			if (fullShow)
				ret += burst.getSource().getShowName();
			else
				ret += "aired " + formatTimestamp(burst.getPublicationDate()) + " on " + burst.getSource().getShowName();

			while (ret.endsWith(".") && ret.length() > 0)
				ret = ret.substring(0, ret.length() - 1);

			return ret;
		}

		/**
		 * Serializes as a Parcellator snapshot of the player state. On read, it resolves to the
		 * live player with the same identity when one is registered.
		 */
		@Override
		public Object writeReplace() throws ObjectStreamException {
			return new Parcellator().setFeedController(AudioburstFeedController2.this).setBurst(burst).setFullShow(isFullShow()).setPlaying(isPlaying())
					.setPlayedTillTheEnd(isPlayedTillTheEnd()).setCurrentPosition(getCurrentPosition()).setTotalTimePlayed(totalTimePlayed)
					.setUuid(uniqueID).set_2secPlaying_sent(is_2secPlaying_sent()).setCurrentStep(currentStep).setIdentity(identity);
		}

		/**
		 * -1 until the first step. Carried through the Parcellator so a restored player continues
		 * from the same step.
		 */
		private int currentStep = -1;

		public Burst.Step getCurrentStep() {
			return currentStep >= 0 && currentStep < BaseUtils.sizeof(burst.getSteps()) ? burst.getSteps()[currentStep] : null;
		}

		public String getCurrentStepMessage() {
			final Burst.Step step = getCurrentStep();
			return step == null ? null : step.getMessage();
		}

		/**
		 * Shows the current step's message as text only in burst mode before playback moves past
		 * 0. Otherwise the text is empty.
		 */
		@Override
		public String toString() {
			String s = getCurrentStepMessage();
			if (!fullShow && getCurrentPosition() <= 0 && !BaseUtils.isEmpty(s))
				return s;
			else
				return "";
		}

		public boolean is_2secPlaying_sent() {
			return _2secPlaying_sent;
		}

		/**
		 * Returns a new task only when there is none, the current one is cancelled, or the base's
		 * timerHolder is not waiting. Otherwise it returns null. While playing, the first tick
		 * records the base time, the 2-second event fires once, and every 10000 ms a Playing event
		 * is sent and the base resets: base t, 2s event at t+2000, Playing at t+10000 and t+20000.
		 */
		public TTask getNewTimerTask() {
			if (timerTask == null || timerTask.isCancelled() || !timerHolder.isWaiting())
				return timerTask = new TTask() {
					long abPlayActionSentAt = 0;

					private void trackABAction_2secPlaying(String id) {
						ABActionTracker.trackABAction_2secPlaying(id, createAsr());
					}

					private void updatePlayingTimeCount() {
						App.self.markLastEndSpeechTime();
						updateTotalTimePlayed();
					}

					@Override
					public void run() {
						try {
							Burst burst = PlayerController.this.burst;
							String id = burst == null ? null : burst.getBurstId();

							if (burst != null) {

								if (isPlaying()) {
									boolean send2secAbActionNow = abPlayActionSentAt == 0;
									long now = System.currentTimeMillis();
									if (send2secAbActionNow)
										abPlayActionSentAt = now;
									long elapsed = now - abPlayActionSentAt;
									boolean send2secPlayingEvent = !_2secPlaying_sent && elapsed >= 2000;
									if (send2secPlayingEvent) {
										updatePlayingTimeCount();
										trackABAction_2secPlaying(id);
										_2secPlaying_sent = true;
									}

									if (elapsed >= 10000) {
										abPlayActionSentAt = now;
										// The play time was already updated when the 2-second
										// event fired in the same tick.
										if (!send2secPlayingEvent)
											updatePlayingTimeCount();
										ABActionTracker.trackABAction_Playing(id, createAsr());
									}
								}
							}
						} catch (Throwable e) {
							Log.e(TAG, "timerTask", e);
						}
						// Runs on every tick, even when the tracking above fails or the burst is
						// not playing.
						updateProgress();
					}

				};
			return null;
		}

		private void resetTotalTimePlayed() {
			prevPosition = 0;
			totalTimePlayed = 0;
		}

		/**
		 * Adds only forward movement. With prevPosition 10000 and theLastPosition 25000, it adds
		 * 15000. A rewind to 5000 adds nothing and moves prevPosition to 5000.
		 */
		private int updateTotalTimePlayed() {

			if (theLastPosition > prevPosition) {

				totalTimePlayed += (theLastPosition - prevPosition);
			}
			prevPosition = theLastPosition;
			return totalTimePlayed;
		}

		public PlayerController setTotalTimePlayed(int totalTimePlayed) {
			this.totalTimePlayed = totalTimePlayed;
			return this;
		}

		public PlayerController setUniqueID(String uniqueID) {
			this.uniqueID = uniqueID;
			return this;
		}

		public PlayerController set_2secPlaying_sent(boolean _2secPlaying_sent) {
			this._2secPlaying_sent = _2secPlaying_sent;
			return this;
		}

		public MultipleEventHandler.EventSource getTimerES() {
			return es;
		}

		public void setTimerES(MultipleEventHandler.EventSource es) {
			this.es = es;
		}

		public TTask getTimerTask() {
			return timerTask;
		}

	}

	/**
	 * Empty marker interface that PlayerController implements.
	 */
	public interface IDoNotWelcome {

	}

	@Data
	@Accessors(chain = true)
	public static class Parcellator implements SmartSerializable.ReadResolve {
		protected boolean fullShow = false;

		protected boolean playing = false;

		protected boolean playedTillTheEnd = false;

		protected Burst burst = null;

		protected int currentPosition = 0;

		protected int currentStep = -1;

		protected int totalTimePlayed = 0;

		protected AudioburstFeedController2 feedController = null;

		protected Integer identity = null;

		protected String uuid = null;

		protected boolean _2secPlaying_sent = false;

		/**
		 * Returns the registered live player when there is one. Otherwise it builds a new player
		 * from the saved burst, mode, position, step, uuid and counters, with fContinue false.
		 */
		@Override
		public Object readResolve() throws ObjectStreamException {

			final PlayerController pc = (PlayerController) App.self.globalObjectMap.get(identity);
			if (pc != null)
				return pc;
			return feedController.new PlayerController(burst, fullShow, false, currentPosition, currentStep, uuid).setTotalTimePlayed(totalTimePlayed)
					.set_2secPlaying_sent(_2secPlaying_sent);
		}

	}

	/**
	 * Serialized form of QiListener, which is an inner class and needs its owning player.
	 */
	@Data
	@Accessors(chain = true)
	public static class BurstStepMessageParcellator implements SmartSerializable.ReadResolve {

		protected PlayerController playerController = null;

		protected boolean cr, op;

		/**
		 * Returns null when there is no player or the listener cannot be built.
		 */
		@Override
		public Object readResolve() throws ObjectStreamException {
			if (playerController != null)
				try {
					return playerController.new QiListener(cr, op);
				} catch (Throwable e) {
					Log.e(TAG, e.getMessage(), e);
				}

			return null;
		}

	}

	/**
	 * init clears the static weak reference. getAndBindContext sets it again right after
	 * construction.
	 */
	public AudioburstFeedController2(Context ctx, ABFeed2 abFeed) {
		super();
		init();
		this.context = ctx;
		this.progress = ctx instanceof ProgressIndicatorHolder ? (ProgressIndicatorHolder) ctx : null;
		this.abFeed = abFeed;
		App.self.globalObjectMap.putIfAbsent(identity = System.identityHashCode(this), this);
	}

	/**
	 * Reuses the live shared controller if one exists, pointing it at the new Context and that
	 * context's progress holder. A different feed object, compared by reference, resets the burst
	 * index.
	 */
	public static IFeed getAndBindContext(Context ctx, ABFeed2 abFeed) {
		AudioburstFeedController2 p;
		synchronized (AudioburstFeedController2.class) {
			p = wr == null ? null : wr.get();
			if (p == null)
				wr = BaseUtils.weakReference(p = new AudioburstFeedController2(ctx, abFeed));
			else {
				p.context = ctx;
				p.progress = ctx instanceof ProgressIndicatorHolder ? (ProgressIndicatorHolder) ctx : null;
				if (p.abFeed != abFeed) {
					p.abFeed = abFeed;
					p.currentBurstNo = -1;
				}
			}
		}
		return p;
	}

	private void init() {
		context = null;
		wr = null;
	}

	private int burstCount() {
		ABFeed2 t_abFeed = this.abFeed;
		return t_abFeed == null ? 0 : BaseUtils.sizeof(t_abFeed.getBursts());
	}

	/**
	 * Returns null for a missing feed, a negative index, or an index past the end.
	 */
	private Burst bursts(int n) {
		ABFeed2 t_abFeed = this.abFeed;
		if (t_abFeed != null) {
			if (n >= 0) {
				Burst[] bursts = t_abFeed.getBursts();
				return BaseUtils.isEmpty(bursts) || bursts.length <= n ? null : bursts[n];
			}
		}
		return null;
	}

	@Override
	public Context getContext() {
		return context;
	}

	void playOne(Burst burst) {
		playOne(burst, false, false);
	}

	/**
	 * Each play gets a new PlayerController and bubble.
	 */
	void playOne(Burst burst, boolean fContinue, boolean prev) {

		new PlayerController(burst, false).performAllSteps(fContinue);
	}

	/**
	 * Starts the full show 3 s before the clip's point in the source. Offset 300 s plus position
	 * 10000 ms gives 307000 ms, and results below 0 become 0.
	 */
	void playFullShow(Burst burst, int position) {
		new PlayerController(burst, true).setStartPosition(Math.max((int) (burst.getSource().getPosition() * 1000) + position - 3000, 0)).playBurst(false);
	}

	public boolean hasNext() {
		return bursts(currentBurstNo + 1) != null;
	}

	/**
	 * Resumes the most recent player unless it finished. Otherwise moves on to the next burst.
	 */
	@Override
	public void coutinueReading() {
		PlayerController pc = getRecentPlayerController();
		if (pc != null && !pc.isPlayedTillTheEnd()) {
			pc.onPPButtonClick();
		} else {
			continueReadingFromTheNext();
		}
	}

	/**
	 * True when the previous understanding asked for confirmation. sayIHaveNoMoreAfter then
	 * replays it as an answered yes/no.
	 */
	private boolean isPrevCommandAudioburstConditional() {
		Understanding prevUnd = this.prevUnderstanding;

		if (prevUnd != null && prevUnd.isAudioburstCommand() && prevUnd.isConfirmationRequired()) {
			return true;
		}
		return false;
	}

	/**
	 * In onboarding, a burst with steps can still get a next burst from the server. Otherwise this
	 * depends only on the list.
	 */
	private boolean mayHaveNextBurst() {
		if (App.self.shouldUseOnboarding()) {
			Burst b = bursts(currentBurstNo);
			if (b != null && !BaseUtils.isEmpty(b.getSteps())) {
				return true;
			}
		}
		return hasNext();
	}

	/**
	 * For a feed with a category list, offers more of the first burst's category, with the
	 * microphone flag cleared on the current understanding.
	 */
	private void afterStagingBurst() {

		if (abFeed.hasCategotyList()) {
			clearListenFlag();
			staging_after_burst_sentence_said = true;
			String cat = abFeed.getCategories().resolve2Name(abFeed.getFirstBurstCategory());
			Understanding und = createCategoryRequest(cat).setAbOfferUserAnswer(true);
			App.self.getAnalytics().track_CategoryOffer("Yes_Show", cat);
			App.self.runUnderstanding(context, und, true);

		}
	}

	/**
	 * Runs when the list is exhausted. A user command following a conditional prompt replays that
	 * prompt as answered. Otherwise, while the outro is unsaid, it offers popular tags, runs the
	 * staging follow-up, or speaks a closing prompt.
	 */
	private void sayIHaveNoMoreAfter(boolean userCommand) {

		boolean stagingOutroNotSaid = abFeed.isStagingFeed() && !staging_after_burst_sentence_said;
		boolean afterBurstNotSaid = !after_burst_sentence_said && !abFeed.isStagingFeed();

		boolean didYouKnowCase = isPrevCommandAudioburstConditional();
		if (userCommand && didYouKnowCase) {
			clearListenFlag();
			Understanding result = this.prevUnderstanding;
			result.setConfirmationRequired(false).setQueryInterpretation((CharSequence) null).setSimmulateYesNoResponse(true);
			App.self.runUnderstanding(context, result, true);
			return;

		}

		if (stagingOutroNotSaid || afterBurstNotSaid) {

			if (abFeed.isAbOfferPopularTags()) {
				App.self.runUnderstanding(context, new Understanding(128).setQueryInterpretation(R.string.P_Q_AB_No_Cat_No), true);
			} else if (abFeed.isStagingFeed() && userCommand) {
				afterStagingBurst();
			} else {

				MyTTS.speakText(new MyTTS.Wrapper(abFeed.isStagingFeed() ? Utils.getRandomString(R.array.P_Q_AB_Yes_Cat_More_Prefix) : R.string.bursts_prompt_1) {
					@Override
					public void onSaid(boolean aborted) {
						super.onSaid(aborted);
						if (!aborted && abFeed.isStagingFeed()) {
							afterStagingBurst();
						}
					}
				}.setShowInNewBubble(true));
			}

			if (!abFeed.isStagingFeed()) {
				after_burst_sentence_said = true;
			}

			// Prevents the plain "no more bursts" line from being said on top of the outro.
			userCommand = false;

		}

		if (userCommand) {
			sayIHaveNoMore();
		}
	}

	/**
	 * When the previous call could not honour steps, the intent carries a sync request. At the end
	 * of the list, a sync request for the current index is posted first and the intent runs after
	 * it completes. Otherwise the next index is passed as a parameter. The cast requires the
	 * context to be a ProgressIndicatorHolder.
	 */
	private void takeNextBurstFromTheServer() {

		final Intent it = App.self.createAudioburstIntent("next");

		if (!respectedSteps) {
			final int nextNo = currentBurstNo + 1;
			HashMap<String, Object> params = new HashMap<String, Object>(1);
			if (nextNo >= burstCount()) {
				params.put("param", currentBurstNo);
				Pair urlAndJsonData = RequestFormers.createUnifiedAbRq("sync", params);
				final MultipleEventHandler.EventSource es = ((ProgressIndicatorHolder) context).showProgress();
				try {
					new Fetcher() {

						@Override
						protected void onPostExecute(Object result) {
							super.onPostExecute(result);
							es.fireEvent();
							App.self.runRobinIntent(AudioburstFeedController2.this.getContext(), it, true);
						}
					}.execute((URL) urlAndJsonData.first, (String) urlAndJsonData.second, null);
					return;
				} catch (Throwable e) {
					// If starting the fetch throws, the progress indicator is closed and the
					// intent runs below without sync parameters.
					es.fireEventFromGui();
				}
			} else {
				params.put("param", nextNo);
				it.putExtra("EXTRA_ParamsForAudioburst", params);
				it.putExtra("query", "sync");
			}
		}
		App.self.runRobinIntent(getContext(), it, true);
	}

	private Understanding createCategoryRequest(String cat) {

		return AudioburstFeedControllerBase.createCategoryRequest(abFeed.getCategories(), cat, R.string.P_Q_AB_Yes_Cat_More, R.string.P_Q_AB_No_Cat_No);
	}

	private Burst currentBurst() {
		return bursts(currentBurstNo);
	}

	private boolean isCurrentBurst(final Burst burst) {
		return burst == currentBurst();
	}

	private String currentBurstId() {
		final Burst b = currentBurst();
		return b == null ? null : b.getBurstId();
	}

	/**
	 * Reports a skip, then in onboarding asks the server for the next burst when the current burst
	 * has steps. Otherwise it plays the next burst in the list or gives the closing prompt.
	 */
	private void continueReadingFromTheNext() {
		reportABAction_Skip();
		if (App.self.shouldUseOnboarding()) {
			final Burst currentBurst = this.currentBurst();
			if (currentBurst != null && !BaseUtils.isEmpty(currentBurst.getSteps())) {

				if (understanding != null)
					understanding.setActivateMicrophone(false);

				takeNextBurstFromTheServer();

				return;
			}
		}

		if (hasNext()) {
			final Burst b = bursts(++currentBurstNo);
			App.self.getAnalytics().track_AB_Continue(b.getBurstId());
			playOne(b, true, false);
		} else {
			sayIHaveNoMoreAfter(true);
		}
	}

	private void reportABAction_Skip() {
		final Burst currentBurst = currentBurst();
		// Bursts heard to the end in burst mode are not reported as skipped.
		if (currentBurst != null && !playedTillTheEnd.contains(currentBurst.getBurstId())) {
			ABActionTracker.trackABAction_Skip(currentBurst.getBurstId(), createAsr(currentBurst));
		}
	}

	private void clearListenFlag() {
		Understanding result = this.understanding;

		if (result != null)
			result.setActivateMicrophone(false);
	}

	/**
	 * Prefers the recent player's live state. The fallback passes the burst's duration unchanged,
	 * which is in seconds, as PlayerController's milliseconds-to-seconds conversion implies.
	 */
	private AudioStateRequest createAsr(final Burst b) {
		final PlayerController pc = getRecentPlayerController();
		if (pc != null)
			try {
				return pc.createAsr();
			} catch (Throwable e) {
				Log.e(TAG, e.getMessage(), e);
			}
		return new AudioStateRequest().setBurstId(b.getBurstId()).setBurstLength(b.getDuration()).setPositionInBurst(0.).setFeed(abFeed);
	}

	/**
	 * Returns at once for the same context. Rebinding to MainActivity un-hides the recent player's
	 * bubble.
	 */
	@Override
	public boolean bindConext(Context ctx) {
		synchronized (AudioburstFeedController2.class) {
			if (ctx == this.context)
				return true;
			this.context = ctx;
			this.progress = ctx instanceof ProgressIndicatorHolder ? (ProgressIndicatorHolder) ctx : null;
		}

		PlayerController pc = getRecentPlayerController();
		if (pc != null)
			if (context instanceof MainActivity)
				pc.setHiddenForSuzie(false);
			else if (context instanceof SuzieService) {
				Log.d(TAG, "binding to Suze");
			}
		return true;
	}

	@Override
	public void readAgain() {
		Burst cb = currentBurst();
		if (cb != null) {
			ABActionTracker.trackABAction_Repeat(cb.getBurstId(), createAsr(cb));
			App.self.getAnalytics().track_AB_Repeat(cb.getBurstId());
			playOne(cb, false, true);
		}
	}

	@Override
	public void readDetailed() {

		App.self.getAnalytics().track_AB_Full_Show_Voice(currentBurstId());
		readDetailed(true);
	}

	/**
	 * Starts the full show for the current burst at the last burst position. If this is not the
	 * first burst and less than 3 s of it played, it uses the previous burst instead, 3 s before
	 * where that one stopped: 42000 becomes 39000.
	 */
	private void readDetailed(boolean useUserQuery) {
		int cbn = currentBurstNo;
		if (cbn >= 0) {
			Burst b = bursts(cbn);
			int newPosition = lastBurstPlayerPosition;
			if (currentBurstNo > 0 && newPosition < 3000) {
				Burst prevBurst = this.prevBurst;
				if (prevBurst != null) {
					newPosition = Math.max(prevBurstPlayerPosition - 3000, 0);
					b = prevBurst;
				}
			}

			if (useUserQuery) {
				Understanding und = understanding;
				if (und != null) {
					QueryInterpretation qi = und.getQueryInterpretation();
					if (qi != null) {
						// Fills the show name into the spoken interpretation before it is said.
						qi.expandMacros("showname", b.getSource().getShowName());
						qi.sayAndShow(understanding.isConfirmationRequired());
					}
				}
			}
			playFullShow(b, newPosition);
		}
	}

	@Override
	public void readNext() {
		continueReadingFromTheNext();
	}

	@Override
	public void readPrevious() {
		// Steps back one burst. At index 0 or -1 it says there are no more.
		if (currentBurstNo > 0) {
			Burst oldBurst = currentBurst();
			Burst newBurst = bursts(--currentBurstNo);
			ABActionTracker.trackABAction_Back(newBurst.getBurstId(), createAsr(oldBurst));
			App.self.getAnalytics().track_AB_Previous(newBurst.getBurstId());
			playOne(newBurst, false, true);
		} else {
			sayIHaveNoMore();
		}

	}

	private void sayIHaveNo() {
		MyTTS.speakText("I have no  bursts in the list");

	}

	private void sayIHaveNoMore() {
		MyTTS.speakText(R.string.P_No_More_Bursts);
	}

	/**
	 * Plays from index n. A null, negative or too-large n starts at 0: n=3 with 5 bursts sets 2
	 * and then plays 3, while n=7 sets -1 and then plays 0. An empty feed says there are none.
	 */
	public void readAll(Integer n) {
		currentBurstNo = n == null || n < 0 || n >= burstCount() ? -1 : n - 1;
		if (hasNext()) {
			playOne(bursts(++currentBurstNo), true, false);
		} else
			sayIHaveNo();
	}

	@Override
	public void setUnderstanding(final Understanding understanding) {
		Understanding u = this.understanding;
		if (understanding != u) {
			prevUnderstanding = u;
			this.understanding = understanding;
		}
	}

	/**
	 * Under 60 minutes it shows minutes. Earlier today it shows whole hours, so 150 minutes
	 * becomes "2 hours ago". Within 7 days it shows the weekday in US English. Older dates use
	 * formatMessageDate.
	 */
	static CharSequence formatTimestamp(Date publicationDate) {
		final Date now = new Date();
		long minutesBetween = BaseUtils.minutesBetween(publicationDate, now);

		if (minutesBetween < 60) {
			return minutesBetween == 0 ? "just now" : minutesBetween == 1 ? "one minute ago" : minutesBetween + " minutes ago";
		}

		if (Utils.isToday(publicationDate)) {
			long hoursBetween = minutesBetween / 60;
			return hoursBetween == 1 ? "one hour ago" : hoursBetween + " hours ago";
		}

		if (BaseUtils.daysBetween(publicationDate, now) < 7) {
			Calendar _c = Calendar.getInstance();
			_c.setTime(publicationDate);
			// less than 7 days ago
			if (minutesBetween / (60 * 24) < 7) {
				return new StringBuilder("on ").append(_c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US)).toString();
			}
		}

		return Utils.formatMessageDate(publicationDate, false);

	}

	/**
	 * Returns the live controller registered under the saved identity. If there is none, this copy
	 * registers itself under its own identity hash.
	 */
	@Override
	public Object readResolve() throws ObjectStreamException {
		if (identity != 0) {
			final AudioburstFeedController2 t = (AudioburstFeedController2) App.self.globalObjectMap.get(identity);
			if (t != null)
				return t;
		}
		App.self.globalObjectMap.put(identity = System.identityHashCode(this), this);
		return this;
	}

}
