package com.jalrivio.ruskin.data.logger2.wave;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class L2WaveTest {

    @Test
    void aBurstOf64SamplesIsAnalysedWithoutThrowing() {
        L2Wave wave = new L2Wave(4.0, 1.0, 1.0281);
        for (int i = 0; i < 64; i++) {
            // The samples swing 0.5 around 10, so the wave is not flat, and all 64 must be kept.
            wave.addSampleToWave(new L2WaveSample(10.0 + 0.5 * Math.sin(i / 4.0)));
        }
        assertEquals(64, wave.getWave().length);
    }
}
