/*
 * Supplies the base calibration-quote dialog with the names and expiry flags of the channels whose
 * status is visible. It reads these from the instrument after casting it to ClientL2Model. Both
 * methods walk getInstrumentChannels in the same order with the same filter, so each returned flag
 * matches the channel name at the same index.
 */
package com.jalrivio.ruskin.ui.logger2;

import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.ui.actions.RequestForCalibrationQuoteDialog;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class L2RequestForCalibrationQuoteDialog extends
		RequestForCalibrationQuoteDialog {

	public L2RequestForCalibrationQuoteDialog(IInstrument instrument) {
		// Parents the dialog on the workbench display's active shell, which SWT returns as null
		// when none of its shells has focus.
		super(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
				instrument);
	}

	public L2RequestForCalibrationQuoteDialog(Shell parentShell,
			IInstrument instrument) {
		super(parentShell, instrument);
	}

	@Override
	protected String[] getChannelNames() {
		List<String> channelNames = new ArrayList<String>();
		// The cast assumes the instrument is a ClientL2Model; any other IInstrument throws
		// ClassCastException here.
		for (L2RuskinChannel channel : ((ClientL2Model) instrument)
			 .getInstrumentChannels()) {
			if (channel.isStatusVisible()) {
				channelNames.add(channel.getName());
			}
		}
		return channelNames.toArray(new String[channelNames.size()]);
	}

	/**
	 * One entry per channel with a visible status, so indices line up with
	 * getChannelNames.
	 */
	@Override
	protected boolean[] requiresCalibraiton() {
		L2RuskinChannel[] channels = ((ClientL2Model) instrument).getInstrumentChannels();
		// The first pass only counts visible channels, so the array is sized exactly; for example,
		// with four channels where 0, 2 and 3 are visible, the length is 3.
		int visibleCount = 0;
		for (L2RuskinChannel channel : channels) {
			if (channel.isStatusVisible()) {
				visibleCount++;
			}
		}
		boolean[] requiresCalibration = new boolean[visibleCount];

		int j = 0;
		for (int i = 0; i < channels.length; i++) {
			if (channels[i].isStatusVisible()) {
				// j advances only on visible channels, so in that example j takes 0, 1, 2; each
				// visible channel must have a non-null calibration.
				requiresCalibration[j++] = channels[i].getCalibration().isExpired();
			}
		}
		return requiresCalibration;
	}

}
