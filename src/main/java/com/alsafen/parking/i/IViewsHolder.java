package com.alsafen.parking.i;

import android.view.View;

/**
 * Told of each view that shows its content.
 */
public interface IViewsHolder {
	void addView(View view, boolean first);
}
