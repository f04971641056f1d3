/*
 * Keeps the Nokia sound API's constructors and methods callable, but every one of them has an
 * empty body or returns a fixed value. No tone or sound data is ever played, and a listener passed
 * in is never called.
 */
package com.nokia.mid.sound;

/**
 * Stand-in whose methods do nothing and return fixed values.
 */
public class Sound {
    
    public Sound(byte[] data, int type) {
    }
    
    public Sound(int freq, long duration) {
    }
    
    public void init(int freq, long duration) {
    }
    
    public void init(byte[] data, int type) {
    }
    
    /**
     * Always 0, whatever play, stop or release calls came before.
     */
    public int getState() {
        return 0;
    }
    
    public void play(int loop) {
    }
    
    public void resume() {
    }
    
    public void stop() {
    }
    
    public void release() {
    }
    
    public void setGain(int gain) {
    }
    
    public int getGain() {
        // Always 128; setGain does not change it.
        return 128;
    }
    
    public static int getConcurrentSoundCount(int type) {
        return 1;
    }
    
    public static int[] getSupportedFormats() {
        // One format code, whatever the device supports.
        return new int[]{ 1 };
    }
    
    public void setSoundListener(SoundListener listener) {
    }
}
