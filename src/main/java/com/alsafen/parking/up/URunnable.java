/*
 * Task whose run may throw Reinterpret instead of completing normally.
 */
package com.alsafen.parking.up;

public interface URunnable {

    void run() throws Reinterpret;

}
