package com.jalrivio.ruskin.data.model.sample;

import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;

/**
 * Manages sample data across multiple schedules domains. This class allows
 * collection of samples from a domain then the ability to search and extract
 * values and timestamps across domains.
 */
public class ScheduleSampleData {

    /**
     * Used only to report slow merges.
     */
    private static final Logger LOG = Logger.getLogger(ScheduleSampleData.class);

    /** Collection of samples indexed by domain. */
    private Map<Integer,List<Sample>> data;
    /** List of time series across all samples. */
    private Set<Long> timeSeries;
    /** Combined schedules, keyed by the list of combined schedule ids. */
    private Map<List<Integer>,List<Sample>> combinedData;
    /** Map of schedules across channels. */
    private Map<Integer,List<Integer>> channelScheduleMap;

    /**
     * The time series is a TreeSet, so timestamps stay sorted and are held once each.
     */
    public ScheduleSampleData(){
        this.data = new HashMap<>();
        this.timeSeries = new TreeSet<>();
        this.combinedData = new HashMap<>();
        this.channelScheduleMap = new HashMap<>();
    }

    public ScheduleSampleData(Schedule schedule, NavigableSet<Sample> samples){
        this();
        // Replaces any samples already stored for this schedule id; the copy keeps the set's
        // sorted order.
        data.put(schedule.getId(), new ArrayList<>(samples));
        timeSeries.addAll(samples.stream().map(Sample::getTimestamp).collect(Collectors.toSet()));
    }

    public void add(Schedule schedule, NavigableSet<Sample> samples){
        data.put(schedule.getId(), new ArrayList<>(samples));
        // Timestamps only accumulate: replacing a schedule does not remove its old timestamps.
        timeSeries.addAll(samples.stream().map(Sample::getTimestamp).collect(Collectors.toSet()));
    }

    /**
     * Combines schedules to be accessible by a single key. Each schedule id
     * in the combined list must be present in this {@link ScheduleSampleData}
     * instance.
     * @param mergeIndicies lists of schedule ids to combine
     */
    public void combine(List<List<Integer>> mergeIndicies){
        // Each key list must name two or more schedules; a single id is merged to an empty list
        // that getSampleList never reads.
        for(List<Integer> indicies : mergeIndicies){
            if(!data.keySet().containsAll(indicies)){
                throw new IllegalArgumentException(String.format("missing data for schedules %s", indicies));
            }
            // The list itself is the key, so lookups must give the same ids in the same order.
            combinedData.put(indicies, merge(indicies));
        }
    }

    /**
     * Gets the data used for processing samples in {@link ScheduleSampleData}
     * @return {@link #data}
     */
    public Map<Integer, List<Sample>> getData() {
        // The live map is returned, so changes made by callers affect this instance.
        return data;
    }

    public Collection<Sample> getSamples(int schedule){
        // Returns null for an unknown schedule, unlike getSchedule.
        return data.get(schedule);
    }

    public List<Sample> getSchedule(int schedule){
        if(hasSchedule(schedule)){
            return new ArrayList<>(data.get(schedule));
        }
        return Collections.emptyList();
    }

    public Set<Integer> getScheduleIds(){
        return data.keySet();
    }

    /**
     * Returns null for a channel without a mapping.
     */
    public List<Integer> getScheduleIds(int channel){
        return channelScheduleMap.get(channel);
    }

    /**
     * Gets the size of the sample list for the field specified in the argument
     * @param channel the number channel for which the size should be determined
     * @return the length of the samples in the specified channel
     */
    public int size(final int channel){
        // A channel with no mapping, or with a combination that was never combined, has size 0.
        List<Integer> scheduleKeys = channelScheduleMap.get(channel);
        return getSampleList(scheduleKeys).size();
    }

    /**
     * Gets the list of samples for the given schedule id list, either a single
     * schedule or a combined one
     */
    private List<Sample> getSampleList(final List<Integer> scheduleKeys){
        if(Objects.isNull(scheduleKeys) || scheduleKeys.isEmpty()){
            return Collections.emptyList();
        }
        if(scheduleKeys.size() == 1 && data.containsKey(scheduleKeys.get(0))){
            return data.get(scheduleKeys.get(0));
        }
        if(scheduleKeys.size() > 1 && combinedData.containsKey(scheduleKeys)){
            return combinedData.get(scheduleKeys);
        }
        return Collections.emptyList();
    }

    /**
     * A missing sample gives NaN; an index past the end gives an empty Sample, whose timestamp is
     * returned as it stands.
     */
    public double getTimestamp(int channel, int item){
        Sample s = getSample(channel, item);
        return Objects.nonNull(s) ? s.getTimestamp() : Double.NaN;
    }

    public double getReading(int channel, int item, int domain){
        Sample s = getSample(channel, item);
        return Objects.nonNull(s) ? s.getReading(domain) : Double.NaN;
    }
    
    /**
     * Sets the channel-schedule map for use querying this entity
     * @param channelScheduleMap a map of channels to the schedule ids whose samples
     * hold them
     */
    public void setChannelScheduleMap(Map<Integer, List<Integer>> channelScheduleMap) {
        // Entries are added to the existing map, so earlier channels not named again keep their
        // schedules.
        this.channelScheduleMap.putAll(channelScheduleMap);
    }

