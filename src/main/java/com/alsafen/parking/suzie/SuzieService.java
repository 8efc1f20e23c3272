package com.alsafen.parking.suzie;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.alsafen.parking.App;
import com.alsafen.parking.ClientStateHolder;
import com.alsafen.parking.MainActivity;
import com.alsafen.parking.model.ClientState;
import com.alsafen.parking.tts.MyTTS;

/**
 * The service behind the floating overlay; it shows the overlay while the app may draw over others.
 */
public class SuzieService extends Service implements ClientStateHolder {

	private static SuzieService self;

	private ClientState clientState;

	public static SuzieService get() {
		return self;
	}

	public static boolean isSuzieVisible() {
		return SuziePopup.isVisible();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		self = this;
		SuziePopup.visible = App.self.canDrawOverOtherApplications();
	}

	@Override
	public void onDestroy() {
		SuziePopup.visible = false;
		self = null;
		super.onDestroy();
	}

	/**
	 * Runs the command intent it is started with: in MainActivity when that is up and the intent
	 * asks for it, else here; EXTRA_AbortAllOperations first stops what is said.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (intent.getBooleanExtra("EXTRA_AbortAllOperations", false))
				MyTTS.abort();
			Context ctx = intent.getBooleanExtra("EXTRA_Forward2MainActivityIfRelevant", false) && MainActivity.isActive()
					? MainActivity.get() : this;
			App.self.runRobinIntent(ctx, intent, true);
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public ClientState getClientState() {
		return clientState;
	}

	@Override
	public void setClientState(ClientState clientState) {
		this.clientState = clientState;
	}
}
