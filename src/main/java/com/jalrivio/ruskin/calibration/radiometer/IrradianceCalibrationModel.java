/*
 * Holds the working state for calibrating one irradiance (radiometer or PAR) channel of an RSK
 * dataset, and turns temperature-bath and plateau statistics into calibration coefficients.
 * Construction picks the channel and copies its temporary calibration. It builds temperature
 * points from TCALSTABLE regions and core points from PLATEAU regions, then calls
 * calculateCoefficients. That method fits the correction (x) coefficients before the gain and
 * offset (c), refreshes residuals and notifies listeners, and every reference-input setter reruns
 * it. The static initialize prepares a dataset once with bath data and calibration regions.
 * storeCalibration runs a background job that writes the result to the logger, the remote record
 * and the RSK file, then reprocesses it.
 */
package com.jalrivio.ruskin.calibration.radiometer;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.salesforce.SFTechnician;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.Statistics;
import com.jalrivio.ruskin.data.cal.GenerateCalibrationCoefficients;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.factory.calibration.reference.ReferenceStandardEquipment;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.calibration.Equation;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.CalibrationCertificate;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.tcal.L2DatabaseManager;
import com.jalrivio.ruskin.data.logger2.tcal.TcalCalibration;
import com.jalrivio.ruskin.data.logger2.tcal.TcalImmersion;
import com.jalrivio.ruskin.data.logger2.tcal.TcalMarker;
import com.jalrivio.ruskin.data.pdf.certificates.PdfCertificate;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CalibrationRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.PlateauRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.pcal.CalibrationSource;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;
import com.jalrivio.ruskin.ui.charting.ui.ChartPart;
import com.jalrivio.ruskin.ui.instrument.InstrumentRegistry;
import com.jalrivio.ruskin.ui.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.ui.logger2.ICalibrationModel;
import com.sforce.ws.ConnectionException;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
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
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

@SuppressWarnings("restriction")
/**
 * The IrradianceCalibrationModel class (MVC) represents the data model of the IrradianceCalibrationEditor class. The data model for 
 * the IrradianceCalibrationModel is stored in the 'dataset' member variable.
 *
 */
public class IrradianceCalibrationModel
{
    private static final Logger LOG = Logger.getLogger(IrradianceCalibrationModel.class);
    /**
     * Default length of the trailing sample window that getStatistics reads for each point;
     * setStatisticsSampleSize replaces it for one model.
     */
    private static final int DEFAULT_STATISTICS_SAMPLE_SIZE = 10;
    /**
     * Fixed immersion coefficients returned by getStaticImmersionCoefficient when the instrument
     * configuration has no c2 entry. The UV value applies only to corr_irr2 or lin equations on a
     * sensor whose wavelength text contains the string below.
     */
    private static final double STATIC_IMERRSION_COEFFICIENT = 1.5207;
    private static final double STATIC_IMERRSION_COEFFICIENT_UV = 1.3049;
    /**
     * Matched with contains, so any wavelength text that holds these three characters selects the
     * UV coefficient.
     */
    private static final String STATIC_IMERRSION_COEFFICIENT_UV_WAVELENGTH = "380";
    /**
     * Label looked up in the instrument configuration for the calibrated channel; when that entry
     * is present, its value overrides both fixed immersion coefficients.
     */
    private static final String STATIC_IMERRSION_COEFFICIENT_LABEL = "c2";
    /**
     * Fixed description of the reference equipment, returned unchanged by getReferenceInstruments.
     */
    private static final String REFERENCE_INSTRUMENTS = "Thorlabs S401C sn:1910968, Solar Simulator 11002 sn: 227";
    private static final String REFERENCE_POWER_METER = "Power meter";
    private static final String REFERENCE_RBR = "RBR reference";
    /**
     * The only values setReferenceSelection accepts; any other string throws
     * IllegalArgumentException. The RBR reference comes first in the options list.
     */
    private static final List<String> REFERENCE_DEVICES = Arrays.asList(REFERENCE_RBR, REFERENCE_POWER_METER);
    
    /** 
     * A multiplier that converts measured spectral irradiance (W/m^2) to PAR in micromoles/s/m^2.
     * Wavelength range is not considered.
     */
    private static final double PAR_MILLIWATTS_TO_MICROMOLS_CONVERSION_FACTOR = 4.597396717;  
    /**
     * These three values are read through getParFilterFactor, which runs once to seed
     * filterTransmissionFactor.
     */
    private static final double PAR_FILTER_TRANSMISSION_EFFICIENCY = 97.5;  // percent
    private static final double PAR_400NM_SPECTRAL_IRRADIANCE_FACTOR = 0.255917203;  // percent
    private static final double PAR_700NM_SPECTRAL_IRRADIANCE_FACTOR = 0.288052909;  // percent
    
    private static final int PAR_400NM_CUTOFF_WAVELENGTH = 398;
    private static final int PAR_400NM_WAVELENGTH = 400;
    private static final int PAR_700NM_WAVELENGTH = 700;
    private static final int PAR_700NM_CUTOFF_WAVELENGTH = 701;
    
    /**
     * Limits on the absolute residual of a temperature point, chosen by
     * getOffsetAcceptableResidual. PAR is tested first, then Quad radiometer irradiance, and
     * otherwise the plain radiometer value applies. A temperature point's reference is zero, so
     * its residual is just its calculated value.
     */
    public static final double TCOMP_RADIOMETER_RESIDUAL_THRESHOLD = 0.001;  // per C
    public static final double TCOMP_QUAD_RAD_RESIDUAL_THRESHOLD = 0.05;  // per C
    public static final double TCOMP_PAR_RESIDUAL_THRESHOLD = 0.125;  // per C
    
    /**
     * calculateAcceptableResidual applies CORE_RADIOMETER_RESIDUAL_THRESHOLD to every core point,
     * whatever the channel type. For example, a reference of 200 allows a residual of up to 10.
     */
    public static final double CORE_RADIOMETER_RESIDUAL_THRESHOLD = 0.05;  // % 
    public static final double CORE_PAR_RESIDUAL_THRESHOLD = 0.05;  // % 
    public static final double PAR_RESOLUTION_THRESHOLD = 0.01;  // mv
    public static final double RADIOMETER_RESOLUTION_THRESHOLD = 0.001;  // mv
    public static final double REFERENCE_RESOLUTION_THRESHOLD_MULTIPLE = 0.01;  // %
    private static final double ZERO_VALUE_MAX_PRECISION = 0.000000001;  // The max decimal precision for a value to be considered zero

    
    /**
     * Notch filter transmission values keyed by name. A TreeMap keeps getFilterOptions in
     * ascending key order, and because every key has three digits, that order is also by
     * wavelength.
     */
    private static final Map<String, Double> filterValues = new TreeMap<>();
    
    /**
     * Runs once at class load, before any instance reads the map. The default filterSelection of
     * 488nm must stay among these keys, or getSelectedFilterValue fails when it unboxes a null.
     */
    static
    {
        // Get the values for the filters from the wavelength compensating notch filter resource
        
        filterValues.put("560nm", 20.30937);
        filterValues.put("532nm", 23.01474);
        filterValues.put("510nm", 20.38354);
        filterValues.put("488nm", 24.68562);
        filterValues.put("475nm", 31.94145);
        filterValues.put("445nm", 25.14908);
        filterValues.put("413nm", 48.05273);
    }
    
    /**
     * Supplies samples, regions, reference data and the plot view; it stays fixed for the model's
     * lifetime.
     */
    private final RSKDataset dataset;
    /**
     * Channels that pass isIrradianceCalibrationChannel. Only the first constructor fills it, and
     * only to decide whether any channel can be calibrated.
     */
    private List<L2RuskinChannel> supportedChannels = new ArrayList<>();
    /**
     * The single channel this model calibrates. Its index is 1-based, so lookups into the dataset
     * subtract one.
     */
    private L2RuskinChannel channel;
    /**
     * 1-based index of the temperature channel that corrects the radiometer. It is taken from the
     * calibration's correction channel list at the equation's temperature order.
     */
    private int temperatureChannelIndex;
    /**
     * Working copy of the channel's temporary calibration. calculateX and calculateC overwrite its
     * coefficient arrays in place, and storeCalibration publishes it.
     */
    private IL2Calibration calibration;
    private int statisticsSampleSize = DEFAULT_STATISTICS_SAMPLE_SIZE;
    /**
     * Absolute sample indices (the dataset's first sample index included) of the enabled core
     * points. updateSampleIndices rebuilds it, and it is sent to the plot and in editor events.
     */
    private Integer[] sampleIndices = {};  // selected sample indices (from the plot)
    /**
     * Progress counter for the store job, advanced in steps of 10 and by reprocessing polls, and
     * reset to zero when the job finishes.
     */
    private int calibrationStoreProgress = 0;
    /**
     * True from the call to storeCalibration until the store job's done listener clears it;
     * isCalibrating reports it.
     */
    private boolean isCalibrationStoreInProgress = false;
    private boolean isFullCalibration = false;
    
    public boolean isFullCalibration() {
        return isFullCalibration;
    }
    public void setIsFullCalibration(boolean isFullCalibration) {
        this.isFullCalibration = isFullCalibration;
    }

