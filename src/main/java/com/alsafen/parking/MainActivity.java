package com.alsafen.parking;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alsafen.parking.model.ClientState;
import com.alsafen.parking.model.Understanding;
import com.alsafen.parking.tts.MyTTS;
import com.alsafen.parking.utils.RunnableWithContext;
import com.alsafen.parking.utils.Utils;
import com.alsafen.parking.views.SpanFriendlyTextView;

import java.lang.ref.WeakReference;

/**
 * The conversation: a scrolling list of spoken bubbles. It starts behind the permission flow.
 */
public class MainActivity extends PermissionsActivity implements ClientStateHolder, ProgressIndicatorHolder {

	public static final boolean IS_ASSISTANT = true;

	private static WeakReference<MainActivity> self = new WeakReference<>(null);

	/** The App whose MainActivity is resumed: a new App starts with none. */
	private static App activeIn;

	/** What runHere was given before a MainActivity was up. */
	private static RunnableWithContext<MainActivity> pending;

	private ClientState clientState;

	private boolean mainViewSet, initialized;

	private ViewGroup bubbles;

	private SpanFriendlyTextView lastBubble;

	/** The live MainActivity of this App: a new App starts with none. */
	public static MainActivity get() {
		MainActivity ma = self.get();
		return ma != null && ma.getApplication() == App.self ? ma : null;
	}

	public static boolean isActive() {
		return activeIn == App.self;
	}

	/** Runs the action with the live MainActivity, starting it first when there is none. */
	public static void runHere(Context context, RunnableWithContext<MainActivity> action) {
		MainActivity ma = context instanceof MainActivity ? (MainActivity) context : get();
		if (ma != null && ma.initialized) {
			ma.runOnUiThread(() -> action.run(ma));
		} else {
			pending = action;
			wakeUp(false, false);
		}
	}

	/** Brings MainActivity to the front. */
	public static void wakeUp(boolean asAssistant, boolean fromAssist) {
		App.self.startActivity(new Intent(App.self, MainActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	}

	/** Shows a text as a new bubble, or adds it to the last one; returns the bubble, or null. */
	public static TextView showBubble(CharSequence text, boolean newBubble) {
		MainActivity ma = get();
		if (ma == null || ma.bubbles == null || TextUtils.isEmpty(text))
			return null;
		if (newBubble || ma.lastBubble == null) {
			ma.lastBubble = new SpanFriendlyTextView(ma);
			RobinLinkMovementMethod1.setTo(ma.lastBubble);
			ma.bubbles.addView(ma.lastBubble);
			ma.lastBubble.setText(text);
		} else {
			ma.lastBubble.append("\n");
			ma.lastBubble.append(text);
		}
		ScrollView sv = ma.findViewById(R.id.conversation);
		sv.post(() -> sv.fullScroll(ScrollView.FOCUS_DOWN));
		return ma.lastBubble;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = new WeakReference<>(this);
		onCreatePermsDlgPlus().thenAccept(ok -> {
			if (ok)
				runOnUiThread(this::initAfterPermissionsCheck);
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		activeIn = App.self;
	}

	@Override
	protected void onPause() {
		activeIn = null;
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreateDlg(boolean showExitOption, Runnable OkAction) {
		Utils.askYesOrExit(this, R.string.dlg_welcome,
				App.self.getUnderstandingStatus().getAfterPermissionGranted().first.getMessage(), OkAction);
	}

	@Override
	protected boolean isActualMainViewSet() {
		return mainViewSet;
	}

	@Override
	protected boolean isInitialized() {
		return initialized;
	}

	@Override
	protected boolean isFinishingOrKilled() {
		return Utils.isDeadOrDying(this);
	}

	@Override
	protected void initAfterPermissionsCheck() {
		if (!mainViewSet) {
			setContentView(R.layout.main);
			bubbles = findViewById(R.id.bubbles);
			mainViewSet = true;
		}
		initialized = true;
		killLaunchable();
		RunnableWithContext<MainActivity> action = pending;
		pending = null;
		if (action != null)
			action.run(this);
	}

	@Override
	protected void goBgWithSuzie() {
		moveTaskToBack(true);
	}

	@Override
	protected void interpretAlsafenUnderstanding(Understanding u, boolean defaultConfirmation) {
		u.runIt(this, defaultConfirmation);
	}

	@Override
	public ClientState getClientState() {
		return clientState;
	}

	@Override
	public void setClientState(ClientState clientState) {
		this.clientState = clientState;
	}

	public void openUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	private final MultipleEventHandler progress = new MultipleEventHandler() {
		@Override
		protected void onCompletion() {
			runOnUiThread(() -> updateProgress());
		}
	};

	/** Shows the busy indicator until the source is fired. */
	@Override
	public MultipleEventHandler.EventSource showProgress() {
		MultipleEventHandler.EventSource es = progress.newEventSource();
		runOnUiThread(this::updateProgress);
		return es;
	}

	private void updateProgress() {
		View v = findViewById(R.id.progress);
		if (v != null)
			v.setVisibility(progress.isWaiting() ? View.VISIBLE : View.GONE);
	}

	/** A tap on an answer bubble stops what is being said. */
	public void answerBubbleClickAbort() {
		MyTTS.abort();
	}
}
