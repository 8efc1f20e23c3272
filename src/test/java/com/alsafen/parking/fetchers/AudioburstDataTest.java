/*
 * Tests the Audioburst data layer against the local server that StandInServer.start() brings up
 * once for the class. It covers feeds fetched by query, for top stories and by category, single
 * bursts by id, category lists from the backend and from the hardcoded resource, a pushed burst's
 * notification and tap, and a playlist preference toggled in the UI item and saved on the server.
 * Answers are checked by burst ids in feed order through the ids helper.
 */
package com.alsafen.parking.fetchers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.net.Uri;
import android.os.Looper;

import com.alsafen.parking.App;
import com.alsafen.parking.Host;
import com.alsafen.parking.RequestFormers;
import com.alsafen.parking.mainMenu.UserPreferencesListItem;
import com.alsafen.parking.model.audioburst.ABCategories;
import com.alsafen.parking.model.audioburst.ABFeed2;
import com.alsafen.parking.model.audioburst.ABSavePreferencesResponse;
import com.alsafen.parking.model.audioburst.Burst;
import com.alsafen.parking.model.audioburst.UserPreferences;
import com.alsafen.parking.tts.MyTTS;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AudioburstDataTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    /**
     * One fetcher serves all calls within a test.
     */
    private final ConcurrentFetcher<ABFeed2> fetcher = new ConcurrentFetcher<>();

    private static List<String> ids(ABFeed2 feed) {
        List<String> ids = new ArrayList<>();
        // Keeps the feed's order, so the list comparisons below also check the order.
        for (Burst b : feed.getBursts())
            ids.add(b.getBurstId());
        return ids;
    }

    @Test
    public void feedsForAQueryTopStoriesAndACategory() {
        ABFeed2 query = fetcher.fetchABFeed2("car battery");
        assertEquals(List.of("a-1004"), ids(query));
        Burst b = query.getBursts()[0];
        assertEquals("https://storage.audioburst.com/play/1004/a-1004.mp3", b.getContentURLs().getAudioURL());
        assertEquals(Double.valueOf(47), b.getDuration());
        assertTrue(b.getSteps()[0].isPlayable());
        assertEquals(List.of("a-1001", "a-1002", "a-1003", "a-1004", "a-1005", "a-1006"), ids(fetcher.fetchABFeed2("top", true, true)));
        assertEquals(List.of("a-1003", "a-1006"), ids(fetcher.fetchABFeed2("sports", true, true)));
        assertEquals(List.of("a-1005"), ids(fetcher.fetchABFeed2("business", true, true)));
        // An unknown query still returns a feed, one that ABFeed2.isEmpty reports as empty.
        assertTrue(ABFeed2.isEmpty(fetcher.fetchABFeed2("volcano")));
    }

    @Test
    public void aBurstByItsIdAndAnUnknownId() {
        Burst b = fetcher.fetchABurst("a-1003").getBursts()[0];
        assertEquals("Late three wins the game for Boston", b.getTitle());
        assertEquals("Hoops Nightly", b.getSource().getShowName());
        assertTrue(b.hasFullShowAudio());
        // An unknown id gives null, not an empty feed.
        assertNull(fetcher.fetchABurst("a-9999"));
    }

    @Test
    public void categoriesFromTheBackendAndTheRawResource() {
        ABCategories served = fetcher.fetchABCategoryList();
        assertEquals(4, served.getCategories().length);
        assertEquals("Sports", served.resolve2Name("sports.nba"));
        ABCategories hard = ABCategories.getHardcoded();
        assertEquals(7, hard.getCategories().length);
        assertEquals("World", hard.resolve2Name("news.foreign"));
        // An unknown sub-key under news resolves to "US News" in the hardcoded list.
        assertEquals("US News", hard.resolve2Name("news.xyz"));
        assertEquals("Business", hard.resolve2DisplayName("news.finance"));
    }

    @Test
    public void aPushedBurstIsNotifiedAndItsTapPlaysTheBurst() {
        // The push's "text" becomes the notification title, and its burstId is the burst the tap
        // plays.
        Host host = new Host().push(Map.of("burstId", "a-1003", "text", "Boston wins late"));
        List<Notification> all = shadowOf(App.self.getNotificationManager()).getAllNotifications();
        assertEquals("Boston wins late", all.get(0).extras.getCharSequence(Notification.EXTRA_TITLE));
        PendingIntent tap = all.get(0).contentIntent;
        assertTrue(shadowOf(tap).isServiceIntent());
        // The tap's PendingIntent goes to a service and carries FLAG_IMMUTABLE.
        assertTrue((shadowOf(tap).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        host.tapNotification();
        assertEquals(1, host.playing().size());
        assertEquals(Uri.parse("https://storage.audioburst.com/play/1003/a-1003.mp3"), shadowOf(host.playing().get(0)).getSourceUri());
        // This class has no @After, so the test stops its own playback.
        MyTTS.abort();
        host.settle();
    }

    private static UserPreferences saved() throws Exception {
        JsonDomFetcher<ABSavePreferencesResponse> get = new JsonDomFetcher<>(ABSavePreferencesResponse.class);
        // Reads the preferences the server holds through the personal playlist settings URL, with
        // no body or extra headers.
        ABSavePreferencesResponse r = get.consumeInputStream(get.invokeRequest(RequestFormers.getPersonalPlaylistSettingsUrl(), null, null, null));
        assertTrue(r.getSuccess());
        return r.getPreferences();
    }

    @Test
    public void aToggledPlaylistPreferenceIsSavedOnTheServer() throws Exception {
        UserPreferences prefs = saved();
        // The fourth key of the first group is Tech, unselected at the start.
        UserPreferences.Key tech = prefs.getPreferences()[0].getKeys()[3];
        assertEquals("Tech", tech.getKey());
        assertFalse(tech.isSelected());
        UserPreferencesListItem item = new UserPreferencesListItem("Tech").setUserPreferences(prefs);
        item.setPayload(tech);
        // Counts the analytics events before the toggle, to compare after it.
        int events = FirebaseAnalytics.getInstance(App.self).events.size();
        item.setChecked(true);
        // Saving is asynchronous, so this polls the server every 20 ms for up to 10 s until Tech
        // reads as selected.
        for (long end = System.currentTimeMillis() + 10000; !saved().getPreferences()[0].getKeys()[3].isSelected(); Thread.sleep(20))
            assertTrue(System.currentTimeMillis() < end);
        // Idles the main looper 20 times, 20 ms apart, so that any posted analytics callback has
        // run before the count is compared; the toggle must log none.
        for (int i = 0; i < 20; i++, Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals(events, FirebaseAnalytics.getInstance(App.self).events.size());
    }
}
