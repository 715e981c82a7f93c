package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.ruskin.common.ManagedObject;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A group of channels that can be referenced with a label. Channel groups can be added to sampling schedules to indicate which channels will be sampled.
 */
public class ChannelGroup extends ManagedObject {
	public static final String PREFIX = "gr_";
	public static final String DEFAULT_LABEL = PREFIX + "default";
	private String label;
	private final Set<L2RuskinChannel> channels = new LinkedHashSet<>();
	
	public ChannelGroup(String label) {
		this(label, Collections.emptyList());
	}
	public ChannelGroup(String label, List<L2RuskinChannel> channels) {
		this.label = label;
		this.channels.addAll(channels);
	}
	/**
	 * Creates a copy of the channel group passed as parameter
	 */
	public ChannelGroup(ChannelGroup other) {
		super(Objects.requireNonNull(other, "ChannelGroup cannot be null"));
		this.label = other.label;
		this.channels.addAll(other.channels);
	}
	
	/**
	 * Adds the specified channel to this group.
	 * @param channel  The channel to add.
	 */
	public void addChannel(final L2RuskinChannel channel) {
		// Null channels are ignored rather than rejected; adding a channel already present has no
		// effect because the store is a set.
		Optional.ofNullable(channel).ifPresent(channels::add);
	}
	
	@Override
	public ChannelGroup copy() {
		return new ChannelGroup(this);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this==obj)  return true;
		if (!super.equals(obj))  return false;
		if (!(obj instanceof ChannelGroup)) return false;
		final ChannelGroup other = (ChannelGroup) obj;
		return Objects.equals(channels, other.channels) && Objects.equals(label, other.label);
	}
	
	/**
	 * Returns a list of the labels of the channels in this group.
	 */
	public List<String> getChannelLabelsList() {
		return channels.stream().map(L2RuskinChannel::getLabel).collect(Collectors.toList());
	}
	
	/**
	 * @return A new list of {@code L2RuskinChannel}s that belong to this group.
	 */
	public List<L2RuskinChannel> getChannels() {
		// Returns a fresh copy in insertion order; editing it does not change the group.
		return new LinkedList<>(this.channels);
	}
	
	public String getLabel() {
		return this.label;
	}
	
	/**
	 * Returns the label of the channel group, with the 3-letter prefix ("gr_") removed, if present.
	 * @return The label or an empty string.
	 */
	public String getLabelWithoutPrefix() {
		// Every occurrence of "gr_" is removed, not only a leading one, so "gr_a_gr_b" becomes
		// "a_b". A null label gives "".
		return Optional.ofNullable(this.label).map((String l) -> l.replace("gr_", "")).orElse("");
	}
	
	/**
	 * Returns the max read time of the channels in the group, or 1000 if the group has no channels.
	 */
	public Integer getMaxReadTime() {
		// Defaults to 1000 when the group is empty, so callers always get a value.
		return channels.stream().mapToInt(L2RuskinChannel::getReadTime).max().orElse(1000);
	}
	
	public Map<String, List<String>> getStructure() {
		final Map<String, List<String>> structure = new LinkedHashMap<>();
		
		// Produces a single-entry map keyed by this group's label, listing each channel as
		// "calibration - sensor model".
		structure.put(this.label, this.getChannels().stream()
				.map(L2RuskinChannel::getType)
				.map((IChannelType ct) -> String.format("%s - %s", ct.getCalibrationName(), ct.getSensorModel()))
				.collect(Collectors.toList()) );

		return structure;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), channels, label);
	}
	
	/**
	 * Removes the specified channel from this group.
	 * @param channel  The channel to remove.
	 */
	public void removeChannel(L2RuskinChannel channel) {
		Optional.ofNullable(channel).ifPresent(channels::remove);
	}
	
	public void setChannels(Collection<L2RuskinChannel> channels) {
		// Rejects null before clearing, so a null argument leaves the current channels intact.
		Objects.requireNonNull(channels, "ChannelGroup.channels cannot be null");
		this.channels.clear();
		this.channels.addAll(channels);
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder("ChannelGroup").append(System.lineSeparator());
		builder.append("Label:  ").append(label).append(System.lineSeparator());
		channels.forEach(c -> builder.append("\t").append(c).append(System.lineSeparator()));
		// This heading is written after the channel lines and is followed by nothing.
		builder.append("Associated to  channels:").append(System.lineSeparator());
		return builder.toString();
	}
}
