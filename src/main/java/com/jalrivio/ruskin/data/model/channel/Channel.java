/*
 * Models one logger channel: its identity, naming, units, calibration coefficients and the sample
 * equations that compute its value. The static factories copy attributes from an L2RuskinChannel
 * and its calibration. They turn each calibration "order" into a channel number taken from the N
 * array and record it in a dependency map. determineChannelCalculationOrder reads those maps to
 * sort channels so each comes after the channels it depends on, returning 0-based positions. The
 * many is* predicates all delegate to the L2ChannelKeyEnum entry looked up from the key, so they
 * rely on the key being set.
 */
package com.jalrivio.ruskin.data.model.channel;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.gen4.calibration.IGen4Calibration;
import com.jalrivio.ruskin.data.logger2.ChannelStatus;
import com.jalrivio.ruskin.data.logger2.calibration.Equation;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.sample.ConversionEquations;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.model.sample.SampleDependency;
import com.jalrivio.ruskin.data.model.sample.SampleEquation;
import com.jalrivio.ruskin.data.model.sample.SampleEquations;
import com.jalrivio.ruskin.data.model.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Channel attributes.
 *
 */
public class Channel
{
    private static final Logger LOG = Logger.getLogger(Channel.class);

	/**
	 * Create a PLI channel from an L2 RuskinChannel. Some attributes will be
	 * null.
	 *
	 * @param idx channel id
	 *
	 * @param rc RuskinChannel
	 *
	 * @return Channel
	 */
	public final static Channel createFromL2RuskinChannel(final int idx,
			final L2RuskinChannel rc)
	{
		// Delegates with the channel's own calibration, which may be null; the overload below then
		// leaves the coefficient arrays at their zero defaults and records no dependencies.
		return createFromL2RuskinChannel(idx, rc, rc.getCalibration());
	}

