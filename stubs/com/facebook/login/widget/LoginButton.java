/*
 * Stand-in for the Facebook SDK's LoginButton (a sign-in service, not served here): a Button
 * whose click, while a user is signed in, goes to its LoginClickListener's performLogout. There
 * is no sign-in service here, so a click while signed out does nothing. confirmLogout (private,
 * as in the SDK) says the logout is to be confirmed first.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.ProfileManager;
import com.facebook.login.LoginManager;

public class LoginButton extends Button {
    private boolean confirmLogout = true;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(getNewLoginClickListener());
    }

    protected LoginClickListener getNewLoginClickListener() {
        return new LoginClickListener();
    }

    protected class LoginClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (ProfileManager.Companion.getInstance().getCurrentProfile() != null)
                performLogout(getContext());
        }

        protected void performLogout(Context context) {
            LoginManager.getInstance().logOut();
        }
    }
}