    /**
     * Empty until a store job finds a marketing name on the remote instrument description;
     * getInstrumentName then returns that name.
     */
    private String instrumentName = "";
    /**
     * Copy-on-write, so a listener can add or remove listeners while notifyChangeListeners
     * iterates, without a ConcurrentModificationException.
     */
    private final List<IPropertyChangeListener> changelisteners = new CopyOnWriteArrayList<>();

    private double darkOffset = 0.0;  // RBR reference only, dB Tail to dB Head offset in RBR software, units =  mW/cm2/b (millwatts)
    private double irLightFlux = 0.508;  // Power Meter only, units = millwatts
    private double totalLightFlux = 0.702;  // Power Meter only, units = millwatts
    /**
     * getIrFilterTransmission reports 1 minus this loss, which is 0.985 for the default.
     * computeNetSpectralIrradiance instead scales the IR flux by 1 plus the loss.
     */
    private double transmissionLoss = 0.015;  // Power Meter only, units = percent e.g 60% (transmission loss of ir radiation through the filters)
    /**
     * Seeded from getParFilterFactor as 0.975 × (100 + 2 × 0.255917203 + 0.288052909) / 100 ≈
     * 0.9828. computeAdjustedPPFDensity divides by it; setFilterTransmissionFactor replaces it and
     * recalculates.
     */
    private double filterTransmissionFactor = getParFilterFactor();  // Power Meter only, units = percent (the transmission loss from the wavelength compensating notch filter)
    
    private String referenceSelection = REFERENCE_RBR;  // Quadrante only, RBR reference or Power Meter?
    private String filterSelection = "488nm";  // Quadrante only, the wavelength compensating notch filter selected (controls the filterTransmission)
    /**
     * Used with darkOffset when the RBR reference is selected: the reference irradiance is this
     * value minus darkOffset, so 12.5 and 0.5 give 12.0.
     */
    private double netSpectralIrradianceOfRbrReference = 0.0;  // Quadrante only, the spectral irradiance of the reference RBR
    private ReferenceStandardEquipment referenceStandardEquipment;
    
    /**
     * Plateau points that the gain and offset are fitted from. Only enabled ones count, and more
     * than two enabled points make calculateGainAndOffset throw, which calculateC logs.
     */
    private List<CalibrationPoint> coreCalibrationPoints = new ArrayList<>(); // the user selected calibration plateaus
    /**
     * Bath points with a zero reference; they drive the temperature correction fit and the offset
     * residual checks.
     */
    private List<CalibrationPoint> temperatureCalibrationPoints = new ArrayList<>();
    /**
     * The point currently being edited from the plot; updateSampleSelction moves only this one.
     */
    private CalibrationPoint selection;

    /**
     * Uses the channel named by the first calibration region, or the first irradiance calibration
     * channel when there is no region. With no such channel, it returns at once and leaves channel
     * and calibration null. The later calls run in dependency order: points need the temperature
     * channel index, and the coefficients and sample indices need the points.
     */
    public IrradianceCalibrationModel(RSKDataset dataset)
    {
        this.dataset = dataset;
        
        populateSupportedChannels();
        
        if(supportedChannels.isEmpty())
        {
            return;
        }
        
        // getChannelIndexFromCalibrationRegion yields a 0-based index, which is what
        // dataset.getChannel expects.
        channel = getSelectedChannel(getChannelIndexFromCalibrationRegion());
        // Works on a copy, so edits stay out of the channel until storeCalibration adds the result
        // to the dataset.
        calibration = channel.getTemporaryCalibration().copy();
        
        initializeTemperatureChannel();
        populateTemperatureCalibrationData();
        populateCoreCalibrationData();
        calculateCoefficients();
        updateSampleIndices();
    }
    
    /**
     * For a caller that has already chosen the channel. It skips the supported-channel check and
     * runs the same setup sequence.
     */
    public IrradianceCalibrationModel(RSKDataset dataset, L2RuskinChannel channel)
    {
        this.dataset = dataset;
        this.channel = channel;
        calibration = channel.getTemporaryCalibration().copy();
        initializeTemperatureChannel();
        populateTemperatureCalibrationData();
        populateCoreCalibrationData();
        calculateCoefficients();
        updateSampleIndices();
    }
    private L2RuskinChannel getSelectedChannel(int index)
    {
        return dataset.getChannel(index);
    }

    /**
     * Collects the sample indices of enabled core points before topping up the list, so a point
     * added here is not among them. When fewer than two core points exist, one blank point is
     * added, which itself reruns calculateCoefficients. Starting from no points therefore leaves
     * one.
     */
    private void updateSampleIndices()
    {
        final List<Integer> list = new ArrayList<>();
        for (final CalibrationPoint point : coreCalibrationPoints)
        {
            if (point.isEnabled())
            {
                list.add(point.getSampleIndex());
            }
        }
        if (coreCalibrationPoints.isEmpty() || coreCalibrationPoints.size() < 2)
        {
            addNewCoreCalibrationPoint();
        }
        // Publishes the indices through a CALIBRATIONSTATE editor event.
        updateCalibrationState(list.toArray(new Integer[list.size()]));
    }

    /**
     * The equation's temperature order selects which correction channel entry is the temperature
     * channel; order 0, for example, takes the first entry.
     */
    private void initializeTemperatureChannel()
    {
        final int tempOrder = Equation.get(calibration.getEquation()).getTemperatureOrder();
        temperatureChannelIndex = calibration.getCorrectionChannelIndices()[tempOrder];
    }

    /**
     * The calibration temperature is the mean temperature of the enabled core points, and 0 when
     * none are enabled. Only a non-finite mean, such as one caused by a NaN point temperature,
     * stops the update, which leaves coefficients and residuals as they were.
     */
    public void calculateCoefficients()
    {
        final double calibrationTemperature = getCalibrationTemperature(coreCalibrationPoints);
        if (!Double.isFinite(calibrationTemperature))
        {
            return;
        }

        // x must be refitted before c. The gain and offset fit reads pre-scaled values built from
        // the correction coefficients, and the residuals read both.
        calculateX(calibrationTemperature);
        calculateC();
        updateResiduals();
        notifyChangeListeners();
    }

    private void updateResiduals()
    {
        for (final CalibrationPoint data : temperatureCalibrationPoints)
        {
            // For a temperature point, the uncorrected value is the voltage after the equation's
            // raw-to-voltage step. The calculated value includes c and, because the reference is
            // zero, also serves as the residual.
            data.setUncorrectedValue(convertToVoltage(data.getVoltageRatio()));
            data.setCalculatedValue(calculateValue(data.getVoltageRatio(), data.getTemperature()));
            data.setResidual(data.getCalculatedValue());
            data.setHasError(Math.abs(data.getResidual()) > Math.abs(getOffsetAcceptableResidual()));
        }

        for (final CalibrationPoint data : coreCalibrationPoints)
        {
            if (!data.isEnabled())
            {
                continue;
            }
            // Point sample indices are absolute, while statistics windows use offsets into the
            // dataset, hence the subtraction.
            final int sampleIndex = data.getSampleIndex() - (int) dataset.getFirstSampleIndex();
            // Core points keep that offset as their uncorrected value. Once this has run,
            // getMin/MaxEnabledCoreCalibrationPoint sort on it, so the earliest enabled point
            // counts as the minimum.
            data.setUncorrectedValue(sampleIndex);
            // The core check uses calculateCalibratedValue, which leaves out c[2] even for
            // corr_irr2, unlike calculateValue used for temperature points.
            data.setCalculatedValue(calculateCalibratedValue(data.getVoltageRatio(), getTemperature(sampleIndex)));
            data.setResidual(data.getCalculatedValue() - data.getReferenceValue());
            // A NaN residual, for example from a statistics window that ran off the data, is
            // flagged as an error. So is a residual larger than the acceptable residual for the
            // point's reference.
            data.setHasError(!Double.isFinite(data.getResidual())
                          || Math.abs(data.getResidual()) > Math.abs(calculateAcceptableResidual(data.getReferenceValue())));
            
            // Full-scale check: the channel type's full-scale raw signal is converted to an
            // in-water value, using the static immersion coefficient at the point's temperature.
            // The result must reach the type's lower threshold.
            final IrradianceFullScaleValue fullScaleValue = IrradianceFullScaleValue.get(channel.getChannelKeyType());
            data.setFullScaleValue(calculateFullScaleValueInWater(getFullScaleRawSignal(fullScaleValue), getTemperature(sampleIndex)));
            data.setIsValidFullScale(data.getFullScaleValue() >= fullScaleValue.getLowerThreshold());
        }
    }
    
    /**
     * Returns a copy whose c[2] is the static immersion coefficient and leaves the model's own
     * calibration untouched. The store job sends this copy to both the logger and the remote
     * record.
     */
    private IL2Calibration getCalibrationWithStaticImmersionCoefficient()
    {
        final IL2Calibration calibrationCopy = calibration.copy();

        final double[] c = calibrationCopy.getCoreCoefficients();
        
        c[2] = getStaticImmersionCoefficient();
        
        calibrationCopy.setCoreCoefficients(c);
        return calibrationCopy;
    }
    
