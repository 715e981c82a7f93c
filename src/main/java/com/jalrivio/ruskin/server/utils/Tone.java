/*
 * Plays a sine tone of a given frequency and length on the default audio output, writing signed
 * 8-bit mono samples one byte at a time at 8000 samples per second. If no audio line is available,
 * the exception is swallowed and sound returns without playing anything.
 */
package com.jalrivio.ruskin.server.utils;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class Tone {
    public static final float SAMPLE_RATE = 8000f;

    public static void main(String[] args) {
        Tone.sound(1000, 100);
        Tone.sound(100, 1000);
        Tone.sound(5000, 100);
    }

    public static void sound(int hz, int msecs) {
        try {
            byte[] buf = new byte[1];
            AudioFormat af = new AudioFormat(SAMPLE_RATE, 8, 1, true, false);
            try (SourceDataLine sdl = AudioSystem.getSourceDataLine(af)) {
                sdl.open(af);
                sdl.start();
                // At 8000 samples per second there are 8 samples per millisecond, so 100 ms writes
                // 800 bytes.
                for (int i = 0; i < msecs * 8; i++) {
                    double angle = i / (SAMPLE_RATE / hz) * 2.0 * Math.PI;
                    // An amplitude of 110 keeps every sample inside the signed byte range of -128
                    // to 127.
                    buf[0] = (byte) (Math.sin(angle) * 110);
                    sdl.write(buf, 0, 1);
                }
                sdl.drain();
                sdl.stop();
            }
        } catch (LineUnavailableException e) {
        }
    }
}
