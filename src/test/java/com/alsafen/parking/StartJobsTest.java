/*
 * Drives the app's start through Host, which queues spoken answers, records what is said and which
 * intents are started, and settles the main looper. The tests cover the first-start flow (the
 * assistant offer, then the record-audio permission), permission requests confirmed or declined by
 * voice, link taps in a bubble, the car-mode wake lock, the ClientState singleton and the
 * analytics calls. The shadowed Firebase objects expose the user id, the logged events and the
 * recorded exceptions for the last test.
 */
package com.alsafen.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.alsafen.parking.model.ClientState;
import com.alsafen.parking.up.PermissionRequired;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * Resolves a string resource through the application, so expected texts follow the current
     * locale.
     */
    private static String text(int res) {
        return App.self.getString(res);
    }

    /** The main view up, with the start's permissions granted and the assistant offer made. */
    private static Host mainViewUp() {
        // With the microphone granted and the assistant offer marked as made, the launch skips
        // both start dialogs and lands on MainActivity.
        shadowOf(App.self).grantPermissions(Manifest.permission.RECORD_AUDIO);
        App.self.markRobinDdaOffered();
        Host host = new Host().launch();
        assertTrue(host.top() instanceof MainActivity);
        return host;
    }

    @Test
    public void firstStartOffersTheAssistantThenAsksForThePermissions() {
        // The two answers are used in order: "no" to the assistant offer and "yes" to the
        // record-audio question.
        Host host = new Host("no", "yes").launch();
        // The offer text holds markup, so it is compared after Html.fromHtml strips it.
        assertEquals(Html(text(R.string.dlg_2b_default_Assistant)), host.said.get(0));
        assertTrue(host.said.contains(text(R.string.robin_needs_record_audio)));
        assertFalse(host.said.contains(text(R.string.rq_grant_permissions)));
        assertTrue(host.top() instanceof MainActivity);
        assertNotNull(host.top().findViewById(R.id.bubbles));
        // The launching activity is either gone or finishing once MainActivity has taken over.
        assertTrue(Launchable.get() == null || Launchable.get().isFinishing());
    }

    @Test
    public void aYesToTheAssistantOpensItsSettingsThenTheMainViewComes() {
        Host host = new Host("yes", "yes").launch();
        // Accepting the offer starts the voice-input settings screen before anything else.
        assertEquals(android.provider.Settings.ACTION_VOICE_INPUT_SETTINGS, host.started.get(0).getAction());
        assertTrue(App.self.isRobinCurrentAssist());
        assertTrue(host.said.contains(text(R.string.robin_needs_record_audio)));
        assertNotNull(host.top().findViewById(R.id.bubbles));
    }

    @Test
    public void aDeniedStartPermissionSaysNextTimeAndFinishes() {
        Host host = new Host("no", "yes");
        // With grant false, the system permission request is refused even though the spoken answer
        // was "yes".
        host.grant = false;
        host.launch();
        assertEquals(text(R.string.P_NextTimeYes), host.said.get(host.said.size() - 1));
        assertTrue(MainActivity.get().isFinishing());
    }

    /**
     * Renders HTML to plain text so it can be compared with what Host recorded as said.
     */
    private static String Html(String html) {
        return android.text.Html.fromHtml(html).toString();
    }

    @Test
    public void aPermissionIsConfirmedByVoiceThenTheIntentStarts() {
        Host host = mainViewUp();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=parking"));
        // The view intent is held back until the location permission is granted, and the queued
        // "yes" answers the spoken prompt during settle.
        PermissionsActivity.requestPermissions(App.self, PermissionRequired.locationAccessRequired(), view);
        host.answers.add("yes");
        host.settle();
        // The prompt is the location reason and the continue question joined by a newline.
        assertTrue(host.said.contains(text(R.string.PMRQ_Location) + "\n" + text(R.string.P_Want2Continue)));
        assertTrue(App.self.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals(view.getData(), host.started.get(0).getData());
    }

    @Test
    public void aNoDropsThePermissionRequest() {
        Host host = mainViewUp();
        PermissionsActivity.requestPermissions(App.self, PermissionRequired.locationAccessRequired(), new Intent(Intent.ACTION_VIEW));
        host.answers.add("no");
        host.settle();
        assertFalse(App.self.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
        assertTrue(host.started.isEmpty());
        // Declining clears the pending after-permission action, so nothing runs later.
        assertEquals(null, App.self.getUnderstandingStatus().getAfterPermissionGranted());
    }

    @Test
    public void aLinkInABubbleOpensOnceATap() {
        Host host = mainViewUp();
        SpannableString link = new SpannableString("Parking near you");
        link.setSpan(new URLSpan("https://example.com/parking"), 0, link.length(), 0);
        // The bubble text is a single URL span, and a down, move and up at the same point must
        // count as one tap that starts exactly one intent.
        TextView bubble = MainActivity.showBubble(link, true);
        host.settle();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
        host.settle();
        assertEquals(1, host.started.size());
        assertEquals("https://example.com/parking", host.started.get(0).getDataString());
    }

    @Test
    public void carModeKeepsTheScreenOn() throws Exception {
        // Each broadcast is delivered only when the main looper idles, so the wake lock is checked
        // after each idle.
        App.self.sendBroadcast(new Intent("android.app.action.ENTER_CAR_MODE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // A USER_PRESENT while in car mode leaves the lock held and is written to debug.log in the
        // files dir.
        App.self.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(new String(Files.readAllBytes(new File(App.self.getFilesDir(), "debug.log").toPath())).contains("USER_PRESENT"));
        App.self.sendBroadcast(new Intent("android.app.action.EXIT_CAR_MODE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void theClientStateReachesMainActivity() {
        mainViewUp();
        // setState returns the same singleton, and MainActivity must hand back that same instance.
        ClientState state = ClientState.get().setState("parking");
        assertSame(state, ClientState.get());
        assertSame(state, MainActivity.get().getClientState());
    }

    @Test
    public void analyticsGetsEventsAndExceptionsWithTheUserId() {
        App.self.getAnalytics().trackLaunch();
        RuntimeException failure = new RuntimeException("x");
        App.self.getAnalytics().logException(failure);
        FirebaseAnalytics fa = FirebaseAnalytics.getInstance(App.self);
        assertEquals(App.self.getEffectiveUserId(), fa.userId);
        // The launch event is the last one logged, and its item id names it.
        Bundle launch = fa.events.get(fa.events.size() - 1).second;
        assertEquals("Launch App", launch.getString(FirebaseAnalytics.Param.ITEM_ID));
        assertSame(failure, FirebaseCrashlytics.getInstance().recorded.get(FirebaseCrashlytics.getInstance().recorded.size() - 1));
    }
}
