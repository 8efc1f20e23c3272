package com.alsafen.parking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Launchers {

    /** Starts the activity from any context: outside an activity it gets a task of its own. */
    public static void startNestedActivity(Context context, Intent intent) {
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
