package com.jalrivio.ruskin.ui.editors.factory.pages;

import com.jalrivio.ruskin.common.AutoRangingInfo;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.instruments.FactoryDescription;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.pdf.certificates.FactoryCapabilitiesCertificate;
import com.jalrivio.ruskin.ui.core.factory.ClientFactoryModel;
import com.jalrivio.ruskin.ui.editors.factory.listeners.FactoryChannelTableContentProvider;
import com.jalrivio.ruskin.ui.editors.factory.listeners.InstrumentFactoryPageTextBoxListener;
import com.jalrivio.ruskin.ui.editors.factory.model.LoggerModels;
import com.jalrivio.ruskin.ui.editors.factory.model.VoltageChannels;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Page state lives in fields shared by the UI thread and the background threads declared inside
 * this class. The write thread reads serialID, model, latency, readingTime, the modem values and
 * the channel arrays, all of which the store listener fills just before starting it, so those
 * fields must be set before any FactoryWriteThread runs.
 */
@SuppressWarnings("deprecation")
public class InstrumentFactoryPage extends FormPage {

	/*
	 * Custom Listeners
	 */
	public class ChannelSelectListener extends SelectionAdapter{
		/**
		 * Reacts to a change in a row's channel-name combo (column 1 of channelSelectionWidgets).
		 * It first marks the model dirty and revalidates, then finds the row that fired and
		 * rewrites that row's channel data.
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {
			factoryInstrument.setDirty(true);
			updateStoreButton();
			int i;
			String channel;
			// Rows are matched by widget identity, so the loop relies on channelSelectionWidgets
			// being the same array that updateTable last built; a widget from an older table would
			// match no row and nothing changes.
			for(i=0; i<channelSelectionWidgets.length;i++){
				if(e.widget.equals(channelSelectionWidgets[i][1])){
					channel = ((Combo) channelSelectionWidgets[i][1]).getItem(
							((Combo) channelSelectionWidgets[i][1]).getSelectionIndex());
					for(VoltageChannels vchannel: VoltageChannels.values()){
						// The first VoltageChannels constant, in enum order, whose name appears
						// inside the selected item text wins, so when one channel name contains
						// another the earlier constant is chosen.
						if(channel.contains(vchannel.getName())){
							((Combo) channelSelectionWidgets[i][2]).setEnabled(vchannel.hasRaningAbility());
							((Combo) channelSelectionWidgets[i][2]).select(0);
							// channels, parChannels, rangingType and tableData column 2 are all
							// updated for the same row so the parallel arrays stay in step;
							// rangingType goes back to 0 to match the ranging combo being reset to
							// index 0 just above.
							channels[i] = vchannel.getKey();
							parChannels[i]= vchannel;
							rangingType[i] = 0;
							tableData[i][2] = vchannel.getKey();
							// Recomputing the timing widgets can move a different channel into
							// position 1 and rebuild the table, so the method returns at once
							// rather than reading the row again.
							setLatencyAndReadingTimeWidgets();
							return;
						}
					}
				}
			}
		}
	}

	public class EngUnitsButtonListener extends SelectionAdapter{
		@Override
		public void widgetSelected(SelectionEvent e) {
			// The engineering-units default box follows the capability box: enabled and ticked
			// exactly when the capability is ticked, so turning the capability on also turns the
			// default on.
			engUnitsStartCharacteristicsButton.setEnabled(engUnitsFeatureButton.getSelection());
			engUnitsStartCharacteristicsButton.setSelection(engUnitsFeatureButton.getSelection());
			factoryInstrument.setDirty(true);
			updateStoreButton();
		}
	}

	public class ExternalPowerFeatureButtonListener extends SelectionAdapter{
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Autorun can only be chosen when the external power connector capability is ticked;
			// clearing the capability also clears autorun so a disabled box never carries a stale
			// tick into the store step.
			autorunStartCharacteristicsButton.setEnabled(externalPowerFeatureButton.getSelection());
			if(!externalPowerFeatureButton.getSelection()){
				autorunStartCharacteristicsButton.setSelection(false);
			}
			factoryInstrument.setDirty(true);
			updateStoreButton();
		}
	}

	public class ExternalSerialFeatureButtonListener extends SelectionAdapter{
		@Override
		public void widgetSelected(SelectionEvent e) {
			try {
				// The streaming boxes are touched only when the instrument reports the matching
				// ability; each is cleared and then enabled to follow the external serial box, so
				// toggling serial always leaves them unticked.
				if(factoryInstrument.factoryIsCapableBatteryReadout()){
					realTimeOutputBatteryVoltageStartCharacteristicsButton.setSelection(false);
					realTimeOutputBatteryVoltageStartCharacteristicsButton.setEnabled(externalSerialFeatureButton.getSelection());
				}
				if(factoryInstrument.hasSerialDuringRealtime()){
					realTimeOutputSerialNumberStartCharacteristicsButton.setSelection(false);
					realTimeOutputSerialNumberStartCharacteristicsButton.setEnabled(externalSerialFeatureButton.getSelection());
				}
				// Inhibit data storage is tied to the external serial connector: it is disabled
				// and unticked without serial, and merely re-enabled (not re-ticked) with it.
				if(!externalSerialFeatureButton.getSelection()){
					inhibitDataStorageStartCharacteristicsButton.setEnabled(false);
					inhibitDataStorageStartCharacteristicsButton.setSelection(false);
				}else{
					inhibitDataStorageStartCharacteristicsButton.setEnabled(true);
				}
			} catch (RBRInstrumentException ex) {
				LOG.error(ex.getMessage());
			}
			factoryInstrument.setDirty(true);
			updateStoreButton();
		}
	}


	/**
	 * Performs the full factory write off the UI thread, in this order: start characteristics, ID
	 * string, serial, configuration and ranging tables, timing, advanced features, suppression
	 * mask, extended configuration, autoranging, default baud, modem, calibration reset and
	 * calibrations, then certificate. Any RBRInstrumentException stops the sequence at that step
	 * and reports it in the details label.
	 */
	public class FactoryWriteThread extends Thread {

		@Override
		public void run() {
			// Polls once a second until the front-end blanking period reads exactly zero, updating
			// the countdown on the UI thread each time; an interruption is only logged and the
			// wait goes on.
			LoggerModels logger;
			/*Wait for front end transparent communications to close*/
			while(factoryInstrument.getFrontEndCommsBlankingPeriodRemaining() != 0){
				try{
					Thread.sleep(1000);
				}catch(InterruptedException e){
					LOG.error(e.getMessage());
				}
				// Widgets may only be touched on the UI thread, so each status update is posted
				// with asyncExec, and the disposed check covers the page being closed while the
				// thread still runs.
				Display.getDefault().asyncExec(()->{
					if(details != null && !details.isDisposed()){
						details.setText("Waiting for frontend transparent communications to close: "
								+ factoryInstrument.getFrontEndCommsBlankingPeriodRemaining() + " seconds remaining");
					}
				});
			}

			/* get the logger model */
			logger = null;
			// The model name chosen in the drop-down, copied into the model field by the store
			// listener, is mapped back to its LoggerModels constant; the first constant with an
			// equal name is used.
			for(LoggerModels loggerModel: LoggerModels.values()){
				if(loggerModel.getName().equals(model)){
					logger = loggerModel;
					break;
				}
			}

			try{
				Display.getDefault().asyncExec(()->{
					if(details != null && !details.isDisposed()){
						details.setText("Writing start characteristics");
						LOG.info("Writing start characteristics");
					}
				});
				// Start characteristics are written first, before the ID string and serial, using
				// the values the store listener set on the model.
				factoryInstrument.setNewStartCharacteristics();
				/* write the Logger ID in the format "RBR <type> %f <serial>", where %f stands for the firmware version */
				String idString = "RBR " + logger.getName()  + " %f "+ serialID;
				Display.getDefault().asyncExec(()->{
					if(details != null && !details.isDisposed()){
						details.setText("Writing new logger id string");
						LOG.info("Writing new logger id string");
					}
				});
				// For example model name "M" and serial "000123" give the ID string "RBR M %f
				// 000123", and the padded serial is then stored on the model as well.
				factoryInstrument.configInstrumentIDString(idString);
				factoryInstrument.setSerialID(serialID);
				
				/*writing Basic Configuration information*/
				if(supportsFronEndComms){
					char[] newBasicConfigurationTable;
					/*write ranging information*/
					for(int i=0; i<channels.length;i++){
						// Chooses one of three ranging setups for slot i. The first branch is
						// reached only when the sensor type is NON_SWITCHING and the ranging type
						// is FIXED_GAIN; the second handles FIXED_GAIN with any other sensor type,
						// and both write gain 7, FIXED_GAIN mode and a NON_SWITCHING sensor. Any
						// other ranging type falls to the third branch, which picks the sensor
						// type and gain from the channel key.
						if(sensorType[i].equals(AutoRangingInfo.SensorType.NON_SWITCHING.ordinal())
								&& (!sensorType[i].equals(AutoRangingInfo.SensorType.NON_SWITCHING.ordinal())
								|| rangingType[i].equals(AutoRangingInfo.GainSwitchingMode.FIXED_GAIN.ordinal()))){
							factoryInstrument.setAutoRangingFixedGain(i, 7);
							factoryInstrument.setAutoRangingGainSwitchingMode(i, AutoRangingInfo.GainSwitchingMode.FIXED_GAIN.ordinal());
							factoryInstrument.setAutoRangingSensorType(i, AutoRangingInfo.SensorType.NON_SWITCHING.ordinal());
						}else if (rangingType[i].equals(AutoRangingInfo.GainSwitchingMode.FIXED_GAIN.ordinal())){
							factoryInstrument.setAutoRangingFixedGain(i, 7);
							factoryInstrument.setAutoRangingGainSwitchingMode(i, AutoRangingInfo.GainSwitchingMode.FIXED_GAIN.ordinal());
							factoryInstrument.setAutoRangingSensorType(i, AutoRangingInfo.SensorType.NON_SWITCHING.ordinal());
						}else{
							// Both turbidity keys are given the SEAPOINT_TURBIDITY sensor type;
							// every other ranging channel key is given SEAPOINT_FLUOREMETRY.
							if(channels[i].equals(ChannelKeyEnum.TURNER_TURBIDITY.getKey()) || channels[i].equals(ChannelKeyEnum.TURBIDITY.getKey()) ){
								factoryInstrument.setAutoRangingSensorType(i, AutoRangingInfo.SensorType.SEAPOINT_TURBIDITY.ordinal());
							}else{
								factoryInstrument.setAutoRangingSensorType(i, AutoRangingInfo.SensorType.SEAPOINT_FLUOREMETRY.ordinal());
							}
							// Only the automatic ordinal maps to automatic switching; any other
							// non-fixed value becomes VARIABLE_GAIN_MANUAL_FIXED.
							if(rangingType[i].equals(AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC.ordinal())){
								factoryInstrument.setAutoRangingGainSwitchingMode(i, AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC.ordinal());
							}else{
								factoryInstrument.setAutoRangingGainSwitchingMode(i, AutoRangingInfo.GainSwitchingMode.VARIABLE_GAIN_MANUAL_FIXED.ordinal());
							}
							// Fixed gain 7 is written for the five keys listed here and 4 for
							// every other ranging channel; createCertificate later turns these
							// gain values into display ranges.
							if(channels[i].equals(ChannelKeyEnum.TURBIDITY.getKey()) || channels[i].equals(ChannelKeyEnum.FLUOROMETRY_CHLOROPHYLL.getKey()) ||
									channels[i].equals(ChannelKeyEnum.FLUOROMETRY_PHYCOERYTHRIN.getKey() )|| channels[i].equals(ChannelKeyEnum.FLUOROMETRY_RHODAMINE.getKey()) ||
									channels[i].equals(ChannelKeyEnum.FLUOROMETRY_UV.getKey())){
								factoryInstrument.setAutoRangingFixedGain(i, 7);
							}else{
								factoryInstrument.setAutoRangingFixedGain(i, 4); 
							}
						}
					}
					// The autoranging tables are written for 24 slots, so slots past the found
					// channels are filled with the fixed-gain, non-switching setup; with 5
					// channels, slots 5 through 23 get it.
					for(int i= channels.length;i < 24;i++){
						factoryInstrument.setAutoRangingFixedGain(i, 7);
						factoryInstrument.setAutoRangingGainSwitchingMode(i, AutoRangingInfo.GainSwitchingMode.FIXED_GAIN.ordinal());
						factoryInstrument.setAutoRangingSensorType(i, AutoRangingInfo.SensorType.NON_SWITCHING.ordinal());
					}
					// Builds the basic configuration table as chars: index 0 holds the channel
					// count and each channel i fills the pair at 5+2i (first char of its key) and
					// 6+2i (its address through byteValue). With 3 channels the array has 12
					// entries and the pairs sit at 5/6, 7/8 and 9/10; indices 1 to 4 are not
					// written here.
					newBasicConfigurationTable  = new char [6 + (2 * channels.length)];
					newBasicConfigurationTable[0] = (char) channels.length;
					for(int i=0;i < channels.length;i++){
						newBasicConfigurationTable[5 + (2 * i)] = channels[i].charAt(0);
						newBasicConfigurationTable[5 + (2 * i) + 1] = (char) addresses[i].byteValue();
					}
					factoryInstrument.factorySetBasicConfigurationTable(newBasicConfigurationTable);
				}else{
					/*get the configuration table from the Logger type */
					char[] table = logger.getConfigurationTable();
					// Without front-end comms the table comes from the logger model, and the
					// address list is rebuilt from it with the same layout: count at index 0,
					// address at 6+2i, so a table with count 2 yields addresses from indices 6 and
					// 8.
					addresses = new Integer[table[0]];
					for(int i=0;i<addresses.length;i++){
						addresses[i] = (int)table[5 + (2 * i) + 1];
					}
					factoryInstrument.factorySetBasicConfigurationTable(logger.getConfigurationTable());
					// All 24 autoranging slots are set to fixed gain 7 with no sensor switching,
					// since these loggers have no per-channel ranging choice on this page.
					for(int i=0;i < 24;i++){
						factoryInstrument.setAutoRangingFixedGain(i, 7); 
						factoryInstrument.setAutoRangingGainSwitchingMode(i, AutoRangingInfo.GainSwitchingMode.FIXED_GAIN.ordinal());
						factoryInstrument.setAutoRangingSensorType(i, AutoRangingInfo.SensorType.NON_SWITCHING.ordinal());
					}
				}
				// latency and readingTime hold the values the store listener parsed from the text
				// boxes; they are set on the model before the configuration table write below.
				factoryInstrument.factorySetLoggerLatency(latency);
				factoryInstrument.factorySetLoggerConversionTime(readingTime);
				Display.getDefault().asyncExec(()->{
					if(details != null && !details.isDisposed()){
						details.setText("Writing channel configuration table");
						LOG.info("Writing channel configuration table");
					}
				});
				factoryInstrument.factoryWriteConfigurationTable();
				/*write advanced features table*/
				Boolean foundGenericCard = false;
				// The generic-serial flag is set true as soon as any channel has the GENERIC key
				// and false otherwise, including for loggers without front-end comms, before the
				// advanced feature table is written.
				if(supportsFronEndComms){
					for(String channel:channels){
						if(channel.equals(ChannelKeyEnum.GENERIC.getKey())){
							factoryInstrument.factorySetHasGenericSerial(true);
							foundGenericCard = true;
							break;
						}
					}
				}
				if(!foundGenericCard){
					factoryInstrument.factorySetHasGenericSerial(false);
				}
				factoryInstrument.factoryWriteAdvancedFeatureConfigTable();

				Display.getDefault().asyncExec(()->{
					if(details != null && !details.isDisposed()){
						details.setText("Writing capabilities mask");
						LOG.info("Writing capabilities mask");
					}
				});
				factoryInstrument.factoryWriteSuppresstionMask();
				/*write the extended configuration*/
				Display.getDefault().asyncExec(()->{
					if(details != null && !details.isDisposed()){
						details.setText("Writing extended configuration");
						LOG.info("Writing extended configuration");
					}
				});
				factoryInstrument.factoryWriteExtendedConfigurationTable();
				/*write ranging information*/
				Display.getDefault().asyncExec(()->{
					if(details != null && !details.isDisposed()){
						details.setText("Writing ranging information");
						LOG.info("Writing ranging information");
					}
				});
				factoryInstrument.writeAutorangingInformation();
				Display.getDefault().asyncExec(()->{
					details.setText("Writing default baud rate");
					LOG.info("Writing default baud rate");
				});
				// defaultBaud was parsed from the baud drop-down by the store listener, which
				// refuses to start this thread while no rate is selected.
				factoryInstrument.setFactoryDefaultConnectionSpeed(defaultBaud);

				// Modem porch and DTR values are written only when the modem capability was ticked
				// at store time; modemInactiveLevel is the constant 0.
				if(modemEnabled){
					factoryInstrument.factorySetLoggerModemFrontPorch(modemFrontPorch);
					factoryInstrument.factorySetLoggerModemBackPorch(modemBackPorch);
					factoryInstrument.factorySetModemDTRLevels(modemActiveLevel,modemInactiveLevel);
					Display.getDefault().asyncExec(()->{
						if(details != null && !details.isDisposed()){
							details.setText("Writing modem control characteristics");
							LOG.info("Writing modem control characteristics");
						}
					});
					factoryInstrument.factoryWriteFactoryModemCtrl();
				}
				// Clearing the calibration memory uses the padded serial, and because the flag is
				// also checked below, a reset always leads to new calibrations being written.
				if(resetCalibrationMemory){
					Display.getDefault().asyncExec(()->{
						if(details != null && !details.isDisposed()){
							details.setText("Clearing calibration memory");
							LOG.info("Clearing calibration memory");
						}
					});
					factoryInstrument.factoryResetCalibrationCoefficients(serialID);
				}
				Display.getDefault().asyncExec(()->{
					if(details != null && !details.isDisposed()){
						details.setText("Checking for calibrations");
						LOG.info("Checking for calibrations");
					}
				});
				// Calibrations are rewritten when the instrument reports none, after a reset, or
				// when the store listener found the channels had moved.
				if(!factoryInstrument.isCalibrated() || resetCalibrationMemory || didChannelsMove){
					Display.getDefault().asyncExec(()->{
						if(details != null && !details.isDisposed()){
							details.setText("Writing calibrations");
							LOG.info("Writing calibrations");
						}
					}); 
					ICalibration[] calibrations = factoryInstrument.getCalibrationCoefficients();
					ICalibration[] defaultCalibrations = null;
					// When channels moved, each new position takes the coefficients from the old
					// position recorded in channelChangeMapByType; for example a map of [1, 0]
					// swaps the first two sets of coefficients.
					if(didChannelsMove && channelChangeMapByType != null){
						/*Reorder the calibrations to the new channel order, using defaults for new channels */
						ICalibration[] newCalibrations = new ICalibration[channelChangeMapByType.length];
						for(int i=0; i < channelChangeMapByType.length;i++){
							// A map entry equal to the length of the current coefficient array
							// marks a channel with no previous match; the store listener writes
							// channelsFromInstrument.length as that marker, so the two counts must
							// agree for it to be seen. Defaults are fetched once, on the first
							// such channel, and taken by new position i.
							if(channelChangeMapByType[i] == calibrations.length){
								if(defaultCalibrations == null){
									LOG.info("Generating default coefficients");
									defaultCalibrations = factoryInstrument.getDefaultCalibrationCoefficients();
								}
								newCalibrations[i] = defaultCalibrations[i];
							}else{
								newCalibrations[i] = calibrations[channelChangeMapByType[i]];
							}
						}
						calibrations = newCalibrations;
					}
					factoryInstrument.setCalibrationCoefficients(calibrations);
				}
				// On success the page is marked dirty again, re-enabled and relaid out on the UI
				// thread; the certificate is then built from this background thread.
				Display.getDefault().asyncExec(()->{
					if(main != null && !main.isDisposed()){
						factoryInstrument.setDirty(true);
						updateStoreButton();
						main.setEnabled(true);
						details.setText("Finished: Write successful");
						main.redraw();
						main.layout(true);
						main.getParent().update();
					}
				});
				InstrumentFactoryPage.this.createCertificate();
			}catch(RBRInstrumentException ex){
				// A failed step leaves the instrument partly written; the page is re-enabled and
				// marked dirty so the operator can store again, and the error text is shown in the
				// details label.
				Display.getDefault().asyncExec(()->{
					if(main != null && !main.isDisposed()){
						InstrumentFactoryPage.this.details.setText("Writing Failed: " + ex.getMessage());
						InstrumentFactoryPage.this.factoryInstrument.setDirty(true);
						InstrumentFactoryPage.this.updateStoreButton();
						InstrumentFactoryPage.this.main.setEnabled(true);
					}
				}); 
				LOG.error("Writing Failed:  " +ex.getMessage());
			}
		}

	}
	/**
	 * Runs once after page creation on loggers with front-end comms: it waits for initialisation,
	 * shows interrogation progress, and when interrogation succeeds copies the found cards into
	 * the page arrays and rebuilds the channel table on the UI thread.
	 */
	private class FrontEndCommsInterrogation extends Thread {
		/**
		 * Set by stopInterrogating from the switch-to-normal-mode button; it is only checked
		 * inside the progress loop, not during the initialisation wait.
		 */
		Boolean stop = false;
		/**
		 * Initialisation is polled every second and interrogation every 200 ms; each progress step
		 * posts the current PIC address to the details label and to column 3 of table item 0.
		 */
		@Override
		public void run(){
			/*Wait for instrument to be initialized*/
			while( factoryInstrument.isInitialising()){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					LOG.error(e.getMessage());
				}
			}
			/*Wait for front end card interrogation to finish*/
			while(factoryInstrument.isInterrogatingFrontEndCards()){
				if(stop) return;

				// picAddress is a field read later by the posted runnable, so the text shown is
				// whatever address was stored most recently when the runnable runs.
				picAddress = factoryInstrument.getCurrentInterrogationAddress();
				Display.getDefault().asyncExec(()->{
					if(main != null && !main.isDisposed()){
						details.setText("Interrogating PIC...." + picAddress);
						TableItem item = table.getItem(0);
						item.setText(3, "Interrogating PIC...." + picAddress);
						table.layout(true);
						updateStoreButton();
					}
				});
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					LOG.error(e.getMessage());
				}
			}

