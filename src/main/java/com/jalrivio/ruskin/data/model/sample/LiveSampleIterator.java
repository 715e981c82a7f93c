package com.jalrivio.ruskin.data.model.sample;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;

/**
 * Iterates a sample list by position, with peek returning the next sample without advancing.
 */
public class LiveSampleIterator implements PeekIterator<Sample> {
	final List<Sample> samples;
	final long last;
	
	int current;
	
	public LiveSampleIterator(List<Sample> samples) {
		this.samples = samples;
		current = 0;
		// Size is fixed at construction, so samples appended to the list later are not iterated.
		last = samples.size();
	}

	@Override
	public boolean hasNext() {
		if (current < last) {
			return true;
		}
		return false;
	}

	@Override
	public Sample next() {
		if(current >= last) {
			throw new NoSuchElementException();
		}
		return samples.get(current++);
	}

	@Override
	public Sample peek() {
		if(current >= last) {
			throw new NoSuchElementException();
		}
		return samples.get(current);
	}
	
	/**
	 * Gets the {@linkplain Sample} associated with the {@code timestamp} provided.
	 * @param timestamp the timestamp to retrieve
	 * @return an {@linkplain Optional} that either contains the {@linkplain Sample} or is empty
	 */
	public Optional<Sample> getSampleAtTimestamp(long timestamp) {
		// Linear scan; returns the first match if several share the timestamp.
		return samples.stream().filter(s -> s.getTimestamp() == timestamp).findFirst();
	}

}
