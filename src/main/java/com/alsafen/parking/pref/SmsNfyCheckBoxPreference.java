/*
 * A checkbox preference for SMS notifications that appears checked only while the needed
 * permissions are granted. Binding finds the row's CheckBox and shows the stored value, falling
 * back to the XML default. A click flips the shown state and stores it through App. Turning it on
 * without permissions starts a permission request and closes the current settings screen.
 */
package com.alsafen.parking.pref;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

import com.alsafen.parking.App;
import com.alsafen.parking.PermissionsActivity;
import com.alsafen.parking.R;
import com.alsafen.parking.up.PermissionRequired;
import com.alsafen.parking.utils.Utils;

public class SmsNfyCheckBoxPreference extends CheckBoxPreference {

	/**
	 * Set in onBindView, so clicks do nothing until the row has been bound.
	 */
	protected CheckBox checkable = null;

	public SmsNfyCheckBoxPreference(Context context) {
		super(context);
	}

	public SmsNfyCheckBoxPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public SmsNfyCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Shown as checked only when the SMS notification permissions are granted
	private void __setChecked(boolean v) {
		checkable.setChecked(v && App.self.hasEnoughPermissions4SmsNotification());
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		if((checkable = Utils.findFirstViewByClass(view, CheckBox.class)) != null) {
			__setChecked(getSharedPreferences().getBoolean(getKey(), defaultValue));
		}
	}
	
	@Override
	protected void onClick() {
		if(checkable!=null) {
			getSharedPreferences();
			// Toggles the shown state, not the stored one: if true is stored but permissions are
			// missing, the box shows unchecked and a click stores true again.
			boolean v = !checkable.isChecked(); 
			__setChecked(v);
			App.self.setBooleanPref(getKey(), v);
			// Only enabling without permissions asks for them; disabling just saves.
			if(v && !App.self.hasEnoughPermissions4SmsNotification()) {
				try {
					PreferenceActivity pa = (PreferenceActivity)getContext();
				    PreferenceScreen ps = pa.getPreferenceScreen();
				    // The screen's saved state rides in an intent for this same activity class,
				    // passed to requestPermissions before this activity finishes.
				    Bundle state = new Bundle();
				    ps.saveHierarchyState(state);
				    Intent i = new Intent(pa, pa.getClass());
				    i.setAction("ACTION_RESTORE");
				    i.putExtra("EXTRA_PREFERENCES_SCREEN", state);
					PermissionsActivity.requestPermissions(getContext(), new PermissionRequired(R.string.PMRQ_sms_notify, 
								new String[] {
								Manifest.permission.READ_CONTACTS,
								Manifest.permission.READ_SMS
								,Manifest.permission.RECEIVE_SMS
								}
							).setRequireFloatingButton(), 
							i);
					( (PreferenceActivity)getContext() ).finish();				    
				} catch (Throwable e) {
					// A failure, such as a context that is not a PreferenceActivity, is only
					// logged, and the true value stays stored.
					e.printStackTrace();
				}
			}
		}	
	}
	
	protected boolean defaultValue;
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		Object v = super.onGetDefaultValue(a, index);
		// Keeps false unless the XML default is a Boolean.
		if( v instanceof Boolean) defaultValue = (Boolean)v;
		return v;
	}
	
}