	/**
	 * Creates a channel from an L2 RuskinChannel calibrated with {@code calibration} rather than
	 * the channel's own calibration.
	 */
	public final static Channel createFromL2RuskinChannel(final int idx,
			final L2RuskinChannel rc, final IL2Calibration calibration)
	{
		final Channel channel = new Channel();

		channel.setId(idx);
		channel.setIndex(rc.getIndex());
		// A missing calibration yields timestamp 0 here, distinct from the field default of -1,
		// which only survives on channels not built by this factory.
		channel.setCalibrationTimestamp((calibration != null) ? (calibration.getCalibrationTime()) : (0));
		channel.setCalibrationType(rc.getName());
		channel.setEquation(rc.getCalibrationEquation());
		channel.setStatus(rc.getStatusBits());
		channel.setDerived(rc.isDerived());
		// Measured is always the inverse of derived for channels built here; the two flags are
		// stored separately, so later setters can break that pairing.
		channel.setMeasured(!channel.isDerived());
		channel.setKey(rc.getTypeKey());
		channel.setLongName(rc.getName());
		channel.setShortName(rc.getTypeKey());
		channel.setUnits(rc.getUnits());

		final IChannelType type = rc.getType();
		// A type with no ranging value is reported as "AUTO", whereas a channel never built here
		// keeps the field default "None".
		channel.setRangingMode((type.getRanging() == null) ? ("AUTO") : (type.getRanging().name()));

		// The setters ignore null, so without a calibration C, X and N keep their zero-filled
		// arrays of 8, 8 and 4 elements.
		channel.setC((calibration != null) ? (calibration.getCoreCoefficients()) : (null));
		channel.setX((calibration != null) ? (calibration.getCorrectionCoefficients()) : (null));
		// N must be set before the dependency calls below, because addChannelDependency reads
		// channel numbers out of N by position.
		channel.setN((calibration != null) ? (calibration.getCorrectionChannelIndices()) : (null));

		// Both user setters return early for null or for a calibration that is not
		// IGen4Calibration, leaving slope 1 and offset 0.
		channel.setUserSlope(calibration);
        channel.setUserOffset(calibration);

		if (calibration != null)
		{
			// Each getter returns a position in N, or null when the calibration has no such input.
			// For example, with N = {3, 5, 0, 0} and a temperature order of 0, TEMPERATURE maps to
			// channel 3. If two getters map to the same SampleDependency, the later call
			// overwrites the earlier.
			channel.addChannelDependency(calibration.getAtmosphericPressureOrder(), SampleDependency.ATMOSPHERIC_PRESSURE);
			channel.addChannelDependency(calibration.getConductivityOrder(), SampleDependency.CONDUCTIVITY);
			channel.addChannelDependency(calibration.getDissolvedOxygenOrder(), SampleDependency.DISSOVLVED_OXYGEN);
			channel.addChannelDependency(calibration.getFoilPhaseOrder(), SampleDependency.FOIL_PHASE);
			channel.addChannelDependency(calibration.getpHOrder(), SampleDependency.PH);
			channel.addChannelDependency(calibration.getPressureFrequencyOrder(), SampleDependency.PRESSURE_FREQUENCY);
			channel.addChannelDependency(calibration.getPressureOrder(), SampleDependency.PRESSURE);
			channel.addChannelDependency(calibration.getReferencePhaseOrder(), SampleDependency.REFERENCE_PHASE);
			channel.addChannelDependency(calibration.getSalinityOrder(), SampleDependency.SALINITY);
			channel.addChannelDependency(calibration.getSeaPressureOrder(), SampleDependency.HYDROSTATIC_PRESSURE);
			channel.addChannelDependency(calibration.getTemperatureFrequencyOrder(), SampleDependency.TEMPERATURE_FREQUENCY);
			channel.addChannelDependency(calibration.getTemperatureOrder(), SampleDependency.TEMPERATURE);
			channel.addChannelDependency(calibration.getFoilAmplitudeOrder(), SampleDependency.FOIL_AMPLITUDE);
			channel.addChannelDependency(calibration.getAltitudeEchoOrder(), SampleDependency.ALTIMETER_ECHO);
			channel.addChannelDependency(calibration.getAverageSoundSpeedOrder(), SampleDependency.AVERAGE_SOUND_SPEED);
			channel.addChannelDependency(calibration.getKellerSignalOrder(), SampleDependency.KELLER_PRESSURE_SIGNAL);
			channel.addChannelDependency(calibration.getReferenceVoltageOrder(), SampleDependency.REFERENCE_VOLTAGE);
			channel.addChannelDependency(calibration.getMeasuredVoltageOrder(), SampleDependency.MEASURED_VOLTAGE);
			channel.addChannelDependency(calibration.getCorrectedRbOrder(), SampleDependency.CORRECTED_RB);
			channel.addChannelDependency(calibration.getBarometerOrder(), SampleDependency.BAROMETER);
			channel.addChannelDependency(calibration.getOffsetOrder(), SampleDependency.OFFSET);
		}

		return channel;
	}

	/**
	 * Create a channel list from L2 RuskinChannels. Some attributes will be null.
	 *
	 * @param ruskinChannels RuskinChannels
	 *
	 * @return Channel list
	 */
	public final static List<Channel> createFromL2RuskinChannels(final List<L2RuskinChannel> ruskinChannels)
	{
		// Channel ids are 1-based list positions: the element at index 0 gets id 1, and so on.
		final List<Channel> channels = new ArrayList<>(ruskinChannels.size());
		for (int i = 0; i < ruskinChannels.size(); i++)
		{
			channels.add(createFromL2RuskinChannel(i+1, ruskinChannels.get(i)));
		}

		return channels;
	}

