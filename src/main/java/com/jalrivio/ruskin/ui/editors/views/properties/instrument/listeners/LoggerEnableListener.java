/*
 * Toggles logging on the instrument each time the control is selected. If the model reports
 * logging, waiting to log, erasing or profiling, the click turns logging off and stops any
 * download schedule. Otherwise it warns about memory not yet downloaded, writes the configuration,
 * enables logging, logs a setup summary and records the schedule with LoggerSchedule. Failures on
 * either path are logged and shown in an information dialog.
 */
package com.jalrivio.ruskin.ui.editors.views.properties.instrument.listeners;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.ui.editors.PropertiesEditor;
import com.jalrivio.ruskin.ui.instrument.LoggerSchedule;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.editor.FormEditor;

public class LoggerEnableListener implements SelectionListener
{
	private static final Logger LOG = Logger.getLogger(LoggerEnableListener.class);
	/**
	 * Loaded once, when the class initializes, from the plugin image registry; it marks an editor
	 * page after the download schedule is stopped.
	 */
	private static Image batteryImage = Activator.getDefault().getImageRegistry().get("icons/buttons/duracell.png");
	
	/**
	 * Writes to a separate instrument log, kept apart from LOG, which is used for diagnostics.
	 */
	private final Logger instrumentLogger = Log4JLogger.getInstrumentLogger();
	ClientLoggerModel instrument = null;
	private final Composite parent;
	FormEditor editor;
	/**
	 * The battery image goes on the page after this one, at pageIndex+1, and the editor is cast to
	 * PropertiesEditor for that.
	 */
	Integer pageIndex;

	public LoggerEnableListener(FormEditor editor, Integer index, Composite par, ClientLoggerModel ins)
	{
		parent = par;
		instrument = ins;
		this.editor = editor;
		this.pageIndex = index;
	}
	
	/**
	 * Takes a millisecond timestamp, the same unit System.currentTimeMillis supplies, and formats
	 * it as ISO text.
	 */
	private String getTime(long ldt)
	{
		return TimeUtils.formatInstantForISO(ldt);
	}
	
	/**
	 * Writes a summary of the setup between two banner lines. Any RBRInstrumentException from a
	 * model getter stops the summary part way and is reported by severity, so the end banner can
	 * be missing.
	 */
	private void logLoggerInformation()
	{
		try{
			instrumentLogger.info("^^^^^^^^^^^^^^^^  STARTING INSTRUMENT   ^^^^^^^^^^^^^^^^^^");
			instrumentLogger.info(	"RBR " + instrument.getModel() + " " + instrument.getFirmwareVersion() + " " + 
									instrument.getSerialID() + 
									"  (Ruskin version number - " + System.getProperty("Ruskin.fullversion") + ")");
			instrumentLogger.info("Is Simulated:                " + instrument.isSimulated());
			instrumentLogger.info("Host time:                   " + getTime(System.currentTimeMillis()));
			instrumentLogger.info("Logger setup at logger time: " + getTime(instrument.getTime()));
			instrumentLogger.info("Logging start:               " + getTime(instrument.getLoggingStartTime()));
			instrumentLogger.info("Logging end:                 " + getTime(instrument.getLoggingEndTime()));
			
			if(instrument.is6HzProfilingEnabled())
				instrumentLogger.info("Sample period:                           6Hz profiling");
			else
				instrumentLogger.info("Sample period:                           " + TimeUtils.formatDuration(instrument.getLoggingSamplingPeriod()));
	
			if(instrument.isThresholdingEnabled())
			{
				String temp_threshloding = "Logger start: ";
				// Locale.ENGLISH keeps a point as the decimal separator on any host, and the
				// format gives four places, so 12.5 becomes "12.5000".
				String thresholdingValue = String.format(Locale.ENGLISH, "%.04f", instrument.getThresholdingValue());

				if(instrument.getThresholdingWhenGreaterThan())
					temp_threshloding += "Above threshold   " + thresholdingValue;
				else
					temp_threshloding += "Below threshold   " + thresholdingValue;

				// The channel index is logged one-based, so index 0 appears as channel 1.
				temp_threshloding += " channel " + (instrument.getThresholdingChannelIndex()+1);
				
				if(instrument.isThresholdingHysteresisEnabled())
					temp_threshloding += "\t Hysteresis period: " + instrument.getThresholdingHysteresisDurationInSamples() + " samples";
				else
					temp_threshloding += "\t Hysteresis period: " + "NOT ENABLED";

				instrumentLogger.info(temp_threshloding);
				// The thresholding period is multiplied by 1000 before formatting, unlike the
				// sampling period above, which is passed as is; a value of 5 becomes 5000.
				instrumentLogger.info("Threshold checking interval                  " + TimeUtils.formatDuration(instrument.getThresholdingSamplingPeriod().longValue()*1000));
			}
			
			String temp_avr = "NONE";
			if(instrument.isAveragingEnabled())
				temp_avr = instrument.getAveragingDurationInSeconds().toString() + " seconds";
			instrumentLogger.info("Averaging: " + temp_avr);

			String temp_eunit = "Logger is not using engineering units";
			if(instrument.isEngineeringUnitsOutputEnabled())
				temp_eunit = "Logger using engineering units";
			instrumentLogger.info("OEM: " + temp_eunit);

			String temp_realTimeOutput = "Realtime output disabled";
			if(instrument.isStreamingEnabled())
				temp_realTimeOutput = "Realtime output enabled"; 
			instrumentLogger.info(temp_realTimeOutput);
			
			if(instrument.isInhibitDataStorageEnabled()){
				instrumentLogger.info("DATA STORAGE IS NOT ENABLED");
			}
			
			// With thresholding on, both estimates are left out and only the notice is logged.
			if(instrument.isThresholdingEnabled())
			{
				instrumentLogger.info("When set for thresholding, it is not possible to estimate the memory or battery usage");
			}
			else
			{
				if(instrument.isInhibitDataStorageEnabled()){
					instrumentLogger.info("Estimates:	" + "NO DATA STORAGE");
				}else{
					instrumentLogger.info("Estimates:	memory usage is " + instrument.getScheduleMemoryEstimate() + "%");
				}
				// Only the protocol wording differs between the two branches; intValue truncates
				// the estimate, so 123.9 is logged as 123.
				if(instrument.isRS485Enabled())
					instrumentLogger.info("		battery usage with RS485 serial protocol is " + instrument.getEstimatedBatteryUsageConsumption().intValue() + " mAH");
				else
					instrumentLogger.info("		battery usage with RS232 serial protocol is " + instrument.getEstimatedBatteryUsageConsumption().intValue() + " mAH");				
			}
			
			instrumentLogger.info("^^^^^^^^^^^^^^^^  END OF INSTRUMENT STARTING LOG ^^^^^^^^^^^^^^^^^^");
			instrumentLogger.info("\r\n");
		}
		catch (RBRInstrumentException e1)
		{
			LOG.warn(e1.getSeverity() + ":" + e1.getMessage());
			instrument.iwh.notifyClientProblem(e1.getSeverity(), e1.getMessage());
		}
	}
		
