package com.jalrivio.ruskin.ui.instrument.calibration.listener;

import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.logger2.L2RequestForCalibrationQuoteDialog;

import java.util.Objects;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The Class RequestCalibrationQuoteListener is triggered when a calibration
 * quote is requested.
 */
public class RequestCalibrationQuoteListener extends SelectionAdapter {

	/**
	 * The Instrument.
	 */
	private final IInstrument instrument;

	/**
	 * @param instrument
	 *            the instrument to which to request calibration
	 */
	public RequestCalibrationQuoteListener(final IInstrument instrument) {
		// Fails at construction rather than when the dialog is opened with no instrument.
		this.instrument = Objects.requireNonNull(instrument, "RequestCalibrationQuoteListener.instrument cannot be null");
	}

	@Override
	public void widgetSelected(final SelectionEvent e) {
		// Opens the dialog synchronously on the calling thread; nothing else happens on selection.
		new L2RequestForCalibrationQuoteDialog(instrument).open();
	}

}
