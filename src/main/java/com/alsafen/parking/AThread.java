package com.alsafen.parking;

import android.app.Activity;
import android.content.Context;

import com.alsafen.parking.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * A worker thread that stops at its next condAbort() once aborted, or once the activity it was
 * tied to with setAborter is finishing or gone.
 */
public class AThread extends Thread {

    /** condAbort() found the thread aborted. */
    public static class AbortedException extends Exception {
    }

    /** A step run with an access token (the OAuth sign-in; no member is called). */
    public interface IFunction {
    }

    public volatile boolean fAbort;

    private WeakReference<Context> aborter;

    public void setAborter(Context context) {
        aborter = new WeakReference<>(context);
    }

    public void condAbort() throws AbortedException {
        Context context = aborter == null ? null : aborter.get();
        if (context instanceof Activity && Utils.isDeadOrDying((Activity) context))
            fAbort = true;
        if (fAbort)
            throw new AbortedException();
    }
}
