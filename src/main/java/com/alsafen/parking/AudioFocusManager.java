/*
 * Shares one system audio-focus hold among many in-app listeners. requestAudioFocus registers a
 * listener and asks AudioManager for focus on the voice-call stream only when focus is not already
 * held. abandonAudioFocus unregisters a listener and releases focus once at most one listener
 * remains. The system callback afl updates the shared focused flag and hands every change, with
 * its before and after state, to each listener on App.self.tpx. The synchronized methods and afl
 * lock on the same manager instance.
 */
package com.alsafen.parking;

import android.media.AudioManager;

import com.robinlabs.utils.BaseUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;


public class AudioFocusManager {

    public interface RobinOnAudioFocusChangeListener {
       /**
        * prevFocused is null when the call only reports focus that was already held.
        */
       void onAudioFocusChange(int focusChange, boolean isFocused, Boolean prevFocused);
    }

    private boolean focused = false;

    private AudioManager.OnAudioFocusChangeListener afl = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            synchronized(AudioFocusManager.this) {
                boolean prevFocused = focused;
                // Negative codes are losses and positive codes are gains; a zero leaves the flag
                // unchanged.
                if (focusChange<0) {
                    focused = false;
                } else
                if (focusChange>0) {
                    focused = true;
                }
                // The values are captured so that every queued listener sees this change's state,
                // even if focus changes again before its task runs.
                final boolean isFocused = focused;
                Iterator<RobinOnAudioFocusChangeListener> it = listeners.iterator();
                while(it.hasNext()) {
                    final RobinOnAudioFocusChangeListener l = it.next();
                    App.self.tpx.execute(() -> l.onAudioFocusChange(focusChange, isFocused, prevFocused));
                }
            }
        }
    };

    /**
     * Keys are weak, so a listener with no other references can drop out of the set without
     * abandonAudioFocus being called.
     */
    private Set<RobinOnAudioFocusChangeListener> listeners = Collections.newSetFromMap(new WeakHashMap<RobinOnAudioFocusChangeListener,Boolean>());

    public synchronized void abandonAudioFocus(RobinOnAudioFocusChangeListener listener) {
        if (listener==null)
            return;

        listeners.remove(listener);
        // Checked after the removal: with two listeners registered, removing one leaves one, and
        // focus is released.
        if (  BaseUtils.sizeof(listeners)<=1   &&   focused   ) {
            focused = false;
            App.self.getAudioManager().abandonAudioFocus(afl);
        }
    }

    public boolean isFocused() {
        return focused;
    }

    public boolean requestAudioFocus(RobinOnAudioFocusChangeListener listener) {
        return requestAudioFocus(listener, false);
    }

    public synchronized boolean requestAudioFocus(RobinOnAudioFocusChangeListener listener, boolean callIfCurrentlyHeld) {
        listeners.add(listener);
        if (!focused) {
            int audioFocus = App.self.getAudioManager().requestAudioFocus(afl, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
            // Only a granted result sets the flag; any other result leaves it false.
            focused|= (audioFocus==AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
            // This callback runs directly on the caller's thread, with prevFocused false because
            // focus was just gained.
            if (callIfCurrentlyHeld && focused)
                listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN, true, false);
        } else
            if (callIfCurrentlyHeld)
                listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN, true, null);
        // Reports whether focus is held after the call, not whether this listener was notified.
        return focused;
    }

}
