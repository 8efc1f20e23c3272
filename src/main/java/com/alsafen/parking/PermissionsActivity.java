/*
 * Drives an Activity through a chain of permission and settings prompts, then resumes whatever
 * action was waiting on them. A pending pair of PermissionRequired and a recipient object is
 * stored in App's understanding status by _requestPermissions or requestInitPermissions.
 * onPermissionsGrantedOrDenied reads that pair back and asks for runtime permissions, then
 * usage-stats, overlay and notification-policy access in turn, launching one screen per call and
 * returning early. Results come back through onRequestPermissionsResult and handleActivityResult,
 * which cancel the matching TimerTask monitor and call onPermissionsGrantedOrDenied again, until
 * nothing is missing and the recipient runs. Subclasses supply the dialog, view-state checks and
 * what happens after initialisation.
 */
package com.alsafen.parking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.Button;

import androidx.core.app.ActivityCompat;

import com.alsafen.parking.i.IGuiUtils;
import com.alsafen.parking.model.Understanding;
import com.alsafen.parking.tts.MyTTS;
import com.alsafen.parking.up.PermissionRequired;
import com.alsafen.parking.utils.ConditionMonitoringTask;
import com.alsafen.parking.utils.SerPair;
import com.alsafen.parking.utils.SerSpannableStringBuilder;
import com.alsafen.parking.utils.Utils;
import com.robinlabs.utils.BaseUtils;

import java.io.Serializable;
import java.util.List;
import java.util.TimerTask;

import java9.util.concurrent.CompletableFuture;
import java9.util.function.Consumer;

public abstract class PermissionsActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback, IGuiUtils {

    String TAG = PermissionsActivity.class.getSimpleName();
    /**
     * Each monitor holds the task made by monitorFor for one settings screen, so
     * handleActivityResult can pass it to App.self.cancelTimerTask once the user comes back;
     * ttsEngineMonitor is only read and written through its getter and setter here.
     */
    private TimerTask ttsEngineMonitor = null, beAssistantMonitor = null, screenOverlayMonitor = null, accessNotificationPolicyMonitor = null, usageStatsPermissionMonitor = null;

    /**
     * Returns the pending request and the recipient to run afterwards; a null pair means nothing
     * is pending, and onPermissionsGrantedOrDenied then returns at once.
     */
    private SerPair<PermissionRequired, Object> getApg() {
        return App.self.getUnderstandingStatus().getAfterPermissionGranted();
    }

    /**
     * After 300 ms a yes-or-exit welcome dialog shows the question, and its action calls
     * doPermissionsRequest, which walks the pending request from its first step.
     */
    private void askWelcomeAfterDelay(final SerSpannableStringBuilder question, final boolean aborted) {

        postDelayed(() -> Utils.askYesOrExit(PermissionsActivity.this,
                R.string.dlg_welcome, question,
                () -> doPermissionsRequest()), 300);

    }

    /**
     * tries and trace are one-element arrays so the lambda built in onCreatePermsDlg and this
     * method share mutable state across calls; the first call records its stack, later calls only
     * log. Speech is then stopped and r is posted to the main UI thread.
     */
    private void abortTtsAndRun(final int[] tries, final StackTraceElement[][] trace, final Runnable r,
            final boolean aborted) {
        // the callback is expected to fire only once; remember where the first call came from
        if (tries[0]++ > 0) {
            Log.d(TAG, "here is a bug");
        } else {
            trace[0] = new Throwable().getStackTrace();
        }

        MyTTS.abort();
        Utils.runInMainUiThread(r);
    }

    /**
     * Same as abortTtsAndRun without the call bookkeeping: stop speech, then run r on the main UI
     * thread.
     */
    private static void abortTtsThenRun(final Runnable r, final boolean aborted) {
        MyTTS.abort();
        Utils.runInMainUiThread(r);
    }

