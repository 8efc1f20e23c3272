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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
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
import android.util.DisplayMetrics;

import androidx.core.util.Pair;

import com.alsafen.parking.feed.IFeed;
import com.alsafen.parking.feed.ab.AudioburstFeedController2;
import com.alsafen.parking.fetchers.ConcurrentFetcher;
import com.alsafen.parking.model.Understanding;
import com.alsafen.parking.assist.RobinASession;
import com.alsafen.parking.model.UnderstandingStatus;
import com.alsafen.parking.model.audioburst.ABFeed2;
import com.alsafen.parking.suzie.SuzieService;
import com.alsafen.parking.up.PermissionRequired;
import com.alsafen.parking.tts.MyTTS;
import com.alsafen.parking.utils.Utils;
import com.alsafen.parking.voice.sphinx.HotwordActivation;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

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
		self = selfI = this;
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

	public Drawable getMyDrawable(int resId) {
		return getDrawable(resId);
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

	//region audio news (Audioburst) and robin intents

	/** The same object as self. */
	public static App selfI;

	static final String ACTION_ROBIN = "com.alsafen.parking.ROBIN";

	public DisplayMetrics getDisplayMetrics() {
		return getResources().getDisplayMetrics();
	}

	public Bitmap getIconBitmap(int resId) {
		return BitmapFactory.decodeResource(getResources(), resId);
	}

	/** The app's command intent; runRobinIntent runs it. */
	public Intent createRobinIntent(String command) {
		return new Intent(ACTION_ROBIN).setPackage(getPackageName()).putExtra("query", command);
	}

	public Intent createRobinIntent(Understanding u) {
		return new Intent(ACTION_ROBIN).setPackage(getPackageName()).putExtra("understanding", u);
	}

	/** Runs a command intent in the context: its Understanding, or its news query. */
	@SuppressWarnings("unchecked")
	public void runRobinIntent(final Context ctx, Intent it, boolean defaultConfirmation) {
		Understanding u = (Understanding) it.getSerializableExtra("understanding");
		final String query = it.getStringExtra("query");
		if (u != null)
			runUnderstanding(ctx, u, defaultConfirmation);
		else if (query != null && it.getBooleanExtra("EXTRA_For_Audioburst", false)) {
			final HashMap<String, Object> params = (HashMap<String, Object>) it.getSerializableExtra("EXTRA_ParamsForAudioburst");
			tpx.execute(() -> {
				Pair<URL, String> rq = RequestFormers.createUnifiedAbRq(query, params);
				playAudioburstFeed(ctx, new ConcurrentFetcher<ABFeed2>().fetchABFeed2(rq.first, false, rq.second), null);
			});
		}
	}

	public void runUnderstanding(Context ctx, Understanding u, boolean defaultConfirmation) {
		u.runIt(ctx, defaultConfirmation);
	}

	/** The news command intent for the backend's query (e.g. "next"). */
	public Intent createAudioburstIntent(String query) {
		return createRobinIntent(query).putExtra("EXTRA_For_Audioburst", true);
	}

	/**
	 * Hands a fetched feed of audio news to the player, on the main thread. A feed without bursts
	 * asks its staging offer, if it has one, or says there are no more; a failed fetch says so.
	 */
	public void playAudioburstFeed(final Context ctx, final ABFeed2 feed, final Understanding u) {
		Utils.runInMainUiThread(() -> {
			Understanding offer = ABFeed2.isEmpty(feed) && feed != null && feed.isStagingFeed() ? feed.getStaging().toUnderstanding() : null;
			if (offer != null)
				runUnderstanding(ctx, offer, true);
			else if (ABFeed2.isEmpty(feed))
				MyTTS.speakText(feed == null ? R.string.P_SOMETHING_WENT_WRONG : R.string.P_No_More_Bursts);
			else {
				IFeed player = AudioburstFeedController2.getAndBindContext(ctx, feed);
				((Understanding.IUnderstandingConsumer) player).setUnderstanding(u);
				((AudioburstFeedController2) player).readAll(null);
			}
		});
	}

	/** Objects by their identity hash, so that a deserialized copy finds the live one. */
	public final Map<Integer, Object> globalObjectMap = new ConcurrentHashMap<>();

	private long lastEndSpeechTime;

	/** Stamps that audio output is still going on. */
	public void markLastEndSpeechTime() {
		lastEndSpeechTime = System.currentTimeMillis();
	}

	/** The news player takes the next burst from the backend after a burst with steps. */
	public boolean shouldUseOnboarding() {
		return prefs().getBoolean("abOnboarding", true);
	}

	public String getNameOfUser() {
		String name = getStringPref("nameOfUser");
		return name == null ? "" : name;
	}

	/** Null when the package is not installed. */
	public PackageInfo getPackageInfo(int flags, String pkg) {
		try {
			return getPackageManager().getPackageInfo(pkg, flags);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** The ad banner for the keywords: no ad service is linked in, so it is only logged. */
	public void showGoogleBanner(Understanding u, String[] keywords) {
		Log.d("App", "banner for " + Arrays.toString(keywords));
	}

	//endregion

	//region mail feed

	/** Where large message bodies are kept while read. */
	public static File getDataCacheDir() {
		return self.getCacheDir();
	}

	public ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	}

	//endregion

	//region geo and remote config

	/** The app speaks Russian: its resources are in Russian. */
	public boolean isInRussianMode() {
		return "ru".equals(getResources().getConfiguration().getLocales().get(0).getLanguage());
	}

	/** The remote-config values: the defaults shipped in res/xml/remote_config_defaults. */
	Map<String, String> remoteConfig;

	/**
	 * A remote-config value, or null. The app has only its shipped defaults, so fresh (ask the
	 * server for the newest values) reads them too.
	 */
	public synchronized String getRemoteConfigParam(String key, boolean fresh) {
		if (remoteConfig == null) {
			remoteConfig = new HashMap<>();
			try (XmlResourceParser p = getResources().getXml(R.xml.remote_config_defaults)) {
				String tag = null, k = null;
				for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next())
					if (e == XmlPullParser.START_TAG)
						tag = p.getName();
					else if (e == XmlPullParser.TEXT && "key".equals(tag))
						k = p.getText().trim();
					else if (e == XmlPullParser.TEXT && "value".equals(tag))
						remoteConfig.put(k, p.getText().trim());
					else if (e == XmlPullParser.END_TAG)
						tag = null;
			} catch (XmlPullParserException | IOException e) {
				Log.e("App", "remote config defaults", e);
			}
		}
		return remoteConfig.get(key);
	}

	//endregion

	/** The Mapbox access token that ships with the app (res/values/mapbox.xml). */
	public String getMapboxToken() {
		return getString(R.string.mapbox_access_token);
	}

	//region preferences' check boxes

	/** Callers can be named: the phone state, the contacts and the call log can be read. */
	public boolean canSayCallerName() {
		return hasAllPrmissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG});
	}

	/** SMS can be announced: they can be received and read, with their senders' names. */
	public boolean hasEnoughPermissions4SmsNotification() {
		return hasAllPrmissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS});
	}

	/** What the floating button needs: drawing over other apps and usage access. */
	public PermissionRequired createFloatingButtonPmR() {
		return PermissionRequired.fromPermissionList(Manifest.permission.PACKAGE_USAGE_STATS).setRequireFloatingButton();
	}

	//endregion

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
