package com.nokia.mid.sound;

/**
 * Callback interface receiving an {@link Sound} instance and an int value.
 */
public interface SoundListener {
    
    /**
     *@param sound the sound instance.
     *@param state the reported value.
     */
    public void soundStateChanged(Sound sound, int state);
}
