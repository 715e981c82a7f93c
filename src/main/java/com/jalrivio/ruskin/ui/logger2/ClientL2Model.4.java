package com.jalrivio.ruskin.ui.logger2;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.InstrumentInitializedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.instrument.factory.CalibrationMode;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.configuration.json.BomConfiguration;
import com.jalrivio.ruskin.data.configuration.json.ModuleFirmwareUpdateInfo;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SFPCBA;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.gen4.InstrumentPower;
import com.jalrivio.ruskin.data.instrument.interinstrumentlistener.IInterInstrumentMediatorListener;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseManager;
import com.jalrivio.ruskin.database.sqlite.usage.FirmwareUpdateEvent;
import com.jalrivio.ruskin.factory.product.Product;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IL2ServerModel;
import com.jalrivio.ruskin.ui.core.InstrumentWarning;
import com.jalrivio.ruskin.ui.core.InstrumentWarningListener;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.core.logger.InstrumentWarningHandler;
import com.jalrivio.ruskin.ui.instrument.InstrumentRegistry;
import com.jalrivio.ruskin.ui.instrument.LocalInstrumentManager;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.util.IPropertyChangeListener;

public class ClientL2Model implements IPropertyChangeListener, IInstrument, InstrumentWarningListener, IInterInstrumentMediatorListener, ICalibrationModel {
	
	private static final Logger LOG = Logger.getLogger(ClientL2Model.class);

	protected final EventManager eventManager = new EventManager(this);

	protected DecimalFormat threeDec = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
	
	protected L2HardwareModel hardwareModel;
	protected L2UIModel uiModel;
	
	public InstrumentWarningHandler iwh;
	protected CalibrationMode calibrationMode=CalibrationMode.NONE;

	protected final Map<String,Object> initialMap;
	protected IL2ServerModel server;

	protected boolean wasLoggingWhenConnected = false;
	protected boolean autodeploying = false;
	protected ConfigurationSearchRunnable configurationSearch;

	public boolean hasFastContinuous() {
		return uiModel.hasFastContinuous();
	}

	public boolean hasFastSampling() {
		return uiModel.hasFastSampling();
	}

	public boolean hasFastTides() {
		return uiModel.hasFastTides();
	}

	public boolean hasFastWaves() {
		return uiModel.hasFastWaves();
	}

	public boolean hasFreshBattery() {
		// A battery counts as fresh only when exactly zero capacity has been used.
		if (getUsedInternalBatteryCapacity()==0) return true;
		return false;
	}

	public boolean hasInternalPower() {
		return uiModel.hasInternalPower();
	}

	public boolean hasOutputFormat() {
		return uiModel.hasOutputFormat();
	}

	public boolean hasPrompt() {
		return uiModel.hasPrompt();
	}

	public boolean isCommandPromptEnabled() {
		return uiModel.isPromptEnabled();
	}

	public boolean isConnectedViaRS232() {
		return uiModel.isConnectedViaRS232();
	}

	public boolean isConnectedViaUSB() {
		return uiModel.isConnectedViaUSB();
	}

	public boolean isGeneration3_5() {
		// Checking the hardware model first means that before initialise this returns false
		// instead of querying the firmware type.
		if (hardwareModel!=null && getFirmwareType().isGeneration3_5()) return true;
		return false;
	}

	public boolean isGeneration4() {
		if (hardwareModel!=null && getFirmwareType().isGeneration4()) return true;
		return false;
	}

	public boolean isGeneration4Sensor() {
		return getFirmwareType().isGeneration4Sensor();
	}

	private boolean isSupportSchema3() {
		if (hardwareModel!=null && getFirmwareType().isSupportSchema3()) return true;
		return false;
	}

	public boolean hasRangingChannels() {
		if (getRangingChannels().length>0) return true;
		return false;
	}

	public boolean hasRegimesSchedule() {
		return isRegimesEnabled();
	}

	public boolean hasRegulatorPower() {
		return uiModel.hasRegulatorPower();
	}

