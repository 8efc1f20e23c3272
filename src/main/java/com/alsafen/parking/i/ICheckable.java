package com.alsafen.parking.i;

/**
 * A list row that can be checked.
 */
public interface ICheckable {
	boolean isChecked();

	void setChecked(boolean checked);
}
