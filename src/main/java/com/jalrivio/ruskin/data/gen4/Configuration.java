package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.ruskin.common.ManagedObject;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * A configuration that describes the sampling schedules to apply to the data logger.<br/>
 * The default label is "cf_default".
 */
public class Configuration extends ManagedObject {
	public static final String DEFAULT_LABEL = "cf_default";
	
	private static final String CHAR_PIPE = "|";
	
	/**
	 * Not checked by any method here; adding schedules beyond this count is still allowed.
	 */
	public static final int MAX_SCHEDULES = 8;
	/** The default label for the Configuration */
	private static final String RUSKIN_LABEL = "cf_default";
	
	/** The label of this Configuration */
	private String label;
	/** The sampling schedules to apply to the entire instrument. */
	private final List<SamplingSchedule> schedules;
	
	/**
	 * Creates a new instance using the specified configuration.
	 */
	public Configuration(Configuration template) {
		super(Objects.requireNonNull(template, "Configuration cannot be null"));
		this.label = template.label;
		this.schedules = new ArrayList<>();
		// Each schedule is deep-copied, so edits to the copy's schedules do not affect the
		// template.
		this.schedules.addAll(template.schedules.stream().map(SamplingSchedule::copy).collect(Collectors.toList()));
	}
	
	/**
	 * Creates a new default Configuration.
	 */
	public Configuration() {
		this(RUSKIN_LABEL);
	}
	
	/**
	 * Creates a new Configuration with the specified label.
	 * @param label The label to use for this Configuration.
	 */
	public Configuration(String label) {
		this(label, Collections.emptyList());
	}
	
	public Configuration(List<SamplingSchedule> schedules) {
		this(RUSKIN_LABEL, schedules);
	}
	
	public Configuration(String label, List<SamplingSchedule> schedules) {
		this.label = label;
		this.schedules = new ArrayList<>();
		// Unlike the add methods, this path does not filter duplicates or nulls from the given
		// list.
		setSchedules(schedules);
	}
	
	/**
	 * Adds a sampling schedule to this Configuration.
	 * @param schedule The sampling schedule to add.
	 */
	public void addSamplingSchedule(final SamplingSchedule schedule) {
		// Null and already-present schedules are ignored silently, so the list holds no duplicates
		// through this path.
		Optional.ofNullable(schedule).filter(Predicate.not(this.schedules::contains)).ifPresent(this.schedules::add);
	}
	
	/**
	 * Adds a sampling schedule to this Configuration at the specified index.
	 * @param index The index at which the sampling schedule is to be inserted.
	 * @param schedule The sampling schedule to add.
	 */
	public void addSamplingSchedule(final int index, final SamplingSchedule schedule) {
		// Throws IndexOutOfBoundsException when index is outside 0 to size, but only if the
		// schedule is actually added.
		Optional.ofNullable(schedule).filter(Predicate.not(this.schedules::contains)).ifPresent((SamplingSchedule s) -> this.schedules.add(index, schedule));
	}
	
	public void clearSchedules() {
		this.schedules.clear();
	}

