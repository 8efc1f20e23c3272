package com.alsafen.parking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.voice.VoiceInteractionService;
import android.service.voice.VoiceInteractionSession;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.alsafen.parking.utils.Utils;
import org.osmdroid.tileprovider.TileStates;
import org.osmdroid.views.MapView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowVoiceInteractionService;
import org.robolectric.shadows.ShadowVoiceInteractionSession;

import com.alsafen.parking.assist.RobinViSesService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host's part, inside Robolectric: it launches activities as Android does, plays the speech
 * engine (says each text, hears the user's answers), answers the system's permission requests and
 * taps the dialogs the way the user answers. It starts the app's services, shows the sessions its
 * assistant service asks for, and is the microphone (silence, or what the user says near the phone).
 * It is the system's settings screens too: the user turns on what a screen opened for a result is
 * for (unless grant is false) and goes back.
 */
public class Host {

    /** The user's answers, in order: spoken to the microphone, or tapped on a dialog. */
    public final LinkedList<String> answers = new LinkedList<>();
    /** Whether the user grants what the system asks for. */
    public boolean grant = true;
    /** What was said, in order. */
    public final List<String> said = new ArrayList<>();
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** The intents the app started for other apps. */
    public final List<Intent> started = new ArrayList<>();
    /** The media players the app made; each media it plays lasts mediaDuration ms. */
    public final List<MediaPlayer> players = new ArrayList<>();
    public int mediaDuration = 30000;
    /** The assistant's session on the screen, once one is shown. */
    public VoiceInteractionSession session;

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startIds;
    private TextToSpeech tts;
    private int spoken;
    private Dialog answeredDialog;
    private final List<ShadowActivity.PermissionsRequest> requests = new ArrayList<>();
    private final List<Bundle> sessionsShown = new ArrayList<>();
    /** What the microphone hears next, at 16 kHz; after it, silence. */
    private short[] sound = new short[0];
    private int heard;
    /** When the microphone was last read: a voice that nothing records is not heard. */
    private long lastRead;

    public Host(String... answers) {
        this.answers.addAll(Arrays.asList(answers));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(mediaDuration, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                return hear(data, offset, size);
            }
        });
        // the settings screens, as on a phone; the ones for this app take its package: URI
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
        shadowOf(App.self.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter general = new IntentFilter(), forApp = new IntentFilter();
        for (String a : new String[] {Settings.ACTION_VOICE_INPUT_SETTINGS, Settings.ACTION_USAGE_ACCESS_SETTINGS, Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS})
            general.addAction(a);
        forApp.addAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        forApp.addAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        forApp.addDataScheme("package");
        for (IntentFilter f : new IntentFilter[] {general, forApp}) {
            f.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(App.self.getPackageManager()).addIntentFilterForActivity(settings, f);
        }
    }

    /** The players playing now. */
    public List<MediaPlayer> playing() {
        List<MediaPlayer> playing = new ArrayList<>();
        for (MediaPlayer p : players)
            if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED)
                playing.add(p);
        return playing;
    }

    /** Lets what plays play to its end, and what follows it, up to n media. */
    public Host listen(int n) {
        for (int i = 0; i < n && !playing().isEmpty(); i++) {
            MediaPlayer p = playing().get(0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(p.getDuration() - p.getCurrentPosition() + 1));
            settle();
        }
        return this;
    }

    /** The user's settings, as key=value; true and false are booleans. */
    public Host setPreferences(String... pairs) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.self);
        for (String[] kv : Arrays.stream(pairs).map(p -> p.split("=", 2)).toArray(String[][]::new))
            if (kv[1].matches("true|false"))
                prefs.edit().putBoolean(kv[0], Boolean.parseBoolean(kv[1])).commit();
            else
                prefs.edit().putString(kv[0], kv[1]).commit();
        return settle();
    }

    /** The user has chosen the app as the device's assistant. */
    public Host chooseAsAssistant() {
        shadowOf(App.self.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_ASSISTANT);
        return this;
    }

    /** Delivers a broadcast; a charger plugged in or out changes the battery state first, as on a phone. */
    public Host broadcast(Intent intent) {
        boolean plugged = Intent.ACTION_POWER_CONNECTED.equals(intent.getAction());
        if (plugged || Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction()))
            App.self.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
        App.self.sendBroadcast(intent);
        return settle();
    }

    /** The user says the hotword near the phone: a second of voice reaches the microphone. */
    public Host sayHotword() {
        short[] voice = new short[16000];
        for (int i = 0; i < voice.length; i++)
            voice[i] = (short) (8000 * Math.sin(2 * Math.PI * 220 * i / 16000));
        synchronized (this) {
            sound = voice;
            heard = 0;
        }
        return settle();
    }

    /** Gives the recorder what the microphone hears, as fast as it would come. */
    private int hear(short[] data, int offset, int size) {
        synchronized (this) {
            lastRead = System.currentTimeMillis();
            for (int i = 0; i < size; i++)
                data[offset + i] = heard < sound.length ? sound[heard++] : 0;
        }
        try {
            Thread.sleep(size / 16);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }

    /** Launches the app as the launcher does, and lets it run. */
    public Host launch() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(App.self, Launchable.class));
    }

    public Host start(Intent intent) {
        startActivity(intent);
        return settle();
    }

    private void startActivity(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            for (ActivityController<? extends Activity> c : activities)
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0 && c.get().getClass() == cls && !c.get().isFinishing()) {
                    activities.remove(c);
                    activities.add(c);
                    c.newIntent(intent);
                    return;
                }
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            activities.add(c);
            c.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Delivers a push message with this data map, as the cloud messaging service does, and lets the app run. */
    public Host push(Map<String, String> data) {
        Intent it = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(App.self.getPackageName());
        data.forEach(it::putExtra);
        startService(it);
        return settle();
    }

    /** Taps the last notification posted. */
    public Host tapNotification() {
        List<Notification> all = shadowOf(App.self.getNotificationManager()).getAllNotifications();
        try {
            all.get(all.size() - 1).contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        return settle();
    }

    /** Creates the service the intent names (once) and hands it the intent, as Android does. */
    private void startService(Intent intent) {
        service(intent).get().onStartCommand(intent, 0, ++startIds);
    }

    /** Binds the service the intent names, as Android does: creates it (once) and gives its binder. */
    public IBinder bind(Intent intent) {
        return service(intent).get().onBind(intent);
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : App.self.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        return services.computeIfAbsent(name, n -> {
            try {
                ServiceController<? extends Service> created = Robolectric.buildService((Class<? extends Service>) Class.forName(n), intent).create();
                if (created.get() instanceof VoiceInteractionService)
                    ((VoiceInteractionService) created.get()).onReady();
                return created;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Runs the app until nothing more happens. */
    public Host settle() {
        for (int quiet = 0; quiet < 15; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (step())
                quiet = 0;
            else {
                quiet += busy() ? 0 : 1;
                sleep();
            }
        }
        return this;
    }

    private boolean step() {
        Intent next = shadowOf(App.self).getNextStartedActivity();
        if (next != null) {
            ShadowActivity.IntentForResult forResult = ReflectionHelpers.callInstanceMethod(
                    Shadow.extract(ShadowInstrumentation.getInstrumentation()), "getNextStartedActivityForResult");
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(App.self.getPackageName()))
                startActivity(next);
            else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                started.add(next);
                if (forResult.requestCode >= 0)
                    useScreen(next);
            }
            return true;
        }
        Intent service = shadowOf(App.self).getNextStartedService();
        if (service != null) {
            startService(service);
            return true;
        }
        return showSession() || speak() || answerPermissions() || answerDialog() || answerSpeech();
    }

    /** Shows the session an assistant service asked for, as the system does, and hands it the assist. */
    private boolean showSession() {
        for (ServiceController<?> c : services.values()) {
            if (!(c.get() instanceof VoiceInteractionService))
                continue;
            Bundle args = ((ShadowVoiceInteractionService) Shadow.extract(c.get())).getLastSessionBundle();
            if (args == null || sessionsShown.contains(args))
                continue;
            sessionsShown.add(args);
            session = Robolectric.buildService(RobinViSesService.class).create().get().onNewSession(args);
            ((ShadowVoiceInteractionSession) Shadow.extract(session)).create();
            session.show(args, 0);
            session.onHandleAssist(args, null, null);
            return true;
        }
        return false;
    }

    private boolean speak() {
        TextToSpeech last = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (last != null && last != tts) {
            tts = last;
            spoken = 0;
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            return true;
        }
        if (tts == null)
            return false;
        List<String> texts = shadowOf(tts).getSpokenTextList();
        if (texts.size() == spoken)
            return false;
        said.add(texts.get(spoken++));
        String id = ShadowTextToSpeech.getLastParams().getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID);
        UtteranceProgressListener l = shadowOf(tts).getUtteranceProgressListener();
        l.onStart(id);
        l.onDone(id);
        return true;
    }

    /**
     * The user on the system's screen the top activity opened for a result: turns on what it is
     * for, if grant, and goes back; the activity gets its result as Android gives it.
     */
    private void useScreen(Intent screen) {
        ActivityController<? extends Activity> c = topController();
        c.pause().stop();
        if (grant)
            switch (String.valueOf(screen.getAction())) {
                case Settings.ACTION_VOICE_INPUT_SETTINGS:
                    chooseAsAssistant();
                    break;
                case Settings.ACTION_MANAGE_OVERLAY_PERMISSION:
                    ShadowSettings.setCanDrawOverlays(true);
                    break;
                case Settings.ACTION_USAGE_ACCESS_SETTINGS:
                    shadowOf(App.self.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                            Process.myUid(), App.self.getPackageName(), AppOpsManager.MODE_ALLOWED);
                    break;
                case Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS:
                    shadowOf(App.self.getNotificationManager()).setNotificationPolicyAccessGranted(true);
                    break;
                case Settings.ACTION_APPLICATION_DETAILS_SETTINGS:
                    for (ShadowActivity.PermissionsRequest rq : requests)
                        shadowOf(App.self).grantPermissions(rq.requestedPermissions);
                    break;
            }
        c.restart();
        shadowOf(c.get()).receiveResult(screen, Activity.RESULT_CANCELED, null);
        c.resume();
    }

    private boolean answerPermissions() {
        for (ActivityController<? extends Activity> c : activities) {
            ShadowActivity.PermissionsRequest rq = shadowOf(c.get()).getLastRequestedPermission();
            if (rq == null || requests.contains(rq))
                continue;
            requests.add(rq);
            int[] results = new int[rq.requestedPermissions.length];
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (grant)
                shadowOf(App.self).grantPermissions(rq.requestedPermissions);
            // delivered as Android does, which also ends the activity's pending request
            ReflectionHelpers.setField(Activity.class, c.get(), "mHasCurrentPermissionsRequest", false);
            c.get().onRequestPermissionsResult(rq.requestCode, rq.requestedPermissions, results);
            return true;
        }
        return false;
    }

    private boolean answerDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog) || !d.isShowing() || d == answeredDialog || answers.isEmpty())
            return false;
        answeredDialog = d;
        String answer = answers.poll();
        boolean yes = answer.equals("yes");
        // a field to fill in: the answer is typed into it and confirmed
        EditText field = Utils.findFirstViewByClass(d.getWindow().getDecorView(), EditText.class);
        if (field != null && !yes && !answer.equals("no")) {
            field.setText(answer);
            yes = true;
        }
        ((AlertDialog) d).getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        return true;
    }

    private boolean answerSpeech() {
        if (!VR.isListening() || answers.isEmpty())
            return false;
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(answers.poll())));
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnEndOfSpeech();
        recognizer.triggerOnResults(results);
        return true;
    }

    private synchronized boolean busy() {
        return busy(App.self.tpx) || busy(App.self.hotowordX) || heard < sound.length && System.currentTimeMillis() - lastRead < 1000
                || Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof AThread);
    }

    private static boolean busy(Executor x) {
        ThreadPoolExecutor tpx = (ThreadPoolExecutor) x;
        return tpx.getActiveCount() > 0 || !tpx.getQueue().isEmpty();
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The activity on the screen: the last one started that is not finishing. */
    public Activity top() {
        ActivityController<? extends Activity> c = topController();
        return c == null ? null : c.get();
    }

    private ActivityController<? extends Activity> topController() {
        for (int i = activities.size() - 1; i >= 0; i--)
            if (!activities.get(i).get().isFinishing())
                return activities.get(i);
        return null;
    }

    /** The texts the screen shows: the top activity's, a dialog's, and whether the screen is kept on. */
    public List<String> screen() {
        List<String> texts = new ArrayList<>();
        Activity top = top();
        if (top != null) {
            texts.add("[" + top.getClass().getSimpleName() + "]");
            collect(top.getWindow().getDecorView(), texts);
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing())
            collect(d.getWindow().getDecorView(), texts);
        for (Intent i : started)
            texts.add("[started] " + (i.getAction() != null ? i.getAction() : i.getComponent().flattenToShortString()));
        for (Notification n : shadowOf(App.self.getNotificationManager()).getAllNotifications())
            texts.add("[notification] " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
        for (MediaPlayer p : playing())
            texts.add("[playing] " + shadowOf(p).getSourceUri());
        if (session != null && ((ShadowVoiceInteractionSession) Shadow.extract(session)).isWindowShowing())
            texts.add("[the assistant's session is shown]");
        PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
        if (wl != null && wl.isHeld())
            texts.add("[the screen is kept on]");
        return texts;
    }

    /** The user taps the view that shows this text: a button, or a row of a list. */
    public Host tap(String text) {
        View v = find(top().getWindow().getDecorView(), text), row = v;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AbsListView))
            row = (View) row.getParent();
        if (v.isClickable() || !(row.getParent() instanceof AbsListView))
            v.performClick();
        else {
            AbsListView list = (AbsListView) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
        return settle();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof Checkable)
            texts.add(((Checkable) v).isChecked() ? "[x]" : "[ ]");
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), texts);
    }

    /**
     * Draws the map on a w x h screen as the display does, again while its tiles come in: until its
     * own tiles are all in and the screen stays the same for a while. Gives the screen's pixels.
     */
    public static Bitmap draw(MapView map, int w, int h) {
        map.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, w, h);
        Bitmap screen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888), last = null;
        for (int same = 0, round = 0; same < 15 && round < 1500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            screen.eraseColor(0);
            map.draw(new Canvas(screen));
            TileStates tiles = map.getMapOverlay().getTileStates();
            same = tiles.getUpToDate() == tiles.getTotal() && screen.sameAs(last) ? same + 1 : 0;
            last = screen.copy(screen.getConfig(), false);
            sleep();
        }
        return screen;
    }

    /** How many pixels of the screen have that colour; bounds, if given, is set to where they lie. */
    public static int count(Bitmap screen, int color, Rect bounds) {
        int n = 0, l = Integer.MAX_VALUE, t = Integer.MAX_VALUE, r = -1, b = -1;
        for (int y = 0; y < screen.getHeight(); y++)
            for (int x = 0; x < screen.getWidth(); x++)
                if (screen.getPixel(x, y) == color) {
                    n++;
                    l = Math.min(l, x);
                    t = Math.min(t, y);
                    r = Math.max(r, x + 1);
                    b = Math.max(b, y + 1);
                }
        if (bounds != null)
            bounds.set(n == 0 ? 0 : l, n == 0 ? 0 : t, n == 0 ? 0 : r, n == 0 ? 0 : b);
        return n;
    }
}