    public static List<Integer> determineChannelCalculationOrder(final List<Channel> channels)
    {
        // Nulls are dropped and a new mutable list is made because each pass replaces resolved
        // channels with null in place; the list's size never shrinks.
        final List<Channel> channelsToProcess = new ArrayList<>(channels.stream().filter(c -> c != null).collect(Collectors.toList()));
        final List<Integer> channelsProcessed = new ArrayList<>(channelsToProcess.size());
        boolean done;
        do
        {
            // Passes repeat until one resolves nothing or every channel is placed. A channel that
            // lists its own id, or is in a dependency cycle, never resolves and ends the loop.
            done = determineChannelCalculationOrderPass(channelsToProcess, channelsProcessed);
        } while (!done && channelsProcessed.size() != channelsToProcess.size());

        // Unresolved channels are appended in list order. Already resolved ones were nulled by the
        // pass, so the null check keeps them from being added twice.
        if (channelsProcessed.size() != channelsToProcess.size())
        {
            LOG.error("Could not determine processing order of all channels; calculating the unresolved ones last.");
            for (final Channel channel : channelsToProcess)
            {
                if (channel != null)
                {
                    channelsProcessed.add(channel.getId());
                }
            }
        }

        final List<Integer> order = new ArrayList<>(channelsProcessed.size());
        for (int i = 0; i < channelsProcessed.size(); i++)
        {
            // Converts 1-based ids to 0-based positions. For example, channel 1 depends on 2 and
            // channel 2 has no dependencies. Pass one skips channel 1 and takes channel 2. Pass
            // two takes channel 1, giving ids [2, 1] and the result [1, 0].
            order.add(channelsProcessed.get(i) - 1);
        }

        return order;
    }

    /**
     * @param channelsToProcess A list of channels with location in the list equal to the channel number.  Channels that have already been calculated will be replaced by a null list element.
     * @param channelsProcessed A list in which successfully calculated channels will be placed.
     * @return {@code true} if the list of channels is unchanged in this pass, suggesting that a deadlock may have been reached and there is at least one channel that cannot be calculated due to unresolved dependencies, {@code false} if any channels were eliminated.
     */
    private static boolean determineChannelCalculationOrderPass(final List<Channel> channelsToProcess, final List<Integer> channelsProcessed)
    {
        // Stays true only if no channel is resolved in this pass, which is what stops the caller's
        // loop.
        boolean done = true;
        for (int i = 0; i < channelsToProcess.size(); i++)
        {
            if (channelsToProcess.get(i) != null)
            {
                // Only ids within 1..size count as dependencies. The -1 that getN returns for an
                // out-of-range order, and the 0 left by the default N array, are both ignored.
                // Matching against channelsProcessed assumes each channel's id equals its 1-based
                // position.
                final List<Integer> dependencies = channelsToProcess.get(i).getDependencies().values().stream().filter(v -> v != null && v >= 1 && v <= channelsToProcess.size()).collect(Collectors.toList());
                // A channel later in the list can be placed in the same pass as a dependency
                // resolved earlier in that pass, since channelsProcessed grows during the loop.
                if (dependencies.isEmpty() || channelsProcessed.containsAll(dependencies))
                {
                    channelsProcessed.add(channelsToProcess.get(i).getId());
                    channelsToProcess.set(i, null);
                    done = false;
                }
            }
        }

        return done;
    }

    /**
	 * Extracts all channels from the provided RSKDataset
	 *
	 * @param  dataset The dataset to extract the channels from
	 * @return A list of Channels.
	 */
	public final static List<Channel> extractChannelsFromDataset(final RSKDataset dataset)
	{
		return Channel.createFromL2RuskinChannels(dataset.getChannels());
	}

	/**
	 * Id defaults to -1 until assigned; the factories give 1-based ids, which the ordering and
	 * getLongNameWithIndex rely on.
	 */
	private int     id = -1;
	private int 	index = -1;
	private int     status = 0;
	private long    calibrationTimestamp = -1;
	private String 	key = "";
	private String  shortName = "";
	private	String  longName = "";
	private	String  units = "";
	private	String  equation = "";
	/**
	 * These string defaults differ from what the factory writes, so a channel's origin shows in
	 * values such as calibrationType and rangingMode.
	 */
	private	String  calibrationType = "factory";
	private	String  rangingMode = "None";
	private double  gain = 1;
	private double  availableGains = 1;
	private boolean measured = false;
	private boolean derived = false;
	private boolean raw = false;

	// the default will set to all zeros
	private double c[] = new double[8];
	/**
	 * X holds correction coefficients and N holds the channel numbers of correction inputs; the
	 * accessors below return copies and guard their indices.
	 */
	private double x[] = new double[8];
	private int    n[] = new int [4];

    private double userSlope = 1d;
    private double userOffset = 0d;

