/*
 * Loads calibration records for the instruments of one work order on background threads, and lets
 * the UI print, zip or upload their certificates. setWorkOrder starts a thread that fetches the
 * instrument serials and notifies observers with that list. When the list is not empty, it then
 * starts a second thread that fills the shared serial-to-calibrations cache for each serial not
 * yet loaded. setSelectedInstrument fetches one instrument first and then restarts that pass.
 * Observers receive the instrument list, one calibration list, or no argument once a pass has
 * attempted a fetch; getInstance shares one instance.
 */
package com.jalrivio.ruskin.ui.editors.factory.pages;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.salesforce.SFAttachment;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.calibration.certificates.PDFCertificate;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.dataset.MiscUtils;
import com.jalrivio.ruskin.data.dataset.ZipUtils;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;
import java.util.Observable;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.eclipse.ui.PartInitException;

public class CalibrationsToPrintByWorkOrder extends Observable {

	private static final Logger LOG = Logger.getLogger(CalibrationsToPrintByWorkOrder.class);
	
	private static CalibrationsToPrintByWorkOrder instance;
	
	/**
	 * Creates the shared instance lazily, on the first call.
	 */
	public static CalibrationsToPrintByWorkOrder  getInstance() {
		if(instance == null) {
			instance = new CalibrationsToPrintByWorkOrder();
		}
		return instance;
	}
	
	private CalibrationsToPrintByWorkOrder() { }
	// All the Considered Instruments by the actual Work Order
	private ArrayList<String> instruments;
	// the Calibrations from each instrument
	private final TreeMap<String, ArrayList<SFCalibration>> calibrations = new TreeMap<>();
	
	/**
	 * Holds the bare number without the "WO-" prefix; the prefix is added each time a record is
	 * queried or attached.
	 */
	private String workOrder;
	
	/**
	 * Returns null when the serial has not been fetched yet or its fetch failed, and callers treat
	 * null as "not loaded". Access is locked on the map because the background threads write to
	 * it.
	 */
	public ArrayList<SFCalibration> getCalibrations(String serial) {
		synchronized (calibrations) {
			return calibrations.get(serial);
		}
	}
	
	/**
	 * Returns the path picked in a ZIP save dialog, which suggests the prefix plus "_certificates"
	 * and starts in the hex-files directory preference.
	 */
	public String getFileName(String filenamePrefix) {
		return FileUtilities.saveAsDialog(RBRFileTypeID.ZIP, this.getSuggestedFileName(filenamePrefix), RBRPreferences.getHexFilesDirectory());
	}
	
	/**
	 * Null until the first instrument search sets it; each new search replaces the list.
	 */
	public ArrayList<String> getInstrumentsList() {
		return instruments;
	}
	
	public String getSuggestedFileName(String filenamePrefix) {
		return MiscUtils.getSuggestedFilename(filenamePrefix + "_certificates");
	}
	
	public String getWorkOrder() {
		return workOrder;
	}
	
	/**
	 * Each field holds the most recently started thread of its kind, so only that thread can be
	 * checked or interrupted.
	 */
	private SearchForInstrumentThread searchForInstrumentThread;
	private SearchForCalibrationsFromInstrumentThread searchForCalibrationsFromInstrumentThread;
	private SearchForInstrumentCalibrationsFromWorkOrderThread searchForInstrumentCalibrationsFromWorkOrderThread;
	
	
	/**
	 * Fetches and caches one serial's calibrations only when nothing is cached for it yet. A null
	 * result or a SalesforceException leaves the entry absent, so a later pass tries that serial
	 * again.
	 */
	private void grabInstrumentCalibrations(String serial) {
		try {
			if(getCalibrations(serial)== null) {
				ArrayList<SFCalibration> calibrationList = SalesforceManager.retrieveCalibrationsForPrinting(serial);
				if(calibrationList != null) {
					synchronized (calibrations) {
						calibrations.put(serial, calibrationList);
					}
				}
			} 
		} catch (SalesforceException e) {
			LOG.error(e.getMessage());
		}
	}
	
