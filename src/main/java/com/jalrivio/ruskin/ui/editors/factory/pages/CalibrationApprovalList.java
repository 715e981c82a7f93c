/*
 * Holds the shared list of calibrations awaiting approval, fetched from Salesforce, and runs each
 * remote action (search, approve, reject, certificate load) on its own background thread so
 * callers return at once. Callers start an action, poll the matching isXxx method until it turns
 * false, then read getErrorMessage for the outcome. Failures are written into the single
 * errorMessage field, which stays set until clearErrors. Approve and reject use whatever approver
 * is set when they run, which is null until a search or setApprover sets one.
 */
package com.jalrivio.ruskin.ui.editors.factory.pages;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.salesforce.SFTechnician;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.sforce.ws.ConnectionException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.ui.PartInitException;

public class CalibrationApprovalList {

	private static CalibrationApprovalList instance;
	private static final Logger LOG = Logger.getLogger(CalibrationApprovalList.class);
	/**
	 * Synchronized because background threads clear, fill and remove from this list while the UI
	 * reads and sorts it. getCalibrations hands out this same list object.
	 */
	private List<SFCalibration> calibrations = Collections.synchronizedList(new ArrayList<SFCalibration>());
	/**
	 * Each search replaces this list with a new one rather than editing it in place, so a
	 * reference taken from getTechnicianList can be stale after a reload.
	 */
	private List<SFTechnician> technicians = new ArrayList<SFTechnician>();
	private SFTechnician approver;

	/**
	 * Never null: setSerialNumberFilter turns null into an empty string before storing it.
	 */
	private volatile String serialNumberFilter = "";
	private String errorMessage = "";

	/**
	 * Each start method replaces its reference, so the isXxx checks report only on the most
	 * recently started thread of that kind. An earlier thread of the same kind may still be
	 * running.
	 */
	private SearchSFThread searchThread;
	private ApproveCalibrationThread approvalThread;
	private RejectCalibrationThread rejectThread;
	private LoadCertificateThread loadCertificateThread;

	private CalibrationApprovalList() {}

	public static CalibrationApprovalList getInstance() {
		if( instance == null ) {
			instance = new CalibrationApprovalList();
		}
		return instance;
	}
 
	public void approveCalibration(SFCalibration calibration, boolean print) {
		approvalThread = new ApproveCalibrationThread(calibration, print);
		approvalThread.start();
	}

	public void clearErrors() {
		errorMessage = "";
	}

	public SFTechnician getApprover() {
		return approver;
	}

