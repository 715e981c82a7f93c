package com.jalrivio.ruskin.data.schedule;

import com.jalrivio.ruskin.common.ManagedObject;
import com.jalrivio.ruskin.common.instrument.StreamMode;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.gen4.ChannelGroup;
import com.jalrivio.ruskin.data.gen4.InstrumentOutputFormat;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * <strong>SamplingSchedule</strong> implements a number of utility methods to
 * query the settings of a schedule, including: the channels it logs and the
 * expected data throughput. The technical specifics of a schedule are encoded
 * in the {@linkplain SamplingMode} associated with an instance.
 *
 * <h2>Schedule Codec</h2>
 *
 * A schedule is encoded in a <code>Map&lt;String,String&gt;</code>
 * representation using the keywords 'grouplist', 'stream', 'storage' and
 * 'mode' where
 * <ol>
 * <li>'grouplist' represents a pipe (|) delimited list of channel group labels
 * from which the schedule is compiled;</li>
 * <li>'stream' is the key of the schedule's serial {@link StreamMode};</li>
 * <li>'storage' determines if the schedule stores data in memory [on,off];
 * and</li>
 * <li>'mode' is the lower case name of the schedule's sampling mode.</li>
 * </ol>
 *
 * @see SamplingMode
 * @see SamplingScheduleListener
 * @see ChannelGroup
 */
public class SamplingSchedule extends ManagedObject {


    /**
     * The default prefix for keyword labels used by SamplingSchedules.
     */
    public static final String PREFIX = "sch_";

    /**
     * The default label used by SamplingSchedule.
     */
    public static final String DEFAULT_LABEL = PREFIX + "default";

    /**
     * A <code>String</code> token used to define a composite schedule across
     * all channels in an instrument.
     *
     * @see #isCompositeSchedule
     */
    public static final String COMPOSITE_SCHEDULE_LABEL = PREFIX + "all";

    /**
     * Character used to separate individual fields in a string
     * sampling schedule definition
     */
    protected static final String CHAR_PIPE = "|";
    /**
     * Regex form of CHAR_PIPE for String.split; the pipe must be escaped because a bare "|" is
     * regex alternation and would split between every character.
     */
    protected static final String SPLIT_BY_PIPE = "\\|";

    
    /**
     * The default ID for a schedule.
     */
    public static final int DEFAULT_ID = 1;
    
    /**
     * Defaults to DEFAULT_ID so the no-argument constructor and the ID-less constructors all yield
     * a schedule with ID 1.
     */
    private int id = DEFAULT_ID;
    
    /**
     * The label for the schedule. This is the name used to store schedule
     * settings on an instrument and also relates all ChannelGroups that this
     * schedule contains.
     */
    private String label = "";

    private SamplingMode mode = SamplingMode.UNKNOWN;
    /**
     * Boxed so null is possible through setStoreInMemory; toMap omits the 'storage' key when this
     * is null, and equalsSettings compares it with Objects.equals.
     */
    private Boolean storedInMemory = true;
    private StreamMode stream = StreamMode.OFF;

    
    /**
     * Duplicates and nulls are never added to this list (see addListener); it is shared by
     * reference with copies made through the copy constructor.
     */
    private final List<SamplingScheduleListener> listeners = new ArrayList<>();
    /**
     * Keeps insertion order, which fixes the order of 'grouplist' in toMap and of channels in
     * getStreamChannels; null groups are never added through addChannelGroup.
     */
    private final List<ChannelGroup> channelGroups = new ArrayList<>();

    /**
     * Construct an empty instance in UNKNOWN mode and an empty label.
     */
    public SamplingSchedule() {

    }
    
    /**
     * Construct an instance with the given mode and label and no channel
     * groups.
     */
    public SamplingSchedule(SamplingMode mode, String label) {
        // Delegates with an empty list, so storage defaults to on and stream to OFF.
        this(mode, label, Collections.emptyList());
    }
    
    /**
     * Construct an instance with the given ID, mode and label and no channel
     * groups.
     *
     * @param id      the ID for this instance
     * @param mode    the sampling mode for this instance
     * @param label   the label for this instance
     */
    protected SamplingSchedule(int id, SamplingMode mode, String label) {
        // Storage on and stream OFF match the defaults of the other short constructors.
        this(id, mode, label, Collections.emptyList(), true, StreamMode.OFF);
    }

