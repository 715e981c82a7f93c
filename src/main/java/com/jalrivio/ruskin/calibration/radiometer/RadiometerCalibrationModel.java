/*
 * Builds and stores a radiometer irradiance calibration from an RSK dataset. The static initialize
 * step copies temperature-calibration bath samples, radiometer samples and their stable regions
 * into the file, then adds a CAL region. An instance then fits temperature-correction coefficients
 * from those stable regions. The constructor picks the first irradiance channel, finds its
 * correction temperature channel, gathers points, fits coefficients and publishes the enabled
 * sample indices to the editor. Selecting a point, moving its sample or changing the statistics
 * window recomputes voltage ratios and coefficients, then notifies property-change listeners.
 * storeCalibration runs an Eclipse job that writes the calibration to the connected logger, a
 * Salesforce record with a PDF certificate and the RSK file, then reprocesses the data while
 * exposing progress.
 */
package com.jalrivio.ruskin.calibration.radiometer;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.salesforce.SFTechnician;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.Statistics;
import com.jalrivio.ruskin.data.cal.GenerateCalibrationCoefficients;
import com.jalrivio.ruskin.data.calibration.certificates.RadiometerCalibrationCertificate;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.calibration.Equation;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.tcal.L2DatabaseManager;
import com.jalrivio.ruskin.data.logger2.tcal.TcalCalibration;
import com.jalrivio.ruskin.data.logger2.tcal.TcalImmersion;
import com.jalrivio.ruskin.data.logger2.tcal.TcalMarker;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CalibrationRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.pcal.CalibrationSource;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;
import com.jalrivio.ruskin.ui.charting.ui.ChartPart;
import com.jalrivio.ruskin.ui.instrument.InstrumentRegistry;
import com.jalrivio.ruskin.ui.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.ui.logger2.ICalibrationModel;
import com.sforce.ws.ConnectionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Display;

public class RadiometerCalibrationModel {

  private static final Logger LOG = Logger.getLogger(RadiometerCalibrationModel.class);
  /**
   * Temperature points whose residual magnitude exceeds this value are flagged as errors in
   * updateResiduals.
   */
  public static final double TCOMP_RESIDUAL_THRESHOLD = 1.5E-5;
  /**
   * Enabled core points whose residual magnitude exceeds this value, or whose residual is not
   * finite, are flagged as errors.
   */
  public static final double CORE_RESIDUAL_THRESHOLD = 1.5E-5;
  private RSKDataset dataset;
  private List<L2RuskinChannel> supportedChannels = new ArrayList<>();
  private L2RuskinChannel channel;
  /**
   * One-based channel number taken from the calibration's correction channel indices; it is
   * reduced by one before being passed to dataset.getChannel.
   */
  private int temperatureChannelIndex;
  private IL2Calibration calibration;
  /**
   * Number of consecutive samples, ending at the chosen sample, that are averaged into one voltage
   * ratio or temperature.
   */
  private int statisticsSampleSize = 10;
  /**
   * Absolute sample indices of the enabled core points, as last published to the chart and the
   * editor.
   */
  private Integer[] sampleIndices = new Integer[0];
  /**
   * Percentage shown while storeCalibration runs; it is raised by the job's steps and reset to
   * zero when the job is done.
   */
  private int calibrationStoreProgress = 0;
  private boolean isCalibrationStoreInProgress = false;
  private boolean isFullCalibration = false;
  private String instrumentName = "";

  public boolean isFullCalibration() {
    return isFullCalibration;
  }

  public void setIsFullCalibration(boolean isFullCalibration) {
    this.isFullCalibration = isFullCalibration;
  }

  /**
   * The instance-level index fields and lists are initialised before this body runs, including
   * coreCalibrationPoints. Every later step reads the channel and calibration chosen here.
   */
  public RadiometerCalibrationModel(RSKDataset dataset) {
    this.dataset = dataset;
    populateSupportedChannels();

    // if no supported channels return
    if (supportedChannels.isEmpty()) {
      return;
    }

    channel = supportedChannels.get(0);
    // Edits are made on the object returned by copy(), not on the channel's temporary calibration
    // directly.
    calibration = channel.getTemporaryCalibration().copy();

    initializeTemlperatureChannel();

    // The order is required. Points must exist before calculateCoefficients fits them, and
    // updateSampleIndices publishes only after the fit.
    populateCoreCalibrationData();
    populateTemperatureCalibrationData();
    calculateCoefficients();

    updateSampleIndices();
  }

