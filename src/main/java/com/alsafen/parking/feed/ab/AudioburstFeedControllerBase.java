/*
 * Shared base for Audioburst feed controllers: it builds category-offer requests, tracks player
 * controllers, supplies density-scaled player icons and runs a 100 ms timer task per player. A
 * static weak set records the watched PlayerControllers so that static lookups can find the one
 * playing. startWatching and stopWatching work as a pair under timerSO. Each scheduled task takes
 * an event source from timerHolder, which creates a new Timer when its counter is zero. A
 * successfully cancelled task fires its source on the main thread, and timerHolder's onCompletion
 * purges and cancels the Timer.
 */
package com.alsafen.parking.feed.ab;

import android.graphics.drawable.Drawable;

import com.alsafen.parking.App;
import com.alsafen.parking.MultipleEventHandler;
import com.alsafen.parking.R;
import com.alsafen.parking.feed.IFeed;
import com.alsafen.parking.feed.ab.AudioburstFeedController2.PlayerController;
import com.alsafen.parking.model.Understanding;
import com.alsafen.parking.model.audioburst.ABCategories;
import com.alsafen.parking.tts.MyTTS;
import com.alsafen.parking.utils.Utils;

import java.util.Collections;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

@SuppressWarnings("serial")
public abstract class AudioburstFeedControllerBase implements IFeed, Understanding.IUnderstandingConsumer {

    public final static int SHARE_BUTTON_HEIGHT = 43, BUTTON_HEIGHT = 50;

    /**
     * Weak keys let a controller that never reached stopWatching still be garbage collected; a
     * synchronized set must be locked by hand while iterating, as done below.
     */
    private static Set<PlayerController> pCtrls = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<PlayerController, Boolean>()));

    static final String TAG = AudioburstFeedControllerBase.class.getSimpleName();
    public static final char ICON_PLACE_CHAR = 9744;

    /**
     * The display name for "world" becomes "World news" or similar, so the spoken offer reads
     * naturally; noAction sets what happens when the user answers no.
     */
    public static Understanding createCategoryRequest(ABCategories categories,
                                                      String what, Object source, Integer noAction) {

        String categoryName = categories.resolve2DisplayName(what);

        if ("world".equalsIgnoreCase(categoryName)) {
            categoryName += " news";
        }

        return new Understanding(125)
                .setDescription(what)
                .setConfirmationRequired(true)
                .setActivateMicrophone(true)
                .setConfirmationRequiredOnNo(noAction)
                .setAbOfferCategories(true)
                .setAbCategories(categories)
                .setQueryInterpretation(Utils.getString(source, "category", categoryName, "username", App.self.getNameOfUser()));
    }

    /**
     * Returns the first playing controller in set order, or null when none plays.
     */
    public static PlayerController getPlayingPlayerController() {
        synchronized (pCtrls) {
            for (PlayerController pc : pCtrls) {
                if (pc.isPlaying()) {
                    return pc;
                }
            }
        }

        return null;
    }

    /**
     * Falls back to the source of the last TTS bubble when that source exposes a PlayerController,
     * so a paused player can still be found.
     */
    public static AudioburstFeedController2.PlayerController getRecentPlayerController() {

        AudioburstFeedController2.PlayerController res = getPlayingPlayerController();

        if (res == null) {

            Object _res = MyTTS.getLastBubbleSource();

            if (_res != null) {
                res = MyTTS.Wrapper.findInterface(_res, AudioburstFeedController2.PlayerController.class);
            }

        }

        return res;
    }

    /**
     * Each instance loads its own drawables; field initializers run before the constructor body,
     * which then sets their bounds.
     */
    protected final transient Drawable bm_play = App.self.getMyDrawable(R.drawable.ic_play_robin_icon_not_pressed);
    protected final transient Drawable bm_play_pressed = App.self.getMyDrawable(R.drawable.ic_play_robin_icon_pressed);
    protected final transient Drawable bm_pause = App.self.getMyDrawable(R.drawable.ic_pause_robin_icon);
    protected final transient Drawable bm_pause_pressed = App.self.getMyDrawable(R.drawable.ic_pause_robin_icon_pressed);
    protected final transient Drawable bm_next = App.self.getMyDrawable(R.drawable.ic_next_robin_icon2);
    protected final transient Drawable bm_next_pressed = App.self.getMyDrawable(R.drawable.ic_next_robin_icon2_pressed);
    protected final transient Drawable bm_ab = App.self.getMyDrawable(R.drawable.ic_a_logo_icon);
    protected final transient Drawable bm_ab_pressed = App.self.getMyDrawable(R.drawable.ic_a_logo_icon_pressed);
    protected final transient Drawable bm_share = App.self.getMyDrawable(R.drawable.ic_share_robin_icon);

    protected AudioburstFeedControllerBase() {
        // Player buttons are scaled from 50 density units, the logo and share icons from 43.
        int playerIconSize = App.self.scaler.densityScaleIt(BUTTON_HEIGHT);
        int abIconSize = App.self.scaler.densityScaleIt(SHARE_BUTTON_HEIGHT);

        Utils.setBounds(playerIconSize, bm_play, bm_play_pressed, bm_pause, bm_pause_pressed, bm_next, bm_next_pressed);
        Utils.setBounds(abIconSize, bm_ab, bm_ab_pressed);
        Utils.setBounds(abIconSize, bm_share);
    }

    /**
     * cancelled turns true only when super.cancel returned true, meaning this call stopped a
     * scheduled task; once set it stays true.
     */
    abstract protected static class TTask extends TimerTask {

        private boolean cancelled = false;

        public boolean cancel() {
            boolean res = super.cancel();
            cancelled |= res;
            return res;

        }

        public boolean isCancelled() {
            return cancelled;
        }

    }

    /**
     * Created lazily by timerHolder, because a cancelled java.util.Timer can never schedule again.
     */
    private Timer timer = null;
    private Object timerSO = new Object();

    MultipleEventHandler timerHolder = new MultipleEventHandler() {

        @Override
        public EventSource newEventSource() {
            // A counter of zero means no outstanding sources, so the previous Timer, if any, was
            // cancelled and a fresh one is needed.
            if (counter == 0) {
                timer = new Timer();
            }
            return super.newEventSource();
        }

        @Override
        protected void onCompletion() {
            // purge drops cancelled tasks from the queue before cancel stops the Timer thread.
            timer.purge();
            timer.cancel();
        }

    };


    protected void startWatching(PlayerController pc) {
        synchronized (timerSO) {
            pCtrls.add(pc);
            // A null task still leaves the controller in pCtrls but schedules nothing and takes no
            // event source.
            TTask timerTask = pc.getNewTimerTask();
            if (timerTask != null) {

                // The source is taken before scheduling so that the Timer exists when
                // scheduleAtFixedRate runs.
                pc.setTimerES(timerHolder.newEventSource());

                // First run after 100 ms, then every 100 ms.
                timer.scheduleAtFixedRate(timerTask, 100L, 100L);
            }
        }
    }

    protected void stopWatching(PlayerController pc) {
        synchronized (timerSO) {
            pCtrls.remove(pc);
            TTask timerTask = pc.getTimerTask();
            // TimerTask.cancel returns false for a task already cancelled, so calling stopWatching
            // again does not fire the same event source twice.
            if (timerTask != null && timerTask.cancel()) {
                MultipleEventHandler.EventSource es = pc.getTimerES();
                Utils.runInMainUiThread(es::fireEvent);
            }
        }

    }

}