	/**
	 * True only while the instrument-list thread is running; the calibration threads started after
	 * it are not covered.
	 */
	public boolean isSearchingForInstrumentsInWorkorder() {
		if(searchForInstrumentThread != null && searchForInstrumentThread.isAlive()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Writes the PDF bytes to a temp file that is deleted when the JVM exits, then opens it. IO
	 * and PartInitException failures are only logged, so callers get no signal.
	 */
	private void print(byte[] certificateToPrint) {
		try {
			final File printFile = File.createTempFile("printPDF",".pdf");
			printFile.deleteOnExit();
			
			try (FileOutputStream tempOut = new FileOutputStream(printFile);){
				tempOut.write(certificateToPrint);
			}
			FileUtilities.openPDF(printFile);
		} catch (IOException | PartInitException e) {
			LOG.error(e.getMessage(), e);
		}
		
	}
	
	/**
	 * Merges the serial's cached certificates in list order into one PDF and opens it; that
	 * serial's calibrations must already be loaded.
	 */
	public void printAllInstrumentCalibartions(String serial) {
		ArrayList<SFCalibration> calsToPrint = getCalibrations(serial);
		byte[][] pdfList = new byte[calsToPrint.size()][];
		
		for(int i = 0; i < pdfList.length; i++) {
			pdfList[i] = calsToPrint.get(i).getCertificateBody();
		}
		this.print(PDFCertificate.merge(pdfList));
		
	}
	
	/**
	 * Certificates are gathered instrument by instrument in list order, then per calibration, and
	 * merged into a single PDF. Each listed serial must already have its calibrations cached.
	 */
	public void printAllWorkOrderCalibrations() {
		
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		
		for(String serial: instruments) {
			for(SFCalibration calibration : getCalibrations(serial)) {
				list.add(calibration.getCertificateBody());
			}
		}
		print(PDFCertificate.merge(list.toArray(new byte[list.size()][])));
	}
	
	public void printCalibration(SFCalibration calToPrint) {
		print(calToPrint.getCertificateBody());
	}

	/**
	 * When the serial is not cached, any running work-order pass is interrupted and a fetch for
	 * just this serial is started, which restarts the pass once it finishes. When it is cached,
	 * observers are notified at once with the instrument list, not with the calibrations.
	 */
	public void setSelectedInstrument(String serial) {
		if(getCalibrations(serial) == null) {
			if(searchForInstrumentCalibrationsFromWorkOrderThread.isAlive()) {
				searchForInstrumentCalibrationsFromWorkOrderThread.interrupt();
			}
			searchForCalibrationsFromInstrumentThread = new SearchForCalibrationsFromInstrumentThread(serial);
			searchForCalibrationsFromInstrumentThread.start();
		} else {
			this.setChanged();
			this.notifyObservers(instruments);
		}
	}
	
	/**
	 * The calibration cache is never cleared here, so serials already loaded under an earlier work
	 * order are not fetched again.
	 */
	public void setWorkOrder(String WO) {
		workOrder = WO;
		searchForInstrumentThread = new SearchForInstrumentThread();
		searchForInstrumentThread.start();
		
	}
	
	/**
	 * Uploads the given file to the instrument record indicated by 'serial' in SalesForce
	 * @param filePath
	 * @param serial
	 * @throws SalesforceException
	 * @throws IOException
	 */
	public void uploadFileToInstrument(final Path filePath, String serial) throws SalesforceException, IOException {
		// Reads the whole file into memory and attaches it under its own file name.
		SalesforceManager.attachDocumentToInstrument(serial, filePath.toFile().getName(), Files.readAllBytes(filePath));
	}
	
	/**
	 * Uploads the given file to the current workorder record in SalesForce
	 * @param filePath
	 * @throws SalesforceException
	 * @throws IOException
	 */
	public void uploadFileToWorkOrder(final Path filePath) throws SalesforceException, IOException {
		// The record name is the stored number with "WO-" in front, e.g. 1234 becomes WO-1234.
		SalesforceManager.addAttachmentToWorkOrder("WO-" + workOrder, filePath.toFile().getName(), Files.readAllBytes(filePath));
	}

	
	/**
	 * Writes each certificate of the serial into a new temp directory, zips that directory to the
	 * output path and returns the same path. The serial's calibrations must be loaded.
	 */
	public Path zipAllInstrumentCalibartions(String serial, Path outputFilePath) throws IOException {
		final File f = outputFilePath.toFile();
		// The temp directory prefix is the output name cut at its last dot, e.g. certs.zip gives
		// certs; a name with no dot makes lastIndexOf return -1 and substring throw.
		final String temporaryDirectoryName = f.getName().substring(0,f.getName().lastIndexOf('.'));
		final Path temporaryDirectory = Files.createTempDirectory(temporaryDirectoryName);
		
		for(SFCalibration cal : getCalibrations(serial)) {
			SFAttachment cert = cal.getCertificate();
			Files.write(Paths.get(temporaryDirectory.toString(), File.separator + cert.getName()), cert.getBody());
		}
		
		ZipUtils.zip(temporaryDirectory, outputFilePath);
		return outputFilePath;
	}
	
	public Path zipAllWorkOrderCalibrations(Path outputFilePath) throws IOException {
		final File f = outputFilePath.toFile();
		// Same prefix rule as for a single instrument: the name up to its last dot.
		final String temporaryDirectoryName = f.getName().substring(0,f.getName().lastIndexOf('.'));
		final Path temporaryDirectory = Files.createTempDirectory(temporaryDirectoryName);
		
		// Walks the current work order's instruments that have calibrations loaded. Each
		// instrument gets its own subfolder named by serial.
		for(String serial : instruments) {
			ArrayList<SFCalibration> cals = getCalibrations(serial);
			if(cals == null) {
				continue;
			}
			Path instrumentPath = Files.createDirectories(Paths.get(temporaryDirectory.toString(), File.separator + serial));
			for(SFCalibration cal : cals) {
				SFAttachment cert = cal.getCertificate();
				Files.write(Paths.get(instrumentPath.toString(), File.separator + cert.getName()), cert.getBody());
			}
		}
		
		ZipUtils.zip(temporaryDirectory, outputFilePath);
		return outputFilePath;
	}
	
	private class SearchForInstrumentThread extends Thread {
		@Override
		public void run() {
			// Starting from an empty list means a failed lookup leaves an empty list, not the
			// previous work order's serials, and the pass below is skipped.
			instruments = new ArrayList<>();
			try {
				instruments = SalesforceManager.getInstrumentSerialsFromWorkOrder("WO-"+workOrder);
			} catch (SalesforceException e1) {
				LOG.error(e1.getMessage());
			}
			setChanged();
			notifyObservers(instruments);
			if(instruments.isEmpty()) {
				return;
			}
			searchForInstrumentCalibrationsFromWorkOrderThread = new SearchForInstrumentCalibrationsFromWorkOrderThread();
			searchForInstrumentCalibrationsFromWorkOrderThread.start();
		}
	}
	
	/**
	 * Loads the selected instrument before the others, so its list is ready first. Observers then
	 * get that list, which is null if the fetch failed, and a fresh work-order pass fetches the
	 * remaining serials.
	 */
	private class SearchForCalibrationsFromInstrumentThread extends Thread {
		
		private final String instrument;
		
		public SearchForCalibrationsFromInstrumentThread(final String instrument) {
			
			this.instrument = instrument;
			
		}
		
		@Override
		public void run(){
			grabInstrumentCalibrations(instrument);
			setChanged();
			notifyObservers(getCalibrations(instrument));
			
			searchForInstrumentCalibrationsFromWorkOrderThread = new SearchForInstrumentCalibrationsFromWorkOrderThread();
			searchForInstrumentCalibrationsFromWorkOrderThread.start();
		}
	}
	
	/**
	 * Fetches each listed serial that is not cached. changed is set whenever a fetch was
	 * attempted, even a failed one, and observers are then notified with a null argument.
	 */
	private class SearchForInstrumentCalibrationsFromWorkOrderThread extends Thread {
		
		boolean changed = false;
		@Override
		public void run() {
			for(String serial: instruments) {
				if(getCalibrations(serial) == null) {					
					grabInstrumentCalibrations(serial);
					changed = true;
				}
			}
			if(changed) {
				setChanged();
				notifyObservers();
			}
		}
		
	}
}