	/**
	 * Maps each input kind this channel needs to the 1-based id of the channel supplying it;
	 * filled only by addChannelDependency.
	 */
	private final EnumMap<SampleDependency, Integer> dependencies = new EnumMap<>(SampleDependency.class);
	/**
	 * Both equations are resolved together by setEquation from the equation name and shared by
	 * reference in copyFrom.
	 */
	private SampleEquation sampleEquation;
	private SampleEquation rawSampleEquation;

    /**
     * A null order means the calibration has no such input, so no entry is added; an order outside
     * N stores -1.
     */
    private void addChannelDependency(final Integer order, final SampleDependency dependency) {
        // N column is 1-based
        if (order != null) {
            getDependencies().put(dependency, getN(order));
        }
    }

    public double calculate(final DatasetChartingModel datasetChartingModel, final Sample sample) {
        // Passes ignoreRaw as false, so a channel flagged raw returns its raw value.
        return calculate(datasetChartingModel, sample, false);
    }

	/**
	 * Check the mode of the channel and redirect to the appropriate method.
	 *
	 * @param sample Sample data.
	 * @return The value of this channel.
	 */
    public double calculate(final DatasetChartingModel datasetChartingModel, final Sample sample, final boolean ignoreRaw) {
        // Statistics channels always take the raw branch, even with ignoreRaw set. Derived
        // channels there use the generic value equation; others use the raw equation. Either
        // missing equation yields NaN rather than an exception.
        if ((!ignoreRaw && isRaw()) || isStatisticsChannel()) {
            if(isDerived()) {
                return SampleEquations.VALUE_EQUATION.calculate(datasetChartingModel, this, sample);
            } else {
                return rawSampleEquation == null ? Double.NaN : rawSampleEquation.calculate(datasetChartingModel, this, sample);
            }
        } else {
            return sampleEquation == null ? Double.NaN : sampleEquation.calculate(datasetChartingModel, this, sample);
        }
    }

    /**
     * Given a sample and the channel being calculated would give the raw data if it were of importance i.e. unit change
     * @param datasetChartingModel
     * @param sample
     * @return The raw value with the conversion for user slope and offset.
     */
    public double calculateRaw(final DatasetChartingModel datasetChartingModel, final Sample sample) {
        // Applies the user linear correction to the raw value. For example, slope 2, offset 1 and
        // raw 3 give 1 + 2 × 3 = 7.
        return getUserOffset() + getUserSlope() * (rawSampleEquation.calculate(datasetChartingModel, this, sample));
    }

	/**
	 * This channel has a value in the units of referenceUnits.  If this channel does not itself use
	 * referenceUnits, this method can be called to convert the value into the units of this channel.
	 *
	 * @param datasetChartingModel Sample container.
	 * @param sample Sample data.
	 * @param reference The reference value in the referenceUnits.
	 * @param referenceUnits The units of the reference value.
	 * @return The reference value in the units of this channel.
	 */
	public double convertReferenceToChannelUnits(final DatasetChartingModel datasetChartingModel,
            final Sample sample, final double reference, final String referenceUnits)
	{
		// Matching units need no conversion. Otherwise the conversion depends on the channel kind:
		// conductivity goes through the salinity-to-conductivity conversion, and ODO concentration
		// goes through the saturation-to-concentration conversion. Any other channel returns the
		// reference unchanged.
		if (units.equals(referenceUnits))
		{
			return reference;
		}
		else if (isConductivityChannel())
		{
			return ConversionEquations.salinityToConductivityEquation.convert(datasetChartingModel, this, sample, reference);
		}
		else if (isODOConcentrationChannel())
		{
			return SampleEquations.odoSaturationToUncorrectedConcentrationEquation(datasetChartingModel, this, sample, reference);
		}
		else
		{
			return reference;
		}
	}

	public double convertDataForCalibration(final DatasetChartingModel datasetChartingModel, final Sample sample)
    {
        // For Garcia-corrected ODO concentration, the stored corrected value is converted back to
        // the uncorrected one using coefficient C[2].
        if(this.isODOConcentrationChannel() && "corr_o2conc_garcia".equals(getEquation()))
		{
			return SampleEquations.odoCorrectedConcentrationToUncorrectedConcentration(datasetChartingModel, this, sample, c[2]);
		}
        else if (this.isOpticalInstrumentChannel() && "deri_pulse".equals(getEquation()))
        {
            // For optical pulse channels, the reading of the channel at N[0] is used; if that
            // reading is NaN, the sample reading under this channel's own id is used.
            final double reading = sample.getReading(getN(0));
            return Double.isNaN(reading) ? sample.getReading(getId()) : reading;
        }
		return sample.getReading(getId());
	}

