/*
 * Reads a decimal mean depth from a text field and stores it with setWavesMeanDepth after each
 * change. The keystroke filter allows digits, one decimal point, backspace and delete. Each verify
 * and modify writes trace messages at error level, and text that cannot be parsed is logged rather
 * than stored.
 */
package com.jalrivio.ruskin.ui.editors.views.properties.instrument.listeners;

import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

public class MeanDepthListener implements ModifyListener, VerifyListener
{
	private static final Logger LOG = Logger.getLogger(MeanDepthListener.class);
	protected ClientLoggerModel instrument = null;

	public MeanDepthListener(ClientLoggerModel ins)
	{
		instrument = ins;
	}

	public void modifyText(ModifyEvent event)
	{
		try{
			LOG.error("Being modified...");
			// Only NumberFormatException is caught, which compiles only because setWavesMeanDepth
			// declares no checked exception; an empty field or a lone "." leaves the stored depth
			// unchanged.
			Double value = Double.parseDouble(((Text) event.widget).getText());
			instrument.setWavesMeanDepth(value);
			LOG.error("Mean Depth parsed: " + value);
		}catch (NumberFormatException e){
			LOG.error("invalid number - not storing");
		}
	}

	public void verifyText(VerifyEvent event)
	{		
		LOG.error("Verifying...");
		((Text) event.widget).removeModifyListener(this);
		// check content
		event.doit = false;
		char newchar = event.character;
		String string = ((Text) event.widget).getText();

		if (Character.isDigit(newchar))
			event.doit = true;

		if(newchar == '\b' || newchar == 0x7f)
			event.doit = true;

		// No minus sign is accepted, so only non-negative depths can be typed.
		if(!string.contains(".") && newchar == '.')
			event.doit = true;

		((Text) event.widget).addModifyListener(this);
		LOG.error("Verification done");
	}
}
