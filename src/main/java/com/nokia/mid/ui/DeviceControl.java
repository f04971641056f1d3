/*
 * Keeps the Nokia light and vibration calls callable, but each static method has an empty body and
 * does nothing.
 */
package com.nokia.mid.ui;

/**
 * Stand-in whose static methods do nothing.
 */
public class DeviceControl 
{
    public static void setLights(int light, int level) {
    }
    
    public static void flashLights(long duration) {
    }
    
    public static void startVibra(int frequency, long duration) {
    }
    
    public static void stopVibra() {
    }
}
