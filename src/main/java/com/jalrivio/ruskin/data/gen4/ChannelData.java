/*
 * Pairs one logger channel with the set of sampling schedules that use it, and answers questions
 * about which kinds of schedule are present. Schedules are added one at a time into a HashSet, so
 * a schedule equal to one already held is dropped. The count, has and get methods each stream that
 * set and filter it by isDDSampling or isRegimesSampling.
 */
package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;

import java.util.HashSet;
import java.util.Set;

public class ChannelData {
	private final L2RuskinChannel channel;
	private Set<SamplingSchedule> samplingSchedules;
	
	public ChannelData(L2RuskinChannel channel) {
		this.samplingSchedules = new HashSet<>();
		this.channel = channel;
	}
	
	public void addSamplingSchedule(SamplingSchedule rate) {
		this.samplingSchedules.add(rate);
	}
	
	public long countDDSchedules() {
		return this.samplingSchedules.stream().filter(SamplingSchedule::isDDSampling).count();
	}

	public long countRegimesSchedules() {
		return this.samplingSchedules.stream().filter(SamplingSchedule::isRegimesSampling).count();
	}

	public L2RuskinChannel getChannel() {
		return this.channel;
	}
	
	public int getChannelActiveTime() {
		// Adds the channel's latency to its read time; for example, a latency of 20 and a read
		// time of 100 give 120.
		return this.channel.getLatency() + this.channel.getReadTime();
	}

	public DirectionalSamplingSchedule getDDSchedule() {
		// Returns null when no directional schedule is held; if several match, the one returned
		// follows HashSet iteration order, which is not fixed.
		return (DirectionalSamplingSchedule) this.samplingSchedules.stream().filter(SamplingSchedule::isDDSampling).findFirst().orElse(null);
	}

	public RegimesSamplingSchedule getRegimesSchedule() {
		return (RegimesSamplingSchedule) this.samplingSchedules.stream().filter(SamplingSchedule::isRegimesSampling).findFirst().orElse(null);
	}

	public Set<SamplingSchedule> getSamplingSchedules() {
		return this.samplingSchedules;
	}

	public boolean hasDDSamplingSchedule() {
		return this.samplingSchedules.stream().anyMatch(SamplingSchedule::isDDSampling);
	}
	
	public boolean hasRegimesSchedule() {
		return this.samplingSchedules.stream().anyMatch(SamplingSchedule::isRegimesSampling);
	}

}
