/*
 * Exposes factory-level instrument operations to the UI by forwarding each call to the server
 * object inherited from L1Proxy, which is built from the L1ServerModel handed to the constructor.
 * Every method passes its arguments through unchanged, returns the server's result unchanged, and
 * lets any of the three RBR exceptions raised by the server propagate to the caller. The class
 * holds no fields of its own, so all state lives behind the server, and no method here checks
 * arguments or enforces an order between calls.
 */
package com.jalrivio.ruskin.ui.core.factory;

import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.L1ServerModel;
import com.jalrivio.ruskin.ui.core.logger.L1Proxy;

import java.net.MalformedURLException;

/**
 * Adds factory calls on top of L1Proxy; since every method only delegates, a change in what a call
 * actually does has to be made on the server side, not here.
 */
public class L1FactoryProxy extends L1Proxy {

	/**
	 * Hands the model to the L1Proxy constructor, which sets up the inherited server used by every
	 * method below; the MalformedURLException in the signature can only come from that super call,
	 * as nothing else here throws it.
	 */
	public L1FactoryProxy(L1ServerModel lm) throws MalformedURLException {
		super(lm);
	}

	/**
	 * The ID string is forwarded without validation or trimming, so a null or empty value reaches
	 * the server as given.
	 */
	public void configInstrumentIDString(String id) throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.configInstrumentIDString(id);
	}

	/**
	 * The factoryGet...Level getters return a boxed Integer straight from the server; no default
	 * is substituted and no range is checked here, so callers must handle whatever the server
	 * yields.
	 */
	public Integer factoryGetAdvancedCommsLevel() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.factoryGetAdvancedCommsLevel();
	}

	public Integer factoryGetAveragingLevel() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.factoryGetAveragingLevel();
	}

	public Integer factoryGetCurrentPicInterrogationAddress() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.factoryGetCurrentPicInterrogationAddress();
	}

	public Integer factoryGetEngUnitsLevel() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.factoryGetEngUnitsLevel();
	}

	public Integer factoryGetMaxDownloadBaud() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.factoryGetMaxDownloadBaud();
	}

	public Integer factoryGetModemCtrLevel() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.factoryGetModemCtrLevel();
	}

	public Integer factoryGetRSCommLevel() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.factoryGetRSCommLevel();
	}

	public Integer factoryGetStartCharLevel() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.factoryGetStartCharLevel();
	}

	public Integer factoryGetThresholdingLevel() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.factoryGetThresholdingLevel();
	}

	/**
	 * Passes the server's Boolean through unchanged; the method name as spelled is the one shared
	 * with the server call.
	 */
	public Boolean factoryGHasTestingCapability() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.factoryGHasTestingCapability();
	}

	/**
	 * Returns a primitive boolean, unlike the Boolean-returning factoryIsCapableHysteresis, so its
	 * result can never be null to the caller.
	 */
	public boolean factoryHasHysteresis() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.factoryHasHysteresis();
	}

	public Boolean factoryHasMultiDrop() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.factoryHasMultiDrop();
	}

	public Boolean factoryHasPuck() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.factoryHasPuck();
	}

	/**
	 * Only forwards the request and adds no waiting or polling of its own;
	 * isFinishedFrontEndInterrogation and factoryStopInterrogationOfFrontEndCards are the related
	 * calls a caller can use afterwards.
	 */
	public void factoryInterrogateFrontEndCards() throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.factoryInterrogateFrontEndCards();
	}

	public boolean factoryIsCapableAveraging() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.factoryIsCapableAveraging();
	}

	public boolean factoryIsCapableBatteryReadout() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.factoryIsCapableBatteryReadout();
	}

	public Boolean factoryIsCapableEngUnits() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.factoryIsCapableEngUnits();
	}

	public Boolean factoryIsCapableExtPower() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.factoryIsCapableExtPower();
	}

	/**
	 * Declares the same three exceptions as the other methods, just listed in a different order,
	 * which makes no difference to callers.
	 */
	public boolean factoryIsCapableFrontEndComms() throws RBRWarningException, RBRErrorException, RBRFatalException {
		return server.factoryIsCapableFrontEndComms();
	}
	
	public Boolean factoryIsCapableHFsampling() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.factoryIsCapableHFsampling();
	}
	
	public Boolean factoryIsCapableHysteresis() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.factoryIsCapableHysteresis();
	}	

	public Boolean factoryIsCapableModemCtr() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.factoryIsCapableModemCtr();
	}
	
	public Boolean factoryIsCapableMultiDropRS485() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.factoryIsCapableMultiDropRS485();
	}

	public Boolean factoryIsCapableProfiling() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.factoryIsCapableProfiling();
	}
	
	public Boolean factoryIsCapablePuck() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.factoryIsCapablePuck();
	}

	public Boolean factoryIsCapableRealtime() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.factoryIsCapableRealtime();
	}

	public Boolean factoryIsCapableThresholding() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.factoryIsCapableThresholding();
	}

	public Boolean factoryIsCapableWaves() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.factoryIsCapableWaves();
	}

	/**
	 * Forwards the request with no state kept here, so repeated calls each go to the server.
	 */
	public void factoryOpenFrontEndCommsChannel() throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.factoryOpenFrontEndCommsChannel();
	}

	/**
	 * The calFile string is forwarded as given; this class neither opens nor checks it.
	 */
	public void factoryResetCalibrationCoefficients(String calFile) throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.factoryResetCalibrationCoefficients(calFile);
	}

	/**
	 * The char array is handed over by reference with no copy made here, so the caller should not
	 * change it while the server may still be using it.
	 */
	public void factorySetBasicConfigurationTable(char[] configTable) throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.factorySetBasicConfigurationTable(configTable);
	}

	/**
	 * Each factorySetCapable... setter forwards a single flag; whether it reaches the instrument
	 * at once or only through one of the factoryWrite... calls is decided by the server, not by
	 * this proxy.
	 */
	public void factorySetCapableAveraging(boolean isAbleToDo) throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.factorySetCapableAveraging(isAbleToDo);
	}

	public void factorySetCapableEngUnits(boolean isAbleToDo) throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.factorySetCapableEngUnits(isAbleToDo);
	}

	public void factorySetCapableExtendedDataRange(boolean isAbleToDo) throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.factorySetCapableExtendedDataRange(isAbleToDo);
	}

	public void factorySetCapableExtPower(boolean isAbleToDo) throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.factorySetCapableExtPower(isAbleToDo);		
	}

	public void factorySetCapableHFsampling(boolean isAbleToDo) throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.factorySetCapableHFsampling(isAbleToDo);
	}

	public void factorySetCapableHysteresis(boolean isAbleToDo) throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.factorySetCapableHysteresis(isAbleToDo);		
	}
		
	public void factorySetCapableModemCtr(boolean isAbleToDo) throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.factorySetCapableModemCtr(isAbleToDo);		
	}

	public void factorySetCapableMultiDropRS485(boolean isAbleToDo) throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.factorySetCapableMultiDropRS485(isAbleToDo);		
	}

	public void factorySetCapableProfiling(boolean isAbleToDo) throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.factorySetCapableProfiling(isAbleToDo);
	}
	
	public void factorySetCapablePuck(boolean isAbleToDo) throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.factorySetCapablePuck(isAbleToDo);
	}

	public void factorySetCapableRealtime(boolean isAbleToDo) throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.factorySetCapableRealtime(isAbleToDo);
	}

	public void factorySetCapableThresholding(boolean isAbleToDo) throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.factorySetCapableThresholding(isAbleToDo);		
	}

	public void factorySetCapableWaves(boolean isAbleToDo) throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.factorySetCapableWaves(isAbleToDo);		
	}

	/**
	 * Forwards the primitive flag; because the parameter is primitive, a null cannot be passed.
	 */
	public void factorySetEngineeringUnitsOutputEnabled(boolean isEnabled) throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.factorySetEngineeringUnitsOutputEnabled(isEnabled);
	}

	/**
	 * Takes a boxed Boolean, unlike the primitive-flag setters, so a null from the caller is
	 * passed on to the server unchanged.
	 */
	public void factorySetHasGenericSerial(Boolean isEnabled) throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.factorySetHasGenericSerial(isEnabled);
	}

	/**
	 * The Integer timing values here and in the setters below are forwarded without range or null
	 * checks, and no units are applied by this class.
	 */
	public void factorySetLoggerConversionTime(Integer conversionTimeNow) throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.factorySetLoggerConversionTime(conversionTimeNow);
	}

	public void factorySetLoggerLatency(Integer latency) throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.factorySetLoggerLatency(latency);
	}

	public void factorySetLoggerModemBackPorch(Integer backPorch) throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.factorySetLoggerModemBackPorch(backPorch);
	}

	public void factorySetLoggerModemFrontPorch(Integer frontPorch) throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.factorySetLoggerModemFrontPorch(frontPorch);
	}

	/**
	 * Both levels are passed in the order given, active first and inactive second; the proxy does
	 * not check that they differ.
	 */
	public void factorySetModemDTRLevels(Integer modemActiveLevelNew, Integer modemInactiveLevelNew) throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.factorySetModemDTRLevels(modemActiveLevelNew, modemInactiveLevelNew);
	}

	public void factoryStopInterrogationOfFrontEndCards() throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.factoryStopInterrogationOfFrontEndCards();
	}

	/**
	 * The factoryWrite... methods take no arguments and act only on whatever the server currently
	 * holds, so any setters meant to be included must be called before them.
	 */
	public void factoryWriteAdvancedFeatureConfigTable() throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.factoryWriteAdvancedFeatureConfigTable();		
	}

	public void factoryWriteConfigurationTable() throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.factoryWriteConfigurationTable();
	}

	public void factoryWriteExtendedConfigurationTable()	throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.factoryWriteExtendedConfigurationTable();		
	}

	public void factoryWriteFactoryModemCtrl() throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.factoryWriteFactoryModemCtrl();
	}

	public void factoryWriteSuppresstionMask() throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.factoryWriteSuppresstionMask();		
	}

	/**
	 * Calls the server method spelled factoryHasUVComms; callers of this proxy must use the
	 * proxy's own spelling of the name.
	 */
	public Boolean fatcoryHasUVComms() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.factoryHasUVComms();		
	}

	/**
	 * The firmware string is returned exactly as the server supplies it.
	 */
	public String getFirmwareString() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.getFirmwareString();
	}

	/**
	 * The channel number is forwarded without a bounds check, so an out-of-range value is handled,
	 * or rejected, by the server.
	 */
	public String getFrontEndCard(int channelNumberWanted) throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.getFrontEndCard(channelNumberWanted);
	}

	/**
	 * Returns the server's array reference directly; no copy is made here, so changes to the array
	 * are not isolated from the server by this proxy.
	 */
	public Integer[] getInstrumentChannelAddresses() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.getInstrumentChannelAddresses();
	}

	public String getInstrumentIDString() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.getInstrumentIDString();
	}

	/**
	 * Returns the boxed delay as supplied; no unit conversion happens here.
	 */
	public Integer getInstrumentSampleConversionDelay() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.getInstrumentSampleConversionDelay();
	}

	/**
	 * Together with the porch getters below, returns the server's current modem values unchanged,
	 * whether or not readModemConfigurationTable has been called first.
	 */
	public Integer getModemActiveLevel() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.getModemActiveLevel();
	}

	public Integer getModemBackPorch() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.getModemBackPorch();
	}

	public Integer getModemFrontPorch() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.getModemFrontPorch();
	}

	/**
	 * Returns a primitive boolean, so the result is never null to the caller.
	 */
	public boolean isFinishedFrontEndInterrogation() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.isFinishedFrontEndInterrogation();
	}

	/**
	 * Triggers the read on the server; nothing read is cached in this class.
	 */
	public void readModemConfigurationTable() throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.readModemConfigurationTable();
	}

	/**
	 * Forwards the reset with no local effect; setNewStartCharacteristics is the related call for
	 * applying new values.
	 */
	public void resetStartCharacteristics() throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.resetStartCharacteristics();
	}

	/**
	 * The Object array is untyped here; the element types and their order are fixed by the server,
	 * so callers must cast according to it.
	 */
	public Object[] retrieveFrontEndCardDetails() throws RBRWarningException, RBRFatalException, RBRErrorException {
		return server.retrieveFrontEndCardDetails();
	}

	/**
	 * The flag is forwarded unchanged; the proxy keeps no copy of it.
	 */
	public void setBatteryVoltageDuringRealtimeEnabled(boolean isEnabled) throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.setBatteryVoltageDuringRealtimeEnabled(isEnabled);
	}

	/**
	 * The boxed baud value is forwarded without checking it against factoryGetMaxDownloadBaud or
	 * any other limit.
	 */
	public void setFactoryDefaultConnectionSpeed(Integer connectionBaud) throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.setFactoryDefaultConnectionSpeed(connectionBaud);
	}

	/**
	 * Forwards the on or off flag and keeps no record of it here.
	 */
	public void setFSMOKToPing(boolean isOn) throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.setFSMOKToPing(isOn);		
	}

	public void setNewStartCharacteristics() throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.setNewStartCharacteristics();
	}

	/**
	 * The flag is forwarded unchanged, like its battery-voltage counterpart above.
	 */
	public void setSerialDuringRealtimeEnabled(boolean isEnabled) throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.setSerialDuringRealtimeEnabled(isEnabled);
	}

	/**
	 * Forwards the mode switch; this class keeps no record of which mode the instrument is in.
	 */
	public void switchToNormalMode() throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.switchToNormalMode();
	}

	/**
	 * Takes no arguments, so what gets written is whatever the server holds at the time of the
	 * call.
	 */
	public void writeAutorangingInformation() throws RBRWarningException, RBRFatalException, RBRErrorException {
		server.writeAutorangingInformation();		
	}
}
