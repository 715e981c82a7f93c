/*
 * Exports an RSK logger dataset as a MATLAB .mat file holding one struct named RBR. writeData
 * drives the export: it fills the protected ML* fields with metadata, calls collectSamples for the
 * sample matrix and sample times, and calls populateEvents for the event table. For wave sampling
 * it creates mlWaveStruct before populateWaveData fills it. checkForL2DerivedChannels sets the
 * Boolean channel flags that decide which PARAMETERS fields are written, so it must run before
 * that struct is assembled. The finished struct is handed to jmatio's MatFileWriter at the end of
 * writeData.
 */
package com.jalrivio.ruskin.data.filewriters;

import com.jmatio.io.MatFileWriter;
import com.jmatio.types.MLArray;
import com.jmatio.types.MLCell;
import com.jmatio.types.MLChar;
import com.jmatio.types.MLDouble;
import com.jmatio.types.MLStructure;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.IL2Event;
import com.jalrivio.ruskin.data.logger2.L2EventType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.wave.L2Burst;
import com.jalrivio.ruskin.data.logger2.wave.L2BurstSample;
import com.jalrivio.ruskin.data.model.sample.Sample;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Holds its intermediate MATLAB arrays in fields, so the helpers and writeData share state and
 * must run in the order writeData uses.
 */
public class L2MatlabFileDataWriter extends AbstractRBRFileDataWriter {

    private static final Logger LOG = Logger.getLogger(L2MatlabFileDataWriter.class);

    /**
     * Channel flags start false and are only set to true by checkForL2DerivedChannels; writeData
     * reads them to choose which PARAMETERS fields to add.
     */
    protected Boolean depth = false;
    protected Boolean conductivity = false;
    protected Boolean salinity = false;
    protected Boolean dOOxyguard = false;
    protected Boolean dOOxyguardConcentration = false;
    protected Boolean dOOptodeConcentration = false;
    protected Boolean density = false;
    protected Boolean speedOfSound = false;
    protected Boolean measuredTemperature = false;
    protected Boolean measuredPressure = false;
    protected Boolean measuredConductivity = false;

    /**
     * The same dataset passed to the superclass, cast in the constructor; any IDataset that is not
     * an RSKDataset fails there with a ClassCastException.
     */
    protected RSKDataset dataset;
    /**
     * Set in writeData; true for average or tide sampling and decides whether averagingperiod is
     * written.
     */
    protected Boolean isAveraging;
    protected Boolean hasWaves;

    /**
     * Each of these is built by writeData or a helper and later attached as a field of the RBR
     * struct.
     */
    protected MLChar mlName = null;
    protected MLDouble mlSamplePeriod = null;
    protected MLChar mlComment = null;
    protected MLChar mldatasetfilename = null;
    protected MLDouble mlAveragingPeriod = null;
    protected MLChar mlStartTime = null;
    protected MLDouble mlStartTimeserial = null;
    protected MLChar mlEndTime = null;
    protected MLDouble mlEndTimeserial = null;
    protected MLDouble mlSamples = null;
    protected MLDouble mlcoeffs = null;
    protected MLCell mlChannelNames = null;
    protected MLCell mlChannelUnits = null;
    protected MLCell mlEventdetails = null;
    protected MLCell mlRangingMode = null;
    /**
     * datasize x 1 cell of ISO-formatted timestamps, one per stored sample, filled by
     * collectSamples.
     */
    protected MLCell sampleTimes = null;

    /**
     * Created in writeData only for wave sampling and before populateWaveData runs;
     * populateWaveData writes into it, so calling it while this is still null throws a
     * NullPointerException when burst events exist.
     */
    protected MLStructure mlWaveStruct = null;

    /**
     * Sample count taken from getNumberOfSamples in writeData; it must be set before
     * collectSamples, which sizes the data array and the time cell from it.
     */
    protected int datasize;

    public L2MatlabFileDataWriter(final String filename, final IDataset dataset) throws IOException {
        super(filename, dataset);
        this.dataset = (RSKDataset) dataset;
    }

