/*
 * A checkbox preference whose tick shows the stored boolean only while App.self.canSayCallerName()
 * also holds. onBindView finds the row's CheckBox and shows the stored value. onClick then flips
 * that tick and writes the new value through App.self. If the option is switched on without the
 * capability, the current preference screen's state goes into a relaunch intent. The intent is
 * handed to PermissionsActivity along with the phone, contacts and call log permissions, and the
 * screen finishes.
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

public class CallAlertsCheckBoxPreference extends CheckBoxPreference {
	/**
	 * Assigned in onBindView; until then onClick does nothing.
	 */
	protected CheckBox checkable = null;
	/**
	 * Read from XML by onGetDefaultValue; used when the key is absent, otherwise false.
	 */
	protected boolean defaultValue;

	public CallAlertsCheckBoxPreference(Context context) {
		super(context);
	}

	public CallAlertsCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CallAlertsCheckBoxPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Stored true but canSayCallerName() false shows unchecked; callers check checkable for null
	 * first.
	 */
	private void __setChecked(boolean flag) {
		checkable.setChecked(flag && App.self.canSayCallerName());
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		checkable = Utils.findFirstViewByClass(view,
				CheckBox.class);
		if (checkable != null)
			__setChecked(getSharedPreferences().getBoolean(getKey(),
					defaultValue));
	}

	@Override
	protected void onClick() {
		if (checkable != null) {
			getSharedPreferences();
			// Flips the displayed tick, not the stored value, so an unchecked box over a stored
			// true stores true again.
			boolean isChecked = !checkable.isChecked();
			__setChecked(isChecked);
			App.self.setBooleanPref(getKey(), isChecked);

			// The preference is saved before this check, so the relaunched screen sees it as
			// enabled.
			if (isChecked && !App.self.canSayCallerName()) {
				try {
					PreferenceActivity prefAct = (PreferenceActivity) getContext();
					PreferenceScreen scr = prefAct.getPreferenceScreen();
					Bundle bundle = new Bundle();
					scr.saveHierarchyState(bundle);
					// Same activity class, carrying the saved screen hierarchy under the restore
					// action and extra key.
					Intent mi = new Intent(prefAct, prefAct.getClass());
					mi.setAction("ACTION_RESTORE");
					mi.putExtra("EXTRA_PREFERENCES_SCREEN",
							bundle);
					PermissionsActivity.requestPermissions(getContext(),
							new PermissionRequired(
									R.string.PMRQ_ContactsPhoneState,
									new String[] {
									Manifest.permission.READ_PHONE_STATE,
									Manifest.permission.READ_CONTACTS,
									Manifest.permission.READ_CALL_LOG }), mi);
					prefAct.finish();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Kept so onBindView can fall back to it for an unset key.
		Object defaultValue = super.onGetDefaultValue(a, index);
		if (defaultValue instanceof Boolean)
			this.defaultValue = (Boolean) defaultValue;
		return defaultValue;
	}
}
