package com.alsafen.parking.feed.ab;

import android.content.Context;

import com.alsafen.parking.MainActivity;
import com.alsafen.parking.feed.ab.AudioburstFeedController2.PlayerController;
import com.alsafen.parking.utils.RunnableWithContext;
import com.alsafen.parking.utils.RunnableWithContext$_CC;

/**
 * Runs a PlayerController action with the context it is handed.
 */
public final class PlayerControllerContextRunnable implements RunnableWithContext {
	public final PlayerController controller;

	public PlayerControllerContextRunnable(PlayerController controller){
		this.controller = controller;
	}

	public void run(){
		RunnableWithContext$_CC.$default$run(this);
	}

	@Override
	public final void run(Context context) {
		// The context is cast to MainActivity, so any other context throws ClassCastException.
		PlayerController.$r8$lambda$nH0FJyFqhF8QXoH5Idi34hBR2SY(controller, (MainActivity) context);
	}
}
