package com.nokia.mid.ui;

/**
 * Stand-in whose static methods do nothing.
 */
public class a 
{
    /**
     * Every method here has an empty body.
     */
    public static void a(int first, int second) {
    }
    
    public static void a(long time) {
    }
    
    public static void a(int value, long time) {
    }
    
    public static void a() {
    }
}
