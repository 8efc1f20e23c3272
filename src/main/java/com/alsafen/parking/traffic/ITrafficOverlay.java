/*
 * Empty marker interface for traffic overlay types; declares no members.
 */
package com.alsafen.parking.traffic;

public interface ITrafficOverlay {

}
