/*
 * Represents one logger channel as a JFreeChart XYSeries that also carries its type, timing,
 * ranging, status bits, sensor and calibration. Each channel holds a committed calibration and
 * sensor used by calculate and calculateRaw, plus temporary working copies that editors change.
 * Editors then commit those copies with useTemporaryCalibration, or discard them with
 * resetTemporaryCalibration and resetTemporarySensor. Construction from a type key reads defaults
 * from CHANNEL_MAP and Channel and sets the equation and a default temporary calibration. The
 * committed calibration stays null until setCalibration runs. Most predicates delegate to
 * L2ChannelKeyEnum or Channel for the type key, and the order getters ask Equation about the
 * current equation name.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.configuration.json.model.ChannelRanging;
import com.jalrivio.ruskin.data.database.KFactor;
import com.jalrivio.ruskin.data.dataset.IChannelMap;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.factory.generation3.EquationCoefficients;
import com.jalrivio.ruskin.data.gen4.ChannelGroup;
import com.jalrivio.ruskin.data.gen4.calibration.IGen4Calibration;
import com.jalrivio.ruskin.data.logger2.ChannelStatus;
import com.jalrivio.ruskin.data.logger2.L2ParosUserSettings;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation.RangingMode;
import com.jalrivio.ruskin.data.logger2.calibration.Equation;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.calibration.SampleEquations;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.model.sample.SampleEquation;
import com.jalrivio.ruskin.data.model.util.StringUtils;
import com.jalrivio.ruskin.data.sensors.ModuleAddress;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseManager;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

/**
 * Extends XYSeries, so the channel itself holds the plotted data points; a separate small buffer,
 * sized per type key, keeps recent Sample objects.
 */
public class L2RuskinChannel extends XYSeries implements IRuskinChannel{
    
    private static final long serialVersionUID = 2267466493776596622L;
    /**
     * Subtracted from the default read time and then added back once in the automatic-ranging
     * formula of calculateRangingReadTime.
     */
    private static final int A2D_CALIBRATION_MILLIS = 200;
    /**
     * Preset values for the status bit field; individual bits are read and changed only through
     * ChannelStatus.
     */
    public final static int STATUS_DERIVED_DEFAULT = 12;
    public final static int STATUS_DERIVED_TRANSIENT_DEFAULT = 4;
    public final static int STATUS_HIDDEN_DEFAULT = 9;
    public final static int STATUS_DEFAULT = 0;
    /**
     * Default read time used in place of the type key's own read time when the address lies in the
     * FE_V2 module range.
     */
    private final static int FEV2_DEFAULT_READ_TIME = 500;
    /**
     * Shared lookup from type key to channel type, used by the type-key constructor and by
     * setType(String).
     */
    public static final IChannelMap CHANNEL_MAP = L2ChannelMap.getInstance();
    
    /**
     * Free-form key/value pairs filled by setParameter; callers only ever receive an unmodifiable
     * snapshot from getParameters.
     */
    private final Map<String, String> parameters = new HashMap<>();
    /**
     * The type.
     */
    protected L2ChannelType type;
    /**
     * The equation type string.
     */
    protected String equation = "lin";
    /**
     * Committed calibration read by calculate, calculateRaw and the requires checks; null after
     * construction until setCalibration or useTemporaryCalibration assigns it.
     */
    private IL2Calibration calibration;
    /**
     * Temporary calibration holder.
     */
    private IL2Calibration temporaryCalibration;
    /**
     * Holds sensor info. and coefficients.
     */
    private IL2Sensor sensor = null;
    /**
     * Working copy of the sensor. setSensor replaces it with a clone, and hasSensorChanged
     * compares it with the committed sensor.
     */
    private IL2Sensor temporarySensor = null;
    private int address = 0;
    private int baseAddress = 0;
    /**
     * Stays -1 until an index is assigned; used as the calibration index of default calibrations
     * and compared in equals and hashCode.
     */
    private int index = -1;
    /**
     * Stored read time; getReadTime returns it only while ranging is non-switching and the sensor
     * is not an L2BPRParosSensor.
     */
    protected int readTime = 0;
    protected int latency = 0;
    protected int measuringTime = 0;
    protected int readoutTime = 0;
    /**
     * Optional override; when it is null, getChannelNature falls back to the Channel default for
     * the type key.
     */
    protected ChannelNature nature;
    /**
     * Current draw at a 12 volt supply; getCurrentDraw rescales it to other voltages.
     */
    private double currentDrawAt12Volts = 0;
    protected final String typeKey;
    /**
     * User label.
     */
    protected String label;
    /**
     * Bit field read and written through ChannelStatus helpers; setStatusBits overwrites every bit
     * at once.
     */
    private int status = STATUS_DEFAULT;

    /**
     * Only used for optical signal channels; both accessors ignore it for every other type.
     */
    private int gainValueIndex = 0;
    private long guardTime;
    protected String properties;
    private int pressureRating;
    private int tau;
    private String wavelength;
    private List<ChannelGroup> channelGroups;
    
    private L2RangingInformation ranging;
    /**
     * An empty value makes getUnits fall back to the unit of the channel type.
     */
    private String units = "";
    
    /**
     * Bounded buffer of recent samples; addSample drops the oldest entry to stay within
     * maxSampleSize.
     */
    private final LinkedList<Sample> samples = new LinkedList<Sample>();
    /**
     * Set by setupSampleBuffer from the type key: 1 for the two Rinko temperature keys, 7 for
     * tidal slope, 0 otherwise.
     */
    private int maxSampleSize = 0;
    private int feModuleAddress;
    private String feModuleType;
    private FirmwareVersion feModuleVersion;
    private Map<String,String> feModuleInfo;


    /**
     * Creates a channel for the given type key.
     *
     * @param key the channel type key
     * @return the channel
     */
    public static L2RuskinChannel createChannel(String key) {

        // Always builds a plain channel, unlike get, which returns a StatisticsChannel for
        // statistics keys.
        return new L2RuskinChannel(key);
    }

    /**
     * Picks the class from the key: statistics keys get a StatisticsChannel, all other keys a
     * plain L2RuskinChannel.
     */
    public static L2RuskinChannel get(String key) {
        
        if (L2ChannelKeyEnum.get(key).isStatisticsChannel()) {
            return new StatisticsChannel(key);
        }

        
        return new L2RuskinChannel(key);
    }

    public L2RuskinChannel() {
        // Uses the UNKNOWN key, so construction relies on CHANNEL_MAP and Channel both resolving
        // that key.
        this(L2ChannelKeyEnum.UNKNOWN.getKey());
    }

    /**
     * Copy constructor.
     */
    public L2RuskinChannel(L2RuskinChannel channel) {
        // Starts from the type-key constructor. Fields not copied below keep that constructor's
        // defaults, and the sample buffer starts empty. Those fields are units, parameters,
        // baseAddress, gainValueIndex, current draw, channel groups and the FE module fields.
        this(channel.getTypeKey());
        index = channel.getIndex();
        address = channel.getAddress();
        setKey(channel.getKey());
        guardTime = channel.getGuardTime();
        latency = channel.getLatency();
        // Copies the effective value from getReadTime, so a ranging-derived or Paros-computed read
        // time becomes the stored readTime of the copy.
        readTime = channel.getReadTime();
        measuringTime = channel.getMeasuringTime();
        readoutTime = channel.getReadoutTime();
        nature = channel.nature;
        // setCalibration also builds the copy's temporary calibration from the committed one, so
        // the source's unsaved temporary edits are not carried over. It runs while the copy has no
        // sensor yet, so its push to an L2FreqParosSensor does not reach the cloned sensor.
        Optional.ofNullable(channel.getCalibration())
                .ifPresent(c -> {
                    setCalibration(c.copy());
                });
        status = channel.status;
        // Gives the copy its own ranging instance, so changing gain or mode on one channel does
        // not affect the other.
        ranging = new L2RangingInformation(channel.ranging);
        Optional.ofNullable(channel.getSensor())
                .ifPresent(s -> {
                    // setSensor also clones a fresh temporary sensor from this clone, replacing
                    // rather than copying the source's temporary sensor.
                    setSensor((IL2Sensor) s.clone());
                });
        label = channel.getChannelLabel();
        properties = channel.getProperties();
        pressureRating = channel.getPressureRating();
        tau = channel.getTau();
        wavelength = channel.getWavelength();
    }

