package com.jalrivio.ruskin.server.gen4;

import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Extends the DataSampleParser for SL4 instruments, whose polling channels are
 * read in the order of their visible channel indices.
 */
public class SL4DataSampleParser extends DataSampleParser
{
	@Override
	protected int getAdjustChannelIndexForReading(boolean isPolling, int channelIndex, List<Integer> orderIndices)
	{
		// The channel index is mapped through the visible polling order. It must be below
		// orderIndices.size(), or get() throws.
		return orderIndices.get(channelIndex);
	}

	/**
	 * Returns the number of channels an instrument should have based on its description or latest status.
	 * @param isPolling       Whether to use polling or schedule channel logic
	 */
	@Override
	protected int getInstrumentChannelCount(boolean isPolling, List<L2RuskinChannel> channels, SamplingSchedule schedule)
	{
		// A null channel list means no channels for polling, so 0 is returned instead of counting.
		if (isPolling && Objects.isNull(channels))
		{
			return 0;
		}

		return isPolling
				? getVisibleChannelCountForPolling(channels)
				: getVisibleChannelCountForSchedule(schedule);
	}

	/**
	 * Returns the indices of the active, visible polling channels, in channel list order.
	 */
	@Override
	protected List<Integer> getPollingChannelIndicesOrder(List<L2RuskinChannel> channels)
	{
		List<Integer> orderedIndices = new ArrayList<>();
		if(Objects.isNull(channels) || channels.isEmpty())
		{
			return orderedIndices;
		}
		// Quiet, concealed and disabled channels are left out, so the result can be shorter than
		// the channel list.
		channels.stream().filter(c -> !c.isStatusQuiet() && !c.isStatusConcealed() && !c.isStatusDisabled())
				.forEach(c -> orderedIndices.add(c.getIndex()));

		return orderedIndices;
	}
}
