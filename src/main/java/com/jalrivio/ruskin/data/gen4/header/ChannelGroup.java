/*
 * Describes one channel group: its index and label, the schedule and front-end group IDs it links
 * to, and a map from channel index to that channel's ChannelFlagsInternal. The map can still grow
 * through putChannel after construction, and getChannels hands out that same map.
 */
package com.jalrivio.ruskin.data.gen4.header;

import java.util.List;
import java.util.Map;

public class ChannelGroup {
	
	private final String label;
	private final int index;
	private final List<Integer> scheduleIds;
	private final List<Integer> feGroupIds;
	private final Map<Integer, ChannelFlagsInternal> channels;
	
	public ChannelGroup(int index, String label, List<Integer> scheduleIds, List<Integer> feGroupIds, Map<Integer, ChannelFlagsInternal> channels) {
		this.index = index;
		this.label = label;
		this.scheduleIds = scheduleIds;
		this.feGroupIds = feGroupIds;
		this.channels = channels;
	}
	
	/**
	 * Keeps the source group's index, label and ID lists as the same list objects and replaces
	 * only the channel map.
	 */
	public ChannelGroup(ChannelGroup channelGroup, Map<Integer, ChannelFlagsInternal> channels) {
		this.index = channelGroup.getIndex();
		this.label = channelGroup.getLabel();
		this.scheduleIds = channelGroup.getScheduleIds();
		this.feGroupIds = channelGroup.getFeGroupIds();
		this.channels = channels;
	}

	/**
	 * Writes into the map given at construction; reusing an index replaces its earlier flags, so
	 * getChannelCount counts distinct indices.
	 */
	public void putChannel(int index, ChannelFlagsInternal flags) {
		channels.put(index, flags);
	}

	public Map<Integer, ChannelFlagsInternal> getChannels() {
		return channels;
	}
	
	public int getChannelCount() {
		return channels.size();
	}
	
	public List<Integer> getFeGroupIds() {
		return feGroupIds;
	}

	public String getLabel() {
		return label;
	}

	public int getIndex() {
		return index;
	}
	
	public List<Integer> getScheduleIds() {
		return scheduleIds;
	}
}
