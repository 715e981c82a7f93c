package com.jalrivio.ruskin.data.logger2.wave;

import com.jalrivio.ruskin.data.twr.Waves;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.util.ArrayList;
import java.util.Arrays;

import org.jfree.data.statistics.Regression;
import org.jfree.data.xy.XYSeries;

/**
 * Computes depth statistics and a surface-corrected wave series for one burst. Results are
 * computed once, on the first getter call, and cached after that.
 */
public class L2Wave {
    private final ArrayList<L2WaveSample> samples;
    private final double burstRate;
    private final double loggerHeight;
    private final double waterDensity;
    private double[] waveData;
    private double meanDepthOfWaterFromSeaBed;
    private double meanDepthOfInstrumentFromSurface;
    private double sigHeight;
    private double sigPeriod;
    private double tenthHeight;
    private double tenthPeriod;
    private double maxHeight;
    private double maxPeriod;
    private double avgHeight;
    private double avgPeriod;
    private double energy;
    private double maxGraphValue;
    // Hanning window size
    private static final int HANN_WINDOW_SIZE = 96;
    private static final double GRAVITY = 9.780318; // m/s^2

    /**
     * The regression uses the sample index as x, so the fitted line is evaluated at i and
     * subtracted to leave zero-mean, trend-free depth.
     */
    protected static double[] getDemeanedAndDetrendedDataArray(double[][] depthData, double[] regressionCoefficients, int sampleCount) {
        double[] demeanedAndDetrendedData = new double[sampleCount];
        for (int i = 0; i < sampleCount; i++) {
            demeanedAndDetrendedData[i] = (depthData[i][1] - (i * regressionCoefficients[1] + regressionCoefficients[0]));
        }
        return demeanedAndDetrendedData;
    }

    protected static double[][] getDepthDataArray(ArrayList<L2WaveSample> samples) {
        double[][] data = new double[samples.size()][2];
        for (int i = 0; i < samples.size(); i++) {
            data[i][0] = (double) i;
            data[i][1] = samples.get(i).getDepthValue();
        }
        return data;
    }

    /**
     * Specifies input data for inverse FFT in the form:
     * f(0)re f(0)im f(1)re f(1)im .... f(sampleCount -1)re f(sampleCount -1)im,
     * where f(m)re is the real part at index m, and f(m)im is the imaginary
     * part at index m
     * @param complexFFTData Frequency data resulting from a forward FFT
     * @param sampleCount number of samples in the input time series
     * @return array of twice the length of the input array (sampleCount) and formatted as above
     */
    protected static double[] getInverseFftInputData(double[][] complexFFTData, int sampleCount) {
        double[] inverseFFTInput = new double[2 * sampleCount];
        for (int m = 0; m < sampleCount; m++) {
            inverseFFTInput[2 * m] = complexFFTData[m][0];
            inverseFFTInput[2 * m + 1] = complexFFTData[m][1];
        }
        return inverseFFTInput;
    }

    /**
     * Computes output of an FFT where for an input array in the following form:
     * f(0)re f(0)im f(1)re f(1)im .... f(sampleCount -1)re f(sampleCount -1)im,
     * where f(m)re is the real part at index m, and f(m)im is the imaginary
     * part at index m, the output at index m is the magnitude of f(m),
     * negated when f(m)re is negative
     * @param inverseFFTInput result of a DoubleFFT_1D complexInverse method operation
     * @param sampleCount number of sampling points in the input time series
     * @return array of length sampleCount
     */
    protected static double[] getInverseFftOutputData(double[] inverseFFTInput, int sampleCount) {
        double[] inverseFFTOutput = new double[sampleCount];
        // calculate the sqrt(real^2+imaginary^2) at each index effectively making the result real
        for (int m = 0; m < sampleCount; m++) {
            inverseFFTOutput[m] = Math.sqrt(inverseFFTInput[2 * m] * inverseFFTInput[2 * m] + inverseFFTInput[2 * m + 1] * inverseFFTInput[2 * m + 1]);
            if (inverseFFTInput[2 * m] < 0.0) {
                inverseFFTOutput[m] *= -1.0;
            }
        }
        return inverseFFTOutput;
    }

