/*
 * Invisible clickable span that moves an Audioburst player to its next step, ignoring clicks that
 * come too soon after the last accepted one.
 */
package com.alsafen.parking.feed.ab;

import android.view.View;

import com.alsafen.parking.ABActionTracker;
import com.alsafen.parking.App;
import com.alsafen.parking.feed.ab.AudioburstFeedController2.PlayerController;
import com.alsafen.parking.spans.InvisibleClickableSpan;

class SkipClickSpan extends InvisibleClickableSpan{

    final PlayerController playerController;

    Long lastCalled = null;

    SkipClickSpan(PlayerController playerController){
        this.playerController = playerController;
    }

    @Override
    public void onClick(View view) {

        // ignore repeated clicks within 6 seconds
        if (lastCalled==null || System.currentTimeMillis() - lastCalled > 6000) {

            // Stamped before any work, so a click at 0 s blocks one at 5 s and accepts one at 7 s.
            lastCalled = System.currentTimeMillis();

            // Only a playing burst is logged as skipped and has its voice handled; nextStep runs
            // either way on App.self.tpx.
            if (playerController.isPlaying()) {
                ABActionTracker.trackABAction_Skip(playerController.burst.getBurstId(), playerController.createAsr());
                playerController.aboVoice();
            }

            App.self.tpx.execute(playerController::nextStep);
        }
    }
}
