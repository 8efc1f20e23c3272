/*
 * Gives implementers the height of the activity's BottomPanel view, or 0 if absent; getContext()
 * must return an Activity.
 */
package com.alsafen.parking.views.i;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.alsafen.parking.R;

public interface MAViewCommons {

	Context getContext();

	default int bottomPanelHeight() {
		View bottomPanel = ((Activity) getContext()).findViewById(R.id.BottomPanel);
		return bottomPanel == null ? 0 : bottomPanel.getHeight();
	}
}
