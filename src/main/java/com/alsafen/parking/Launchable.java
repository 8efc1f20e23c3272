/*
 * An entry-point Activity that forwards its launch intent to MainActivity from a background task
 * started in onStart. For an assistant request with the popup visible, it instead toggles voice
 * listening and finishes itself. A static weak reference to the latest created instance lets
 * kill() finish it from elsewhere. The destroied flag, set in onDestroy, stops kill() from acting
 * on a destroyed instance.
 */
package com.alsafen.parking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alsafen.parking.suzie.SuziePopup;
import com.alsafen.parking.utils.Utils;

import java.lang.ref.WeakReference;

public class Launchable extends Activity {

    private static WeakReference<Launchable> instance;

    /**
     * Returns the most recently created instance, or null if none has been created yet or it has
     * been garbage-collected.
     */
    public static Launchable get() {

        return instance == null ? null : instance.get();
    }

    /**
     * Returns false when there is no live instance; otherwise it returns true even if hiding or
     * finishing threw, because both exceptions are swallowed.
     */
    public static boolean kill() {

        Launchable lna = get();
        if (lna == null || lna.destroied)
            return false;
        
        try {
            lna.setVisible(false);
        } catch (Throwable _t) {
        }
        
        try {
            lna.finish();
        } catch (Throwable t) {
        }

        return true;
    }
    
    
    private boolean shouldRoute2TheAssitButton(){
        return App.self.isHandlingAssistantIntenet(this) && App.self.shouldUseSuzie0() && SuziePopup.isVisible();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the request will be routed to the listening toggle, the start-screen layout is not
        // inflated, since onStart finishes the activity in that case.
        if( !shouldRoute2TheAssitButton() )
            setContentView(R.layout.start_screen_launchable);
        instance = new WeakReference<Launchable>(this);
    }

    boolean destroied = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroied = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        Utils.silentNpeSafe(() -> App.self.tpx.submit(() -> {

            UserLocationProvider.getCountry(true);
    
            // The activity's own launch intent is retargeted at MainActivity in place; it is not
            // copied.
            final Intent res = getIntent();
    
            res.setClass(App.self, MainActivity.class);
            res.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            if (App.self.isHandlingAssistantIntenet(this)) {
                
                App.self.writeIntoDebugFile("Launchable.ACTION_ASSIST");
                
                // Checked again here because the popup's visibility may have changed since
                // onCreate.
                if( shouldRoute2TheAssitButton() ) {
                    
                    VoiceIO.toggleListening();
                    Launchable.kill();
                    
                    return;
                }
                MainActivity.wakeUp(MainActivity.IS_ASSISTANT, true);
            } else {
    
                res.setClass(App.self, MainActivity.class);
                // Clears the REORDER_TO_FRONT flag added above, along with any launch flags,
                // before the intent is started as an ordinary MainActivity launch.
                res.setFlags(0);
    
                // A sender's explicit EXTRA_FORCE_INTRO value, including false, is kept; true is
                // added only when it is absent.
                if (!res.hasExtra("EXTRA_FORCE_INTRO"))
                    res.putExtra("EXTRA_FORCE_INTRO", true);
    
                startActivity(res);
                
            }
    
        }));

    }

}
