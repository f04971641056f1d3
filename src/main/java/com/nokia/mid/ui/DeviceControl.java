package com.nokia.mid.ui;

/**
 * Stand-in whose static methods do nothing.
 */
public class DeviceControl 
{
    /**
     * Every method here has an empty body.
     */
    public static void setLights(int first, int second) {
    }
    
    public static void flashLights(long time) {
    }
    
    public static void startVibra(int value, long time) {
    }
    
    public static void stopVibra() {
    }
}
