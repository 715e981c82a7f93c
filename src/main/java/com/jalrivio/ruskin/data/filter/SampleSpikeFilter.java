/*
 * Filters the selected channels of each incoming sample through one SpikeFilter per channel and
 * hands the samples back later, with spike readings replaced. Each filter writes into a pipe, and
 * this class reads the other end through a DataInputStream. Samples wait in buffer until their
 * filtered values arrive, then move to filteredSamples and are returned one per addSample call.
 * Changed readings leave FILTER_SPIKE markers, which getMarkers drains; flush or close releases
 * any samples still waiting.
 */
package com.jalrivio.ruskin.data.filter;

import com.jalrivio.ruskin.data.logger2.L2ChannelEventMarker;
import com.jalrivio.ruskin.data.logger2.L2EventType;
import com.jalrivio.ruskin.data.model.sample.Sample;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;

public class SampleSpikeFilter implements AutoCloseable {
	private static final Logger LOG = Logger.getLogger(SampleSpikeFilter.class);
	
	/**
	 * These are 1-based channel numbers; filter i and stream i serve channel i+1.
	 */
	private List<Integer> channels;
	
	private List<Sample> buffer = new ArrayList<>();
	private List<Sample> filteredSamples = new ArrayList<>();
	private List<L2ChannelEventMarker> markers = new ArrayList<>();
	private List<SpikeFilter> filters = new ArrayList<>();
	private List<DataInputStream> dis = new ArrayList<>();

	/**
	 * This 1-based count of released samples is stored in each marker.
	 */
	private int sampleCount = 1;
	
	public SampleSpikeFilter(boolean fastSampling, List<Integer> channels){
		try {
			this.channels = channels;
			setupFilters(fastSampling);
		}
		catch (IOException e){
			LOG.error(e.getMessage(), e);
		}
	}
	
	private void setupFilters(boolean fastSampling) throws IOException {
		// One filter is built per channel number up to the highest one listed, so channels [2, 4]
		// create four filters, and the filters for channels 1 and 3 are never fed.
		int channelCount = channels.isEmpty() ? 0 : Collections.max(channels);
		for (int i=0; i <  channelCount; i++){
			PipedOutputStream pos = new PipedOutputStream();
			filters.add(new SpikeFilter( pos, fastSampling));
			dis.add(new DataInputStream(new PipedInputStream(pos)));
		}
	}
	
	public Optional<Sample> addSample(Sample sample) throws IOException{
		// With no channels to filter, samples pass straight through without delay.
		if (channels.isEmpty()) return Optional.of(sample);
		
		buffer.add(sample);
		addSampleToFilter(sample);
		readFilterOutput();

		// At most one sample is released per call, and a SpikeFilter emits nothing for its inputs
		// 13 to 23 (or 24), so the samples held back then come out only through flush.
		return filteredSamples.isEmpty() ? Optional.<Sample>empty() : Optional.of(filteredSamples.remove(0));
	}
	
	public List<L2ChannelEventMarker> getMarkers(){
		List<L2ChannelEventMarker> clonedList = new ArrayList<>(markers);
		markers.clear();
		return clonedList;
	}
	
	private void addSampleToFilter(Sample sample) throws IOException{
		for (int i=0; i < filters.size(); i++){
			if (channels.contains(i+1)) filters.get(i).doFilter(sample.getReading(i + 1));
		}
	}
	
	/**
	 * The oldest waiting sample is paired with at most one double per stream, matching the one
	 * value a filter writes per reading it is fed, which keeps values aligned with samples.
	 */
	private void readFilterOutput() throws IOException{
		boolean filtered = false;		
		Sample s = buffer.get(0);
		
		for (DataInputStream stream : dis) {
			if (stream.available() > 0) {
				filtered = true;
				int index = dis.indexOf(stream) + 1;
				double value = stream.readDouble();
				if (s.getReading(index) != value) {
					markers.add(new L2ChannelEventMarker(s.getTimestamp(), L2EventType.FILTER_SPIKE, sampleCount, index));
					LOG.trace(String.format("Filtered spike on channel %d @ %d ", index, s.getTimestamp()));
				}
				s.setReading(index, value);
			}	
		}
		
		// If no stream has output yet, for example while the filter windows are filling, the
		// sample stays buffered.
		if (filtered) {
			filteredSamples.add(s);
			buffer.remove(s);
			sampleCount++;
		}
	}
	
	/**
	 * Filtered samples come first, then the waiting ones, which keep their original readings.
	 */
	public List<Sample> flush(){
		filteredSamples.addAll(buffer);
		List<Sample> list = new ArrayList<>(filteredSamples);
		buffer.clear();
		filteredSamples.clear();
		return list;
	}

	@Override
	public void close() throws IOException {
		// The flushed samples are dropped here, so a caller who needs them must call flush before
		// close.
		flush();
		
		closeDataInputStreams();		
		closeChannelFilters();
	}
	
	private void closeDataInputStreams(){
		dis.stream().forEach(d -> {
			try {
				d.close();
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
		});
		dis.clear();
	}
	
	private void closeChannelFilters(){
		filters.stream().forEach(f-> {
			try {
				f.close();
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
		});
		filters.clear();
	}
}