    /**
     * Construct an instance with {@code  mode}, {@code label} and
     * {@code  channelGroups}. Serial streaming defaults to {@link
     * StreamMode#OFF} and storage in memory is enabled when using this
     * constructor.
     *
     * @param mode          The sampling mode of this schedule.
     * @param label         The label identifying this schedule.
     * @param channelGroups Channel groups managed by this schedule.
     */
    public SamplingSchedule(SamplingMode mode, String label, List<ChannelGroup> channelGroups) {
        // Storage on and stream OFF are the documented defaults for this constructor.
        this(mode, label, channelGroups, true, StreamMode.OFF);
    }

    /**
     * Construct an instance with {@code  mode}, {@code label} and
     * {@code  channelGroups}.
     *
     * @param mode           The sampling mode of this schedule.
     * @param label          The label identifying this schedule.
     * @param channelGroups  Channel groups managed by this schedule.
     * @param storeInMemory  Flag to indicate this schedule stores data in the
     * instrument memory.
     * @param stream         Flag used to determine if this schedule
     * streams/displays on a serial port i.e. RS232.
     */
    protected SamplingSchedule(SamplingMode mode, String label, List<ChannelGroup> channelGroups, boolean storeInMemory,
            StreamMode stream) {
        // Every ID-less constructor ends here and takes DEFAULT_ID.
        this(DEFAULT_ID, mode, label, channelGroups, storeInMemory, stream);

    }
    
    /**
     * Constructs an instance with the given channel groups, storage and serial
     * stream modes.
     *
     * @param id             the ID for this instance
     * @param mode           the sampling mode of this schedule
     * @param label          the label identifying this schedule
     * @param channelGroups  channel groups managed by this schedule
     * @param storeInMemory  flag to indicate this schedule stores data in
     *                              the instrument memory.
     * @param stream         flag used to determine if this schedule
     *                              streams/displays on a serial port; i.e. RS232
     */
    protected SamplingSchedule(int id, SamplingMode mode, String label, List<ChannelGroup> channelGroups,
            Boolean storeInMemory, StreamMode stream) {
        this.id = id;
        this.mode = mode;
        this.label = label;
        // Goes through addChannelGroup so null entries in the list are skipped; a null list itself
        // throws NullPointerException.
        channelGroups.forEach(this::addChannelGroup);
        // A null storeInMemory is kept as null rather than defaulted, unlike the field
        // initializer.
        this.storedInMemory = storeInMemory;
        this.stream = stream;
    }

    /**
     * <b>INTERNAL USE ONLY</b><br/>
     *
     * Creates a copy of {@code  other} based on its current field values. The
     * listeners registered with {@code  other} are also registered with the
     * copy, and its channel groups are copied.
     *
     * @param other  the schedule to copy
     * @throws NullPointerException if {@code  other} is {@code  null}.
     */
    protected SamplingSchedule(SamplingSchedule other) {
        // The null check runs before the super call so a null argument fails with this message
        // rather than inside the superclass.
        super(Objects.requireNonNull(other, "SamplingSchedule cannot be null"));
        this.id = other.id;
        this.label = other.label;
        this.mode = other.mode;
        this.storedInMemory = other.storedInMemory;
        this.stream = other.stream;
        // Listeners are shared rather than copied, so changes to the copy are also reported to the
        // same listeners as the original.
        this.listeners.addAll(other.listeners);
        // Each group is rebuilt with the ChannelGroup copy constructor, so later edits to the
        // copy's groups do not reach the original's groups.
        this.channelGroups.addAll(other.channelGroups.stream().
                map(ChannelGroup::new).
                collect(Collectors.toList()));
    }

