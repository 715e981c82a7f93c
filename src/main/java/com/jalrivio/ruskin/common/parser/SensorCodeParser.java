/*
 * Builds a code string naming the distinct physical sensors recorded by a schedule. Channels flow
 * through three steps. Derived channels and channels not visible in the status are dropped. The
 * rest are collapsed to one channel per sensor model and base address. Each survivor is mapped to
 * a name through SensorParserStrategy. Order follows the schedule's channel order throughout.
 */
package com.jalrivio.ruskin.common.parser;

import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.sensor.SensorParserStrategy;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public class SensorCodeParser {
	
	/**
	 * Get the unique list of all sensors being captured in the schedule.
	 * Output list is separated by '.'.
	 * 
	 * @param schedule
	 * @return parsed sensor codes
	 */
	public static String parse(SamplingSchedule schedule){
		List<L2RuskinChannel> uniqueChannels = getUniqueVisibleChannels(schedule);
		Collection<L2RuskinChannel> uniqueSensorChannels = getUniqueSensors(uniqueChannels);
		List<String> sensorNames = getSensorNames(uniqueSensorChannels);
		return String.join(".", sensorNames);
	}

	private static List<String> getSensorNames(Collection<L2RuskinChannel> channels) {
		// Channels whose strategy gives null or blank text are dropped, so a unique sensor can
		// still add nothing to the joined result.
		return channels.stream()
				.map(SensorParserStrategy::execute)
				.filter(Objects::nonNull)
				.filter(Predicate.not(String::isBlank))
				.collect(Collectors.toList());
	}
	
	private static Collection<L2RuskinChannel> getUniqueSensors(Collection<L2RuskinChannel> channels){
		// The map's values keep insertion order, so the first visible channel seen for each sensor
		// stands for it.
		return channels.stream().collect(toUnqiueSensorChannel()).values();
	}
	
	private static List<L2RuskinChannel> getUniqueVisibleChannels(SamplingSchedule schedule) {
		return schedule.getChannels().stream()
				.filter(Predicate.not(L2RuskinChannel::isDerived))
				.filter(L2RuskinChannel::isStatusVisible)
				.collect(Collectors.toList());
	}
	
	/**
	 * Two channels are one sensor when model and base address both match; model "X" at address 3
	 * gives the key "X (3)".
	 */
	private static String toKeyMapper(L2RuskinChannel channel){
		return String.format("%s (%d)", channel.getSensorModel(), channel.getBaseAddress());
	}
	
	/**
	 * On a duplicate key the existing channel is kept and later ones are discarded; LinkedHashMap
	 * keeps first-seen order for the output.
	 */
	private static Collector<L2RuskinChannel, ?, Map<String, L2RuskinChannel>> toUnqiueSensorChannel() {
		return Collectors.toMap(
				SensorCodeParser::toKeyMapper,
				channel -> channel,
				(existing, replacement) -> existing,
				LinkedHashMap::new
		);
	}

	private SensorCodeParser() {
	}
}
