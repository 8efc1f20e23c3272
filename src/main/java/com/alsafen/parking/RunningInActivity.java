package com.alsafen.parking;

import android.app.Activity;
import android.content.Context;

import com.alsafen.parking.utils.Utils;

/**
 * Runs run() on the UI thread with an activity: the given context when it is a live activity,
 * else MainActivity, started first when it is not up.
 */
public abstract class RunningInActivity {

    private Activity activity;

    public RunningInActivity(Context context) {
        if (context instanceof Activity && !Utils.isDeadOrDying((Activity) context)) {
            activity = (Activity) context;
            activity.runOnUiThread(this::run);
        } else
            MainActivity.runHere(context, ma -> {
                activity = ma;
                run();
            });
    }

    public Activity getActivity() {
        return activity;
    }

    public abstract void run();
}