    /**
     * Construct a SamplingSchedule from the data contained in
     * {@code  dataMap}.
     *
     * @param mode         The desired mode of this schedule.
     * @param label        The label identifying this schedule.
     * @param dataMap      Map containing the optional schedule settings 'grouplist',
     *                     'stream' and 'storage'. The "grouplist" key lists the labels
     *                     of one or more ChannelGroups. The 'stream' value is the key
     *                     of the serial stream mode. A 'storage' value of "on" means
     *                     that data is stored in memory.
     * @param channelGroups List of ChannelGroups to select the listed groups from.
     *
     */
    protected SamplingSchedule(SamplingMode mode, String label, Map<String, String> dataMap, List<ChannelGroup> channelGroups) {
        // Starts from storage on and stream OFF; each key below overrides its default only when
        // present in dataMap.
        this(mode, label);
        if (dataMap.containsKey("stream")) {
            this.stream = StreamMode.get(dataMap.get("stream"));
        }

        if (dataMap.containsKey("storage")) {
            // Only the exact, case-sensitive value "on" enables storage; "ON", "true" or any other
            // value stores nothing in memory.
            this.storedInMemory = dataMap.get("storage").equals("on");
        }

        if (dataMap.containsKey("grouplist")) {
            // For example "grpA|grpB" gives labels [grpA, grpB]; an empty value gives a single
            // empty label.
            List<String> labels = Arrays.asList(dataMap.get("grouplist").
                    split(SPLIT_BY_PIPE));
            // Groups are added in the order of channelGroups, not of the labels in grouplist; a
            // label with no matching group is silently dropped, and groups sharing a listed label
            // are all added.
            channelGroups.stream().
                    filter(g -> labels.contains(g.getLabel())).
                    forEach(this.channelGroups::add);
        }
    }

    /**
     * Adds the given channel group to the collection of groups sampled by this
     * schedule.
     *
     * @param channelGroup  channel group to be added
     */
    public void addChannelGroup(ChannelGroup channelGroup) {
        // A null group is ignored; the same group may be added more than once because duplicates
        // are not checked.
        Optional.ofNullable(channelGroup).ifPresent(channelGroups::add);
    }

