/*
 * A do-nothing GestureDetector.OnGestureListener, so subclasses override only the callbacks they
 * need. Every boolean callback returns false, reporting the gesture as not consumed.
 */
package com.alsafen.parking;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class OnGestureAdapter implements GestureDetector.OnGestureListener {

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

}