    /**
     * PAR is tested before the Quad check, so a Quad PAR channel gets the PAR limit.
     */
    public double getOffsetAcceptableResidual()
    {
        if (isParChannel())
        {
            return TCOMP_PAR_RESIDUAL_THRESHOLD;
        }
        return isQuadRadiometerIrradianceChannel() ? TCOMP_QUAD_RAD_RESIDUAL_THRESHOLD : TCOMP_RADIOMETER_RESIDUAL_THRESHOLD;
    }
    
    /**
     * A zero reference would give a zero limit, so it falls back to the bare fraction. Any other
     * value gives a proportional limit, which is negative for a negative value; callers compare by
     * absolute size.
     */
    private double calculateAcceptableResidual(final double value)
    {
        if ( value == 0 )
        {
            return CORE_RADIOMETER_RESIDUAL_THRESHOLD;
        }
        
        return ( value * CORE_RADIOMETER_RESIDUAL_THRESHOLD );
        
    }
    
    /**
     * NaN when the temperature window at this offset cannot be filled.
     */
    private double getTemperature(final int index)
    {
        final Statistics stats = getTemperatureStatistics(index);
        return stats == null ? Double.NaN : stats.getMean();
    }

    /**
     * corr_irr2 gives c0 + c1·c2·pre-scaled, and other equations give c0 + c1·pre-scaled. For
     * example, c = {0.1, 2, 1.5} with pre-scaled 0.4 gives 0.1 + 2·1.5·0.4 = 1.3 for corr_irr2,
     * and 0.9 otherwise.
     */
    private double calculateValue(final double voltageRatio, final double temperature)
    {
        final double[] c = calibration.getCoreCoefficients();

        switch (calibration.getEquation())
        {
            case "corr_irr2":
                return c[0] + c[1] * c[2] * calculatePreScaledValue(voltageRatio, temperature);

            default:
                return c[0] + c[1] * calculatePreScaledValue(voltageRatio, temperature);
        }
    }
    
    private double calculateCalibratedValue(final double voltageRatio, final double temperature)
    {
        final double[] c = calibration.getCoreCoefficients();
        return c[0] + c[1] * calculatePreScaledValue(voltageRatio, temperature);
    }
    
    /**
     * For a non-temperature Quadrante channel, the full-scale raw signal is the reciprocal of the
     * ranging gain, so gain 4 gives 0.25. Otherwise the channel type's fixed raw value is used.
     */
    private double getFullScaleRawSignal(final IrradianceFullScaleValue fullScaleValue)
    {
        if (channel.isQuadranteChannel() && !channel.isTemperatureChannel())
        {
            return ( 1.0 / channel.getRangingGain() );
        }
        else
        {
            return fullScaleValue.getRaw();
        }
    }
    
    /**
     * Like calculateValue for corr_irr2, but with the static immersion coefficient in place of
     * c[2], whatever the equation.
     */
    private double calculateFullScaleValueInWater(final double voltageRatio, final double temperature)
    {
        final double[] c = calibration.getCoreCoefficients();
        return c[0] + c[1] * getStaticImmersionCoefficient() * calculatePreScaledValue(voltageRatio, temperature);
    }

    /**
     * Convenience form that derives the temperature from the point's own sample position in the
     * dataset.
     */
    private double calculatePreScaledValue(final CalibrationPoint point)
    {
        return calculatePreScaledValue(point.getVoltageRatio(),
                                       getTemperature(point.getSampleIndex() - (int) dataset.getFirstSampleIndex()));
    }

    /**
     * corr_irr2 adds to the raw ratio a quadratic in the temperature difference from x[3], the
     * calibration temperature. For example, ratio 0.5 with x = {−0.02, 0.001, 0, 20} and T = 25
     * gives 0.5 − 0.02 + 0.005 = 0.485. Other equations apply gain x[2] to the voltage x[0] +
     * x[1]·raw, then add x[3] + x[4]·T + x[5]·T².
     */
    private double calculatePreScaledValue(final double voltageRatio, final double temperature)
    {
        final double[] x = calibration.getCorrectionCoefficients();
        switch (calibration.getEquation())
        {
            case "corr_irr2":
            {
                final double temperatureDifference = temperature - x[3];
                return voltageRatio + x[0] + x[1] * temperatureDifference + x[2] * temperatureDifference * temperatureDifference;
            }

            default:
                return x[2] * convertToVoltage(voltageRatio) + x[3] + x[4] * temperature + x[5] * temperature * temperature;
        }
    }

    /**
     * Only c[0] and c[1] are replaced; higher entries such as c[2] keep their values. An
     * IllegalArgumentException from the fit is logged and leaves c unchanged.
     */
    private void calculateC()
    {
        try
        {
            final double[] c = calibration.getCoreCoefficients();
            final double[] gainAndOffset = calculateGainAndOffset();
            System.arraycopy(gainAndOffset, 0, c, 0, 2);
            calibration.setCoreCoefficients(c);
        }
        catch (final IllegalArgumentException e)
        {
            LOG.error(e.getMessage());
        }
    }

    /**
     * Mean of the enabled points' temperatures; 0 when none are enabled.
     */
    private double getCalibrationTemperature(final List<CalibrationPoint> plateaus)
    {
        final List<Double> temperatures = new ArrayList<>();
        for (final CalibrationPoint data : plateaus)
        {
            if (data.isEnabled())
            {
                temperatures.add(data.getTemperature());
            }
        }
        if (temperatures.isEmpty())
        {
            return 0;
        }

        final Statistics s = new Statistics(temperatures);
        return s.getMean();
    }

    private List<CalibrationPoint> getEnabledCoreCalibrationPoints()
    {
        return coreCalibrationPoints.stream().filter(CalibrationPoint::isEnabled).collect(Collectors.toList());
    }
    
    /**
     * Dispatches on the number of enabled core points. None returns the equation's default c, one
     * uses the single-point gain, two fit a straight line, and three or more throw.
     */
    private double[] calculateGainAndOffset()
    {
        if (getEnabledCoreCalibrationPoints().isEmpty())
            return Equation.get(calibration.getEquation()).getC();

        return (switch (getEnabledCoreCalibrationPoints().size())
        {
            case 0 -> Equation.get(calibration.getEquation()).getC();
            case 1 -> calculateGainAndOffset1Point();
            case 2 -> calculateGainAndOffset2Point();
            default -> throw new IllegalArgumentException("Unexpected value: " + getEnabledCoreCalibrationPoints().size());
        });
    }

    /**
     * Fixes the roles of the two points: the minimum by uncorrected value is treated as dark with
     * reference 0, and the maximum gets the computed reference irradiance. Both references are
     * written back to the points, so later residuals compare against them. A fixed-zero minimum
     * point contributes 0 instead of its pre-scaled value. The first two fitted terms become c0
     * and c1.
     */
    private double[] calculateGainAndOffset2Point()
    {
        final CalibrationPoint minPoint = getMinEnabledCoreCalibrationPoint();
        minPoint.setReferenceValue(0.0);

        final CalibrationPoint maxPoint = getMaxEnabledCoreCalibrationPoint();        
        maxPoint.setReferenceValue(calculateReferenceIrradiance());

        final double[] ref =
                { minPoint.getReferenceValue(), maxPoint.getReferenceValue() };
        final double[] scaled =
                { minPoint.isFixedZeroCorrectedVoltageRatio() ? 0.0 : calculatePreScaledValue(minPoint),
                  calculatePreScaledValue(maxPoint) };

        final double[] coeffs = GenerateCalibrationCoefficients.calculateCoefficients(scaled, ref, 1);
        return new double[] { coeffs[0], coeffs[1] };
    }

    /**
     * Single point: the offset is 0 and the gain is c1 = reference × equation default gain ÷
     * pre-scaled value. For example, reference 50, default gain 2 and pre-scaled 0.25 give c1 =
     * 400. The point's reference then becomes pre-scaled × c1 = 100. With no enabled point, the
     * gain stays 1.0.
     */
    private double[] calculateGainAndOffset1Point()
    {
        double c1 = 1.0;
        final double reference = calculateReferenceIrradiance();
        final Optional<CalibrationPoint> coreCalibrationPoint = getEnabledCoreCalibrationPoints().stream().findFirst();
        if (coreCalibrationPoint.isPresent())
        {
            final CalibrationPoint point = coreCalibrationPoint.get();
            final int sampleIndex = point.getSampleIndex() - (int) dataset.getFirstSampleIndex();
            final double preScaledValue = calculatePreScaledValue(point.getVoltageRatio(), getTemperature(sampleIndex));
            c1 = reference * Equation.get(calibration.getEquation()).getC()[1] / preScaledValue;
            point.setReferenceValue(preScaledValue * c1);
        }
        return new double[] { 0.0, c1 };
    }

    /**
     * With the RBR reference, the result is net irradiance minus the dark offset. With the power
     * meter, PAR channels get the PPF density in µmol/s/m², and other channels get the net
     * spectral irradiance through the selected filter.
     */
    private double calculateReferenceIrradiance()
    {
        if (!isReferencePowerMeterSelected())
        {
            return this.netSpectralIrradianceOfRbrReference - this.darkOffset;
        }

        if (channel.isRbrParChannel())
        {
            return computeAdjustedPPFDensity();
        }
        return computeNetSpectralIrradiance();
    }