	/**
	 * Creates a dialog box that displays an error message
	 */
	private void popupDialog(Exception e)
	{
		// The exception message is appended to the localized failure text after a blank line.
		MessageDialog.openInformation(	Display.getDefault().getActiveShell(), 
										Messages.LoggerEnableListener_6, 
										Messages.LoggerEnableLister_EnableFailed + "\n\n" + e.getMessage()
									 );
	}
	
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {}

	@Override
	public void widgetSelected(SelectionEvent ev)
	{
		try
		{
			// The state is read from the model on every click rather than from the event, so the
			// action follows the instrument's state and not the control's.
			RBRInstrumentState loggingstate = instrument.getInstrumentState();
			if( 	loggingstate == RBRInstrumentState.STATE_LOGGING || 
					loggingstate == RBRInstrumentState.STATE_NOT_YET_LOGGING|| 
					loggingstate == RBRInstrumentState.STATE_ERASING_MEMORY ||  //TODO check if we are rueally able UN-check the erasing memory checkbox
					loggingstate == RBRInstrumentState.STATE_LOGGING_PROFILE
				)
			{
				// Logging is disabled before the schedule is stopped; if that call throws, the
				// schedule keeps running and the dialog appears instead.
				instrument.setLoggingEnabled(false);
				if(instrument.isDownloadScheduleEnabled())
				{
					instrument.stopDownloadSchedule();
					((PropertiesEditor)editor).setPageImageWarning(pageIndex+1, batteryImage);
				}
			}
			else
			{
				LOG.info("Writing settings to instrument");
				LOG.debug("Used Memory: " + instrument.getMemoryUsed());
				LOG.debug("Downloaded Memory: " + instrument.getMemoryDownloaded());
				String warningMessage = Messages.LoggerEnableListener_3;
				//if there is non-downloaded memory and the user has not downloaded it, issue a warning
				if( instrument.getMemoryUsed().intValue() > instrument.getMemoryDownloaded().intValue() )
				{
					String[] dialogButtonLabels = {Messages.LoggerEnableListener_4, Messages.LoggerEnableListener_5};
					MessageDialog msgDialog = new MessageDialog(	parent.getShell(), 
																	Messages.LoggerEnableListener_6,
																	null, //dialog title icon
																	warningMessage, 
																	MessageDialog.NONE, dialogButtonLabels, 
																	1); // cancel is the default button
					// open returns the index of the pressed button, and Window.OK is 0, so only
					// the first button continues; any other result, including closing the dialog,
					// returns without writing anything.
					if(msgDialog.open() != Window.OK )
					{
						LOG.info("cancelled");
						return;
					}
				}
				// The steps run in a fixed order: write the configuration, enable logging, log the
				// summary, then record the schedule. A failure at any step skips the rest.
				instrument.writeLoggerConfiguration();
				instrument.setLoggingEnabled(true);
				logLoggerInformation();
				// Profiling at 6 Hz is passed only when the instrument both supports it and has it
				// enabled.
				LoggerSchedule.setLoggerSchedule(	instrument.getLoggingStartTime(), 
													instrument.getLoggingEndTime(), 
													instrument.getLoggingSamplingPeriod(), 
													(instrument.has6HzProfiling() && instrument.is6HzProfilingEnabled()), 
													null);
			}
		}catch(RBRFatalException e){
			LOG.error("Problem: " + e.getMessage());
			popupDialog(e);
		}catch(RBRWarningException e){
			LOG.warn("Problem: " + e.getMessage());
			popupDialog(e);
		}catch(RBRErrorException e){
			LOG.error("Problem: " + e.getMessage());
			popupDialog(e);
		}catch(Exception e){
			// This catch also covers unchecked exceptions, such as a ClassCastException from the
			// editor cast; here the dialog is shown before the log entry.
			popupDialog(e);
			LOG.error("Problem: " + e.getMessage());
		}
	}
}