			/* if interrogation failed then show the error message and stop */
			if(factoryInstrument.didInterrogatingFrontEndCardsFail()){
				// On failure the error is shown in the label and in table item 0, and the thread
				// returns without touching channels or addresses, so the table keeps its
				// placeholder rows.
				Display.getDefault().asyncExec(()->{
					if(main != null && !main.isDisposed()){
						details.setText(factoryInstrument.getInterrogatingFrontEndCardsErrorMessage());
						TableItem item = table.getItem(0);
						item.setText(3, factoryInstrument.getInterrogatingFrontEndCardsErrorMessage());
						table.layout(true);
						updateStoreButton();
					}
				});
				/*stop interrogation*/
				return;
			}

			LOG.info("Front end card interrogation has completed");

			// The arrays from the interrogation replace the page's channel arrays; parChannels
			// gets a new entry only for the PAR LICOR key, every other position stays null.
			addresses = factoryInstrument.getChannelAddressesFoundFromFrontEndCardInterrogation();
			channels = factoryInstrument.getChannelsFoundFromFrontEndCardInterrogation();
			parChannels = new VoltageChannels[channels.length];
			for(int i=0;i<parChannels.length;i++){
				if(channels[i].equals(VoltageChannels.CHANNEL_PAR_LICOR.getKey())){
					parChannels[i] = VoltageChannels.CHANNEL_PAR_LICOR;
				}
			}


			// All widget work for the new cards runs in one UI runnable: match cards to the stored
			// setup, rebuild the table, then recompute the timing boxes, which also sorts the
			// channels and rebuilds the editors.
			Display.getDefault().asyncExec(()->{
				if(main != null && !main.isDisposed()){
					details.setText("Front end interrogation complete");
					LOG.error("Trying to fill the channel section");
					matchFoundCardsToExistingChannels();
					createChannelDisplayTable(tableComp);
					main.redraw();
					main.layout(true);
					main.getParent().update();
					LOG.error("Updated channel section");
					main.setEnabled(true);
					updateStoreButton();
					// For a previously configured logger previousSetup is raised around the call
					// so the latency and conversion boxes keep the values read from the instrument
					// and channel 1 stays first; a new logger gets the computed minimums instead.
					if(isVirginLogger){
						setLatencyAndReadingTimeWidgets();
					}else{
						previousSetup=true;
						setLatencyAndReadingTimeWidgets();
						previousSetup = false;
					}
					LOG.error("Updated setLatencyAndReadingTimeWidgets");
				}
			});
			LOG.error("Leaving FrontEndInterrogationThread");
		}