	/**
	 * Unit conversion is not supported; always returns null.
	 *
	 * @param values data values
	 * @return null
	 */
	public List<Double> convertUnits(final List<Double> values)
	{
		return null;
	}

	/**
	 * Copy values from the provided channel into this channel.
	 *
	 * @param other channel to copy from
	 */
	public void copyFrom(final Channel other)
	{
		// Id, index and the dependency map are left untouched, so a copy keeps its own identity
		// and dependencies. Arrays are copied, and equation objects are shared.
		this.status = other.status;
		this.calibrationTimestamp = other.calibrationTimestamp;
		this.key = other.key;
		this.shortName = other.shortName;
		this.longName = other.longName;
		this.units = other.units;
		this.equation = other.equation;
		this.sampleEquation = other.sampleEquation;
		this.rawSampleEquation = other.rawSampleEquation;
		this.calibrationType = other.calibrationType;
		this.rangingMode = other.rangingMode;
		this.gain = other.gain;
		this.availableGains = other.availableGains;
		this.measured = other.measured;
		this.derived = other.derived;
		this.raw = other.raw;
		this.c = Arrays.copyOf(other.c, other.c.length);
		this.x = Arrays.copyOf(other.x, other.x.length);
		this.n = Arrays.copyOf(other.n, other.n.length);
		this.userOffset = other.userOffset;
		this.userSlope = other.userSlope;
	}

	public final double getAvailableGains()
	{
		return availableGains;
	}

	public final double[] getC()
	{
		// Returns a copy, so callers cannot alter the stored coefficients; use setC to change
		// them.
		return Arrays.copyOf(c, c.length);
	}

	public final double getC(final int idx)
	{
		// An out-of-range index gives NaN instead of throwing, so absent coefficients propagate as
		// NaN through calculations.
		return ((idx < 0) || (idx >= c.length)) ? (Double.NaN) : (c[idx]);
	}

	public final long getCalibrationTimestamp()
	{
		return calibrationTimestamp;
	}

	public final String getCalibrationType()
	{
		return StringUtils.safeValue(calibrationType);
	}

    private L2ChannelKeyEnum getChannelKey()
    {
        // Every type predicate below goes through this lookup of the current key, so setKey
        // changes what they report.
        return L2ChannelKeyEnum.get(getKey());
    }

	public final Map<SampleDependency, Integer> getDependencies()
	{
		// Returns the live map, not a copy; addChannelDependency writes through it and the
		// ordering reads it.
		return dependencies;
	}

	public final String getEquation()
	{
		return StringUtils.safeValue(equation);
	}

	public final double getGain()
	{
		return gain;
	}

	public final int getId()
	{
		return id;
	}

	public final int getIndex()
	{
		return index;
	}

	public final String getKey()
	{
		return StringUtils.safeValue(key);
	}

	private String getLabel(final String name)
	{
		// Appends units in parentheses when present. For example, name "Temperature" with units
		// "°C" gives "Temperature (°C)", and empty units give the bare name.
		return String.format("%s%s", name, ((units != null) && !units.isEmpty()) ? (String.format(" (%s)", units)) : (""));
	}

	public String getLabel()
	{
		return getLabel(getLongName());
	}

	public String getLabelWithCalibrationName()
	{
        if(isStatisticsChannel())
        {
            // Statistics channels take their label from the logger2 channel definition; others use
            // the calibration name of the key's enum entry.
            return com.jalrivio.ruskin.data.logger2.dataset.Channel.get(key).getName();
        }
		return getLabel(L2ChannelKeyEnum.get(key).getCalibrationName());
	}

