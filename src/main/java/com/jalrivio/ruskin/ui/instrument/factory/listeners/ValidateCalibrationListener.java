package com.jalrivio.ruskin.ui.instrument.factory.listeners;

import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.quality.CalibrationComparisonException;
import com.jalrivio.ruskin.ui.instrument.factory.CalibrationValidation;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * A listener for validating the calibrations of a given instrument.
 */
public class ValidateCalibrationListener extends SelectionAdapter
{
    private static final Logger LOG = Logger.getLogger(ValidateCalibrationListener.class);

    // **************************
    // Attributes
    // **************************
    
    /** The instrument for this listener. */
    private final ClientL2Model instrument;
    
    // **************************
    // Constructors
    // **************************
    
    /**
     * Constructs a new calibration validation listener for the given instrument.
     * 
     * @param instrument
     *            the instrument on which to validate the calibrations (must not
     *            be {@code null})
     */
    public ValidateCalibrationListener(ClientL2Model instrument)
    {
        this.instrument = Objects.requireNonNull(instrument, "ValidateCalibrationListener.instrument must not be null");
    }
    
    // **************************
    // Events
    // **************************
    
    @Override
    public void widgetSelected(SelectionEvent e)
    {
        // Only a CalibrationComparisonException is handled here; any other exception thrown by the
        // validation propagates out of the SWT event handler.
        try
        {
            CalibrationValidation.validate(instrument, false);
        }
        catch (CalibrationComparisonException exception)
        {
            String error = "Channel validation failed for instrument: %s";
            // The same formatted message goes to the log, together with the stack trace, and to
            // the user dialog, so the two can be matched by serial ID.
            LOG.error(String.format(error, instrument.getSerialID()), exception);
            // The exception message is shown as the dialog's detail text, so the user sees why
            // validation failed and not only which instrument failed.
            UserNotification.errorWithConfirmation(String.format(error, instrument.getSerialID()), exception.getMessage());
        }

    }
}