	public List<SFCalibration> getCalibrations() {
		return calibrations;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public List<SFTechnician> getTechnicianList() {
		return technicians;
	}

	public boolean isApprovalInProgress() {
		if (approvalThread != null && approvalThread.isAlive()) {
			return true;
		}
		return false;
	}

	public boolean isLoading() {
		if( searchThread != null && searchThread.isAlive() ) {
			return true;
		}
		return false;
	}

	public boolean isLoadingCertificate() {
		if( loadCertificateThread != null && loadCertificateThread.isAlive() ) {
			return true;
		}
		return false;
	}

	public boolean isRejectionInProgress() {
		if (rejectThread != null && rejectThread.isAlive()) {
			return true;
		}
		return false;
	}

	public void loadCertificate(SFCalibration cal) {
		loadCertificateThread = new LoadCertificateThread( cal );
		loadCertificateThread.start();
	}

	public void rejectCalibration(SFCalibration cal) {
		rejectThread = new RejectCalibrationThread(cal);
		rejectThread.start();
	}

	public void reloadCalibrations() {
		searchThread = new SearchSFThread();
		searchThread.start();

	}

	public void setApprover(SFTechnician approver) {
		this.approver = approver;
	}

	public void setSerialNumberFilter( String serialNumber ) {
		this.serialNumberFilter = serialNumber != null ? serialNumber : "";
	}

	public void sortCalibrationList( SortableProperties column ) {

		LOG.info( "Sorting table by: " + column.toString() );

		switch( column ) {

		case CALIBRATIONID: {
			Collections.sort(calibrations, (cal1, cal2) -> cal1.getName().compareTo(cal2.getName()) );
			break;
		}

		case DATE: {
			Collections.sort(calibrations, (cal1, cal2) -> Long.compare(cal1.getCalibrationDate(), cal2.getCalibrationDate()));
			break;
		} 

		case INSTRUMENT: {
			Collections.sort(calibrations, (cal1, cal2) -> cal1.getInstrumentName().compareTo(cal2.getInstrumentName()) );
			break;
		} 

		case CHANNEL: {

			Collections.sort( calibrations, (cal1, cal2) -> {

				// Orders by channel key, then by channel index within the same key. For example,
				// two calibrations with the same key and indices 2 and 1 end up ordered index 1,
				// then index 2.
				int value = cal1.getChannelKey().compareTo(cal2.getChannelKey());
				if( value == 0 ) {
					return Integer.compare( cal1.getChannelIndex(), cal2.getChannelIndex() );
				}
				else {
					return value;
				}
			});

			break;
		} 
		case OPERATOR: {

			Collections.sort( calibrations, (cal1, cal2) -> {

				String operator1 = null;
				String operator2 = null;

				// Looks up both operator ids by id in the current technician list and compares the
				// matching user names. An id with no matching technician counts as unknown. If
				// cal1's operator is unknown and cal2's maps to a name, the result is -1, so cal1
				// comes first; two unknowns compare equal.
				for( SFTechnician tech : getTechnicianList() ) {
					if( tech.getId().equals( cal1.getOperator() ) ) {
						operator1 = tech.getUserName();
					}
					if( tech.getId().equals( cal2.getOperator() ) ) {
						operator2 = tech.getUserName();
					}
				}
				// Unknown operators sort first
				return operator1 != null ? ( operator2 != null ? operator1.compareTo( operator2 ) : 1 ) : operator2 != null ? -1 : 0;

			});

			break;
		} 

		default: 
			break;

		}
	}

	public enum SortableProperties {
		CALIBRATIONID,
		DATE,
		INSTRUMENT,
		CHANNEL,
		OPERATOR,
	};

	private class SearchSFThread extends Thread {

		@Override
		public void run() {

			try {
				// The list is emptied before the remote call returns, so a reader mid-search sees
				// it empty. If retrieval throws, it stays empty.
				calibrations.clear();
				calibrations.addAll( SalesforceManager.retrieveCalibrationsForApproval( serialNumberFilter ) );
				technicians  = SalesforceManager.getTechnicians();

				// A default is chosen only when no approver is set, so an approver chosen through
				// setApprover survives reloads. The default is the technician whose user name
				// equals the runtime operator, or null if none matches.
				if( approver == null ) {
					approver = getApprover( RuntimeOptions.getOperator() );
				}
			} catch (SalesforceException e) {
				errorMessage = String.format("Failed to retrieve calibrations or technicians: %s", e.getMessage() );
				LOG.error( errorMessage, e );
			}
		}

		private SFTechnician getApprover( String name ) {
			for( SFTechnician tech : technicians ) {
				if( tech.getUserName().equals( name ) ) {
					return tech;
				}
			}
			return null;
		}
	}

	private class RejectCalibrationThread extends Thread {

		private final SFCalibration calibration;

		public RejectCalibrationThread( SFCalibration cal ) {
			this.calibration = cal;
		}

		@Override
		public void run() {
			try {
				// On success the calibration is dropped from the shared list so it no longer shows
				// as pending. On failure it stays in the list and the error is recorded.
				calibration.reject( approver );
				calibrations.remove( calibration );
			} catch (ConnectionException e) {
				errorMessage = String.format("Failed to reject calibration: %s", e.getMessage() );
				LOG.error( errorMessage, e );
			}
		}
	}

	private class LoadCertificateThread extends Thread {

		private final SFCalibration calibration;

		public LoadCertificateThread( SFCalibration cal ) {
			this.calibration = cal;
		}

		@Override
		public void run() {
			try {
				LOG.info(  "Factory Approval Page: loading certificate for calId: " + calibration.getCalID() );
				// Fills the certificate into the given calibration object; the shared list is not
				// changed.
				SalesforceManager.populateCertificate( calibration );
			} catch (SalesforceException e) {
				errorMessage = String.format("Failed to retrieve calibration certificate: %s", e.getMessage() );
				LOG.error( errorMessage, e );
			}
		}
	}

	private final class ApproveCalibrationThread extends Thread {

		private final SFCalibration calibration;
		private final boolean print;

		public ApproveCalibrationThread( SFCalibration calibration, boolean print ) {
			this.calibration = calibration;
			this.print = print;
		}

		@Override
		public void run() {

			try {
				calibration.approve( approver );
				// The entry is removed before printing, so a print failure does not put it back.
				// printCertificate logs its own errors and does not set errorMessage.
				calibrations.remove( calibration );
				printCertificate();

			} catch (ConnectionException | IOException e) {
				LOG.error( e.getMessage() );
				errorMessage = e.getMessage();
			}
		}

		private void printCertificate() {
			if( ! print ) {
				return;
			}

			try {

				// The certificate bytes are written to a temporary PDF marked for deletion when
				// the JVM exits, so the file handed to the viewer lasts only for the session.
				File tempFile = File.createTempFile("calibrationCertificate", ".pdf");
				tempFile.deleteOnExit();

				try ( FileOutputStream tempOut = new FileOutputStream( tempFile ) ) {
					tempOut.write( calibration.getCertificateBody() );
				}
				FileUtilities.openPDF( tempFile );
			}
			catch( IOException | PartInitException e ) {
				LOG.error( e.getMessage(), e );
			}
		}
	}
}