    /**
     * Sets one flag per recognised channel type. Derived channel keys are scanned first. Measured
     * channels are scanned only inside the same branch, so they are looked at only when at least
     * one derived channel exists. Each chain is if/else, so a channel sets at most one flag.
     */
    private void checkForL2DerivedChannels() {
        Integer numOfDerivedChannels = dataset.getDerivedChannelCount();
        Integer numOfMeasuredChannels = dataset.getMeasuredChannelCount();

        String key;

        // With no derived channels every flag is reset to false, so only the unconditional
        // parameters can be written.
        if (numOfDerivedChannels != 0) {

            LOG.info("DerivedChannels.....");

            for (int i = 0; i < numOfDerivedChannels; i++) {

                IRuskinChannel channel = dataset.getDerivedChannel(i);

                key = channel.getTypeKey();

                if (key.equals(L2ChannelKeyEnum.DEPTH.getKey())) {
                    depth = true;
                } else if (key.equals(L2ChannelKeyEnum.SALINITY.getKey())) {
                    salinity = true;
                } else if (key.equals(L2ChannelKeyEnum.SPECIFIC_CONDUCTIVITY.getKey())) {
                    conductivity = true;
                } else if (key.equals(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_CON_DERIVED.getKey())) {
                    dOOptodeConcentration = true;
                } else if (key.equals(L2ChannelKeyEnum.DENSITY_ANOMALY.getKey())) {
                    density = true;
                } else if (key.equals(L2ChannelKeyEnum.SPEED_OF_SOUND.getKey())) {
                    speedOfSound = true;
                }

                LOG.info("Key is " + key);
            }

            LOG.info("MeasuredChannels.....");

            for (int i = 0; i < numOfMeasuredChannels; i++) {

                IRuskinChannel channel = dataset.getMeasuredChannel(i);

                key = channel.getTypeKey();

                // The temperature test comes before the key comparisons, so a temperature channel
                // never sets the conductivity or pressure flag.
                if (channel.isTemperatureChannel()) {
                    measuredTemperature = true;
                } else if (key.equals(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE_FW.getKey())
                    || key.equals(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE.getKey())
                    || key.equals(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE_FAST.getKey())
                    || key.equals(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE_FAST_DISC.getKey())) {
                    measuredConductivity = true;
                } else if (key.equals(L2ChannelKeyEnum.PRESSURE.getKey())) {
                    measuredPressure = true;
                }

                LOG.info("Key is " + key);
            }
        } else {
            depth = false;
            conductivity = false;
            salinity = false;
            dOOxyguard = false;
            dOOxyguardConcentration = false;
            dOOptodeConcentration = false;
            density = false;
            speedOfSound = false;
            measuredTemperature = false;
            measuredConductivity = false;
            measuredPressure = false;
        }
    }

    /**
     * Builds a column-major array in which the reading of channel c for sample i sits at i + c *
     * getNSamples(). Example: with 1000 samples, channel 2 of sample 5 lands at 5 + 2 * 1000 =
     * 2005. The array is sized from datasize but strided by getNSamples(), so the two must agree;
     * they do while getNumberOfSamples returns getNSamples().
     */
    protected void collectSamples(int datasetId) {
        double[] rawdata = new double[(dataset.getChannelCount()) * datasize];

        sampleTimes = new MLCell(null, new int[]{datasize, 1});

        // Paging starts at the dataset's first sample time and fetches at most 20000 samples per
        // request.
        Long start = dataset.getDataReader().getFirstSampleTime(datasetId);

        List<Sample> samples = dataset.retrieveDataSamples(start, 20000);

        int sampleIndex = 0;

        while (!samples.isEmpty()) {
            for (Sample measuredSample : samples) {

                // Samples beyond datasize are ignored, which keeps both rawdata and sampleTimes
                // within bounds if the reader returns extra samples.
                if (sampleIndex >= datasize) {
                    break;
                }

                long date = measuredSample.getTimestamp();
                MLChar time = new MLChar(null, TimeUtils.formatInstantForISO(date));
                sampleTimes.set(time, sampleIndex);

                // Derived channel values are computed per sample here, so reading every channel by
                // getIndex() below covers both measured and derived channels.
                Sample s = dataset.calculateDerivedSampleValues(measuredSample);

                // index is the channel's position in getChannels() and becomes its column in
                // RBR.data.
                int index = 0;
                for (L2RuskinChannel channel : dataset.getChannels()) {
                    double value = s.getReading(channel.getIndex());
                    int rawdatandx = sampleIndex + (index++) * dataset.getNSamples();
                    rawdata[rawdatandx] = value;
                }

                sampleIndex++;
            }

            // The next page starts one timestamp unit after the last sample, so that sample is not
            // fetched twice. This runs only while the page is non-empty, so get(size - 1) is
            // valid.
            start = samples.get(samples.size() - 1).getTimestamp() + 1;
            // Clearing the page ends the outer loop unless a new page is requested below.
            samples.clear();
            // Requests the next page only while expected samples remain; an empty page ends the
            // outer loop.
            if (samples.isEmpty() && sampleIndex < datasize) {
                samples = dataset.retrieveDataSamples(start, 20000);
            }
        }

        // A row count of getNSamples() makes the result a samples x channels matrix, so
        // RBR.data(:,1) is the first channel.
        mlSamples = new MLDouble(null, rawdata, dataset.getNSamples());
    }

