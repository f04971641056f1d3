package com.nokia.mid.sound;

/**
 * Callback interface receiving an {@link a} instance and an int value.
 */
public interface b {
    
    /**
     *@param sound the sound instance.
     *@param state the reported value.
     */
    public void a(a sound, int state);
}
