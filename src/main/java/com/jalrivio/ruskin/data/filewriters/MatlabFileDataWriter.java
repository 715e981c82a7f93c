/*
 * Exports one dataset to a MATLAB MAT-file holding a single 1x1 struct named RBR. writeData builds
 * every field from the inherited dataset: logger metadata, a samples-by-channels data matrix,
 * per-sample time strings, calibration coefficients, channel names and units, events and, when
 * present, wave burst data. The flag fields are filled by checkForChannelTypes, which writeData
 * calls before it builds the PARAMETERS sub-struct, because those flags decide which parameter
 * fields are written. The finished struct is written to the inherited filename through
 * MatFileWriter.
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
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.twr.Burst;
import com.jalrivio.ruskin.data.twr.IBurst;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MatlabFileDataWriter extends AbstractRBRFileDataWriter {
    private final static Logger LOG = Logger.getLogger(MatlabFileDataWriter.class);

    private final static String CHAR_ARRAY = "char_array";

    /**
     * Channel-type flags, raised by checkForChannelTypes from derived and measured channel type
     * keys and read only by the PARAMETERS block of writeData.
     */
    private boolean depth = false;
    private boolean conductivity = false;
    private boolean salinity = false;
    private boolean dOOxyguard = false;
    private boolean dOOxyguardConcentration = false;
    private boolean dOOptodeStaturation = false;
    private boolean density = false;
    /**
     * Holds the type key of the last speed-of-sound derived channel seen, or null; writeData only
     * tests it for null.
     */
    private String speedOfSound = null;
    private boolean measuredTemperature = false;
    private boolean measuredPressure = false;
    private boolean measuredConductivity = false;

    public MatlabFileDataWriter(String filename, IDataset dataset) throws IOException
    {
        super(filename, dataset);
    }

    /**
     * With no derived channels every flag is cleared, including the measured ones, without looking
     * at the measured channels. Otherwise both scans run, and they only ever raise flags, never
     * clear them.
     */
    private void checkForChannelTypes()
    {
        Integer numOfDerivedChannels = dataset.getDerivedChannelCount();
        Integer numOfMeasuredChannels = dataset.getMeasuredChannelCount();
        if(numOfDerivedChannels==0)
        {
            depth = false;
            conductivity = false;
            salinity = false;
            dOOxyguard = false;
            dOOxyguardConcentration = false;
            dOOptodeStaturation = false;
            density = false;
            speedOfSound = null;
            measuredTemperature = false;
            measuredConductivity = false;
            measuredPressure = false;
        }
        else
        {
            checkForDerivedChannels(numOfDerivedChannels);
            checkForMeasuredChannels(numOfMeasuredChannels);
        }

    }

    /**
     * Each key is compared through an else-if chain, so it raises at most one flag. Keys matching
     * none of the listed types are only logged.
     */
    private void checkForDerivedChannels(Integer numOfDerivedChannels)
    {
        LOG.info("DerivedChannels.....");
        for(int i =0;i < numOfDerivedChannels;i++)
        {
            IRuskinChannel channel = dataset.getDerivedChannel(i);
            String key = channel.getTypeKey();
            if(key.equals(ChannelKeyEnum.DEPTH.getKey()))
            {
                depth = true;
            }
            else if(key.equals(ChannelKeyEnum.SALINITY.getKey()))
            {
                salinity = true;
            }
            else if(key.equals(ChannelKeyEnum.SPECIFIC_CONDUCTIVITY.getKey()))
            {
                conductivity = true;
            }
            else if(key.equals(ChannelKeyEnum.DISOLVED_O2_OPTODE_CON_DERIVED.getKey()))
            {
                dOOxyguardConcentration = true;
            }
            else if(key.equals(ChannelKeyEnum.DISOLVED_O2_OPTODE_SAT_DERIVED.getKey()))
            {
                dOOptodeStaturation = true;
            }
            else if(key.equals(ChannelKeyEnum.DENSITY_ANOMOLY.getKey()))
            {
                density = true;
            }
            else if(key.equals(ChannelKeyEnum.SPEED_OF_SOUND_DELGROSSO.getKey())||
                    key.equals(ChannelKeyEnum.SPEED_OF_SOUND_UNESCO.getKey())||
                    key.equals(ChannelKeyEnum.SPEED_OF_SOUND_WILSON.getKey()))
            {
                // With several speed-of-sound channels, the key of the last one in derived-channel
                // order is kept.
                speedOfSound = key;
            }
            LOG.info("Key is " + key);
        }
    }

    /**
     * Raises flags for temperature, pressure and conductivity sensors. Either the electrode or the
     * inductive conductivity key sets the same flag.
     */
    private void checkForMeasuredChannels(Integer numOfMeasuredChannels)
    {
        LOG.info("MeasuredChannels.....");
        for(int j =0;j < numOfMeasuredChannels;j++)
        {
            IRuskinChannel channel = dataset.getMeasuredChannel(j);
            String key = channel.getTypeKey();
            if(key.equals(ChannelKeyEnum.TEMPERATURE.getKey()))
            {
                measuredTemperature = true;
            }
            else if(key.equals(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey())||
                    key.equals(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey()))
            {
                measuredConductivity = true;
            }
            else if(key.equals(ChannelKeyEnum.PRESSURE.getKey()))
            {
                measuredPressure = true;
            }
            LOG.info("Key is " + key);
        }

    }

    /**
     * A MATLAB serial date number (datenum, days since year 0; 1970-01-01 is 719529), in UTC as the
     * time strings beside it.
     */
    static MLDouble M2Jodadateconverter(long date)
    {
        // Milliseconds are divided by the 86400000 ms in a day and added to the epoch offset. For
        // example, 0 gives 719529, and 129600000 (one and a half days) gives 719530.5. The result
        // is a 1x1 unnamed double.
        return new MLDouble(null, new double[]{719529 + date / 86400000.0}, 1);
    }

    /**
     * Builds each MATLAB value in turn, assembles the RBR struct, adds the optional wavedata and
     * parameters fields, and writes the file last. Nothing is written if an earlier step throws.
     */
    @Override
    public void writeData()
    {

        //Create the RBR structure to be saved into a MAT-file
        LOG.info("Creating Matlab file");

        //name
        final String name = String.format("RBR %s %s %s", dataset.getLoggerModel(), dataset.getLoggerFirmware(), dataset.getLoggerSerial());
        final MLChar mlName = new MLChar(CHAR_ARRAY, name);

        //sample period in seconds
        final double[] dSampleperiod = new double[]{dataset.getSamplePeriod() / 1000d};
        final MLDouble mlSamplePeriod = new MLDouble(null, dSampleperiod, 1);

        //comment
        final String comment = dataset.getComment();
        final MLChar mlComment = new MLChar(CHAR_ARRAY, comment);

        //datasetfilename
        final String datasetfilename = dataset.getFilenamePlain();
        final MLChar mldatasetfilename = new MLChar(CHAR_ARRAY, datasetfilename);

        //averaging
        final String isAveraging = "NONE".equalsIgnoreCase(dataset.getAveraging()) ? "False" : "True";
        final MLChar mlAveraging = new MLChar(CHAR_ARRAY, isAveraging);
        // The averaging period stays NaN when there is no averaging.
        Double[] daveragingperiod = new Double[]{Double.NaN};
        if ("true".equalsIgnoreCase(isAveraging)) {
            String period = dataset.getAveraging();
            // Drops the last eight characters and parses the rest as a double. For example, a
            // 10-character string keeps its first 2 characters. A shorter string or a non-numeric
            // remainder throws, and writeData stops.
            period = period.substring(0, period.length() - 8);
            daveragingperiod = new Double[]{Double.parseDouble(period)};
        }
        final MLDouble mlAveragingPeriod = new MLDouble(null, daveragingperiod, 1);

        //profilling
        final MLChar mlProfiling = new MLChar(CHAR_ARRAY, dataset.isProfiling() ? "True" : "False");

        //thresholding
        final String thresholding = dataset.getLoggerStart();
        final MLChar mlThresholding = new MLChar(CHAR_ARRAY, thresholding);

        //start time
        final MLChar mlStartTime = new MLChar(CHAR_ARRAY, TimeUtils.formatInstantForMatlab(false, dataset.getLoggingStart()));
        final MLDouble mlStartTimeserial = M2Jodadateconverter(dataset.getLoggingStart());

        //end time
        final MLChar mlEndTime = new MLChar(CHAR_ARRAY, TimeUtils.formatInstantForMatlab(false, dataset.getLoggingEnd()));
        final MLDouble mlEndTimeserial = M2Jodadateconverter(dataset.getLoggingEnd());

        //retrieve the data for all engineering channels
        final double[] rawdata = new double[dataset.getEngineeringChannelCount() * dataset.getNSamples()];

        for (int channdx = 0; channdx < dataset.getEngineeringChannelCount(); channdx++) {

            IRuskinChannel channel = dataset.getEngineeringChannel(channdx);

            for (int samplendx = 0; samplendx < dataset.getNSamples(); samplendx++) {

                int rawdatandx = samplendx + (channdx * dataset.getNSamples());

                // Add a NaN where the channel has fewer samples than the dataset
                if (channel.getItemCount() <= samplendx) {
                    rawdata[rawdatandx] = Double.NaN;
                } else {
                    Number value = channel.getY(samplendx);
                    rawdata[rawdatandx] = value == null ? Double.NaN : value.doubleValue();
                }
            }
        }

        //retrieve the sample timestamps
        final int sampleSize = dataset.getNSamples();
        // An N-by-1 cell of time strings, one per data row.
        MLCell sampleTimes = new MLCell(null, new int[]{sampleSize, 1});

        // All row times come from channel 0's X values. This needs at least one engineering
        // channel, and channel 0 must supply N X values.
        IRuskinChannel channel0 = dataset.getEngineeringChannel(0);

        for (int samplendx = 0; samplendx < sampleSize; samplendx++) {

            final long dateTime = channel0.getX(samplendx).longValue();
            MLChar time = new MLChar(null, com.jalrivio.ruskin.common.TimeUtils.formatInstantForMatlab(true, dateTime));
            sampleTimes.set(time, samplendx);

        }

        //save into the structure
        final MLDouble mlSamples = new MLDouble(null, rawdata, dataset.getNSamples());

        // Get the coefficients for all channels
        double[] coeffs = new double[4 * dataset.getMeasuredChannelCount()];

        for (int measChanndx = 0; measChanndx < dataset.getMeasuredChannelCount(); measChanndx++) {
            // The cast throws ClassCastException if a measured channel is not a MeasuredChannel.
            MeasuredChannel c = (MeasuredChannel)dataset.getMeasuredChannel(measChanndx);
            double[] channelCoeffs = c.getCalibration().getCoefficients();

            // Only the first four coefficients are copied. A calibration with fewer than four
            // throws ArrayIndexOutOfBoundsException.
            for (int i=0; i<4; i++)
                coeffs[measChanndx*4+i] = channelCoeffs[i];
        }

        // For ease of use in MATLAB right away, transpose so that each column has the
        // coefficients for a single channel, i.e. M(:,1) are the coefficients for measured channel 1, etc.
        final MLDouble mlcoeffs = new MLDouble(null, coeffs, 4);

        //retrieve also channel names
        MLCell mlChannelNames = new MLCell(null, new int[]{dataset.getEngineeringChannelCount(), 1});
        MLCell mlChannelUnits = new MLCell(null,new int[]{dataset.getEngineeringChannelCount(), 1});
        for(int n = 0; n < dataset.getEngineeringChannelCount(); n++)
        {
            MLChar channelname = new MLChar(null, dataset.getEngineeringChannel(n).getName());
            mlChannelNames.set(channelname, n);

            MLChar unit = new MLChar(null,dataset.getEngineeringChannel(n).getUnits());
            mlChannelUnits.set(unit,n);
        }

        //Insert the timestamps
        List<RuskinEvent> eventlist = dataset.getTimestamps();
        // An events-by-3 cell filled column by column. For event i, the timestamp text goes to
        // cell i, the formatted time to i+n, and the sample index to i+2n. With n=5, event 2 fills
        // cells 2, 7 and 12. An empty list yields a 0-by-3 cell.
        MLCell mlEventdetails = new MLCell(null,new int[]{eventlist.size(),3});

        if(!eventlist.isEmpty())
        {
            for(int i=0; i<eventlist.size(); i++)
            {
                MLChar details = new MLChar(null,eventlist.get(i).getTimeStamp().toString());
                mlEventdetails.set(details,i);
                long time = eventlist.get(i).getTime();
                details = new MLChar(null,com.jalrivio.ruskin.common.TimeUtils.formatInstantForMatlab(true, time));
                mlEventdetails.set(details,i+eventlist.size());
                double[] index = {eventlist.get(i).getSampleIndex()};
                MLDouble eventIndex = new MLDouble(null,index,1);
                mlEventdetails.set(eventIndex,(i+eventlist.size())+eventlist.size());
            }
        }


        // The top-level variable seen in MATLAB. The parameters, wavedata and samplecode fields
        // are added further down.
        MLStructure mlStruct = new MLStructure("RBR", new int[]{1, 1});
        mlStruct.setField("name", mlName);
        mlStruct.setField("comment", mlComment);
        mlStruct.setField("datasetfilename", mldatasetfilename);
        mlStruct.setField("sampleperiod", mlSamplePeriod);
        mlStruct.setField("channelnames", mlChannelNames);
        mlStruct.setField("channelunits", mlChannelUnits);
        mlStruct.setField("isaveraging", mlAveraging);
        mlStruct.setField("averagingperiod", mlAveragingPeriod);
        mlStruct.setField("is6Hzprofiling", mlProfiling);
        mlStruct.setField("thresholding", mlThresholding);
        mlStruct.setField("starttime", mlStartTime);
        mlStruct.setField("endtime", mlEndTime);
        mlStruct.setField("serialstarttime", mlStartTimeserial);
        mlStruct.setField("serialendtime", mlEndTimeserial);
        mlStruct.setField("coefficients", mlcoeffs);
        mlStruct.setField("sampletimes", sampleTimes);
        mlStruct.setField("data", mlSamples);
        mlStruct.setField("events", mlEventdetails);

        //sample code
        String sampleCode = "Plot the first channel of data:\n" +
                        "   plot(RBR.data(:,1))\n" +
                        "Plot all channels:\n" +
                        "   plot(RBR.data(:,:))\n";

        //Check to see if the file contained wave data
        if(dataset.hasWaveData())
        {

            // The burst sample rate, burst length and logger height are each stored as 1x1
            // doubles.
            final Double[] dsamplingrate = new Double[]{(double)dataset.getWaveBurstSampleRate()};
            final MLDouble mlSamplingRate = new MLDouble(null, dsamplingrate, 1);

            //burst sample length
            final Double[] dsamplinglength = new Double[]{(double)dataset.getWaveBurstSampleLength()};
            final MLDouble mlSamplingLength = new MLDouble(null, dsamplinglength, 1);

            //logger height
            final Double[] dheight = new Double[]{(double)dataset.getLoggerHeight()};
            final MLDouble mlHeight = new MLDouble(null, dheight, 1);

            //create the MAT structure for wave data
            MLStructure mlWaveStruct = new MLStructure("WAVES", new int[]{1, 1});
            // The WAVES struct is attached to RBR as wavedata before its fields are set.
            mlStruct.setField("wavedata",mlWaveStruct);
            mlWaveStruct.setField("burstsamplingrate",mlSamplingRate);
            mlWaveStruct.setField("burstsamplinglength", mlSamplingLength);
            mlWaveStruct.setField("height", mlHeight);

            // Burst arrays are built only when bursts exist, so wavedata then holds just the rate,
            // length and height.
            if(dataset.getBursts().size()>0)
            {


                //Collect data from each burst and save in arrays

                List<IBurst> burstList = dataset.getBursts();
                double [] burstAVGPeriod = new double[burstList.size()];
                double [] burstSIGPeriod = new double[burstList.size()];
                double [] burstSIGHeight = new double[burstList.size()];
                // One slot per sample per burst. The product is computed as a long and then cast
                // to int.
                double [] burstWave = new double[(int)(burstList.size() * dataset.getWaveBurstSampleLength())];
                double [] burstData = new double[(int)(burstList.size() * dataset.getWaveBurstSampleLength())];

                for(int burstcount = 0; burstcount < burstList.size(); burstcount++)
                {
                    burstAVGPeriod[burstcount] = burstList.get(burstcount).getAvgPeriod();
                    burstSIGPeriod[burstcount] = burstList.get(burstcount).getSigPeriod();
                    burstSIGHeight[burstcount] = burstList.get(burstcount).getSigHeight();

                    // Both casts throw ClassCastException for a burst that is not a Burst.
                    double[] tempStorage = ((Burst) burstList.get(burstcount)).getWave();
                    double[][] tempData = ((Burst)burstList.get(burstcount)).getData();


                    if(tempStorage != null && tempData != null)
                    {
                        // Copies no more than the configured burst length or either array's
                        // length. Slots left uncopied keep Java's default 0.0.
                        long sampleCount = Math.min(dataset.getWaveBurstSampleLength(), Math.min(tempStorage.length, tempData.length));

                        for (int waveCount = 0; waveCount < sampleCount; waveCount++)
                        {
                            // Each burst fills its own column of length L. For example, with
                            // L=1024, burst 2 sample 5 goes to index 2053.
                            int index = (int)((waveCount) + (burstcount * dataset.getWaveBurstSampleLength()));
                            burstWave[index] = tempStorage[waveCount];
                            // Takes the value at index 1 of each data row.
                            burstData[index] = tempData[waveCount][1];
                        }
                    }
                    // The burst has no wave or data samples
                    else
                    {
                        // That burst's column stays all zeros.
                        LOG.error("No wave data for burst "+burstcount);
                    }


                }

                // A row count equal to the burst count makes each per-burst value a column vector.
                MLDouble mlburstAVGPeriod = new MLDouble(null, burstAVGPeriod,burstList.size());
                MLDouble mlburstSIGPeriod = new MLDouble(null, burstSIGPeriod,burstList.size());
                MLDouble mlburstSIGHeight = new MLDouble(null, burstSIGHeight,burstList.size());
                // L rows give an L-by-burst-count matrix, one column per burst, which is the
                // layout the sample code plots.
                MLDouble mlburstWave = new MLDouble(null, burstWave,(int) dataset.getWaveBurstSampleLength());
                MLDouble mlburstData = new MLDouble(null, burstData,(int)dataset.getWaveBurstSampleLength());

                mlWaveStruct.setField("burstheight",mlburstSIGHeight);
                mlWaveStruct.setField("burstperiod",mlburstSIGPeriod);
                mlWaveStruct.setField("averageperiod", mlburstAVGPeriod);
                mlWaveStruct.setField("burstdata", mlburstData);
                mlWaveStruct.setField("burstwave", mlburstWave);
            }

            sampleCode += "Plot first wave burst:\n" +
                    "   plot(RBR.wavedata.burstwave(:,1))\n";
        }

        // Must run before the PARAMETERS block below, which reads the flags this sets.
        checkForChannelTypes();

        //atmPressure
        Float f = dataset.getAtmPressure();
        Double[] datmPressure = new Double[1];
        // The dataset's atmospheric pressure is used whenever it is non-null, even if it is NaN.
        // Otherwise the preference value is narrowed to float, and NaN is kept as NaN.
        if (f == null) {
            Float atmPress = (float) RBRPreferences.getAtmosphericPressure();
            if (atmPress == null || atmPress.isNaN()) {
                datmPressure[0] = Double.NaN;
            } else {
                datmPressure[0] = (double) atmPress;
            }
        } else {
            datmPressure[0] = (double) f;
        }

        final MLDouble mldatmPressure = new MLDouble(null, datmPressure, 1);
        // The label follows the dataset's depth-calculation choice.
        String waterDensityType = dataset.isSimplifiedDepthCalculation() ?  "Simplified" : "Seawater";
        final MLChar mlWaterDensityType = new MLChar(CHAR_ARRAY, waterDensityType);
        Float waterDensityFloat = dataset.getWaterDensity();
        Double[] waterDensity = new Double[1];
        // Unlike atmospheric pressure, a NaN dataset density also falls back to the preference
        // value.
        if (waterDensityFloat == null || waterDensityFloat.isNaN()) {
            waterDensityFloat = (float) RBRPreferences.getDensity();
            if (waterDensityFloat == null || waterDensityFloat.isNaN()) {
                waterDensity[0] = Double.NaN;
            } else {
                waterDensity[0] = (double) waterDensityFloat;
            }
        } else {
            waterDensity[0] = (double) waterDensityFloat;
        }

        final MLDouble mldwaterDensity = new MLDouble(null, waterDensity, 1);
        Float lat = dataset.getLatitude();
        // A missing coordinate leaves a null value. Both coordinates are written only when both
        // exist.
        final MLDouble mldlatitude = lat == null ? null : new MLDouble(null, new Double[]{(double) lat}, 1);

        Float lon = dataset.getLongitude();
        final MLDouble mldlongitude = lon == null ? null : new MLDouble(null, new Double[]{(double) lon}, 1);

        Double[] conductivityCoeffs = new Double[4];
        Double[] condCorCoeffs = dataset.getCondCorrCoefficients();
        MLDouble mldcondcorCoeffs = null;
        // A null coefficient array leaves both conductivityCoeffs and the MATLAB value null, which
        // skips the conductivitycorrcoeffs field further down.
        if (condCorCoeffs == null) {
            conductivityCoeffs = null;
        } else {
            // Copies the first four entries into a 4x1 column. Fewer than four entries throws.
            conductivityCoeffs[0] = condCorCoeffs[0];
            conductivityCoeffs[1] = condCorCoeffs[1];
            conductivityCoeffs[2] = condCorCoeffs[2];
            conductivityCoeffs[3] = condCorCoeffs[3];
            mldcondcorCoeffs = new MLDouble(null, conductivityCoeffs, 4);
        }

        //speed of sound
        String sos = "n/a";
        IRuskinChannel channel;
        // Translates the type key of the last matching speed-of-sound derived channel into a
        // readable method name.
        for(int i =0;i < dataset.getDerivedChannelCount();i++)
        {
            channel = dataset.getDerivedChannel(i);
            String key = channel.getTypeKey();
            if(key.equals(ChannelKeyEnum.SPEED_OF_SOUND_UNESCO.getKey()))
            {
                sos = "UNESCO";
            }
            else if(key.equals(ChannelKeyEnum.SPEED_OF_SOUND_DELGROSSO.getKey()))
            {
                sos = "Del Grosso";
            }
            else if(key.equals(ChannelKeyEnum.SPEED_OF_SOUND_WILSON.getKey()))
            {
                sos = "Wilson";
            }

        }
        if (sos.equals("n/a"))
        {
            // With no such channel, the preference index is stored as decimal text, so index 2
            // becomes "2".
            sos = Integer.toString(RBRPreferences.getSpeedOfSoundCalculationMethodIndex());
        }
        final MLChar mlSpeedOfSound = new MLChar(CHAR_ARRAY, sos);

        final MLChar mlDensityAnomolyUnits = new MLChar(CHAR_ARRAY, "kg/m\u00b3");
        final MLChar mlCondCorrectedAt25 = new MLChar(CHAR_ARRAY, "25\u00b0C");
        final MLChar mlOxyguardEquation = new MLChar(CHAR_ARRAY, "Weiss");
        String stringUnits = "";
        // Index 0, 1 or 2 selects a units label. Any other index leaves an empty string.
        Integer units = RBRPreferences.getOxyguardDissolvedOxygenConcentrationUnitsIndex();
        if (units == 0) {
            stringUnits = "\u00b5mol/L";
        } else if (units == 1) {
            stringUnits = "mg/L";
        } else if (units == 2) {
            stringUnits = "mL/L";
        }
        final MLChar mlOxyguardUnits = new MLChar(CHAR_ARRAY, stringUnits);
        final MLChar mlOptodeEquation = new MLChar(CHAR_ARRAY, "Garcia and Gordon");
        stringUnits = "";
        // The optode concentration units are chosen by index 0 or 1. Other indices leave an empty
        // string.
        units = RBRPreferences.getOptodeDissolvedOxygenConcentrationUnitsIndex();
        if (units == 0) {
            stringUnits = "mg/L";
        } else if (units == 1) {
            stringUnits = "mL/L";
        }
        final MLChar mlOptodeUnits = new MLChar(CHAR_ARRAY, stringUnits);
        // These preference values are written only when the matching sensor is absent.
        final Double[] salinityDouble = {RBRPreferences.getSalinityWhenNoSensor()};
        final MLDouble mlSalinity = new MLDouble(null, salinityDouble, 1);
        final Double[] pressure = {RBRPreferences.getHydrostaticPressure()};
        final MLDouble mlPressure = new MLDouble(null, pressure, 1);
        final Double[] temperature = {RBRPreferences.getTemperatureWhenNoSensor()};
        final MLDouble mlTemperature = new MLDouble(null, temperature, 1);


        // count records how many fields were added. Each field is written only when its gating
        // flag or value shows it applies.
        MLStructure mlParamStruct = new MLStructure("PARAMETERS", new int[]{1, 1});
        int count= 0;
        // Atmospheric pressure is written only when a derived depth channel exists.
        if (depth) {
            mlParamStruct.setField("atmpressure", mldatmPressure);
            count++;
        }
        // Water density settings are written only when a measured pressure channel exists.
        if (measuredPressure)
        {
            mlParamStruct.setField("waterdensitytype", mlWaterDensityType);
            mlParamStruct.setField("waterdensity", mldwaterDensity);
            count+=2;
        }
        if (lat != null && lon != null)
        {
            mlParamStruct.setField("latitude", mldlatitude );
            mlParamStruct.setField("longitude", mldlongitude);
            count+=2;
        }
        if (conductivityCoeffs != null)
        {
            mlParamStruct.setField("conductivitycorrcoeffs", mldcondcorCoeffs);
            count++;
        }
        if (speedOfSound != null)
        {
            mlParamStruct.setField("speedofsound", mlSpeedOfSound);
            count++;
        }
        if (density)
        {
            mlParamStruct.setField("denistyanomalyunits", mlDensityAnomolyUnits);
            count++;
        }
        if (conductivity)
        {
            mlParamStruct.setField("conductivitycorrectedat", mlCondCorrectedAt25);
            count++;
        }
        if (dOOxyguardConcentration)
        {
            mlParamStruct.setField("oxydoconcentrationequation", mlOxyguardEquation);
            mlParamStruct.setField("oxydoconcentrationunits", mlOxyguardUnits);
            count += 2;
        }
        if (dOOptodeStaturation) {
            mlParamStruct.setField("optdoconcentrationequation", mlOptodeEquation);
            mlParamStruct.setField("optdoconcentrationunits", mlOptodeUnits);
            count += 2;
        }
        // Fallback salinity is written for derived oxygen or density channels only when no
        // conductivity sensor was measured.
        if ((dOOxyguard || dOOxyguardConcentration || dOOptodeStaturation || density) && !measuredConductivity)
        {
            mlParamStruct.setField("nocondsensorsalinity", mlSalinity);
            count++;
        }
        // Fallback pressure is written for derived salinity or specific-conductivity channels only
        // when no pressure sensor was measured.
        if((salinity || conductivity)&& !measuredPressure)
        {
            mlParamStruct.setField("nopressuresensorpressure", mlPressure);
            count++;
        }
        // Fallback temperature is written for derived oxygen channels only when no temperature
        // sensor was measured.
        if((dOOxyguard || dOOxyguardConcentration || dOOptodeStaturation) && !measuredTemperature)
        {
            mlParamStruct.setField("nothermistortemperature", mlTemperature);
            count++;
        }

        // Keeps RBR free of an empty parameters field.
        if (count > 0) {
            mlStruct.setField("parameters", mlParamStruct);
        }

        //Sample code
        MLChar mlSampleCode = new MLChar(CHAR_ARRAY, sampleCode);
        // Added after the wave branch, so the wave plot hint is included when wave data exists.
        mlStruct.setField("samplecode", mlSampleCode);

        ArrayList<MLArray> list = new ArrayList<>();
        list.add(mlStruct);
        // A write failure is logged and rethrown unchecked, so callers see that writeData failed.
        try {
            // Constructing the writer writes the list to the file.
            new MatFileWriter(filename, list);
            LOG.info("Done");
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }
}
