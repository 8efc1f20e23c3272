/*
 * Facebook login button whose logout also removes the logout entry from the preferences screen. It
 * swaps in its own click listener, whose performLogout reads the SDK button's private
 * confirmLogout flag by reflection. When the flag is false or cannot be read, logout runs at once;
 * otherwise a dialog naming the current profile asks first. Both paths go through doLogout, which
 * logs out via FbHelper and then, if the context is a PrefsActivity, removes its logout entry.
 */
package com.alsafen.parking.fb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import com.facebook.Profile;
import com.facebook.ProfileManager;
import com.facebook.login.widget.LoginButton;
import com.alsafen.parking.R;
import com.alsafen.parking.pref.PrefsActivity;
import com.alsafen.parking.utils.Utils;
import com.robinlabs.utils.BaseUtils;

import java.lang.reflect.Field;

public class FbLoginButton extends com.facebook.login.widget.LoginButton {

    public FbLoginButton(Context context) {
        super(context);
    }

    public FbLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FbLoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private class LCL extends LoginClickListener {

        /**
         * The PrefsActivity step runs only when the button sits in that activity, so the screen
         * stops offering a logout that has already happened.
         */
        private void doLogout(Context context){
            FbHelper.doLogout();
            if (context instanceof PrefsActivity) {
                ((PrefsActivity)context).removeFbLogoutEntry();
            }
        }

        @Override
        protected void performLogout(final Context context) {

            // The field is private to the SDK's LoginButton, so it is looked up by name; the
            // second xSafe argument is the value used when the lookup fails.
            Field confirmLogout = Utils.xSafe(()-> LoginButton.class.getDeclaredField("confirmLogout"), null);

            if (confirmLogout != null){
                confirmLogout.setAccessible(true);
            }

            // If the field could not be found, this read falls back to Boolean.FALSE and logout
            // proceeds without asking.
            boolean _confLogout = Utils.xSafe(()-> confirmLogout.getBoolean(FbLoginButton.this), Boolean.FALSE);

            if (!BaseUtils.is(_confLogout)){

                doLogout(context);

            } else {

                // Dialog texts come from the Facebook SDK's own string resources, matching the
                // stock button's wording.
                final String logout = getResources().getString(R.string.com_facebook_loginview_log_out_action);
                final String cancel = getResources().getString(R.string.com_facebook_loginview_cancel_action);
                final CharSequence message;
                Profile profile = ProfileManager.Companion.getInstance().getCurrentProfile();
                // A profile with a name gives the "logged in as" message formatted with that name;
                // otherwise a generic text is used.
                if (profile != null && profile.getName() != null) {
                    message = String.format(getResources()
                            .getString(R.string.com_facebook_loginview_logged_in_as), profile.getName());
                } else {
                    message = getResources().getString(R.string.com_facebook_loginview_logged_in_using_facebook);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(message)
                        .setCancelable(true)
                        .setPositiveButton(logout, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                doLogout(context);
                            }
                        })
                        .setNegativeButton(cancel, null);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    /**
     * The SDK button obtains its click listener through this factory method, which is what routes
     * logout clicks through LCL.
     */
    @Override
    protected LoginClickListener getNewLoginClickListener(){
        return new LCL();
    }

	}