    /**
     * Only the first half of the array is filled, because realForwardFull needs 2n slots to write
     * the full complex spectrum in place. The third argument is not read.
     */
    private static double[] getFftData(double[] hannWindowedData, int sampleCount, double[] demeanedAndDetrendedData) {
        // padded input data for FFT: array of twice the input length, real data in the first half
        double[] fftInputData = new double[2 * sampleCount];
        for (int i = 0; i < sampleCount; i++) {
            fftInputData[i] = hannWindowedData[i];
        }
        return fftInputData;
    }

    /**
     * Assumption: input data is in form f(0)re f(0)im f(1)re f(1)im .... f(sampleCount -1)re f(sampleCount -1)im, where
     * f(m)re is the real part at index m, and f(m)im is the imaginary part at index m
     * @param fftInputData data to be converted
     * @param sampleCount length of the window
     * @param hannDataCount resulting data size
     * @return output is two-dimensional array of the form ((sample index, real component), (sample index, imaginary component)
     */
    private static double[][] getFftData(double[] fftInputData, int sampleCount, int hannDataCount) {
        double[][] complexFFTData = new double[hannDataCount][2];
        for (int i = 0; i < sampleCount; i++) {
            complexFFTData[i][0] = fftInputData[2 * i];
            complexFFTData[i][1] = fftInputData[2 * i + 1];
        }
        return complexFFTData;
    }

    private boolean analysed = false;

    public L2Wave(double burstRate, double loggerHeight, double waterDensity) {
        samples = new ArrayList<>();
        this.burstRate = burstRate;
        this.loggerHeight = loggerHeight;
        this.waterDensity = waterDensity;
    }

    public void addSampleToWave(L2WaveSample sample) {
        if(sample.getDepthValue() != null){
            samples.add(sample);
        }
    }

    /**
     * Adding samples after the first analysis has no effect on the cached results.
     */
    public void analyzeWaveBurst() {
        if(analysed) {
            return;
        }
        int numberOfSamples = samples.size();
        // if the burst for some reason only has 1 or 0 samples, then everything is 0
        if (numberOfSamples <= 1) {
            // Statistics keep their default of 0 and the wave array has 0 or 1 zero entries.
            waveData = new double[numberOfSamples];
            return;
        }
        double[][] depthData = getDepthDataArray(samples);
        double[] regressionCoefficients = Regression.getOLSRegression(depthData);
        // Regression.getOLSRegression(double[][]) returns:
        // <ul><li>parameters[0] = intercept</li>
        // <li>parameters[1] = slope</li></ul>
        meanDepthOfInstrumentFromSurface = (numberOfSamples / 2.0 * regressionCoefficients[1] + regressionCoefficients[0]);
        meanDepthOfWaterFromSeaBed = meanDepthOfInstrumentFromSurface + loggerHeight;
        double[] demeanedAndDetrendedData = getDemeanedAndDetrendedDataArray(depthData, regressionCoefficients, numberOfSamples);
        // Spectral processing needs a power-of-two count above the window size, for example
        // 128 or more with a window of 96. Other counts give a zero wave and leave the statistics
        // other than sigHeight at 0.
        if (numberOfSamples > HANN_WINDOW_SIZE && isPowerOfTwo(numberOfSamples)) {
            computeHannWindow(demeanedAndDetrendedData, numberOfSamples);
        } else {
            resetSignalHeightAndData(numberOfSamples);
        }
        // sigHeight is cleared when it exceeds the water column depth.
        resetSignalHeight();
        analysed  = true;
    }

    public double getAvgHeight() {
        analyzeWaveBurst();
        return avgHeight;
    }

    public double getAvgPeriod() {
        analyzeWaveBurst();
        return avgPeriod;
    }

    public ArrayList<L2WaveSample> getDepthSamples(){
        return samples;
    }

    public double getEnergy() {
        analyzeWaveBurst();
        return energy;
    }