		public void stopInterrogating(){
			stop = true;
		}
	}

	/**
	 * Shared by check boxes and combos whose change needs no extra widget logic: it marks the
	 * model dirty and re-runs validation so the store button reflects the change.
	 */
	public class GeneralDirtyChecker extends SelectionAdapter{
		@Override
		public void widgetSelected(SelectionEvent e) {
			factoryInstrument.setDirty(true);
			updateStoreButton();
		}
	}

	public class LoggerModelDropDownListener extends SelectionAdapter{
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Selecting a model reapplies that model's default capability ticks, because
			// loadGenericCapabilites is already true once the page is built.
			retreiveLoggerFeatures(loggerDropDown.getItem(loggerDropDown.getSelectionIndex()));
			factoryInstrument.setDirty(true);
			updateStoreButton();
		}
	}

	public class ModemButtonListener extends SelectionAdapter{
		@Override
		public void widgetSelected(SelectionEvent e) {
			try {
				// Modem sub-controls follow the modem box. Turning the modem on also forces the
				// external serial connector on and locks it, then re-enables the streaming boxes
				// that depend on serial.
				modemGroup.setEnabled(modemFeatureButton.getSelection());
				frontporchLabel.setEnabled(modemFeatureButton.getSelection());
				frontporchTextBox.setEnabled(modemFeatureButton.getSelection());
				backporchLabel.setEnabled(modemFeatureButton.getSelection());
				backporchTextBox.setEnabled(modemFeatureButton.getSelection());
				activeLevelLabel.setEnabled(modemFeatureButton.getSelection());
				activeLevelCombo.setEnabled(modemFeatureButton.getSelection());
				if(modemFeatureButton.getSelection()){
					externalSerialFeatureButton.setSelection(true);
					externalSerialFeatureButton.setEnabled(false);
					if(factoryInstrument.factoryIsCapableBatteryReadout()){
						realTimeOutputBatteryVoltageStartCharacteristicsButton.setEnabled(externalSerialFeatureButton.getSelection());
					}
					realTimeOutputSerialNumberStartCharacteristicsButton.setEnabled(externalSerialFeatureButton.getSelection());
				}else{
					externalSerialFeatureButton.setEnabled(true);
				}
			} catch (RBRInstrumentException ex) {
				LOG.error(ex.getMessage());
			}
			factoryInstrument.setDirty(true);
			updateStoreButton();
		}
	}

	public class ProfilingFeatureButtonListener extends SelectionAdapter{
		@Override
		public void widgetSelected(SelectionEvent e) {
			// The profiling default box is enabled and ticked exactly when the 6Hz profiling
			// capability is ticked.
			profilingStartCharacteristicsButton.setEnabled(profilingFeatureButton.getSelection());
			profilingStartCharacteristicsButton.setSelection(profilingFeatureButton.getSelection());
			factoryInstrument.setDirty(true);
			updateStoreButton();
		}
	}

	public class RangingSelectListener extends SelectionAdapter{
		@Override
		public void widgetSelected(SelectionEvent e) {
			factoryInstrument.setDirty(true);
			updateStoreButton();
			int i;
			for(i=0; i< channelSelectionWidgets.length;i++){
				if(e.widget.equals(channelSelectionWidgets[i][2])){
					// Maps the ranging combo index to a switching mode: index 0 to FIXED_GAIN, 1
					// to VARIGABLE_GAIN_AUTOMATIC, and any other index to
					// VARIABLE_GAIN_MANUAL_FIXED. The timing boxes are then recomputed, because
					// automatic ranging raises the acquisition time for several channel keys.
					if(((Combo) channelSelectionWidgets[i][2]).getSelectionIndex() == 0){ //fixed
						rangingType[i] = AutoRangingInfo.GainSwitchingMode.FIXED_GAIN.ordinal();
					}else if(((Combo) channelSelectionWidgets[i][2]).getSelectionIndex() == 1){ //auto
						rangingType[i] = AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC.ordinal();
					}else{
						rangingType[i] = AutoRangingInfo.GainSwitchingMode.VARIABLE_GAIN_MANUAL_FIXED.ordinal(); //fixed ranging
					}
					break;
				}
			}
			setLatencyAndReadingTimeWidgets();
		}
	}

	public class RS485Listener extends SelectionAdapter{
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Writes the RS-485 flag straight to the model; this listener does not mark the page
			// dirty or revalidate.
			factoryInstrument.setIsRS485(rs485Button.getSelection());
		}
	}

	/**
	 * Started after the certificate step: it checks whether the serial already has a Salesforce
	 * record, updates it if so, and creates one otherwise unless the serial is still the default.
	 * Each path re-enables the page when done.
	 */
	public class SalesforceThread extends Thread {

		/**
		 * Holds the details text captured just before the Salesforce call; runnables posted with
		 * asyncExec run in posting order on the UI thread, so the capture happens before the
		 * runnable that appends the result.
		 */
		String message;
		@Override
		public void run() {
			try{
				Boolean instrumentExists;
				try{
					String serial = factoryInstrument.getSerialID();
					instrumentExists = SalesforceManager.instrumentExists(serial);
				}catch(SalesforceException e){
					// A failed existence check is treated as "not found", so the thread falls
					// through to creating a record for any non-default serial.
					instrumentExists = false;
				}
				// The record combines the certificate description with the model's sfDescription,
				// whose storage rate, averaging and certificate path were filled during the store
				// and certificate steps.
				SFInstrument instrument = new SFInstrument(description, factoryInstrument.sfDescription);
				if(instrumentExists){
					Display.getDefault().asyncExec(()->{
						if(details != null && !details.isDisposed()){
							message = details.getText();
							details.setText(message + " - Updating instrument record in salesforce");
						}
					});
					SalesforceManager.updateInstrument(instrument);
					Display.getDefault().asyncExec(()->{
						if(details != null && !details.isDisposed()){
							updateStoreButton();
							details.setText(message + " - The SF record for instrument " + factoryInstrument.getSerialID()+ " has been updated");
							main.setEnabled(true);
						}
					});
				}else{
					// A logger still carrying the default serial "999999" gets no Salesforce
					// record; the page is only re-enabled.
					if(!instrument.getSerialNumber().equals(DEFAULT_SERIAL)){
						/* if serial has been set then create a new instrument in salesforce*/
						Display.getDefault().asyncExec(()->{
							if(details != null && !details.isDisposed()){
								message = details.getText();
								details.setText(message + " - Adding instrument to salesforce");
							}
						});
						SalesforceManager.createInstrument(instrument);
						Display.getDefault().asyncExec(()->{
							if(details != null && !details.isDisposed()){
								updateStoreButton();
								details.setText(message + " - Instrument " + factoryInstrument.getSerialID() + " has been added to SF");
								main.setEnabled(true);
							}
						});
					}else{
						Display.getDefault().asyncExec(()->{
							if(details != null && !details.isDisposed()){
								updateStoreButton();
								main.setEnabled(true);
							}
						});
					}
				}
			}catch(SalesforceException ex){
				LOG.error(ex.getMessage());
				// The message is copied to a final local so the posted lambda can append it to
				// whatever text was captured in message.
				final String errorMessage = ex.getMessage();
				Display.getDefault().asyncExec(()->{
					if(details != null && !details.isDisposed()){
						updateStoreButton();
						details.setText(message + " - " + errorMessage);
						main.setEnabled(true);
					}
				});

			}
		}
	}

	public class SlowestChannelTableListener extends SelectionAdapter{
		@Override
		public void widgetSelected(SelectionEvent e) {
			int i;
			// Row 0 already holds the first channel, so a press on its address button does
			// nothing; any other row's button makes that channel first and re-sorts the rest by
			// address.
			if(!channelSelectionWidgets[0][0].equals(e.widget)){
				for(i=1;i<channelSelectionWidgets.length;i++){
					if(channelSelectionWidgets[i][0].equals(e.widget)){
						factoryInstrument.setDirty(true);
						updateStoreButton();
						sortChannelsForSlowestChannel(i);
						return;
					}
				}
				return;
			}
		}
	}

	public class StoreListener extends SelectionAdapter{
		@Override
		public void widgetSelected(SelectionEvent e) {
			// A missing baud rate blocks the whole store, because parsing the selection below
			// would need an index of at least 0.
			if(baudRateDropDown.getSelectionIndex() < 0){
				details.setText("ERROR: Select a default baud rate");
				return;
			}
			// Dirty is cleared before the write starts, so the store button stays off until the
			// write thread finishes and marks the model dirty again.
			factoryInstrument.setDirty(false);
			updateStoreButton();
			try{
				// Each capability is written only when its box is enabled, so capabilities the
				// instrument cannot offer keep their current value on the model.
				if(averagingFeatureButton.isEnabled()){
					factoryInstrument.factorySetCapableAveraging(averagingFeatureButton.getSelection());
				}
				if(profilingFeatureButton.isEnabled()){
					factoryInstrument.factorySetCapableProfiling(profilingFeatureButton.getSelection());
				}
				if(thresholdingFeatureButton.isEnabled()){
					factoryInstrument.factorySetCapableThresholding(thresholdingFeatureButton.getSelection());
				}
				if(hysteresisFeatureButton.isEnabled()){
					factoryInstrument.factorySetCapableHysteresis(hysteresisFeatureButton.getSelection());
				}
				if(highRateSamplingFeatureButton.isEnabled()){
					factoryInstrument.factorySetCapableHFsampling(highRateSamplingFeatureButton.getSelection());
				}
				if(wavesFeatureButton.isEnabled()){
					factoryInstrument.factorySetCapableWaves(wavesFeatureButton.getSelection());
				}
				if(engUnitsFeatureButton.isEnabled()){
					factoryInstrument.factorySetCapableEngUnits(engUnitsFeatureButton.getSelection());
				}
				if(extendedDataRangeFeatureButton.isEnabled()){
					factoryInstrument.factorySetCapableExtendedDataRange(extendedDataRangeFeatureButton.getSelection());
				}
				// Realtime follows the modem: a ticked modem forces realtime on, otherwise
				// realtime takes the external serial box when that box is enabled.
				if(modemFeatureButton.isEnabled()){
					factoryInstrument.factorySetCapableModemCtr(modemFeatureButton.getSelection());
					if(modemFeatureButton.getSelection()){
						factoryInstrument.factorySetCapableRealtime(true);
					}else if(externalSerialFeatureButton.isEnabled()){
						factoryInstrument.factorySetCapableRealtime(externalSerialFeatureButton.getSelection());
					}
				}else if(externalSerialFeatureButton.isEnabled()){
					factoryInstrument.factorySetCapableRealtime(externalSerialFeatureButton.getSelection());
				}
				if(puckFeatureButton.isEnabled()){
					factoryInstrument.factorySetCapablePuck(puckFeatureButton.getSelection());
				}
				if(multidrop485FeatureButton.isEnabled()){
					factoryInstrument.factorySetCapableMultiDropRS485(multidrop485FeatureButton.getSelection());
				}
				if(externalPowerFeatureButton.isEnabled()){
					factoryInstrument.factorySetCapableExtPower(externalPowerFeatureButton.getSelection());
				}
				// Start characteristics are reset before the enabled default boxes are applied, so
				// a disabled box leaves its characteristic at the reset value.
				factoryInstrument.resetStartCharacteristics();
				if(realTimeOutputBatteryVoltageStartCharacteristicsButton.isEnabled()){
					factoryInstrument.setBatteryVoltageDuringRealtimeEnabled(realTimeOutputBatteryVoltageStartCharacteristicsButton.getSelection());
				}
				if(realTimeOutputSerialNumberStartCharacteristicsButton.isEnabled()){
					factoryInstrument.setSerialDuringRealtimeEnabled(realTimeOutputSerialNumberStartCharacteristicsButton.getSelection());
				}
				if(engUnitsStartCharacteristicsButton.isEnabled()){
					factoryInstrument.factorySetEngineeringUnitsOutputEnabled(engUnitsStartCharacteristicsButton.getSelection());
				}
				if(samplingLEDStartCharacteristicsButton.isEnabled()){
					factoryInstrument.setSamplingLEDEnabled(samplingLEDStartCharacteristicsButton.getSelection());
				}
				if(autorunStartCharacteristicsButton.isEnabled()){
					factoryInstrument.setAutoRun(autorunStartCharacteristicsButton.getSelection());
				}
				if(inhibitDataStorageStartCharacteristicsButton.isEnabled()){
					factoryInstrument.setInhibitDataStorageEnabled(inhibitDataStorageStartCharacteristicsButton.getSelection());
				}
				if(profilingStartCharacteristicsButton.isEnabled()){
					factoryInstrument.set6HzProfilingEnabled(profilingStartCharacteristicsButton.getSelection());
				}

				resetCalibrationMemory = resetCalibrationButton.getSelection();

				// The drop-down items are plain numbers, so the selected text parses directly; for
				// example "9600" gives 9600.
				defaultBaud = Integer.parseInt(baudRateDropDown.getItem(baudRateDropDown.getSelectionIndex()));

				// Builds channelChangeMapByType only when the instrument had a stored channel
				// list; otherwise the map from an earlier store, if any, is left as it was.
				if(supportsFronEndComms && channelsFromInstrument != null){
					/*Calculate if the channels have changed or if the order have changed*/
					didChannelsMove = false;
					channelChangeMapByType = new Integer[channels.length];
					for(int i=0; i < channels.length;i++){
						for(int j=0;j<channelsFromInstrument.length;j++){
							// For each new channel the map records the first old index with the
							// same key. Each old entry that does not match writes the no-match
							// marker, and a match overwrites it and breaks, so the entry ends as
							// either the first match or channelsFromInstrument.length.
							if(channels[i].equals(channelsFromInstrument[j])){ 
								channelChangeMapByType[i] = j;
								// A channel counts as moved when its match sits at another index
								// and the old list does not hold the same key at its own index.
								// For example new [A, B] against old [B, A] sets the flag; new [T,
								// T] against old [T, T] does not, because the second T matches
								// index 0 but old index 1 is also T.
								if(i != j && !(channelsFromInstrument.length > i && channels[i].equals(channelsFromInstrument[i]))){ // the channels have moved

									didChannelsMove = true;
								}
								break;
							}
							channelChangeMapByType[i] = channelsFromInstrument.length;
						}
					}
				}
				factoryInstrument.sfDescription.setAveraging(averagingFeatureButton.getSelection());
				// The Salesforce storage rate is 6.0 when 6Hz profiling is ticked and 1.0
				// otherwise.
				factoryInstrument.sfDescription.setFastestStorageRate((profilingFeatureButton.getSelection()) ? 6.0 : 1.0);

			}catch(RBRInstrumentException ex){
				LOG.error(ex.getMessage());
			}
			
			// These parses run even when an instrument call above failed, because the catch only
			// logs. Empty boxes cannot reach here, since updateStoreButton disables the store
			// button when any checked box is empty.
			latency = Integer.parseInt(latencyTextBox.getText());
			readingTime = Integer.parseInt(conversionTextBox.getText());
			modemEnabled = modemFeatureButton.getSelection();
			// Porch values and active level are taken only when the modem is ticked; otherwise the
			// fields keep their earlier values, and the write thread skips them.
			if(modemFeatureButton.getSelection()){
				modemFrontPorch = Integer.parseInt(frontporchTextBox.getText());
				modemBackPorch = Integer.parseInt(backporchTextBox.getText());
				modemActiveLevel = activeLevelCombo.getSelectionIndex();
			}
			serialID = serialNumberTextBox.getText();
			// Left-pads the serial with zeros to six characters: "42" becomes "000042", while a
			// serial of six or more characters is unchanged.
			while(serialID.length() < 6){
				serialID = "0" + serialID;
			}
			model =  loggerDropDown.getItem(loggerDropDown.getSelectionIndex());
			factoryInstrument.setModel(model);
			// The UI stays disabled until the write thread, the Salesforce thread or the
			// developer-mode path re-enables it.
			main.setEnabled(false); //grey out the UI

			factoryWriteThread = new FactoryWriteThread();
			factoryWriteThread.start();
		}
	}

	/**
	 * Waits out the front-end blanking period, polling every second and showing the countdown,
	 * then switches the instrument to normal mode; a failure is only logged.
	 */
	public class SwitchToNormalModeThread extends Thread {

		@Override
		public void run() {
			/*Wait for front end transparent comms to finish*/
			while(factoryInstrument.getFrontEndCommsBlankingPeriodRemaining() > 0){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					LOG.error(ex.getMessage());
				}
				Display.getDefault().asyncExec(()->{
					if(main != null && !main.isDisposed()){
						details.setText("Waiting for frontend transparent communications to close: "
								+ factoryInstrument.getFrontEndCommsBlankingPeriodRemaining() + " seconds remaining");
					}
				});
			}
			try {
				factoryInstrument.switchToNormalMode();
			} catch (RBRInstrumentException e) {
				LOG.error(e.getMessage());
			}
		}
	}

	/*
	 * Private Constants
	 */
	private static final Logger LOG = Logger.getLogger(InstrumentFactoryPage.class);
	/**
	 * Label texts for the check boxes, groups and text boxes built below; several are joined, for
	 * example the engineering-units label plus " (capability)" or " (default)".
	 */
	private static final String PROFILING_CHECK_LABEL = "6Hz profiling";
	private static final String HYSTERESIS_CHECK_LABEL = "Hysteresis";
	private static final String THRESHOLDING_CHECK_LABEL = "Thresholding";
	private static final String AVERAGING_CHECK_LABEL = "Averaging";
	private static final String HIGHRATE_SAMPLING_CHECK_LABEL = "Subsecond sampling";
	private static final String WAVES_CHECK_LABEL = "Waves" ;
	private static final String ENG_UNITS_CHECK_LABEL = "Engineering units" ;
	private static final String ENG_UNITS_CHECK_CAPABILITY_LABEL = " (capability)" ;
	private static final String ENG_UNITS_CHECK_DEFAULT_LABEL = " (default)" ;
	private static final String EXTENDED_DATA_CHECK_LABEL = "Extended data range";
	private static final String MODEM_CHECK_LABEL = "Modem" ;
	private static final String PUCK_CHECK_LABEL = "MBARI PUCK" ;
	private static final String MULTIDROP485_CHECK_LABEL = "Multidrop RS-485";
	private static final String BATTERY_VOLTAGE_STREAMING_CHECK_LABEL = "Stream battery voltage";
	private static final String SERIAL_NUM_STREAMING_CHECK_LABEL = "Stream serial number";
	private static final String EXTERNAL_POWER_CHECK_LABEL = "External power connector" ;
	private static final String EXTERNAL_SERIAL_CHECK_LABEL = "External serial connector" ;
	private static final String SAMPLING_LED_CHECK_LABEL = "Sampling LED";
	private static final String AUTORUN_CHECK_LABEL =  "Autorun";
	private static final String INHIBIT_DATA_STORAGE_CHECK_LABEL = "Inhibit data storage";
	private static final String PROFILING_DEFAULT_CHECK_LABEL = "Profiling";
	private static final String FRONTPORCH_LABEL = "Front porch (ms)";
	private static final String BACKPORCH_LABEL = "Back porch (ms)";
	private static final String ACTIVELEVEL_LABEL =  "Active level";
	private static final String LATENCY_LABEL ="Latency (ms):";
	private static final String CONVERSION_LABEL = "Conversion (ms):";
	private static final String AQUISITION_LABEL ="Acquisition (ms):";
	private static final String MEMORY_LABEL = "Memory type:";
	private static final String SETTINGS_GROUP_HEADING_LABEL = "Model details";
	private static final String BAUD_RATE_LABEL = "Baud:";
	private static final String RESET_CALIBRATION_LABEL = "Reset calibration flash memory";
	private static final String ADVANCED_FEATURES_GROUP_LABEL = "Default settings";
	private static final String CAPABILITIES_GROUP_LABEL =  "Capabilities";
	private static final String SLOWEST_CHANNEL_SELECTOR_TOOLTIP = "Push to set this channel as channel 1";
	/**
	 * Ranging combo items in index order 0, 1, 2; RangingSelectListener and updateTable depend on
	 * this order.
	 */
	private static final String RANGING_SELECTION_NON_SWITCHING = "Non switching";
	private static final String RANGING_SELECTION_FULL_AUTO = "Full autoranging";
	private static final String RANGING_SELECTION_FIXED = "Fixed gain";

	private static final String RS485 = "RS-485";

	/*
	 * Colours
	 */
	private final Color RED = Display.getDefault().getSystemColor(SWT.COLOR_RED);
	private final Color WHITE = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
	private final Color YELLOW = Display.getDefault().getSystemColor(SWT.COLOR_YELLOW);

	/*
	 * Constants
	 */
	private static final String DEFAULT_SERIAL = "999999";

	/*
	 * Private fields
	 */
	private Button  storeButton;
	private Button switchToNormalMode;
	private Button profilingFeatureButton;
	private Button averagingFeatureButton;
	private Button thresholdingFeatureButton;
	private Button hysteresisFeatureButton;
	private Button highRateSamplingFeatureButton;
	private Button wavesFeatureButton;
	private Button engUnitsFeatureButton;
	private Button extendedDataRangeFeatureButton;
	private Button modemFeatureButton;
	private Button puckFeatureButton;
	private Button multidrop485FeatureButton;
	private Button externalSerialFeatureButton;
	private Button externalPowerFeatureButton;
	private Button realTimeOutputBatteryVoltageStartCharacteristicsButton;
	private Button realTimeOutputSerialNumberStartCharacteristicsButton;
	private Button engUnitsStartCharacteristicsButton;
	private Button samplingLEDStartCharacteristicsButton;
	private Button autorunStartCharacteristicsButton;
	private Button profilingStartCharacteristicsButton;
	private Button inhibitDataStorageStartCharacteristicsButton;
	private Button rs485Button;
	private Button resetCalibrationButton;
	private Composite main;
	private Composite loggerComp;
	private Composite tableComp;
	private Composite buttonComp;
	private Group settingsComp;
	private Group featureGroup;
	private Group defaultsGroup;
	private Group modemGroup;
	private Combo loggerDropDown;
	private Combo baudRateDropDown;
	private Combo activeLevelCombo;
	private Label details;
	private Label latencyLabel;
	private Label conversionLabel;
	private Label aquisitionLabel;
	private Label memoryTypeLabel;
	private Label firmwareLabel;
	private Label serialNumberLabel;
	private Label loggerLabel;
	private Label frontporchLabel;
	private Label backporchLabel;
	private Label activeLevelLabel;
	private Label baudRateLabel;
	private Text latencyTextBox;
	private Text conversionTextBox;
	private Label aquisitionTextBox;
	private Label memoryTypeTextBox;
	private Text firmwareTextBox;
	private Text serialNumberTextBox;
	private Text frontporchTextBox;
	private Text backporchTextBox;
	private final StoreListener storeListener = new StoreListener();
	private final LoggerModelDropDownListener loggerModelDropDownListener = new LoggerModelDropDownListener();
	private final ModemButtonListener modemButtonListener = new ModemButtonListener();
	private final EngUnitsButtonListener engUnitsButtonListener = new EngUnitsButtonListener();
	private final ExternalSerialFeatureButtonListener externalSerialFeatureButtonListener = new ExternalSerialFeatureButtonListener();
	private final ExternalPowerFeatureButtonListener externalPowerFeatureButtonListener = new ExternalPowerFeatureButtonListener();
	private final ProfilingFeatureButtonListener profilingFeatureButtonListener = new ProfilingFeatureButtonListener();
	private final ChannelSelectListener channelSelectListener = new ChannelSelectListener();
	private final InstrumentFactoryPageTextBoxListener instrumentFactoryPageTextBoxListener;
	private final RangingSelectListener rangingSelectListener = new RangingSelectListener();
	private final SlowestChannelTableListener slowestChannelTableListener = new SlowestChannelTableListener();
	private final GeneralDirtyChecker generalDirtyChecker = new GeneralDirtyChecker();
	private final SelectionAdapter rs485Listener = new RS485Listener();
	private FrontEndCommsInterrogation frontEndCommsInterrogation;
	private FactoryWriteThread factoryWriteThread;
	private SwitchToNormalModeThread switchToNormalModeThread;
	/**
	 * channels holds one key string per channel position; parChannels, addresses, rangingType and
	 * sensorType use the same index and must be reordered together.
	 */
	private String[] channels;
	private VoltageChannels[] parChannels;
	private Integer[] addresses;
	private Integer latency;
	private Integer readingTime;
	private Boolean modemEnabled;
	private Integer modemFrontPorch;
	private Integer modemBackPorch;
	private Integer modemActiveLevel;
	/**
	 * The modem inactive DTR level is always written as 0.
	 */
	private final Integer modemInactiveLevel=0; 

	private Integer defaultBaud;
	private Boolean resetCalibrationMemory;
	private String serialID;
	private String model;
	/**
	 * didChannelsMove and channelChangeMapByType are set by the store listener and read by the
	 * write thread when reordering calibrations.
	 */
	private Boolean didChannelsMove = false;
	private Integer [] channelChangeMapByType;
	/**
	 * When true, setLatencyAndReadingTimeWidgets leaves the latency and conversion boxes alone and
	 * keeps channel 1 in place; it lowers the flag itself.
	 */
	private Boolean previousSetup = false;
	/**
	 * False until the first retreiveLoggerFeatures call in createConfigurationDisplay, so only
	 * that first call shows a configured logger's own capabilities; later model changes load the
	 * model defaults.
	 */
	private Boolean loadGenericCapabilites = false;


	private final ClientFactoryModel factoryInstrument;

	private FactoryDescription description;

	private Table table;
	private TableViewer tableViewer; 
	/**
	 * Starts with 24 rows and is replaced by one row per channel once channels are known.
	 */
	private Object[][] tableData = new Object[24][5];
	private TableEditor [][] editors;
	/**
	 * One row per channel with three widgets: the address button, the channel-name combo or label,
	 * and the ranging combo; editors holds the TableEditor for each.
	 */
	private Widget [][] channelSelectionWidgets;

	/**
	 * Per-channel switching mode and sensor type as enum ordinals, filled by
	 * matchFoundCardsToExistingChannels.
	 */
	private Integer [] rangingType;
	private Integer [] sensorType;
	/**
	 * The channel keys stored on the instrument before this session, compared with channels in the
	 * store listener to detect moved channels.
	 */
	private Object [] channelsFromInstrument;
	private Integer [] channelAddresses;
	private String longestLatencyChannel;
	/**
	 * Minimum latency and conversion times from the current channels, set by
	 * setLatencyAndReadingTimeWidgets and used as warning thresholds by the text-box checks.
	 */
	private Integer longestLatency = 120;
	private String longestConversionTimeChannel;
	private Integer longestConversionTime = 200;
	private Boolean isVirginLogger = false;
	/**
	 * Set in createMainTabContent before the rest of the page is built, and decides the model
	 * list, the channel table and the interrogation thread.
	 */
	private Boolean supportsFronEndComms = false;
	private String picAddress = null;
	private TabFolder folder;
	private Boolean isWindows = true;


	/*
	 * Status field
	 */
	private InstrumentFactorySalesforceTab salesforceTab;
	private SalesforceThread salesforceThread;
	Boolean inErrorState = false;
	Boolean inWarningState = false;
	String errorMessage;
	String warningMessage;

	/**
	 * Create the form page
	 * @param editor
	 * @param id
	 * @param title
	 * @param _factoryInstrument
	 */
	public InstrumentFactoryPage(FormEditor editor, String id, String title,  ClientFactoryModel _factoryInstrument) {
		super(editor, id, title);
		factoryInstrument = _factoryInstrument;
		instrumentFactoryPageTextBoxListener = new InstrumentFactoryPageTextBoxListener(this, factoryInstrument);
		// On non-Windows systems the tabs are later built with SWT.NO_BACKGROUND instead of
		// SWT.NONE.
		isWindows = System.getProperty("os.name").contains("Windows");
	}

	/**
	 * Each check can only raise the error or warning flag and replace its message;
	 * updateStoreButton clears the flags first, and since the checks run in turn, the last failing
	 * box's message is the one shown.
	 */
	private void checkConversionTextBoxState(){
		if(conversionTextBox.getText().equals("")){
			conversionTextBox.setBackground(RED);
			conversionTextBox.setToolTipText("ERROR: Conversion time must be an integer value");
			setErrorMessage("ERROR: Converstion time must be an integer value");
			setIsInErrorState(true);
		}else if(Integer.parseInt(conversionTextBox.getText()) == 0){
			conversionTextBox.setBackground(YELLOW);
			conversionTextBox.setToolTipText("WARNING: Conversion time should not be 0");
			setWarningMessage("WARNING: Conversion time should not be 0");
			setIsInWarningState(true);
		}else if (Integer.parseInt(conversionTextBox.getText()) < longestConversionTime){
			conversionTextBox.setBackground(YELLOW);
			if(supportsFronEndComms){
				conversionTextBox.setToolTipText("WARNING: Conversion time is less than " + longestConversionTime + " from " + longestConversionTimeChannel + " channel");
				setWarningMessage("WARNING: Conversion time is less than " + longestConversionTime + " from " + longestConversionTimeChannel + " channel");
			}else{
				conversionTextBox.setToolTipText("WARNING: Conversion time is less than " + longestConversionTime);
				setWarningMessage("WARNING: Conversion time is less than " + longestConversionTime);
			}
			setIsInWarningState(true);
		}else{
			conversionTextBox.setBackground(WHITE);
			conversionTextBox.setToolTipText("");
		}
	}

	private void checkLatencyTextBoxState(){
		if(latencyTextBox.getText().equals("")){
			latencyTextBox.setBackground(RED);
			latencyTextBox.setToolTipText("ERROR: Latency must be an integer value");
			setErrorMessage("ERROR: Latency must be an integer value");
			setIsInErrorState(true);
		}else if(Integer.parseInt(latencyTextBox.getText()) == 0){
			latencyTextBox.setBackground(YELLOW);
			latencyTextBox.setToolTipText("WARNING: Latency should not be 0");
			setWarningMessage("WARNING: Latency should not be 0");
			setIsInWarningState(true);
		}else if (Integer.parseInt(latencyTextBox.getText()) < longestLatency){
			latencyTextBox.setBackground(YELLOW);
			if(supportsFronEndComms){
				latencyTextBox.setToolTipText("WARNING: Latency is less than " + longestLatency + " from " + longestLatencyChannel + " channel");
				setWarningMessage("WARNING: Latency is less than " + longestLatency + " from " + longestLatencyChannel + " channel");
			}else{
				latencyTextBox.setToolTipText("WARNING: Latency is less than " + longestLatency);
				setWarningMessage("WARNING: Latency is less than " + longestLatency);
			}
			setIsInWarningState(true);
		}else{
			latencyTextBox.setBackground(WHITE);
			latencyTextBox.setToolTipText("");
		}
	}

	/**
	 * Back and front porch only distinguish empty (error) and zero (warning); any other whole
	 * number is accepted.
	 */
	private void checkModemBackPorchTextBoxState(){
		if(backporchTextBox.getText().equals("")){
			backporchTextBox.setBackground(RED);
			backporchTextBox.setToolTipText("ERROR: Modem back porch must be an integer value");
			setErrorMessage("ERROR: Modem back porch must be an integer value");
			setIsInErrorState(true);
		}else if(Integer.parseInt(backporchTextBox.getText()) == 0){
			backporchTextBox.setBackground(YELLOW);
			backporchTextBox.setToolTipText("WARNING: Modem back porch should not be 0");
			setWarningMessage("WARNING: Modem back porch should not be 0");
			setIsInWarningState(true);
		}else{
			backporchTextBox.setBackground(WHITE);
			backporchTextBox.setToolTipText("");
		}
	}

	private void checkModemFrontPorchTextBoxState(){
		if(frontporchTextBox.getText().equals("")){
			frontporchTextBox.setBackground(RED);
			frontporchTextBox.setToolTipText("ERROR: Modem front porch must be an integer value");
			setErrorMessage("ERROR: Modem front porch must be an integer value");
			setIsInErrorState(true);
		}else if(Integer.parseInt(frontporchTextBox.getText()) == 0){
			frontporchTextBox.setBackground(YELLOW);
			frontporchTextBox.setToolTipText("WARNING: Modem front porch should not be 0");
			setWarningMessage("WARNING: Modem front porch should not be 0");
			setIsInWarningState(true);
		}else{
			frontporchTextBox.setBackground(WHITE);
			frontporchTextBox.setToolTipText("");
		}
	}

	/**
	 * A serial of 0 only warns; the store listener later pads it to "000000".
	 */
	private void checkSerialTextBoxState(){
		if(serialNumberTextBox.getText().equals("")){
			serialNumberTextBox.setBackground(RED);
			serialNumberTextBox.setToolTipText("ERROR: Serial number must be an integer value");
			setErrorMessage("ERROR: Serial number must be an integer value");
			setIsInErrorState(true);
		}else if(Integer.parseInt(serialNumberTextBox.getText()) == 0){
			serialNumberTextBox.setBackground(YELLOW);
			serialNumberTextBox.setToolTipText("WARNING: Serial number should not be 0");
			setWarningMessage("WARNING: Serial number should not be 0");
			setIsInWarningState(true);
		}else{
			serialNumberTextBox.setBackground(WHITE);
			serialNumberTextBox.setToolTipText("");
		}
	}

	/**
	 * Builds the default-settings group, meaning the start characteristics and baud rate. It must
	 * run after createConfigurationDisplay, because retrieveLoggerDefaults reads the capability
	 * buttons to decide which defaults are enabled.
	 */
	private void createAdvancedFeaturesDisplay(Composite parent){
		defaultsGroup = new Group(parent, SWT.NONE);
		GridLayout defaultsGroupGL = new GridLayout();
		defaultsGroupGL.numColumns  = 1;
		defaultsGroup.setLayout(defaultsGroupGL);
		GridData defaultsGroupGD = new GridData(SWT.FILL,SWT.FILL,false,false);
		defaultsGroup.setLayoutData(defaultsGroupGD);
		defaultsGroup.setText(ADVANCED_FEATURES_GROUP_LABEL);


		engUnitsStartCharacteristicsButton = new Button(defaultsGroup, SWT.CHECK);
		engUnitsStartCharacteristicsButton.setText(ENG_UNITS_CHECK_LABEL + ENG_UNITS_CHECK_DEFAULT_LABEL);
		engUnitsStartCharacteristicsButton.addSelectionListener(generalDirtyChecker);
		realTimeOutputBatteryVoltageStartCharacteristicsButton = new Button(defaultsGroup, SWT.CHECK);
		realTimeOutputBatteryVoltageStartCharacteristicsButton.setText(BATTERY_VOLTAGE_STREAMING_CHECK_LABEL);
		realTimeOutputBatteryVoltageStartCharacteristicsButton.addSelectionListener(generalDirtyChecker);
		realTimeOutputSerialNumberStartCharacteristicsButton = new Button(defaultsGroup, SWT.CHECK);
		realTimeOutputSerialNumberStartCharacteristicsButton.setText(SERIAL_NUM_STREAMING_CHECK_LABEL);
		realTimeOutputSerialNumberStartCharacteristicsButton.addSelectionListener(generalDirtyChecker);
		samplingLEDStartCharacteristicsButton = new Button(defaultsGroup, SWT.CHECK);
		samplingLEDStartCharacteristicsButton.setText(SAMPLING_LED_CHECK_LABEL);
		samplingLEDStartCharacteristicsButton.addSelectionListener(generalDirtyChecker);
		autorunStartCharacteristicsButton = new Button(defaultsGroup, SWT.CHECK);
		autorunStartCharacteristicsButton.setText(AUTORUN_CHECK_LABEL);
		autorunStartCharacteristicsButton.addSelectionListener(generalDirtyChecker);
		inhibitDataStorageStartCharacteristicsButton = new Button(defaultsGroup, SWT.CHECK);
		inhibitDataStorageStartCharacteristicsButton.setText(INHIBIT_DATA_STORAGE_CHECK_LABEL);
		inhibitDataStorageStartCharacteristicsButton.addSelectionListener(generalDirtyChecker);
		profilingStartCharacteristicsButton = new Button(defaultsGroup, SWT.CHECK);
		profilingStartCharacteristicsButton.setText(PROFILING_DEFAULT_CHECK_LABEL);
		profilingStartCharacteristicsButton.addSelectionListener(generalDirtyChecker);
		/*baud rates*/
		Composite baudComp= new Composite(defaultsGroup,SWT.NONE);
		GridLayout baudCompGL = new GridLayout();
		baudCompGL.numColumns = 2;
		baudComp.setLayout(baudCompGL);
		baudRateLabel= new Label(baudComp,SWT.NONE);
		baudRateLabel.setText(BAUD_RATE_LABEL);
		baudRateDropDown = new Combo(baudComp, SWT.DROP_DOWN | SWT.READ_ONLY);
		// Five fixed rates; a new logger gets the last item, 19200, and the store listener parses
		// the chosen text as the default baud.
		baudRateDropDown.setItems(new String[]{"1200", "2400", "4800", "9600", "19200"});
		baudRateDropDown.pack();
		// A configured logger selects the item equal to its stored rate; if the read fails or the
		// rate is not listed, nothing is selected and the store listener refuses to store until
		// one is chosen.
		if(!isVirginLogger){
			String connectionSpeed = null;
			try {
				connectionSpeed = factoryInstrument.getFactoryDefaultConnectionSpeed().toString();
			} catch (RBRInstrumentException e) {
				LOG.error(e.getMessage());
			}
			for(int i=0;i<baudRateDropDown.getItemCount();i++){
				if(baudRateDropDown.getItem(i).equals(connectionSpeed)){
					baudRateDropDown.select(i);
					break;
				}
			}
		}else{
			baudRateDropDown.select(baudRateDropDown.getItemCount()-1);
		}
		baudRateDropDown.addSelectionListener(generalDirtyChecker);

		// Runs after every default box exists so each box's enabled state and tick can be taken
		// from the instrument.
		retrieveLoggerDefaults();
	}

	/**
	 * Runs on the write thread after a successful write. It reads the written setup back from the
	 * model into a FactoryDescription, then posts a UI runnable that asks for a PDF path, creates
	 * the certificate and starts the Salesforce step. Any read failure is logged and leaves the
	 * page disabled.
	 */
	private void createCertificate(){

		try {
			description = new FactoryDescription();
			description.setOperator(RuntimeOptions.getOperator());
			description.setFirmwareVersion(factoryInstrument.getFirmwareVersion());
			description.setModel(factoryInstrument.getModel());
			description.setSerialNumber(factoryInstrument.getSerialID());
			description.setCPUType("MicroChip");
			/*capabilities*/
			description.setAveragingLevel(factoryInstrument.factoryGetAveragingLevel());
			description.setThresholdingLevel(factoryInstrument.factoryGetThresholdingLevel());
			description.setHasHysteresis(factoryInstrument.factoryHasHysteresis());
			description.setHasProfiling(factoryInstrument.has6HzProfiling());
			description.setHiRateSamplingSupported(factoryInstrument.hasHighRateSamplingFrequency());
			description.setWavesSupported(factoryInstrument.hasWaves());
			description.setHasRealtimeOutput(factoryInstrument.hasStreaming());
			description.setExternalPowerConnector(factoryInstrument.hasExternalPowerConnector());
			description.setHasBatteryReadout(factoryInstrument.hasBatteryVoltage());
			description.setHasUVComm(factoryInstrument.fatcoryHasUVComms());
			description.setStartCharLevel(factoryInstrument.factoryGetStartCharLevel());
			description.setOEMCommsEnabled(true);
			description.setEngUnitsLevel(factoryInstrument.factoryGetEngUnitsLevel());
			description.setEngUnitsEnabled(factoryInstrument.isEngineeringUnitsOutputEnabled());
			description.setHasFrontEndComms(supportsFronEndComms);
			description.setModemLevel(factoryInstrument.factoryGetModemCtrLevel());
			// Modem porch and level are re-read from the instrument only when the modem control
			// level is above 0; otherwise all four modem values are reported as 0.
			if(factoryInstrument.factoryGetModemCtrLevel() > 0){
				factoryInstrument.readModemConfigurationTable();
				description.setModemFrontPorch(factoryInstrument.getModemFrontPorch());
				description.setModemBackPorch(factoryInstrument.getModemBackPorch());
				description.setModemActiveLevel(factoryInstrument.getModemActiveLevel());
				description.setModemInactiveLevel(0);
			}else{
				description.setModemFrontPorch(0);
				description.setModemBackPorch(0);
				description.setModemActiveLevel(0);
				description.setModemInactiveLevel(0);
			}
			description.setMemoryTestSupported(factoryInstrument.factoryGHasTestingCapability());

			description.setMinWindowsVersion(factoryInstrument.getMinimumWinVersionRequired());
			description.setMemoryType(factoryInstrument.getMemoryType());
			description.setMemorySize(factoryInstrument.getMemoryCapacity());
			description.setDefaultBaud(factoryInstrument.getFactoryDefaultConnectionSpeed());
			description.setTempBaudRates(factoryInstrument.factoryGetMaxDownloadBaud());
			description.setRSCommLevel(factoryInstrument.factoryGetRSCommLevel());
			// Loggers without front-end comms never fill channels, so the first certificate loads
			// keys and addresses from the instrument and also records them as
			// channelsFromInstrument.
			if(channels == null){
				channelsFromInstrument = factoryInstrument.getInstrumentChannels();
				channels = new String[channelsFromInstrument.length];
				parChannels = new VoltageChannels[channels.length];
				for(int i=0;i<channelsFromInstrument.length;i++){
					channels[i]=(String) channelsFromInstrument[i];
					if(channels[i].equals(VoltageChannels.CHANNEL_PAR_LICOR.getKey())){
						parChannels[i] = VoltageChannels.CHANNEL_PAR_LICOR;
					}
				}
				addresses = factoryInstrument.getInstrumentChannelAddresses();
			}
			description.setChannels(channels);
			description.setChannelAddresses(addresses);
			description.setLatency(factoryInstrument.getInstrumentSampleLatency());
			description.setReadingTime(factoryInstrument.getInstrumentSampleConversionDelay());
			description.setMBARIPuckSupported(factoryInstrument.factoryHasPuck());
			description.setRuskinVersion(System.getProperty("Ruskin.fullversion"));
			description.setMultiDrop485(factoryInstrument.factoryHasMultiDrop());
			description.setIsRS485(factoryInstrument.isRS485());
			Object [] rangeDetails = null;
			if(supportsFronEndComms){
				ArrayList<Integer> rangeChannelIndex = new ArrayList<Integer>();
				for(int i=0;i<channels.length;i++){
					// A channel is listed in the range details when its stored switching-mode
					// value differs from the NON_SWITCHING ordinal.
					if(!factoryInstrument.getAutoRangingGainSwitchingMode(i).equals(AutoRangingInfo.SensorType.NON_SWITCHING.ordinal())){
						rangeChannelIndex.add(i);
					}
				}
				rangeDetails = new Object[rangeChannelIndex.size()];
				for(int i=0;i<rangeDetails.length;i++){
					Object [] channelDetails = new Object[4];
					// Each entry holds four items: the 1-based channel number, the VoltageChannels
					// name, the mode label, and a pair of raw gain and display range. Channel
					// index 0 is shown as channel 1.
					channelDetails[0] = rangeChannelIndex.get(i) + 1;
					String [] gains = null;
					find_name:
						for(VoltageChannels vchannel: VoltageChannels.values()){
							if(vchannel.getKey().equals(channels[rangeChannelIndex.get(i)])){
								channelDetails[1] = vchannel.getName();
								if(vchannel.getKey().equals(ChannelKeyEnum.TURNER_TURBIDITY.getKey())){
									gains = AutoRangingInfo.RangeGainInfo.TURNER_TURBIDITY_RANGES.getRangesForDisplay();
								}else if (vchannel.getKey().equals(ChannelKeyEnum.TURBIDITY.getKey())){
									gains = AutoRangingInfo.RangeGainInfo.SEAPOINT_TURBIDITY_RANGES.getRangesForDisplay();
								}else if (vchannel.getKey().equals(ChannelKeyEnum.FLUOROMETRY_UV.getKey())){
									gains = AutoRangingInfo.RangeGainInfo.SEAPOINT_FLUOROMETRY_UV_RANGES.getRangesForDisplay();
								}else if (vchannel.getKey().equals(ChannelKeyEnum.TURNER_CHLOROPHYLL_A.getKey())){
									gains = AutoRangingInfo.RangeGainInfo.TURNER_CHLOROPHYLL_RANGES.getRangesForDisplay();
								}else if (vchannel.getKey().equals(ChannelKeyEnum.TURNER_PHYCOCYANIN.getKey()) || vchannel.getKey().equals(ChannelKeyEnum.TURNER_PHYCOERYTHRIN.getKey())){
									gains = AutoRangingInfo.RangeGainInfo.TURNER_PHYCO_RANGES.getRangesForDisplay();
								}else if (vchannel.getKey().equals(ChannelKeyEnum.TURNER_CRUDE_OIL.getKey())){
									gains = AutoRangingInfo.RangeGainInfo.TURNER_CRUDE_OIL_RANGES.getRangesForDisplay();
								}else if (vchannel.getKey().equals(ChannelKeyEnum.TURNER_BTEX.getKey())){
									gains = AutoRangingInfo.RangeGainInfo.TURNER_BTEX_RANGES.getRangesForDisplay();
								}else if (vchannel.getKey().equals(ChannelKeyEnum.TURNER_CDOM.getKey())){
									gains = AutoRangingInfo.RangeGainInfo.TURNER_CDOM_RANGES.getRangesForDisplay();
								}else if (vchannel.getKey().equals(ChannelKeyEnum.TURNER_CYANOBACTERIA.getKey())){
									gains = AutoRangingInfo.RangeGainInfo.TURNER_CYANOBATERIA_RANGES.getRangesForDisplay();
								}else if (vchannel.getKey().equals(ChannelKeyEnum.TURNER_FLUOROESCEIN_DYE.getKey())){
									gains = AutoRangingInfo.RangeGainInfo.TURNER_FLUORESCEIN_RANGES.getRangesForDisplay();
								}else if (vchannel.getKey().equals(ChannelKeyEnum.TURNER_OPTICAL_BRIGHTENERS.getKey())){
									gains = AutoRangingInfo.RangeGainInfo.TURNER_OPTICAL_BRIGHTENERS_RANGES.getRangesForDisplay();
								}else if (vchannel.getKey().equals(ChannelKeyEnum.TURNER_REFINED_FUELS.getKey())){
									gains = AutoRangingInfo.RangeGainInfo.TURNER_REFINED_FUELS_RANGES.getRangesForDisplay();
								}else if (vchannel.getKey().equals(ChannelKeyEnum.TURNER_RHODAMINE_DYE.getKey())){
									gains = AutoRangingInfo.RangeGainInfo.TURNER_RHODAMINE_RANGES.getRangesForDisplay();
								}else if (vchannel.getKey().equals(ChannelKeyEnum.TURNER_GENERIC.getKey())){
									gains = AutoRangingInfo.RangeGainInfo.TURNER_GENERIC_RANGES.getRangesForDisplay();
								}else{
									gains = AutoRangingInfo.RangeGainInfo.SEAPOINT_FLUOROMETRY_GENERIC_RANGES.getRangesForDisplay();
								}
								break find_name;
							}
						}
					// Mode 1 is labelled as fixed gain and mode 3 as full auto-ranging; any other
					// mode leaves the label slot null.
					int mode = factoryInstrument.getAutoRangingGainSwitchingMode(rangeChannelIndex.get(i));
					switch(mode){
					case 1:
						channelDetails[2] = RANGING_SELECTION_FIXED;
						break;
					case 3:
						channelDetails[2] = "Full auto-ranging";
						break;
					default:
						//do nothing	
					}
					Object [] gainDetails = new Object[2];
					gainDetails[0] = factoryInstrument.getAutoRangingFixedGain(rangeChannelIndex.get(i));
					// The display range is chosen from the fixed gain. Three-entry lists are read
					// in reverse, so gain 4 gives index 2 and gain 6 gives index 0; longer lists
					// are read forward, so gain 4 gives index 0 and gain 5 gives index 1.
					if(gains.length == 3){
						gainDetails[1]=gains[2 - (factoryInstrument.getAutoRangingFixedGain(rangeChannelIndex.get(i)) - 4)];
					}else{
						gainDetails[1]=gains[factoryInstrument.getAutoRangingFixedGain(rangeChannelIndex.get(i)) - 4];
					}
					channelDetails[3]=gainDetails;
					rangeDetails[i] = channelDetails;
				}
			}else{
				rangeDetails = new Object[0];
			}
			description.setRangeChannelDetails(rangeDetails);

			/* Ask the user where to save the certificate, then update Salesforce */
			Display.getDefault().asyncExec(()->{
				// The suggested file name comes from the serial, and the dialog opens in the
				// user's home directory; a cancelled dialog skips the certificate but the
				// Salesforce step still runs.
				String suggestedName = FilenameUtils.getSuggestedFilename(this.description.getSerialNumber()) + ".pdf";
				String fullfilename = FileUtilities.getFileNameFromUser(RBRFileTypeID.PDF, suggestedName, System.getProperty("user.home"));
				if(fullfilename != null){
					FactoryCapabilitiesCertificate certificate = new FactoryCapabilitiesCertificate();
					Boolean createdCert = certificate.create(fullfilename,description);
					// The certificate path is stored for Salesforce only when the PDF was actually
					// created.
					if(createdCert){
						factoryInstrument.sfDescription.setCertificatePath(fullfilename);
					}
				}
				/* developer runs skip the Salesforce update */
				if(!RuntimeOptions.isDeveloper()){
					// Developer runs re-enable the page here, because the Salesforce thread that
					// would otherwise do it is never started.
					salesforceThread = new SalesforceThread();
					salesforceThread.start();
				}else{
					updateStoreButton();
					main.setEnabled(true);
				}
			});
		} catch (RBRInstrumentException e) {
			LOG.error(e.getMessage());
		}
	}

	/**
	 * Rebuilds the channel table from scratch: old editors and their widgets are disposed first,
	 * then the table, so no editor keeps pointing at a disposed row.
	 */
	private void createChannelDisplayTable(Composite parent){
		if(table != null){
			if(editors != null){
				for(int i=0; i<editors.length;i++){
					for(int j=0;j<editors[i].length;j++){
						if(editors[i][j] != null){
							channelSelectionWidgets[i][j].dispose();
							editors[i][j].setEditor(null);
							editors[i][j].dispose();
						}
					}
				}
			}
			table.dispose();
		}
		// With channels known, tableData is resized to one row per channel holding number, address
		// and key; before interrogation it keeps its initial 24 rows.
		if(channels != null){
			tableData = new Object[channels.length][5];
			for(int i=0;i < channels.length;i++){
				tableData[i][0] = i +1;
				tableData[i][1] = addresses[i];
				tableData[i][2] = channels[i];
			}
		}
		table = new Table(parent, SWT.HIDE_SELECTION|SWT.BORDER|SWT.V_SCROLL|SWT.H_SCROLL);
		GridData tableGData = new GridData(SWT.LEFT,SWT.CENTER, false, false);
		tableGData.heightHint = 135;
		table.setLayoutData(tableGData);

		// Forces every row to 22 pixels, which leaves room for the buttons and combos placed in
		// the cells.
		table.addListener(SWT.MeasureItem, (SafeSwtEventListener) event -> {
			event.height = 22;
		});
		tableViewer = new TableViewer(table);
		FactoryChannelTableContentProvider factoryChannelTableContentProvider = new FactoryChannelTableContentProvider();
		tableViewer.setContentProvider(factoryChannelTableContentProvider);
		tableViewer.setLabelProvider(factoryChannelTableContentProvider);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		TableColumn column0 = new TableColumn(table, SWT.CENTER);
		column0.setText("#");
		column0.setWidth(30);
		TableColumn column1 = new TableColumn(table, SWT.CENTER);
		column1.setText("Address");
		column1.setWidth(60);
		TableColumn column2 = new TableColumn(table, SWT.CENTER);
		column2.setText("Key");
		column2.setWidth(40);
		TableColumn column3 = new TableColumn(table, SWT.CENTER);
		column3.setText("Channel name");
		column3.setWidth(250);
		TableColumn column4 = new TableColumn(table, SWT.CENTER);
		column4.setText("Ranging");
		column4.setWidth(170);

		tableViewer.setInput(tableData);
		// An extra empty item is appended after the viewer rows; the interrogation thread writes
		// its progress into column 3 of item 0.
		new TableItem(table, SWT.NONE);
		table.layout();
		main.layout();
		tableComp.layout();
	}

	/**
	 * Builds the capabilities group. It must run after createLoggerDetailsDisplay, because the
	 * last step reads the selected model from loggerDropDown, and before
	 * createAdvancedFeaturesDisplay, whose defaults depend on these boxes.
	 */
	private void createConfigurationDisplay(Composite parent){
		featureGroup  = new Group(parent, SWT.NONE);
		GridLayout featureCompGL = new GridLayout();
		featureCompGL.numColumns  = 2; 
		featureGroup.setLayout(featureCompGL);
		GridData featureCompGD = new GridData(SWT.FILL,SWT.FILL,false,false);
		featureGroup.setLayoutData(featureCompGD);
		featureGroup.setText(CAPABILITIES_GROUP_LABEL);
		averagingFeatureButton = new Button(featureGroup,SWT.CHECK);
		averagingFeatureButton.setText(AVERAGING_CHECK_LABEL);
		averagingFeatureButton.addSelectionListener(generalDirtyChecker);

		extendedDataRangeFeatureButton = new Button(featureGroup,SWT.CHECK);
		extendedDataRangeFeatureButton.setText(EXTENDED_DATA_CHECK_LABEL);
		extendedDataRangeFeatureButton.addSelectionListener(generalDirtyChecker);

		thresholdingFeatureButton = new Button(featureGroup,SWT.CHECK);
		thresholdingFeatureButton.setText(THRESHOLDING_CHECK_LABEL);
		thresholdingFeatureButton.addSelectionListener(generalDirtyChecker);

		puckFeatureButton = new Button(featureGroup,SWT.CHECK);
		puckFeatureButton.setText(PUCK_CHECK_LABEL);
		puckFeatureButton.addSelectionListener(generalDirtyChecker);

		hysteresisFeatureButton = new Button(featureGroup,SWT.CHECK);
		hysteresisFeatureButton.setText(HYSTERESIS_CHECK_LABEL);
		hysteresisFeatureButton.addSelectionListener(generalDirtyChecker);

		modemFeatureButton = new Button(featureGroup,SWT.CHECK);
		modemFeatureButton.setText(MODEM_CHECK_LABEL);
		modemFeatureButton.addSelectionListener(modemButtonListener);
		
		profilingFeatureButton = new Button(featureGroup,SWT.CHECK);
		profilingFeatureButton.setText(PROFILING_CHECK_LABEL);
		profilingFeatureButton.addSelectionListener(profilingFeatureButtonListener);

		// The modem group spans five rows of the two-column capabilities grid; its text boxes
		// start at 200 and 50 and the active level combo at 1.
		modemGroup = new Group(featureGroup,SWT.NONE);
		GridLayout modemGroupGL = new GridLayout();
		modemGroupGL.numColumns  = 2; 
		modemGroup.setLayout(modemGroupGL);
		GridData modemGroupGD = new GridData(SWT.FILL,SWT.FILL,false,false, 1, 5);
		modemGroup.setLayoutData(modemGroupGD);
		frontporchLabel = new Label(modemGroup,SWT.NONE);
		frontporchLabel.setText(FRONTPORCH_LABEL);
		frontporchTextBox = new Text(modemGroup, SWT.BORDER);
		GridData frontporchTextBoxGD = new GridData();
		frontporchTextBoxGD.widthHint = 30;
		frontporchTextBox.setLayoutData(frontporchTextBoxGD);
		frontporchTextBox.setText("200");
		frontporchTextBox.addModifyListener(instrumentFactoryPageTextBoxListener);
		frontporchTextBox.addVerifyListener(instrumentFactoryPageTextBoxListener);
		backporchLabel = new Label(modemGroup,SWT.NONE);
		backporchLabel.setText(BACKPORCH_LABEL);
		backporchTextBox = new Text(modemGroup, SWT.BORDER);
		GridData backporchTextBoxGD = new GridData();
		backporchTextBoxGD.widthHint = 30;
		backporchTextBox.setLayoutData(backporchTextBoxGD);
		backporchTextBox.setText("50");
		backporchTextBox.addModifyListener(instrumentFactoryPageTextBoxListener);
		backporchTextBox.addVerifyListener(instrumentFactoryPageTextBoxListener);
		activeLevelLabel = new Label(modemGroup,SWT.NONE);
		activeLevelLabel.setText(ACTIVELEVEL_LABEL);
		activeLevelCombo = new Combo(modemGroup, SWT.BORDER | SWT.READ_ONLY);
		activeLevelCombo.add("0");
		activeLevelCombo.add("1");
		activeLevelCombo.select(1);
		activeLevelCombo.addSelectionListener(generalDirtyChecker);

		highRateSamplingFeatureButton = new Button(featureGroup,SWT.CHECK);
		highRateSamplingFeatureButton.setText(HIGHRATE_SAMPLING_CHECK_LABEL);
		highRateSamplingFeatureButton.addSelectionListener(generalDirtyChecker);

		wavesFeatureButton = new Button(featureGroup,SWT.CHECK);
		wavesFeatureButton.setText(WAVES_CHECK_LABEL);
		wavesFeatureButton.addSelectionListener(generalDirtyChecker);

		engUnitsFeatureButton = new Button(featureGroup,SWT.CHECK);
		engUnitsFeatureButton.setText(ENG_UNITS_CHECK_LABEL + ENG_UNITS_CHECK_CAPABILITY_LABEL);
		engUnitsFeatureButton.addSelectionListener(engUnitsButtonListener);

		// Every modem sub-control starts disabled, because the modem box is not yet ticked at this
		// point.
		modemGroup.setEnabled(modemFeatureButton.getSelection());
		frontporchLabel.setEnabled(modemFeatureButton.getSelection());
		frontporchTextBox.setEnabled(modemFeatureButton.getSelection());
		backporchLabel.setEnabled(modemFeatureButton.getSelection());
		backporchTextBox.setEnabled(modemFeatureButton.getSelection());
		activeLevelLabel.setEnabled(modemFeatureButton.getSelection());
		activeLevelCombo.setEnabled(modemFeatureButton.getSelection());

		externalSerialFeatureButton = new Button(featureGroup,SWT.CHECK);
		externalSerialFeatureButton.setText(EXTERNAL_SERIAL_CHECK_LABEL);
		externalSerialFeatureButton.addSelectionListener(externalSerialFeatureButtonListener);
		externalPowerFeatureButton = new Button(featureGroup,SWT.CHECK);
		externalPowerFeatureButton.setText(EXTERNAL_POWER_CHECK_LABEL);
		externalPowerFeatureButton.addSelectionListener(externalPowerFeatureButtonListener);
		multidrop485FeatureButton = new Button(featureGroup,SWT.CHECK);
		multidrop485FeatureButton.setText(MULTIDROP485_CHECK_LABEL);
		multidrop485FeatureButton.addSelectionListener(generalDirtyChecker);
		
		rs485Button = new Button(featureGroup,SWT.CHECK);
		rs485Button.setText(RS485);
		rs485Button.addSelectionListener(rs485Listener);

		// A capability box is enabled only when the instrument reports that capability; extended
		// data range is always enabled. On a read failure the remaining boxes keep their default
		// enabled state.
		try {
			averagingFeatureButton.setEnabled(factoryInstrument.factoryIsCapableAveraging());
			profilingFeatureButton.setEnabled(factoryInstrument.factoryIsCapableProfiling());
			thresholdingFeatureButton.setEnabled(factoryInstrument.factoryIsCapableThresholding());
			hysteresisFeatureButton.setEnabled(factoryInstrument.factoryIsCapableHysteresis());
			highRateSamplingFeatureButton.setEnabled(factoryInstrument.factoryIsCapableHFsampling());
			wavesFeatureButton.setEnabled(factoryInstrument.factoryIsCapableWaves());
			engUnitsFeatureButton.setEnabled(factoryInstrument.factoryIsCapableEngUnits());
			extendedDataRangeFeatureButton.setEnabled(true);
			modemFeatureButton.setEnabled(factoryInstrument.factoryIsCapableModemCtr());
			puckFeatureButton.setEnabled(factoryInstrument.factoryIsCapablePuck());
			multidrop485FeatureButton.setEnabled(factoryInstrument.factoryIsCapableMultiDropRS485());
			externalSerialFeatureButton.setEnabled(factoryInstrument.factoryIsCapableRealtime());
			externalPowerFeatureButton.setEnabled(factoryInstrument.factoryIsCapableExtPower());
		} catch (RBRInstrumentException e) {
			LOG.error(e.getMessage());
		}
		// The first call sees loadGenericCapabilites false, so a configured logger shows its own
		// capabilities; raising the flag afterwards makes later model changes load model defaults
		// instead.
		retreiveLoggerFeatures(loggerDropDown.getItem(loggerDropDown.getSelectionIndex()));
		loadGenericCapabilites = true;
	}

	/**
	 * Builds the page once: decides whether the logger is new from its serial, builds both tabs,
	 * and starts interrogation only after createTabs has set supportsFronEndComms.
	 */
	@Override
	protected void createFormContent(IManagedForm managedForm) {
		ScrolledForm form = managedForm.getForm();
		FormToolkit formToolkit = managedForm.getToolkit();
		form.getBody().setLayout(new GridLayout());
		GridData mainGD = new GridData(SWT.FILL,SWT.FILL,true,true);
		form.getBody().setLayoutData(mainGD);
		main = formToolkit.createComposite(form.getBody(), SWT.NONE);
		main.setLayoutData(mainGD);
		GridLayout mainGL = new GridLayout();
		mainGL.numColumns  = 1;
		main.setLayout(mainGL);
		// The page starts clean, so the store button stays off until a listener marks the model
		// dirty.
		factoryInstrument.setDirty(false);
		// A serial equal to "999999" marks a new logger, which gets model defaults instead of
		// values read from the instrument.
		if(factoryInstrument.getSerialID().equals(DEFAULT_SERIAL)){
			isVirginLogger = true;
		}else{
			isVirginLogger = false;
		}
		folder = new TabFolder(main, SWT.NONE);
		GridData folderGD = new GridData(SWT.FILL,SWT.FILL,true,false);
		folder.setBackground(null);
		folder.setLayoutData(folderGD);
		createTabs(isWindows ? SWT.NONE : SWT.NO_BACKGROUND);
		folder.pack();
		folder.setSelection(0);//set to first tab
		if(supportsFronEndComms){
			frontEndCommsInterrogation = new FrontEndCommsInterrogation();
			frontEndCommsInterrogation.start();
		}
	}

	/**
	 * Builds the model-details group: model drop-down, serial, firmware, latency, conversion and
	 * acquisition times, and memory type. It fills the latency and readingTime fields for the
	 * timing boxes.
	 */
	private void createLoggerDetailsDisplay(Composite parent){
		settingsComp = new Group(parent,SWT.NONE);
		GridLayout settingsCompGL =  new GridLayout();
		settingsCompGL.numColumns = 2;
		settingsComp.setLayout(settingsCompGL);
		GridData settingsCompGD = new GridData(SWT.FILL,SWT.FILL,false,false);
		settingsComp.setLayoutData(settingsCompGD);

		settingsComp.setText(SETTINGS_GROUP_HEADING_LABEL);
		loggerLabel = new Label(settingsComp,SWT.NONE);
		loggerLabel.setText("Logger Type:");
		loggerDropDown = new Combo(settingsComp, SWT.READ_ONLY);
		loggerDropDown.addSelectionListener(loggerModelDropDownListener);

		// Front-end loggers are offered only models flagged as XR series, and other loggers only
		// the remaining models.
		if(supportsFronEndComms){
			for(LoggerModels model : LoggerModels.values()){
				if(model.isXRSeries()){
					loggerDropDown.add(model.getName());
				}
			}
		}else{
			for(LoggerModels model : LoggerModels.values()){
				if(!model.isXRSeries()){
					loggerDropDown.add(model.getName());
				}
			}
		}
		// Keeps the UI responsive while Salesforce information is still loading: events are
		// dispatched, and the thread sleeps 1 ms whenever none are waiting. The saved model may
		// only be known after this loading ends.
		while(factoryInstrument.isObtainingSFInfo){
			if (!parent.getDisplay().readAndDispatch()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					LOG.info(e.getMessage());
				}
			}
		}
		// For a configured logger every item equal to its stored model is selected, so with
		// duplicates the last one stays selected; a new logger starts on the first model.
		if(!isVirginLogger){
			for(int i=0;i<loggerDropDown.getItemCount();i++){
				if(loggerDropDown.getItem(i).equals(factoryInstrument.getModel())){
					loggerDropDown.select(i);
				}
			}
		}else{
			//default to first option
			loggerDropDown.select(0);
		}
		serialNumberLabel = new Label(settingsComp,SWT.NONE);
		serialNumberLabel.setText("Serial:");
		serialNumberTextBox = new Text(settingsComp, SWT.BORDER);
		GridData serialNumberTextBoxGD = new GridData();
		serialNumberTextBoxGD.widthHint = 50;
		serialNumberTextBox.setLayoutData(serialNumberTextBoxGD);
		serialNumberTextBox.setEnabled(true);
		serialNumberTextBox.setText(factoryInstrument.getSerialID());
		serialNumberTextBox.addModifyListener(instrumentFactoryPageTextBoxListener);
		serialNumberTextBox.addVerifyListener(instrumentFactoryPageTextBoxListener);
		firmwareLabel = new Label(settingsComp,SWT.NONE);
		firmwareLabel.setText("Firmware:");
		firmwareTextBox = new Text(settingsComp, SWT.BORDER | SWT.READ_ONLY);
		firmwareTextBox.setText(factoryInstrument.getFirmwareString());

		/*latency*/
		latencyLabel = new Label(settingsComp,SWT.NONE);
		latencyLabel.setText(LATENCY_LABEL);

		latencyTextBox = new Text(settingsComp, SWT.BORDER);
		GridData latencyTextBoxGD = new GridData();
		latencyTextBoxGD.widthHint = 50;
		latencyTextBox.setLayoutData(latencyTextBoxGD);
		latencyTextBox.setEnabled(true);

		/* conversion time*/
		conversionLabel = new Label(settingsComp,SWT.NONE);
		conversionLabel.setText(CONVERSION_LABEL);

		conversionTextBox = new Text(settingsComp, SWT.BORDER);
		GridData conversionTextBoxGD = new GridData();
		conversionTextBoxGD.widthHint = 50;
		conversionTextBox.setLayoutData(conversionTextBoxGD);
		conversionTextBox.setEnabled(true);

		/* acquisition time*/
		aquisitionLabel = new Label(settingsComp,SWT.NONE);
		aquisitionLabel.setText(AQUISITION_LABEL);

		aquisitionTextBox = new Label(settingsComp, SWT.NONE);
		GridData aquisitionTextBoxGD = new GridData();
		aquisitionTextBoxGD.widthHint = 50;
		aquisitionTextBox.setLayoutData(aquisitionTextBoxGD);
		aquisitionTextBox.setEnabled(true);


		memoryTypeLabel = new Label(settingsComp,SWT.SHADOW_OUT );
		memoryTypeLabel.setText(MEMORY_LABEL);
		String memoryType;
		try {
			memoryType = factoryInstrument.getMemoryType();
			if(memoryType != null){
				// Reorders the two space-separated parts of the memory type; for example "A B" is
				// shown as "(A) B". A null type shows a single space.
				String [] memoryTypeArray= memoryType.split(" ");
				memoryType = "(" + memoryTypeArray[0] + ") " +  memoryTypeArray[1];
			}else{
				memoryType = " ";
			}

			memoryTypeTextBox = new Label(settingsComp, SWT.NONE);

			memoryTypeTextBox.setText(memoryType);
			GridData memoryTypeTextBoxGD = new GridData();
			memoryTypeTextBox.setLayoutData(memoryTypeTextBoxGD);
			memoryTypeTextBox.setEnabled(true);
			
			/*set up logger configuration*/
			if(!isVirginLogger){
				// A configured logger shows its stored latency and conversion delay; a new logger
				// starts at 120 and 200 ms, or 300 and 200 ms with front-end comms.
				latency = factoryInstrument.getInstrumentSampleLatency();
				readingTime =  factoryInstrument.getInstrumentSampleConversionDelay();
			}else {
				if(!supportsFronEndComms){
					latency = 120;
					readingTime = 200;
				}else{
					latency = 300;
					readingTime = 200;
				}
			}
			latencyTextBox.setText(latency.toString());
			conversionTextBox.setText(readingTime.toString());
			aquisitionTextBox.setText(readingTime.toString());
			// The text-box listener is attached only after the initial text is set, so that text
			// does not reach it.
			latencyTextBox.addModifyListener(instrumentFactoryPageTextBoxListener);
			latencyTextBox.addVerifyListener(instrumentFactoryPageTextBoxListener);
			conversionTextBox.addModifyListener(instrumentFactoryPageTextBoxListener);
			conversionTextBox.addVerifyListener(instrumentFactoryPageTextBoxListener);
		} catch (RBRInstrumentException e) {
			LOG.error(e.getMessage());
		}
	}

	/**
	 * Builds the Logger tab. supportsFronEndComms is read first because the details, capability
	 * and table sections all depend on it; a failed read leaves it false.
	 */
	private void createMainTabContent(Composite parent) {

		loggerComp = new Composite(parent, SWT.NONE);
		GridLayout loggerGL = new GridLayout();
		loggerGL.numColumns = 4;
		loggerGL.makeColumnsEqualWidth = false;
		loggerComp.setLayout(loggerGL);
		GridData loggerGD = new GridData(SWT.FILL,SWT.FILL,true,true);
		loggerComp.setLayoutData(loggerGD);
		try {
			supportsFronEndComms = factoryInstrument.factoryIsCapableFrontEndComms();
		} catch (RBRInstrumentException ex) {
			LOG.error(ex.getMessage());
		}
		createLoggerDetailsDisplay(loggerComp);
		createConfigurationDisplay(loggerComp);

		createAdvancedFeaturesDisplay(loggerComp);

		// Only front-end loggers get the channel table, which starts with placeholder rows until
		// interrogation completes.
		if(supportsFronEndComms){

			tableComp = new Composite(loggerComp,SWT.NONE);		
			GridLayout tableCompGL = new GridLayout();
			tableCompGL.numColumns=1;
			tableCompGL.makeColumnsEqualWidth=false;
			tableComp.setLayout(tableCompGL);
			GridData tableCompGD = new GridData(SWT.FILL,SWT.FILL,false,false,4,1);
			tableComp.setLayoutData(tableCompGD);
			createChannelDisplayTable(tableComp);
		}

		buttonComp = new Composite(loggerComp,SWT.NONE);
		GridLayout buttonCompGL = new GridLayout();
		buttonCompGL.numColumns = 4;
		buttonCompGL.makeColumnsEqualWidth=false;		
		buttonComp.setLayout(buttonCompGL);
		GridData buttonCompGD = new GridData(SWT.FILL,SWT.FILL,false,false,4,1);
		buttonComp.setLayoutData(buttonCompGD);

		details = new Label(buttonComp, SWT.BORDER);
		GridData detailsGD = new GridData(SWT.FILL,SWT.CENTER,true,false,4,1);
		detailsGD.widthHint=400;
		details.setLayoutData(detailsGD);
		details.setText("                                      ");

		storeButton = new Button(buttonComp,SWT.PUSH);
		GridData storeButtonGD= new GridData();
		storeButtonGD.horizontalAlignment=SWT.LEFT;
		storeButton.setLayoutData(storeButtonGD);
		storeButton.setText("Save to logger");
		storeButton.addSelectionListener(storeListener);
		storeButton.setEnabled(true);
		resetCalibrationButton = new Button(buttonComp,SWT.CHECK);
		resetCalibrationButton.setText(RESET_CALIBRATION_LABEL);
		switchToNormalMode = new Button(buttonComp, SWT.PUSH);
		switchToNormalMode.setText("Switch to normal mode");
		// Both buttons are disabled at once so the operator cannot store during the switch. For
		// front-end loggers interrogation is stopped both in this page's thread and on the model,
		// and the switch waits for the blanking period on a separate thread; other loggers switch
		// directly on the UI thread.
		switchToNormalMode.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				LOG.info("Manual disconnect button pressed.");
				switchToNormalMode.setEnabled(false);
				storeButton.setEnabled(false);
				try {
					if(factoryInstrument.factoryIsCapableFrontEndComms()){
						if (frontEndCommsInterrogation != null && frontEndCommsInterrogation.isAlive()){
							frontEndCommsInterrogation.stopInterrogating();
							frontEndCommsInterrogation = null;
						}
						factoryInstrument.factoryStopInterrogationOfFrontEndCards();
						switchToNormalModeThread = new SwitchToNormalModeThread();
						switchToNormalModeThread.start();
					}else{
						factoryInstrument.switchToNormalMode();
					}
				} catch (RBRInstrumentException e2) {
					LOG.error(e2.getMessage());
				}
			}
		});
	}

	/**
	 * The Logger tab is built first and packed; the Salesforce tab is built after it on the same
	 * folder and style.
	 */
	protected void createTabs(int style) {
		TabItem mainTab = new TabItem(folder,style);
		mainTab.setText("Logger");

		Composite tabComp = new Composite(folder, style);
		GridData tabCompGD = new GridData(SWT.FILL,SWT.FILL,false,false);
		GridLayout tabCompGL =  new GridLayout();
		tabCompGL.marginHeight = 0;
		tabCompGL.marginTop = 5;
		tabCompGL.verticalSpacing = 0;
		tabCompGL.numColumns = 1;
		tabComp.setLayoutData(tabCompGD);
		tabComp.setLayout(tabCompGL);
		mainTab.setControl(tabComp);
		createMainTabContent(tabComp);
		tabComp.pack();
		
		salesforceTab = new InstrumentFactorySalesforceTab(factoryInstrument, folder, style);
		salesforceTab.fillTab();
	}

	/**
	 * The override only calls the superclass and is final; the page's threads are not stopped
	 * here.
	 */
	@Override
	public final void dispose(){
		super.dispose();
	}

	private Boolean isInErrorState(){
		return inErrorState;
	}

	private Boolean isInWarningState(){
		return inWarningState;
	}

	/**
	 * Lines up the cards found by interrogation with the setup stored on a configured logger, and
	 * fills rangingType and sensorType for every position. Both arrays are recreated here, one
	 * entry per channel.
	 */
	private void matchFoundCardsToExistingChannels(){
		//Find src and dst of the channel that needs to be swapped with 0
		try {
			int i,m;
			Boolean found=false;
			if(!isVirginLogger){
				channelsFromInstrument = factoryInstrument.getInstrumentChannels();
				channelAddresses = factoryInstrument.getInstrumentChannelAddresses();
			}
			rangingType = new Integer[channels.length];
			sensorType = new Integer[channels.length];

			if(!isVirginLogger){
				// If the found card at the stored first address is not first, it is swapped into
				// position 0 so the stored channel 1 keeps its place. Only channels and addresses
				// are swapped; parChannels is recomputed below.
				if(!addresses[0].equals(channelAddresses[0])){
					for(i=0;i<channels.length;i++){
						if(addresses[i].equals(channelAddresses[0])){
							Integer tempAddress = addresses[0];
							String tempChannel = channels[0];
							addresses[0]=addresses[i];
							channels[0]=channels[i];
							addresses[i]=tempAddress;
							channels[i]=tempChannel;
							break;
						}
					}
				}
				/*add default channels*/

				String defaultChannel = null;
				// Each found card takes the stored key and ranging setup from the stored channel
				// at the same address. For example a card at address 0x20 that was stored as
				// channel 3 takes channel 3's key and modes, while a card at an address not stored
				// before gets fixed gain and no sensor switching.
				for(i=0;i < channels.length;i++){
					defaultChannel = null;
					found = false;
					for(m=0;m<channelAddresses.length;m++){
						if(channelAddresses[m].equals(addresses[i])){
							defaultChannel = (String) channelsFromInstrument[m];
							rangingType[i] = factoryInstrument.getAutoRangingGainSwitchingMode(m);
							sensorType[i] = factoryInstrument.getAutoRangingSensorType(m);
							channels[i] = defaultChannel;
							found = true;
							break;
						}
					}
					if(!found){
						rangingType[i] = AutoRangingInfo.GainSwitchingMode.FIXED_GAIN.ordinal();
						sensorType[i] = AutoRangingInfo.SensorType.NON_SWITCHING.ordinal();
					}
				}
				for(i=0;i < parChannels.length;i++){
					if(channels[i].equals(VoltageChannels.CHANNEL_PAR_LICOR.getKey())){
						parChannels[i] = VoltageChannels.CHANNEL_PAR_LICOR;
					}
				}
			}else{
				// A new logger has no stored setup: every channel starts with fixed gain, and the
				// sensor type comes from whether its VoltageChannels entry can range, turbidity
				// keys getting the turbidity type.
				for(i=0;i< channels.length;i++){
					found = false;
					for(VoltageChannels channel: VoltageChannels.values()){
						if(channel.getKey().equals(channels[i])){
							rangingType[i] = AutoRangingInfo.GainSwitchingMode.FIXED_GAIN.ordinal();
							if(channel.hasRaningAbility()){
								if(channel.getKey().equals(ChannelKeyEnum.TURBIDITY.getKey()) || channel.getKey().equals(ChannelKeyEnum.TURNER_TURBIDITY.getKey())){
									sensorType[i] = AutoRangingInfo.SensorType.SEAPOINT_TURBIDITY.ordinal();
								}else{
									sensorType[i] = AutoRangingInfo.SensorType.SEAPOINT_FLUOREMETRY.ordinal();
								}
							}else{
								sensorType[i] = AutoRangingInfo.SensorType.NON_SWITCHING.ordinal();
							}
							found = true;
							break;
						}
					}
					if(!found){
						rangingType[i] = AutoRangingInfo.GainSwitchingMode.FIXED_GAIN.ordinal();
						sensorType[i] = AutoRangingInfo.SensorType.NON_SWITCHING.ordinal();
					}
				}
			}
		} catch (RBRInstrumentException e) {
			LOG.error(e.getMessage());
		}
	}

	/**
	 * Sets the capability ticks, either from the chosen model's defaults (new logger, or any call
	 * after page creation) or from what the instrument already has. It then syncs the modem
	 * sub-controls. Only enabled boxes are changed in either branch.
	 */
	private void retreiveLoggerFeatures(String loggerID){
		LoggerModels logger = null;
		for(LoggerModels model: LoggerModels.values()){
			if(model.getName().equals(loggerID)){
				logger = model;
				break;
			}
		}
		try {
			if(isVirginLogger || loadGenericCapabilites ){
				/*Getting default logger capabilities*/
				if(averagingFeatureButton.isEnabled()){
					averagingFeatureButton.setSelection(logger.getDefaultAveragingSelection());
				}
				if(profilingFeatureButton.isEnabled()){
					profilingFeatureButton.setSelection(logger.getDefaultProfilingSelection());
					// The profiling and engineering-units default boxes do not exist yet during
					// the first call from createConfigurationDisplay, hence the null checks.
					if (profilingStartCharacteristicsButton != null){
						profilingStartCharacteristicsButton.setEnabled(profilingFeatureButton.getSelection());
						if(!profilingFeatureButton.getSelection()){
							profilingStartCharacteristicsButton.setSelection(false);
						}
					}
				}
				if(thresholdingFeatureButton.isEnabled()){
					thresholdingFeatureButton.setSelection(logger.getDefaultThresholdingSelection());
				}
				if(hysteresisFeatureButton.isEnabled()){
					hysteresisFeatureButton.setSelection(logger.getDefaultHysteresisSelection());
				}
				if(highRateSamplingFeatureButton.isEnabled()){
					highRateSamplingFeatureButton.setSelection(logger.getDefaultHighSamplingSelection());
				}
				if(wavesFeatureButton.isEnabled()){
					wavesFeatureButton.setSelection(logger.getDefaultWavesSelection());
				}
				if(engUnitsFeatureButton.isEnabled()){
					engUnitsFeatureButton.setSelection(logger.getDefaultEngUnitsSelection());
					if(engUnitsFeatureButton.getSelection() && engUnitsStartCharacteristicsButton != null){
						engUnitsStartCharacteristicsButton.setEnabled(true);
						// The engineering-units default is ticked for every model except the two
						// named here, whose capability can still be on with the default off.
						engUnitsStartCharacteristicsButton.setSelection(!(logger.equals(LoggerModels.MS310) || logger.equals(LoggerModels.MS315)));
					}
				}
			}else{
				/*show what the logger is already capable of*/
				if(averagingFeatureButton.isEnabled()){
					averagingFeatureButton.setSelection(factoryInstrument.hasAveraging());
				}
				if(profilingFeatureButton.isEnabled()){
					profilingFeatureButton.setSelection(factoryInstrument.has6HzProfiling());
				}
				if(thresholdingFeatureButton.isEnabled()){
					thresholdingFeatureButton.setSelection(factoryInstrument.hasThresholding());
				}
				if(hysteresisFeatureButton.isEnabled()){
					hysteresisFeatureButton.setSelection(factoryInstrument.factoryHasHysteresis());
				}
				if(highRateSamplingFeatureButton.isEnabled()){
					highRateSamplingFeatureButton.setSelection(factoryInstrument.hasHighRateSamplingFrequency());
				}
				if(wavesFeatureButton.isEnabled()){
					wavesFeatureButton.setSelection(factoryInstrument.hasWaves());
				}
				if(engUnitsFeatureButton.isEnabled()){
					engUnitsFeatureButton.setSelection(factoryInstrument.hasEngineeringUnitsOutput());
				}
				if(externalPowerFeatureButton.isEnabled()){
					externalPowerFeatureButton.setSelection(factoryInstrument.hasExternalPowerConnector());
				}
				if(externalSerialFeatureButton.isEnabled()){
					externalSerialFeatureButton.setSelection(factoryInstrument.hasStreaming());
				}
				if(puckFeatureButton.isEnabled()){
					puckFeatureButton.setSelection(factoryInstrument.factoryHasPuck());
				}	
				// With the modem capability present the group is enabled and the serial box is
				// locked whenever the modem is ticked; a non-zero modem control level means modem
				// settings exist and are loaded.
				if(modemFeatureButton.isEnabled()){
					modemGroup.setEnabled(true);
					externalSerialFeatureButton.setEnabled(!modemFeatureButton.getSelection());
					/*check if modem characteristics must be read*/
					if(factoryInstrument.factoryGetModemCtrLevel() != 0){
						// The text-box listener is removed while the stored porch values are
						// written into the boxes and re-added afterwards, so these changes are not
						// handled as user edits.
						modemFeatureButton.setSelection(true);
						/*loads the sub options for modem*/
						backporchTextBox.removeModifyListener(instrumentFactoryPageTextBoxListener);
						backporchTextBox.removeVerifyListener(instrumentFactoryPageTextBoxListener);
						frontporchTextBox.removeModifyListener(instrumentFactoryPageTextBoxListener);
						frontporchTextBox.removeVerifyListener(instrumentFactoryPageTextBoxListener);
						backporchTextBox.setText(factoryInstrument.getModemBackPorch().toString());
						frontporchTextBox.setText(factoryInstrument.getModemFrontPorch().toString());
						activeLevelCombo.select(factoryInstrument.getModemActiveLevel());
						backporchTextBox.addModifyListener(instrumentFactoryPageTextBoxListener);
						backporchTextBox.addVerifyListener(instrumentFactoryPageTextBoxListener);
						frontporchTextBox.addModifyListener(instrumentFactoryPageTextBoxListener);
						frontporchTextBox.addVerifyListener(instrumentFactoryPageTextBoxListener);
					}else{
						modemFeatureButton.setSelection(false);
					}
				}
			}
		} catch (RBRInstrumentException e) {
			LOG.error(e.getMessage());
		}
		// Runs in both branches and after a caught failure, so the modem sub-controls always match
		// the final modem tick.
		modemGroup.setEnabled(modemFeatureButton.getSelection());
		frontporchLabel.setEnabled(modemFeatureButton.getSelection());
		frontporchTextBox.setEnabled(modemFeatureButton.getSelection());
		backporchLabel.setEnabled(modemFeatureButton.getSelection());
		backporchTextBox.setEnabled(modemFeatureButton.getSelection());
		activeLevelLabel.setEnabled(modemFeatureButton.getSelection());
		activeLevelCombo.setEnabled(modemFeatureButton.getSelection());
	}

	/**
	 * Sets each default box from the instrument. It must run after the capability ticks are final,
	 * since a box is enabled only when its capability (and, for the streaming and inhibit boxes,
	 * the external serial box) is on, and only enabled boxes take the instrument's value.
	 */
	private void retrieveLoggerDefaults(){

		//start characteristics

		try {
			engUnitsStartCharacteristicsButton.setEnabled(engUnitsFeatureButton.isEnabled() && engUnitsFeatureButton.getSelection());
			if(engUnitsStartCharacteristicsButton.isEnabled()){
				engUnitsStartCharacteristicsButton.setSelection(factoryInstrument.isEngineeringUnitsOutputEnabled());
			}
			realTimeOutputBatteryVoltageStartCharacteristicsButton.setEnabled(factoryInstrument.hasBatteryVoltage() && externalSerialFeatureButton.getSelection());
			if(realTimeOutputBatteryVoltageStartCharacteristicsButton.isEnabled()){
				realTimeOutputBatteryVoltageStartCharacteristicsButton.setSelection(factoryInstrument.isBatteryVoltageDuringRealtimeEnabled());
			}
			realTimeOutputSerialNumberStartCharacteristicsButton.setEnabled(factoryInstrument.hasSerialDuringRealtime() && externalSerialFeatureButton.getSelection());
			if(realTimeOutputSerialNumberStartCharacteristicsButton.isEnabled()){
				realTimeOutputSerialNumberStartCharacteristicsButton.setSelection(factoryInstrument.isSerialDuringRealtimeEnabled());
			}

			samplingLEDStartCharacteristicsButton.setEnabled(factoryInstrument.hasSamplingLED());
			if(samplingLEDStartCharacteristicsButton.isEnabled()){
				samplingLEDStartCharacteristicsButton.setSelection(factoryInstrument.isSamplingLEDEnabled());
			}
			// Autorun depends only on the external power tick, not on an instrument query.
			autorunStartCharacteristicsButton.setEnabled(externalPowerFeatureButton.getSelection());
			if(autorunStartCharacteristicsButton.isEnabled()){
				autorunStartCharacteristicsButton.setSelection(factoryInstrument.isAutoRunEnabled());
			}
			inhibitDataStorageStartCharacteristicsButton.setEnabled(factoryInstrument.hasInhibitDataStorage() && externalSerialFeatureButton.getSelection());
			if(inhibitDataStorageStartCharacteristicsButton.isEnabled()){
				inhibitDataStorageStartCharacteristicsButton.setSelection(factoryInstrument.isInhibitDataStorageEnabled());
			}
			profilingStartCharacteristicsButton.setEnabled(profilingFeatureButton.getSelection());
			if(profilingStartCharacteristicsButton.isEnabled()){
				profilingStartCharacteristicsButton.setSelection(factoryInstrument.is6HzProfilingEnabled());
			}

		} catch (RBRInstrumentException e) {
			LOG.error(e.getMessage());
		}

	}

	private void setErrorMessage(String message){
		errorMessage=message;
	}

	private void setIsInErrorState(Boolean error){
		inErrorState = error;

	}

	private void setIsInWarningState(Boolean warning){
		inWarningState = warning;
	}

	/**
	 * Recomputes the minimum latency, conversion and acquisition times from the channel keys,
	 * records which channels set them, writes the boxes and moves the slowest-conversion channel
	 * into position 1. Defaults are 300/200/200 ms, with latency 120 when there are no front-end
	 * comms. The local latency shadows the field of the same name.
	 */
	private void setLatencyAndReadingTimeWidgets(){
		Integer latency = 300;
		Integer conversionTime = 200;
		Integer aquisitionTime = 200;

		Integer slowestChannelIndex = 0;
		Integer channelDepictedInLatencyBox = 0;
		Integer channelDepictedInConversionBox = 0;
		if(!supportsFronEndComms){
			latency =  120;
		}

		// With no channels yet the method only reports that no cards were found and leaves the
		// boxes and table unchanged.
		if(channels == null){
			details.setText("There are no Front end cards found on this logger");
			LOG.info("There are no Front end cards found on this logger");
			return;
		}
		int i=0;
		/* each channel key raises the minimum latency, conversion and acquisition times it needs */
		for(i=0;i<channels.length;i++){
			// Each key's first character picks the minimums, raised with Math.max so the largest
			// wins. For example keys starting '0' then 'L' give latency 460 then 1700 and
			// conversion and acquisition 1800, with the 'L' channel recorded for both boxes and
			// chosen as slowest.
			switch (channels[i].charAt(0)){
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '8':
			case '9':
			case ':':
			case ';':
			case 'F':
			case 'G':
			case 'Z':
				// A ranging type of 3 raises only the acquisition time for these keys, to 860 ms
				// here and 1260 ms for the next group.
				if(rangingType[i] != null && rangingType[i] == 3){
					aquisitionTime = Math.max(aquisitionTime, 860);
				}
				if(latency < 460){
					channelDepictedInLatencyBox = i;
				}
				latency = Math.max(latency, 460);
				break;
			case '7':
			case 'Y':
				if(rangingType[i] != null && rangingType[i] == 3){
					aquisitionTime = Math.max(aquisitionTime, 1260);
				}
				if(latency < 860){
					channelDepictedInLatencyBox = i;
				}
				latency = Math.max(latency, 860);
				break;
			case 'I':
				if(rangingType[i] != null && rangingType[i] == 3){
					if(latency < 5860){
						channelDepictedInLatencyBox = i;
					}
					latency = Math.max(latency, 5860);
					aquisitionTime = Math.max(aquisitionTime, 860);
					break;
				}
				if(latency < 5860){
					channelDepictedInLatencyBox = i;
				}
				latency = Math.max(latency, 5860);
				break;
			case 'J':
			case 'K':
				// The conversion channel is recorded only when it raises the conversion time, so
				// for two 'J' keys the first one stays the slowest channel.
				if(1200 > conversionTime){
					slowestChannelIndex = i;
					channelDepictedInConversionBox = i;
				}
				conversionTime = Math.max(conversionTime, 1200);
				aquisitionTime = Math.max(aquisitionTime, 1200);
				break;
			case 'L':
				if(latency < 1700){
					channelDepictedInLatencyBox = i;
				}
				latency = Math.max(latency, 1700);
				if(1800 > conversionTime){
					slowestChannelIndex = i;
					channelDepictedInConversionBox = i;
				}
				aquisitionTime = Math.max(aquisitionTime, 1800);
				conversionTime = Math.max(conversionTime, 1800);
				break;
			case 'N':
				if(latency < 4860){
					channelDepictedInLatencyBox = i;
				}
				latency = Math.max(latency, 4860);
				break;
			case 'O':
				if(latency < 7000){
					channelDepictedInLatencyBox = i;
				}
				latency = Math.max(latency, 7000);
				break;
			case 'R':
				// Only the PAR BIO entry raises latency, to 3000 ms, and this case does not change
				// which channel is named in the warnings.
				if(parChannels[i].equals(VoltageChannels.CHANNEL_PAR_BIO)){
					latency= Math.max(latency, 3000);
				}
				break;
			case 'S':
				// An 'S' key is named for latency only while latency is still at most 300. It
				// becomes the slowest channel while conversion is still 200, so a later 'J' or 'L'
				// key takes over from it.
				if(latency <= 300){
					channelDepictedInLatencyBox = i;
				}
				if(conversionTime == 200){
					channelDepictedInConversionBox = i;
					slowestChannelIndex = i;
				}
				break;
			default:
				break;
			}

		}

		// The channel names shown in the latency and conversion warnings are looked up before
		// sorting, so they refer to the channels as ordered when the times were computed.
		for(ChannelKeyEnum channelKey: ChannelKeyEnum.values()){
			if(channelKey.getKey().equals(channels[channelDepictedInLatencyBox])){
				longestLatencyChannel = channelKey.getCalibrationName();
				break;
			}
		}

		longestLatency = latency;

		for(ChannelKeyEnum channelKey: ChannelKeyEnum.values()){
			if(channelKey.getKey().equals(channels[channelDepictedInConversionBox])){
				longestConversionTimeChannel = channelKey.getCalibrationName();
				break;
			}
		}
		longestConversionTime = conversionTime;
		// On a normal run the boxes get the computed minimums with the text-box listener detached,
		// and the slowest channel is moved first. Under previousSetup only the acquisition label
		// changes, and sorting with index 0 keeps channel 1 where it is.
		if(!previousSetup){
			latencyTextBox.removeModifyListener(instrumentFactoryPageTextBoxListener);
			latencyTextBox.removeVerifyListener(instrumentFactoryPageTextBoxListener);
			conversionTextBox.removeModifyListener(instrumentFactoryPageTextBoxListener);
			conversionTextBox.removeVerifyListener(instrumentFactoryPageTextBoxListener);
			latencyTextBox.setText(latency.toString());
			conversionTextBox.setText(conversionTime.toString());
			latencyTextBox.addModifyListener(instrumentFactoryPageTextBoxListener);
			latencyTextBox.addVerifyListener(instrumentFactoryPageTextBoxListener);
			conversionTextBox.addModifyListener(instrumentFactoryPageTextBoxListener);
			conversionTextBox.addVerifyListener(instrumentFactoryPageTextBoxListener);
			aquisitionTextBox.setText(aquisitionTime.toString());
			updateStoreButton();
			sortChannelsForSlowestChannel(slowestChannelIndex);
		}else{
			// The flag is lowered here and again by the caller, so a previousSetup run affects
			// only this one call.
			previousSetup=false;
			aquisitionTextBox.setText(aquisitionTime.toString());
			updateStoreButton();
			sortChannelsForSlowestChannel(0);
		}
	}

	private void setWarningMessage(String message){
		warningMessage=message;
	}

	/**
	 * Moves the chosen channel to position 0 by shifting the earlier ones down one place, then
	 * sorts positions 1 onward by address, moving all five parallel arrays together. For example
	 * addresses [10, 30, 20, 40] with index 2 chosen give [20, 10, 30, 40].
	 */
	private void sortChannelsForSlowestChannel(Integer slowestChannelIndex){
		LOG.info("Trying to sort the channels with the slowest (selected) channel in the number 1 spot");
		int j,i;
		Boolean finished;
		String tempChannel;
		Integer tempAddress;
		VoltageChannels tempVchannel;

		//can assume that there will not be another one that is slower so just pull that channel into the first spot and sort the rest
		tempChannel = channels[slowestChannelIndex];
		// The chosen channel's entries are saved before the shift overwrites them; ranging and
		// sensor entries are moved only once matchFoundCardsToExistingChannels has created those
		// arrays.
		tempAddress = addresses[slowestChannelIndex];

		Integer tempRangingType = null;
		Integer tempSensorType =null;
		tempVchannel = parChannels[slowestChannelIndex];

		if(rangingType != null){
			tempRangingType = rangingType[slowestChannelIndex];
			tempSensorType = sensorType[slowestChannelIndex];
		}

		// Each position from the chosen index down to 1 takes the entry before it, so index 0 is
		// free for the saved channel and the relative order of the others is kept.
		for(j=slowestChannelIndex;j > 0;j--){
			channels[j] = channels[j-1];
			addresses[j] = addresses[j-1];
			parChannels[j] = parChannels[j-1];
			if(rangingType != null){
				rangingType[j] = rangingType[j-1];
				sensorType[j] = sensorType[j-1];
			}
		}
		channels[0] = tempChannel;
		addresses[0] = tempAddress;
		parChannels[0] = tempVchannel;
		if(rangingType != null){
			rangingType[0] = tempRangingType;
			sensorType[0] = tempSensorType;
		}
		finished = false;
		// With two or fewer channels there is at most one channel after position 1, so no sorting
		// is needed.
		if(channels.length > 2){
			while(!finished){
				for(i=1;i<(channels.length)-1;i++){
					// A bubble sort that restarts from position 1 after every swap; it ends on a
					// pass that makes no swap, so addresses from position 1 onward end up
					// ascending.
					finished = true;
					if(addresses[i] > addresses[i+1]){
						tempChannel = channels[i];
						tempAddress = addresses[i];
						tempVchannel = parChannels[i];
						channels[i] = channels[i+1];
						addresses[i] = addresses[i+1];
						parChannels[i] = parChannels[i+1];
						channels[i+1] = tempChannel;
						addresses[i+1] = tempAddress;
						parChannels[i+1] = tempVchannel;
						if(rangingType != null){
							tempRangingType = rangingType[i];
							tempSensorType = sensorType[i];
							rangingType[i] = rangingType[i+1];
							sensorType[i] = sensorType[i+1];
							rangingType[i+1] = tempRangingType;
							sensorType[i+1] = tempSensorType;
						}
						finished = false;
						break;
					}
				}
			}
		}
		// The table cells and editor widgets are rebuilt after every sort so the rows show the new
		// order.
		updateTable();
	}

	/**
	 * Public so listeners and background runnables can revalidate the page. Every check runs each
	 * time, and the store button is disabled on any error. With warnings only it is always
	 * enabled. With no warnings it is enabled only while the model is dirty and interrogation is
	 * not running.
	 */
	public void updateStoreButton(){
		setIsInErrorState(false);
		setIsInWarningState(false);
		//do the logic on which state to set all the different controls to
		checkSerialTextBoxState();
		checkLatencyTextBoxState();
		checkConversionTextBoxState();
		checkModemFrontPorchTextBoxState();
		checkModemBackPorchTextBoxState();

		if(isInErrorState()){
			details.setText(errorMessage);
			storeButton.setEnabled(false);
		}else if(isInWarningState()){
			details.setText(warningMessage);
			storeButton.setEnabled(true);
		}else{
			details.setText("Configuration values are valid");
			// A clean page with no changes keeps the button off even though every value is valid.
			storeButton.setEnabled(factoryInstrument.isDirty() && !factoryInstrument.isInterrogatingFrontEndCards());
		}

	}

	/**
	 * Refreshes the table cells from the channel arrays and rebuilds every editor widget.
	 * table.getItem(i) assumes the table has at least one row per channel, which
	 * createChannelDisplayTable provides through tableData.
	 */
	private void updateTable(){
		int i;
		for(i=0;i<channels.length;i++){
			tableData[i][0] = i +1;
			tableData[i][1] = addresses[i];
			tableData[i][2] = channels[i];
		}
		Boolean isVoltageChannel;
		// Existing editor widgets are disposed and their slots reused; the arrays are created only
		// on the first call, sized to the channel count at that time.
		if(editors != null){
			for(i=0; i<editors.length;i++){
				for(int j=0;j<editors[i].length;j++){
					if(editors[i][j] != null){
						channelSelectionWidgets[i][j].dispose();
						editors[i][j].setEditor(null);
						editors[i][j].dispose();
					}
				}
			}
		}else{
			editors = new TableEditor[channels.length][3];
			channelSelectionWidgets = new Widget[channels.length][3];
		}

		for(i=0;i<channels.length;i++){
			isVoltageChannel = false;
			TableItem row = table.getItem(i);
			editors[i][0] = new TableEditor(table);
			channelSelectionWidgets[i][0] = new Button(table, SWT.PUSH);
			// The address is shown as at least two upper-case hex digits: 10 gives "0A" and 255
			// gives "FF".
			String hexString = Integer.toHexString((Integer) tableData[i][1]);
			if(hexString.length()<2){
				hexString = "0" + hexString;
			}
			((Button) channelSelectionWidgets[i][0]).setText(hexString.toUpperCase(Locale.ENGLISH));
			((Button) channelSelectionWidgets[i][0]).addSelectionListener(slowestChannelTableListener);
			((Button) channelSelectionWidgets[i][0]).setToolTipText(SLOWEST_CHANNEL_SELECTOR_TOOLTIP);
			((Button) channelSelectionWidgets[i][0]).pack();
			editors[i][0].minimumHeight = ((Button) channelSelectionWidgets[i][0]).getSize().y;
			editors[i][0].minimumWidth = ((Button) channelSelectionWidgets[i][0]).getSize().x;
			// The address button sits in column 1 and, when pressed, makes its channel channel 1
			// through SlowestChannelTableListener.
			editors[i][0].setEditor((Button) channelSelectionWidgets[i][0], row, 1);
			//check whether this is a voltage channel
			find:{
				for(VoltageChannels channel: VoltageChannels.values()){
					if(channel.getKey().equals(channels[i])){
						isVoltageChannel = true;
						break find;
					}
				}
			}
			// Voltage channels get a combo listing every VoltageChannels name in enum order. The
			// entry matching the key is selected, and when parChannels holds a value for the row
			// only that exact constant is selected. Ranging is allowed only if the selected entry
			// can range.
			if(isVoltageChannel){
				Boolean hasRanging = false;
				channelSelectionWidgets[i][1] = new Combo(table, SWT.READ_ONLY);
				for(VoltageChannels channel: VoltageChannels.values()){
					((Combo) channelSelectionWidgets[i][1]).add(channel.getName());
					if(channel.getKey().equals(channels[i])){
						if(parChannels[i]!= null){
							if(channel.equals(parChannels[i])){
								((Combo) channelSelectionWidgets[i][1]).select(((Combo)channelSelectionWidgets[i][1]).getItemCount()-1);
								hasRanging = channel.hasRaningAbility();
							}
						}else{
							((Combo) channelSelectionWidgets[i][1]).select(((Combo)channelSelectionWidgets[i][1]).getItemCount()-1);
							hasRanging = channel.hasRaningAbility();
						}
					}
				}
				((Combo) channelSelectionWidgets[i][1]).pack();
				((Combo) channelSelectionWidgets[i][1]).addSelectionListener(channelSelectListener);
				editors[i][1] = new TableEditor(table);
				editors[i][1].minimumHeight = ((Combo) channelSelectionWidgets[i][1]).getSize().y;
				editors[i][1].minimumWidth = ((Combo) channelSelectionWidgets[i][1]).getSize().x;
				editors[i][1].setEditor((Combo) channelSelectionWidgets[i][1], row, 3);
				channelSelectionWidgets[i][2] = new Combo(table, SWT.READ_ONLY);
				((Combo) channelSelectionWidgets[i][2]).add(RANGING_SELECTION_NON_SWITCHING);
				((Combo) channelSelectionWidgets[i][2]).add(RANGING_SELECTION_FULL_AUTO);
				((Combo) channelSelectionWidgets[i][2]).add(RANGING_SELECTION_FIXED);
				((Combo) channelSelectionWidgets[i][2]).addSelectionListener(rangingSelectListener);
				((Combo) channelSelectionWidgets[i][2]).setEnabled(hasRanging);
				// The ranging combo mirrors rangingType: automatic shows item 1, fixed gain item
				// 0, and any other mode item 2; channels that cannot range always show item 0 and
				// stay disabled.
				if(hasRanging){
					if(rangingType[i].equals(AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC.ordinal())){
						((Combo) channelSelectionWidgets[i][2]).select(1);
					}else if (rangingType[i].equals(AutoRangingInfo.GainSwitchingMode.FIXED_GAIN.ordinal())){
						((Combo) channelSelectionWidgets[i][2]).select(0);
					}else{
						((Combo) channelSelectionWidgets[i][2]).select(2);
					}
				}else{
					((Combo) channelSelectionWidgets[i][2]).select(0);
				}
				((Combo) channelSelectionWidgets[i][2]).pack();
				editors[i][2] = new TableEditor(table);
				editors[i][2].minimumHeight = ((Combo) channelSelectionWidgets[i][2]).getSize().y;
				editors[i][2].minimumWidth = ((Combo) channelSelectionWidgets[i][2]).getSize().x;
				editors[i][2].setEditor((Combo) channelSelectionWidgets[i][2], row, 4);
			}else{
				// Other channels show their calibration name as a plain label and a disabled
				// ranging combo fixed on item 0, so their ranging cannot be changed here.
				channelSelectionWidgets[i][1] = new Label(table, SWT.NONE );
				((Label) channelSelectionWidgets[i][1]).setBackground(WHITE);
				for(ChannelKeyEnum channelKey: ChannelKeyEnum.values()){
					if(channelKey.getKey().equals(channels[i])){
						((Label) channelSelectionWidgets[i][1]).setText(channelKey.getCalibrationName());
						break;
					}
				}
				((Label) channelSelectionWidgets[i][1]).pack();
				editors[i][1] = new TableEditor(table);
				editors[i][1].minimumHeight = ((Label) channelSelectionWidgets[i][1]).getSize().y;
				editors[i][1].minimumWidth = ((Label) channelSelectionWidgets[i][1]).getSize().x;
				editors[i][1].setEditor((Label) channelSelectionWidgets[i][1], row, 3);
				channelSelectionWidgets[i][2] = new Combo(table, SWT.READ_ONLY);
				((Combo) channelSelectionWidgets[i][2]).add(RANGING_SELECTION_NON_SWITCHING);
				((Combo) channelSelectionWidgets[i][2]).add(RANGING_SELECTION_FULL_AUTO);
				((Combo) channelSelectionWidgets[i][2]).add(RANGING_SELECTION_FIXED);
				((Combo) channelSelectionWidgets[i][2]).addSelectionListener(rangingSelectListener);
				((Combo) channelSelectionWidgets[i][2]).select(0);
				((Combo) channelSelectionWidgets[i][2]).setEnabled(false);
				((Combo) channelSelectionWidgets[i][2]).pack();
				editors[i][2] = new TableEditor(table);
				editors[i][2].minimumHeight = ((Combo) channelSelectionWidgets[i][2]).getSize().y;
				editors[i][2].minimumWidth = ((Combo) channelSelectionWidgets[i][2]).getSize().x;
				editors[i][2].setEditor((Combo) channelSelectionWidgets[i][2], row, 4);
			}
		}
		// Update, redraw and layout make the new editor widgets appear at once in their cells.
		table.update();
		table.redraw();
		table.layout(true);
	}
}