    /**
     * The equation decides the layout of x. corr_irr2 stores the three fit terms in x[0..2] and
     * the calibration temperature in x[3]. Other equations keep x[0..1], force x[2] to 1 and store
     * the fit in x[3..5]. Starting from a clone keeps any remaining entries.
     */
    private void calculateX(final double calibrationTemperature)
    {
        double[] x;
        switch (calibration.getEquation())
        {
            case "corr_irr2":
                x = calculateCorrIrr2X(calibrationTemperature, calibration.getCorrectionCoefficients());
                break;
            default:
                x = calculateCorrIrrX(calibrationTemperature, calibration.getCorrectionCoefficients());
        }
        calibration.setCorrectionCoefficients(x);
    }

    private double[] calculateCorrIrr2X(final double calibrationTemperature, final double[] originalCoefficients)
    {
        final double[] x = originalCoefficients.clone();
        final double[] temperatureDependenceCoefficients = calculateTemperatureDependence(temperatureCalibrationPoints, calibrationTemperature);
        System.arraycopy(temperatureDependenceCoefficients, 0, x, 0, 3);
        x[3] = calibrationTemperature;

        return x;
    }

    private double[] calculateCorrIrrX(final double calibrationTemperature, final double[] originalCoefficients)
    {
        final double[] x = originalCoefficients.clone();
        final double[] temperatureDependenceCoefficients = calculateTemperatureDependence(temperatureCalibrationPoints, calibrationTemperature);

        x[2] = 1; // gain
        System.arraycopy(temperatureDependenceCoefficients, 0, x, 3, 3);
        return x;
    }

    /**
     * Only corr_irr converts raw values to volts before the temperature fit; every other equation
     * fits the raw ratio.
     */
    private boolean requiresVoltageRatioConversion()
    {
        return "corr_irr".equals(calibration.getEquation());
    }

    /**
     * Fits a second-order polynomial of the negated signal against the temperature offset from the
     * calibration temperature. Adding the fit back to the signal therefore cancels its drift
     * toward the zero reference. At least three usable points are needed; otherwise the result is
     * all zeros, which leaves corr_irr2 without temperature correction.
     */
    private double[] calculateTemperatureDependence(final List<CalibrationPoint> plateaus, final double calibrationTemperature)
    {
        final int polynomialOrder = 2;
        final List<Double> radiometerVoltageRatios = new ArrayList<>();
        final List<Double> temperatures = new ArrayList<>();

        final boolean requiresVoltageRatioConversion = requiresVoltageRatioConversion();

        for (final CalibrationPoint data : plateaus)
        {
            // A point is skipped when it is disabled, or when its reference or converted voltage
            // is not finite. The voltage is checked even when the raw ratio is what gets fitted.
            if (!data.isEnabled()
                || !Double.isFinite(data.getReferenceValue())
                || !Double.isFinite(convertToVoltage(data.getVoltageRatio())))
            {
                continue;
            }

            temperatures.add(data.getTemperature() - calibrationTemperature);

            if (requiresVoltageRatioConversion)
            {
                radiometerVoltageRatios.add(convertToVoltage(data.getVoltageRatio()) * -1);
            }
            else
            {
                radiometerVoltageRatios.add(data.getVoltageRatio() * -1);
            }
        }

        if (!temperatures.isEmpty()
            && !radiometerVoltageRatios.isEmpty()
            && temperatures.size() > polynomialOrder
            && radiometerVoltageRatios.size() > polynomialOrder
            && radiometerVoltageRatios.size() == temperatures.size())
        {
            final double[] temperatureValues = temperatures.stream().mapToDouble(d -> d).toArray();
            final double[] voltageRatios = radiometerVoltageRatios.stream().mapToDouble(d -> d).toArray();

            return GenerateCalibrationCoefficients.calculateCoefficients(temperatureValues, voltageRatios, polynomialOrder);
        }
        return new double[polynomialOrder + 1];
    }

    /**
     * corr_irr2 uses the raw ratio directly. Other equations convert it with x[0] + x[1]·raw, so x
     * = {0.01, 2.5} turns 0.2 into 0.51.
     */
    private double convertToVoltage(final double raw)
    {
        final double[] x = calibration.getCorrectionCoefficients();

        switch (calibration.getEquation())
        {
            case "corr_irr2":
                return raw;
            default:
                return x[0] + x[1] * raw;
        }
    }

    private void populateTemperatureCalibrationData()
    {
        temperatureCalibrationPoints = generateTemperatureCorrectionData();
    }

    /**
     * Calibration regions across the full logger time span.
     */
    private List<Region> retrieveCalibrationRegions()
    {
        return dataset.retrieveRegions(RegionType.CAL, TimeUtils.getMinimumLoggerTime(), TimeUtils.getMaximumLoggerTime());
    }

    /**
     * Without a calibration region the core list is left unchanged; at construction it is still
     * empty.
     */
    private void populateCoreCalibrationData()
    {
        final List<Region> regions = retrieveCalibrationRegions();

        if (regions.isEmpty())
        {
            return;
        }

        // TODO: Check if there is a calibration region for the current radiometer channel
        coreCalibrationPoints = generateCoreData();
    }

    public L2RuskinChannel getChannel()
    {
        return channel;
    }

    /**
     * Region channel numbers are 1-based, and subtracting one gives the 0-based index used by
     * dataset.getChannel. Without regions, the first irradiance calibration channel is used, or −1
     * when there is none.
     */
    private int getChannelIndexFromCalibrationRegion()
    {
        final List<Region> regions = retrieveCalibrationRegions();

        if (regions.isEmpty())
        {
            final Optional<L2RuskinChannel> channel = dataset
            			.getChannels().stream()
                        .filter(L2RuskinChannel::isIrradianceCalibrationChannel)
                        .findFirst();

            return channel.isPresent() ? channel.get().getIndex() - 1 : -1;
        }

        // We take the first region since we wish to open each channel in a
        // different editor instance
        return ((CalibrationRegion) regions.get(0)).getChannel() - 1;
    }

    /**
     * Replaces the list without recalculating; call calculateCoefficients afterwards to refresh
     * coefficients and residuals.
     */
    public void setCoreCalibrationPoints(final List<CalibrationPoint> coreCalibrationPoints)
    {
        this.coreCalibrationPoints = coreCalibrationPoints;
    }

    /**
     * Creates one enabled point per TCal stable region. Its temperature is the mean of the bath
     * reference source on the temperature channel, and its voltage ratio is the mean of the
     * radiometer's temperature-compensation source over the same span.
     */
    private List<CalibrationPoint> generateTemperatureCorrectionData()
    {
        final List<CalibrationPoint> plateaus = new ArrayList<>();
        for (final Region region : dataset.retrieveRegions(RegionType.TCALSTABLE, 0, 0))
        {
            final Statistics referenceStatistics = getTcalStatistics(region, CalibrationSource.TCAL_TEMP, temperatureChannelIndex);
            final Statistics dutStatistics = getTcalStatistics(region, CalibrationSource.DUT_TCOMP_RAD, channel.getIndex());
            final CalibrationPoint info = new CalibrationPoint();
            info.setIsEnabled(true);
            info.setReferenceValue(0);  // temperature calibration reference is 0 volts
            info.setTemperature(referenceStatistics.getMean());
            info.setVoltageRatio(dutStatistics.getMean());
            info.setCalculatedValue(dutStatistics.getMean());
            plateaus.add(info);
        }
        return plateaus;
    }

    /**
     * Creates one point per plateau region, sampled at the first sample at or after the plateau's
     * end, so each statistics window covers the plateau's last samples. These points get no sample
     * index or enabled flag here. An empty result is replaced by one blank point, so the list is
     * never empty.
     */
    private List<CalibrationPoint> generateCoreData()
    {
        final List<CalibrationPoint> list = new ArrayList<>();
        for (final Region region : dataset.retrieveRegions(RegionType.PLATEAU,
                                                           TimeUtils.getMinimumLoggerTime(),
                                                           TimeUtils.getMaximumLoggerTime()))
        {
            final PlateauRegion plateau = (PlateauRegion) region;
            // −1 when every sample precedes the plateau end.
            final int index = convertTimeToSampleIndex(plateau.getEnd());

            final Statistics dutStatistics = getVoltageRatioStatistics(index);
            final double temperature = getTemperature(index);

            final CalibrationPoint info = new CalibrationPoint();
            
            info.setReferenceValue(plateau.getReferenceValue());
            info.setVoltageRatio(dutStatistics.getMean());
            info.setCalculatedValue(dutStatistics.getMean());
            info.setTemperature(temperature);
            list.add(info);
        }
        if (list.isEmpty())
        {
            list.add(new CalibrationPoint());
        }
        return list;
    }

    /**
     * Mean and spread of every reference value the source recorded for the channel between the
     * region's start and end.
     */
    private Statistics getTcalStatistics(final Region region, final CalibrationSource source, final int channelId)
    {
        final List<Double> selection = new ArrayList<>();
        final List<ReferenceData> dutData = dataset.getCalibrationReferenceData(source,
                                                                                channelId,
                                                                                region.getStart(),
                                                                                region.getEnd());
        for (int j = 0; j < dutData.size(); j++)
        {
            selection.add(dutData.get(j).getValue());
        }
        return new Statistics(selection);
    }
    
