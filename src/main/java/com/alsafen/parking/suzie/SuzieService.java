package com.alsafen.parking.suzie;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alsafen.parking.App;
import com.alsafen.parking.ClientStateHolder;
import com.alsafen.parking.model.ClientState;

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
