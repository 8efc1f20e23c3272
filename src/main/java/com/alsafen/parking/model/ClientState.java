/*
 * Holds one client state string for the whole process. The instance is kept through a weak
 * reference, so it can be collected once nothing else holds it. get() rebuilds it on demand and
 * hands it to the main activity and the service.
 */
package com.alsafen.parking.model;

import com.alsafen.parking.MainActivity;
import com.alsafen.parking.suzie.SuzieService;
import com.alsafen.parking.utils.Utils;

import java.io.Serializable;
import java.lang.ref.WeakReference;

public class ClientState implements Serializable {
    /**
     * Guards the check-and-create in get(), so concurrent callers never build two instances.
     */
    private static final Object $LOCK = new Object[0];

    /**
     * Once the instance is collected, get() creates a fresh one and any state set earlier is gone.
     */
    private static WeakReference<ClientState> instance = new WeakReference<ClientState>(null);

    protected String state = null;

    /**
     * Returns the shared instance, creating it if it was collected, and hands it
     * to the main activity and the service when they are available.
     */
    public static ClientState get() {
        ClientState result;
        synchronized ($LOCK) {
            result = instance.get();
            if (result == null) {
                result = new ClientState();
                instance = new WeakReference<ClientState>(result);
            }
            // The lambdas need an effectively final copy of result.
            final ClientState $result = result;
            Utils.silentNpeSafe(
                    () -> {
                        MainActivity.get().setClientState($result);
                    }
                    ,
                    () -> {
                        SuzieService.get().setClientState($result);
                    });
        }

        return result;
    }

    public String getState() {
        return state;
    }

    public ClientState setState(String state) {
        this.state = state;
        return this;
    }

}
