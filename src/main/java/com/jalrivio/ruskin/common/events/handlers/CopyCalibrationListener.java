package com.jalrivio.ruskin.common.events.handlers;

import com.jalrivio.ruskin.ui.widgets.RuskinClipboard;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Abstract listener to capture calibration information and copy it to the
 * clipboard. To make the listener specific, the {@link #toText()} method must
 * be implemented to transcribe the calibration data.
 *
 */
public abstract class CopyCalibrationListener extends SelectionAdapter
{
    /**
     * Copies whatever toText returns, so subclasses decide the format and must return the full
     * text in one call.
     */
    @Override
    public void widgetSelected(SelectionEvent e)
    {
        RuskinClipboard.setContents(toText());
    }

    /**
     * Converts the calibration data to a textual representation to be copied
     * into the clipboard.
     *
     * @return the calibration information as text.
     */
    public abstract String toText();
}
