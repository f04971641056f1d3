package com.nokia.mid.sound;

/**
 * Stand-in whose methods do nothing and return fixed values.
 */
public class a {
    
    public a(byte[] data, int value) {
    }
    
    public a(int value, long duration) {
    }
    
    public void a(int value, long duration) {
    }
    
    public void a(byte[] data, int value) {
    }
    
    /**
     * Always returns 0.
     */
    public int a() {
        return 0;
    }
    
    public void a(int value) {
    }
    
    public void a_2() {
    }
    
    public void b() {
    }
    
    public void c() {
    }
    
    public void b(int value) {
    }
    
    public int b_2() {
        // Always returns 128.
        return 128;
    }
    
    /**
     * Returns 1 whatever the argument.
     */
    public static int a_3(int value) {
        return 1;
    }
    
    /**
     * Always returns a new one-element array holding 1.
     */
    public static int[] a_4() {
        return new int[]{ 1 };
    }
    
    public void a(b listener) {
    }
}