    /**
     * Gets the sample for the specified field and sample number
     * @param channel the channel number of the sample being accessed
     * @param item the sample item to retrieve
     */
    private Sample getSample(int channel, int item){
        List<Integer> scheduleKeys = channelScheduleMap.get(channel);
        if(Objects.isNull(scheduleKeys) || scheduleKeys.isEmpty()){
            return new Sample();
        }
        // Several schedules must first go through combine, otherwise the lookup yields null and an
        // empty Sample is returned.
        List<Sample> samples = scheduleKeys.size() > 1 ? combinedData.get(scheduleKeys) : data.get(scheduleKeys.get(0));
        // Any index at or past the end, for example item 5 in a list of 5, gives an empty Sample
        // instead of an exception.
        if(Objects.isNull(samples) || samples.size() < (item + 1) ){
            return new Sample();
        }
        return samples.get(item);
    }

    /**
     * Indicates whether this {@link ScheduleSampleData} instance has samples for
     * the given schedule id or not.
     * @param scheduleId the schedule id to look for
     * @return true if samples exist for the schedule
     */
    private boolean hasSchedule(int scheduleId){
        // Same test as data.containsKey for an Integer key.
        return data.keySet().stream().anyMatch(i -> i.intValue() == scheduleId);
    }

    private List<Sample> merge(List<Integer> mergeIndices){
        /* Defends against an empty/null list, or a list with just one element */
        if(Objects.isNull(mergeIndices) || mergeIndices.isEmpty()){ return Collections.emptyList(); }
        if(mergeIndices.size() == 1){ return Collections.emptyList(); }

        // Folds schedules left to right: for ids [1, 2, 3] the result is merge(merge(s1, s2), s3).
        List<Sample> samples = data.get(mergeIndices.get(0));
        for(int i = 1; i < mergeIndices.size(); i++){
            samples = merge(samples, data.get(mergeIndices.get(i)));
        }

        return samples;
    }

    /**
     * Both lists must be sorted by timestamp; the result is a sorted two-way merge in which equal
     * timestamps become one sample.
     */
    private List<Sample> merge(List<Sample> scheduleASamples, List<Sample> scheduleBSamples){

        long t0 = System.currentTimeMillis();

        /* Create iterators for each of the two schedules */
        Iterator<Sample> aSamples = scheduleASamples.iterator();
        Iterator<Sample> bSamples = scheduleBSamples.iterator();

        List<Sample> samples = new ArrayList<>();
        boolean done = false;
        Sample a = null, b = null;

        while(!done){
            /* Only get the next sample from schedule A if specified as null */
            if(Objects.isNull(a)){
                // A sample is drawn only when the previous one was used, so the sample that lost a
                // comparison is kept for the next round.
                a = aSamples.hasNext() ? aSamples.next() : null;
            }
            /* Only get the next sample from schedule B if it was specified as null */
            if(Objects.isNull(b)){
                b = bSamples.hasNext() ? bSamples.next() : null;
            }
            /* Neither A nor B has any more samples remaining */
            if(Objects.isNull(a) && Objects.isNull(b)){
                done = true;
                continue;
            }
            /* If B is null, add A */
            if(Objects.isNull(b)){
                samples.add(a); a = null;
                continue;
            }
            /* If A is null, add B */
            if(Objects.isNull(a)){
                samples.add(b); b = null;
                continue;
            }
            /* B is earlier in time than A, so add B */
            if(b.getTimestamp() < a.getTimestamp()){
                samples.add(b); b = null;
                continue;
            }
            /* A is earlier in time than B, so add A */
            if(a.getTimestamp() < b.getTimestamp()){
                samples.add(a); a = null;
                continue;
            }
            /* A and B are the same time value, so merge them */
            samples.add(mergeSamples(scheduleASamples.size(), scheduleBSamples.size(), a, b));
            a = null;
            b = null;
        }

        long t1 = System.currentTimeMillis() - t0;
        // Logs only merges slower than half a second.
        if(t1 > 500l){ LOG.info(String.format("Merging schedule sample data for schedules %s and %s took %d ms", scheduleASamples, scheduleBSamples, t1)); }

        return samples;
    }

    /**
     * The kept sample is changed in place, so the Sample objects stored in data also gain the
     * filled readings.
     */
    private Sample mergeSamples(int sampleASize, int sampleBSize, Sample a, Sample b){
        /*
            Take the sample from the schedule with the greater size and fill its
            non-finite readings from the other sample.
         */
        Sample mergedSample = (sampleASize > sampleBSize) ? a : b;
        Sample mergingSample = (sampleASize > sampleBSize) ? b : a;

        // Reading indexes are 1-based, from 1 up to the merging sample's reading count.
        IntStream.rangeClosed(1, mergingSample.getNumberOfReadings()).forEach(i -> {
            double reading = mergingSample.getReading(i);
            // Only non-finite readings such as NaN are filled, and only with finite values, so
            // existing finite readings are never overwritten.
            if(!Double.isFinite(mergedSample.getReading(i)) && Double.isFinite(reading)){
                mergedSample.setReading(i, reading);
            }
        });

        return mergedSample;
    }

}
