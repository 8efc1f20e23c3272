package com.alsafen.parking.feed.ab;

import android.content.Context;

import com.alsafen.parking.feed.ab.AudioburstFeedController2.PlayerController;
import com.alsafen.parking.model.Understanding;

import java.io.Serializable;

/**
 * Serializable decision callback that passes label, context and understanding to a
 * PlayerController handler chosen by kind.
 */
public final class PlayerControllerDecisionHandler implements Understanding.UserDecisionHandler, Serializable {

	public final int kind;

	public final String label;

	public PlayerControllerDecisionHandler(String label, int kind) {
		this.kind = kind;
		this.label = label;
	}

	@Override
	public final boolean onUserDecision(Context context, Understanding u) {
		// Only kind 0 selects the first handler; every other value goes to the second.
		switch (kind) {
		case 0:
			return PlayerController.$r8$lambda$C_OOSVwb99qhqwcyWoPeUsO6JoM(label, context, u);
		default:
			return PlayerController.$r8$lambda$MfL8WM4RLRwO1X6w8CXxi38Xnxo(label, context, u);
		}
	}
}
