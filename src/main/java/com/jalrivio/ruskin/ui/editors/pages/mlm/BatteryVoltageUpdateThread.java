package com.jalrivio.ruskin.ui.editors.pages.mlm;

import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.ui.core.mlm.ClientMLMModel;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Handles seperate thread for updating VBatt of MLM Station/Buoy 
 *
 */
public class BatteryVoltageUpdateThread extends Thread
{	
	/**
	 * The MLM Model.
	 */
	protected ClientMLMModel model 				= null;
	/**
	 * Gui widget to update 
	 */
	protected Text voltageText 					= null;
	/**
	 * SerialID of SSM
	 */
	protected String ssmSerialID				= null;
	
	
	
	/**
	 * Constructor
	 * @param model MLM Model
	 * @param voltageText VBatt Gui widget to update
	 */
	public BatteryVoltageUpdateThread(ClientMLMModel model, Text voltageText)
	{
		this.model = model;
		this.voltageText = voltageText;	
	}
	
	/**
	 * Constructor
	 * @param model MLM Model
	 * @param voltageText VBatt Gui widget to update
	 * @param ssmSerialID SerialID of SSM
	 */
	public BatteryVoltageUpdateThread(ClientMLMModel model, Text voltageText, String ssmSerialID)
	{		
		this.model = model;
		this.voltageText = voltageText;
		this.ssmSerialID = ssmSerialID;
	}
	
	
	
	
	public void run()
	{
		try
		{
			Object voltage = null;
			
			// A null serial ID selects the HEM reading; any non-null ID reads that SSM's battery
			// instead.
			if(ssmSerialID == null)
			{
				voltage = model.readHEMBatteryVoltage();
			}
			else
			{
				voltage = model.readSSMBatteryVoltage(ssmSerialID);
			}
			
			// A null reading leaves the widget showing its previous text rather than clearing it.
			if(voltage == null)
			{
				return;
			}
			
			final String batteryVoltage = voltage.toString();
			
			Display display = PlatformUI.getWorkbench().getDisplay();
			// SWT widgets may only be touched on the UI thread, so the text update is queued
			// there; the widget may be disposed by the time it runs.
			display.asyncExec(() -> {
				if (voltageText.isDisposed()) {
						return;
				}
				voltageText.setText(batteryVoltage);
			});
		}
		catch (RBRFatalException | RBRWarningException | RBRErrorException e)
		{
			// Read failures are swallowed and the displayed voltage is left unchanged.
			return;
		}
	}
}
