/*
 * Saves a temporary channel calibration in a background job, and the path it takes depends on the
 * runtime role. Developers only render the PDF certificate and open it locally. The calibration
 * facility first writes the coefficients to the connected instrument, then creates a Salesforce
 * calibration record that notes whether the logger write worked, then attaches the certificate.
 * Subclasses supply the certificate and take the certificate number, which comes from the name of
 * the created record. Callers read the outcome through isSaveSucceeded and the certificate getters
 * once the job ends, since run always reports OK.
 */
package com.jalrivio.ruskin.common.job.calibration;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.salesforce.SFTechnician;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.CalibrationCertificate;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.pdf.certificates.PdfCertificate;
import com.jalrivio.ruskin.ui.instrument.InstrumentRegistry;
import com.jalrivio.ruskin.ui.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.ui.logger2.ICalibrationModel;
import com.sforce.ws.ConnectionException;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Background job for saving a calibration.
 */
public abstract class SaveCalibrationJob extends Job {
	
	private static final Logger LOG = Logger.getLogger(SaveCalibrationJob.class);
	
	private final String serialId;
	private final String model;
	private final L2RuskinChannel channel;
	private final int channelIndex;
	/**
	 * Volatile because run writes these on the job thread while callers read them from other
	 * threads after the job ends.
	 */
	private volatile boolean saveSucceeded;
	private volatile String certificateNumber;
	
	/**
	 * @param serialId The serial of the calibrated instrument.
	 * @param model The model of the calibrated instrument.
	 * @param channelIndex The 1-based index of the calibrated channel.
	 * @param channel The calibrated channel holding the temporary calibration.
	 */
	public SaveCalibrationJob(String serialId, String model, int channelIndex, L2RuskinChannel channel) {
		super("Save Calibration Job");
		
		this.serialId = serialId;		
		this.model = model;
		this.channelIndex = channelIndex;
		this.channel = channel;
	}
	
	public boolean isSaveSucceeded() {
		return saveSucceeded;
	}
	
	public String getCertificateNumber() {
		return certificateNumber;
	}
	
	/**
	 * The number is unset on the developer path, or when no record id came back, so the generic
	 * message is used then.
	 */
	public String getSuccessMessage() {
		
		if (certificateNumber == null || certificateNumber.isEmpty())
			return "Calibration certificate generated.";
		
		return String.format("Certificate %s created and uploaded successfully.", certificateNumber);
	}
	
	/**
	 * @return The certificate we want to save.
	 */
	public abstract PdfCertificate getCertificate() throws IOException;
	
	/**
	 * @param certificateNumber The number of the certificate we just created.
	 */
	protected abstract void setCertificateNumber(String certificateNumber);
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		
		// Developers only render and open the certificate locally
		if (RuntimeOptions.isDeveloper()) {
			// Outside both roles neither branch runs and saveSucceeded stays false.
			saveSucceeded = renderAndOpenDeveloperPdf();
		}
		// The calibration facility stores the calibration in the instrument and in Salesforce
		else if (RuntimeOptions.isCalibrationFacility()) {
			boolean storedInLogger = storeCalibrationInInstrument();
			// A failed logger write does not stop the Salesforce record; it only leaves out the
			// stored-in-logger time.
			saveSucceeded = storeCalibrationInSalesforce(storedInLogger);
		}
		
