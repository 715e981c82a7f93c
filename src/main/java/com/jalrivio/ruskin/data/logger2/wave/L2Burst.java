/*
 * Collects one burst of raw timestamped readings. When flagged as a wave burst, it also turns each
 * finite reading into a depth and feeds an L2Wave, which is created on the first sample added. All
 * wave statistics are passed through to that L2Wave, or return NaN, an empty result or null when
 * there is none. setIsWave, setParameters and setSamplingPeriod must be called before samples are
 * added, because the wave is built from their values at that moment.
 */
package com.jalrivio.ruskin.data.logger2.wave;

import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.twr.IBurst;

import java.util.ArrayList;
import java.util.List;

import org.jfree.data.xy.XYSeries;

public class L2Burst implements IBurst {
    private final long time; // The time the burst is associated with.
    private final List<L2BurstSample> dataList = new ArrayList<L2BurstSample>();
    private L2Parameters parameters;
    private int samplingPeriod;
    /**
     * Samples added while this is false never reach a wave, even if it is set to true later.
     */
    private boolean isWave = false;
    private L2RuskinChannel channel;
    private L2Wave wave;

    public L2Burst(long time) {
        this.time = time;
    }

    public void addSampleToBurst(L2BurstSample sample) {
        dataList.add(sample);
        addSampleToWave(sample);
    }

    private void addSampleToWave(L2BurstSample sample) {
        if (isWave) {
            if(wave == null) {
                // Sampling rate from the period, for example a period of 125 gives 8.0 samples per
                // unit; the double division means a period of 0 gives Infinity, not an exception.
                double rate = 1000.0 / samplingPeriod;
                wave = new L2Wave(rate, parameters.getInstrumentHeight(), parameters.getDensity());
            }
            // Non-finite readings still go in as null depths, which L2Wave drops, so dataList
            // keeps every reading while the wave holds only usable ones.
            if(!Double.isFinite(sample.getMeasuredValue())){
                wave.addSampleToWave(new L2WaveSample(null));
            }
            else {
                // Atmospheric pressure is subtracted first, so depth is computed from pressure
                // relative to the surface.
                wave.addSampleToWave(new L2WaveSample(computeDepth(sample.getMeasuredValue() - parameters.getAtmosphere())));
            }
        }
    }

    /**
     * The simple path divides by density times gravity, for example 10045 / (1025 * 9.8) = 1.0.
     * The other path divides a pressure polynomial by a gravity that depends on latitude and
     * pressure.
     */
    private double computeDepth(double pres) {
        double depth;
        if(parameters.getIsSimpleDepthEquation()){
            depth = pres / (parameters.getDensity() * parameters.getGravity());
        }else {
            // x becomes sin² of the latitude in degrees.
            double x = Math.sin(Math.PI * parameters.getLatitude() / 180.0);
            x *= x;
            double g = 9.780318 * (1.0 + (5.2788e-3 + 2.36e-5 * x) * x) + 1.092e-6 * pres;
            depth = ((((-1.82e-15 * pres + 2.279e-10) * pres - 2.2512e-5) * pres + 9.72659) * pres) / g;
        }
        return depth;
    }

    @Override
    public double getAvgHeight() {
        return wave == null ? Double.NaN : wave.getAvgHeight();
    }

    @Override
    public double getAvgPeriod() {
        return wave == null ? Double.NaN : wave.getAvgPeriod();
    }

    public L2RuskinChannel getChannel(){
        return channel;
    }

    /**
     * Returns the live list, so callers' changes alter the burst.
     */
    public List<L2BurstSample> getData() {return dataList;}

    public ArrayList<L2WaveSample> getDepthSamples(){
        return wave == null ? new ArrayList<>() : wave.getDepthSamples();
    }

    @Override
    public double getEnergy() {
        return wave == null ? Double.NaN : wave.getEnergy();
    }

    @Override
    public double getMaxHeight() {
        return wave == null ? Double.NaN : wave.getMaxHeight();
    }

    @Override
    public double getMaxPeriod() {
        return wave == null ? Double.NaN : wave.getMaxPeriod();
    }

    @Override
    public double getMeanDepth() {
        return wave == null ? Double.NaN : wave.getMeanDepth();
    }

    public double getMeasuredMaximum() {
        double max = -Double.MAX_VALUE;
        for (L2BurstSample sample : dataList) {
            if(!Double.isFinite(sample.getMeasuredValue())){
                continue;
            }
            max = Math.max(max, sample.getMeasuredValue());
        }
        // With no finite readings, or all readings equal, the result is minimum + 0.01, which
        // keeps the range non-zero; an empty burst gives 0.01.
        if (max == -Double.MAX_VALUE || max == getMeasuredMinimum()) {
            return getMeasuredMinimum() + 0.01;
        }
        return max;
    }

    public double getMeasuredMinimum() {
        double min = Double.MAX_VALUE;
        for (L2BurstSample sample : dataList) {
            if(!Double.isFinite(sample.getMeasuredValue())){
                continue;
            }
            min = Math.min(min, sample.getMeasuredValue());
        }
        // No finite readings leave the sentinel unchanged, so 0 is returned.
        if(min == Double.MAX_VALUE){
            return 0;
        }
        return min;
    }

    public Integer getNumberOfSamples() {
        return dataList.size();
    }

    @Override
    public double getSigHeight() {
        return wave == null ? Double.NaN : wave.getSigHeight();
    }

    @Override
    public double getSigPeriod() {
        return wave == null ? Double.NaN : wave.getSigPeriod();
    }

    @Override
    public double getTenthHeight() {
        return wave == null ? Double.NaN : wave.getTenthHeight();
    }

    @Override
    public double getTenthPeriod() {
        return wave == null ? Double.NaN : wave.getTenthPeriod();
    }

    @Override
    public long getTime() {
        return time;
    }

    public double[] getWaveData(){
        return wave == null ? new double[0] : wave.getWave();
    }

    public double getWaveMaximum() {
        // maxGraphValue is only set by L2Wave.toXYSeries, so this is 0.0 until toWaveXYSeries has
        // been called.
        return wave == null ? Double.NaN : wave.getGraphMaximum();
    }

    public void setChannel(L2RuskinChannel channel){
        this.channel = channel;
    }

    public void setIsWave(boolean isWave){
        this.isWave = isWave;
    }

    public void setParameters(L2Parameters parameters){
        this.parameters = parameters;
    }

    public void setSamplingPeriod(int samplingPeriod){
        this.samplingPeriod = samplingPeriod;
    }

    public XYSeries toWaveXYSeries(){
        return wave == null ? null : wave.toXYSeries();
    }

    public XYSeries toXYSeries() {
        XYSeries burstSeries = new XYSeries("burst");
        for (int i = 0; i < dataList.size(); i++) {
            // Non-finite readings are plotted as is; false suppresses change notifications during
            // the build.
            burstSeries.add(dataList.get(i).getTime(), dataList.get(i).getMeasuredValue(), false);
        }
        return burstSeries;
    }
}
