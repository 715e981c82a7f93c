package com.jalrivio.ruskin.ui.pages.logger3.factory.listener;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.pages.logger3.factory.ConfigurationTableManagerDialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * ConfigurationTableManagerListener, this is the class to open a new dialog as we click
 *         on the configuration table button
 * 
 * @see SelectionAdapter
 */
public class ConfigurationTableManagerListener extends SelectionAdapter
{
	/**
	 * Held only to hand to each new dialog; this listener never reads or changes it itself.
	 */
	private final ClientL2Model instrument;
	private final EventManager eventManager;
	
	/**
	 * Constructor
	 * 
	 * @param instrument
	 * @param eventManager 
	 */
	public ConfigurationTableManagerListener(ClientL2Model instrument, EventManager eventManager)
	{
		this.instrument = instrument;
		this.eventManager = eventManager;
	}
	
	/**
	 * Open a new dialog as we click on the Configuration table button
	 */
	public void widgetSelected(SelectionEvent event)
	{
		// Each click builds and opens a fresh dialog; no dialog is kept between clicks, so every
		// open starts from the instrument and event manager passed in here.
		new ConfigurationTableManagerDialog(instrument, eventManager).open();
	}
}
