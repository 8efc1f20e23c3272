package com.alsafen.parking.model;

import com.alsafen.parking.up.PermissionRequired;
import com.alsafen.parking.utils.SerPair;

import lombok.Getter;
import lombok.Setter;

/**
 * The state of the dialogue: the permission request waiting for its answer, and the question
 * waiting for a yes or no.
 */
@Getter
public class UnderstandingStatus {

	private SerPair<PermissionRequired, Object> afterPermissionGranted;

	private long afterPermissionGranted_setTimestamp;

	@Setter
	private boolean expectingForRequestToAbServer;

	/** The Understanding whose question waits for the user's yes or no. */
	@Setter
	private Understanding pendingConfirmation;

	public void setAfterPermissionGranted(SerPair<PermissionRequired, Object> apg) {
		afterPermissionGranted = apg;
		afterPermissionGranted_setTimestamp = System.currentTimeMillis();
	}

	public void setAfterPermissionGranted(PermissionRequired rq, Object recipient) {
		setAfterPermissionGranted(new SerPair<PermissionRequired, Object>(rq, recipient));
	}
}
