/*
 * Makes a text field accept a whole number of seconds for averaging. verifyText lets through only
 * digits and backspace, and refuses a zero typed into an empty field. modifyText parses the whole
 * text, stores it on the model and asks the model to recheck the schedule. Model errors go to the
 * model's problem notifier, labelled by severity.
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

public class AveragingDurationListener implements ModifyListener, VerifyListener
{
	private static final Logger LOG = Logger.getLogger(AveragingDurationListener.class);
	protected ClientLoggerModel instrument = null;
	Text textwidget;

	/**
	 * The Text argument is not kept; both handlers read the widget from each event instead.
	 */
	public AveragingDurationListener(ClientLoggerModel ins, Text txt)
	{
		instrument = ins;
	}

	public void modifyText(ModifyEvent event)
	{
		try
		{
			// An empty field, as after deleting every digit, fails to parse and is only logged, so
			// the model keeps its previous duration.
			int value = Integer.parseInt(((Text) event.widget).getText());
			instrument.setAveragingDurationInSeconds(value);
			instrument.checkSchedule();
		}
		catch (NumberFormatException e)
		{
			LOG.error("invalid number - not storing");
		} catch (RBRFatalException e1) {
			instrument.iwh.notifyClientProblem("Fatal Error", e1.getMessage());
		} catch (RBRErrorException e1) {
			instrument.iwh.notifyClientProblem("Normal Error", e1.getMessage());
		} catch (RBRWarningException e1) {
			instrument.iwh.notifyClientProblem("Warning", e1.getMessage());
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
		// Refuses a leading zero only when the field is empty; "0" typed into "" is refused, while
		// "10" can still be typed.
		if(string.length() == 0 && newchar == '0')
			event.doit = false;
		// Backspace is checked last, so it overrides any earlier rejection.
		if(newchar == '\b')
			event.doit = true;

		((Text) event.widget).addModifyListener(this);
	}
}
