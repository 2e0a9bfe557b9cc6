/*
 * Stand-in for Nokia's tone player com.nokia.mid.sound.Sound, a device API that no registry
 * serves: it keeps the tune and whether it is playing, and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private final byte[] data;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    /** loops is the play count, 0 for a tune that repeats until stop. */
    public void play(int loops) {
        // Only a flag is set and loops is ignored, so nothing sounds, unlike the Nokia class,
        // which plays the tune.
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