    /**
     * This is only set by toXYSeries; before that call it is 0.0.
     */
    public Double getGraphMaximum() {return maxGraphValue;}

    public double getMaxHeight() {
        analyzeWaveBurst();
        return maxHeight;
    }

    public double getMaxPeriod() {
        analyzeWaveBurst();
        return maxPeriod;
    }

    public double getMeanDepth() {
        analyzeWaveBurst();
        return meanDepthOfWaterFromSeaBed;
    }

    public double getSigHeight() {
        analyzeWaveBurst();
        return sigHeight;
    }

    public double getSigPeriod() {
        analyzeWaveBurst();
        return sigPeriod;
    }

    public double getTenthHeight() {
        analyzeWaveBurst();
        return tenthHeight;
    }

    public double getTenthPeriod() {
        analyzeWaveBurst();
        return tenthPeriod;
    }

    /**
     * Always returns 0.
     */
    public long getTime() {
        return 0;
    }

    public double[] getWave(){
        analyzeWaveBurst();
        return waveData.clone();
    }

    /**
     * maxGraphValue is reset on every call and becomes the largest absolute wave value, or 0 for
     * an empty wave.
     */
    public XYSeries toXYSeries() {
        maxGraphValue = 0;
        XYSeries waveSeries = new XYSeries("wave");
        if(waveData == null){
            analyzeWaveBurst();
        }
        if(waveData == null){
            waveData = new double[0];
        }
        for (int i = 0; i < waveData.length; i++) {
            waveSeries.add(i, waveData[i]);
            maxGraphValue = Math.max(maxGraphValue, Math.abs(waveData[i]));
        }
        return waveSeries;
    }

    /**
     * The Waves results are indexed from 0 to 7 as height/period pairs. Periods come back in
     * samples, and dividing by the rate converts them to seconds.
     */
    private void calculateStatistics(double[] inputData) {
        double[] significantStatistics = Waves.waveCalculateHeightPeriod(inputData);
        sigHeight = significantStatistics[0];
        sigPeriod = significantStatistics[1];
        tenthHeight = significantStatistics[2];
        tenthPeriod = significantStatistics[3];
        maxHeight = significantStatistics[4];
        maxPeriod = significantStatistics[5];
        avgHeight = significantStatistics[6];
        avgPeriod = significantStatistics[7];
        sigPeriod /= burstRate;
        tenthPeriod /= burstRate;
        maxPeriod /= burstRate;
        avgPeriod /= burstRate;
    }

    /**
     * Frequencies above the cutoff are zeroed before attenuation is applied, so that attenuation
     * never amplifies bins already cleared.
     */
    private void calculateWaveData(double[][] complexFFTData, DoubleFFT_1D frequencyFFT, int sampleCount) {
        int maxFrequencyIndex = getMaxFrequencyIndex(sampleCount);
        getFormattedFftData(maxFrequencyIndex, complexFFTData, sampleCount);
        getAttenuatedFftData(maxFrequencyIndex, complexFFTData, sampleCount);
        double[] inverseFFTInput = getInverseFftInputData(complexFFTData, sampleCount);
        frequencyFFT.complexInverse(inverseFFTInput, true);
        double[] inverseFFTOutput = getInverseFftOutputData(inverseFFTInput, sampleCount);
        waveData = inverseFFTOutput.clone();
        // The half-window at each end is dropped because the taper distorts it. With 128 samples
        // and a window of 96, indices 48 to 79 remain.
        double[] inputData =  Arrays.copyOfRange(inverseFFTOutput, HANN_WINDOW_SIZE / 2, inverseFFTOutput.length - HANN_WINDOW_SIZE / 2);
        // The energy being measured is in the region of the waves (removing the ends according to the size of the window).
        double variance = Waves.calculateVariance(inputData);
        // Energy is the variance times gravity times density, times 1000.
        energy = variance * GRAVITY * waterDensity * 1000.0;
        calculateStatistics(inputData);
    }

