package com.alsafen.parking.i;

import android.text.Editable;

/** Told after the text of an edit field changed. */
public interface IAfterTextChanged {
	void afterTextChanged(Editable s);
}
