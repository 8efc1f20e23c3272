package com.alsafen.parking.model;

import java.io.Serializable;

/**
 * A reply that goes with a PermissionRequired.
 */
public class MagReply implements Serializable {
	static final long serialVersionUID = 1L;
}
