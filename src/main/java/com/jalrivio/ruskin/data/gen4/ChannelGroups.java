/*
 * Describes channel groups by a count, a maximum count and a list of labels, with copy
 * construction, value equality and a text dump. The count is a separate field: it is not derived
 * from the label list or checked against it, and neither is checked against maxCount.
 */
package com.jalrivio.ruskin.data.gen4;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ChannelGroups {
	private int count;
	/**
	 * The default limit of 16 holds only after the no-argument constructor; the other constructors
	 * replace it.
	 */
	private int maxCount = 16;
	private List<String> labels;
	
	public ChannelGroups() {
		this.labels = new ArrayList<>();
	}
	
	public ChannelGroups(int count, int maxCount, List<String> labels) {
		this.count = count;
		this.maxCount = maxCount;
		this.labels = new ArrayList<>();
		// Copies the given labels into a new list so later changes to the caller's list do not
		// reach this object; a null list throws NullPointerException.
		this.labels.addAll(labels);
	}
	
	public ChannelGroups(ChannelGroups other) {
		Objects.requireNonNull(other, "ChannelGroups cannot be null");
		this.count = other.count;
		this.maxCount = other.maxCount;
		this.labels = new ArrayList<>(other.labels);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if(!(obj instanceof ChannelGroups)) return false;
		// Equality compares count, labels and maxCount.
		final ChannelGroups other = (ChannelGroups) obj;
		return count == other.count && Objects.equals(labels, other.labels) && maxCount == other.maxCount;
	}
	
	public int getCount() {
		return this.count;
	}
	
	public List<String> getLabels() {
		// Returns the held list itself, so edits made through it change this object and its
		// equality.
		return this.labels;
	}
	
	public int getMaxCount() {
		return this.maxCount;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(count, labels, maxCount);
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setLabels(List<String> labels) {
		this.labels = new ArrayList<>(Objects.requireNonNull(labels, "ChannelGroups.labels cannot be null"));
	}
	
	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}
	
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder("ChannelGroups").append(System.lineSeparator());
		builder.append("Count:      ").append(count).append(System.lineSeparator());
		builder.append("Max count:  ").append(maxCount).append(System.lineSeparator());
		builder.append("Labels:     ").append(System.lineSeparator());
		labels.forEach(s -> builder.append("\t").append(s).append(System.lineSeparator()));
		return builder.toString();
	}
}