	@Override
	public Configuration copy() {
		return new Configuration(this);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!super.equals(obj)) return false;
		if(!(obj instanceof Configuration)) return false;
		// Equality compares label and schedules together with the base object.
		final Configuration other = (Configuration) obj;
		return Objects.equals(label, other.label) && Objects.equals(schedules, other.schedules);
	}
	
	/**
	 * Returns a list of all the ChannelGroup in this configuration.
	 */
  public List<ChannelGroup> getChannelGroups() {
    // Groups used by several schedules appear once per schedule, so the list may hold duplicates.
    return this.getSchedules().stream().map(SamplingSchedule::getChannelGroups).flatMap(Collection::stream).collect(Collectors.toList());
  }
	
	/**
	 * Returns a new list of all the L2RuskinChannels that are sampled by the schedules in this Configuration.
	 */
	public List<L2RuskinChannel> getChannels() {
		final List<L2RuskinChannel> channels = new ArrayList<>();
		for (final SamplingSchedule s : this.schedules) {
			// Channels sampled by more than one schedule are added once per schedule.
			for (final L2RuskinChannel c : s.getChannels()) {
				channels.add(c);
			}
		}
		return channels;
	}
	
    /**
     * @return The fastest sampling period among all schedules
     */ 
	public long getFastestSamplingPeriod() {
		// Returns Integer.MAX_VALUE when there are no schedules, so an empty configuration looks
		// slowest.
		return this.getSchedules().stream().mapToLong(SamplingSchedule::getFastestSamplingPeriod).min().orElse(Integer.MAX_VALUE);
	}
	
	public String getLabel() {
		return this.label;
	}
	
	/**
	 * Returns the label of the sampling schedule with the fastest sampling rate among those contained in this Configuration.
	 */
	public String getFastestSamplingScheduleLabel() {
		// On ties the first schedule in list order wins; "N/A" is returned when there are no
		// schedules.
		return this.getSchedules().stream().min(Comparator.comparingLong(SamplingSchedule::getFastestSamplingPeriod))
		.map(SamplingSchedule::getLabel).orElse("N/A");
	}
	
	/**
	 * Returns a list of the labels of the schedules in this configuration.
	 */
	public List<String> getScheduleLabels() {
		return this.schedules.stream().map(SamplingSchedule::getLabel).collect(Collectors.toList());
	}
	
	/**
	 * Returns a string containing the labels of the schedules in this configuration, separated by "|".
	 */
	public String getScheduleLabelsString() {
		return this.getScheduleLabels().stream().collect(Collectors.joining(Configuration.CHAR_PIPE));
	}

	/**
     * @return The list of scheduleIds. Each schedule Id is the ManagedId of the schedule.
     */
    public List<Integer> getScheduleManagedIds() {
        return this.getSchedules().stream().map(ManagedObject::getManagedId).collect(Collectors.toList());
    }

	public List<SamplingSchedule> getSchedules() {
		// Returns the live list; callers that add through it bypass the null and duplicate
		// filtering.
		return this.schedules;
	}
	
    /**
     * Returns the number of bits this configuration can stream out every second, from all the schedules.
     * @param format  The output format used to calculate the streaming bits-per-second.
     */
	public int getStreamingBitsPerSecond(InstrumentOutputFormat format) {
		return this.getSchedules().stream().mapToInt(s -> s.getStreamingBitsPerSecond(format)).sum();
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), label, schedules);
	}
	
	/** @return true if this configuration contains at least one schedule with REGIMES sampling, false otherwise. */
	public boolean hasRegimesSchedule() {
		return this.schedules.stream().anyMatch((SamplingSchedule s) -> s.isRegimesSampling());
	}
	
	/**
	 * Removes a sampling schedule from this Configuration.
	 * @param schedule The sampling schedule to remove.
	 */
	public void removeSamplingSchedule(final SamplingSchedule schedule) {
		Optional.ofNullable(schedule).ifPresent(this.schedules::remove);
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public void setSchedules(Collection<SamplingSchedule> schedules) {
		Objects.requireNonNull(schedules, "Configuration.schedules cannot be null");
		this.schedules.clear();
		this.schedules.addAll(schedules);
	}
	
	/**
	 * Returns a map containing all the settings. Only non-empty values are included in the map.
	 */
	public Map<String, String> toMap() {
		final Map<String, String> map = new LinkedHashMap<>();
		
		if (!this.schedules.isEmpty()) {
			// The key is omitted when there are no schedules, e.g. schedules "a" and "b" give
			// "a|b".
			map.put("schedulelist", String.join("|", this.getScheduleLabels()));
		}
		
		return map;
	}
	
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder("Configuration").append(System.lineSeparator());
		builder.append("Label:  ").append(label).append(System.lineSeparator());
		builder.append("Schedules:").append(System.lineSeparator());
		this.schedules.forEach(s -> builder.append("\t").append(s).append(System.lineSeparator()));
		return builder.toString();
	}
}