    /**
     * Overridable hook; populateWaveData calls it once per burst with the position of the pressure
     * channel among the engineering types.
     */
    protected L2Burst getBurst(Integer pressureChannelIndex, Integer sampleIndex) {
        return dataset.retrieveBurst(pressureChannelIndex, sampleIndex);
    }

    /**
     * Delegates to the static converter in MatlabFileDataWriter so both writers produce the same
     * serial time values.
     */
    private MLDouble M2Jodadateconverter(final long date) {
        return MatlabFileDataWriter.M2Jodadateconverter(date);
    }

    /**
     * Overridable source of datasize, which fixes how many samples collectSamples stores.
     */
    protected Integer getNumberOfSamples() {
        return dataset.getNSamples();
    }

    /**
     * Builds an N x 3 cell filled by linear, column-major index. Event i's name goes at i, its ISO
     * time at i + N, and its sample index at i + 2N. Example: with 4 events, event 2 uses cells 2,
     * 6 and 10. With no events, the 0 x 3 cell is still stored in the struct.
     */
    protected void populateEvents() {

        List<IL2Event> eventlist = dataset.retrieveAllEvents();

        mlEventdetails = new MLCell(null, new int[]{eventlist.size(), 3});

        if (!eventlist.isEmpty()) {

            for (int i = 0; i < eventlist.size(); i++) {

                MLChar details;

                // Gain events are labelled with their full name; every other event type uses its
                // abbreviation.
                switch (eventlist.get(i).getEvent()) {
                    case GAIN1:
                    case GAIN2:
                    case GAIN3:
                    case GAIN4:
                        details = new MLChar(null, eventlist.get(i).getEvent().getName());
                        break;
                    default:
                        details = new MLChar(null, eventlist.get(i).getEvent().getAbbreviation());
                }
                mlEventdetails.set(details, i);

                long time = eventlist.get(i).getTime();
                details = new MLChar(null, TimeUtils.formatInstantForISO(time));
                mlEventdetails.set(details, i + eventlist.size());

                double[] index = {eventlist.get(i).getSampleIndex()};
                MLDouble eventIndex = new MLDouble(null, index, 1);
                mlEventdetails.set(eventIndex, i + eventlist.size() + eventlist.size());
            }

        }
    }

