/*
 * Reads a decimal instrument height from a text field and stores it with setWavesInstrumentHeight.
 * verifyText limits keystrokes to digits, a single decimal point, backspace and delete. modifyText
 * parses the full text after each change. Model errors are reported through the model's notifier
 * by severity, while text that cannot be parsed is only logged.
 */
package com.jalrivio.ruskin.ui.editors.views.properties.instrument.listeners;

import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

public class InstrumentAltitudeListener implements ModifyListener, VerifyListener
{
	private static final Logger LOG = Logger.getLogger(InstrumentAltitudeListener.class);
	protected ClientLoggerModel instrument = null;
	Text textwidget;

	/**
	 * Only the model is taken; the textwidget field stays null, and each handler uses the event's
	 * widget.
	 */
	public InstrumentAltitudeListener(ClientLoggerModel ins)
	{
		instrument = ins;
	}

	public void modifyText(ModifyEvent event)
	{
		Double value =null;
		try{
			// Partial input such as "" or "." fails to parse and leaves the stored height
			// unchanged, while "12." parses to 12.0.
			value = Double.parseDouble(((Text) event.widget).getText());
			instrument.setWavesInstrumentHeight(value);
			LOG.error("Instrument altitude parsed: " + value);
		}catch (RBRFatalException e1) {
			instrument.iwh.notifyClientProblem("Fatal Error", e1.getMessage());
		} catch (RBRErrorException e1) {
			instrument.iwh.notifyClientProblem("Normal Error", e1.getMessage());
		} catch (RBRWarningException e1) {
			instrument.iwh.notifyClientProblem("Warning", e1.getMessage());
		} 
		catch (NumberFormatException e)
		{
			LOG.error("invalid number - not storing");
		}
	}

	public void verifyText(VerifyEvent event)
	{		
		((Text) event.widget).removeModifyListener(this);
		// check content
		event.doit = false;
		char newchar = event.character;
		String string = ((Text) event.widget).getText();

		if (Character.isDigit(newchar))
			event.doit = true;

		if(newchar == '\b')
			event.doit = true;

		// 0x7f is the delete character; together with backspace it lets removals through even
		// after an earlier rejection.
		if(newchar == '\b' || newchar == 0x7f)
			event.doit = true;

		// The check looks at the text before the edit, so "1.5" cannot gain a second point.
		if(!string.contains(".") && newchar == '.')
			event.doit = true;

		((Text) event.widget).addModifyListener(this);
	}
}
