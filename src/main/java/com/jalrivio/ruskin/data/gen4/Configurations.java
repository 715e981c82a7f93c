/*
 * Describes configurations by a count, a maximum count and a list of labels, with copy
 * construction, value equality and a text dump. The count is stored as given, and nothing ties it
 * to the list size or to maxCount.
 */
package com.jalrivio.ruskin.data.gen4;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Configurations {
	private int count;
	private int maxCount = 16;
	private List<String> labels;
	
	public Configurations() {
		this.labels = new ArrayList<>();
	}
	
	public Configurations(int count, int maxCount, List<String> labels) {
		this.count = count;
		this.maxCount = maxCount;
		// Keeps the given list itself rather than a copy, so changes made through the caller's
		// reference show up here.
		this.labels = labels;
	}
	
	public Configurations(Configurations other) {
		Objects.requireNonNull(other, "Configurations cannot be null");
		this.count = other.count;
		this.maxCount = other.maxCount;
		// Both the copy constructor and setLabels build a new ArrayList, so the copy does not
		// share labels with its source.
		this.labels = new ArrayList<>(other.labels);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if(!(obj instanceof Configurations)) return false;
		// Equality rests on matching count, labels and maxCount.
		final Configurations other = (Configurations) obj;
		return count == other.count && maxCount == other.maxCount && Objects.equals(labels, other.labels);
	}
	
	public int getCount() {
		return this.count;
	}
	
	public List<String> getLabels() {
		return this.labels;
	}
	
	public int getMaxCount() {
		return this.maxCount;
	}
	
	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal objects get equal hash
		// codes.
		return Objects.hash(count, labels, maxCount);
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setLabels(List<String> labels) {
		this.labels = new ArrayList<>(Objects.requireNonNull(labels, "Configurations.labels cannot be null"));
	}
	
	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}
	
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder("Configurations").append(System.lineSeparator());
		builder.append("Count:      ").append(count).append(System.lineSeparator());
		builder.append("Max count:  ").append(maxCount).append(System.lineSeparator());
		builder.append("Labels:     ").append(System.lineSeparator());
		labels.forEach(s -> builder.append("\t").append(s).append(System.lineSeparator()));
		return builder.toString();
	}
}