    private void computeHannWindow(double[] demeanedAndDetrendedData, int sampleCount) {
        double[] hannWindowedData = Waves.hannWindow(sampleCount, HANN_WINDOW_SIZE, demeanedAndDetrendedData);
        double[] fftInputData = getFftData(hannWindowedData, sampleCount, demeanedAndDetrendedData);
        // For complex 1D FFT, use when real and imaginary parts are alternated.
        DoubleFFT_1D frequencyFFT = new DoubleFFT_1D(sampleCount);
        frequencyFFT.realForwardFull(fftInputData);
        double[][] complexFFTData = getFftData(fftInputData, sampleCount, hannWindowedData.length);
        // A mean depth of zero or less is treated as the instrument being out of water, which
        // gives a zero wave.
        if (meanDepthOfInstrumentFromSurface > 0.0) {
            calculateWaveData(complexFFTData, frequencyFFT, sampleCount);
        } else { // instrument is out of water
            resetSignalHeightAndData(sampleCount);
        }
    }

    /**
     * Each bin and its mirror at sampleCount - m receive the same gain, which keeps the inverse
     * transform real. Gains of 20 or more are skipped to limit noise amplification. The max value
     * is computed but never returned.
     */
    private double[][] getAttenuatedFftData(int maxFrequencyIndex, double[][] complexFFTData, int sampleCount) {
        double max = 0.0;
        for (int m = 1; m <= maxFrequencyIndex; m++) {
            double freqency = m * burstRate / sampleCount;
            double k = Waves.waveFindK(meanDepthOfWaterFromSeaBed, 1.0 / freqency);
            // This is the pressure-to-surface transfer ratio cosh(kh)/cosh(kz), which grows with
            // frequency.
            double attenuation = 1.0 / (Math.cosh(k * loggerHeight) / Math.cosh(k * meanDepthOfWaterFromSeaBed));
            if (attenuation < 20.0) {
                complexFFTData[m][0] = complexFFTData[m][0] * attenuation;
                complexFFTData[m][1] = complexFFTData[m][1] * attenuation;
                complexFFTData[sampleCount - m][0] = complexFFTData[sampleCount - m][0] * attenuation;
                complexFFTData[sampleCount - m][1] = complexFFTData[sampleCount - m][1] * attenuation;
            }
            attenuation = Math.sqrt(complexFFTData[m][0] * complexFFTData[m][0] + complexFFTData[m][1] * complexFFTData[m][1]);
            if (attenuation > max) {
                max = attenuation;
            }
        }
        return complexFFTData;
    }

    private double[][] getFormattedFftData(int maxFrequencyIndex, double[][] complexFFTData, int sampleCount) {
        for (int m = maxFrequencyIndex + 1; m <= sampleCount / 2; m++) {
            complexFFTData[m][0] = 0.0;
            complexFFTData[m][1] = 0.0;
            complexFFTData[sampleCount - m][0] = 0.0;
            complexFFTData[sampleCount - m][1] = 0.0;
        }
        return complexFFTData;
    }

    private int getMaxFrequencyIndex(int sampleCount) {
        double freq = Waves.waveFindMaxFreq(meanDepthOfWaterFromSeaBed, meanDepthOfInstrumentFromSurface, sampleCount, burstRate);
        // The cutoff frequency is converted to a bin index, with bin m at m times rate over n, and
        // capped at the Nyquist bin n/2.
        int maxFrequencyIndex = (int) Math.ceil(freq * sampleCount / burstRate);
        return Math.min(maxFrequencyIndex, sampleCount / 2);
    }

    /**
     * value must be non-null and non-negative, since recursion halves the value until it reaches
     * 1, an odd number, or 0.
     */
    private boolean isPowerOfTwo(Integer value) {
        if (value == 1) {
            return true;
        } else if ((value == 0) || (value % 2 != 0)) {
            return false;
        } else {
            return isPowerOfTwo(value / 2);
        }
    }

    private void resetSignalHeight() {
        if (sigHeight > meanDepthOfWaterFromSeaBed) {
            sigHeight = 0;
        }
    }

    private void resetSignalHeightAndData(int sampleCount) {
        sigHeight = 0.0;
        waveData = new double[sampleCount];
    }
}
