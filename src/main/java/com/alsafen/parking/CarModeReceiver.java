/*
 * Reacts to system broadcasts. Entering or leaving car mode toggles App.self's car mode, and the
 * user unlocking the device is written to the debug file before the wake lock is updated. Other
 * actions are ignored.
 */
package com.alsafen.parking;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;

public class CarModeReceiver extends RobinBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        switch (intent.getAction()) {

            case "android.app.action.ENTER_CAR_MODE": // UiModeManager.ACTION_ENTER_CAR_MODE
                App.self.switchCarMode(true, false);
                break;

            case "android.app.action.EXIT_CAR_MODE": // UiModeManager.ACTION_EXIT_CAR_MODE
                App.self.switchCarMode(false, false);
                break;

            case Intent.ACTION_USER_PRESENT:
                App.self.writeIntoDebugFile("USER_PRESENT "+intent.toString());
                App.self.updateWakeLock();
                break;

        }

    }



}