  /**
   * Collects the absolute sample index of every enabled core point and hands the array to
   * updateCalibrationState, which stores it and posts a CALIBRATIONSTATE event. Disabled points
   * are left out.
   */
  private void updateSampleIndices() {
    List<Integer> list = new ArrayList<>();

    for (CalibrationPoint point : coreCalibrationPoints) {
      if (point.isEnabled()) {
        list.add(point.getSampleIndex());
      }
    }

    updateCalibrationState(list.toArray(new Integer[list.size()]));
  }

  private void initializeTemlperatureChannel() {
    // The equation's temperature order is used as a position in the correction channel index
    // array. For example, order 1 picks the second entry.
    int tempOrder = Equation.get(calibration.getEquation()).getTemperatureOrder();
    temperatureChannelIndex = calibration.getCorrectionChannelIndices()[tempOrder];
  }

  /**
   * calculateX must run before updateResiduals, because residuals are evaluated with the
   * correction coefficients it writes. Listeners are told only after both finish.
   */
  public void calculateCoefficients() {

    calculateX();
    calculateC();
    updateResiduals();
    notifyChangeListeners();
  }

  private void updateResiduals() {
    // Temperature points use the bath reference temperature, not the logger's temperature channel.
    // After the fit, x[2]·V + p(T) should be close to zero, so the calculated value itself serves
    // as the residual.
    for (RadiometerTemperatureCorrectionInformation data : temperatureCalibrationPoints) {
      data.setUncorrectedValue(convertToVoltage(data.getVoltageRatio()));
      data.setCalculatedValue(calculatePreScaledValue(data.getVoltageRatio(), data.getReferenceValue()));
      data.setResidual(data.getCalculatedValue());
      data.setHasError(Math.abs(data.getResidual()) > TCOMP_RESIDUAL_THRESHOLD);
    }
    // Disabled core points keep their old calculated value, residual and error flag.
    for (CalibrationPoint data : coreCalibrationPoints) {
      if (!data.isEnabled()) {
        continue;
      }
      // Point sample indices are absolute. Subtracting the dataset's first sample index gives the
      // position in the channel data; for example, absolute 1050 with first index 1000 reads
      // position 50.
      int sampleIndex = (data.getSampleIndex() - dataset.getFirstSampleIndex());
      data.setCalculatedValue(calculateValue(data.getVoltageRatio(), getTemperature(sampleIndex)));
      data.setResidual(data.getReferenceValue() - data.getCalculatedValue());
      data.setHasError(!Double.isFinite(data.getResidual()) || Math.abs(data.getResidual()) > CORE_RESIDUAL_THRESHOLD);
    }
  }

  /**
   * Mean of the temperature channel over the trailing statistics window, or NaN when getStatistics
   * cannot fill the window.
   */
  private double getTemperature(int index) {
    Statistics stats = getTemperatureStatistics(index);

    return stats == null ? Double.NaN : stats.getMean();
  }

  private double calculateDarkOffset(RadiometerTemperatureCorrectionInformation data) {
    double[] x = calibration.getCorrectionCoefficients();
    double temperature = data.getReferenceValue();
    return x[3] + (x[4] * temperature) + (x[5] * temperature * temperature);
  }

  private double calculateValue(RadiometerTemperatureCorrectionInformation data) {
    double[] c = calibration.getCoreCoefficients();
    double[] x = calibration.getCorrectionCoefficients();
    return c[0] + c[1] * ((x[2] * convertToVoltage(data.getVoltageRatio())) + calculateDarkOffset(data));
  }

  /**
   * Applies the core gain and offset, c[1] and c[0], to the temperature-corrected voltage.
   */
  private double calculateValue(double voltageRatio, double temperature) {
    double[] c = calibration.getCoreCoefficients();
    return c[0] + c[1] * calculatePreScaledValue(voltageRatio, temperature);
  }

  /**
   * x[0] + x[1]·ratio converts the ratio to voltage. That voltage is scaled by x[2], and the
   * quadratic x[3] + x[4]·T + x[5]·T² in temperature is added. The correction coefficient array
   * must therefore hold at least six entries.
   */
  private double calculatePreScaledValue(double voltageRatio, double temperature) {
    double[] x = calibration.getCorrectionCoefficients();
    return (x[2] * convertToVoltage(voltageRatio)) + x[3] + (x[4] * temperature) + (x[5] * temperature * temperature);
  }