    /**
     * Fills mlWaveStruct with per-burst statistics and two burstingCount x numOfBursts matrices
     * indexed as waveCount + burstcount * burstingCount. Example: with 1024 samples per burst,
     * sample 5 of burst 2 is at 2053. The pressure channel index is its position among the
     * engineering types. If no type is a pressure channel, it ends up equal to the number of
     * types.
     */
    protected void populateWaveData() {

        Boolean hasWaveData = false;
        Integer numOfBursts = null;
        Integer pressureChannelIndex = 0;

        Iterator<IChannelType> channel_it = dataset.getEngineeringTypes().iterator();
        while (channel_it.hasNext()) {

            IChannelType type = channel_it.next();

            if (type.isPressureChannel()) {
                break;
            }

            pressureChannelIndex++;
        }

        // Any burst event marks the dataset as having wave data, but the number of bursts comes
        // from the wave event list.
        if (!(dataset.getBurstEvents().size() <= 0)) {
            hasWaveData = true;
            numOfBursts = dataset.retrieveAllWaveEvents().size();
        }

        if (hasWaveData) {

            double[] burstAVGPeriod = new double[numOfBursts];
            double[] burstSIGPeriod = new double[numOfBursts];
            double[] burstSIGHeight = new double[numOfBursts];
            double[] waves = new double[(int) (numOfBursts * dataset.getBurstingCount())];
            double[] bursts = new double[(int) (numOfBursts * dataset.getBurstingCount())];

            for (int burstcount = 0; burstcount < numOfBursts; burstcount++) {

                L2Burst burst = getBurst(pressureChannelIndex, burstcount);

                // A burst whose sample count differs from getBurstingCount() stops the whole loop,
                // so it and every later burst keep Java's default zeros in all five arrays.
                if (burst.getData().size() != dataset.getBurstingCount()) {
                    LOG.error("Burst size of " + burst.getData().size() + " doesn't equal the expected length of " + dataset.getBurstingCount());
                    break;
                }

                burstAVGPeriod[burstcount] = burst.getAvgPeriod();
                burstSIGPeriod[burstcount] = burst.getSigPeriod();
                burstSIGHeight[burstcount] = burst.getSigHeight();

                double[] waveData = burst.getWaveData();
                List<L2BurstSample> burstData = burst.getData();

                // A burst without wave or burst samples keeps zeros in its columns, while its
                // statistics have already been stored above.
                if (waveData == null | burstData == null || waveData.length <= 0 || burstData.size() <= 0) {
                    LOG.error("No wave data for burst " + burstcount);
                } else {


                    for (int waveCount = 0; waveCount < dataset.getBurstingCount(); waveCount++) {

                        int index = (int) (waveCount + (burstcount * dataset.getBurstingCount()));

                        // The burst samples were checked against getBurstingCount() above, but the
                        // wave array may be shorter; missing positions are filled with NaN in both
                        // matrices.
                        if ((waveCount) >= waveData.length) {
                            LOG.error("Something wrong with burst " + burstcount + ". There are only " + waveData.length + "/" + dataset.getBurstingCount() + " samples");

                            waves[index] = Double.NaN;
                            bursts[index] = Double.NaN;

                            continue;
                        }

                        waves[index] = waveData[waveCount];
                        bursts[index] = burstData.get(waveCount).getMeasuredValue();
                    }
                }
            }

            // Statistic vectors become numOfBursts x 1 columns. The burst matrices have
            // getBurstingCount() rows, so each column is one burst, as in burstwave(:,1) in the
            // sample code.
            MLDouble mlburstAVGPeriod = new MLDouble(null, burstAVGPeriod, numOfBursts);
            MLDouble mlburstSIGPeriod = new MLDouble(null, burstSIGPeriod, numOfBursts);
            MLDouble mlburstSIGHeight = new MLDouble(null, burstSIGHeight, numOfBursts);
            MLDouble mlburstWave = new MLDouble(null, waves, (int) dataset.getBurstingCount());
            MLDouble mlburstData = new MLDouble(null, bursts, (int) dataset.getBurstingCount());

            mlWaveStruct.setField("burstheight", mlburstSIGHeight);
            mlWaveStruct.setField("burstperiod", mlburstSIGPeriod);
            mlWaveStruct.setField("averageperiod", mlburstAVGPeriod);
            mlWaveStruct.setField("burstdata", mlburstData);
            mlWaveStruct.setField("burstwave", mlburstWave);
        }
    }

