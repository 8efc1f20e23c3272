/*
 * Robolectric tests of the audio news player, AudioburstFeedController2, run against the local
 * server that StandInServer.start() brings up once for the class. A test launches the main
 * activity through Host, binds a player to it with a fetched feed, lets Host settle, and then
 * checks what media plays, what was said and what the player's bubble shows. Taps reach the bubble
 * as real touch events: drawn() lays it out and draws it first, and tap() then reads a span's clip
 * bounds. launch() has to come before readAll(), because the player binds to MainActivity.get().
 * The @After hook stops what is still playing so that no test inherits it.
 */
package com.alsafen.parking.feed.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsafen.parking.App;
import com.alsafen.parking.Host;
import com.alsafen.parking.MainActivity;
import com.alsafen.parking.R;
import com.alsafen.parking.fetchers.ConcurrentFetcher;
import com.alsafen.parking.model.audioburst.ABFeed2;
import com.alsafen.parking.spans.ContentSpan;
import com.alsafen.parking.spans.LmSpan;
import com.alsafen.parking.spans.PlayerBubbleProgressSpan;
import com.alsafen.parking.spans.RoundedBorderSpan;
import com.alsafen.parking.spans.TouchableImageSpan;
import com.alsafen.parking.spans.i.IBounds;
import com.alsafen.parking.tts.MyTTS;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioNewsPlayerTest {

    /**
     * %s is the burst number and %<s reuses the same argument, so String.format(AUDIO, 1003) gives
     * ".../play/1003/a-1003.mp3".
     */
    static final String AUDIO = "https://storage.audioburst.com/play/%s/a-%<s.mp3";
    /**
     * Indexes into the TouchableImageSpan spans of a bubble in text order, which the comment in
     * the first test lists as play/pause, next, logo, share; the share test uses 2 and 3 for the
     * last two directly.
     */
    static final int PLAY_PAUSE = 0, NEXT = 1;

    @BeforeClass
    public static void startServer() throws Exception {
        // The fetches and player calls in every test go to this server.
        StandInServer.start();
    }

    private final Host host = new Host();
    /**
     * Set by readAll(); the tests call its read methods directly.
     */
    private AudioburstFeedController2 player;

    /** The main view up, and the feed handed to the player. */
    private void play(ABFeed2 feed) {
        launch();
        readAll(feed);
    }

    private void launch() {
        // Both are set before host.launch(), so the activity starts with the permission already
        // granted and the offer already marked.
        shadowOf(App.self).grantPermissions(Manifest.permission.RECORD_AUDIO);
        App.self.markRobinDdaOffered();
        host.launch();
    }

    private void readAll(ABFeed2 feed) {
        // The activity must already be up, because the player is bound to whatever
        // MainActivity.get() returns.
        player = (AudioburstFeedController2) AudioburstFeedController2.getAndBindContext(MainActivity.get(), feed);
        player.readAll(null);
        // Settling runs the queued work, so the first burst is already playing when the caller
        // asserts.
        host.settle();
    }

    private String playing() {
        // With exactly one player this is its source URI as a string; otherwise it is the list's
        // toString, such as "[]" when nothing plays, so a failed URL assertion shows what was
        // really playing.
        return host.playing().size() == 1 ? String.valueOf(shadowOf(host.playing().get(0)).getSourceUri()) : host.playing().toString();
    }

    private static TextView bubble() {
        ViewGroup bubbles = MainActivity.get().findViewById(R.id.bubbles);
        // Goes from the last child to the first, so the newest bubble holding the player's content
        // wins; null if none holds it.
        for (int i = bubbles.getChildCount() - 1; i >= 0; i--)
            if (ContentSpan.getContent((TextView) bubbles.getChildAt(i), AudioburstFeedController2.PlayerController.class) != null)
                return (TextView) bubbles.getChildAt(i);
        return null;
    }

    /** The player's last bubble, laid out and drawn. */
    private static TextView drawn() {
        TextView tv = bubble();
        // 1 << 30 is MeasureSpec.EXACTLY, so the width is exactly 1080; a height spec of 0 is
        // UNSPECIFIED, which lets the text take its full height.
        tv.measure(1080 | (1 << 30), 0);
        tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
        // The bitmap only gives the draw a target; tap() and the first test read the spans' clip
        // bounds after this draw.
        tv.draw(new Canvas(Bitmap.createBitmap(tv.getWidth(), tv.getHeight(), Bitmap.Config.ARGB_8888)));
        return tv;
    }

    /** Taps the n-th span of the class in the player's last bubble, at a fraction of its width, as a finger does. */
    private void tap(Class<?> cls, int n, float at) {
        TextView tv = drawn();
        // The n-th span of cls in text order, so cls must be a span type that implements IBounds.
        Rect r = ((IBounds) ((Spanned) tv.getText()).getSpans(0, tv.length(), cls)[n]).getClipBounds();
        // The bounds are in text coordinates, so the total padding is added to reach view
        // coordinates; for example, at = .5 on the progress span hits its middle, which the seek
        // test expects to land at half the media length.
        float x = r.left + at * r.width() + tv.getTotalPaddingLeft(), y = r.exactCenterY() + tv.getTotalPaddingTop();
        long t = SystemClock.uptimeMillis();
        // The down and up events come 100 ms apart at the same point, which makes them a tap.
        tv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        tv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        host.settle();
    }

    /** What this test left playing stops, with its timers. */
    @After
    public void stop() {
        MyTTS.abort();
        // Settling after the abort runs the callbacks it queued now, not during the next test.
        host.settle();
    }

    private ABFeed2 sports() {
        // The data test shows that this feed holds a-1003 then a-1006, the two bursts these tests
        // expect.
        return new ConcurrentFetcher<ABFeed2>().fetchABFeed2("sports", true, true);
    }

    @Test
    public void aFeedPlaysItsFirstBurstInABubbleWithItsControls() {
        play(sports());
        assertEquals(String.format(AUDIO, 1003), playing());
        Spanned text = (Spanned) drawn().getText();
        assertTrue(text.toString().startsWith("Late three wins the game for Boston\n"));
        LmSpan image = text.getSpans(0, text.length(), LmSpan.class)[0];
        assertEquals("https://storage.audioburst.com/img/a-1003.png", image.getImageUrl());
        // Checks the decoded bitmap that the image span holds, not only its URL.
        assertEquals(Color.rgb(0xF2, 0x8C, 0x28), ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
        assertEquals(1, text.getSpans(0, text.length(), PlayerBubbleProgressSpan.class).length);
        // play/pause, next, logo, share
        assertEquals(4, text.getSpans(0, text.length(), TouchableImageSpan.class).length);
        // The first rounded-border span wraps the full-show label; it must have clip bounds after
        // drawing so that it can be tapped.
        RoundedBorderSpan fullShow = text.getSpans(0, text.length(), RoundedBorderSpan.class)[0];
        assertEquals(App.self.getString(R.string.P_Play_full_show), text.subSequence(text.getSpanStart(fullShow), text.getSpanEnd(fullShow)).toString());
        assertNotNull(fullShow.getClipBounds());
    }

    @Test
    public void aPushTappedWhileTheAppIsUpPlaysInItsWindow() {
        launch();
        // The push command leads to the same first burst as the sports feed, played in the window
        // that is already up.
        host.push(Map.of("command", "sports category", "text", "Sports news")).tapNotification();
        assertEquals(String.format(AUDIO, 1003), playing());
        assertTrue(drawn().getText().toString().startsWith("Late three wins the game for Boston\n"));
    }

    @Test
    public void playPauseSeekNextAndTheFullShowPreviousAndAgain() throws Exception {
        // With a media length of 600000 ms, a tap at the middle of the progress span should seek
        // to about 300000 ms.
        host.mediaDuration = 600000;
        play(sports());
        tap(TouchableImageSpan.class, PLAY_PAUSE, .5f);
        // The first tap pauses, so nothing is left playing.
        assertTrue(host.playing().isEmpty());
        Thread.sleep(650);
        tap(TouchableImageSpan.class, PLAY_PAUSE, .5f);
        assertEquals(String.format(AUDIO, 1003), playing());
        tap(PlayerBubbleProgressSpan.class, 0, .5f);
        assertEquals(300000, host.playing().get(0).getCurrentPosition(), 1000);
        tap(TouchableImageSpan.class, NEXT, .5f);
        assertEquals(String.format(AUDIO, 1006), playing());
        // within 3 s of the next burst: the full show of the one before, 3 s before where it stopped,
        // and playFullShow starts 3 s before that
        player.readDetailed();
        host.settle();
        assertEquals("https://storage.audioburst.com/show/a-1003.mp3", playing());
        // 125000 + 300000 - 3000 - 3000 = 419000 ms into the full show, checked within a second.
        assertEquals(125000 + 300000 - 3000 - 3000, host.playing().get(0).getCurrentPosition(), 1000);
        player.readNext();
        host.settle();
        // After next, previous goes back to the burst a-1003 itself, not to its full show.
        player.readPrevious();
        host.settle();
        assertEquals(String.format(AUDIO, 1003), playing());
        // The seek to 5000 ms shows that readAgain restarts from 0 rather than resuming.
        host.playing().get(0).seekTo(5000);
        player.readAgain();
        host.settle();
        assertEquals(String.format(AUDIO, 1003), playing());
        assertEquals(0, host.playing().get(0).getCurrentPosition(), 1000);
    }

    @Test
    public void atTheFeedsEndTheBackendGivesTheNextBurstThenNoMore() {
        // A 500 ms media length makes each burst end quickly, so each host.listen(1) moves past
        // one burst.
        host.mediaDuration = 500;
        // A two-argument fetch; at its end the player asks the backend, and the feed's actual
        // query becomes "next".
        play(new ConcurrentFetcher<ABFeed2>().fetchABFeed2("sports", true));
        assertEquals(String.format(AUDIO, 1003), playing());
        host.listen(1);
        assertEquals(String.format(AUDIO, 1006), playing());
        assertEquals("next", player.abFeed.getActualQuery());
        host.listen(1);
        assertTrue(host.playing().isEmpty());
        // The last spoken line, not just any line, must be the no-more-bursts message.
        assertEquals(App.self.getString(R.string.P_No_More_Bursts), host.said.get(host.said.size() - 1));
    }

    @Test
    public void shareSendsTheLinkAndTheLogoOpensTheAppOrOffersTheStore() {
        play(sports());
        tap(TouchableImageSpan.class, 3, .5f);
        // The share tap is the first activity start the test records.
        Intent share = host.started.get(0);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://search.audioburst.com/burst?id=a-1003&ref=robin", share.getStringExtra(Intent.EXTRA_TEXT));
        // The answer is queued before the logo tap so that the store offer spoken after it gets a
        // yes.
        host.answers.add("yes");
        tap(TouchableImageSpan.class, 2, .5f);
        assertTrue(host.said.contains(App.self.getString(R.string.P_OfferAudioburstApp)));
        assertEquals(Uri.parse("market://details?id=com.audioburst.mobile"), host.started.get(1).getData());
        // The store offer does not stop the burst that is playing.
        assertEquals(String.format(AUDIO, 1003), playing());
        PackageInfo app = new PackageInfo();
        app.packageName = "com.audioburst.mobile";
        // Once the package counts as installed, the third start opens the burst's link inside that
        // package instead of the store.
        shadowOf(App.self.getPackageManager()).installPackage(app);
        tap(TouchableImageSpan.class, NEXT, .5f);
        tap(TouchableImageSpan.class, 1, .5f);
        Intent open = host.started.get(2);
        assertEquals(Uri.parse("https://search.audioburst.com/burst?id=a-1006"), open.getData());
        assertEquals("com.audioburst.mobile", open.getPackage());
    }

    @Test
    public void theCategoryAndStagingOffersRunWhatTheFeedSetForYesAndNo() {
        host.mediaDuration = 500;
        // The top feed holds six bursts (a-1001 to a-1006 in the data test), so listen(6) reaches
        // its end.
        play(new ConcurrentFetcher<ABFeed2>().fetchABFeed2("top", true));
        host.answers.add("yes");
        host.listen(6);
        assertTrue(host.said.contains("Do you want to hear more News?"));
        // The yes to the more-news offer starts again from a-1001.
        assertEquals(String.format(AUDIO, 1001), playing());

        // past the end of the list the backend offers a burst of its category
        host.answers.add("no");
        // The "no" was queued before this feed was read, so the burst offer is refused and nothing
        // plays.
        readAll(new ConcurrentFetcher<ABFeed2>().fetchABFeed2("transport"));
        host.listen(1);
        assertTrue(host.said.contains("Do you want to hear about this: Governors meet on road safety?"));
        assertTrue(host.playing().isEmpty());
        host.answers.add("yes");
        // Same feed again, this time with yes queued, so the offered burst a-1002 plays.
        readAll(new ConcurrentFetcher<ABFeed2>().fetchABFeed2("transport"));
        host.listen(1);
        assertEquals(String.format(AUDIO, 1002), playing());
    }

    @Test
    public void thePlayEventsReachTheEventEndpoint() throws Exception {
        // Events for a-1003 can also come from other tests against the same server, so only those
        // with a client_ts from now on are counted.
        long start = System.currentTimeMillis();
        play(sports());
        // Playing for 2.5 s before pausing is what lets the 2secPlaying event appear in the
        // expected list.
        Thread.sleep(2500);
        tap(TouchableImageSpan.class, PLAY_PAUSE, .5f);
        player.readNext();
        host.settle();
        // Reads back every event the server recorded at its events endpoint.
        JSONArray all = new JSONArray(new String(new URL("https://sapi.audioburst.com/v2/events?appkey=k").openStream().readAllBytes()));
        List<String> events = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject rq = all.getJSONObject(i).getJSONObject("request");
            if ("a-1003".equals(rq.getString("burst_id")) && rq.getLong("client_ts") >= start)
                events.add(all.getJSONObject(i).getString("event"));
        }
        // The order counts too: start, two seconds of playing, the pause tap, then readNext as a
        // skip.
        assertEquals(List.of("startOfPlay", "2secPlaying", "Pause", "Skip"), events);
    }
}
