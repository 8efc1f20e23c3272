package com.alsafen.parking.feed.ab;

import com.alsafen.parking.feed.ab.AudioburstFeedController2.PlayerController;

/**
 * One Runnable type for three PlayerController actions, selected by kind.
 */
public final class PlayerControllerAction implements Runnable {
	public final int kind;
	public final PlayerController controller;

	public PlayerControllerAction(PlayerController controller, int kind) {
		this.kind = kind;
		// Both branches store the controller identically; kind has no effect on construction.
		switch (kind) {
			case 1:
				this.controller = controller;
				break;
			default:
				this.controller = controller;
				break;
		}
	}

	public final void run() {
		// Kind 1 calls onPPButtonClick; kind 0 and every other value go to the two remaining
		// handlers.
		switch (kind) {
			case 0:
				PlayerController.$r8$lambda$BZde_71xJOoq9Gz4FXh0xUu44fE(controller);
				return;
			case 1:
				PlayerController playerController = controller;
				playerController.onPPButtonClick();
				return;
			default:
				PlayerController.$r8$lambda$odTxHMhrgko0N4Gb4GRD5dE_ocU(controller);
				return;
		}
	}
}
