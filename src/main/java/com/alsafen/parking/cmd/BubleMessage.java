/*
 * Mutable model for one chat bubble. It holds the display text and typed answer as spannable
 * builders, optional identity details and hints, listeners for the edit field and the three
 * buttons, the selection range, and visibility flags. Lombok @Data generates accessors, equals,
 * hashCode and toString, and chained setters return this.
 */
package com.alsafen.parking.cmd;

import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.view.View;

import com.alsafen.parking.i.IAfterTextChanged;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class BubleMessage {
    
    public boolean shouldStartListening = false;
    public Drawable icon = null;
    public CharSequence name = "";
    public CharSequence addr = "";
    public SpannableStringBuilder text = new SpannableStringBuilder();
    public int textHint = 0;
    public Integer hint = null;
    public SpannableStringBuilder answer = new SpannableStringBuilder();

    public View.OnTouchListener onEditTouch = null;
    public IAfterTextChanged onEditChanged = null;

    public View.OnClickListener onSendButtonClick = null;
    public View.OnClickListener onCancelButtonClick = null;
    public View.OnClickListener onKeyboardButtonClick = null;

    /**
     * Both ends default to 0, which gives an empty selection at offset zero.
     */
    public int sel_start = 0;
    public int sel_end = 0;
    public boolean keyboardVisible = false, bgVisible = false;

}
