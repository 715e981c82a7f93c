/*
 * Client model for ASN instruments that exposes the AsnDescription's valve, data-format and
 * config-type settings to the UI. It builds a serial-streaming live dataset from that description.
 * It writes the description to the logger and, on success, records it as the UI model's hardware
 * description. For factory work it builds the personality record as JSON and PDF, attaches both to
 * the instrument in Salesforce outside developer mode, and forces the ASN00 data format before
 * shipment.
 */
package com.jalrivio.ruskin.ui.model.gen4.asn;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.instrument.StreamMode;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.configuration.json.AsnJsonCreator;
import com.jalrivio.ruskin.data.configuration.json.FileDescription;
import com.jalrivio.ruskin.data.configuration.json.model.JsonFileTemplate;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.gen4.asn.AsnDescription;
import com.jalrivio.ruskin.data.gen4.asn.ConfigType;
import com.jalrivio.ruskin.data.gen4.asn.DataFormat;
import com.jalrivio.ruskin.data.gen4.asn.ValveStatus;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.database.sqlite.datatypes.StreamSettings;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.ContinuousSchedule;
import com.jalrivio.ruskin.database.sqlite.types.ChannelGroup;
import com.jalrivio.ruskin.factory.product.Product;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.gen4.asn.AsnServerModel;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AsnClientModel extends ClientL2Model {
	
	private final static Logger LOG = Logger.getLogger(AsnClientModel.class);
	/**
	 * Kept with its ASN type so reboot and the AsnDescription write can be called without casting.
	 */
	private final AsnServerModel serverModel;

	public AsnClientModel(AsnServerModel server, Map<String, Object> swtInstrument) {
		super(server, swtInstrument);
		this.serverModel = server;
	}
	
	/**
	 * Creates a live dataset for serial streaming from the instrument.
	 */
	@Override
	public RSKDataset createLiveDataset() throws RBRFatalException, RBRErrorException {
		// The base dataset is extended with modules, one channel group, one schedule and stream
		// settings.
		RSKDataset dataset = super.createLiveDataset();
		
		dataset.addModules(getDescription().getSupportingModuleList());
		
		// A single group holds every channel index in the description's label map. The schedule
		// refers to it by this same label string, so the two must match.
		ChannelGroup cg = new ChannelGroup("default_group", getDescription().getChannelIndexLabelMap().keySet());
		dataset.addChannelGroups(List.of(cg));
		
		// The schedule runs continuously at the description's logging period, and its state
		// follows whether profile detection is enabled.
		ContinuousSchedule cs = new ContinuousSchedule("default_schedule",
				getDescription().getLoggingSamplingPeriod(),
				State.getState(getDescription().getParameters().isProfileDetectionEnabled()));
		cs.setStream(StreamMode.SERIAL);
		cs.setChannelGroupLabels(List.of("default_group"));
		
		dataset.addSchedules(List.of(cs));
		
		dataset.setIsStreaming(true);
		// Stream settings are fixed to RS232 serial at 19200 baud and linked to the dataset
		// through its id.
		StreamSettings ss = new StreamSettings();
		ss.setDatasetId(dataset.getId());
		ss.setBaudRate(19200);
		ss.setSerialEnabled(true);
		ss.setSerialMode(L2SerialMode.RS232.name());
		dataset.setStreamSettings(ss);
		
		// The dataset is stored on the model as well as returned.
		setDataset(dataset);
		
		return dataset;
	}
	
	public ConfigType getConfigType() {
		return getDescription().getConfigType();
	}
	
	public DataFormat getDataType() {
		return getDescription().getDataType();
	}
	
	@Override
	public AsnDescription getDescription() {
		// Every ASN getter and setter here goes through this cast, so a non-ASN description throws
		// ClassCastException.
		return (AsnDescription) super.getDescription();
	}
	
	@Override
	public String getInstrumentName() {
		return getModel();
	}
	
	public String getValveOffset() {
		return getDescription().getValveOffset();
	}
	
	public ValveStatus getValveStatus() {
		return getDescription().getValveStatus();
	}
	
	@Override
	public boolean isAsnDevice() {
		// Decided by the hardware model's firmware type, not by the description.
		return this.hardwareModel.getFirmwareType().isASN();
	}

	public boolean isCalDataType() {
		return getDescription().getDataType().isCalBinary();
	}

	public void reboot() {
		try {
			// A communication failure is only logged; the caller gets no result or exception.
			serverModel.reboot();
		} catch (InstrCommException e) {
			LOG.error("Could not reboot the instrument :" + e.getMessage());
		}
	}

	public void setConfigType(ConfigType configType) {
		getDescription().setConfigType(configType);
	}
	
	public void setDataType(DataFormat dataType) {
		getDescription().setDataType(dataType);
	}

	public void setResetValve(boolean reset) {
		getDescription().setResetValve(reset);
	}

	public void setValveStatus(ValveStatus valveStatus) {
		getDescription().setValveStatus(valveStatus);
	}

	@Override
	public void updateShippingDescription() throws RBRInstrumentException, InstrCommException {
		Product product = new Product(getProductCode());
		// The shipping description comes from the UI model's description, applied through a
		// Product looked up by product code.
		product.updateShippingDescription(uiModel.getDescription());
	}

	@Override
	public boolean writeDescriptionToLogger() throws RBRFatalException, RBRWarningException, RBRErrorException {
		final boolean success = serverModel.writeDescriptionToLogger(getDescription());
		if (success) {
			// The hardware copy is replaced only when the logger accepted the write, so after a
			// failure it still matches the logger.
			uiModel.setHwDescription(getDescription());
		}
		return success;
	}
	
	@Override
	protected void createPersonalityRecord(String jsonFilename, String pdfFilename, FileDescription fileDescription, InstrumentDescription instrDescription) throws IOException, SalesforceException {
		final JsonFileTemplate json = AsnJsonCreator.getJsonFileTemplate((AsnDescription) instrDescription, getFactoryModel().getSFDescription(), fileDescription, "0018022rev1");
		// The serial is parsed as an integer and printed back, dropping leading zeros: "0012345"
		// becomes "12345". A non-numeric serial throws NumberFormatException.
		final String sn = String.valueOf(Integer.parseInt(instrDescription.getSerialID()));
		
		byte[] jsonBytes = AsnJsonCreator.getJsonBytes(json);
		byte[] sheetBytes = AsnJsonCreator.getShippingRecordBytes(json);
		
		// The warning is raised before any upload, from the same template and Salesforce
		// description.
		warnOfPcbasWithoutAddress(json, getFactoryModel().getSFDescription());
		
		// Developer mode skips the Salesforce attachments, but the PDF is still opened below.
		if (!RuntimeOptions.isDeveloper()) {
			SalesforceManager.attachDocumentToInstrument(sn, jsonFilename, jsonBytes);
			SalesforceManager.attachDocumentToInstrument(sn, pdfFilename, sheetBytes);
		}
		
		openPDF("Personality record", sheetBytes, true);
	}
	
	@Override
	protected boolean finalizeShipment() {
		// The data format is always forced to ASN00 before shipment. If the write fails or throws,
		// false is returned after showing an error; the writing-parameters flag is cleared either way.
		try {
			setIsWritingParameters(true);
			// ASN00 is set on the description before the write and stays set even when the write
			// fails.
			getDescription().setDataType(DataFormat.ASN00);
			if (writeDescriptionToLogger())
				return true;
			showError("Prepare for shipment error",
					"The instrument did not accept all of the shipment settings. Check the log, then configure the instrument for shipment again.");
			return false;
		} catch (final Throwable e) {
			LOG.error(e.getMessage(), e);
			showError("Prepare for shipment error", e.getMessage());
			return false;
		} finally {
			setIsWritingParameters(false);
		}
	}

}
