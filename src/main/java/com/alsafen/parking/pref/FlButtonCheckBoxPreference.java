/*
 * A checkbox preference that shows its stored boolean as ticked only when App.self reports both
 * overlay drawing and usage stats permission. Binding finds the first CheckBox in the row view and
 * applies the stored value or the XML default through that filter. Clicking inverts the visible
 * tick and writes the result to preferences. If the option is turned on while either permission is
 * missing, the screen hierarchy state is bundled into an intent that reopens this activity. That
 * intent goes to PermissionsActivity with the descriptor from createFloatingButtonPmR(), and the
 * current activity finishes.
 */
package com.alsafen.parking.pref;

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
import com.alsafen.parking.utils.Utils;

public class FlButtonCheckBoxPreference extends CheckBoxPreference {
    public FlButtonCheckBoxPreference(Context context){
        super(context);
    }
    public FlButtonCheckBoxPreference(Context context, AttributeSet attrs){
        super(context, attrs);
    }
    public FlButtonCheckBoxPreference(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    /**
     * Set from the XML default in onGetDefaultValue; false when none is a Boolean.
     */
    protected boolean defaultValue;
    /**
     * Found during onBindView; null leaves onClick inert.
     */
    protected CheckBox checkable = null;


    private void __setChecked(boolean flag) {
        // Both permissions must be granted for a tick; e.g. stored true with usage stats missing
        // displays unchecked.
        checkable.setChecked(flag && App.self.canDrawOverOtherApplications() && App.self.hasUsageStatsPermission());
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        checkable = Utils.findFirstViewByClass(view, CheckBox.class);
        if(checkable != null) {
            __setChecked( getSharedPreferences().getBoolean(getKey(), defaultValue));
        }
    }


    @Override
    protected void onClick() {
        // Local copy of the bound box for this click.
        CheckBox cb = checkable;
        if (cb != null) {
            // Toggling the visible state means a box hidden as unchecked, though stored true, is
            // stored true once more here.
            boolean isChecked = !cb.isChecked();
            __setChecked(isChecked);
            App.self.setBooleanPref(getKey(), isChecked);
            // Either missing permission triggers the request, matching the two-condition display
            // rule above.
            if (isChecked && (!App.self.canDrawOverOtherApplications() ||
                              !App.self.hasUsageStatsPermission())) {
                try {
                    PreferenceActivity prefAct = (PreferenceActivity) getContext();
                    PreferenceScreen scr = prefAct.getPreferenceScreen();
                    Bundle bundle      = new Bundle();
                    // Saves the visible preference hierarchy so the relaunched activity can
                    // restore it from the extra.
                    scr.saveHierarchyState(bundle);
                    Intent mi          = new Intent(prefAct, prefAct.getClass());
                    mi.setAction("ACTION_RESTORE");
                    mi.putExtra("EXTRA_PREFERENCES_SCREEN", bundle);
                    PermissionsActivity.requestPermissions(getContext(), App.self.createFloatingButtonPmR() , mi);
                    // The old activity closes; returning relies on the intent passed to
                    // PermissionsActivity.
                    prefAct.finish();
                }catch(Throwable e){
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        Object defaultValue = super.onGetDefaultValue(a, index);
        if(defaultValue instanceof Boolean) this.defaultValue = (Boolean)defaultValue;
        return defaultValue;
    }
}