  private void calculateC() {
  }

  private double[] calculateGainAndOffset() {

    final int polynomialOrder = 1;
    List<Double> real = new ArrayList<>();
    List<Double> raw = new ArrayList<>();

    for (CalibrationPoint data : coreCalibrationPoints) {
      if (!data.isEnabled()) {
        continue;
      }

      int sampleIndex = (data.getSampleIndex() - dataset.getFirstSampleIndex());
      double preScaledValue = calculatePreScaledValue(data.getVoltageRatio(), getTemperature(sampleIndex));

      if (Double.isFinite(data.getReferenceValue()) && Double.isFinite(preScaledValue)) {
        real.add(data.getReferenceValue());
        raw.add(preScaledValue);
      }
    }

    if (raw.isEmpty() || real.isEmpty() || raw.size() <= polynomialOrder || real.size() <= polynomialOrder || real.size() != raw.size()) {
      throw new IllegalArgumentException("Not enough points to evaluate polynomial");
    }

    double[] rawArray = raw.stream().mapToDouble(Double::doubleValue).toArray();
    double[] realArray = real.stream().mapToDouble(Double::doubleValue).toArray();

    return GenerateCalibrationCoefficients.calculateCoefficients(rawArray, realArray, polynomialOrder);
  }

  /**
   * Overwrites x[2] with 1 and x[3..5] with the quadratic temperature fit, leaving x[0] and x[1]
   * as they were. The array is written back through setCorrectionCoefficients.
   */
  private void calculateX() {
    double[] x = calibration.getCorrectionCoefficients();

    double[] temperatureDependenceCoefficients = calculateTemperatureDependence();
    x[2] = 1.0;
    System.arraycopy(temperatureDependenceCoefficients, 0, x, 3, 3);
    calibration.setCorrectionCoefficients(x);
  }

  /**
   * Fits a second-order polynomial with the reference temperature as input and the negated voltage
   * as target. Adding it to the voltage therefore cancels the temperature dependence. The list
   * named raw holds temperatures and real holds the negated voltages.
   */
  private double[] calculateTemperatureDependence() {

    final int polynomialOrder = 2;

    List<Double> real = new ArrayList<>();
    List<Double> raw = new ArrayList<>();

    for (RadiometerTemperatureCorrectionInformation data : temperatureCalibrationPoints) {
      // Skips disabled points and any point whose reference temperature or converted voltage is
      // NaN or infinite.
      if (!data.isEnabled() || !Double.isFinite(data.getReferenceValue()) || !Double.isFinite(convertToVoltage(data.getVoltageRatio()))) {
        continue;
      }

      raw.add(data.getReferenceValue());
      real.add(convertToVoltage(data.getVoltageRatio()) * -1.0);
    }

    // A quadratic needs at least three usable points. With fewer, three zeros are returned, so
    // x[3..5] become zero and no temperature term is applied.
    if (raw.isEmpty() || real.isEmpty() || raw.size() <= polynomialOrder || real.size() <= polynomialOrder || real.size() != raw.size()) {
      return new double[polynomialOrder + 1];
    }

    double[] rawArray = raw.stream().mapToDouble(Double::doubleValue).toArray();
    double[] realArray = real.stream().mapToDouble(Double::doubleValue).toArray();

    return GenerateCalibrationCoefficients.calculateCoefficients(rawArray, realArray, polynomialOrder);
  }

  /**
   * Linear ratio-to-voltage conversion using the first two correction coefficients; for example,
   * x[0]=0 and x[1]=2 turn a ratio of 0.5 into 1.0.
   */
  private double convertToVoltage(double raw) {
    double[] x = calibration.getCorrectionCoefficients();
    return x[0] + (x[1] * raw);
  }


  private void populateTemperatureCalibrationData() {

    temperatureCalibrationPoints = generateTemperatureCorrectionData();
  }

  private List<Region> retrieveCalibrationRegions() {
    return dataset.retrieveRegions(RegionType.CAL, TimeUtils.getMinimumLoggerTime(), TimeUtils.getMaximumLoggerTime());
  }

  /**
   * Core points are replaced only when the file has a CAL region; otherwise the list keeps its
   * initial empty value.
   */
  private void populateCoreCalibrationData() {

    List<Region> regions = retrieveCalibrationRegions();

    if (regions.isEmpty()) {
      return;
    }

    coreCalibrationPoints = generateCoreData();
  }

