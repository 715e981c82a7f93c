/*
 * Describes a dataset's channel collection. Implementers supply the channel, raw and measured
 * lists plus add and remove, and the default methods derive counts, index lookups and key-category
 * checks from getChannels.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

import com.jalrivio.ruskin.data.dataset.IRuskinChannel;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public interface DatasetChannels {
	void addChannel(IRuskinChannel channel);
	default boolean containsCondType() {
		return containsType(L2ChannelKeyEnum::isConductivityChannel);
	}

	default boolean containsDoxyType() {
		return containsType(L2ChannelKeyEnum::isDissolvedOxygenChannel);
	}

	default boolean containsPresType() {
		return containsType(L2ChannelKeyEnum::isPressureChannel);
	}

	default boolean containsTempType() {
		return containsType(L2ChannelKeyEnum::isTemperatureChannel);
	}

	/**
	 * Both predicates must hold for the same channel, not for two different channels.
	 */
	default boolean containsPa10PressureChannel() {
		final Predicate<L2ChannelKeyEnum> pressure = L2ChannelKeyEnum::isPressureChannel;
		final Predicate<L2ChannelKeyEnum> pa10 = L2ChannelKeyEnum::isPa10Channel;
		return containsType(pa10.and(pressure));
	}

	/**
	 * Tests each channel's key type; anyMatch stops at the first hit, and an empty channel list
	 * yields false.
	 */
	default boolean containsType(final Predicate<? super L2ChannelKeyEnum> predicate) {
		return getChannels().stream().map(L2RuskinChannel::getChannelKeyType).anyMatch(predicate);
	}

	default L2RuskinChannel getChannel(final int index) {
		return getChannels().get(index);
	}

	default int getChannelCount() {
		return getChannels().size();
	}
	List<L2RuskinChannel> getChannels();
	/**
	 * Raw channels that are not L2RuskinChannel instances are dropped rather than failing the
	 * cast.
	 */
	default List<L2RuskinChannel> getL2RawChannels() {
		return getRawChannels().stream().filter(L2RuskinChannel.class::isInstance).map(L2RuskinChannel.class::cast)
				.collect(Collectors.toList());
	}

	List<IRuskinChannel> getMeasuredChannels();

	List<IRuskinChannel> getRawChannels();

	/**
	 * A channel counts as streamed unless it is status-quiet; the index goes through List.get, so
	 * an out-of-range index throws.
	 */
	default boolean isStreamedChannel(final int index) {
		return !getChannel(index).isStatusQuiet();
	}

	void removeChannel(IRuskinChannel channel);
}
