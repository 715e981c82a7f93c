/*
 * Holds a gain value, a control string and an integer min/max threshold pair. The fields have no
 * @JsonProperty, so Jackson binds the keys gain, control, minThreshold and maxThreshold through
 * the getter and setter names.
 */
package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FEGain
{
    /**
     * A primitive, as are both thresholds, so any of these keys that is absent reads as 0.
     */
    private float gain;
    private String control;
    private int minThreshold;
    private int maxThreshold;


    public String getControl()
    {
        return control;
    }


    public float getGain()
    {
        return gain;
    }


    public int getMaxThreshold()
    {
        return maxThreshold;
    }


    public int getMinThreshold()
    {
        return minThreshold;
    }


    public void setControl(String control)
    {
        this.control = control;
    }


    public void setGain(float gain)
    {
        this.gain = gain;
    }


    public void setMaxThreshold(int maxThreshold)
    {
        this.maxThreshold = maxThreshold;
    }


    public void setMinThreshold(int minThreshold)
    {
        this.minThreshold = minThreshold;
    }
}
