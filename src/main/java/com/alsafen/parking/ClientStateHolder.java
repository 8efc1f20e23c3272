/*
 * Lets a component expose its ClientState for reading and replacement.
 */
package com.alsafen.parking;

import com.alsafen.parking.model.ClientState;

public interface ClientStateHolder {
	public ClientState getClientState();

	public void setClientState(ClientState clientState);
}
