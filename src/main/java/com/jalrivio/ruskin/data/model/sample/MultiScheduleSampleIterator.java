/*
 * Merges several per-schedule sample iterators into a single stream ordered by time. Each next()
 * peeks at every source and picks those whose next sample has the earliest timestamp. It advances
 * only those sources and merges their samples into one.
 */
package com.jalrivio.ruskin.data.model.sample;

import com.jalrivio.ruskin.common.TimeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class MultiScheduleSampleIterator implements Iterator<Sample> {
  List<PeekIterator<Sample>> scheduleIterators = new ArrayList<>();

  public MultiScheduleSampleIterator(MultiScheduleCache cache, double lowerBound, double upperBound) {
    // Assumes each schedule cache's getSamplesByTime returns a PeekIterator; any other iterator
    // fails with ClassCastException here.
    cache.getCaches().forEach(c -> scheduleIterators.add((PeekIterator<Sample>) c.getSamplesByTime(lowerBound, upperBound)));
  }

  public MultiScheduleSampleIterator(List<LiveSampleIterator> liveData) {
    scheduleIterators.addAll(liveData);
  }

  @Override
  public boolean hasNext() {
    return scheduleIterators.stream().anyMatch(s -> s.hasNext());
  }

  @Override
  public Sample next() {
    List<PeekIterator<Sample>> candidates = new ArrayList<>();

    // Starting at the maximum time lets any earlier sample become a candidate. For example, peeks
    // of 1000, 2000 and 1000 select the first and third sources, and 2000 waits for a later call.
    long nextTime = TimeUtils.MAX_LOGGER_TIME;
    for (PeekIterator<Sample> iterator : scheduleIterators) {
      if (iterator.hasNext()) {
        Sample sample = iterator.peek();
        // A null peek is skipped without advancing that source.
        if (Objects.isNull(sample)) {
          continue;
        }
        long timestamp = sample.getTimestamp();
        if (timestamp < nextTime) {
          candidates.clear();
          candidates.add(iterator);
          nextTime = timestamp;
        } else if (timestamp == nextTime) {
          candidates.add(iterator);
        }
      }
    }

    if (candidates.isEmpty()) {
      // Returns null instead of throwing, which can happen while hasNext is still true if every
      // remaining peek is null.
      return null;
    }

    return Sample.merge(candidates.stream().map(candidate -> candidate.next()).collect(Collectors.toList()));
  }

}
