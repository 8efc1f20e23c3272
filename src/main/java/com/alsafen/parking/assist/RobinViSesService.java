/*
 * The system binds to this service to obtain voice interaction sessions. Each request writes a
 * debug line and returns a new RobinASession built with this service as its context. Both start
 * overrides simply defer to the superclass.
 */
package com.alsafen.parking.assist;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;

import com.alsafen.parking.App;

@TargetApi(21)

public class RobinViSesService extends VoiceInteractionSessionService {

	@Override
	public VoiceInteractionSession onNewSession(final Bundle args) {
		App.self.writeIntoDebugFile("RobinViSesService.onNewSession");
		return new RobinASession(this);
	}

	@Override
	public void onStart(final Intent intent, final int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
}