	public boolean hasRemainingBatteryCapacityCapability() {
		return uiModel.hasRemainingBatteryCapacityCapability();
	}

	public boolean hasSalinityParameter() {
		return getParameters().hasSalinity();
	}

	public boolean hasSensorChange() {
		// Returns true only when every channel reports a sensor change. For an empty channel list
		// it also returns true.
		return getChannelList().stream().allMatch(L2RuskinChannel::hasSensorChanged);
	}

	public boolean hasSerial() {
		return uiModel.hasSerial();
	}

	public boolean hasSerialMode() {
		return uiModel.hasSerialMode();
	}

	public boolean hasSerialStreaming() {
		return uiModel.hasSerialStreaming();
	}

	public boolean hasSpecificConductivityParameter() {
		return getParameters().hasSpecificConductivityCoefficient();
	}

	public boolean hasTemperatureParameter() {
		return getParameters().hasTemperature();
	}

	public boolean hasTides() {
		return uiModel.hasTides();
	}

	public boolean hasUSBStreaming() {
		return uiModel.hasUSBStreaming();
	}

	public boolean hasVoltageChannels() {
		if (getVoltageChannels().length>0) return true;
		return false;
	}

	public boolean hasWaves() {
		return uiModel.hasWaves();
	}

	public boolean hasWifi() {
		return uiModel.hasWifi();
	}

	public int getWifiCommandTimeout() {
		return uiModel.getWifiCommandTimeout();
	}

	public int getWifiActivityTimeout() {
		return uiModel.getWifiActivityTimeout();
	}

	@Override
	public void initialise() throws RBRFatalException, RBRWarningException, MalformedURLException {
		// The hardware model has to exist before initModels, because the UI model is built from
		// its description.
		hardwareModel = new L2HardwareModel(server, initialMap);
		iwh=new InstrumentWarningHandler();
		iwh.addInstrumentWarningListener(this);
	}
	
	protected void initModels() {
		uiModel = new L2UIModel(hardwareModel.getDescription());
		// An unsupported instrument still posts the initialized event so listeners are not left
		// waiting, but it skips factory setup, logging state capture and the Salesforce sync.
		if (!isSupported()) {
			eventManager.post(new InstrumentInitializedEvent(this, this));
			return;
		}
		if(RuntimeOptions.isFactory()) getFactoryModel();
		// Records whether logging was already on when the connection was made, before the user
		// changes anything.
		wasLoggingWhenConnected = isLoggingEnabled();
		if (isAnInstrument()) {
			new EventManager().post(new InstrumentInitializedEvent(this, this));
		}
		if (!isSimulated()) {
			// The format uses Locale.ENGLISH, so the pattern always gives three decimals with a
			// '.' separator. It is only applied for real hardware.
			threeDec.applyLocalizedPattern("0.000");
			if (isAnInstrument()) {
				updateSFInstrumentRecord();
			}
		}	
	}
	
	public boolean isAnInstrument() {
		return true;
	}
	
