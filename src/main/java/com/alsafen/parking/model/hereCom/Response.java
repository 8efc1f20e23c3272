package com.alsafen.parking.model.hereCom;

import java.io.Serializable;

/**
 * Base of the place-service replies.
 */
public class Response implements Serializable {
}