    public final String getLongName()
	{
		// Raw, non-derived channels are prefixed "Raw " to tell them apart from their calibrated
		// counterparts.
		return ((isRaw() && !isDerived()) ? ("Raw ") : ("")) + StringUtils.safeValue(longName);
	}

    public String getLongNameWithIndex()
    {
        return getId() + ": " + getLongName();
    }

	public final String getMeasuredUnits()
	{
		// The "ph_units" marker is shown as an empty string, since pH has no display unit.
		final String u = ("ph_units".equalsIgnoreCase(units) ? ("") : (units));
		return StringUtils.safeValue(u);
	}

	public final int[] getN()
	{
		return Arrays.copyOf(n, n.length);
	}

	public final int getN(final int idx)
	{
		// Out-of-range positions yield -1, which the calculation order ignores because it accepts
		// only ids of 1 or more.
		return ((idx < 0) || (idx >= n.length)) ? (-1) : (n[idx]);
	}

	public final String getRangingMode()
	{
		return StringUtils.safeValue(rangingMode);
	}

    public List<String> getReferenceUnitOptions()
    {
        // If the equation defines no reference unit options, the channel's own units are the only
        // option.
        return Equation.get(equation).getReferenceUnitOptions().isEmpty() ?
                Arrays.asList(units) :
                Equation.get(equation).getReferenceUnitOptions();
    }

	public final String getSafeKey()
	{
		String k = getKey();
		// Lowercases with Locale.ENGLISH so the result does not depend on the default locale, for
		// example a Turkish default that maps "I" to a dotless i.
		k = k.toLowerCase(Locale.ENGLISH).trim();
		return k;
	}

	public final String getShortName()
	{
		return StringUtils.safeValue(shortName);
	}

	public final int getStatus()
	{
		return status;
	}

	public final String getUnits()
	{
		final String u = ("ph_units".equalsIgnoreCase(units) ? ("") : (units));
		// Raw, non-derived channels show no units, matching the "Raw " prefix added in
		// getLongName.
		return ((isRaw() && !isDerived()) ? ("") : (StringUtils.safeValue(u)));
	}

	public double getUserOffset()
    {
		return userOffset;
	}

    public double getUserSlope()
    {
		return userSlope;
	}

	public final double[] getX()
	{
		return Arrays.copyOf(x, x.length);
	}

	public final double getX(final int idx)
	{
		return ((idx < 0) || (idx >= x.length)) ? (Double.NaN) : (x[idx]);
	}

    public boolean hasCorrectionChannel(final int index) {
        if(n == null || n.length == 0) {
            return false;
        }
        // True if any N entry equals the given index; with the default all-zero N, an index of 0
        // matches.
        return Arrays.stream(n).boxed().anyMatch(i -> i == index);
    }

    public final int idProperty()
	{
		return id;
	}

    public final boolean isBackscatterChannel() {
        return getChannelKey().isBackscatterChannel();
    }

    public final boolean isBPRChannel() {
        return getChannelKey().isBPRChannel();
    }

	public final boolean isQuartzPeriodChannel() {
		return getChannelKey().isQuartzPeriodChannel();
	}

	public final boolean isQuartzTemperatureChannel() {
		return getChannelKey().isQuartzTemperatureChannel();
	}

	public final boolean isQuartzPressureChannel() {
		return getChannelKey().isQuartzPressureChannel();
	}

	public final boolean isTridenteChannel()
    {
        return getChannelKey().isTridenteChannel();
    }

    public boolean isCalibratableUsingAnnotations()
    {
        // pH counts only for Coda pH channels; other pH channels are not calibratable by
        // annotations.
        return isTemperatureChannel()
                || isConductivityChannel()
                || isODOConcentrationChannel()
                || isOpticalInstrumentChannel()
                || isOpticalSignalChannel()
                || isPressureChannel()
                || isFoilPhaseCorrectedChannel()
                || (isCodaOpHChannel() && ispHChannel());
    }

    public boolean isChlorophyllChannel() {
        return getChannelKey().isChlorophyllChannel();
    }

    public final boolean isCodaOpHChannel() {
        return getChannelKey().isCodaOpHChannel();
    }

    public final boolean isConductivityChannel()
	{
		return getChannelKey().isConductivityChannel();
	}

