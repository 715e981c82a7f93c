/*
 * Wraps one depth; null marks an unusable reading, which L2Wave drops.
 */
package com.jalrivio.ruskin.data.logger2.wave;

public class L2WaveSample {
    private final Double depthValue;

    public L2WaveSample(Double depthValue){
        this.depthValue = depthValue;
    }

    public Double getDepthValue(){
        return depthValue;
    }
}
