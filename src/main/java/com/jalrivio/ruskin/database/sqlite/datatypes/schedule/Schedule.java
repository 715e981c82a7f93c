package com.jalrivio.ruskin.database.sqlite.datatypes.schedule;

import com.jalrivio.ruskin.common.instrument.StreamMode;
import com.jalrivio.ruskin.data.schedule.SamplingMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Schedule
{
    protected int id = 1;
    protected int datasetId = 1;
    /**
     * The default sampling period is 31536000000 ms, a 365-day year.
     */
    private long samplingPeriod = 31536000000L;
    private List<String> channelGroupLabels = new ArrayList<>();
    private String configList = "none";
    private String gate = "none";
    private String label = "default-schedule";
    protected SamplingMode mode = SamplingMode.CONTINUOUS;
    private StreamMode stream = StreamMode.OFF;
    private boolean isStored;

    public Schedule()
    {
        // Default constructor.
    }

    /**
     * Leaves the sampling period at its default.
     */
    public Schedule(final SamplingMode mode, final String label)
    {
        this(1, mode, new ArrayList<String>(), label);
    }

    public Schedule(
        final SamplingMode mode,
        final List<String> channelGroupLabels,
        final String label)
    {
        this(1, mode, channelGroupLabels, label);
    }

    public Schedule(
        final int id,
        final SamplingMode mode,
        final List<String> channelGroupLabels,
        final String label)
    {
        this.id = id;
        this.mode = mode;
        this.label = label;
        this.channelGroupLabels = channelGroupLabels;
    }

    /**
     * The ID stays 1 and the channel group list stays empty.
     */
    public Schedule(final SamplingMode mode, final String label, final long samplingPeriod)
    {
        this.mode = mode;
        this.label = label;
        this.samplingPeriod = samplingPeriod;
    }

    public Schedule(
        final SamplingMode mode,
        final List<String> channelGroupLabels,
        final String label,
        final long samplingPeriod)
    {
        this(mode, label, samplingPeriod);
        this.channelGroupLabels = channelGroupLabels;
    }

    public Schedule(
        final int datasetId,
        final String label,
        final List<String> channelGroupLabels,
        final SamplingMode mode,
        final boolean isStored,
        final StreamMode stream)
    {
        this(1, datasetId, label, channelGroupLabels, mode, isStored, stream, 31536000000L);
    }

    public Schedule(
        final int id,
        final int datasetId,
        final String label,
        final List<String> channelGroupLabels,
        final SamplingMode mode,
        final boolean isStored,
        final StreamMode stream,
        final long samplingPeriod)
    {
        this.id = id;
        this.datasetId = datasetId;
        this.label = label;
        this.channelGroupLabels = channelGroupLabels;
        this.mode = mode;
        this.isStored = isStored;
        this.stream = stream;
        this.samplingPeriod = samplingPeriod;
    }

    public Schedule(final int id, final SamplingMode mode)
    {
        // The label is "none", which differs from the field default "default-schedule".
        this(id, 1, "none", new ArrayList<String>(), mode, false, StreamMode.OFF, 31536000000L);
    }

    public Schedule(final SamplingMode mode, final long samplingPeriod)
    {
        this(1, mode, samplingPeriod);
    }

    public Schedule(final int id, final SamplingMode mode, final long samplingPeriod)
    {
        this(
            id,
            1,
            "none",
            new ArrayList<String>(),
            mode,
            false,
            StreamMode.OFF,
            samplingPeriod);
    }

    public Schedule(final SamplingMode mode)
    {
        this(1, mode);
    }

    /**
     * Constructs a {@code Schedule} from the values of the specified instance.
     *
     * @param base
     *            The base {@code Schedule} to copy.
     */
    public Schedule(final Schedule base)
    {
        // The channel group list is shared with the base schedule, not copied. Config list and
        // gate are copied from the base schedule.
        this.id = base.getId();
        this.configList = base.getConfigList();
        this.gate = base.getGate();
        this.datasetId = base.getDatasetId();
        this.label = base.getLabel();
        this.channelGroupLabels = base.getChannelGroupLabels();
        this.mode = base.getMode();
        this.isStored = base.isStored();
        this.stream = base.getStream();
        // The field is read directly, so a subclass override of getSamplingPeriod is not used.
        this.samplingPeriod = base.samplingPeriod;
    }

    public Schedule copy()
    {
        return new Schedule(this);
    }

    /**
     * Gets groups that this schedule applies to.
     *
     * @return List of groups.
     */
    public List<String> getChannelGroupLabels()
    {
        return channelGroupLabels;
    }

    public String getConfigList()
    {
        return configList;
    }

    /**
     * Gets this schedules associated dataset.
     *
     * @return Unique identifier.
     */
    public int getDatasetId()
    {
        return datasetId;
    }

    public String getGate()
    {
        return gate;
    }

    public int getId()
    {
        return id;
    }

    public String getLabel()
    {
        return label;
    }

    public SamplingMode getMode()
    {
        return mode;
    }

    public String getSamplingModeAsString()
    {
        return mode.toString();
    }

    /**
     * Sampling period, measured in milliseconds. If burst or regime modes are
     * used, this provides the rate at the highest speed.
     *
     * @return Period.
     */
    public long getSamplingPeriod()
    {
        return samplingPeriod;
    }

    public StreamMode getStream()
    {
        return stream;
    }

    /**
     * Checks whether the schedule is stored.
     *
     * @return true if the schedule is stored, false otherwise.
     */
    public boolean isStored()
    {
        return isStored;
    }

    /**
     * Sets the groups that this schedule applies to.
     *
     * @param channelGroupLabels
     *            The group labels.
     */
    public void setChannelGroupLabels(final List<String> channelGroupLabels)
    {
        this.channelGroupLabels = channelGroupLabels;
    }

    public void setConfigList(final String configList)
    {
        this.configList = configList;
    }

    /**
     * Sets the associate dataset ID.
     *
     * @param id
     *            Unique identifier.
     */
    public void setDatasetId(final int id)
    {
        datasetId = id;
    }

    /**
     * Sets the gate name.
     *
     * @param gate
     *            A gate name, or {@code null} if specifying "no gate".
     */
    @Deprecated
    public void setGate(final String gate)
    {
        // Null is stored as "none", so null and "none" compare as equal.
        this.gate = (gate == null) ? "none" : gate;
    }

    public void setId(final int id)
    {
        this.id = id;
    }

    public void setLabel(final String label)
    {
        this.label = label;
    }

    public void setMode(final SamplingMode mode)
    {
        this.mode = mode;
    }

    /**
     * Sets the sampling period, measured in milliseconds. If burst or regime
     * modes are used, this provides the rate at the highest speed.
     *
     * @param samplingPeriod
     *            Period.
     */
    public void setSamplingPeriod(final long samplingPeriod)
    {
        this.samplingPeriod = samplingPeriod;
    }

    public void setStored(final boolean isStored)
    {
        this.isStored = isStored;
    }

    public void setStream(final StreamMode stream)
    {
        this.stream = stream;
    }

    @Override
    public String toString()
    {
        return String.format(
            "%d:%s[%s;channelGroups=%s]",
            id,
            mode,
            label,
            channelGroupLabels);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj == null)
        {
            return false;
        }

        if (getClass() != obj.getClass())
        {
            return false;
        }

        final Schedule other = (Schedule) obj;

        // The dataset ID is not compared, so schedules that differ only in dataset ID are equal.
        if (!Objects.equals(configList, other.configList)
            || !Objects.equals(gate, other.gate)
            || !Objects.equals(channelGroupLabels, other.channelGroupLabels)
            || id != other.id
            || !Objects.equals(label, other.label)
            || !Objects.equals(mode, other.mode)
            || !Objects.equals(isStored, other.isStored)
            || !Objects.equals(stream, other.stream)
            || samplingPeriod != other.samplingPeriod)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, which leaves the dataset ID out here too.
        return Objects.hash(
            configList,
            gate,
            channelGroupLabels,
            id,
            label,
            mode,
            isStored,
            stream,
            samplingPeriod);
    }
}