	protected void updateSFInstrumentRecord() {
		Job job = new Job ("Update instrument record in SF") {
			SFInstrument sfInstrument;
			boolean updateInstrument = false;
			
			protected IStatus run(IProgressMonitor monitor){
				try {
					// Module firmware versions are compared against the Salesforce subassemblies
					// below, so the job polls once a second until front-end module interrogation
					// finishes. An interrupt restores the flag and the loop keeps waiting.
					waitForModuleDetectionToComplete();
					// The serial ID is parsed as an int and turned back into a string, so leading
					// zeros are dropped and a non-numeric ID throws NumberFormatException, which
					// the SalesforceException catch does not handle.
					sfInstrument = SalesforceManager.getSFDescription(String.valueOf(Integer.valueOf(ClientL2Model.this.getSerialID())));
					updateInstrumentRecord();
				}
				catch (SalesforceException e) {
					LOG.error(e.getMessage(), e);
				}
				return org.eclipse.core.runtime.Status.OK_STATUS;
			}
			
			private void waitForModuleDetectionToComplete() {
				while(getFactoryModel().isInterrogatingFEModules()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
			
			private boolean updateCPUFirmwareRecord(String instrumentCPUFirmwareVersion, String sfCPUFirmwareVersion) {
				return !instrumentCPUFirmwareVersion.equals(sfCPUFirmwareVersion);
			}
			
			private void updateInstrumentRecord() throws SalesforceException {
				// Nothing is written when the instrument has no Salesforce record or record ID, or
				// when running in developer mode.
				if (sfInstrument == null || sfInstrument.getId() == null || RuntimeOptions.isDeveloper()) return;
				if (updateCPUFirmwareRecord(getFirmwareString(), sfInstrument.getFirmwareVersion())) {
					updateInstrument = true;
					sfInstrument.setFirmwareType(getFirmwareType().getTypeInteger());
					sfInstrument.setFirmwareVersion(getFirmwareString());	
					logCPUFirmwareUpdateEvent();
				}
				updatePCBAFirmwareRecords();
				if (sfInstrument.getCPUType() == null && !uiModel.getCPUVersion().isBlank()) {
					updateInstrument = true;
					sfInstrument.setCPUType(uiModel.getCPUVersion());
				}
				// A single update is sent only if the CPU firmware, any PCBA firmware, or the CPU
				// type changed; otherwise Salesforce is left untouched.
				if(updateInstrument) SalesforceManager.updateInstrumentFirmwareRecords(sfInstrument);
			}
			
			private void logCPUFirmwareUpdateEvent() {
				// The previous version comes from local preferences first, falling back to the
				// Salesforce value when none is stored, and the preference is then overwritten
				// with the current firmware.
				String oldFirmwareVersionString = RBRPreferences.getFirmwareVersion(getSerialID());
				if (oldFirmwareVersionString == null || oldFirmwareVersionString.isEmpty()) {
					oldFirmwareVersionString = sfInstrument.getFirmwareVersion();
				}
				RBRPreferences.setFirmwareVersion(getSerialID(), getFirmwareString());
				logFirmwareUpgradeInInstrumentLogs(oldFirmwareVersionString, getFirmwareString());
				// The firmware update event goes into the usage database only for ordinary runs,
				// not for developer or factory runs.
				if (!RuntimeOptions.isDeveloper() && !RuntimeOptions.isFactory()) {
					FirmwareUpdateEvent updateEvent = new FirmwareUpdateEvent(getSerialID(), System.currentTimeMillis(), FirmwareVersion.of(oldFirmwareVersionString), getFirmwareVersion());
					DatabaseManager.getSingleton().writeEventToDatabase(updateEvent);
				}
			}
			
			private void updatePCBAFirmwareRecords() {
				updateConfiguredModuleList();
				for (SFPCBA pcba: sfInstrument.getSubassemlies()) {
					// Subassemblies with an address below 1 have no matching front-end module and
					// are skipped.
					if (pcba.getAddress() < 1) continue; 
						for (AbstractFEModule module: getFactoryModel().getConfiguredModules()) {
							if (module.getBaseAddress() == pcba.getAddress()) {
								// Only the first configured module whose base address matches the
								// subassembly is used; the break stops the search there.
								if(!module.getFirmwareVersionString().equals(pcba.getFirmwareVersion())) {
									pcba.setFirmwareVersion(module.getFirmwareVersionString());
									updateInstrument = true;
								}
								// The CPU module reports the instrument's numeric firmware type
								// instead of a module-level type string.
								String moduleFirmwareType = module.isCPUModule() ? String.valueOf(getFirmwareType().getTypeInteger()) : module.getFirmwareTypeString();
								if(!moduleFirmwareType.equals(pcba.getFirmwareType())) {
									pcba.setFirmwareType(moduleFirmwareType);
									updateInstrument = true;
								}
								break;
							}
						}
				}
			}
			
			private void logFirmwareUpgradeInInstrumentLogs(String oldFw, String newFw) {
				try {
					int banner = 80;
					// Integer division centres the title in an 80-column banner; any remainder
					// column is picked up by the right-hand loop below.
					int titlespaces = (banner - ("  UPDATED INSTRUMENT FIRMWARE  ").length())/2;
					StringBuilder builder = new StringBuilder(4096);
					builder.append(System.lineSeparator());
					//draw the updated firmware banner
					for(int i=0; i<titlespaces; ++i) builder.append("=");
					builder.append("  UPDATED INSTRUMENT FIRMWARE  ");
					// Pads the right side up to the full 80 columns, so an odd leftover width
					// lands on the right: 80 minus the 32-character title is 48, giving 24 "=" on
					// each side.
					for(int i=titlespaces + ("  UPDATED INSTRUMENT FIRMWARE  ").length(); i<banner; ++i) builder.append("=");
					builder.append(System.lineSeparator());
					
					//print ruskin version
					builder.append("RUSKIN:");
					builder.append(System.lineSeparator());
					builder.append("\t").append("VERSION: ").append(System.getProperty("Ruskin.fullversion"));
					builder.append(System.lineSeparator());
					
					//print logger info
					builder.append("LOGGER:");
					builder.append(System.lineSeparator());
					builder.append("\t").append(" MODEL: ").append(getModel()).append(System.lineSeparator());
					builder.append("\t").append("SERIAL: ").append(getSerialID()).append(System.lineSeparator());
					builder.append("\t").append(" OLDFW: ").append(oldFw).append(System.lineSeparator());
					builder.append("\t").append(" NEWFW: ").append(newFw).append(System.lineSeparator());
					builder.append(System.lineSeparator());
					
					//close off the block
					for(int i=0; i<banner; ++i) builder.append("-");
					Log4JLogger.getInstrumentLogger().info(builder.toString());
				}
				catch(Exception e) {
					LOG.error(e.getMessage());
				}
			}
		};
		// A system job runs in the background without showing up in the progress UI.
		job.setSystem(true);
		job.schedule();
	}

	public void insertNewBattery(Battery battery) {
		// Inserting a battery with the same chemistry as the installed one does nothing and
		// notifies no listeners.
		if(uiModel.getInstalledBatteryChemistry().equals(battery.getChemistryName())) {
			return;
		} else {
			uiModel.insertNewBattery(battery);
			InstrumentPower hardwarePower = hardwareModel.getDescription().getPowerInternal();
			// The used capacity is copied from hardware only when the hardware's internal power
			// reports the same chemistry; a different chemistry keeps the new battery's state.
			if(hardwarePower!=null && hardwarePower.getBatteryType().equalsIgnoreCase(battery.getChemistryName()) ){
				uiModel.updateUsedBatteryCapacityFromHardware();
			}
		}
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	public void insertFreshBattery() {
		uiModel.getDescription().insertFreshInternalBattery();
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	public void insertUsedBattery() {
		uiModel.updateUsedBatteryCapacityFromHardware();
	}

	public void syncBatteryUsageFromHardware() {
		uiModel.syncUsedBatteryCapacityFromHardware();
	}

	public void instrumentLost() {
		InstrumentRegistry instrumentregistry = (InstrumentRegistry)LocalInstrumentManager.getSingleton().getRegistry();
		instrumentregistry.removeInstrument(this);
		hardwareModel.instrumentLost();
	}

	@Override
	public void instrumentWarning(InstrumentWarning event) {
	}
	
	public boolean isAutoDeploying() {
		return autodeploying;
	}

	public boolean isAggregationEnabled() {
		return uiModel.isAggregationEnabled();
	}

	public boolean isAveragingEnabled() {
		return uiModel.isAveragingEnabled();
	}
	
	public boolean isBurstingEnabled() {
		return uiModel.isBurstingEnabled();
	}
	
	public boolean isCalibrated() {
		return uiModel.isCalibrated();
	}

	public boolean isCalibrationAllowed() {
		// Calibration is blocked on simulated instruments, while streaming, and during a fetch.
		if (!isSimulated() && !isCurrentlyStreaming() && !hardwareModel.isFetching()) {
			return true;
		}
		return false;
	}

	public boolean isCalibrationConfigured() {
		return !calibrationMode.isNone();
	}

	@Override
	public boolean isCalibrationRequired() {
		// Simulated instruments never require calibration; otherwise a single channel with an
		// expired calibration is enough.
		if (isSimulated()) return false;
		for (L2RuskinChannel channel : getChannels()) {
			if (channel.getCalibration()!=null && channel.getCalibration().isExpired()) return true;
		}
		return false;
	}

	public boolean isClockValid() throws RBRErrorException {
		return TimeUtils.isInstantWithinSyncWindow(getTime());
	}

	public boolean isConfigurationFileCompatible(BomConfiguration configuration) {
		updateConfiguredModuleList();
		return getFactoryModel().isConfigurationCompatible(configuration);
	}
	
	public List<ModuleFirmwareUpdateInfo> getConfigurationFileIncompatibleModuleInfoList(BomConfiguration configuration) {
		return getFactoryModel().getIncompatibleModuleInfoListForConfiguration(configuration);
	}

	public int[] getCorrectionChannelIndicies(int channelIndex) {
		// Index 0 gets no correction channels, and neither does an out-of-range index; both yield
		// an empty array.
		if (channelIndex>0 && channelIndex < uiModel.getChannelList().size()) return getChannel(channelIndex).getCalibration().getCorrectionChannelIndices();
		return new int[0];
	}
	
	public boolean isConfigurationSearchInProgress() {
		if (configurationSearch!=null && configurationSearch.isAlive()) return true;
		return false;
	}
	
	public boolean isConfigureForSSMConnection() {
		return uiModel.hasSSMConnection();
	}

	@Override
	public boolean isConnectedViaNetwork() {
		return hardwareModel.isConnectedViaNetwork();
	}

	public boolean isContinuousSamlingEnabled() {
		return uiModel.isContinuousSamplingEnabled();
	}

	public boolean isCurrentlyStreaming() {
		// Streaming means hardware streaming is enabled and logging is enabled at the same time.
		if (isHWStreamingEnabled() && isLoggingEnabled()) return true;
		return false;
	}

	public boolean isCustomProduct() {
		return Product.isCustomProduct(hardwareModel.getPartNumber());}

	public boolean isDataStorageEnabled() {
		return getDataFormat().isDataStorageEnabled();
	}

	public boolean isDevelopmentKit() {
		if (uiModel!=null && uiModel.isDevelopmentKit()) return true;
		return false;
	}
	
	public boolean isDeveloperVersion() {
		return uiModel.isDeveloperVersion();
	}

	public boolean isDirectionalSamplingEnabled() {
		return uiModel.isDirectionalSamplingEnabled();
	}
	
	public boolean isDirty() {
		return uiModel.isDirty();
	}
	
	public boolean isDownloading(){
		return hardwareModel.isDownloading();
	}

	@Override
	public boolean isDownloadAvailable() throws RBRFatalException, RBRErrorException {
		// No download while the instrument is erasing, downloading or writing parameters, or when
		// no memory has been used.
		if (getInstrumentState().isErasing() || isDownloading() || isWritingParameters() ||getMemoryUsed() <= 0) {
			return false;
		}
		return true;
	}
	
	public boolean isEnabled() {
		try {
			// When the state query fails, it is logged and treated as false instead of being
			// propagated.
			return getInstrumentState().isEnabled();
		} catch (RBRInstrumentException e) {
			LOG.error("Failed to get instrument state: "+e.getMessage());
		}
		return false;
	}
	
	public boolean isErasing() {
		try {
			return getInstrumentState().isErasing();
		} catch (RBRInstrumentException e) {
			LOG.error("Failed to get instrument state: "+e.getMessage());
		}
		return false;
	}

	private boolean isFactory() {
		return RuntimeOptions.isFactory();
	}

	public boolean isFastSampling() {
		// A sampling period below 1000 counts as fast; exactly 1000 does not.
		if (getLoggingSamplingPeriod()<1000) return true;
		return false;
	}

	public boolean isFetching() {
		return hardwareModel.isFetching();
	}

}