    public L2RuskinChannel(String channeltype) {
        // The series name is the calibration name looked up with the key exactly as passed in,
        // before it is lower-cased below.
        super(CHANNEL_MAP.get(channeltype).getCalibrationName(), false); // not auto-sorted
        // Lower-cased with a fixed English locale, so the conversion does not depend on the
        // default locale; every later lookup uses this form.
        typeKey = channeltype.toLowerCase(Locale.ENGLISH);
        setType(CHANNEL_MAP.get(typeKey));
        // Timing, pressure rating, tau and wavelength defaults all come from the Channel entry for
        // the key.
        Channel channel = Channel.get(typeKey);
        readTime = channel.getReadTime();
        measuringTime = channel.getMeasuringTime();
        readoutTime = channel.getReadoutTime();
        latency = channel.getSettling();
        guardTime = channel.getGuardTime();
        pressureRating = channel.getPressureRating();
        tau = channel.getTau();
        wavelength = channel.getWavelength();
        // Each new channel starts non-switching, so getReadTime returns the stored read time until
        // the mode changes.
        ranging = new L2RangingInformation(RangingMode.NON_SWITCHING);
        // Must run after setType, because getDefaultCalibration reads the type.
        setupCalibration();
        setupSampleBuffer();
        
    }
    
    public L2RuskinChannel(int index) {
        this();
        this.index = index;
    }
    public L2RuskinChannel(L2ChannelKeyEnum channel) {
        this(channel.getKey());
    }

    public void addAll(List<XYDataItem> events) {
        // Appends straight to the XYSeries item list instead of going through add, so no series
        // change event is sent to listeners.
        data.addAll(events);
    }

    /**
     * When the buffer is full, the oldest sample is removed first. With maxSampleSize 7, adding an
     * eighth sample drops the first. With 1, each add replaces the previous sample.
     */
    public void addSample(Sample s) {
        if (samples.size() >= maxSampleSize) {
            samples.pop();
        }
        samples.add(s);
    }

    
    
    /**
     * Stores the ranging-derived read time in readTime only when ranging is automatic. getReadTime
     * recomputes it while ranging is switching, so the stored value is what it returns once the
     * mode goes back to non-switching.
     */
    public void adjustReadTimeForAutomaticRanging() {
        if (!isRangingAutomatic()) {
            return;
        }
        
        setReadTime(calculateRangingReadTime());
    }
    
    /**
     * Evaluates the equation named by equation with the committed calibration. For a Gen4
     * calibration, that result is then passed with the user offset and slope to
     * SampleEquation.calculate.
     */
    public double calculate(RSKDataset model, Sample sample) {
        if (isGen4Calibration()) {
            return SampleEquation.calculate(getUserOffset(),getUserSlope(), SampleEquations.getEquation(equation).calculate(model, this, calibration, sample));
        }
        return SampleEquations.getEquation(equation).calculate(model, this, calibration, sample);
    }
    
    /**
     * Worked example for an FE_V2 address with ranging delay 100: 2*100 + (2*(500-200) + 200) =
     * 200 + 800 = 1000 ms. Manual ranging returns the plain default read time of 500.
     */
    private int calculateRangingReadTime() {
        // Addresses in the FE_V2 module range use the fixed default; other addresses use the read
        // time of the type key from L2ChannelKeyEnum.
        int defaultReadTime = ModuleType.FE_V2.isAddressWithinModuleRange(address) ? FEV2_DEFAULT_READ_TIME : getDefaultChannelReadTime();
        if (ranging.isAutoRanging()) {
            return 2 * (ranging.getDelay())
                        + (2 * (defaultReadTime - A2D_CALIBRATION_MILLIS)
                                                    + A2D_CALIBRATION_MILLIS);
        }
        
        return defaultReadTime;
    }
    
    /**
     * Looks up the raw variant by prefixing the equation name, so "lin" becomes "raw_lin"; no Gen4
     * user offset or slope is applied.
     */
    public double calculateRaw(RSKDataset model, Sample sample){
        return SampleEquations.getEquation("raw_"+equation).calculate(model, this, calibration, sample);
    }

    /**
     * Same equation as calculate but with the temporary calibration, so unsaved coefficients can
     * be previewed; the Gen4 user offset and slope are not applied here.
     */
    public double calculateTemporary(RSKDataset model, Sample sample) {
        return SampleEquations.getEquation(equation).calculate(model, this, temporaryCalibration, sample);
    }

    public double calculateTemporaryRaw(RSKDataset model, Sample sample) {
        return SampleEquations.getEquation("raw_" + equation).calculate(model, this, temporaryCalibration, sample);
    }

    /**
     * Streaming needs all three conditions: the disabled bit clear, the concealed bit clear and
     * the quiet bit clear.
     */
    public boolean canStream() {

        if (!isStatusEnabled() || !isStatusVisible() || isStatusQuiet()) {
            return false;
        }
        return true;
    }

