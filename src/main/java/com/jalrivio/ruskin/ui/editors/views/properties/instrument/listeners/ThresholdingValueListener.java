/*
 * Lets the user type a signed decimal threshold and passes it to the model with
 * setThresholdingValue on every change. Unlike the other listeners here, it attaches itself to the
 * given field in its constructor; disable and enable detach and reattach it. Text that cannot be
 * parsed is stored as NaN rather than skipped, and model errors are only logged.
 */
package com.jalrivio.ruskin.ui.editors.views.properties.instrument.listeners;

import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

public class ThresholdingValueListener implements ModifyListener, VerifyListener
{
	private static final Logger LOG = Logger.getLogger(ThresholdingValueListener.class);
	protected ClientLoggerModel instrument = null;
	Text textwidget;	

	public ThresholdingValueListener(ClientLoggerModel ins, Text txt)
	{
		instrument = ins;
		textwidget = txt;
 
		// Attaching here makes the listener live as soon as it is constructed.
		enable();
	}

	public void disable(){
		try{
			textwidget.removeModifyListener(this);
			textwidget.removeVerifyListener(this);
		}catch(Exception e){
			LOG.error(e.getMessage());
		}
	}
	
	public void enable(){
		try{
			textwidget.addModifyListener(this);
			textwidget.addVerifyListener(this);
		}catch(Exception e){
			LOG.error(e.getMessage());
		}
	}

 

	public void modifyText(ModifyEvent event)
	{

		Double value = null;
		try
		{
			try{
				// Parse failures become NaN, so "", "-" and "." all store NaN instead of leaving
				// the previous value.
				value = Double.parseDouble(textwidget.getText());
			}catch(NumberFormatException e){
				value = Double.NaN;
			}
			instrument.setThresholdingValue(value);
		}catch(RBRInstrumentException e1){
			LOG.error(e1.getMessage());
		}
	}

	public void verifyText(VerifyEvent event)
	{		
		((Text) event.widget).removeModifyListener(this);
		// check content
		char newchar = event.character;
		int start = event.start;
		String string = ((Text) event.widget).getText();

		// The else-if chain sets doit exactly once, and the first matching rule wins.
		if (Character.isDigit(newchar))
		    event.doit = true;
		
		//allow changing string to '-' only if first character
		else if(string.length() == 0 && newchar == '-')
		    event.doit = true;
		
		//allow changing string to '-' only if added at start of string
		else if(string.length() > 0 && newchar == '-' && 
				start == 0)
		    event.doit = true;
		
		else if(!string.contains(".") && newchar == '.')
			event.doit = true;
		
		else if (newchar == '\b' || newchar == 0x7f)
			event.doit = true;

		else
			event.doit = false;

		((Text) event.widget).addModifyListener(this);
	}
}
