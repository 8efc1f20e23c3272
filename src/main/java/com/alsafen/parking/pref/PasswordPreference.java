/*
 * Keeps a password in the default shared preferences as Base64 of its UTF-8 bytes instead of plain
 * text. The settings screen goes through persistString, which encodes what the edit box saves, and
 * getPersistedString, which decodes it back for display. Code elsewhere writes the same format
 * through putEncoded or showPasswordDialog and reads it through getDecoded. encode is the only
 * encoder on every write path.
 */
package com.alsafen.parking.pref;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Base64;
import android.widget.EditText;

import com.alsafen.parking.App;
import com.alsafen.parking.i.SuccessFailure;
import com.robinlabs.utils.BaseUtils;

import java.nio.charset.StandardCharsets;

/** A password preference, stored encoded rather than as plain text. */
public class PasswordPreference extends EditTextPreference {

    public PasswordPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static String encode(String password) {
        // NO_WRAP keeps the result on one line with no trailing newline, and getDecoded decodes
        // with the same flag; for example "abc" is stored as "YWJj".
        return Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static void putEncoded(String prefKey, String password) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(App.self).edit().putString(prefKey, encode(password)).apply();
    }

    /** The stored password, or null when none is stored. */
    public static String getDecoded(String prefKey) {
        String stored = App.self.getStringPref(prefKey);
        // A missing or empty stored value gives null rather than an empty password. Otherwise
        // "YWJj" decodes back to "abc".
        return BaseUtils.isEmpty(stored) ? null : new String(Base64.decode(stored, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    @Override
    protected boolean persistString(String value) {
        // null and empty values are saved unchanged: getBytes would throw on null, and an empty
        // value encodes to empty anyway.
        return super.persistString(BaseUtils.isEmpty(value) ? value : encode(value));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // Reads the stored value by key and decodes it, so the edit box shows the plain password,
        // not its encoding.
        String password = getDecoded(getKey());
        return password == null ? defaultReturnValue : password;
    }

    /** Asks for the password; OK saves it and calls onSuccess(), anything else onCancel(). */
    public static void showPasswordDialog(Activity activity, final String prefKey, String title, final SuccessFailure listener) {
        final EditText password = new EditText(activity);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Cancel calls d.cancel(), which fires the cancel listener, so Cancel, back and a touch
        // outside all reach onCancel once.
        new AlertDialog.Builder(activity).setTitle(title).setView(password)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // An empty entry is saved as empty and later reads back as null through
                    // getDecoded.
                    putEncoded(prefKey, password.getText().toString());
                    listener.onSuccess();
                })
                .setNegativeButton(android.R.string.cancel, (d, w) -> d.cancel())
                .setOnCancelListener(d -> listener.onCancel())
                .show();
    }
}