    /**
     * Steps run in a fixed order: metadata, samples, coefficients, channel names, events, optional
     * waves, then parameters, which need the flags set by checkForL2DerivedChannels. An
     * IOException is rethrown as a RuntimeException. Any other Throwable is only logged, so the
     * caller returns normally even though no file may have been written.
     */
    @Override
    public void writeData() {

        LOG.info("Creating Matlab file");

        try {
            // Only the first measured channel decides whether coefficients are written; channels
            // without a calibration leave their row at zero.
            boolean hasCoefficients = ((L2RuskinChannel) dataset.getMeasuredChannel(0)).getCalibration() != null;

            // Tide sampling is treated like averaging here, so both get an averagingperiod field.
            isAveraging = dataset.getSamplingMode().isAverageSampling() || dataset.getSamplingMode().isTideSampling();
            hasWaves = dataset.getSamplingMode().isWaveSampling();

            // Setup basic properties
            String name = String.format("RBR %s %s %s", dataset.getLoggerModel(), dataset.getLoggerFirmware(), dataset.getLoggerSerial());
            mlName = new MLChar("char_array", name);

            // Stored as a 1 x 1 double scaled down by 1000; for example 250 becomes 0.25.
            Double[] dSampleperiod = {(double) dataset.getSamplePeriod() / 1000.0};
            mlSamplePeriod = new MLDouble(null, dSampleperiod, 1);

            String comment = dataset.getComment();
            mlComment = new MLChar("char_array", comment);

            String datasetfilename = dataset.getFilenamePlain();
            mldatasetfilename = new MLChar("char_array", datasetfilename);

            if (isAveraging) {
                //This should be a float, but use double to match other cases
                double[] daveragingperiod = {dataset.getBurstingInterval()};
                mlAveragingPeriod = new MLDouble(null, daveragingperiod, 1);
            }

            mlStartTime = new MLChar("char_array", TimeUtils.formatInstantForISO(dataset.getLoggingStart()));
            // The serial times are MATLAB datenums.
            mlStartTimeserial = M2Jodadateconverter(dataset.getLoggingStart());
            mlEndTime = new MLChar("char_array", TimeUtils.formatInstantForISO(dataset.getLoggingEnd()));
            mlEndTimeserial = M2Jodadateconverter(dataset.getLoggingEnd());

            // Setup & collect samples
            datasize = getNumberOfSamples();
            collectSamples(dataset.getId());

            // Prepare calibration coefficients - each channel gets a row as wide as the
            // largest coefficient count among the measured channels
            if (hasCoefficients) {
                // Every channel gets maxCalibrationSize slots, starting at measChanndx *
                // maxCalibrationSize. Because the MATLAB array has maxCalibrationSize rows, each
                // channel's coefficients form a column. Example: channels with 4 and 6
                // coefficients give an array of 12. Channel 1 starts at slot 6, and channel 0's
                // slots 4 and 5 stay zero.
                int maxCalibrationSize = 0;
                for (int measChanndx = 0; measChanndx < dataset.getMeasuredChannelCount(); measChanndx++) {
                    L2RuskinChannel c = (L2RuskinChannel) dataset.getMeasuredChannel(measChanndx);
                    if (c.getCalibration() != null) {
                        maxCalibrationSize = Math.max(maxCalibrationSize, c.getCalibration().getCoreCoefficients().length);
                    }
                }
                double[] coeffs = new double[maxCalibrationSize * dataset.getMeasuredChannelCount()];

                for (int measChanndx = 0; measChanndx < dataset.getMeasuredChannelCount(); measChanndx++) {
                    L2RuskinChannel c = (L2RuskinChannel) dataset.getMeasuredChannel(measChanndx);

                    // Uncalibrated channels are skipped, leaving their slots at zero.
                    if (c.getCalibration() == null) {
                        continue;
                    }
                    final double[] channelCoeffs = c.getCalibration().getCoreCoefficients();
                    for (int i = 0; i < channelCoeffs.length; i++) {
                        coeffs[(measChanndx * maxCalibrationSize) + i] = channelCoeffs[i];
                    }
                }
                mlcoeffs = new MLDouble(null, coeffs, maxCalibrationSize);
            }

            // Gather channels
            mlChannelNames = new MLCell(null, new int[]{dataset.getEngineeringChannelCount(), 1});
            mlChannelUnits = new MLCell(null, new int[]{dataset.getEngineeringChannelCount(), 1});
            mlRangingMode = new MLCell(null, new int[]{dataset.getMeasuredChannelCount(), 1});
            int offset = dataset.getMeasuredChannelCount();
            for (int n = 0; n < dataset.getMeasuredChannelCount(); n++) {
                MLChar channelname = new MLChar(null, dataset.getMeasuredChannel(n).getName());
                mlChannelNames.set(channelname, n);

                MLChar unit = new MLChar(null, dataset.getMeasuredChannel(n).getUnits());
                mlChannelUnits.set(unit, n);

                MLChar rangingMode = new MLChar(null, ((L2RuskinChannel) dataset.getMeasuredChannel(n)).getRangingMode().getName());
                mlRangingMode.set(rangingMode, n);
            }
            for (int n = 0; n < dataset.getDerivedChannelCount(); n++) {
                MLChar channelname = new MLChar(null, dataset.getDerivedChannel(n).getName());
                mlChannelNames.set(channelname, n + offset);

                MLChar unit = new MLChar(null, dataset.getDerivedChannel(n).getUnits());
                mlChannelUnits.set(unit, n + offset);
            }

            // Setup events
            populateEvents();

            // Create overall Matlab struct
            MLStructure mlStruct = new MLStructure("RBR", new int[]{1, 1});
            mlStruct.setField("name", mlName);
            mlStruct.setField("comment", mlComment);
            mlStruct.setField("datasetfilename", mldatasetfilename);
            mlStruct.setField("sampleperiod", mlSamplePeriod);

            mlStruct.setField("channelnames", mlChannelNames);
            mlStruct.setField("channelunits", mlChannelUnits);
            mlStruct.setField("channelranging", mlRangingMode);

            if (isAveraging) {
                mlStruct.setField("averagingperiod", mlAveragingPeriod);
            }

            mlStruct.setField("starttime", mlStartTime);
            mlStruct.setField("endtime", mlEndTime);
            mlStruct.setField("serialstarttime", mlStartTimeserial);
            mlStruct.setField("serialendtime", mlEndTimeserial);

            if (hasCoefficients) {
                mlStruct.setField("coefficients", mlcoeffs);
            }

            mlStruct.setField("sampletimes", sampleTimes);
            mlStruct.setField("data", mlSamples);
            mlStruct.setField("events", mlEventdetails);

            // Usage text stored as RBR.samplecode; a wave example is appended when waves are
            // present.
            String sampleCode = "Plot the first channel of data:\n" +
                "   plot(RBR.data(:,1))\n" +
                "Plot all channels:\n" +
                "   plot(RBR.data(:,:))\n";

            // Setup up wave data...

            if (hasWaves) {

                // Setup burst meta data
                Double[] dburstInterval = {(double) dataset.getBurstingInterval() / 1000.0};
                MLDouble mlSamplingRate = new MLDouble(null, dburstInterval, 1);
                Double[] dsamplinglength = {(double) dataset.getBurstingCount()};
                MLDouble mlSamplingLength = new MLDouble(null, dsamplinglength, 1);
                Double[] dheight = {(double) dataset.getLoggerHeight()};
                MLDouble mlHeight = new MLDouble(null, dheight, 1);

                // Create the waves sub table
                mlWaveStruct = new MLStructure("WAVES", new int[]{1, 1});
                mlStruct.setField("wavedata", mlWaveStruct);
                mlWaveStruct.setField("burstinterval", mlSamplingRate);            //Burst Interval
                mlWaveStruct.setField("burstsamplinglength", mlSamplingLength);    //Burst sampling length
                mlWaveStruct.setField("height", mlHeight);                         //Height

                // Create wave-burst data
                populateWaveData();

                sampleCode += "Plot first wave burst:\n" +
                    "   plot(RBR.wavedata.burstwave(:,1))\n";
            }

            //Parameters
            checkForL2DerivedChannels();

            float f = dataset.getAtmPressure();
            Double[] datmPressure = new Double[1];
            datmPressure[0] = (double) f;
            MLDouble mldatmPressure = new MLDouble(null, datmPressure, 1);

            // Records which depth equation is configured: the simple one or the seawater one.
            String waterDensityType = dataset.getParameters().getIsSimpleDepthEquation() ? "Simplified" : "Seawater";
            MLChar mlWaterDensityType = new MLChar("char_array", waterDensityType);

            Float waterDensityFloat = dataset.getWaterDensity();
            Double[] waterDensity = new Double[1];
            // Density falls back from the logger value to the saved preference, and to NaN if the
            // preference is also NaN.
            if (waterDensityFloat == null || waterDensityFloat.isNaN()) {
                waterDensityFloat = (float) RBRPreferences.getDensity();
                if (waterDensityFloat == null || waterDensityFloat.isNaN()) {
                    // The data logger hosting this channel does not have a configured
                    // nor saved density value. In this case the default file saving preference
                    // is not set
                    waterDensity[0] = Double.NaN;
                } else {
                    //Use the saved density preference for new datasets
                    waterDensity[0] = (double) waterDensityFloat;
                }
            } else {
                // Use the density from the logger
                waterDensity[0] = (double) waterDensityFloat;
            }
            MLDouble mldwaterDensity = new MLDouble(null, waterDensity, 1);

            float lat = dataset.getLatitude();
            Double[] latitude = new Double[1];
            MLDouble mldlatitude = null;
            latitude[0] = (double) lat;
            mldlatitude = new MLDouble(null, latitude, 1);

            float lon = dataset.getLongitude();
            Double[] longitude = new Double[1];
            MLDouble mldlongitude = null;
            longitude[0] = (double) lon;
            mldlongitude = new MLDouble(null, longitude, 1);
            // Only the first four correction coefficients are copied. A null array from the
            // dataset sets conductivityCoeffs to null, which skips the conductivitycorrcoeffs
            // field.
            Double[] conductivityCoeffs = new Double[4];
            Double[] condCorCoeffs = dataset.getCondCorrCoefficients();
            MLDouble mldcondcorCoeffs = null;
            if (condCorCoeffs == null) {
                conductivityCoeffs = null;
            } else {
                conductivityCoeffs[0] = condCorCoeffs[0];
                conductivityCoeffs[1] = condCorCoeffs[1];
                conductivityCoeffs[2] = condCorCoeffs[2];
                conductivityCoeffs[3] = condCorCoeffs[3];
                mldcondcorCoeffs = new MLDouble(null, conductivityCoeffs, 4);
            }

            // Speed of sound is only used when there is a speed of sound derived channel
            String sos = "n/a";
            for (IRuskinChannel channel : dataset.getDerivedChannels()) {
                if (channel.isSpeedOfSoundChannel()) {
                    sos = dataset.getParameters().getSpeedOfSoundType().getName();
                }
            }
            // Without a speed of sound channel, the preference's method index is stored as text;
            // the field is written only when the speedOfSound flag is set.
            if (sos.equals("n/a")) {
                sos = Integer.toString(RBRPreferences.getSpeedOfSoundCalculationMethodIndex());
            }
            MLChar mlSpeedOfSound = new MLChar("char_array", sos);

            MLChar mlDensityAnomolyUnits = new MLChar("char_array", "kg/m\u00B3");
            MLChar mlCondCorrectedAt25 = new MLChar("char_array", "25\u00B0C");
            MLChar mlOxyguardEquation = new MLChar("char_array", "Weiss");
            String stringUnits = "";
            // Preference indexes 0 to 2 map to unit strings; any other index leaves the units
            // empty.
            int units = RBRPreferences.getOxyguardDissolvedOxygenConcentrationUnitsIndex();
            if (units == 0) {
                stringUnits = "\u00B5mol/L";
            } else if (units == 1) {
                stringUnits = "mg/L";
            } else if (units == 2) {
                stringUnits = "mL/L";
            }
            MLChar mlOxyguardUnits = new MLChar("char_array", stringUnits);
            MLChar mlOptodeEquation = new MLChar("char_array", "Garcia and Gordon");
            stringUnits = "";
            units = RBRPreferences.getOptodeDissolvedOxygenConcentrationUnitsIndex();
            // The optode preference uses its own mapping: 0 is mg/L and 1 is mL/L; other indexes
            // give an empty string.
            if (units == 0) {
                stringUnits = "mg/L";
            } else if (units == 1) {
                stringUnits = "mL/L";
            }
            MLChar mlOptodeUnits = new MLChar("char_array", stringUnits);

            // Fallback values used when a sensor is absent; each is written only under the
            // matching condition below.
            Double[] salinityDouble = {RBRPreferences.getSalinityWhenNoSensor()};
            MLDouble mlSalinity = new MLDouble(null, salinityDouble, 1);
            Double[] pressure = {RBRPreferences.getHydrostaticPressure()};
            MLDouble mlPressure = new MLDouble(null, pressure, 1);
            Double[] temperature = {RBRPreferences.getTemperatureWhenNoSensor()};
            MLDouble mlTemperature = new MLDouble(null, temperature, 1);

            MLStructure mlParamStruct = new MLStructure("PARAMETERS", new int[]{1, 1});
            // Counts the fields added so the struct is attached only when non-empty. latitude and
            // longitude are always allocated above, so that branch always adds two fields and
            // parameters is always attached.
            int paramaterCount = 0;
            if (depth) {
                mlParamStruct.setField("atmpressure", mldatmPressure);
                paramaterCount++;
            }
            if (measuredPressure) {
                mlParamStruct.setField("waterdensitytype", mlWaterDensityType);
                mlParamStruct.setField("waterdensity", mldwaterDensity);
                paramaterCount += 2;
            }
            if (latitude != null && longitude != null) {
                mlParamStruct.setField("latitude", mldlatitude);
                mlParamStruct.setField("longitude", mldlongitude);
                paramaterCount += 2;
            }
            if (conductivityCoeffs != null) {
                mlParamStruct.setField("conductivitycorrcoeffs", mldcondcorCoeffs);
                paramaterCount += 1;
            }
            if (speedOfSound) {
                mlParamStruct.setField("speedofsound", mlSpeedOfSound);
                paramaterCount += 1;
            }
            if (density) {
                mlParamStruct.setField("denistyanomalyunits", mlDensityAnomolyUnits);
                paramaterCount += 1;
            }
            if (conductivity) {
                mlParamStruct.setField("conductivitycorrectedat", mlCondCorrectedAt25);
                paramaterCount += 1;
            }
            if (dOOxyguardConcentration) {
                mlParamStruct.setField("oxydoconcentrationequation", mlOxyguardEquation);
                mlParamStruct.setField("oxydoconcentrationunits", mlOxyguardUnits);
                paramaterCount += 2;
            }
            if (dOOptodeConcentration) {
                mlParamStruct.setField("optdoconcentrationequation", mlOptodeEquation);
                mlParamStruct.setField("optdoconcentrationunits", mlOptodeUnits);
                paramaterCount += 2;
            }
            // Concentration or density values computed without a measured conductivity sensor
            // record the fallback salinity.
            if ((dOOxyguard || dOOxyguardConcentration || dOOptodeConcentration || density) && (!measuredConductivity)) {
                mlParamStruct.setField("nocondsensorsalinity", mlSalinity);
                paramaterCount += 1;
            }
            // Salinity or specific conductivity without a measured pressure sensor record the
            // fallback pressure.
            if ((salinity || conductivity) && (!measuredPressure)) {
                mlParamStruct.setField("nopressuresensorpressure", mlPressure);
                paramaterCount += 1;
            }
            // Dissolved oxygen concentration without a temperature channel records the fallback
            // temperature.
            if ((dOOxyguard || dOOxyguardConcentration || dOOptodeConcentration) && (!measuredTemperature)) {
                mlParamStruct.setField("nothermistortemperature", mlTemperature);
                paramaterCount += 1;
            }
            if (paramaterCount > 0) {
                mlStruct.setField("parameters", mlParamStruct);
            }

            MLChar mlSampleCode = new MLChar("char_array", sampleCode);
            mlStruct.setField("samplecode", mlSampleCode);

            // Write out the mat file
            List<MLArray> list = new ArrayList<MLArray>();

            list.add(mlStruct);

            // The MatFileWriter constructor writes the list to filename.
            new MatFileWriter(filename, list);

            LOG.info("Done");

        } catch (IOException e) {
            // Wrapping keeps the failure visible to callers, unlike the Throwable branch below,
            // which only logs.
            LOG.error(e.getMessage(), e);
            throw new RuntimeException(e);
        } catch (Throwable e) {
            LOG.error(e.getMessage(), e);
        }


    }
}
