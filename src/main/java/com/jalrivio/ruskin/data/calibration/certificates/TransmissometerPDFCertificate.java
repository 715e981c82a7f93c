/*
 * Transmittance variant of the dissolved-oxygen certificate: it keeps the inherited layout and
 * calibration data type, and overrides only the headings, titles and equation overlay. addEquation
 * takes the finished PDF bytes and loads an equation PDF bundled in the images plug-in. It stamps
 * that file's first page beneath the content of page 1 at offset (120, -180). On any I/O or
 * document error it logs the message and returns the input bytes unchanged.
 */
package com.jalrivio.ruskin.data.calibration.certificates;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.jalrivio.ruskin.data.calibration.DissolvedOxygenCalibrationCertificateInformation;
import com.jalrivio.ruskin.images.Activator;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

public class TransmissometerPDFCertificate extends DissolvedOxygenPDFCertificate {

	private static final Logger LOG = Logger.getLogger(TransmissometerPDFCertificate.class);

	private final static String[] CORE_DATA_HEADINGS = new String[] {
		"Reference\nmethod\n", "Reference\n(Tr)\n", "Voltage\nRatio, Vr\n"
	};
	private final static String TITLE_TEXT = "Transmittance Calibration Certificate";
	/**
	 * Kept here with its concrete type so the title and subject hooks can read the serial number
	 * directly.
	 */
	protected final DissolvedOxygenCalibrationCertificateInformation calibrationInfo;

	public TransmissometerPDFCertificate(
			DissolvedOxygenCalibrationCertificateInformation calibration) {
		super(calibration);
		calibrationInfo = calibration;
	}

	@Override
	protected byte[] addEquation(byte[] bytes) {
		Bundle bundle = Activator.getDefault().getBundle();
		Path path = new Path("icons/factory/certificate/Trans_Equation.pdf");
		// The path is resolved inside the plug-in bundle; toFileURL then yields a local file path
		// that FileInputStream can open.
		URL url = FileLocator.find(bundle, path, Collections.<String, String> emptyMap());
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PdfReader document = new PdfReader(bytes);
			PdfReader equation = new PdfReader(new FileInputStream(FileLocator.toFileURL(url).getPath()));
			PdfStamper stamper = new PdfStamper(document, baos);
			PdfImportedPage page = stamper.getImportedPage(equation, 1);
			// Under-content is drawn beneath the page's existing content, so the equation never
			// covers the text or tables.
			PdfContentByte background = stamper.getUnderContent(1);
			background.addTemplate(page, 120f, -180f);
			stamper.close();
			return baos.toByteArray();
		} catch (FileNotFoundException e) {
			LOG.error(e.getMessage());
		} catch (IOException e) {
			LOG.error(e.getMessage());
		} catch (DocumentException e) {
			LOG.error(e.getMessage());
		}
		return bytes;
	}

	@Override
	public String[] getCoreDataHeadings() {
		// A copy is returned so callers cannot change the shared static array.
		return CORE_DATA_HEADINGS.clone();
	}

	@Override
	protected String getMetadataTitle() {
		return calibrationInfo.getSerialNumber() + " Transmittance calibration";
	}

	@Override
	protected String getSubject() {
		return calibrationInfo.getSerialNumber() + " Transmittance calibration";
	}

	@Override
	protected String getTitle() {
		return TITLE_TEXT;
	}
}