    public final boolean isDensityAnomalyChannel() {
        return getChannelKey().isDensityAnomalyChannel();
    }

    public final boolean isDepthChannel()
    {
        return getChannelKey().isDepthChannel();
    }

    public final boolean isDerived()
    {
		return derived;
	}

    public final boolean isDerivedBPRPressureChannel() {
        return getChannelKey().isDerivedBPRPressureChannel();
    }

    public final boolean isDerivedBPRTemperatureChannel() {
        return getChannelKey().isDerivedBPRTemperatureChannel();
    }

    public final boolean isDissolvedOxygenChannel() {
        return getChannelKey().isDissolvedOxygenChannel();
    }

    public final boolean isDissolvedOxygenConcentrationChannel() {
        return getChannelKey().isDissolvedOxygenConcentrationChannel();
    }

    public final boolean isDissolvedOxygenSaturationChannel() {
        return getChannelKey().isDissolvedOxygenSaturationChannel();
    }

    /**
     * This channel is not a calibratable data channel that needs to be charted, but it is used by other similar (so-called Dynamic) calibration channels.
     * @return {@code true} if this channel is used by other Dynamic channels.
     */
    public boolean isDynamicCorrectionChannel()
    {
        return getChannelKey().isDynamicCorrectionChannel();
    }

    public final boolean isFDOMChannel() {
        return getChannelKey().isFDOMChannel();
    }

    public final boolean isFluorometerChannel() {
        return getChannelKey().isFluorometerChannel();
    }

	public final boolean isFoilPhaseCorrectedChannel()
	{
        return getChannelKey().isFoilPhaseCorrectedChannel();
    }

	public final boolean isHidden()
	{
		// Factory and developer runtimes show every channel; otherwise the status bits decide
		// visibility.
		boolean visible = RuntimeOptions.isFactory() || RuntimeOptions.isDeveloper();
		visible = visible || ChannelStatus.isVisible(getStatus());
		return !visible;
	}

    public boolean isIntermediateKellerTemperature()
    {
        return getChannelKey().isIntermediateKellerTemperature();
    }

    public final boolean isMeasured()
    {
		return measured;
	}

    public final boolean isODOConcentrationChannel() {
        return getChannelKey().isODOConcentrationChannel();
    }

    public final boolean isOpticalInstrumentChannel()
    {
        return getChannelKey().isOpticalInstrumentChannel();
    }

    public final boolean isOpticalSignalChannel()
    {
        return getChannelKey().isOpticalSignalChannel();
    }

	public final boolean isOptodeOxygenConcentrationChannel() {
        return getChannelKey().isOptodeOxygenConcentrationChannel();
    }

	public final boolean isOptodeTemperatureChannel() {
        return getChannelKey().isOptodeTemperatureChannel();
    }

    public final boolean isORPChannel() {
        return getChannelKey().isORPChannel();
    }

	public final boolean isOxyguardOxygenConcentrationChannel() {
        return getChannelKey().isOxyguardOxygenConcentrationChannel();
    }

	public final boolean isOxyguardOxygenSaturationChannel() {
        return getChannelKey().isOxyguardOxygenSaturationChannel();
    }

    public final boolean isPARChannel()
    {
        return getChannelKey().isPARChannel();
    }

    public final boolean ispHChannel() {
        return getChannelKey().ispHChannel();
    }

    public final boolean isPressureChannel()
    {
        return getChannelKey().isPressureChannel();
    }


    public final boolean isRaw()
    {
		return raw;
	}

    public final boolean isRinkoOxygenConcentrationChannel() {
        return getChannelKey().isRinkoOxygenConcentrationChannel();
    }

    public final boolean isRinkoOxygenSaturationChannel() {
        return getChannelKey().isRinkoOxygenSaturationChannel();
    }

    public final boolean isSalinityChannel() {
        return getChannelKey().isSalinityChannel();
    }

    public final boolean isSeaPressureChannel() {
        return getChannelKey().isSeaPressureChannel();
    }

    public final boolean isSpecificConductivityChannel()
    {
        return getChannelKey().isSpecificConductivityChannel();
    }

    public final boolean isSpeedOfSoundChannel() {
        return getChannelKey().isSpeedOfSoundChannel();
    }