  public void setCoreCalibrationPoints(List<CalibrationPoint> coreCalibrationPoints) {
    this.coreCalibrationPoints = coreCalibrationPoints;
  }

  private List<CalibrationPoint> coreCalibrationPoints = new ArrayList<>();

  private RadiometerTemperatureCorrectionInformation[] temperatureCalibrationPoints;

  /**
   * Produces one enabled temperature point per TCALSTABLE region. Each point holds the mean bath
   * temperature as its reference and the mean radiometer reading as its voltage ratio. The points
   * come from the reference data added by addRadiometerTcalReferenceData.
   */
  private RadiometerTemperatureCorrectionInformation[] generateTemperatureCorrectionData() {

    List<RadiometerTemperatureCorrectionInformation> infoArray = new ArrayList<>();

    for (Region region : dataset.retrieveRegions(RegionType.TCALSTABLE, 0L, 0L)) {

      // get reference temperature and device statistics for the stable region
      Statistics referenceStatistics = getTcalStatistics(region, CalibrationSource.TCAL_TEMP);
      Statistics dutStatistics = getTcalStatistics(region, CalibrationSource.DUT_TCOMP_RAD);

      RadiometerTemperatureCorrectionInformation info = new RadiometerTemperatureCorrectionInformation();
      info.setIsEnabled(true);
      info.setReferenceValue(referenceStatistics.getMean());
      info.setVoltageRatio(dutStatistics.getMean());
      info.setCalculatedValue(dutStatistics.getMean());
      infoArray.add(info);
    }

    return infoArray.toArray(new RadiometerTemperatureCorrectionInformation[infoArray.size()]);
  }

  /**
   * Starts the core list with a single default CalibrationPoint.
   */
  private List<CalibrationPoint> generateCoreData() {
    List<CalibrationPoint> list = new ArrayList<>();
    list.add(new CalibrationPoint());

    return list;
  }

  /**
   * Averages every stored reference value of the given source whose time falls in the region's
   * start and end.
   */
  private Statistics getTcalStatistics(Region region, CalibrationSource source) {

    List<Double> selection = new ArrayList<>();
    List<ReferenceData> dutData = dataset.getDataReader().getCalibrationReferenceData(source, region.getStart(), region.getEnd());

    for (int j = 0; j < dutData.size(); j++) {
      selection.add(dutData.get(j).getValue());
    }

    return new Statistics(selection);
  }

  /**
   * Only channels that report themselves as radiometer irradiance channels are kept. The first of
   * them becomes the calibrated channel.
   */
  private void populateSupportedChannels() {

    supportedChannels.clear();
    supportedChannels = dataset.getChannels()
                               .stream()
                               .filter(c -> c.isRadiometerIrradianceChannel())
                               .collect(Collectors.toList());
  }

  /**
   * Ensure that we have all the necessary information to perform this calibration type
   */
  public static void initialize(RSKDBReader dbReader) {

    // A CAL region is treated as proof that initialize already completed, so the reference data is
    // not added twice.
    if (hasCalibrationRegions(dbReader)) {
      return;
    }

    // Throws if no temperature calibration, immersion, markers or bath samples exist for this
    // logger serial. The CAL region is then not added, so a later call tries again.
    addRadiometerTcalReferenceData(dbReader);
    addRadiometerCalibrationRegion(dbReader);
  }

  private static boolean hasCalibrationRegions(RSKDBReader dbReader) {
    return !dbReader.retrieveRegions(RegionType.CAL, TimeUtils.getMinimumLoggerTime(), TimeUtils.getMaximumLoggerTime()).isEmpty();
  }

  /**
   * Adds one CAL region spanning the first to the last sample time, tied to the first radiometer
   * channel. Its plateau size is 30 and its source is the lower-case RADIOMETER name. If the
   * dataset has no radiometer channel, nothing is added.
   */
  private static void addRadiometerCalibrationRegion(RSKDBReader dbReader) {

    List<L2RuskinChannel> channels = dbReader.getDataset()
                                             .getChannels()
                                             .stream()
                                             .filter(c -> c.isRadiometerChannel())
                                             .collect(Collectors.toList());

    if (channels.isEmpty()) {
      return;
    }

    L2RuskinChannel channel = channels.get(0);

    CalibrationRegion region = new CalibrationRegion(-1, dbReader.getDataset().getFirstSampleTime(), dbReader.getDataset().getLastSampleTime(), "Radiometer calibration", "");
    region.setChannel(channel.getIndex());
    region.setPlateauSize(30L);
    region.setSource(CalibrationSource.RADIOMETER.name().toLowerCase(Locale.ROOT));
    dbReader.addRegion(region);
  }

