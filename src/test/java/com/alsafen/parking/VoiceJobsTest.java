/*
 * Exercises the hotword loop, the audio-focus manager and the assistant session. The hotword tests
 * turn listening on through preferences and a power-connected broadcast, and detect the recognizer
 * by the name of its thread. The focus test registers two listeners with App.self.afm and drives
 * focus changes through the shadow AudioManager. The last test starts RobinVIS with and without
 * overlay permission.
 */
package com.alsafen.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;

import com.alsafen.parking.assist.RobinVIS;
import com.alsafen.parking.tts.MyTTS;
import com.alsafen.parking.voice.sphinx.HotwordActivation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceJobsTest {

    /**
     * The recognizer runs on a thread named PsRecognizerThread, so its presence among live threads
     * stands for "recording".
     */
    private static boolean recording() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("PsRecognizerThread"));
    }

    @Test
    public void theHotwordBringsMainActivityUpWhileChargingUntilTurnedOff() {
        shadowOf(App.self).grantPermissions(Manifest.permission.RECORD_AUDIO);
        App.self.markRobinDdaOffered();
        Host host = new Host().chooseAsAssistant();
        host.setPreferences("voiceactivationoncharging=true", "voiceactivation=on");
        // No recognizer exists until charging starts.
        assertNull(HotwordActivation.recognizer);
        // Plugging in power with on-charging activation enabled starts the recognizer thread and
        // takes audio focus, but opens no activity.
        host.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue(recording());
        assertTrue(App.self.afm.isFocused());
        assertNull(host.top());
        host.sayHotword();
        assertTrue(host.top() instanceof MainActivity);
        // Turning activation off stops the thread and gives up audio focus through the
        // AudioManager.
        host.setPreferences("voiceactivation=off");
        assertFalse(recording());
        assertFalse(App.self.afm.isFocused());
        assertNotNull(shadowOf(App.self.getAudioManager()).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void aMicrophoneErrorEndsTheHotwordLoopAndAnInterruptedResetKeepsADecoder() throws Exception {
        shadowOf(App.self).grantPermissions(Manifest.permission.RECORD_AUDIO);
        App.self.markRobinDdaOffered();
        Host host = new Host().chooseAsAssistant();
        host.setPreferences("voiceactivationoncharging=true", "voiceactivation=on");
        host.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue(recording());
        // From here on every microphone read fails, which must end the recognizer thread on its
        // own.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        // Polls up to 20 times, 100 ms apart, so the thread has about 2 seconds to stop.
        for (int i = 0; i < 20 && recording(); i++)
            Thread.sleep(100);
        assertFalse(recording());

        // The interrupt flag is set before resetMe; Thread.interrupted() both proves the flag
        // survived the reset and clears it for later tests.
        Thread.currentThread().interrupt();
        HotwordActivation.recognizer.resetMe();
        assertTrue(Thread.interrupted());
        assertNotNull(HotwordActivation.recognizer.getDecoder());
        // Turns activation off so the next test starts without a live recognizer.
        host.setPreferences("voiceactivation=off");
    }

    @Test
    public void aFocusChangeReachesEveryListenerAndFocusGoesWhenOneIsLeft() {
        List<String> told = Collections.synchronizedList(new ArrayList<>());
        // Each listener records its name, the change code and the focused flag, so a transient
        // loss (-2) reads as "a-2false".
        AudioFocusManager.RobinOnAudioFocusChangeListener a = (change, focused, prev) -> told.add("a" + change + focused);
        AudioFocusManager.RobinOnAudioFocusChangeListener b = (change, focused, prev) -> told.add("b" + change + focused);
        assertTrue(App.self.afm.requestAudioFocus(a));
        assertTrue(App.self.afm.requestAudioFocus(b));
        ShadowAudioManager am = shadowOf(App.self.getAudioManager());
        am.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Settling the looper delivers the change to both listeners before the count is checked.
        new Host().settle();
        assertEquals(2, told.size());
        assertTrue(told.containsAll(List.of("a-2false", "b-2false")));
        am.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(App.self.afm.isFocused());
        // Abandoning focus for one of the two listeners already drops the manager's focus and
        // abandons it at the AudioManager.
        App.self.afm.abandonAudioFocus(a);
        assertFalse(App.self.afm.isFocused());
        assertNotNull(am.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void theAssistantListensOverTheOverlayOrWakesMainActivityAndBackAborts() throws Exception {
        shadowOf(App.self).grantPermissions(Manifest.permission.RECORD_AUDIO);
        App.self.markRobinDdaOffered();
        // With overlay drawing allowed, the session listens over other apps, and no activity comes
        // to the top.
        ShadowSettings.setCanDrawOverlays(true);
        App.self.initSuzie();
        Host host = new Host().settle();
        RobinVIS.start();
        host.settle();
        assertNotNull(App.self.getActiveAssistanceSession());
        assertTrue(VR.isListening());
        assertNull(host.top());
        MyTTS.speakText("Where to?");
        // Back in the session stops both listening and speech.
        host.session.onBackPressed();
        assertFalse(VR.isListening());
        assertFalse(MyTTS.isSpeaking());

        // Without overlay permission, the next start brings up MainActivity instead.
        ShadowSettings.setCanDrawOverlays(false);
        Thread.sleep(701);
        RobinVIS.start();
        host.settle();
        assertTrue(host.top() instanceof MainActivity);
    }
}
