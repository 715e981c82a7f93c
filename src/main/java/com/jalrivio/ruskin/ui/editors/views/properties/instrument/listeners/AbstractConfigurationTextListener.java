/*
 * Base for listeners that handle both verify and modify events for one SWT Text field on behalf of
 * a logger model. enable attaches this object to the field and disable detaches it. The verify and
 * modify handlers do nothing here, so subclasses may override them.
 */
package com.jalrivio.ruskin.ui.editors.views.properties.instrument.listeners;

import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

public abstract class AbstractConfigurationTextListener implements ModifyListener, VerifyListener
{
	private static final Logger LOG = Logger.getLogger(AbstractConfigurationTextListener.class);
	protected ClientLoggerModel instrument = null;
	Text textwidget;		

	
	/**
	 * The constructor does not attach anything, so events arrive only after enable is called.
	 */
	public AbstractConfigurationTextListener(ClientLoggerModel ins, Text txt){
		instrument = ins;
		textwidget = txt;
	}
	
	/**
	 * Any exception from the widget, such as one from an already disposed field, is only logged,
	 * so callers need no guard.
	 */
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

	public void verifyText(VerifyEvent event){}

	
	public void modifyText(ModifyEvent event){}
}
