/*
 * A span that takes long presses; IClickable.handlesLongClick tests for this type.
 */
package com.alsafen.parking.spans.i;

import android.view.View;

public interface ILongClickable {
	void onLongClick(View widget);
}