    public final boolean isStatisticsChannel() {
        return getChannelKey().isStatisticsChannel();
    }

    public final boolean isTemperatureChannel() {
        return getChannelKey().isTemperatureChannel();
    }

    public final boolean isTidalSlopeChannel() { return getChannelKey().isTidalSlopeChannel(); }

    public final boolean isTransmittanceChannel() {
        return getChannelKey().isTransmittanceChannel();
    }

    public final boolean isTurbidityChannel() {
        return getChannelKey().isTurbidityChannel();
    }

    public final boolean isVoltageChannel()
    {
        return getChannelKey().isVoltageChannel();
    }

    public final boolean isWaveChannel() {
        return getChannelKey().isWaveChannel();
    }

	public final void setAvailableGains(final double value)
	{
		availableGains = value;
	}

	public final void setC(final double[] value)
	{
		if (value == null)
		{
			return;
		}

		// A null argument keeps the previous array; otherwise the array is copied, so later
		// changes by the caller have no effect here.
		c = Arrays.copyOf(value, value.length);
	}

	public final void setCalibrationTimestamp(final long value)
	{
		calibrationTimestamp = value;
	}

	public final void setCalibrationType(final String value)
	{
		calibrationType = value;
	}

	public final void setDerived(final boolean value)
	{
		derived = value;
	}

	public final void setEquation(final String value)
	{
		// Setting the name re-resolves both equations, keeping the name and the equations used by
		// calculate in step; assigning the field alone would leave stale equations.
		equation = value;
		sampleEquation = SampleEquations.getEquation(value);
        rawSampleEquation = SampleEquations.getRawEquation(value);
	}

	public final void setGain(final double value)
	{
		gain = value;
	}

	public final void setId(final int value)
	{
		id = value;
	}

	public final void setIndex(final int index)
	{
		this.index = index;
	}

	public final void setKey(final String value)
	{
		key = value;
	}

	public final void setLongName(final String value)
	{
		longName = value;
	}

	public final void setMeasured(final boolean value)
	{
		measured = value;
	}

	public final void setN(final int[] value)
	{
		if (value == null)
		{
			return;
		}

		n = Arrays.copyOf(value, value.length);
	}

	public final void setRangingMode(final String value)
	{
		rangingMode = value;
	}

	public final void setRaw(final boolean value)
	{
		raw = value;
	}

	public final void setShortName(final String value)
	{
		shortName = value;
	}

	public final void setStatus(final int value)
	{
		status = value;
	}

	public final void setUnits(final String value)
	{
		units = value;
	}

	public void setUserOffset(final IL2Calibration calibration) {
        // A null calibration fails the instanceof test too, so the offset keeps its previous
        // value.
        if(!(calibration instanceof IGen4Calibration)) {
            return;
        }

        userOffset = ((IGen4Calibration) calibration).getUserOffset();
	}

    public void setUserSlope(final IL2Calibration calibration) {
        if(!(calibration instanceof IGen4Calibration)) {
            return;
        }
        userSlope = ((IGen4Calibration) calibration).getUserSlope();
	}

	public final void setX(final double[] value)
	{
		if (value == null)
		{
			return;
		}

		x = Arrays.copyOf(value, value.length);
	}

	public final int statusProperty()
	{
		return status;
	}

	public final String unitsProperty()
	{
		return units;
	}

    public boolean isUserCalibratable()
    {
        // The Garcia ODO and polynomial oxygen equations and Coda pH channels qualify directly;
        // any other channel defers to its logger2 channel definition.
        return "corr_o2conc_garcia".equals(getEquation()) ||
                "deri_o2_poly".equals(getEquation()) ||
                (isCodaOpHChannel() && ispHChannel()) ||
                com.jalrivio.ruskin.data.logger2.dataset.Channel.get(key).isUserCalibratable();
    }

    @Override
    public String toString()
    {
        // For example, id 3, short name "temp" and units "°C" render as "Channel[3:temp:°C]"; raw
        // fields are used, without the "Raw " or units adjustments.
        return String.format("Channel[%d:%s:%s]", id, shortName, units);
    }
}