		// Success or failure is reported through saveSucceeded, not through the returned status.
		return Status.OK_STATUS;
	}
	
	/**
	 * @param calibrationId The id of the calibration in Salesforce.
	 * @param channel The instrument channel that was calibrated.
	 *
	 * @throws IOException
	 * @throws ConnectionException
	 */
	private void attachCertificateWithNumber(String calibrationId, SFChannel channel) throws IOException, ConnectionException {
		
		// With no record id there is nothing to attach to, and certificateNumber stays null.
		if (calibrationId == null || calibrationId.isEmpty()) return;
		
		SFCalibration created = SalesforceManager.retrieveCalibration(calibrationId);
		if (created != null) {
			certificateNumber = created.getName();
			// The subclass gets the number before rendering, so it can appear on the certificate.
			setCertificateNumber(created.getName());
		}
		
		PdfCertificate pdf = getCertificate();
		if (pdf == null) return;
		
		// Render the contents again as we may have added a certificate number
		pdf.renderContent();
		
		// For example, serial 12345 and channel "temperature" at index 1 give "12345_temp_1_" plus
		// the formatted calibration time plus ".pdf".
		final String certificateName = String.format("%s_%s_%d_%s.pdf", serialId, channel.getName().substring(0, 4), channel.getChannelIndex(),
				TimeUtils.formatInstantForFilename(getCalibrationTime()));
		SalesforceManager.attachDocumentToCalibration(certificateName, calibrationId, pdf.getBytes());
	}
	
	private long getCalibrationTime() {
		IL2Calibration calibration = getTemporaryCalibration();
		// Falls back to the current time when there is no temporary calibration.
		return calibration == null ? System.currentTimeMillis() : calibration.getCalibrationTime();
	}
	
	private String getInstrumentDetectionName() {
		// Builds the registry lookup key as model then serial, for example "X 123".
		return String.format("%s %s", model, serialId);
	}
	
	private IL2Calibration getTemporaryCalibration() {
		return channel == null ? null : channel.getTemporaryCalibration();
	}
	
	private boolean renderAndOpenDeveloperPdf() {
		
		try {
			
			PdfCertificate pdf = getCertificate();
			if (pdf == null) return false;
			
			String pdfFileName = String.format("%s_%s_%d_%s.pdf", serialId, channel.getName().substring(0, 4), channel.getIndex(),
					TimeUtils.formatInstantForFilename(getCalibrationTime()));
			CalibrationCertificate.renderAndOpenLocally(pdf, pdfFileName);
			return true;
		}
		catch (IOException e) {
			LOG.error("Failed to write developer calibration certificate: " + e.getMessage());
			return false;
		}
	}
	
	private boolean storeCalibrationInInstrument() {
		
		// Get the instrument
		InstrumentRegistry instrumentregistry = (InstrumentRegistry)LocalInstrumentManager.getSingleton().getRegistry();
		ICalibrationModel instrument = (ICalibrationModel)instrumentregistry.getInstrument(getInstrumentDetectionName());
		
		// An instrument that is not in the registry counts as not stored, and the Salesforce step
		// still runs.
		if (instrument == null) return false;
		
		// Store the calibration
		try {
			if (instrument.setCalibrationCoefficients(new IL2Calibration[]{getTemporaryCalibration()})) {
				return true;
			}
		}
		catch (RBRInstrumentException e) {
			LOG.error(e.getMessage());
		}
		
		return false;
	}
	
	private boolean storeCalibrationInSalesforce(boolean storedInLogger) {
		
		try {
			// Get the instrument from Salesforce
			SFInstrument instrument = SalesforceManager.getSFDescription(serialId);
			// channelIndex is 1-based while the Salesforce lookup is 0-based, so channel 1 maps to
			// position 0.
			SFChannel channel = SalesforceManager.getChannelOnIndex(instrument, channelIndex - 1);
			SFCalibration sfCalibration = getTemporaryCalibration().toSFCalibration();
			// Set the operator
			SFTechnician tech = SalesforceManager.getTechnician(RuntimeOptions.getOperator());
			// Returning here happens before addCalibration, so no record is created without an
			// operator.
			if (tech == null) {
				LOG.error("Unable to get technician record");
				UserNotification.error("Calibration not saved", "Unable to get the technician record.");
				return false;
			}
			sfCalibration.setOperator(tech.getId());
			// Set the stored in logger timestamp
			if (storedInLogger) {
				sfCalibration.setDateStoredInLogger(System.currentTimeMillis());
			}
			// The flag is always cleared here, whatever the calibration itself held.
			sfCalibration.setHasKValue(false);
			
			String calibrationId = SalesforceManager.addCalibration(instrument, channel, sfCalibration);
            // Attaching runs only after the record exists, because it needs the record id and its
            // name.
            attachCertificateWithNumber(calibrationId, channel);
			
			return true;
		} catch (IOException|ConnectionException e) {
			LOG.error(e.getMessage(), e);
			UserNotification.error("Salesforce record issue", e.getMessage());
			return false;
		}
	}
}
