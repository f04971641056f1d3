/*
 * Plays a MIDI sequence held in memory through a single Player that all instances share in static
 * fields. Replaying the same byte array rewinds and restarts the existing Player. Other data first
 * releases the old Player, then creates and starts a new one. The tone branch runs only when
 * toneNote is non-zero, and the constructor sets it to 0.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer {
    /**
     * Only one Player lives at a time. lastData marks the array it was built from, and both are
     * cleared together when it is released.
     */
    public static Player player;
    public static byte[] lastData;
    private byte[] midiData;
    private int toneNote;
    private int toneVolume;

    public MidiPlayer(byte[] data) {
        // Pairs of tone frequency (Hz) and MIDI note number.
        int[][] toneTable = new int[][]{{28, 21}, {31, 23}, {33, 24}, {37, 26}, {41, 28}, {44, 29}, {49, 31}, {55, 33}, {62, 35}, {65, 36}, {73, 38}, {82, 40}, {87, 41}, {98, 43}, {110, 45}, {123, 47}, {131, 48}, {147, 50}, {165, 52}, {175, 53}, {196, 55}, {220, 57}, {247, 59}, {262, 60}, {294, 62}, {330, 64}, {349, 65}, {392, 67}, {440, 69}, {494, 71}, {523, 72}, {587, 74}, {659, 76}, {698, 77}, {784, 79}, {880, 81}, {988, 83}, {1047, 84}, {1175, 86}, {1319, 88}, {1397, 89}, {1568, 91}, {1760, 93}, {1976, 95}, {2093, 96}, {2349, 98}, {2637, 100}, {2793, 101}, {3136, 103}, {3520, 105}, {3951, 107}, {4186, 108}};

        this.toneNote = 0;
        this.midiData = data;
    }

    public synchronized final void play(int loops) throws IllegalArgumentException {
        try {
            if (this.toneNote != 0) {
                Manager.playTone(this.toneNote, this.toneVolume, 100);
            } else if (this.midiData == lastData) {
                // The loops argument is ignored on this path, so the count set when the Player was
                // created still applies.
                player.setMediaTime(0L);
                player.start();
            } else {
                if (player != null) {
                    // The old player is released before the new one is created to free its media
                    // resources, and is no longer current should the new one fail.
                    player.deallocate();
                    player.close();
                    player = null;
                    lastData = null;
                }

                ByteArrayInputStream inputStream = new ByteArrayInputStream(this.midiData);
                player = Manager.createPlayer(inputStream, "audio/midi");
                lastData = this.midiData;
                // A loop count of 0 becomes -1, which the Media API takes as looping forever and
                // which avoids passing it 0; a value of 3 plays three times.
                if (loops == 0) {
                    loops = -1;
                }

                player.setLoopCount(loops);
                player.start();
            }
        } catch (IOException exception) {
            // IO and media failures are printed and swallowed, so the game keeps running. After a
            // failed create, player and lastData stay null.
            System.out.println(exception.toString());
        } catch (MediaException exception) {
            System.out.println(exception.toString());
        }

    }

    public synchronized final void stop() {
        try {
            // Any failure, such as no Player existing yet, is caught and printed.
            if (this.toneNote == 0) {
                player.stop();
            }
        } catch (Exception exception) {
            System.out.println(exception.toString());
        }

    }
}
