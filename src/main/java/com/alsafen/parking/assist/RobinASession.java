/*
 * Runs the assistant's voice-interaction session. onShow snapshots whether the Suzie overlay was
 * visible and whether recognition was listening, then registers the session as the app's active
 * one. onHide and finish clear that registration. On an assist request, control goes to
 * MainActivity when it is active or Suzie is not used. Otherwise the snapshot decides whether to
 * stop listening, start listening or post a sticky notification. The content view is an empty
 * RelativeLayout that hides the session on touch, and it also serves as the context view.
 */
package com.alsafen.parking.assist;

import android.annotation.TargetApi;
import android.app.assist.AssistContent;
import android.app.assist.AssistStructure;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.service.voice.VoiceInteractionSession;
import android.view.View;
import android.widget.RelativeLayout;

import com.alsafen.parking.App;
import com.alsafen.parking.MainActivity;
import com.alsafen.parking.Robin;
import com.alsafen.parking.VR;
import com.alsafen.parking.VoiceIO;
import com.alsafen.parking.i.IGetContextView;
import com.alsafen.parking.suzie.SuzieService;
import com.alsafen.parking.tts.MyTTS;
import com.robinlabs.utils.BaseUtils;

@TargetApi(21)
public class RobinASession extends VoiceInteractionSession implements IGetContextView {

	static final String TAG = RobinASession.class.getSimpleName();

	/**
	 * These are snapshots written by onShow and read by onHandleAssist, so they describe the state
	 * from before this session was shown.
	 */
	boolean suzieWasVisibleB4 = false, wasListeningB4 = false;

	/**
	 * This stays null until onCreateContentView runs.
	 */
	private View contextView = null;

	public RobinASession(Context context) {
		super(context);
		App.self.writeIntoDebugFile("RobinASession constuctor#1");
	}

	public RobinASession(Context context, Handler handler) {
		super(context, handler);
		App.self.writeIntoDebugFile("RobinASession constuctor#2");
	}

	private void setActiveAssistanceSession(RobinASession s) {
		App.self.setActiveAssistanceSession(s);
	}

	@Override
	public void finish() {
		setActiveAssistanceSession(null);
		super.finish();
	}

	@Override
	public View getContextView() {
		return contextView;
	}

	@Override
	public void hide() {
		// Below API 23 hide requests are dropped, so touch-to-hide and the hide calls in
		// onHandleAssist leave the session shown there.
		if (Build.VERSION.SDK_INT < 23) {
			return;
		}
		super.hide();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Recognition is aborted only while it is listening, and a null VR instance is tolerated;
		// speech output is aborted in every case.
		if (VR.isListening()) {
			final VR vr = VR.get();
			if (vr != null) {
				vr.abort();
			}
		}
		MyTTS.abort();
	}

	@Override
	public void onCloseSystemDialogs() {
		App.self.writeIntoDebugFile("RobinASession.onCloseSystemDialogs");
	}

	@Override
	public void onCreate() {
		App.self.writeIntoDebugFile("RobinASession.onCreate");
		super.onCreate();
	}

	@Override
	public View onCreateContentView() {
		final RelativeLayout rv = new RelativeLayout(App.self);

		App.self.writeIntoDebugFile("RobinASession.onCreateContentView "
				+ BaseUtils.toString(rv));

		contextView = rv;
		// Every touch is consumed and hides the session, so touching anywhere on the layout
		// dismisses it.
		rv.setOnTouchListener((v, event) -> {

			hide();
			return true;

		});
		return rv;
	}

	@Override
	public void onDestroy() {
		App.self.writeIntoDebugFile("RobinASession.onDestroy");
		super.onDestroy();
	}

	@Override
	public void onHandleAssist(final Bundle args, final AssistStructure assistStructure,
			final AssistContent assistContent) {

		super.onHandleAssist(args, assistStructure, assistContent);

		App.self.writeIntoDebugFile("RobinASession.onHandleAssist");

		// An active MainActivity takes the request in assistant mode, and this session hides
		// itself.
		if (MainActivity.isActive()) {
			hide();
			MainActivity.wakeUp(MainActivity.IS_ASSISTANT, Boolean.TRUE);
		} else {

			if (App.self.shouldUseSuzie()) {
				// If Suzie was visible and listening, a repeat assist press stops recognition and
				// hides the session. If it was visible but idle, listening starts. If it was not
				// visible, the sticky notification is shown instead.
				if (suzieWasVisibleB4) {

					if (wasListeningB4) {
						final VR vr = VR.get();
						if (vr != null)
							vr.stop();
						hide();
					} else {
						VoiceIO.listen();
					}

				} else {
					Robin.showStickyNotification(0);
				}
			} else {
				MainActivity.wakeUp(MainActivity.IS_ASSISTANT, Boolean.TRUE);
			}
		}
	}

	@Override
	public void onHide() {
		// This is reset before super.onHide so the next onShow re-reads it; wasListeningB4 is left
		// alone because onShow overwrites it.
		suzieWasVisibleB4 = false;

		App.self.writeIntoDebugFile("RobinASession.onHide");

		super.onHide();

		setActiveAssistanceSession(null);
	}

	@Override
	public void onShow(final Bundle args, final int showFlags) {
		// These are captured before super.onShow so that showing this session cannot change them.
		suzieWasVisibleB4 = SuzieService.isSuzieVisible();
		wasListeningB4 = VR.isListening();
		App.self.writeIntoDebugFile("RobinASession.onShow");

		super.onShow(args, showFlags);

		setActiveAssistanceSession(this);
	}

	/**
	 * This delegates to VoiceIO.listenAfterTheSpeech; nothing in this class calls it.
	 */
	public void onSuzieShown() {
		VoiceIO.listenAfterTheSpeech();
	}

	@Override
	public void onTaskFinished(final Intent intent, final int taskId) {
		App.self.writeIntoDebugFile("RobinASession.onTaskFinished");
		super.onTaskFinished(intent, taskId);
	}

	@Override
	public void onTaskStarted(final Intent intent, final int taskId) {
		App.self.writeIntoDebugFile("RobinASession.onTaskStarted");
		super.onTaskStarted(intent, taskId);
	}

	@Override
	public void setContentView(final View view) {

		App.self.writeIntoDebugFile("RobinASession.setContentView");

		super.setContentView(view);
	}

}