    /**
     * Delegates to the copy constructor, so a StatisticsChannel copied this way becomes a plain
     * L2RuskinChannel.
     */
    public L2RuskinChannel copy() {
        return new L2RuskinChannel(this);
    }
  

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Requires the exact same class, so a StatisticsChannel never equals a plain channel with
        // identical fields.
        if (obj.getClass() != getClass()) {
            return false;
        }
        /* Fast test on equivalence. */
        if (super.equals(obj)) {
            return true;
        }
        final L2RuskinChannel rhs = (L2RuskinChannel) obj;
        // Compares the same fields that hashCode hashes: type, address, index, latency and
        // ranging.
        return (type.equals(rhs.getType())
                && address == rhs.getAddress()
                && index == rhs.getIndex()
                && latency == rhs.latency
                && ranging.equals(rhs.ranging));
    }

    /**
     * Uses getReadTime, so ranging and Paros read times are included. getPowerOnTimeMillis instead
     * reads the stored field and adds guard time.
     */
    public long getActiveTimeMillis() {
        return getLatency() + getReadTime();
    }

    /**
     * Gets the address.
     *
     * @return the address
     */
    public int getAddress() {
        return address;
    }

    /**
     * Like every other Order getter here, reports the position the current equation gives one
     * input, read from Equation by equation name rather than from the calibration object.
     */
    public int getAltitudeEchoOrder() {
        return Equation.get(equation).getAltitudeEchoOrder();
    }

    public int getAtmosphericPresureOrder() {
        return Equation.get(equation).getAtmosphericPressureOrder();
    }

    public int getAverageSoundSpeedOrder() {
        return Equation.get(equation).getAverageSoundSpeedOrder();
    }

    /**
     * Gets the baseAddress.
     *
     * @return the base address
     */
    public int getBaseAddress() {
        return baseAddress;
    }

    public IL2Calibration getCalibration() {
        return calibration;
    }

    public String getCalibrationEquation() {
        return equation;
    }

    /**
     * The interval comes from the equation definition, not from the calibration object.
     */
    public int getCalibrationInterval() {
        return Equation.get(equation).getExpiration();
    }

    public String getCalibrationName() {
        return type.getCalibrationName();
    }

    public String getCalibrationNamePlainText() {
        return type.getCalibrationNamePlainText();
    }

    /**
     * Resolves the CF convention through the id stored on the Channel entry for the type key.
     */
    public CfConvention getCfConvention() {
        return CfConvention.get(Channel.get(type.getKey()).getCfConventionId());
    }
    
    /**
     * Collects every channel this one's committed calibration draws on, through its correction
     * channel indices, then recurses into each of them. Returns an immutable empty list when the
     * input list is null or empty, or when no committed calibration is set.
     */
    public List<L2RuskinChannel> getChannelDependencies(List<L2RuskinChannel> channelList) {
        if (Objects.isNull(channelList) || channelList.isEmpty() || Objects.isNull(getCalibration())) {
            return List.of();
        }
        final List<L2RuskinChannel> channels = new ArrayList<>();

        // Correction channel indices are 1-based; values below 1 mean no channel is configured.
        for (int index : getCalibration().getCorrectionChannelIndices()) {
            // Example: indices {2, 0, 5} with three channels. Only 2 qualifies, so
            // channelList.get(1) is added along with its own dependencies; 0 means none, and 5 is
            // past the end.
            if (index > 0 && channelList.size() > index - 1) {
                final L2RuskinChannel dependantChannel = channelList.get(index - 1);
                channels.add(dependantChannel);
                // Depth-first recursion; a channel reached by two paths appears twice in the
                // result.
                channels.addAll(dependantChannel.getChannelDependencies(channelList));
            }
        }
        return channels;

    }
    
    /**
     * Produces text such as "3: " followed by getName, using the index as stored, which is -1 if
     * never set.
     */
    public String getChannelIndexNameLabel(){
        return String.format("%d: %s", getIndex(),getName());
    }

    public L2ChannelKeyEnum getChannelKeyType() {
        return L2ChannelKeyEnum.get(typeKey);
    }
    
    public String getChannelLabel() {
        return label;
    }
    
    /**
     * An explicit nature set through setChannelNature wins over the Channel default.
     */
    public ChannelNature getChannelNature(){
        if (nature != null){
            return nature;
        }
        return Channel.get(getTypeKey()).getNature();
    }

    public int getConductivityOrder() {
        return Equation.get(equation).getConductivityOrder();
    }

    public int getCorrectedRbOrder() {
        return Equation.get(equation).getCorrectedRbOrder();
    }
    
    /**
     * This class always reports no correction channel addresses.
     */
    public int[] getCorrectionChannelAddress(){
        return new int[0];
    }

    /**
     * Gets the correction channels.
     *
     * @return the correction channel indices
     */
    public int[] getCorrectionChannelIndices() {
        // Reads the committed calibration, which is still null on a freshly constructed channel.
        return calibration.getCorrectionChannelIndices();
    }

    /**
     * Scales inversely with voltage: 0.1 at 12 V becomes 0.1*12/6 = 0.2 at 6 V. A voltage of 0
     * gives Infinity under double division, or NaN when the stored draw is also 0.
     */
    public double getCurrentDraw(double voltage) {
        return currentDrawAt12Volts * 12d / voltage;
    }

    public double[] getDefaultC() {
        return Channel.get(type.getKey()).getC();
    }

    /**
     * Builds a calibration from the Channel default C, X and N arrays, the current equation, type
     * and index, stamped with the default calibration time.
     */
    public IL2Calibration getDefaultCalibration() {
        double[] c = Channel.get(type.getKey()).getC();
        double[] x = Channel.get(type.getKey()).getX();
        int[] n = Channel.get(type.getKey()).getN();
        return new L2GenericCalibration(TimeUtils.DEFAULT_CALIBRATION_TIME_UTC, c, x, n, type, equation, index);
    }

    /**
     * Same as the no-argument form, but takes the coefficients and equation name from the given
     * Equation instead of from Channel and the current equation.
     */
    public IL2Calibration getDefaultCalibration(String equationString) {
        Equation eq = Equation.get(equationString);
        double[] c = eq.getC();
        double[] x = eq.getX();
        int[] n = eq.getN();
        return new L2GenericCalibration(TimeUtils.DEFAULT_CALIBRATION_TIME_UTC, c, x, n, type, equationString, index);
    }

    /**
     * Read time of the type key in L2ChannelKeyEnum; used as the ranging default outside the FE_V2
     * address range.
     */
    private int getDefaultChannelReadTime(){
        return L2ChannelKeyEnum.get(type.getKey()).getReadTime(); 
    }
    
    public int[] getDefaultN() {
        return Channel.get(type.getKey()).getN();
    }

    public double[] getDefaultX() {
        return Channel.get(type.getKey()).getX();
    }

    public int getDissolvedOxygenOrder() {
        return Equation.get(equation).getDissolvedOxygenOrder();
    }

    public int getDynamicCorrectionTemperatureOrder() {
        return Equation.get(equation).getDynaCorrTemperatureOrder();
    }

    public String getFactoryLoggerStatusString() {
        return ChannelStatus.getFactoryLoggerStatusString(status);
    }

    public int getFoilAmplitudeOrder() {
        return Equation.get(equation).getFoilAmplitudeOrder();
    }

    public int getFoilPhaseOrder() {
        return Equation.get(equation).getFoilPhaseOrder();
    }
    
    public int getOpticalSignalOrder() {
        return Equation.get(equation).getOpticalSignalOrder();
    }

    /**
     * Returns -1 for any channel that is not an optical signal channel, whatever value is stored.
     */
    public int getGainValueIndex() {
        
        if (!isOpticalSignalChannel()){
            return -1;
        }
        
        return gainValueIndex;
    }
    
     public int getIndex() {
         return index;
     }

    /**
     * Converts the effective units, the override or else the type unit, to plain text.
     */
    public String getInstrumentUnits() {
        return StringUtilities.toPlainText(getUnits());
    }

    public int getKellerSignalOrder() {
        return Equation.get(equation).getKellerSignalOrder();
    }

    /**
     * K-factors come from the temporary calibration, so they include unsaved edits; setKFactor and
     * getSelectedKFactor use the same object.
     */
    public List<KFactor> getKFactors() {
        return getTemporaryCalibration().getKFactors();
    }

    @Override
    @Deprecated
    public String getDeprecatedChartLabel() {
        return getType().getCalibrationName() + " (" + getType().getUnit() + ")";
    }

    /**
     * Returns null instead of throwing when the buffer is empty.
     */
    public Sample getLastSample() {
        return samples.isEmpty() ? null : samples.getLast();
    }

    public int getLatency() {
        return latency;
    }

    public String getMarketingKey() {
        return L2ChannelKeyEnum.get(type.getKey()).getMarketingKey();
    }

    /**
     * A sensor range, when present, replaces the unity-gain maximum stored for the type key.
     */
    @Override
    public float getMaximumRangeAtUnityGain() {
        return getSensorRange() != null ? getSensorRange() : L2ChannelKeyEnum.get(type.getKey()).getMaximumUnityGainValue();
    }

    public int getMeasuredVoltageOrder() {
        return Equation.get(equation).getMeasuredVoltageOrder();
    }

    public int getOffsetOrder() {
        return Equation.get(equation).getOffsetOrder();
    }

    /**
     * Returns an unmodifiable snapshot; Map.copyOf throws NullPointerException if setParameter
     * ever stored a null key or value.
     */
    public Map<String, String> getParameters() {

        return Map.copyOf(parameters);
    }

    public int getpHOrder() {
        return Equation.get(equation).getpHOrder();
    }

    public int getPostSamplingBlankingPeriod() {
        return Channel.get(type.getKey()).getPostSamplingBlankingPeriod();
    }

    /**
     * Reads the stored fields directly. Example: latency 50, readTime 100 and guard time 20 give
     * 170 ms, whatever the ranging mode.
     */
    public double getPowerOnTimeMillis() {
        return latency + readTime + guardTime;
    }

    public int getPressureFrequencyOrder() {
        return Equation.get(equation).getPressureFrequencyOrder();
    }

    public int getPressureOrder() {
        return Equation.get(equation).getPressureOrder();
    }

    public int getPressureRating() {
        return pressureRating;
    }

    public int getPrimaryDependency() {
        return Equation.get(equation).getPrimaryDependency();
    }

    
    
    public float[] getRangingAvailableGains() {
        return ranging.getAvailableGains();
    }

    public int getRangingDelay() {
        return ranging.getDelay();
    }

    public float getRangingGain() {
        return ranging.getGain();
    }

    public RangingMode getRangingMode() {
        return ranging.getRangingMode();
    }

    /**
     * For switching modes, the first entry is always the automatic mode name, followed by one
     * entry per available gain in array order; setRaningOption relies on this layout.
     * Non-switching channels get an empty array.
     */
    public String[] getRangingOptions() {

        if (ranging.getRangingMode().equals(RangingMode.NON_SWITCHING)) {
            return new String[0];
        }

        ArrayList<String> options = new ArrayList<String>();
        options.add(RangingMode.AUTOMATIC.getName());
        for (float gain : ranging.getAvailableGains()) {
            if (getType().getKey().equals(L2ChannelKeyEnum.TURNER_GENERIC.getKey())) {
                // Generic Turner channels show the gain itself, so a gain of 10.0 becomes "10x".
                options.add(Integer.toString((int) gain) + "x");
            } else {
                // Example: a unity-gain maximum of 500 with gain 10 gives "50" plus the plain-text
                // unit; the division result is truncated to an int.
                int range = (int) (((L2ChannelType) getType()).getMaximumUnityGainValue() / gain);
                options.add(Integer.toString(range) + " " + getType().getUnitPlaintext());
            }
        }

        return options.toArray(new String[options.size()]);
    }

    public String getRangingText() {

        // Automatic and non-switching modes show only the mode name; only manual mode describes
        // the gain.
        if (!ranging.isManualRanging()) {
            return ranging.getRangingMode().getName();
        }

        float gain = ranging.getGain();

        if (typeKey.equals(L2ChannelKeyEnum.TURNER_GENERIC.getKey())) {
            return (int) gain + "x"; 
        }
        int range = (int) (((L2ChannelType)  getType()).getMaximumUnityGainValue() / gain);
        return Integer.toString(range) + " " + getType().getUnitPlaintext();
    }
    
    /**
     * Exports only the mode name and gain; available gains and delay are not included.
     */
    public ChannelRanging getRangingInfo() {
        ChannelRanging rangingInfo = new ChannelRanging();
        rangingInfo.setMode(ranging.getRangingMode().getName());
        rangingInfo.setGain(ranging.getGain());
        return rangingInfo;
    }

    /**
     * Switching modes ignore the stored value and recompute it through calculateRangingReadTime. A
     * Paros BPR sensor derives it from its user settings. Only in the remaining cases is the
     * stored readTime returned.
     */
    public int getReadTime() {
        if (!ranging.getRangingMode().equals(RangingMode.NON_SWITCHING)) {
            return calculateRangingReadTime();
        }

         if (sensor instanceof L2BPRParosSensor) {
            L2ParosUserSettings setting = ((L2BPRParosSensor) getSensor()).getSettings();
            // Example: measurement average 100 and integration time 50 give 10 + (int)(0.3*100) +
            // 50 = 10 + 30 + 50 = 90.
            return 10 + (int) (0.3 * setting.getMeasurementAverage()) + setting.getIntegrationTime();
        }
         
        return readTime;
    }

    public int getReferencePhaseOrder() {
        return Equation.get(equation).getReferencePhaseOrder();
    }

    public int getReferenceVoltageOrder() {
        return Equation.get(equation).getRefernceVoltageOrder();
    }

    public double getResidualAcceptanceThreshold() {
        return Channel.get(getTypeKey()).getResidualAcceptanceThreshold();
    }

    public int getSalinityOrder() {
        return Equation.get(equation).getSalinityOrder();
    }

    /**
     * Returns the live buffer, so callers see later additions, and any change they make alters the
     * channel's buffer.
     */
    public List<Sample> getSampleList() {
        return samples;
    }

    public float getScalingFactor() {
        return Channel.get(getTypeKey()).getScalingFactor();
    }

    public int getSeaPressureOrder() {
        return Equation.get(equation).getSeaPressureOrder();
    }

    public KFactor getSelectedKFactor() {
        return getTemporaryCalibration().getSelectedKFactor();
    }

    public IL2Sensor getSensor() {
        return sensor;
    }

    /**
     * Null when there is no sensor, and getMaximumRangeAtUnityGain then uses the type key value.
     */
    public Float getSensorRange() {
        return sensor == null ? null : sensor.getRange();
    }

    /**
     * Both a missing sensor and a sensor without a wavelength give an empty string.
     */
    public String getSensorWavelength() {
        if (sensor == null) {
            return "";
        }
        return Optional.ofNullable(sensor.getWavelength()).orElse("");
    }

    public String getSFName() {
        return getChannelKeyType().getSFName();
    }


    public int getStatusBits() {
        return status;
    }

    public int getTau() {
        return tau;
    }

    public int getTemperatureFrequencyOrder() {
        return Equation.get(equation).getTemperatureFrequencyOrder();
    }

    public int getTemperatureOrder() {
        return Equation.get(equation).getTemperatureOrder();
    }

    public IL2Calibration getTemporaryCalibration() {
        return temporaryCalibration;
    }

    public IL2Sensor getTemporarySensor() {
        return temporarySensor;
    }

    @Override
    public IChannelType getType() {
        return type;
    }
    
    @Override
    public String getTypeKey(){
        return typeKey;
    }

    /**
     * Gets the units.
     *
     * @return the units
     */
    public String getUnits() {
        // A null or empty override falls back to the unit of the channel type.
        return (units != null && !units.isEmpty()) ? units : type.getUnit();
    }

    public String getUserLoggerStatusString() {
        return ChannelStatus.getUserLoggerStatusString(status);
    }
    
    /**
     * Precondition: the committed calibration must implement IGen4Calibration, otherwise the cast
     * throws ClassCastException; calculate checks this through isGen4Calibration first.
     */
    public double getUserOffset() {
        return((IGen4Calibration)calibration).getUserOffset();
    }
    
    public double getUserSlope() {
        return((IGen4Calibration)calibration).getUserSlope();
    }
    
    public String getWavelength() {
        return wavelength;
    }

    /**
     * True when the temporary calibration no longer equals the committed one; needs a committed
     * calibration, because equals is called on it.
     */
    public boolean hasCalibrationChanged() {
        return !calibration.equals(temporaryCalibration);
    }

    public boolean hasProperties() {
        return !StringUtils.isNullOrEmpty(properties);
    }
    
    public boolean hasKFactors() {
        return !getKFactors().isEmpty();
    }
    
    public boolean hasCfConventions(){
        return Channel.get(type.getKey()).hasCfConvetions();
    }

    /**
     * Compares a freshly built default calibration with the committed one, so the result depends
     * on how the calibration class implements equals.
     */
    public boolean hasDefaultCalibration() {
        return getDefaultCalibration().equals(getCalibration());
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares after its early checks.
        return Objects.hash(address, index, latency, type, ranging);
    }

    /**
     * Non-derived channels count as high in-rush either when their address lies past the end of
     * the L2_FE_COND range, or when they are turbidity channels.
     */
    public boolean hasHighInRushCurrent() {
        if (!isDerived() && (address > ModuleAddress.L2_FE_COND.getEndAddress() || isTurbidityChannel())) {
            return true;
        }
        return false;
    }

    public boolean hasPostSamplingPowerRequirements() {
        // Decided by the module type of the key: only FE_SERIAL_OBS501 channels report
        // post-sampling power needs.
        return L2ChannelKeyEnum.get(type.getKey()).getModuleType().equals(ModuleType.FE_SERIAL_OBS501);
    }

    public boolean hasSensor() {
        if (getSensor() != null) {
            return true;
        }
        return false;
    }

    /**
     * Always false without a committed sensor, even if a temporary sensor exists.
     */
    public boolean hasSensorChanged() {

        if (hasSensor() && !sensor.equals(temporarySensor)) {
            return true;
        }
        return false;
    }

    public boolean hasSensorParameters() {
        if (hasSensor() && getSensor().hasParameters()) {
            return true;
        }
        return false;
    }
    @Override
    public boolean isAnalogAADIChannel() {
        return L2ChannelKeyEnum.get(type.getKey()).equals(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_SAT);
    }

    @Override
    public boolean isBarometerPressureChannel() {
        return Channel.get(getTypeKey()).isBarometerPressureChannel();
    }

    public boolean isCapableRanging() {
        return ranging.isCapableRanging();
    }

    /**
     * Asks the committed calibration, so unsaved temporary edits to correction channels are not
     * considered.
     */
    public boolean isDependentOnChannel(int index) {
        return calibration.isDependentOnChannel(index);
    }

    @Override
    public boolean isDerived() {
        return Channel.get(typeKey).isDerived();
    }

    @Override
    public boolean isDriftChannel() {
        return Channel.get(getTypeKey()).isDriftChannel();
    }

    public boolean isFoilPhaseCorrectedChannel() {
        return getChannelKeyType().isFoilPhaseCorrectedChannel();
    }

    /**
     * Decides whether calculate applies the user offset and slope, and whether getUserOffset and
     * getUserSlope can be called safely.
     */
    public boolean isGen4Calibration() {
        return (calibration instanceof IGen4Calibration);
    }

    @Override
    public boolean isGenericTurnerFluorometer() {
        return L2ChannelKeyEnum.get(type.getKey()).isGenericTurnerFluorometer();
    }

    public boolean isHighPowerTridenteTurbidityChannel() {
        return L2ChannelKeyEnum.get(typeKey).isHighPowerTridenteTurbidityChannel();
    }

    public boolean isIntermediateKellerTemperature() {
        return L2ChannelKeyEnum.get(getTypeKey()).isIntermediateKellerTemperature();
    }

    public boolean isIrradianceCalibrationChannel() {
        return L2ChannelKeyEnum.get(getTypeKey()).isIrradianceCalibrationChannel();
    }

    public boolean isKellerBridgeReistanceChannel() {
        return L2ChannelKeyEnum.get(getTypeKey()).isKellerBridgeReistanceChannel();
    }

    public boolean isMeasured() {
        return Channel.get(typeKey).isMeasured();
    }

    public boolean isMetsChannel() {
        return L2ChannelKeyEnum.get(type.getKey()).isMetsChannel();
    }

    public boolean isOdoChannel() {

        return L2ChannelKeyEnum.get(typeKey).isOdoChannel();
    }

    public boolean isODOConcentrationChannel() {
        return L2ChannelKeyEnum.get(getTypeKey()).isODOConcentrationChannel();
    }

    public boolean isOpticalInstrumentChannel() {
        return L2ChannelKeyEnum.get(typeKey).isOpticalInstrumentChannel();
    }

    public boolean isOpticalReferenceChannel() {
        return L2ChannelKeyEnum.get(typeKey).isOpticalReferenceChannel();
    }

    public boolean isOpticalSignalChannel() {
        return L2ChannelKeyEnum.get(typeKey).isOpticalSignalChannel();
    }

    public boolean isOxygenConcentrationChannel() {
        return L2ChannelKeyEnum.get(type.getKey()).isDissolvedOxygenConcentrationChannel();
    }

    public boolean isPAR() {
        return L2ChannelKeyEnum.get(type.getKey()).isPARChannel();
    }

    public boolean isPeriodChannel() {

        return L2ChannelKeyEnum.get(getTypeKey()).isQuartzPeriodChannel();
    }

    public boolean isPhytoflashChannel() {
        return L2ChannelKeyEnum.get(type.getKey()).isPhytoflashChannel();
    }

    public boolean isPhycocyaninChannel() {
        return L2ChannelKeyEnum.get(getTypeKey()).isPhycocyaninChannel();
    }

    public boolean isPhycoerythrinChannel() {
        return L2ChannelKeyEnum.get(getTypeKey()).isPhycoerythrinChannel();
    }

    public boolean isRadiometerChannel() {
        return L2ChannelKeyEnum.get(getTypeKey()).isRadiometerChannel();
    }

    public boolean isRadiometerIrradianceChannel() {
        return L2ChannelKeyEnum.get(getTypeKey()).isRadiometerIrradianceChannel();
    }

    public boolean isRangingAutomatic() {
        return ranging.isAutoRanging();
    }

    public boolean isRangingManual() {
        return ranging.isManualRanging();
    }

    public boolean isRangingNonSwitching() {
        return ranging.isNonSwitching();
    }

    public boolean isRaw() {
        return Channel.get(typeKey).isRaw();
    }

    public boolean isRawConductivityChannel() {
        return getType().isRawConductivityChannel();
    }

    public boolean isRequiredForKellerMathModelPressureCalibration() {
        return L2ChannelKeyEnum.get(getTypeKey()).isRequiredForKellerMathModelPressureCalibration();
    }

    public boolean isRequiredForRadiometerCalibration() {
        return L2ChannelKeyEnum.get(getTypeKey()).isRequiredForRadiometerCalibration();
    }
    
    public boolean isCalibrationRequired() {
        return Channel.get(getTypeKey()).isCalibrationRequired();
    }
    
    public boolean isCalibrateableGen4TemperatureChannel(){
        return L2ChannelKeyEnum.get(getTypeKey()).isCalibrateableGen4TemperatureChannel();
    }
    
    public boolean isCodaOpHChannel() {
        return getChannelKeyType().isCodaOpHChannel();
    }
    
    public boolean isRequiredForOdoCalibration() {
        return L2ChannelKeyEnum.get(getTypeKey()).isRequiredForOdoCalibration();
    }

    public boolean isRequiredForParCalibration() {
        return L2ChannelKeyEnum.get(getTypeKey()).isRequiredForParCalibration();
    }

    public boolean isRhodamineChannel() {
        return L2ChannelKeyEnum.get(getTypeKey()).isRhodamineChannel();
    }

    public boolean isSampleBufferFull() {

        // addSample keeps the size at or below maxSampleSize, so equality marks a full buffer;
        // with maxSampleSize 0, an empty buffer already counts as full.
        if (samples.size() == maxSampleSize) {
            return true;
        }
        return false;
    }
    
    /**
     * Checks the serial on the temporary sensor, the one editors fill in, but only when the
     * committed sensor declares a serial parameter.
     */
    public boolean isSensorMissingSerialId(){
        if ((hasSensor() && getSensor().hasSerialParameter() &&
                (getTemporarySensor().getSerial() == null || getTemporarySensor().getSerial().isEmpty()))) {
            return true;
        }
        return false;
    }

    /**
     * Substring match on the sensor wavelength text, so 47 also matches a wavelength string
     * containing 470.
     */
    public boolean isSensorWavelength(int wavelength){
        return getSensorWavelength().contains(String.valueOf(wavelength));
    }
    
    /**
     * A channel is stored unless it is transient, tidal slope or wave.
     */
    public boolean isStored() {
        if (!isStatusTransient() && !isTidalSlopeChannel() && !isWaveChannel()){
            return true;
        }
        return false;
    }
    
    public boolean isSL3ODOConcentrationChannel(){
        return (L2ChannelKeyEnum.get(getTypeKey()).isSL3ODOConcentrationChannel());
    }

    public boolean isStatisticsChannel() {
        return L2ChannelKeyEnum.get(getTypeKey()).isStatisticsChannel();
    }

    public boolean isStatusConcealed() {
        return ChannelStatus.isConcealed(status);
    }

    public boolean isStatusIgnored() {
        return ChannelStatus.isIgnored(status);
    }

    public boolean isStatusDisabled() {
        return ChannelStatus.isDisabled(status);
    }
    
    public boolean isStatusEnabled() {
        return !isStatusDisabled();
    }

    public boolean isStatusQuiet() {
        return ChannelStatus.isQuiet(status);
    }

    public boolean isStatusTransient() {
        return ChannelStatus.isTransient(status);
    }

    public boolean isStatusVisible() {
        return !isStatusConcealed();
    }

    public boolean isSystem(){
        return getChannelNature().isSystem();
    }

    public boolean isTridenteChannel() {
        return L2ChannelKeyEnum.get(typeKey).isTridenteChannel();
    }

    public boolean isTridenteFlurometerChannel() {
        if (isTridenteChannel() && isFluorometerChannel()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isTurnerC3Channel() {
        return L2ChannelKeyEnum.get(typeKey).isTurnerC3Channel();
    }

    public boolean isUltraHighPowerTridenteFluorometerChannel() {
        return L2ChannelKeyEnum.get(typeKey).isUltraHighPowerTridenteFluorometerChannel();
    }

    /**
     * Writes eleven Paros values into the temporary calibration's correction coefficients, in the
     * order U0, C1 to C3, D1 and D2, T1 to T5; that array position is each value's only
     * identifier.
     */
    private void mapPressureCalibration(ParosCalibration parosCalibration) {
        getTemporaryCalibration().setCorrectionCoefficients(
                new double[]{parosCalibration.getU0(), parosCalibration.getC1(), parosCalibration.getC2(),
            parosCalibration.getC3(), parosCalibration.getD1(), parosCalibration.getD2(),
            parosCalibration.getT1(), parosCalibration.getT2(), parosCalibration.getT3(),
            parosCalibration.getT4(), parosCalibration.getT5()});
    }

    /**
     * Temperature uses four values: U0 followed by Y1 to Y3.
     */
    private void mapTemperatureCalibration(ParosCalibration parosCalibration) {
        getTemporaryCalibration().setCorrectionCoefficients(
                new double[]{parosCalibration.getU0(), parosCalibration.getY1(), parosCalibration.getY2(), parosCalibration.getY3()});
    }

    public boolean requires12VoltRail() {
        return (Channel.get(getTypeKey()).requires12VoltRail());
    }

    /**
     * Unlike the pressure, salinity, temperature and sound-speed checks, this ignores the
     * correction channel index: any non-negative order means a setting is needed.
     */
    public boolean requiresAtmosphericPressureSetting() {
        if (getCalibration() == null) {
            return false;
        }
        if (getCalibration().getAtmosphericPressureOrder() >= 0) {
            return true;
        }
        return false;
    }

    /**
     * A non-negative order means the equation uses sound speed, and a setting is needed only if no
     * correction channel supplies it.
     */
    public boolean requiresAvgSoundOfSpeedSetting() {
        if (getCalibration() == null) {
            return false;
        }
        if (getCalibration().getAverageSoundSpeedOrder() >= 0) {
            return validChannelNotConfigured(getCalibration().getAverageSoundSpeedOrder());
        }
        return false;
    }

    public boolean requiresConstantPower() {
        if ((isPhytoflashChannel() || isTurnerC3Channel() || isMetsChannel())) {
            return true;
        }
        return false;
    }

    /**
     * Only the two named pulse equations report this; every other equation name gives false.
     */
    public boolean requiresLinearCalibrationOutput() {
        if ("deri_pulse2".equals(equation) || "deri_pulse3".equals(equation)) {
            return true;
        }
        return false;
    }

    /**
     * Example: pressure order 2 with correction indices {1, 4, -1} looks at index 2, finds -1 and
     * so asks for a pressure setting.
     */
    public boolean requiresPressureSetting() {
        if (getCalibration() == null) {
            return false;
        }
        if (getCalibration().getPressureOrder() >= 0) {
            return validChannelNotConfigured(getCalibration().getPressureOrder());
        }
        return false;
    }

    public boolean requiresSalinitySetting() {
        if (getCalibration() == null) {
            return false;
        }
        if (getCalibration().getSalinityOrder() >= 0) {
            return validChannelNotConfigured(getCalibration().getSalinityOrder());
        }
        return false;
    }
    
    /**
     * Gen4 temperature channels always need immersion; other measured temperature channels need it
     * unless they are intermediate Keller temperatures.
     */
    public boolean requireTcalImmersion(){
        if (isCalibrateableGen4TemperatureChannel()
                || (isMeasured()
                    && getType().isTemperatureChannel()
                    && !isIntermediateKellerTemperature())) {
            return true;
        }
        return false;
    }

    public boolean requiresTemperatureSetting() {
        if (getCalibration() == null) {
            return false;
        }
        if (getCalibration().getTemperatureOrder() >= 0) {
            return validChannelNotConfigured(getCalibration().getTemperatureOrder());
        }
        return false;
    }

    /**
     * Method to reset the temporary calibration to reflect the current
     * calibration.
     */
    public void resetTemporaryCalibration() {
        // Requires a committed calibration, because copy is called on it; any unsaved temporary
        // edits are discarded.
        setTemporaryCalibration(getCalibration().copy());
    }

    /**
     * Without a committed sensor, the temporary sensor is left as it was.
     */
    public void resetTemporarySensor() {
        if (getSensor() != null) {
            setTemporarySensor((IL2Sensor) getSensor().clone());
        }
    }

    /**
     * Sets the address.
     *
     * @param address the new address
     */
    public void setAddress(int address) {
        this.address = address;
    }

    /**
     * Sets the baseAddress.
     *
     * @param baseAddress the new base address
     */
    public void setBaseAddress(int baseAddress) {
        this.baseAddress = baseAddress;
    }

    /**
     * A null argument is ignored and leaves every calibration field unchanged.
     */
    public void setCalibration(IL2Calibration calibration) {
        if (calibration == null) {
            return;
        }
        // Stamps this channel's type on the incoming object, so the caller's calibration is
        // changed too.
        calibration.setType(type);
        this.calibration = calibration;
        // Replaces any unsaved temporary edits with a new copy of the committed calibration, then
        // takes the equation name from it.
        this.temporaryCalibration = calibration.copy();
        equation = calibration.getEquation();
       
        // An L2FreqParosSensor receives the same committed calibration object, not a copy.
        if (getSensor() != null && (getSensor() instanceof L2FreqParosSensor)) {
            ((L2FreqParosSensor) getSensor()).setCalibration(calibration);
        }
    }

    public void setChannelLabel(String label) {
        this.label = label;
    }
    
    public void setChannelNature(ChannelNature nature){
        this.nature = nature;
    }
    
    public void setCurrentDraw(double currentDraw) {
        currentDrawAt12Volts = currentDraw;
    }

    /**
     * Changes only the temporary calibration, so it takes effect in calculate after
     * useTemporaryCalibration.
     */
    public void setKFactor(KFactor factor) {
        getTemporaryCalibration().setKFactor(factor);
    }

    /**
     * Ignored for channels that are not optical signal channels.
     */
    public void setGainValueIndex(int gainValueIndex) {
        
        if (!isOpticalSignalChannel()){
            return;
        }
        this.gainValueIndex = gainValueIndex;
    }
    
     public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Sets the latency.
     *
     * @param settling the new settling time
     */
    public void setLatency(int settling) {
        this.latency = settling;
    }

    public void setRangingAutomatic() {
        ranging.setRangingMode(RangingMode.AUTOMATIC);
    }

    public void setRangingGain(float gain) {
        ranging.setGain(gain);
    }

    public void setRangingInformation(L2RangingInformation ranging) {
        this.ranging = ranging;
    }

    public void setRangingManual() {
        ranging.setRangingMode(RangingMode.MANUAL);
    }

    public void setRangingMode(RangingMode mode) {
        ranging.setRangingMode(mode);
    }

    /**
     * Maps a label from getRangingOptions back onto the ranging state. Position 0 selects
     * automatic mode with the first gain, and position n selects manual mode with gain n-1. For
     * example, the third label picks manual mode with gains[1].
     */
    public void setRaningOption(String option) {

        int index = Arrays.asList(getRangingOptions()).indexOf(option);

        if (index == 0) {
            ranging.setRangingMode(RangingMode.AUTOMATIC);
            ranging.setGain(ranging.getAvailableGains()[0]);
        } else {
            ranging.setRangingMode(RangingMode.MANUAL);
            ranging.setGain(ranging.getAvailableGains()[index - 1]);
        }
    }

    /**
     * Sets the read time.
     *
     * @param readTime the new read time
     */
    public void setReadTime(int readTime) {
        this.readTime = readTime;
    }

    /**
     * Sets the settling time.
     *
     * @param settlingTime the new settling time
     */
    public void setSettlingTime(int settlingTime) {
        // The settling time and the latency are one stored value.
        this.setLatency(settlingTime);
    }

    @Override
    public int getSettlingTime() {
        return getLatency();
    }
    public int getMeasuringTime() {
        return measuringTime;
    }

    public void setMeasuringTime(int measuringTime) {
        this.measuringTime = measuringTime;
    }
    public int getReadoutTime() {
        return readoutTime;
    }
    public void setReadoutTime(int readoutTime) {
        this.readoutTime = readoutTime;
    }
    

    /**
     * A null sensor clears the committed sensor but leaves the previous temporary sensor in place.
     */
    public void setSensor(IL2Sensor sensor) {
        this.sensor = sensor;

        if (sensor != null) {
            setTemporarySensor((IL2Sensor) sensor.clone());
        }
    }
    
    /**
     * Reads the "wavelength" entry of the sensor parameters rather than getWavelength; a missing
     * sensor or entry gives an empty string.
     */
    protected String getNameComponentFromSensor(){
        if (sensor == null){
            return "";
        }        
        
        String wavelength = sensor.getParameters().get("wavelength");
        
        return wavelength == null ? "" : wavelength;
    }

    /**
     * Overwrites all status bits; the setters below change one bit each and keep the rest.
     */
    public void setStatusBits(int statusValue) {

        this.status = statusValue;
    }

    public void setStatusIgnored(boolean status) {
        this.status = ChannelStatus.setIgnored(status, this.status);
    }

    /**
     * Enabled is stored inverted, as the disabled bit.
     */
    public void setStatusEnabled(boolean status) {
        this.status = ChannelStatus.setDisabled(!status, this.status);
    }

    public void setStatusQuiet(boolean status) {
        this.status = ChannelStatus.setQuiet(status, this.status);
    }

    public void setStatusTransient(boolean status) {
        this.status = ChannelStatus.setTransient(status, this.status);
    }

    /**
     * Visible is stored inverted, as the concealed bit.
     */
    public void setStatusVisible(boolean status) {
        this.status = ChannelStatus.setConcealed(!status, this.status);
    }

    public void setTemporaryCalibration(IL2Calibration temporaryCalibration) {
        // A null argument is ignored; otherwise this channel's type is stamped on the calibration
        // before it is kept.
        if (temporaryCalibration != null) {
            temporaryCalibration.setType(type);
            this.temporaryCalibration = temporaryCalibration;
        }
    }

    public void setTemporarySensor(IL2Sensor sensor) {
        this.temporarySensor = sensor;
    }

    /**
     * Sets the type.
     *
     * @param newType the new type
     */
    @Override
    public void setType(IChannelType newType) {
        // Any type that is not an L2ChannelType makes the cast throw ClassCastException.
        this.type = (L2ChannelType) newType;
    }
    
    /**
     * Sets the type.
     *
     * @param newType the new type
     */
    @Override
    public void setType(String newType) {
        
        // Unknown keys leave the current type unchanged.
        if(CHANNEL_MAP.get(newType) != null){
            this.type = (L2ChannelType) CHANNEL_MAP.get(newType);
        }
    }

    /**
     * Sets the units.
     *
     * @param value the new units
     */
    @Override
    public void setUnits(String value) {
        units = value;
    }

    /**
     * Sets the equation name from the Channel entry and fills only the temporary calibration with
     * defaults; the committed calibration stays null.
     */
    private void setupCalibration() {
        equation = Channel.get(typeKey).getEquationType();
        temporaryCalibration = getDefaultCalibration();

    }

    private void setupSampleBuffer() {
        // The buffer size depends only on the type key; every key not listed gets size 0.
        switch (L2ChannelKeyEnum.get(typeKey)) {
            case DISSOLVED_O2_RINKO_RBR_TEMP:
            case DISSOLVED_O2_RINKO_B_RBRT:
                maxSampleSize = 1;
                break;
            case TIDAL_SLOPE:
                maxSampleSize = 7;
                break;
            default:
                maxSampleSize = 0;
                break;

        }

    }

    /**
     * True for the calibration-specific groups listed, and for any non-derived temperature,
     * pressure or conductivity channel.
     */
    public boolean shouldBeStoredInTcal() {
        
        if (isCalibrateableGen4TemperatureChannel()
                || isRequiredForRadiometerCalibration()
                || isRequiredForParCalibration()
                || isRequiredForKellerMathModelPressureCalibration()
                || isRequiredForOdoCalibration()
                || ((getType().isTemperatureChannel() || getType().isPressureChannel() || getType().isConductivityChannel()) && !isDerived())) {
            return true;
        }
        return false;
    }

    public boolean supports32HzSampling() {
        return Channel.get(getTypeKey()).supportsFeatureFast32();
    }
    
    /**
     * Only ODO concentration, Coda Tu and Coda Chla channels support single-point calibration.
     */
    public boolean supportsSinglePointCalibration(){
        if (isODOConcentrationChannel() ||isCodaTuChannel() || isCodaChlaChannel()){
            return true;
        }
        
        return false;
    }

    /**
     * Method to output a suitable amount of data as required by the UI editors.
     *
     * @param indent the string to prepend to each line
     * @return the formated string
     */
    @Override
    public String toString(String indent) {

        // Ignores the indent and returns the key text from toString.
        return toString();
    }

    /**
     * Only acts on derived BPR pressure or temperature channels, and edits only the temporary
     * sensor and calibration. It needs a temporary sensor to exist, since the serial is written to
     * it.
     */
    public void updateTemporaryCalibrationFromParosCalibration(String serial) {
        if (!getType().isDerivedBPRPressureChannel() && !getType().isDerivedBPRTemperatureChannel()) {
            return;
        }
        // An empty or null serial clears the temporary sensor's serial and skips the database
        // lookup.
        if (serial == null || serial.isEmpty()) {
            temporarySensor.setSerial("");
            return;
        }

        temporarySensor.setSerial(serial);
        ParosCalibration paros = DatabaseManager.getSingleton().getParosCalibration(serial);

        if (paros == null) {
            // With no stored calibration for the serial, only the calibration time changes, set to
            // the current clock time; the coefficients stay as they were.
            getTemporaryCalibration().setCalibrationTime(System.currentTimeMillis());
            return;
        }

        getTemporaryCalibration().setCalibrationTime(paros.getCalibrationDate());

        // Pressure is checked first; a type that is both derived BPR pressure and derived BPR
        // temperature gets the pressure mapping.
        if (getType().isDerivedBPRPressureChannel()) {
            mapPressureCalibration(paros);
            return;
        }

        if (getType().isDerivedBPRTemperatureChannel()) {
            mapTemperatureCalibration(paros);
            return;
        }

    }

    /**
     * Commits a copy of the temporary calibration, keeping the committed and working objects
     * separate, and takes the equation name from it. The temporary calibration must be set.
     */
    public void useTemporaryCalibration() {
        calibration = temporaryCalibration.copy();
        equation = calibration.getEquation();
        if (getSensor() instanceof L2FreqParosSensor) {
            ((L2FreqParosSensor) getSensor()).setCalibration(calibration);
        }
    }

    public boolean isQuadranteChannel() {
        return L2ChannelKeyEnum.get(typeKey).isQuadranteChannel();
    }

    public boolean isQuartzPeriodChannel() {
        return L2ChannelKeyEnum.get(typeKey).isQuartzPeriodChannel();
    }
    
    public boolean isQuartzPressureChannel() {
        return L2ChannelKeyEnum.get(typeKey).isQuartzPressureChannel();
    }
    
    /**
     * Needs a committed calibration. C comes from updateCoreCoefficientsToDefault, and N and X
     * from the Channel defaults for the type key.
     */
    public void updateCalibrationToDefault() {
        updateCoreCoefficientsToDefault();
        getCalibration().setCorrectionChannelIndices(getDefaultN());
        getCalibration().setCorrectionCoefficients(getDefaultX());
    }

    public void updateCoreCoefficientsToDefault() {
        getCalibration().setCoreCoefficients(getDefaultC());
    }
    
    public void updateDefaultCalibration(String moduleType, int hardwareVersion) {
        updateDefaultCalibration(moduleType, hardwareVersion, Optional.empty());
    }
    
    /**
     * Builds default coefficients for the given module type and hardware version. When present, it
     * merges the secondary coefficient entry keyed by the equation name, then commits the result
     * through setCalibration. That call also resets the temporary calibration and the equation
     * field.
     */
    public void updateDefaultCalibration(String moduleType, int hardwareVersion, Optional<Map<String, EquationCoefficients>> secCoefficients) {
        Channel channel = Channel.get(type.getKey());
        EquationCoefficients coeffcients = new EquationCoefficients(
                channel.getDefaultC(moduleType, hardwareVersion),
                channel.getDefaultX(moduleType, hardwareVersion),
                channel.getDefaultN(moduleType, hardwareVersion)
        );

        // This local shadows the equation field; the field is updated by setCalibration below.
        String equation = channel.getEquationType();
        if (secCoefficients.isPresent()) {
            coeffcients.update(secCoefficients.get().get(equation));
        }
        
        setCalibration(
                new L2GenericCalibration(TimeUtils.DEFAULT_CALIBRATION_TIME_UTC, coeffcients, type, equation, index)
        );
    }
    
    @Override
    public String getName() {
        // Calibration name plus the sensor wavelength parameter; trim removes the trailing space
        // when there is no wavelength, and a wavelength of 470 gives the name followed by " 470".
        return String.format("%s %s", getType().getCalibrationName(), getNameComponentFromSensor()).trim();
    }
    
    public void setLabel(String label) {
        this.label = label;
    }

    public void setFeModuleType(String type) {
        this.feModuleType = type;
    }
    
    public void setFeModuleVersion(FirmwareVersion version) {
        this.feModuleVersion = version;
    }

    public void setFeModuleAddress(int feModuleAddress) {
        this.feModuleAddress = feModuleAddress;
    }
    
    public String getFeModuleType() {
        return feModuleType;
    }

    public FirmwareVersion getFeModuleVersion() {
        return feModuleVersion;
    }
    
    public int getFeModuleAddress() {
        return feModuleAddress;
    }

    public String getLabel() {
        return this.label;    
    }
    /**
     * Joins the gains with "|" and no trailing separator; for example, {1.0, 10.0} gives
     * "1.0|10.0", and no gains give an empty string.
     */
    public String getAvailableGainsString() {
        StringBuilder availableGains = new StringBuilder();
        float[] availableGainsFloat = this.getRangingAvailableGains();
        for(int i=0; i < availableGainsFloat.length; i++) {
            availableGains.append(Float.toString(availableGainsFloat[i]));
            if (i < availableGainsFloat.length - 1) {
                availableGains.append("|");
            }
        }
        return availableGains.toString();
    }

    public boolean isRbrParChannel() {
        return L2ChannelKeyEnum.get(this.getTypeKey()).isRBRParChannel();
    }

    @Override
    public String toString() {
        // Uses the series key, which the copy constructor copies through setKey.
        return getKey().toString();
    }
    
    public long getGuardTime() {
        return guardTime;
    }
    
    public void setGuardTime(long guardTime) {
        this.guardTime = guardTime;
    }

    public List<ChannelGroup> getChannelGroups() {
        return channelGroups;
    }
    
    public void setChannelGroups(List<ChannelGroup> channelGroups) {
        this.channelGroups = channelGroups;
    }
    
    public void setEquation(String equation){
        this.equation = equation;
    }
    
    public String getProperties() {
        return properties;
    }
    
    public void setParameter(String key, String value) {
        parameters.put(key, value);
    }
    
    public void setPressureRating(int pressureRating) {
        this.pressureRating = pressureRating;
    }
    
    public void setProperties(String properties) {
        this.properties = properties;
    }
    
    public void setTau(int tau) {
        this.tau = tau;
    }
    
    public void setWavelength(String wavelength) {
        this.wavelength = wavelength;
    }
    
    public Map<String, String> getFeModuleInfo() {
        return feModuleInfo;
    }
    
    public void setFeModuleInfo(Map<String, String> feModuleInfo) {
        this.feModuleInfo = feModuleInfo;
    }
    

    /**
     * Treats the calibration order as a position in the correction channel indices; a value of -1
     * or lower there means no channel supplies the input. Example: order 1 with indices {3, -1}
     * gives true. The order must be inside the array.
     */
    private boolean validChannelNotConfigured(int index) {

        if (getCalibration().getCorrectionChannelIndices()[index] <= -1) {
            return true;
        }
        return false;
    }    

}
