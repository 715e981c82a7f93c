/*
 * Supplies the calibration-quote dialog with the instrument's channel names and a per-channel
 * expired-calibration flag. Both arrays are built in the same index order so entries line up.
 */
package com.jalrivio.ruskin.ui.solo2;

import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.ui.actions.RequestForCalibrationQuoteDialog;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import org.eclipse.swt.widgets.Shell;

public class Solo2RequestForCalibrationQuoteDialog extends RequestForCalibrationQuoteDialog {

	public Solo2RequestForCalibrationQuoteDialog(final Shell _parentShell, final IInstrument _instrument) {
		super(_parentShell, _instrument);
	}

	@Override
	protected String[] getChannelNames() {
		// The cast throws ClassCastException unless the instrument is a Solo2ClientModel.
		final L2RuskinChannel[] channels = ((Solo2ClientModel) instrument).getInstrumentChannels();
		final String[] channelNames = new String[channels.length];
		for (int i = 0; i < channels.length; ++i) {
			channelNames[i] = channels[i].getName();
		}
		return channelNames;
	}

	@Override
	protected boolean[] requiresCalibraiton() {
		final L2RuskinChannel[] channels = ((ClientL2Model) instrument).getInstrumentChannels();
		final boolean[] requiresCalibration = new boolean[channels.length];
		for (int i = 0; i < channels.length; ++i) {
			// An entry is true where that channel's calibration has expired.
			requiresCalibration[i] = channels[i].getCalibration().isExpired();
		}
		return requiresCalibration;
	}

}
