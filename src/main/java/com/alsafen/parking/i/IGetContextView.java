package com.alsafen.parking.i;

import android.view.View;

/** Holds the view that shows its content, or null before there is one. */
public interface IGetContextView {
	View getContextView();
}
