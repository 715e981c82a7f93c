/*
 * Finds conductivity calibration regions in a dataset and stores the reference data used for
 * temperature compensation. run first prepares the factory calibration tables, and then initialize
 * does the rest. When the dataset has no CAL regions yet, every sample is loaded into scans, a
 * RegionDetector is built over them, and a resistor-loop region plus, for conductivity calibration
 * files, 15C and 25C bath regions are added for the channel. Unless the file is a linearity test,
 * the most recent temperature calibration is then used to store raw conductivity and bath
 * temperature under their sources and to mark its stable intervals as regions. Every step shares
 * the dataset, its reader and channelIndex.
 */
package com.jalrivio.ruskin.data.factory.calibration.conductivity;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.AbstractFileDataReader;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.tcal.L2DatabaseManager;
import com.jalrivio.ruskin.data.logger2.tcal.TcalCalibration;
import com.jalrivio.ruskin.data.logger2.tcal.TcalImmersion;
import com.jalrivio.ruskin.data.logger2.tcal.TcalMarker;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CalibrationRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.pcal.CalibrationSource;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PopulateCalibrationTables implements Runnable {
    private final RSKDataset dataset;
    private final RSKDBReader dataReader;
    private final int channelIndex;
    /**
     * Used only to fire the progress event when temperature-compensation data starts being added;
     * database writes go through dataReader instead.
     */
    protected AbstractFileDataReader progressBar;
    /**
     * Turned into a plateau length in samples in generateCalibrationRegions, for example 20
     * seconds at a 1000 ms sample period gives 20 samples.
     */
    protected int secondsToAverage = 20;

    /**
     * Filled together with scans, so each entry is the channel's raw value for the scan at the
     * same index.
     */
    private double[] voltageRatios;
    private Sample[] scans;
    
    public PopulateCalibrationTables(RSKDataset dataset, int channelIndex, AbstractFileDataReader reader) {
        this.dataset = dataset;
        // Taken from the dataset rather than from the reader argument, so sources, reference data
        // and regions are written through the dataset's own reader.
        this.dataReader = dataset.getDataReader();
        this.channelIndex = channelIndex;

        this.progressBar = reader;
    }

    /**
     * Each channel point becomes one ReferenceData, with X truncated to a long timestamp and Y as
     * its single value, and the whole list is written under the source id in one call.
     */
    private void addCalibrationData(L2RuskinChannel channel, int id) {
        List<ReferenceData> referenceData = new ArrayList<>();
        for (int i = 0; i < channel.getItemCount(); i++) {
            ReferenceData point = new ReferenceData(channel.getX(i).longValue());
            point.addValue(channel.getY(i).doubleValue());
            referenceData.add(point);
        }
        dataReader.addCalibrationData(referenceData, id);
    }

    /**
     * The source is stored under the lowercase enum name and only added when doesSourceExist finds
     * no positive id, so repeated runs do not insert it twice.
     */
    private void addCalibrationSource(CalibrationSource source) {
        if (!doesSourceExist(source)) {
            dataReader.addCalibrationSource(source.name().toLowerCase(Locale.ROOT), channelIndex);
        }
    }

    /**
     * Reads the logger's raw data for this channel, passing channelIndex plus one, over the
     * immersion interval and stores it under DUT_TCOMP_COND. Returns false, writing nothing, when
     * no data comes back or the source cannot be added.
     */
    private boolean addTcompConductivityData(TcalCalibration calibration) {
        TcalImmersion immersion = calibration.getImmersion();
        
        L2DatabaseManager manager = new L2DatabaseManager();
        L2RuskinChannel rawChannel = manager.retrieveChannelData(dataset.getLoggerSerial(), channelIndex + 1, immersion.getStartTime(), immersion.getEndTime());
        if (rawChannel == null || rawChannel.getItemCount() == 0) {
            return false;
        }

        int dutPresSourceID = dataReader.addCalibrationSource(CalibrationSource.DUT_TCOMP_COND.name().toLowerCase(Locale.ROOT), channelIndex);
        // A return of -1 from addCalibrationSource is treated as failure.
        if (dutPresSourceID == -1) {
            return false;
        }

        addCalibrationData(rawChannel, dutPresSourceID);

        return true;
    }

    /**
     * Returns true at once when a TCAL_TEMP source already exists. Conductivity is added before
     * temperature and skipped if its source exists, so if the temperature step fails after
     * conductivity was stored, a later run adds only the temperature.
     */
    private boolean addTcompData() {
        if (doesSourceExist(CalibrationSource.TCAL_TEMP)) {
            return true;
        }
        progressBar.fireIOProgress(IOProgressEventType.PCAL_ADDING_TCAL_DATA);
        TcalCalibration calibration = getMostRecentTemperatureCalibration();
        if (calibration == null) {
            return false;
        }
        TcalImmersion immersion = calibration.getImmersion();
        // Going on needs an immersion and at least one marker.
        if (immersion == null || calibration.getMarkers() == null || calibration.getMarkers().isEmpty()) {
            return false;
        }

        if (!doesSourceExist(CalibrationSource.DUT_TCOMP_COND) && !addTcompConductivityData(calibration)) {
            return false;
        }
        if (!addTcompTemperatureData(calibration)) {
            return false;
        }

        // Runs only after both sources are stored; each marker's interval becomes a new TCALSTABLE
        // region with id -1.
        for (TcalMarker marker : calibration.getMarkers()) {
            Region r = new Region(-1, marker.getStartTime(), marker.getEndTime(), "TCal Stable");
            r.setRegionType(RegionType.TCALSTABLE);
            dataset.addRegion(r);
        }

        return true;
    }

    /**
     * Bath temperature comes from channel 0 of the bath data named by the immersion, and its
     * source is keyed by that bath channel's own index rather than channelIndex.
     */
    private boolean addTcompTemperatureData(TcalCalibration calibration) {
        TcalImmersion immersion = calibration.getImmersion();
        
        L2DatabaseManager manager = new L2DatabaseManager();
        L2RuskinChannel temperatureChannel = manager.retrieveBathData(immersion.getStartTime(), immersion.getEndTime(), immersion.getBathName()).getChannel(0);
        if (temperatureChannel == null || temperatureChannel.getItemCount() == 0) {
            return false;
        }

        int dutTempsourceID = dataReader.addCalibrationSource(CalibrationSource.TCAL_TEMP.name().toLowerCase(Locale.ROOT), temperatureChannel.getIndex());
        if (dutTempsourceID == -1) {
            return false;
        }

        addCalibrationData(temperatureChannel, dutTempsourceID);

        return true;
    }

    /**
     * Builds a region with id -1 on the conductivity channel's index, with the plateau size used
     * for detection and the conductivity source name.
     */
    private CalibrationRegion createCalibrationRegion(long start, long end, String label, String description, int size) {
        CalibrationRegion region = new CalibrationRegion(-1, start, end, label, description);
        region.setChannel(dataset.getChannels().get(channelIndex).getIndex());
        region.setPlateauSize(size);
        region.setSource(CalibrationSource.CONDUCTIVITY.name().toLowerCase(Locale.ROOT));
        return region;
    }

    /**
     * Detects the calibration checks for conductivity, T=15C, and T=25C
     * unless calibration regions already exist.
     */
    private void detectCalibrationRegions(int datasetId) {
        List<Region> regions = retrieveCalibrationRegions(datasetId);
        if (regions.isEmpty()) {
            generateCalibrationRegions(datasetId);
        }
    }

    /**
     * Only a positive id counts as existing; zero or -1 means the source is missing.
     */
    protected boolean doesSourceExist(CalibrationSource source) {
        if (dataReader.getCalibrationSourceID(source.name().toLowerCase(Locale.ROOT)) > 0) {
            return true;
        }
        return false;
    }

    private List<Region> generateCalibrationRegions(int datasetId) {
        initializeVoltageRatios();

        // The sample period is in milliseconds and the result is truncated, for example 20 / (500
        // / 1000) = 40, while a 3000 ms period gives 6.67, stored as 6.
        int size = (int) (secondsToAverage / (dataset.getSamplePeriod() / 1000d));
        // With no temperature channel the detector gets null, so its temperature readings are NaN
        // and the 15C and 25C regions are not found.
        RegionDetector detector = new RegionDetector(dataset, dataset.getChannel(channelIndex), getTemperatureChannelIndex() < 0 ? null : dataset.getChannel(getTemperatureChannelIndex()), scans, size);

        // The conductivity source is recorded before detection, so it exists even when no region
        // is found.
        addCalibrationSource(CalibrationSource.CONDUCTIVITY);

        Region linearityRegion = detector.detectLinearityRegion();
        // A dataset without samples has no linearity region, and so no calibration regions.
        if (linearityRegion == null) {
            return retrieveCalibrationRegions(datasetId);
        }
        dataset.addRegion(createCalibrationRegion(linearityRegion.getStart(), linearityRegion.getEnd(), "Resistor loop", "", size));
        // T(15) and T(25) checks
        if (dataset.isConductivityCalibrationFile()) {
            Region temperature15Region = detector.detectT15Region(channelIndex, linearityRegion);
            if (temperature15Region != null) {
                // If the 15C span contains the resistor loop, it is cut back to one side of it.
                // For example, span [100, 500] with loop [100, 200] becomes [200, 500], and loop
                // [300, 400] makes it [100, 300].
                if (temperature15Region.contains(linearityRegion)) {
                    if (temperature15Region.getStart() == linearityRegion.getStart()) {
                        temperature15Region.setStart(linearityRegion.getEnd());
                    } else {
                        temperature15Region.setEnd(linearityRegion.getStart());
                    }
                }
                dataset.addRegion(createCalibrationRegion(temperature15Region.getStart(), temperature15Region.getEnd(), "Salinity bath @15C", "", size));
            }

            Region temperature25Region = detector.detectT25Region(channelIndex);
            if (temperature25Region != null) {
                dataset.addRegion(createCalibrationRegion(temperature25Region.getStart(), temperature25Region.getEnd(), "Salinity bath @25C", "", size));
            }
        }

        // Returns the stored CAL regions; detectCalibrationRegions ignores the result.
        return retrieveCalibrationRegions(datasetId);
    }

    private TcalCalibration getMostRecentTemperatureCalibration() {
        // The index is shifted by one before lookup, so a missing temperature channel (-1) is
        // passed as 0.
        int index = getTemperatureChannelIndex() + 1;
        return TcalCalibration.getMostRecentTemperatureCalibration(dataset.getLoggerSerial(), index);
    }

    /**
     * Prefers the correction channel listed at the channel's temperature order, stored one-based
     * and so reduced by one. Otherwise it picks the first temperature channel, or returns -1 if
     * there is none.
     */
    private int getTemperatureChannelIndex() {
        int[] indicies = dataset.getChannel(channelIndex).getCalibration().getCorrectionChannelIndices();
        if (indicies != null && indicies.length != 0) {
            return dataset.getChannel(channelIndex).getCalibration().getCorrectionChannelIndices()[dataset.getChannel(channelIndex).getTemperatureOrder()] - 1;
        }
        for (int i = 0; i < dataset.getChannelCount(); i++) {
            if (dataset.getChannel(i).isTemperatureChannel()) {
                return i;
            }
        }
        return -1;
    }

    private void initialize() {
        // Detect stable calibration regions
        detectCalibrationRegions(dataset.getId());

        // Region detection always runs first; linearity test files stop after it and get no
        // temperature-compensation data.
        if (dataset.isConductivityLinearityTestFile()) {
            return;
        }

        addTcompData();
    }

    private void initializeVoltageRatios() {
        // Reads every sample between the minimum and maximum logger times, so memory grows with
        // the length of the dataset.
        List<Sample> data = dataset.getDataReader().retrieveSamples(TimeUtils.getMinimumLoggerTime(), TimeUtils.getMaximumLoggerTime());

        voltageRatios = new double[data.size()];
        scans = new Sample[data.size()];
        for (int i = 0; i < data.size(); i++) {
            // Derived values are computed first because the raw value is calculated from the
            // derived scan.
            scans[i] = dataset.calculateDerivedSampleValues(data.get(i));
            voltageRatios[i] = dataset.getChannel(channelIndex).calculateRaw(dataset, scans[i]);
        }
    }

    private List<Region> retrieveCalibrationRegions(int datasetId) {
        return dataset.getDataReader().retrieveRegions(datasetId, RegionType.CAL, TimeUtils.getMinimumLoggerTime(), TimeUtils.getMaximumLoggerTime());
    }

    @Override
    public void run() {
        // The factory calibration tables are prepared before any source, reference data or region
        // is written.
        dataReader.initializeFactoryCalibrationTables();
        initialize();
    }
}