  private static void addRadiometerTcalReferenceData(RSKDBReader dbReader) {

    // The temperature calibration is looked up for the logger's temperature channel.
    Optional<L2RuskinChannel> temperatureChannel = dbReader.getDataset().getChannels().stream().filter(c -> c.getType().isTemperatureChannel()).findFirst();
    if (temperatureChannel.isEmpty()) {
      throw new NullPointerException("Missing temperature channel");
    }
    // Uses the most recent temperature calibration stored for this logger serial and the first
    // temperature channel's index.
    TcalCalibration calibration = TcalCalibration.getMostRecentTemperatureCalibration(dbReader.getDataset().getLoggerSerial(), temperatureChannel.get().getIndex());
    if (calibration == null) {
      throw new NullPointerException("Missing temperature calibration");
    }

    TcalImmersion immersion = calibration.getImmersion();

    if (immersion == null || calibration.getMarkers() == null || calibration.getMarkers().isEmpty()) {
      throw new NullPointerException("Missing temperature calibration");
    }

    // Stable regions are added before the bath samples. Both are needed by
    // generateTemperatureCorrectionData, which pairs the two sources inside each TCALSTABLE
    // region.
    addTcalMarkerRegions(dbReader, calibration);
    addTcalReferenceData(dbReader, immersion);

    // get the first radiometer irradiance channel
    L2RuskinChannel channel = getFirstRadiometerChannel(dbReader);

    // Without an irradiance channel, no DUT_TCOMP_RAD source is written, and the TCAL_TEMP data
    // stays on its own.
    if (channel != null) {
      addTcalRadiometerData(dbReader, channel.getIndex(), immersion);
    }
  }

  private static L2RuskinChannel getFirstRadiometerChannel(RSKDBReader dbReader) {
    Optional<L2RuskinChannel> channel = dbReader.getDataset().getChannels().stream().filter(c -> c.isRadiometerIrradianceChannel()).findFirst();
    return channel.isPresent() ? channel.get() : null;
  }

  /**
   * Each marker becomes one TCALSTABLE region, covering the marker's start to end time.
   */
  private static void addTcalMarkerRegions(RSKDBReader dbReader, TcalCalibration calibration) {

    for (TcalMarker marker : calibration.getMarkers()) {
      Region r = new Region(-1, marker.getStartTime(), marker.getEndTime(), "TCal Stable");
      r.setRegionType(RegionType.TCALSTABLE);
      dbReader.addRegion(r);
    }
  }

  /**
   * Bath samples of the immersion are stored as a new TCAL_TEMP calibration source on the
   * immersion's channel index. addCalibrationSource returning -1 means no source was created, and
   * no data is written.
   */
  private static void addTcalReferenceData(RSKDBReader dbReader, TcalImmersion immersion) {

    L2DatabaseManager manager = new L2DatabaseManager();
    List<ReferenceData> samples = manager.retrieveBathSamples(immersion);

    if (samples == null || samples.isEmpty()) {
      throw new NullPointerException("Missing reference tcal data");
    }

    int id = dbReader.addCalibrationSource(CalibrationSource.TCAL_TEMP.name().toLowerCase(Locale.ROOT), immersion.getChannelIndex());
    if (id == -1) {
      throw new IllegalArgumentException("Failed to create source ID");
    }
    dbReader.addCalibrationData(samples, id);
  }

  /**
   * Radiometer samples recorded during the same immersion are stored as a DUT_TCOMP_RAD source on
   * the radiometer channel index. An empty result throws before any source is created.
   */
  private static void addTcalRadiometerData(RSKDBReader dbReader, int channelIndex, TcalImmersion immersion) {

    L2DatabaseManager manager = new L2DatabaseManager();
    List<ReferenceData> samples = manager.retrieveChannelSamples(dbReader.getDataset().getLoggerSerial(), channelIndex, immersion);

    if (samples == null || samples.isEmpty()) {
      throw new NullPointerException("Missing reference tcal data for radiometer channel");
    }

    int id = dbReader.addCalibrationSource(CalibrationSource.DUT_TCOMP_RAD.name().toLowerCase(Locale.ROOT), channelIndex);
    if (id == -1) {
      throw new IllegalArgumentException("Failed to create source ID");
    }
    dbReader.addCalibrationData(samples, id);
  }

