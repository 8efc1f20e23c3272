package com.alsafen.parking;

import android.app.Activity;

/**
 * The target of the "com.alsafen.parking.SEND_SMS" intent.
 */
public class SendSmsActivity extends Activity {
}