    /**
     * Used when no permissions are missing: yes opens voice input settings with code 33671, whose
     * result handleActivityResult turns into a permission check or initAfterPermissionsCheck; no
     * speaks a prompt first and then completes whenDone with TRUE.
     */
    private void handleDefaultAssistantAnswer(final Consumer<Runnable> usTts, final CompletableFuture<Boolean> whenDone, Boolean result) {
        if (result) {
            launchAssistantSettings(33671);
        } else {
            usTts.accept(() -> whenDone.complete(Boolean.TRUE));
        }
    }

    /**
     * Yes behaves as in handleDefaultAssistantAnswer; on no, after the spoken prompt the missing
     * permissions go to requestInitPermissions and whenDone completes with FALSE.
     */
    private void handlePermissionsAnswer(
            final Consumer<Runnable> usTts,
            final PermissionRequired rq,
            final CompletableFuture<Boolean> whenDone,
            Boolean result) {

        if (result) {
            launchAssistantSettings(33671);
        } else {
            usTts.accept(() -> {
                requestInitPermissions(rq);
                whenDone.complete(Boolean.FALSE);
            });
        }

    }

    /**
     * Both buttons abort current speech. Yes speaks a confirmation and completes yesOrNo with TRUE
     * only once that speech reports finished; no completes it with FALSE at once, and its listener
     * is wrapped by Utils.once.
     */
    private void showDefaultDevAssistDialog(final CharSequence message, final CompletableFuture<Boolean> yesOrNo) {
        final AlertDialog dialog = Utils.askConfirmation(this, R.string.dlg_welcome, message, (di, which) -> {
            try {
                di.dismiss();
                MyTTS.abort();
                MyTTS.speakText(new MyTTS.Wrapper(Integer.valueOf(R.string.dlg_2b_default_Assistant_yes)) {
                    @Override
                    public void onSaid(boolean stopped, boolean aborted) {
                        yesOrNo.complete(Boolean.TRUE);
                    }
                }.setControllingBubblesAlone());
            } catch (Throwable ex) {
                // An error in the yes path is only logged, and yesOrNo is then left uncompleted.
                Log.e(TAG, ex.getMessage(), ex);
            }
        });
        final Button noButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        noButton.setText(R.string.P_NO);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.P_YES);
        noButton.setOnClickListener(Utils.once(view -> {
            dialog.dismiss();
            MyTTS.abort();
            yesOrNo.complete(Boolean.FALSE);
        }));
    }

    /**
     * Code 33666 routes the system answer to onRequestPermissionsResult, which calls
     * onPermissionsGrantedOrDenied(false).
     */
    @SuppressLint("NewApi")
    private void requestDesiredPermissions(final String[] perms, boolean aborted) {
        requestPermissions(perms, 33666);
    }

    /**
     * The parameter matches the speech callback so this can be passed as this::finishActivity in
     * sayNextTimeAndDie.
     */
    private void finishActivity(boolean aborted) {
        finish();
    }

    /**
     * Runs the request on a MainActivity obtained through MainActivity.runHere; the recipient is
     * what runs once everything asked for is in place.
     */
    static void requestPermissions(Context context, PermissionRequired rq, Serializable serializable) {

        MainActivity.runHere(context,
                (ctx) -> ((MainActivity) ctx).requestPermissions(rq, serializable)
        );

    }

    public static void requestPermissions(Context context, PermissionRequired rq, Parcelable parcelable) {

        MainActivity.runHere(context,
                (ctx) -> ((MainActivity) ctx).requestPermissions(rq, parcelable)
        );

    }

    /**
     * The pair is stored before any prompt so every later callback can find it through getApg.
     */
    protected void _requestPermissions(PermissionRequired rq, Object recepient) {

        App.self.getUnderstandingStatus().setAfterPermissionGranted(rq, recepient);
        String stopLogic = App.self.getString(R.string.P_Want2Continue);
        String rqMsg = rq.getMessage();

        CharSequence txtFor2b;

        // When the assistant role is needed too, the message, the assistant paragraph and the
        // continue question become three HTML paragraphs.
        if (rq.shouldRequire2BAssistant()) {
            txtFor2b = Html
                    .fromHtml(
                            "<p>"
                            + rqMsg
                            + "</p><p>"
                            + App.self.getString(R.string.rq_2b_default_Assistant)
                            + "</p><p>"
                            + stopLogic
                            + "</p>");
        } else {
            txtFor2b = Html.fromHtml(rq.getMessage());
            // A message that already ends in '?' is used as it is; otherwise "<br>" and the
            // continue question are appended.
            if (txtFor2b.charAt(txtFor2b.length() - 1) != '?') {
                txtFor2b = Html.fromHtml(rq.getMessage() + "<br>" + stopLogic);
            }
        }

        SerSpannableStringBuilder whatAskUserTo = new SerSpannableStringBuilder(txtFor2b);

        // With the main view set, the question goes out as an Understanding that needs
        // confirmation with the microphone on; otherwise it is spoken, and the welcome dialog
        // follows once speech ends.
        if (isActualMainViewSet()) {

            runOnUiThread(
                    () -> {
                        interpretAlsafenUnderstanding(
                                new Understanding(133)
                                        .setConfirmationRequired(Boolean.TRUE)
                                        .setActivateMicrophone(true)
                                        .setQueryInterpretation(whatAskUserTo),
                                true);

                    });

        } else {
            MyTTS.wrap(txtFor2b, (aborted) -> askWelcomeAfterDelay(whatAskUserTo, aborted)).speak(true);
        }
    }

    /**
     * Reached for code 33665 from both result callbacks; finishes the activity unless
     * App.self.noPermissionConfirmationRequired() is true.
     */
    protected void afterRequestAllPermissions() {
        if (App.self.noPermissionConfirmationRequired()) {
            initAfterPermissionsCheck();
        } else {
            finish();
        }
    }

    /**
     * A null result means no system answer yet, so onPermissionsGrantedOrDenied speaks a prompt
     * and then asks the system for the missing permissions.
     */
    public void doPermissionsRequest() {
        onPermissionsGrantedOrDenied(null);
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // permissions and grantResults are not read; onPermissionsGrantedOrDenied re-checks each
        // permission through App.self.hasPermissionA.
        switch (requestCode) {
            case 33665: {
                afterRequestAllPermissions();
                break;
            }
            case 33666: {
                onPermissionsGrantedOrDenied(false);
                break;
            }
        }

    }

    public TimerTask getAccessNotificationPolicyMonitor() {
        return accessNotificationPolicyMonitor;
    }

    public TimerTask getBeAssistantMonitor() {
        return beAssistantMonitor;
    }

    public TimerTask getScreenOverlayMonitor() {
        return screenOverlayMonitor;
    }

    public TimerTask getTtsEngineMonitor() {
        return ttsEngineMonitor;
    }

    public TimerTask getUsageStatsPermissionMonitor() {
        return usageStatsPermissionMonitor;
    }

    /**
     * Returns true when the code was handled here, false otherwise. For codes 33667, 33668 and
     * 33669 the access is checked first; if still denied, no later branch matches and false is
     * returned.
     */
    protected boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (33667 == requestCode && App.self.canDrawOverOtherApplications()) {
            App.self.cancelTimerTask(getScreenOverlayMonitor());
            App.self.initSuzie();
            goBgWithSuzie();
        } else if (33668 == requestCode && App.self.canDrawOverOtherApplications()) {
            App.self.cancelTimerTask(getScreenOverlayMonitor());
            App.self.initSuzie();
            onPermissionsGrantedOrDenied(false);
        } else if (33673 == requestCode) {
            App.self.cancelTimerTask(getUsageStatsPermissionMonitor());
            onPermissionsGrantedOrDenied(false);
        } else if (33669 == requestCode && App.self.canAccessNotificationPolicy()) {
            App.self.cancelTimerTask(getAccessNotificationPolicyMonitor());
            onPermissionsGrantedOrDenied(false);
        } else if (requestCode == 33666) {
            onPermissionsGrantedOrDenied(true);
        } else if (requestCode == 33665) {
            afterRequestAllPermissions();
        } else if (requestCode == 33671) { // back from the assistant settings => request missing permissions or proceed
            final List<String> desiredPermissions = App.self.getDesiredPermissions();
            if (BaseUtils.isEmpty(desiredPermissions)) {
                initAfterPermissionsCheck();
            } else {
                onCreatePermsDlg(PermissionRequired.fromPermissionList(desiredPermissions));
            }
        } else if (requestCode == 33670) {
            App.self.cancelTimerTask(getBeAssistantMonitor());
            onPermissionsGrantedOrDenied(null, true);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Repeats every 500 ms, with a gc hint, for as long as Launchable.kill() returns true.
     */
    protected void killLaunchable() {
        if (Launchable.kill()) {
            System.gc();
            postDelayed(() -> killLaunchable(), 500);
        }
    }

    /**
     * The monitor polling isRobinCurrentAssist is set before settings open; if no activity handles
     * the intent, a spoken error is shown and the monitor stays set.
     */
    protected void launchAssistantSettings(int reqCode) {
        try {
            setBeAssistantMonitor(monitorFor(App.self::isRobinCurrentAssist));
            startActivityForResult(new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS), reqCode);
        } catch (final ActivityNotFoundException ex) {
            Log.e(TAG, ex.getMessage(), ex);
            MyTTS.wrap(R.string.P_SOMETHING_WENT_WRONG).setShowInASeparateBubble().speak();
        }
    }

    protected abstract void onCreateDlg(boolean showExitOption, Runnable OkAction);

    /**
     * The task calls MainActivity.wakeUp(true, false) when the checker's condition holds; 200 and
     * 1500 are passed as its timing arguments.
     */
    protected ConditionMonitoringTask monitorFor(ConditionMonitoringTask.Checker cc) {
        return ConditionMonitoringTask.monitorFor(
                cc,
                () -> MainActivity.wakeUp(true, false),
                200,
                1500);
    }

    /**
     * rq does nothing once the activity is finishing. When isRobinCurrentAssist() is false a
     * spoken notice comes first and rq runs after it on the UI thread.
     */
    protected void onCreatePermsDlg(PermissionRequired perms) {

        Runnable rq = () -> {
            if (!isFinishingOrKilled()) {
                requestInitPermissions(perms);
            }
        };

        final int[] tries = {0};
        final StackTraceElement[][] trace = {null};

        if (!App.self.isRobinCurrentAssist()) {
            MyTTS.wrap(R.string.dlg_2b_default_Assistant_no, (aborted) -> abortTtsAndRun(tries, trace, rq, aborted)).setControllingBubblesAlone().speak();
        } else {
            rq.run();
        }

    }

    /**
     * Completes with TRUE when nothing needs asking, FALSE when a permission request has started;
     * after a yes in the dialog it stays pending while settings are open.
     */
    protected CompletableFuture<Boolean> onCreatePermsDlgPlus() {

        final CompletableFuture<Boolean> whenDone = new CompletableFuture<Boolean>();
        final Consumer<Runnable> usTts = (r) -> {
            MyTTS.wrap(R.string.dlg_2b_default_Assistant_no, (aborted) -> abortTtsThenRun(r, aborted))
                    .speak();
        };

        // With runtime checks off, completes with TRUE at once.
        if (App.self.shouldCheckPermissionsAtRuntime()) {

            final List<String> missedPermissions = App.self.getDesiredPermissions();
            if (!BaseUtils.isEmpty(missedPermissions)) {

                PermissionRequired rq = new PermissionRequired(null, missedPermissions);

                // The dialog is skipped when isRobinDdaOffered() is true; onDefaultDevAssistDlg
                // calls markRobinDdaOffered.
                if (App.self.isRobinCurrentAssist()
                        || App.self.isRobinDdaOffered()) {

                    requestInitPermissions(rq);
                    whenDone.complete(Boolean.FALSE);

                } else {

                    onDefaultDevAssistDlg()
                            .thenAccept(result -> handlePermissionsAnswer(usTts, rq, whenDone, result));
                }

                return whenDone;
            }

            if (App.self.isRobinCurrentAssist()
                    || App.self.isRobinDdaOffered()) {
                whenDone.complete(Boolean.TRUE);
            } else {
                onDefaultDevAssistDlg()
                        .thenAccept(result -> handleDefaultAssistantAnswer(usTts, whenDone, result));
            }

            return whenDone;
        }

        whenDone.complete(Boolean.TRUE);
        return whenDone;

    }

    /**
     * Speech is submitted to App.self.tpx while the dialog is built on the UI thread, so both
     * start together; the offer is marked before the user answers.
     */
    protected CompletableFuture<Boolean> onDefaultDevAssistDlg() {
        CompletableFuture<Boolean> yesOrNo = new CompletableFuture<Boolean>();
        final Spanned ttsMessage = Html.fromHtml(getString(R.string.dlg_2b_default_Assistant));
        App.self.tpx.submit(() -> {
            MyTTS.wrap(ttsMessage).setControllingBubblesAlone().speak(true);
        });
        runOnUiThread(
                () -> showDefaultDevAssistDialog(ttsMessage, yesOrNo)
        );
        App.self.markRobinDdaOffered();
        return yesOrNo;
    }

    protected void onPermissionsGrantedOrDenied(Boolean result) {
        onPermissionsGrantedOrDenied(result, false);
    }

    @SuppressLint("NewApi")
    protected void onPermissionsGrantedOrDenied(Boolean result, boolean noAssistant) {
        final SerPair<PermissionRequired, Object> apg = getApg();
        if (apg == null) {
            return;
        }

        final String[] missedPermissions = apg.first.getPermissions2RequestA(true);

        if (!BaseUtils.isEmpty(missedPermissions)) {

            // Requests needing the assistant role stop here; with noAssistant true they stop
            // without speaking.
            if (apg.first.shouldRequire2BAssistant()) {
                if (!noAssistant) {
                    MyTTS.wrap(R.string.rq_grant_2b_default_Assistant).setShowInASeparateBubble().speak();

                    postDelayed(() -> launchAssistantSettings(33670), 200);

                }
                return;
            }

            // null marks the first pass: speak, then ask the system.
            if (result == null) {

                if (apg.first.isInitPermission()) {
                    MyTTS.wrap(apg.first.getMessage(), (aborted) -> requestDesiredPermissions(missedPermissions, aborted)).setShowInASeparateBubble().speak();
                } else
                    MyTTS.wrap(R.string.rq_grant_permissions, (aborted) -> requestDesiredPermissions(missedPermissions, aborted)).setShowInASeparateBubble().speak();
                return;
            }

            // Example: result false, a permission still denied, non-init request stored 500 ms
            // ago, so app details settings open under 33666; stored 2000 ms ago, the pending pair
            // is cleared and nothing runs.
            for (String p : missedPermissions) {
                if (!App.self.hasPermissionA(p)) {
                    // A denied init permission ends the app through sayNextTimeAndDie.
                    if (apg.first.isInitPermission()) {
                        sayNextTimeAndDie();
                        return;
                    } else {
                        long afterPermissionGranted_setTimestamp = System.currentTimeMillis() - App.self.getUnderstandingStatus().getAfterPermissionGranted_setTimestamp();
                        if (!result && afterPermissionGranted_setTimestamp < 800) {
                            Intent intent = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + App.self.getPackageName())
                            );
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            startActivityForResult(intent, 33666);
                            return;
                        }
                        // otherwise silently give up
                        App.self.getUnderstandingStatus().setAfterPermissionGranted(null);
                        return;
                    }
                }
            }
        }

        // Unlike the two steps below, this one has no granted check here; code 33673 always calls
        // back into this method.
        if (apg.first.shouldRequireUsageStatsPermission()) {
            setUsageStatsPermissionMonitor(
                    monitorFor(App.self::hasUsageStatsPermission)
            );
            App.self.checkAndRequestUsageStatsPermission(this, 33673);
            return;
        }

        if (apg.first.isRequireFloatingButton() && !App.self.canDrawOverOtherApplications()) {
            setScreenOverlayMonitor(
                    monitorFor(App.self::canDrawOverOtherApplications)
            );
            App.self.checkAndRequestOverloayPermission(this, 33668);
            return;
        }

        if (apg.first.isAccessNotificationPolicyRequired() && !App.self.canAccessNotificationPolicy()) {
            setAccessNotificationPolicyMonitor(
                    monitorFor(App.self::canAccessNotificationPolicy)
            );
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            startActivityForResult(intent, 33669);
            return;
        }

        // Cleared before the recipient runs, so a late result callback finds nothing pending.
        App.self.getUnderstandingStatus().setAfterPermissionGranted(null);

        // Recipients of other types are dropped without action.
        if (apg.second != null) {
            if (apg.second instanceof Understanding) {
                interpretAlsafenUnderstanding((Understanding) apg.second, true);
            } else if (apg.second instanceof Intent) {
                Utils.startFromNowhere((Intent) (apg.second));
            } else if (apg.second instanceof Runnable) {
                ((Runnable) apg.second).run();
            }
        }
    }

    protected abstract boolean isActualMainViewSet();

    protected abstract boolean isInitialized();

    protected abstract boolean isFinishingOrKilled();

    /**
     * The recipient becomes initAfterPermissionsCheck, cast to Runnable & Serializable so it can
     * be stored as one; the dialog offers exit, and its OK starts doPermissionsRequest.
     */
    protected void requestInitPermissions(PermissionRequired rq) {
        if (rq.isItNecessaryAnythingToDo()) {
            App.self.getUnderstandingStatus().setAfterPermissionGranted(
                    rq.setInitPermission(true),
                    (Runnable & Serializable) this::initAfterPermissionsCheck
            );
            onCreateDlg(true, () -> doPermissionsRequest());
        } else {
            initAfterPermissionsCheck();
        }
    }

    protected void requestPermissions(PermissionRequired rq, Serializable serializable) {
        _requestPermissions(rq, serializable);
    }

    protected void requestPermissions(PermissionRequired rq, Parcelable parcelable) {
        _requestPermissions(rq, parcelable);
    }

    /**
     * Speech is stopped and the launchable killed before the farewell, and the activity finishes
     * once that farewell is spoken.
     */
    protected void sayNextTimeAndDie() {
        MyTTS.abort();
        killLaunchable();
        MyTTS.wrap(R.string.P_NextTimeYes, this::finishActivity).speak();
    }

    /**
     * Setters return this so calls can be chained.
     */
    public PermissionsActivity setAccessNotificationPolicyMonitor(TimerTask accessNotificationPolicyMonitor) {
        this.accessNotificationPolicyMonitor = accessNotificationPolicyMonitor;
        return this;
    }

    public PermissionsActivity setBeAssistantMonitor(TimerTask beAssistantMonitor) {
        this.beAssistantMonitor = beAssistantMonitor;
        return this;
    }

    public PermissionsActivity setScreenOverlayMonitor(TimerTask screenOverlayMonitor) {
        this.screenOverlayMonitor = screenOverlayMonitor;
        return this;
    }

    public PermissionsActivity setTtsEngineMonitor(TimerTask ttsEngineMonitor) {
        this.ttsEngineMonitor = ttsEngineMonitor;
        return this;
    }

    public PermissionsActivity setUsageStatsPermissionMonitor(TimerTask usageStatsPermissionMonitor) {
        this.usageStatsPermissionMonitor = usageStatsPermissionMonitor;
        return this;
    }

    /**
     * Called once permission checks pass, from afterRequestAllPermissions, handleActivityResult
     * and requestInitPermissions.
     */
    protected abstract void initAfterPermissionsCheck();

    protected abstract void goBgWithSuzie();

    protected abstract void interpretAlsafenUnderstanding(Understanding u, boolean defaultConfirmation);
}