  public IL2Calibration getCalibration() {
    return calibration;
  }

  public int getStatisticsSampleSize() {
    return statisticsSampleSize;
  }

  /**
   * The chart may not exist yet, so a background system job polls every 10 ms until the plot view
   * reports its setup complete. When the job is done, the chart update and state event are posted
   * to the SWT UI thread with Display.asyncExec.
   */
  public void setCalibrationMode() {
    Job job = new Job("Set RSK file to calibration mode") {

      @Override
      protected IStatus run(IProgressMonitor monitor) {
        waitForChartToInitialize();

        return Status.OK_STATUS;
      }

      /**
       * Wait for the chart to finish its setup before setting new calibration data
       */
      private void waitForChartToInitialize() {
        while (dataset.getPlotView() == null || !((ChartPart)dataset.getPlotView()).isSetupComplete()) {
          try {
            Thread.sleep(10);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
        }
      }
    };

    job.addJobChangeListener(new JobChangeAdapter() {
      public void done(IJobChangeEvent event) {

        Display.getDefault().asyncExec(() -> {
          dataset.getPlotView().setCalibrationPoints(sampleIndices);
          updateCalibrationState(sampleIndices);
        });
      }
    });

    job.setSystem(true);
    job.schedule();
  }

  /**
   * Stores the indices before posting, so the event and later readers of sampleIndices see the
   * same array.
   */
  private void updateCalibrationState(Integer[] points) {

    this.sampleIndices = points;
    notifyCalibrationStateChange(true);
  }

  public void notifyCalibrationStateChange(boolean enable) {

    // The event payload is positional. It carries the enable flag, the statistics sample size, the
    // current sample indices and the "Irradiance" label, among fixed values.
    Object[] data = new Object[] { enable, true, getStatisticsSampleSize(), this.sampleIndices, "Irradiance", false, 0 };
    new EventManager().post(new EditorUpdateEvent(this, dataset, EditorUpdateEvent.UpdateRequest.CALIBRATIONSTATE, data));
  }

  public RadiometerTemperatureCorrectionInformation[] getTemperatureCalibrationPoints() {
    return temperatureCalibrationPoints;
  }

  public List<CalibrationPoint> getCoreCalibrationPoints() {
    return coreCalibrationPoints;
  }

  public boolean isCalibrating() {
    return isCalibrationStoreInProgress;
  }

  public int getCalibrationStoreProgress() {
    return calibrationStoreProgress;
  }

  /**
   * The flag is set before scheduling, so isCalibrating reports true as soon as this returns.
   */
  public void storeCalibration() {
    isCalibrationStoreInProgress = true;

    Job job = new Job("Calibration store") {

      @Override
      protected IStatus run(IProgressMonitor monitor) {

        // The calibration time is set first because addCertificateToCalibration builds the
        // certificate file name from it.
        calibration.setCalibrationTime(System.currentTimeMillis());
        // The logger write runs first, because its boolean result decides whether the Salesforce
        // record gets a stored-in-logger date.
        createSFCalibrationRecord(addCalibrationToLogger());
        addCalibrationToRSK();
        reprocessRSKFile();

        return Status.OK_STATUS;
      }

      private void incrementProgress(int increment) {
        calibrationStoreProgress += increment;
      }

      // remainingProgress is fixed when reprocessing starts. Each 100 ms poll adds that amount
      // scaled by the reported percentage; for example, 80 remaining at 50 % adds 40 on that poll.
      private void reprocessRSKFile() {

        dataset.startReprocessData();
        int remainingProgress = 100 - calibrationStoreProgress;

        while (dataset.isReprocessingData()) {
          try {
            Thread.sleep(100);
            incrementProgress((int)(remainingProgress * (dataset.getDataReprocessingProgress() / 100.0)));
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOG.error(e.getMessage(), e);
          }
        }
      }

      private void addCalibrationToRSK() {
        dataset.addCalibrations(new IL2Calibration[] { calibration });
        incrementProgress(10);
      }

      // The instrument is looked up by model and six-digit zero-padded serial, so serial 1234
      // becomes "0001234"-style text such as model + " 001234". It returns false if the instrument
      // is not connected or the write throws.
      private boolean addCalibrationToLogger() {
        InstrumentRegistry instrumentRegistry = (InstrumentRegistry)(LocalInstrumentManager.getSingleton().getRegistry());

        String serialNumber = String.format("%06d", dataset.getLoggerSerial());
        ICalibrationModel instrument = (ICalibrationModel)instrumentRegistry
                                           .getInstrument(dataset.getLoggerModel() + " " + serialNumber);

        if (instrument == null) {
          LOG.error(String.format("Unabe to find instrument %s %s", dataset.getLoggerModel(), serialNumber));
          return false;
        }

        try {
          return instrument.setCalibrationCoefficients(new IL2Calibration[] { calibration });
        } catch (RBRInstrumentException e1) {
          LOG.error(e1.getMessage());
          incrementProgress(10);
          return false;
        }
      }

      private void createSFCalibrationRecord(boolean storedInLogger) {
        try {
          SFInstrument instrument = SalesforceManager.getSFDescription(dataset.getLoggerSerial().toString());
          // The list is indexed with the one-based channel index minus one.
          SFChannel sfChannel = instrument.getChannels().get(channel.getIndex() - 1);
          SFCalibration sfCalibration = calibration.toSFCalibration();

          SFTechnician tech = SalesforceManager.getTechnician(RuntimeOptions.getOperator());

          // Kept in instrumentName so getInstrumentName returns the marketing name once it is
          // known.
          if (instrument.getMarketingName() != null) {
            instrumentName = instrument.getMarketingName();
          }

          // Returning here skips the certificate, the Salesforce record and the progress increment
          // after the try block.
          if (tech == null) {
            LOG.error("Trying to create radiometer calibration document with a NULL technician");
            return;
          }

          sfCalibration.setOperator(tech.getId());

          if (storedInLogger) {
            sfCalibration.setDateStoredInLogger(System.currentTimeMillis());
          }
          addCertificateToCalibration(sfCalibration, sfChannel);
          SalesforceManager.addCalibration(instrument, sfChannel, sfCalibration);
        } catch (ConnectionException e1) {
          LOG.error(e1.getMessage());
        }
        incrementProgress(10);
      }
    };

    // Runs whether the job succeeded or not. It asks the editor to refresh its data, then clears
    // the in-progress flag and the progress value.
    job.addJobChangeListener(new JobChangeAdapter() {
      public void done(IJobChangeEvent event) {
        new EventManager().post(
            new EditorUpdateEvent(this, dataset, EditorUpdateEvent.UpdateRequest.REFRESHDATA, new Integer[0]));

        isCalibrationStoreInProgress = false;
        resetProgress();
      }

      private void resetProgress() {
        calibrationStoreProgress = 0;
      }
    });

    job.setSystem(true);
    job.schedule();
  }

  /**
   * The certificate is named from the logger serial, the Salesforce channel index and the
   * formatted calibration time, with a .pdf ending. Its bytes come from a
   * RadiometerCalibrationCertificate built from this model.
   */
  private void addCertificateToCalibration(SFCalibration sfCalibration, SFChannel channel) {

    String fileName = dataset.getLoggerSerial() + "_Rad_" + channel.getChannelIndex() + "_"
        + TimeUtils.formatInstantForFilename(calibration.getCalibrationTime()) + ".pdf";

    RadiometerCalibrationCertificate pdf = new RadiometerCalibrationCertificate(dataset, this);

    byte[] bytes = pdf.getBytes();
    sfCalibration.setCertificateBody(bytes);
    sfCalibration.setCertificateName(fileName);
  }

  public boolean hasErrors() {
    // Only temperature points are examined here; the result reflects the flags set by the last
    // updateResiduals call.
    return Arrays.asList(temperatureCalibrationPoints).stream().anyMatch(p -> p.hasError());
  }

  public String getInstrumentName() {
    return instrumentName;
  }

  /**
   * The new point is appended and coefficients are recomputed at once, so listeners see the grown
   * list.
   */
  public void addNewCoreCalibrationPoint() {
    coreCalibrationPoints.add(new CalibrationPoint());
    calculateCoefficients();
  }

  private CalibrationPoint selection;

  /**
   * Re-selecting the current point does nothing. A null item clears the selection and republishes
   * indices, but leaves the chart and cursor alone.
   */
  public void selectCalibrationPoint(CalibrationPoint item) {

    if (selection != null && selection.equals(item)) {
      return;
    }

    selection = item;
    updateSampleIndices();

    if (item != null) {
      // update chart
      dataset.getPlotView().setCalibrationPoints(sampleIndices);

      // move cursor
      Integer data = item.getSampleIndex() - dataset.getFirstSampleIndex();
      new EventManager().post(new EditorUpdateEvent(this, dataset, EditorUpdateEvent.UpdateRequest.CURSOR, data));
    }
  }

  /**
   * sampleIndex is channel-relative and is stored on the point as absolute. The point's voltage
   * ratio becomes the mean over the trailing window, or NaN when the window cannot be filled.
   * Disabled or missing selections are ignored.
   */
  public void updateSampleSelction(int sampleIndex) {

    if (selection == null || !selection.isEnabled()) {
      return;
    }

    selection.setSampleIndex(sampleIndex + dataset.getFirstSampleIndex());
    Statistics stats = getVoltageRatioStatistics(sampleIndex);
    selection.setVoltageRatio(stats == null ? Double.NaN : stats.getMean());
    calculateCoefficients();
    updateSampleIndices();
  }

  /**
   * getRawChannel is indexed with the one-based channel index minus one.
   */
  private Statistics getVoltageRatioStatistics(int index) {
    IRuskinChannel rawChannel = dataset.getRawChannel(channel.getIndex() - 1);

    return getStatistics(rawChannel, index);
  }

  private Statistics getTemperatureStatistics(int index) {
    IRuskinChannel temperatureChannel = dataset.getChannel(temperatureChannelIndex - 1);

    return getStatistics(temperatureChannel, index);
  }

  /**
   * Reads statisticsSampleSize values going backward from index. A size of 10 at index 25 reads
   * positions 25 down to 16. The result is null if the window would go below zero, index lies past
   * the item count, or any value is null or NaN.
   */
  private Statistics getStatistics(IRuskinChannel channel, int index) {

    ArrayList<Double> range = new ArrayList<>();
    for (int j = 0; j < statisticsSampleSize; j++) {

      if (index > channel.getItemCount() || index - j < 0 || channel.getY(index - j) == null || channel.getY(index - j).equals(Double.NaN)) {
        return null;
      }
      range.add(channel.getY(index - j).doubleValue());
    }

    return StandardDeviation.calculateStatistics(range);
  }

  /**
   * The new size is broadcast before the voltage ratios are recomputed with it.
   */
  public void setStatisticsSampleSize(int statisticsSampleSize) {
    this.statisticsSampleSize = statisticsSampleSize;

    new EventManager().post(new EditorUpdateEvent(this, dataset, EditorUpdateEvent.UpdateRequest.CALSTATSCHANGE, statisticsSampleSize));

    recalculateStatistics();
  }
  
  /**
   * Each enabled core point's voltage ratio is recomputed over the new window at its own sample.
   * The coefficients and residuals are then refitted once for all of them.
   */
  private void recalculateStatistics() {
    
    for (CalibrationPoint data : coreCalibrationPoints) {
      
      if (!data.isEnabled()) {
        continue;
      }

      int index = data.getSampleIndex() - dataset.getFirstSampleIndex();
      Statistics stats = getVoltageRatioStatistics(index);
      data.setVoltageRatio(stats == null ? Double.NaN : stats.getMean());
    }
    calculateCoefficients();
  }

  /**
   * Every listener gets an event with an empty property name and null values, so receivers must
   * re-read the model state.
   */
  public void notifyChangeListeners() {
    for (IPropertyChangeListener listener : changelisteners) {
      listener.propertyChange(new PropertyChangeEvent(this, "", null, null));
    }
  }

  /**
   * A listener already registered is not added again.
   */
  public void addPropertyChangeListener(IPropertyChangeListener listener) {
    if (!changelisteners.contains(listener)) {
      changelisteners.add(listener);
    }
  }

  public void removePropertyChangeListener(IPropertyChangeListener listener) {
    changelisteners.remove(listener);
  }

  /**
   * CopyOnWriteArrayList iterates over a snapshot, so listeners may register or unregister during
   * notifyChangeListeners without disturbing the loop.
   */
  private final List<IPropertyChangeListener> changelisteners = new CopyOnWriteArrayList<>();
}
