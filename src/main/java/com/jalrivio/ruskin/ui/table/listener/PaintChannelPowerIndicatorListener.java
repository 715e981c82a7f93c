/*
 * Draws the indicator image, centred in one column, on table rows whose channel is checked and
 * measured, or unchecked but reached through the correction chain of some checked row. Row i
 * always stands for channel i + 1 of the instrument model. On each paint, the correction channels
 * of every checked row are gathered first, recursively, and then every row is tested against that
 * set.
 */
package com.jalrivio.ruskin.ui.table.listener;

import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class PaintChannelPowerIndicatorListener extends PaintItemInColumnCenterListener {

	private final ClientL2Model instrument;


	public PaintChannelPowerIndicatorListener(ClientL2Model instrument, Image image, int columnIndex) {
		super(image, columnIndex);
		this.instrument = instrument;
	}


	@Override
	protected void paintItems(Table table, GC gc) {
		int[] selectedItemIndicies = getSelectedItemIndicies(table.getItems());
		Set<Integer> correctionChannelIndicies = getCorrectionChannelIndicies(selectedItemIndicies);

		for (int i = 0; i < table.getItemCount(); i++) {
			TableItem item = table.getItem(i);
			// Row indices start at 0 and channel numbers at 1, so row 0 is queried as channel 1.
			boolean isActiveMeasured = item.getChecked() && instrument.getChannel(i + 1).isMeasured();
			// Unchecked rows still get the image when a checked row's channel depends on them for
			// correction.
			boolean isNonActiveDependant = !item.getChecked() && correctionChannelIndicies.contains(i + 1);

			if (isActiveMeasured || isNonActiveDependant) {
				drawCenteredImage(item, gc);
			}
		}
	}


	private Set<Integer> getCorrectionChannelIndicies(int[] selectedItemIndicies) {
		// Each checked row index is shifted by one to a channel number before its correction
		// channels are looked up, and the results are merged into one set.
		return Arrays.stream(selectedItemIndicies)
				.mapToObj(index -> getCorrectionChannelIndicies(index + 1))
				.flatMap(Collection::stream)
				.distinct()
				.collect(Collectors.toSet());
	}


	/**
	 * Collects the channel's direct correction channels plus, recursively, their own; a channel
	 * with none returns an empty set and ends that branch.
	 */
	private Set<Integer> getCorrectionChannelIndicies(int channelIndex) {
		int[] correctionChannels = instrument.getCorrectionChannelIndicies(channelIndex);
		if (correctionChannels.length == 0) {
			return Collections.emptySet();
		}
		Set<Integer> correctionChannelIndicies = new HashSet<>();
		for (int index : correctionChannels) {
			correctionChannelIndicies.add(index);
			correctionChannelIndicies.addAll(getCorrectionChannelIndicies(index));
		}
		return correctionChannelIndicies;
	}


	private int[] getSelectedItemIndicies(TableItem[] items) {
		// The range covers every row, including the last.
		return IntStream.range(0, items.length).filter(i -> items[i].getChecked()).toArray();
	}

}