    private void populateSupportedChannels()
    {
        supportedChannels.clear();
        supportedChannels = getIrradianceCalibrationChannels();
    }
    
    /**
     * One-time preparation of a dataset that returns at once once any calibration region exists.
     * Reference data are written before regions, so if the reference step throws, no calibration
     * region is stored and the next call tries again.
     */
    public static void initialize(final int datasetId, final RSKDBReader dbReader)
    {
        if (hasCalibrationRegions(datasetId, dbReader))
        {
            return;
        }
        addRadiometerTcalReferenceData(datasetId, dbReader);
        addRadiometerCalibrationRegion(datasetId, dbReader);
    }

    private static boolean hasCalibrationRegions(final int datasetId, final RSKDBReader dbReader)
    {
        return !dbReader.retrieveRegions(datasetId,
                                         RegionType.CAL,
                                         TimeUtils.getMinimumLoggerTime(),
                                         TimeUtils.getMaximumLoggerTime()).isEmpty();
    }
    
    /**
     * Reads the channel indices saved for this dataset. When none are saved, it takes the first
     * irradiance calibration channel and saves its index, so later calls see the same choice.
     */
    private static List<Integer> getChannelIndiciesFromIrradiancePropertiesTable(final int datasetId, final RSKDBReader dbReader)
    {
        final List<Integer> indicies = dbReader.getChannelIndiciesFromIrradiancePropertiesTable(datasetId);
        
        if (indicies.isEmpty())
        {
            final L2RuskinChannel channel = getFirstRadiometerChannel(dbReader);
            indicies.add(channel.getIndex());
            dbReader.addChannelIndiciesToIrradiancePropertiesTable(datasetId, indicies);
        }
        return indicies;
    }

    /**
     * Adds one calibration region per radiometer channel. Each spans the whole dataset, has a
     * plateau size of 30 and uses the lower-case radiometer source name; the region name tells PAR
     * apart from other radiometer channels.
     */
    private static void addRadiometerCalibrationRegion(final int datasetId, final RSKDBReader dbReader)
    {
        for (final L2RuskinChannel channel : getRadiometerChannels(datasetId, dbReader))
        {
            final String regionName = channel.isRbrParChannel() ? "PAR calibration" : "Radiometer calibration";
            final CalibrationRegion region = new CalibrationRegion(-1,
                                                                   dbReader.getDataset().getFirstSampleTime(),
                                                                   dbReader.getDataset().getLastSampleTime(),
                                                                   regionName,
                                                                   "");
            region.setChannel(channel.getIndex());
            region.setPlateauSize(30);
            region.setSource(CalibrationSource.RADIOMETER.name().toLowerCase(Locale.ROOT));
            dbReader.addRegion(region);
        }
    }

    /**
     * For each radiometer channel, finds the most recent temperature calibration for the logger
     * serial and the channel's first correction channel index. A missing calibration, immersion or
     * marker list throws. Bath samples and stable marker regions are shared, so they are added
     * once, from the first channel's calibration. Each channel still gets its own radiometer
     * samples.
     */
    private static void addRadiometerTcalReferenceData(final int datasetId, final RSKDBReader dbReader)
    {
        boolean addedTcalReferenceData = false;

        for (final L2RuskinChannel channel : getRadiometerChannels(datasetId, dbReader))
        {
            final int tcalTemperatureIndex = channel.getCalibration().getCorrectionChannelIndices()[0];
            final TcalCalibration calibration = TcalCalibration.getMostRecentTemperatureCalibration(dbReader.getDataset().getLoggerSerial(),
                                                                                                    tcalTemperatureIndex);

            if (calibration == null)
            {
                throw new NullPointerException("Missing temperature calibration");
            }

            final TcalImmersion immersion = calibration.getImmersion();
            if (immersion == null || calibration.getMarkers() == null || calibration.getMarkers().isEmpty())
            {
                throw new NullPointerException("Missing temperature calibration");
            }

            if (!addedTcalReferenceData)
            {
                addTcalReferenceData(dbReader, immersion);
                addTcalMarkerRegions(dbReader, calibration);
                addedTcalReferenceData = true;
            }

            addTcalRadiometerData(dbReader, channel.getIndex(), immersion);
        }
    }
    
    public String getFilename()
    {
        return dataset.getFilename();
    }
    
    public double getFilterTransmissionFactor()
    {
        return filterTransmissionFactor;
    }

    /**
     * Null when no channel qualifies.
     */
    private static L2RuskinChannel getFirstRadiometerChannel(final RSKDBReader dbReader)
    {
        final Optional<L2RuskinChannel> channel = dbReader.getDataset().getChannels().stream()
                                            .filter(L2RuskinChannel::isIrradianceCalibrationChannel)
                                            .findFirst();
        return channel.isPresent() ? channel.get() : null;
    }
    
    /**
     * A fresh list of the channels that pass isIrradianceCalibrationChannel, in dataset order.
     */
    public List<L2RuskinChannel> getIrradianceCalibrationChannels()
    {
        return dataset.getChannels().stream()
                        .filter(L2RuskinChannel::isIrradianceCalibrationChannel)
                        .collect(Collectors.toList());
    }

    /**
     * Channels whose 1-based index appears in the saved index list.
     */
    private static List<L2RuskinChannel> getRadiometerChannels(final int datasetId, final RSKDBReader dbReader)
    {
        final List<Integer> indicies = getChannelIndiciesFromIrradiancePropertiesTable(datasetId, dbReader);
        return dbReader.getDataset().getChannels().stream()
                        .filter(c -> indicies.contains(c.getIndex()))
                        .collect(Collectors.toList());
    }

    /**
     * Each marker of the temperature calibration becomes a TCALSTABLE region, which
     * generateTemperatureCorrectionData later reads back as a temperature point.
     */
    private static void addTcalMarkerRegions(final RSKDBReader dbReader, final TcalCalibration calibration)
    {
        for (final TcalMarker marker : calibration.getMarkers())
        {
            final Region r = new Region(-1, marker.getStartTime(), marker.getEndTime(), "TCal Stable");
            r.setRegionType(RegionType.TCALSTABLE);
            dbReader.addRegion(r);
        }
    }

    /**
     * Stores the bath samples under a new TCAL_TEMP source for the immersion's channel. No samples
     * throws NullPointerException, and a source id of −1 throws IllegalArgumentException before
     * any data is written.
     */
    private static void addTcalReferenceData(final RSKDBReader dbReader, final TcalImmersion immersion)
    {
        final L2DatabaseManager manager = new L2DatabaseManager();
        final List<ReferenceData> samples = manager.retrieveBathSamples(immersion);

        if (samples == null || samples.isEmpty())
        {
            throw new NullPointerException("Missing reference tcal data");
        }

        final int id = dbReader.addCalibrationSource(CalibrationSource.TCAL_TEMP.name().toLowerCase(Locale.ROOT),
                                                     immersion.getChannelIndex());

        if (id == -1)
        {
            throw new IllegalArgumentException("Failed to create source ID");
        }
        dbReader.addCalibrationData(samples, id);
    }

    /**
     * Same pattern for one radiometer channel, with that channel's logger samples stored under a
     * DUT_TCOMP_RAD source.
     */
    private static void addTcalRadiometerData(final RSKDBReader dbReader, final int channelIndex, final TcalImmersion immersion)
    {
        final L2DatabaseManager manager = new L2DatabaseManager();
        final List<ReferenceData> samples = manager.retrieveChannelSamples(dbReader.getDataset().getLoggerSerial(), channelIndex, immersion);

        if (samples == null || samples.isEmpty())
        {
            throw new NullPointerException("Missing reference tcal data for radiometer channel");
        }

        final int id = dbReader.addCalibrationSource(CalibrationSource.DUT_TCOMP_RAD.name().toLowerCase(Locale.ROOT),
                                                     channelIndex);

        if (id == -1)
        {
            throw new IllegalArgumentException("Failed to create source ID");
        }
        dbReader.addCalibrationData(samples, id);
    }
    
    public IL2Calibration getCalibration()
    {
        return calibration;
    }

    public long getCalibrationDate()
    {
        return this.dataset.getCalibrationDate();
    }
    
    public String getCalibrationEquationType()
    {
        return this.calibration.getEquation();
    }
    
    public long getFirstSampleTime()
    {
        return dataset.getFirstSampleTime();
    }
    
    public int getLoggerSerial()
    {
        return dataset.getLoggerSerial();
    }
    
    public int getStatisticsSampleSize()
    {
        return statisticsSampleSize;
    }

