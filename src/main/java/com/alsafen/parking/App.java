package com.alsafen.parking;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.app.role.RoleManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.alsafen.parking.assist.RobinASession;
import com.alsafen.parking.model.UnderstandingStatus;
import com.alsafen.parking.suzie.SuzieService;
import com.alsafen.parking.voice.sphinx.HotwordActivation;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class App extends Application implements AppI {

	public static App self;

	/** The permissions the app asks for at its start. */
	private static final String[] INIT_PERMISSIONS = {Manifest.permission.RECORD_AUDIO};

	public final ScheduledExecutorService tpx = Executors.newScheduledThreadPool(2);

	private final Timer timer = new Timer("App.timer", true);

	private final UnderstandingStatus understandingStatus = new UnderstandingStatus();

	private boolean carMode;

	private PowerManager.WakeLock wakeLock;

	private Analytics analytics;

	private RobinASession activeAssistanceSession;

	/** Converts dp to px. */
	public static class Scaler {
		public int densityScaleIt(float dp) {
			return Math.round(dp * self.getResources().getDisplayMetrics().density);
		}
	}

	public final Scaler scaler = new Scaler();

	@Override
	public void onCreate() {
		super.onCreate();
		self = this;
		IntentFilter carModeEvents = new IntentFilter(UiModeManager.ACTION_ENTER_CAR_MODE);
		carModeEvents.addAction(UiModeManager.ACTION_EXIT_CAR_MODE);
		carModeEvents.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(RobinBroadcastReceiver.getInstance(CarModeReceiver.class), carModeEvents, RECEIVER_EXPORTED);
		initVoice();
	}

	public Timer getTimer() {
		return timer;
	}

	/** Cancels the task, which may be null, and purges the timer. */
	public void cancelTimerTask(TimerTask task) {
		if (task != null)
			task.cancel();
		timer.purge();
	}

	//region preferences

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	public String getStringPref(String key) {
		return prefs().getString(key, null);
	}

	public boolean getBooleanPref(String key) {
		return prefs().getBoolean(key, false);
	}

	public void setBooleanPref(String key, boolean value) {
		prefs().edit().putBoolean(key, value).apply();
	}

	public Props getProps() {
		return Props.getInstance();
	}

	public boolean shouldUseSatView() {
		return getBooleanPref("satView");
	}

	//endregion

	//region permissions and special access

	public static boolean hasPermission(Context ctx, String permission) {
		return ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public boolean hasPermission(String permission) {
		return hasPermission(this, permission);
	}

	public boolean hasPermissionA(String permission) {
		return hasPermission(this, permission);
	}

	/** All granted, the special ones through their own checks; null gives true. */
	public boolean hasAllPrmissions(String[] permissions) {
		if (permissions != null)
			for (String p : permissions)
				if (!(Manifest.permission.PACKAGE_USAGE_STATS.equals(p) ? hasUsageStatsPermission()
						: Manifest.permission.SYSTEM_ALERT_WINDOW.equals(p) ? canDrawOverOtherApplications()
						: hasPermission(p)))
					return false;
		return true;
	}

	/** The start's permissions still missing. */
	public List<String> getDesiredPermissions() {
		List<String> missing = new ArrayList<>();
		for (String p : INIT_PERMISSIONS)
			if (!hasPermission(p))
				missing.add(p);
		return missing;
	}

	public boolean shouldCheckPermissionsAtRuntime() {
		return Build.VERSION.SDK_INT >= 23;
	}

	public boolean noPermissionConfirmationRequired() {
		return getDesiredPermissions().isEmpty();
	}

	public boolean canDrawOverOtherApplications() {
		return Settings.canDrawOverlays(this);
	}

	public void checkAndRequestOverloayPermission(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				Uri.parse("package:" + getPackageName())), requestCode);
	}

	public boolean hasUsageStatsPermission() {
		AppOpsManager appOps = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
		return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), getPackageName())
				== AppOpsManager.MODE_ALLOWED;
	}

	public boolean isPossible2ObtainUsageStatsPermission() {
		return new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).resolveActivity(getPackageManager()) != null;
	}

	public void checkAndRequestUsageStatsPermission(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), requestCode);
	}

	public boolean canAccessNotificationPolicy() {
		return getNotificationManager().isNotificationPolicyAccessGranted();
	}

	//endregion

	//region assistant and dialogue

	public boolean isRobinCurrentAssist() {
		return getSystemService(RoleManager.class).isRoleHeld(RoleManager.ROLE_ASSISTANT);
	}

	public boolean isDefaultAssistantSelectionPossible() {
		return getSystemService(RoleManager.class).isRoleAvailable(RoleManager.ROLE_ASSISTANT);
	}

	public boolean isRobinDdaOffered() {
		return getBooleanPref("robinDdaOffered");
	}

	public void markRobinDdaOffered() {
		setBooleanPref("robinDdaOffered", true);
	}

	public boolean isHandlingAssistantIntenet(Activity activity) {
		return Intent.ACTION_ASSIST.equals(activity.getIntent().getAction());
	}

	public UnderstandingStatus getUnderstandingStatus() {
		return understandingStatus;
	}

	public RobinASession getActiveAssistanceSession() {
		return activeAssistanceSession;
	}

	//endregion

	//region overlay

	public void initSuzie() {
		startService(new Intent(this, SuzieService.class));
	}

	public boolean shouldUseSuzie0() {
		return canDrawOverOtherApplications();
	}

	//endregion

	//region device state

	public void switchCarMode(boolean enter, boolean fromUser) {
		carMode = enter;
		updateWakeLock();
	}

	/** Keeps the screen on while in car mode. */
	@SuppressWarnings("deprecation")
	public synchronized void updateWakeLock() {
		if (wakeLock == null)
			wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
					.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "alsafen:carmode");
		if (carMode && !wakeLock.isHeld())
			wakeLock.acquire();
		else if (!carMode && wakeLock.isHeld())
			wakeLock.release();
	}

	/** An app drawable by its resource name. */
	public Drawable getMyDrawable(String name) {
		return getDrawable(getResources().getIdentifier(name, "drawable", getPackageName()));
	}

	public NotificationManager getNotificationManager() {
		return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	//endregion

	//region identity and analytics

	public synchronized Analytics getAnalytics() {
		if (analytics == null)
			analytics = new Analytics(this);
		return analytics;
	}

	public String getEffectiveUserId() {
		String id = getStringPref("audioburstUserId");
		return id != null ? id : calculateUserId();
	}

	public String calculateUserId() {
		return UUID.nameUUIDFromBytes((getPackageName() + getAndroidId()).getBytes()).toString();
	}

	public String getAndroidId() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getPhoneEquipmentId() {
		return Build.MANUFACTURER + "/" + Build.MODEL;
	}

	public String getSimCountryIso() {
		return ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSimCountryIso();
	}

	private PackageInfo myPackageInfo() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("deprecation")
	public int getVersionCode() {
		return myPackageInfo().versionCode;
	}

	public boolean isFirstExecutionDisregardingProps() {
		PackageInfo pi = myPackageInfo();
		return pi.firstInstallTime == pi.lastUpdateTime;
	}

	//endregion

	/** Appends the line to the app's debug file and returns it. */
	public synchronized String writeIntoDebugFile(String msg) {
		try (FileWriter out = new FileWriter(new File(getFilesDir(), "debug.log"), true)) {
			out.write(System.currentTimeMillis() + " " + msg + "\n");
		} catch (IOException e) {
			Log.e("App", "writeIntoDebugFile", e);
		}
		return msg;
	}

	public String writeIntoDebugFile(String tag, CharSequence msg) {
		return writeIntoDebugFile(tag + ": " + msg);
	}

	//region hotword, audio focus and the assistant session

	public final AudioFocusManager afm = new AudioFocusManager();

	/** Hotword start/stop queue: one thread, so starts and stops keep their order. */
	public final Executor hotowordX = Executors.newFixedThreadPool(1);

	private int startedActivities;

	private final SharedPreferences.OnSharedPreferenceChangeListener hotwordPrefs = (sp, key) -> {
		if (key != null && key.startsWith("voiceactivation"))
			hotwordFollowsSettings();
	};

	private final BroadcastReceiver powerEvents = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			hotwordFollowsSettings();
		}
	};

	/** The hotword recognizer follows the "voiceactivation" preferences and the charger; it asks whether an activity is up. */
	private void initVoice() {
		prefs().registerOnSharedPreferenceChangeListener(hotwordPrefs);
		IntentFilter power = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
		power.addAction(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(powerEvents, power, RECEIVER_EXPORTED);
		if (HotwordActivation.isEnabled())
			HotwordActivation.open(true);
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityStarted(Activity a) { startedActivities++; }
			public void onActivityStopped(Activity a) { startedActivities--; }
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
	}

	/** Opens the hotword recognizer and starts it, or stops and closes it when it is no longer wanted. */
	private void hotwordFollowsSettings() {
		if (HotwordActivation.isEnabled())
			HotwordActivation.open(true);
		else {
			HotwordActivation.stop();
			hotowordX.execute(HotwordActivation::close);
		}
	}

	/** After the hotword: brings the conversation up. */
	public void activateApp() {
		MainActivity.wakeUp(false, false);
	}

	public boolean anyRunningActivity() {
		return startedActivities > 0;
	}

	public AudioManager getAudioManager() {
		return (AudioManager) getSystemService(AUDIO_SERVICE);
	}

	public boolean isPluggedIn() {
		Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
	}

	public boolean isMusicActive() {
		return getAudioManager().isMusicActive();
	}

	public boolean isInPhoneConversation() {
		int mode = getAudioManager().getMode();
		return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
	}

	public boolean isPhoneLocked() {
		return ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).isKeyguardLocked();
	}

	public boolean shouldUseSuzie() {
		return shouldUseSuzie0();
	}

	public void setActiveAssistanceSession(RobinASession session) {
		activeAssistanceSession = session;
	}

	//endregion
}