    /**
     * Adds a listener to this schedule.
     *
     * @param listener listener to be added
     */
    public void addListener(SamplingScheduleListener listener) {
        // Null and already-registered listeners are ignored, so each listener is notified at most
        // once per change.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Creates a copy of this instance based on its current field values, as
     * described in {@link #SamplingSchedule(SamplingSchedule)}.
     *
     * @return copy of this instance
     * @see #SamplingSchedule(SamplingSchedule)
     */
    @Override
    public SamplingSchedule copy() {
        return new SamplingSchedule(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // The superclass check runs first, so differences in ManagedObject state make schedules
        // unequal before their fields are compared.
        if (!super.equals(obj) || !(obj instanceof SamplingSchedule)) {
            return false;
        }

        SamplingSchedule that = (SamplingSchedule) obj;

        // Equality compares the same fields that make up the hash code.
        return Objects.equals(channelGroups, that.channelGroups)
                && Objects.equals(label, that.label)
                && Objects.equals(mode, that.mode)
                && Objects.equals(storedInMemory, that.storedInMemory)
                && Objects.equals(stream, that.stream);
    }

    /**
     * Equality used to check sampling mode, storage and stream settings.
     *
     * @param schedule  the schedule to compare with
     * @return true if both schedules have the same settings
     */
    public boolean equalsSettings(SamplingSchedule schedule) {

        if (schedule == null) {
            return false;
        }

        // ID, label and channel groups are not compared; only mode, storage and stream decide the
        // result.
        if (Objects.equals(this.mode, schedule.mode)
                && Objects.equals(this.storedInMemory, schedule.storedInMemory)
                && Objects.equals(this.stream, schedule.stream)) {
            return true;
        }
        return false;
    }

    /**
     * Defaults to 1000 in logger time.
     */
    public long getActiveTimeMillis() {
        return 1000;
    }

    /**
     * Returns all channel group labels contained within this sampling schedule.
     *
     * @return    ChannelGroup labels contained within this schedule
     *
     */
    public List<String> getChannelGroupLabels() {
        List<String> labels = new ArrayList<>();
        // Labels follow group order and repeat if a group was added twice.
        channelGroups.forEach(group -> labels.add(group.getLabel()));
        return labels;
    }

    /**
     * Returns a list of managed IDs corresponding to the ChannelGroups used by
     * this schedule.
     *
     * @return  Managed IDs for all ChannelGroups that schedule samples
     */
    public List<Integer> getChannelGroupManagedIds() {
        List<ChannelGroup> groups = this.getChannelGroups();
        return groups.stream().map(ManagedObject::getManagedId).collect(Collectors.toList());
    }

    /**
     * Returns the collection of all ChannelGroups managed by this schedule.
     *
     * @return     ChannelGroups managed by this schedule
     *
     */
    public List<ChannelGroup> getChannelGroups() {
        // Returns the live internal list, so callers that modify it change this schedule directly
        // without notifying listeners.
        return channelGroups;
    }

    /**
     * Returns channel labels contained in the ChannelGroups used by this
     * schedule.
     *
     * @return    Channel labels associated with ChannelGroups in this schedule.
     *
     */
    public List<String> getChannelLabelsList() {
        // distinct removes a channel that appears in several groups, but two different channels
        // with the same label both appear.
        return channelGroups.stream().
                flatMap(group -> group.getChannels().stream()).
                distinct().
                map(L2RuskinChannel::getLabel).
                collect(Collectors.toList());
    }

    /**
     * Returns all channels contained within this ChannelGroup collection.
     *
     * @return  All channels contained within this ChannelGroup collection.
     */
    public List<L2RuskinChannel> getChannels() {
        return channelGroups.stream().
                flatMap(group -> group.getChannels().stream()).
                distinct().
                collect(Collectors.toList());
    }

    /**
     * Calculate the approximate number of events per second that a burst or
     * tide schedule produces.
     *
     * @return  the approximate number of events per second this schedule
     *            produces
     */
    public double getEventsPerSecond() {
        return 0.0;
    }

    /**
     * Returns the ID for this schedule. The schedule ID is not the same as the
     * {@link #getLabel() label} or the {@link #getManagedId() managed ID} for
     * the schedule.
     *
     * @return  the ID for this schedule
     * 
     * @see #getManagedId()
     */
    public int getId() {
        return id;
    }

    /**
     * Returns the label used to save this schedule on an instrument. All
     * ChannelGroups used by this schedule are related to this label.
     *
     * @return  the label used to save this schedule to the parent instrument
     */
    public String getLabel() {
        return label;
    }

    /**
     * Flag to denote if the schedule label is the composite schedule label,
     * used for a schedule across all channels in an instrument.
     *
     * @return true if schedule label matches the composite schedule label
     */
    public boolean isCompositeSchedule() {
        return COMPOSITE_SCHEDULE_LABEL.equals(label);
    }

    /**
     * Returns a Map encoding the keywords used to represent this schedule on an
     * instrument.
     *
     * @return The keyword relationships contained in this schedule.
     */
    public Map<String, String> toMap() {
        Map<String, String> m = new LinkedHashMap<>();
        // 'grouplist' is written only when there is at least one group, matching the constructor
        // that reads it as optional.
        if (!this.getChannelGroupLabels().isEmpty()) {
            m.put("grouplist", String.join(CHAR_PIPE, this.getChannelGroupLabels()));
        }
        if (this.getStream() != null) {
            // Null settings are omitted rather than written as empty values.
            m.put("stream", this.getStream().getKey());
        }
        if (this.isStoredInMemory() != null) {
            m.put("storage", this.isStoredInMemory() ? "on" : "off");
        }
        if (this.getMode() != null) {
            // Lower-cased enum name, e.g. CONTINUOUS becomes "continuous".
            m.put("mode", this.getMode().toString().toLowerCase());
        }
        return m;
    }

    /**
     * Calculate the sampling period of the embedded logger's firmware for the
     * given sampling period. The base implementation returns
     * <code>samplingPeriod</code> unchanged.
     *
     * @param  samplingPeriod    the sampling period in milliseconds
     * @return loggerFirmwareSamplingPeriod
     */
    public int getLoggingSamplingPeriod(int samplingPeriod) {
        return samplingPeriod;
    }

    /**
     * Returns the fastest sampling period of this schedule in milliseconds.
     *
     * @return the fastest sampling period in milliseconds
     */
    public long getFastestSamplingPeriod() {
        // Integer.MAX_VALUE in a long return means no fastest period is known at this level.
        return Integer.MAX_VALUE;
    }

    /**
     * Determines the sampling method used to populate scheduling settings on
     * the instrument.
     *
     * @return      The sampling mode of this schedule.
     */
    public SamplingMode getMode() {
        return this.mode;
    }

    /**
     * Returns the read time for this schedule in logger milliseconds.
     *
     * @return    Read time for this schedule (in milliseconds).
     *
     */
    public long getReadTimeMillis() {
        return 500;
    }

    /**
     * Returns the number of samples per second of this schedule.
     *
     * @return  number of samples per second
     */
    public double getSamplesPerSecond() {
        return 100;
    }

    /**
     * Returns the sampling period in milliseconds.
     *
     * @return the sampling period in milliseconds
     */
    public Long getSamplingPeriod() {
        // -1 means no sampling period is defined; getStreamingBitsPerSecond treats it as
        // non-sub-second.
        return -1L;
    }

    /**
     * Returns the ChannelGroup settling time in logger milliseconds.
     *
     * @return  settling time in logger milliseconds
     */
    public long getSettlingTimeMillis() {
        return 500;
    }

    /**
     * Returns the longest reading time for this schedule's ChannelGroups, or
     * 1000 if there are none. The ReadTime is the amount of time set aside to
     * sample all the channels.
     *
     * @return  maximum time allowed to read all channels in a single sample
     * 
     * @see ChannelGroup#getMaxReadTime()
     */
    public Integer getMaxReadTime() {
        // Empty group list gives 1000 ms.
        return this.channelGroups.stream().
                mapToInt(ChannelGroup::getMaxReadTime).
                max().orElse(1000);
    }

    /**
     * The number of times that measurements will be taken in this schedule. Note
     * -1 = infinite number of measurements.
     *
     * @return the number of measurements
     */
    public Long getMeasurementCount() {
        return -1L;
    }

    /**
     * Set the number of times that measurements will be taken in this schedule.
     * Note -1 = infinite number of measurements.
     *
     * @param measurementCount the number of measurements
     */
    public void setMeasurementCount(Long measurementCount) {

    }

    /**
     * The length of time that each burst of measurements will be taken over in
     * this schedule, in milliseconds. Note -1 = measure forever with no gaps.
     *
     * @return the measurement duration for this burst-style schedule
     */
    public Long getMeasurementDuration() {
        return -1L;
    }

    /**
     * Set the length of time that each burst of measurements will be taken over
     * in this schedule, in milliseconds. Note -1 = measure forever with no
     * gaps.
     *
     * @param measurementDuration the measurement duration for a schedule
     */
    public void setMeasurementDuration(Long measurementDuration) {

    }

    /**
     * The measurement period in milliseconds, the frequency at which the bursts
     * of measurements are to be taken.
     *
     * @return the time between bursts, in milliseconds
     */
    public Long getMeasurementPeriod() {
        return -1L;
    }

    /**
     * The measurement period in milliseconds, the frequency at which the bursts
     * of measurements are to be taken.
     *
     * @param measurementPeriodInMillis the time between bursts, in milliseconds
     */
    public void setMeasurementPeriod(Long measurementPeriodInMillis) {

    }

    /**
     * Returns the display/stream mode settings used by serial streaming
     * clients.
     *
     * @return  Serial streaming mode.
     *
     * @see     StreamMode
     */
    public StreamMode getStream() {
        return stream;
    }

    /**
     * Returns the serial streaming throughput of this schedule in bits per
     * second, or zero if the schedule does not stream to a serial port. For
     * sub-second sampling periods the output size is scaled by the samples per
     * second.
     *
     * @param    outputFormat      the format produced by the instrument
     * @return   the throughput rate for this
     *                    schedule based on its channels & sampling period
     */
    public int getStreamingBitsPerSecond(InstrumentOutputFormat outputFormat) {
        // Non-serial stream modes contribute no serial throughput; a null stream throws
        // NullPointerException here.
        if (!stream.isSerial()) {
            return 0;
        }

        // Channels are counted once per group that holds them, so shared channels raise the byte
        // count.
        int clistLength = getStreamChannels().size();
        // For example a format of 20 bytes gives 160 bits per output.
        int streamingBitsPerSec = (outputFormat.getOutputFormatByteCount(this.label, clistLength) * 8);
        // Only periods strictly between 0 and 1000 ms are scaled, so -1 and whole-second periods
        // give one output's bits; a sub-second period of 250 ms at 4 samples per second turns 160
        // into 640.
        if (getSamplingPeriod() < 1000 && getSamplingPeriod() > 0) {
            streamingBitsPerSec *= SubSecondPeriod.getRate(getSamplingPeriod()).getSamplesPerSecond();
        }
        return streamingBitsPerSec;
    }

    /**
     * Get the channels that a schedule streams, in group order. Channels that
     * appear in several groups are listed for each of them.
     *
     * @return   channels that a schedule streams
     *
     */
    public List<L2RuskinChannel> getStreamChannels() {
        return channelGroups.stream().
                flatMap(group -> group.getChannels().stream()).
                collect(Collectors.toList());
    }

    /**
     * Returns the structure of this object: the label mapped to the structures
     * of its channel groups.
     */
    public Map<String, ? extends Object> getStructure() {
        // A TreeMap holding a single entry keyed by the label; a null label throws
        // NullPointerException on put.
        Map<String, Object> structure = new TreeMap<>();
        structure.put(this.label, channelGroups.stream().
                map(ChannelGroup::getStructure).collect(Collectors.toList()));
        return structure;
    }

    /**
     * Get the total number of unique channels contained in this ChannelGroup
     * collection.
     *
     * @return  Total number of unique channels contained in this ChannelGroup collection.
     */
    public int getTotalChannelCount() {
        return getChannels().size();
    }

    /**
     * This schedule's hashcode is implemented in terms of the superclass hash,
     * its {@code label}, {@code mode}, {@code storedInMemory}, {@code stream}
     * and {@code channelGroups}.
     *
     * @return A hash of the calling instance's state.
     */
    @Override
    public int hashCode() {
        // The ID is not part of the hash, so two schedules differing only in ID hash, and
        // therefore compare, the same.
        return Objects.hash(super.hashCode(), channelGroups, label, mode, storedInMemory, stream);
    }

    /**
     * Helper method to determine if this instance is an aggregate sampling
     * schedule.
     *
     * @return  true if this instance is an aggregate sampling schedule.
     * 
     * @see     #getMode
     */
    public boolean isAggregateSampling() {
        // A null mode, possible through setMode or the constructors, throws NullPointerException
        // in these is-checks.
        return mode.equals(SamplingMode.AGGREGATE);
    }

    /**
     * Helper method to determine if this instance is an average sampling
     * schedule.
     *
     * @return  true if this instance is average sampling schedule.
     * 
     * @see     #getMode
     */
    public boolean isAverageSampling() {
        return mode.equals(SamplingMode.AVERAGE);
    }

    /**
     * Helper method to determine if this instance is a burst sampling schedule.
     *
     * @return  true if this instance is a burst sampling schedule.
     * 
     * @see     #getMode
     */
    public boolean isBurstSampling() {
        return mode.equals(SamplingMode.BURST);
    }

    /**
     * Helper method to determine if this instance is a continuous sampling
     * schedule.
     *
     * @return  true if this instance is a continuous sampling schedule.
     * 
     * @see     #getMode
     */
    public boolean isContinuousSampling() {
        return mode.equals(SamplingMode.CONTINUOUS);
    }

    /**
     * Helper method to determine if this a DDS schedule.
     *
     * @return  true if this instance is a DDS schedule.
     * 
     * @see     #getMode
     */
    public boolean isDDSampling() {
        return mode.equals(SamplingMode.DDSAMPLING);
    }

    /**
     * Helper method to determine if this instance is regimes sampling schedule.
     *
     * @return  true if this instance is a regimes sampling schedule.
     * 
     * @see     #getMode
     */
    public boolean isRegimesSampling() {
        return mode.equals(SamplingMode.REGIMES);
    }

    /**
     * Helper method to determine if this instance is a tide sampling schedule.
     *
     * @return  true if this instance is a tide sampling schedule.
     * 
     * @see     #getMode
     */
    public boolean isTideSampling() {
        return mode.equals(SamplingMode.TIDE);
    }

    /**
     * Helper method to determine if this instance is a wave sampling schedule.
     *
     * @return  true if this instance is a wave sampling schedule.
     * 
     * @see     #getMode
     */
    public boolean isWaveSampling() {
        return mode.equals(SamplingMode.WAVE);
    }

    /**
     * Determines whether an instrument saves data generated by this schedule
     * in its memory.
     *
     * @return     <code>true</code> if this schedule stores data the instrument's
     *               memory.
     */
    public Boolean isStoredInMemory() {
        return storedInMemory;
    }

    /**
     * Determines whether an instrument enables streaming with this schedule.
     *
     * @return {@code true} if this schedule's stream mode has streaming enabled
     */
    public boolean isStreamingEnabled() {
        // Throws NullPointerException if the stream was set to null.
        return stream.isStreamingEnabled();
    }

    /**
     * Sends this instance to any registered listeners after a property
     * relevant to them has been updated.
     *
     * @param propertyName  the name of the updated property
     */
    public void notifyListeners(String propertyName) {
        for (SamplingScheduleListener listener : listeners) {
            // Listeners run in registration order on the calling thread; a listener that adds or
            // removes listeners here causes ConcurrentModificationException.
            listener.onChange(this, propertyName);
        }
    }

    /**
     * Removes an existing channel group from this schedule. Does nothing if
     * {@code  channelGroup} is not associated with this instance.
     *
     * @param channelGroup  channel group to be removed
     */
    public void removeChannelGroup(ChannelGroup channelGroup) {
        // Removes only the first occurrence when the group was added more than once.
        Optional.ofNullable(channelGroup).ifPresent(channelGroups::remove);
    }

    /**
     * Removes a listener from this instance.
     *
     * @param listener  listener to be removed
     */
    public void removeListener(SamplingScheduleListener listener) {
        // A null listener or one not registered is a no-op.
        listeners.remove(listener);
    }

    /**
     * Sets the channel groups handled by this schedule.
     *
     * @param channelGroups  the new channel groups
     * @throws NullPointerException if {@code  channelGroups} is {@code  null}.
     */
    public void setChannelGroups(Collection<ChannelGroup> channelGroups) {
        Objects.requireNonNull(channelGroups, "SamplingSchedule.channelGroups cannot be null");
        // Replacing the groups sends no notification, unlike the other setters.
        this.channelGroups.clear();
        // Nulls in the collection are added as-is here, unlike addChannelGroup.
        this.channelGroups.addAll(channelGroups);
    }

    /**
     * Sets the ID for this schedule. The schedule ID is not the same as the
     * {@link #getLabel() label} or the {@link #getManagedId() managed ID} for
     * the schedule.
     * 
     * @param scheduleID  the new schedule ID
     */ 
    public void setId(int scheduleID) {
        this.id = scheduleID;
        // The notification is sent only after the field is updated, so listeners read the new
        // value.
        notifyListeners("id");
    }

    /**
     * Sets the label used to save this schedule to the parent instrument. All
     * channel groups managed by this instance must be associated with this
     * label.
     * 
     * @param label the label used to save this schedule to the parent instrument
     */
    public void setLabel(String label) {
        this.label = label;
        notifyListeners("label");
    }

    /**
     * Sets the sampling period in milliseconds.
     *
     * @param samplingPeriodMillis the sampling period in milliseconds
     */
    public void setSamplingPeriod(Long samplingPeriodMillis) {

    }

    /**
     * Sets the samples per second for this schedule.
     *
     * @param sampleRate  the samples per second
     */
    public void setSamplesPerSecond(int sampleRate) {

    }

    /**
     * Updates the sampling mode of this instance. Registered listeners are sent
     * notification with the field label "mode".
     *
     * @param mode  new sampling mode
     */
    public void setMode(SamplingMode mode) {
        this.mode = mode;
        notifyListeners("mode");
    }

    /**
     * Updates the storage behaviour for this schedule. Registered listeners are
     * sent notification with the field label "storeInMemory".
     *
     * @param storeInMemory  true to indicate that data sampled by this schedule
     *                       is stored locally on the instrument's
     *                       memory.
     */    
    public void setStoreInMemory(Boolean storeInMemory) {
        this.storedInMemory = storeInMemory;
        notifyListeners("storeInMemory");
    }

    /**
     * Updates the stream mode for this schedule. Registered listeners are sent
     * notification with the field label "stream".
     *
     * @param   stream StreamMode property for this schedule
     *
     * @see     StreamMode
     */
    public void setStream(StreamMode stream) {        
        this.stream = stream;
        notifyListeners("stream");
    }

    /**
     * Returns a String representation of this instance.
     *
     * @return      A formatted string representing this instance.
     */
    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();

        // Each field goes on its own line, followed by one tab-indented line per channel group.
        sb.append("Label:              ").append(label).append(System.lineSeparator());
        sb.append("Sampling mode:      ").append(mode).append(System.lineSeparator());
        sb.append("Stored in memory:   ").append(storedInMemory).append(System.lineSeparator());
        sb.append("Stream:             ").append(stream).append(System.lineSeparator());
        sb.append("Contains ChannelGroups:").append(System.lineSeparator());
        channelGroups.forEach(c -> {
            sb.append("\t").append(c).append(System.lineSeparator());
        });

        return sb.toString();
    }
}