    /**
     * A background job polls every 10 ms until the plot view exists and reports setup complete.
     * Then, on the UI thread, it pushes the current sample indices to the plot and republishes the
     * calibration state.
     */
    public void setCalibrationMode()
    {
        final Job job = new Job("Set RSK file to calibration mode")
        {
            @Override
            protected IStatus run(IProgressMonitor monitor)
            {
                waitForChartToInitialize();
                return Status.OK_STATUS;
            }

            private void waitForChartToInitialize()
            {
                while (dataset.getPlotView() == null || !((ChartPart) dataset.getPlotView()).isSetupComplete())
                {
                    try
                    {
                        Thread.sleep(10);
                    }
                    catch (final InterruptedException e)
                    {
                        // Restores the interrupt flag, and the loop keeps waiting for the chart.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };

        job.addJobChangeListener(new JobChangeAdapter()
        {
            @Override
            public void done(final IJobChangeEvent event)
            {
                Display.getDefault().asyncExec(() ->
                {
                    dataset.getPlotView().setCalibrationPoints(sampleIndices);
                    updateCalibrationState(sampleIndices);
                });
            }
        });
        job.setSystem(true);
        job.schedule();
    }
    
    /**
     * Each reference-input setter stores its value and then reruns calculateCoefficients, so
     * coefficients, residuals and listeners update together.
     */
    public void setDarkOffset(final double darkOffset)
    {
        this.darkOffset = darkOffset;
        calculateCoefficients();
    }
    
    public void setFilterTransmissionFactor(double filterTransmissionFactor)
    {
        this.filterTransmissionFactor = filterTransmissionFactor;
        calculateCoefficients();
    }
    
    private void updateCalibrationState(Integer[] points)
    {   
        sampleIndices = points;
        notifyCalibrationStateChange(true);
    }

    /**
     * The payload is positional: the enable flag, a fixed true, the window size, the sample
     * indices, the channel name, a fixed false and 0.
     */
    public void notifyCalibrationStateChange(final boolean enable)
    {
        final Object[] data =
        { enable, true, getStatisticsSampleSize(), sampleIndices, channel.getName(), false, 0 };
        new EventManager().post(new EditorUpdateEvent(this, dataset, EditorUpdateEvent.UpdateRequest.CALIBRATIONSTATE, data));
    }

    public List<CalibrationPoint> getTemperatureCalibrationPoints()
    {
        return temperatureCalibrationPoints;
    }
    
    public List<CalibrationPoint> getCoreCalibrationPoints()
    {
        return coreCalibrationPoints;
    }
    
    /**
     * Minimum by reference value over all core points, enabled or not; empty when the list is
     * empty.
     */
    public Optional<CalibrationPoint> getLowCoreCalibrationPoint()
    {
    	// Get the calibration point with the lowest value
    	
    	return coreCalibrationPoints.stream()
    	        .min(Comparator.comparing(CalibrationPoint::getReferenceValue));
    }
    
    public boolean isCalibrating()
    {
        return isCalibrationStoreInProgress;
    }
    
    public int getCalibrationStoreProgress()
    {
        return calibrationStoreProgress;
    }
    
    /**
     * Marks the store as running and schedules a job whose steps run in a fixed order. It sets the
     * calibration time from the dataset, writes to the logger, creates the remote record (passing
     * whether the logger write succeeded), adds the calibration to the RSK, then reprocesses. The
     * logger and record both receive the immersion copy before addCalibrationToRSK overwrites
     * c[2].
     */
    public void storeCalibration()
    {
        isCalibrationStoreInProgress = true;
        final Job job = new Job("Calibration store")
        {
            @Override
            protected IStatus run(IProgressMonitor monitor)
            {
                commitSelectedPointsToRSK();
                calibration.setCalibrationTime(dataset.getCalibrationDate());
                createSFCalibrationRecord(addCalibrationToLogger());
                addCalibrationToRSK();
                reprocessRSKFile();
                return Status.OK_STATUS;
            }

            private void commitSelectedPointsToRSK()
            {
            }

            private void incrementProgress(int increment)
            {
                calibrationStoreProgress += increment;
            }

            // Starts reprocessing and polls every 100 ms. Each poll adds the progress left at the
            // start, scaled by the reported percent; for example, 70 left at 50% adds 35.
            private void reprocessRSKFile()
            {
                dataset.startReprocessData();
                int remainingProgress = 100 - calibrationStoreProgress;

                while (dataset.isReprocessingData())
                {
                    try
                    {
                        Thread.sleep(100);
                        incrementProgress((int) (remainingProgress * (dataset.getDataReprocessingProgress() / 100.0)));
                    }
                    catch (final InterruptedException e)
                    {
                        Thread.currentThread().interrupt();
                        LOG.error(e.getMessage(), e);
                    }
                }
            }

            // For corr_irr2, the RSK copy gets c[2] = 1.0, unlike the immersion value sent to the
            // logger and record. This also changes the model's own calibration.
            private void addCalibrationToRSK()
            {
                if (calibration.getEquation().equals("corr_irr2"))
                {
                    final double[] c = calibration.getCoreCoefficients();
                    c[2] = 1.0;
                    calibration.setCoreCoefficients(c);
                }
                dataset.addCalibrations(new IL2Calibration[] { calibration });
                incrementProgress(10);
            }

            // Looks the instrument up by model name plus the serial zero-padded to six digits, so
            // serial 1234 becomes 001234. Returns false when the instrument is not found or the
            // write throws; only the exception path advances progress here.
            private boolean addCalibrationToLogger()
            {
                InstrumentRegistry instrumentRegistry = (InstrumentRegistry) LocalInstrumentManager.getSingleton().getRegistry();
                String serialNumber = String.format("%06d", dataset.getLoggerSerial());
                
                ICalibrationModel instrument = (ICalibrationModel) instrumentRegistry.getInstrument(dataset.getLoggerModel() + " " + serialNumber);
                
                if(instrument == null)
                {
                    LOG.error(String.format("Unable to find instrument %s %s", dataset.getLoggerModel(), serialNumber));
                    return false;
                }
                try
                {
                    return instrument.setCalibrationCoefficients(new IL2Calibration[]{ getCalibrationWithStaticImmersionCoefficient() });
                }
                catch (RBRInstrumentException e1)
                {
                    LOG.error(e1.getMessage());
                    incrementProgress(10);
                    return false;
                }
            }

            // Builds the record from the immersion copy, using the dataset's calibration date as
            // the measurement date. A missing technician ends the step early, with no record and
            // no progress. The logger storage time is set only when the logger write succeeded.
            // Developer mode writes the certificate locally and opens it instead of uploading.
            private void createSFCalibrationRecord(final boolean storedInLogger)
            {
                try
                {
                    final SFInstrument instrument = SalesforceManager.getSFDescription(dataset.getLoggerSerial().toString());
                    // Remote channels are 0-based, while the channel index is 1-based.
                    final SFChannel sfChannel = instrument.getChannels().get(channel.getIndex() - 1);
                    
                    final IL2Calibration calibrationWithImmersion = getCalibrationWithStaticImmersionCoefficient();
                    calibrationWithImmersion.setMeasurementDate(dataset.getCalibrationDate());
                    final SFCalibration sfCalibration = calibrationWithImmersion.toSFCalibration();
                    SFTechnician tech = SalesforceManager.getTechnician(RuntimeOptions.getOperator());

                    if (instrument.getMarketingName() != null)
                    {
                        instrumentName = instrument.getMarketingName();
                    }

                    if (tech != null)
                    {
                        sfCalibration.setOperator(tech.getId());
                    }
                    else
                    {
                        LOG.error("Trying to create radiometer calibration document with a NULL technician");
                        return;
                    }
                    
                    if (storedInLogger)
                    {
                        sfCalibration.setDateStoredInLogger(System.currentTimeMillis());
                    }
                    final PdfCertificate certificate = addCertificateToCalibration(instrument, sfCalibration, sfChannel);
                    
                    if (RuntimeOptions.isDeveloper())
                    {
                        writeAndOpenCertificateToFile(certificate, sfCalibration);
                    }
                    else
                    {
                        SalesforceManager.addCalibration(instrument, sfChannel, sfCalibration);
                    }
                    
                }
                catch (final IOException | ConnectionException e)
                {
                    LOG.error("Failed to create Salesforce calibration record: " + e.getMessage());
                }
                incrementProgress(10);
            }

            // The certificate name set by addCertificateToCalibration becomes the file name in the
            // last used data directory. Program.launch opens the file with the system's default
            // handler.
            private void writeAndOpenCertificateToFile(PdfCertificate certificate, final SFCalibration sfCalibration)
            {
                String pdfName = sfCalibration.getCertificateName();
                String pdfTempFilePath = Path.of(RBRPreferences.getLastDataDirectory(), pdfName).toString();

                try
                {
                    certificate.write(pdfTempFilePath);
                    Program.launch(pdfTempFilePath);
                }
                catch (IOException e)
                {
                    LOG.error(String.format("Failed to write and open calibration certificate %s: %s", pdfTempFilePath, e.getMessage()));
                }
            }
        };
        
        // Runs when the job ends: asks the editor to refresh its data, then clears the running
        // flag and the progress.
        job.addJobChangeListener(new JobChangeAdapter()
        {
            @Override
            public void done(final IJobChangeEvent event)
            {
                new EventManager().post(new EditorUpdateEvent(this, dataset, EditorUpdateEvent.UpdateRequest.REFRESHDATA, new Integer[] {}));
                isCalibrationStoreInProgress = false;
                resetProgress();
            }

            private void resetProgress()
            {
                calibrationStoreProgress = 0;
            }
        });
        job.setSystem(true);
        job.schedule();
    }
    
    /**
     * Returns null when no certificate applies to the channel, leaving the record without a body.
     * Otherwise it signs with the current operator, renders, stores the bytes and names the file
     * serial_type_channel_time.pdf. For example, serial 1234 with a PAR channel at index 3 gives
     * 1234_PAR_3_ followed by the formatted calibration time.
     */
    private PdfCertificate addCertificateToCalibration(SFInstrument sfInstrument, SFCalibration sfCalibration, SFChannel sfChannel) throws IOException
    {
        PdfCertificate pdf = CalibrationCertificate.getPdfForChannel(sfCalibration, sfChannel, sfInstrument, this);

        if (pdf == null)
        {
            return null;
        }
        pdf.addOperatorSignature(RuntimeOptions.getOperator());
        pdf.renderContent();
        sfCalibration.setCertificateBody(pdf.getBytes());
        sfCalibration.setCertificateName(String.format("%d_%s_%d_%s.pdf", 
                                                        getLoggerSerial(),
                                                        channel.isPARChannel() ? "PAR" : "rad",
                                                        sfChannel.getChannelIndex(),
                                                        TimeUtils.formatInstantForFilename(calibration.getCalibrationTime())));
        return pdf;
    }
    
    
    /**
     * Only enabled points count, so a disabled point whose error flag is stale is ignored.
     */
    public boolean hasErrors()
    {
        if (temperatureCalibrationPoints.stream().anyMatch(p -> p.isEnabled() && p.hasError())
            || coreCalibrationPoints.stream().anyMatch(p -> p.isEnabled() && p.hasError()))
        {
            return true;
        }
        return false;
    }
    
    public String getInstrumentName()
    {
        return instrumentName;
    }
    
    /**
     * Appends a blank point and recalculates.
     */
    public void addNewCoreCalibrationPoint()
    {
        coreCalibrationPoints.add(new CalibrationPoint());
        calculateCoefficients();
    }
    
    /**
     * Reselecting the current point does nothing. A null selection still refreshes the sample
     * indices but posts no cursor event. Otherwise the plot gets the indices and the cursor moves
     * to the point's offset into the dataset.
     */
    public void selectCalibrationPoint(CalibrationPoint item)
    {
        if (selection != null && selection.equals(item))
        {
            return;
        }
        selection = item;
        updateSampleIndices();
        
        if (item != null)
        {
            dataset.getPlotView().setCalibrationPoints(sampleIndices);
            Integer data = item.getSampleIndex() - (int)dataset.getFirstSampleIndex();
            new EventManager().post(new EditorUpdateEvent(this, dataset, EditorUpdateEvent.UpdateRequest.CURSOR, data));
        }
    }
    
    /**
     * sampleIndex is an offset into the dataset, and the point stores it as absolute; first sample
     * index 1000 with offset 25 stores 1025. Nothing happens without an enabled selection or when
     * the position is unchanged. A window that cannot be filled keeps the old voltage ratio and
     * deviation, while the temperature becomes NaN.
     */
    public void updateSampleSelction(int sampleIndex)
    {
        if (selection == null || !selection.isEnabled())
        {
            return;
        }
        
        if (sampleIndex + dataset.getFirstSampleIndex() == selection.getSampleIndex())
        {
            return;
        }
        
        selection.setSampleIndex(sampleIndex + (int)dataset.getFirstSampleIndex());
        
        // The voltage ratio comes from the raw channel and the standard deviation from the
        // calibrated channel, both over the same window.
        Optional.ofNullable(getVoltageRatioStatistics(sampleIndex))
                .map(Statistics::getMean)
                .ifPresent(selection::setVoltageRatio);
        selection.setTemperature(getTemperature(sampleIndex));
        
        Optional.ofNullable(getChannelStatistics(sampleIndex))
                .map(Statistics::getStandardDeviation)
                .ifPresent(selection::setStandardDeviation);
        
        calculateCoefficients();
        updateSampleIndices();
    }
    
    private Statistics getChannelStatistics(final int sampleIndex)
    {
    	return getStatistics(dataset.getChannel(channel.getIndex() - 1), sampleIndex);
    }

    private Statistics getVoltageRatioStatistics(final int sampleIndex)
    {
    	return getStatistics(dataset.getRawChannel(channel.getIndex() - 1), sampleIndex);
    }

    /**
     * temperatureChannelIndex is 1-based, hence the minus one.
     */
    private Statistics getTemperatureStatistics(final int index)
    {
        IRuskinChannel temperatureChannel = dataset.getChannel(temperatureChannelIndex - 1);
        return getStatistics(temperatureChannel, index);
    }

    /**
     * Takes statisticsSampleSize samples ending at index and walking back, so size 10 at index 12
     * uses samples 12 down to 3. Returns null if the window would pass sample 0, if the index
     * exceeds the item count, or if any sample is null or NaN. Index 5 with size 10 therefore
     * gives null.
     */
    private Statistics getStatistics(final IRuskinChannel channel, final int index)
    {
        final List<Double> range = new ArrayList<>();
        for (int j = 0; j < statisticsSampleSize; j++)
        {
            if (index > channel.getItemCount() ||
                index - j < 0 ||
                channel.getY(index - j) == null ||
                channel.getY(index - j).equals(Double.NaN))
            {
                return null;
            }
            range.add(channel.getY(index - j).doubleValue());
        }
        return StandardDeviation.calculateStatistics(range);
    }
    
    /**
     * Announces the new window size, then recomputes every enabled core point's statistics and the
     * coefficients.
     */
    public void setStatisticsSampleSize(final int statisticsSampleSize)
    {
        this.statisticsSampleSize = statisticsSampleSize;
        new EventManager().post(new EditorUpdateEvent(this, dataset, EditorUpdateEvent.UpdateRequest.CALSTATSCHANGE, statisticsSampleSize));
        recalculateStatistics();
    }
    
    /**
     * Only enabled core points are refreshed; temperature points keep their bath means.
     */
    private void recalculateStatistics()
    {
        for (final CalibrationPoint data : coreCalibrationPoints)
        {
            if (!data.isEnabled())
            {
                continue;
            }

            final int index = data.getSampleIndex() - (int) dataset.getFirstSampleIndex();
            final Statistics stats = getVoltageRatioStatistics(index);
            final double temperature = getTemperature(index);
            // If the new window is too large for a point's index, the statistics are null and the
            // voltage ratio becomes NaN.
            data.setVoltageRatio(stats == null ? Double.NaN : stats.getMean());
            data.setTemperature(temperature);
        }
        calculateCoefficients();
    }

    /**
     * Each listener receives an event with an empty property name and null values, so it has to
     * reread the model.
     */
    public void notifyChangeListeners()
    {
        for (final IPropertyChangeListener listener : changelisteners)
        {
            listener.propertyChange(new PropertyChangeEvent(this, "", null, null));
        }
    }

    /**
     * A listener that is already registered is not added again.
     */
    public void addPropertyChangeListener(final IPropertyChangeListener listener)
    {
        if (!changelisteners.contains(listener))
        {
            changelisteners.add(listener);
        }
    }

    public void removePropertyChangeListener(final IPropertyChangeListener listener)
    {
        changelisteners.remove(listener);
    }
    
    /**
     * Linear scan for the first sample whose time is at or after the given time; −1 when there is
     * none.
     */
    private int convertTimeToSampleIndex(final long time)
    {
        for (int i = 0; i < channel.getItemCount(); i++)
        {
            if (channel.getX(i).longValue() >= time)
            {
                return i;
            }
        }
        return -1;
    }
    
    public String getChannelUnits()
    {
        return channel.getUnits();
    }
    
    public boolean isQuadRadiometerIrradianceChannel()
    {
        if (this.isQuadranteChannel()
            && channel.isRadiometerIrradianceChannel())
        {
            return true;
        }
        return false;
    }
    
    public boolean isQuadRadiometerPARChannel()
    {
        if (this.isQuadranteChannel()
            && channel.isRbrParChannel())
        {
            return true;
        }
        return false;
    }

    public boolean isQuadranteChannel()
    {
        return channel.isQuadranteChannel();
    }
    
    public boolean isRadiometerChannel()
    {
        return channel.isRadiometerChannel();
    }

    public boolean isRadiometerIrradianceChannel()
    {
        return channel.isRadiometerIrradianceChannel();
    }

    public boolean isParChannel()
    {
    	return channel.isRbrParChannel();
    }
    
    /**
     * Case-insensitive comparison of the channel units with v.
     */
    public boolean isVoltageUnits()
    {
        return getChannelUnits().toLowerCase().equals("v");
    }
    
    /**
     * Precedence: a c2 coefficient in the instrument's configuration first, then the UV value for
     * corr_irr2 or lin on a sensor whose wavelength text contains 380, then the default. Each call
     * queries the remote instrument description.
     */
    public double getStaticImmersionCoefficient()
    {
        if (this.hasStaticImmersionCoefficientInConfigurationFile())
        {
            return getStaticImmersionCoefficientFromConfigurationFile();
        }
        else if ((calibration.getEquation().equals("corr_irr2")
            || calibration.getEquation().equals("lin")) 
            && channel.getSensorWavelength().contains(STATIC_IMERRSION_COEFFICIENT_UV_WAVELENGTH))
        {
            return STATIC_IMERRSION_COEFFICIENT_UV;
        }
        return STATIC_IMERRSION_COEFFICIENT;
    }
    
    /**
     * A SalesforceException counts as no entry, and so does a missing description or
     * configuration.
     */
    private boolean hasStaticImmersionCoefficientInConfigurationFile()
    {
        try
        {
            return Optional.ofNullable(SalesforceManager.getSFDescription(Integer.toString(dataset.getLoggerSerial())))
                           .map(SFInstrument::getConfiguration)
                           .map(config -> config.hasCalibrationCoefficientForChannel(getConfigurationChannelIndex(),
                                                                                     STATIC_IMERRSION_COEFFICIENT_LABEL))
                           .orElse(false);
        }
        catch (SalesforceException e2)
        {
            return false;
        }
    }
    
    /**
     * Checks for the entry again, and falls back to 1.0 when it is missing or the lookup fails.
     */
    private double getStaticImmersionCoefficientFromConfigurationFile()
    {
        try
        {
            if (!hasStaticImmersionCoefficientInConfigurationFile())
            {
                return 1.0;
            }
            return SalesforceManager.getSFDescription(Integer.toString(dataset.getLoggerSerial()))
                                          .getConfiguration()
                                          .getCalibrationCoefficientForChannel(getConfigurationChannelIndex(),
                                                                               STATIC_IMERRSION_COEFFICIENT_LABEL);
        }
        catch (SalesforceException e)
        {
            return 1.0;
        }
    }

    /**
     * Configuration channels are 0-based, while the calibration's channel index is 1-based.
     */
    private int getConfigurationChannelIndex()
    {
        return calibration.getChannelIndex() - 1;
    }
    
    public void setQuadranteReference(ReferenceStandardEquipment reference)
    {
        referenceStandardEquipment = reference;
    }
    
    public ReferenceStandardEquipment getQuadranteReference()
    {
        return referenceStandardEquipment;
    }
    
    public String getReferenceInstruments()
    {
        return REFERENCE_INSTRUMENTS;
    }
    
    public List<String> getReferenceOptions()
    {
        return REFERENCE_DEVICES;
    }
    
    public void setReferenceSelection(final String reference)
    {
        if (!REFERENCE_DEVICES.contains(reference))
        {
            throw new IllegalArgumentException(String.format("Invalid reference selection: %s", reference));
        }
        referenceSelection = reference;
        calculateCoefficients();
    }
    
    public String getReferenceSelection()
    {
        return referenceSelection;
    }

    public boolean isReferencePowerMeterSelected()
    {
        return referenceSelection.equals(REFERENCE_POWER_METER);
    }

    public double getDarkOffset()
    {
        return darkOffset;
    }

	public double getIrLightFlux() 
	{
		return irLightFlux;
	}
	
	public void setIrLightFlux(double irLightFlux) 
	{
		this.irLightFlux = irLightFlux;
		calculateCoefficients();
	}
	
	public double getTotalLightFlux() 
	{
		return totalLightFlux;
	}
	
    /**
     * BigDecimal keeps the decimal subtraction exact, so a loss of 0.015 gives exactly 0.985. The
     * setter inverts it the same way.
     */
    public double getIrFilterTransmission()
    {
        BigDecimal loss = BigDecimal.valueOf(transmissionLoss);
        return BigDecimal.ONE.subtract(loss).doubleValue();
    }
    
    public void setIrFilterTransmission(double irFilterTransmissionFactor)
    {
        BigDecimal filterFactor = BigDecimal.valueOf(irFilterTransmissionFactor);
        transmissionLoss = BigDecimal.ONE.subtract(filterFactor).doubleValue();
        calculateCoefficients();
    }
	
	public void setTotalLightFlux(final double totalLightFlux) 
	{
		this.totalLightFlux = totalLightFlux;
		calculateCoefficients();
	}
	
	/**
	 * Keys come out in TreeMap order, from 413nm to 560nm.
	 */
	public List<String> getFilterOptions()
	{
		return Arrays.asList(filterValues.keySet().toArray(String[]::new));
	}

	/**
	 * For an unknown filter name the map returns null, and unboxing it throws
	 * NullPointerException; selectFilter rejects such names before storing them.
	 */
	public double getFilterValue(final String filter)
	{
		return filterValues.get(filter);
	}

	/**
	 * Highest uncorrected value among enabled points, or null when none is enabled. For core
	 * points that value is the sample offset set by updateResiduals.
	 */
	protected CalibrationPoint getMaxEnabledCoreCalibrationPoint()
    {
        return getEnabledCoreCalibrationPoints().stream()
                .sorted(Comparator.comparingDouble(CalibrationPoint::getUncorrectedValue).reversed())
                .findFirst().orElse(null);
    }
	
	/**
	 * Lowest uncorrected value among enabled points, or null when none is enabled; for core
	 * points, this is the earliest sample.
	 */
	protected CalibrationPoint getMinEnabledCoreCalibrationPoint()
    {
	    return getEnabledCoreCalibrationPoints().stream()
                .sorted(Comparator.comparingDouble(CalibrationPoint::getUncorrectedValue))
                .findFirst().orElse(null);
    }
	
	public double getSelectedFilterValue()
	{
		return getFilterValue(getFilterSelection());
	}
	
	public void selectFilter(String filter)
	{
		if (!filterValues.containsKey(filter))
		{
			throw new IllegalArgumentException(String.format("Invalid filter selection: %s", filter));
		}
		filterSelection = filter;
		calculateCoefficients();
	}
	
	public String getFilterSelection()
	{
		return filterSelection;
	}
	
	/**
	 * The filter factor for PAR filters. 
	 * @return The percentage of irradiance passed by the filter for PAR calculations. 
	 */
	private static double getParFilterFactor()
	{	
		// Returns the percentage of additional power (relative to a 400nm to 700nm PAR measurement) that will be 
		// measured by the filter  
		
		return (PAR_FILTER_TRANSMISSION_EFFICIENCY / 100) * (100 + getPar400nmCutoffPowerExcess() + getPar700nmCutoffPowerExcess()) / 100;
	}

	/**
	 * 2 × 0.255917203 ≈ 0.5118.
	 */
	private static double getPar400nmCutoffPowerExcess()
	{
		// Returns how much additional power (relative to 400nm) the PAR filter will measure from 
		// the power measured from 398nm to 400nm
		
		return PAR_400NM_SPECTRAL_IRRADIANCE_FACTOR * 2;
	}

	private static double getPar700nmCutoffPowerExcess()
	{
		// Returns how much additional power the PAR filter will measure from 
		// the power measured from 700nm to 701nm
		
		return PAR_700NM_SPECTRAL_IRRADIANCE_FACTOR;
	}

	/**
	 * With the defaults (total 0.702, IR 0.508, filter factor ≈ 0.9828, IR transmission 0.985),
	 * the compensated fluxes are about 0.7143 and 0.5248. The net is about 0.1895, and the result
	 * is 0.1895 × 10 × 4.5974 ≈ 8.71.
	 */
	public double computeAdjustedPPFDensity()
	{
       // Adjust the total light flux and IR light flux measured by the power meter by how much the 
	   // filter transmission efficiency reduces the power when applying the PAR filter to a PAR signal
	   
	   double compensatedTotalLightFlux = totalLightFlux / filterTransmissionFactor;
       // The IR flux is divided by both the filter factor and the IR filter transmission, which is
       // 1 minus transmissionLoss.
       double compensatedIrLightFlux = irLightFlux / (filterTransmissionFactor * getIrFilterTransmission());
       
       // Measured PPF density in milliwatts
       
       double netLightFlux = compensatedTotalLightFlux - compensatedIrLightFlux;

       // Convert the PPF density to umoles/s/m^2
       
       return (netLightFlux * 10) * PAR_MILLIWATTS_TO_MICROMOLS_CONVERSION_FACTOR;
	}
	
    /**
     * The spectral irradiance, in milliwatts per square meter.
     */
	public double computeNetSpectralIrradiance()
	{
	    
	    // The selected notch filter's transmission value, 24.68562 for the default 488nm.
	    final double filterValue =  getSelectedFilterValue();
	    
	    // With the defaults: 0.702 − 0.508 × 1.015 ≈ 0.1864; dividing by 24.68562 and multiplying
	    // by 1000 gives about 7.55.
	    double netLightFlux = totalLightFlux - irLightFlux * (1.0 + transmissionLoss);
	    return (netLightFlux / filterValue) * 1000;
	}
	
	public double getNetSpectralIrradianceOfRbrReference()
	{
		return netSpectralIrradianceOfRbrReference;
	}

    /**
     * Null when the channel has no sensor or the sensor has no parameters.
     */
    public String getSensorWavelength()
    {
        IL2Sensor sensor = channel.getSensor();
        return !Objects.isNull(sensor) && sensor.getParameters() != null ? 
                sensor.getParameters().get("wavelength") : null;
    }
	
	public void setNetSpectralIrradianceOfRbrReference(double irradiance)
    {
	    netSpectralIrradianceOfRbrReference = irradiance;
	    calculateCoefficients();
    }
}
