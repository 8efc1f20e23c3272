package com.alsafen.parking;

/**
 * What the app offers beside its Application class.
 */
public interface AppI {

	/** The folder under the app's assets that holds its resource files, e.g. the help images. */
	String RESOURCES_BASE = "resources/";
}
