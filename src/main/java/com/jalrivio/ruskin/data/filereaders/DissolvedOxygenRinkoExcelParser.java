/*
 * Reads a RINKO dissolved-oxygen calibration sheet into reference and voltage-ratio arrays, and
 * renders its certificate as PDF bytes. parseData walks the inherited rows, one array slot per
 * row, and stores the result on the shared info object. getPDFBytes later builds the certificate
 * from that same info, so parsing must happen first.
 */
package com.jalrivio.ruskin.data.filereaders;

import com.jalrivio.ruskin.data.calibration.DissolvedOxygenCalibrationData;
import com.jalrivio.ruskin.data.pdf.certificates.DissolvedOxygenRinkoPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.PdfCertificate;

import java.io.IOException;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class DissolvedOxygenRinkoExcelParser extends DissolvedOxygenExcelParser {

	public DissolvedOxygenRinkoExcelParser() {
	}

	@Override
	public byte[] getPDFBytes(boolean requiresApproval) throws IOException {
		// The PDF is built once and cached in pdfBytes, so requiresApproval only has an effect on
		// the first call; later calls return the cached bytes whatever flag is passed.
		if (pdfBytes == null) {
			final DissolvedOxygenRinkoPDFCertificate cert = DissolvedOxygenRinkoPDFCertificate.getCertificate(info);
			cert.renderContent();
			pdfBytes = cert.getBytes();
			if (!requiresApproval) {
				pdfBytes = PdfCertificate.addApproverSignatureToCurrentDocument(pdfBytes, info.getApprover());
			}
		}
		// A copy is returned so callers cannot alter the cached bytes, and an empty array is
		// returned when nothing was rendered.
		return pdfBytes == null ? new byte[0] : pdfBytes.clone();
	}

	@Override
	protected void parseData() {
		final DissolvedOxygenCalibrationData data = new DissolvedOxygenCalibrationData();
		// Arrays get one slot per row, so a sheet with 5 data rows gives arrays of length 5.
		final int numOfCoeffs = rows.size();

		final String[] method = new String[numOfCoeffs];
		final double[] reference = new double[numOfCoeffs];
		final double[] voltageRatio = new double[numOfCoeffs];

		int rowIndex = 0;

		for (Row row : rows) {
			// only formula cells are read: column 0 is the reference, column 1 the voltage ratio
			Object value = 0;
			for (Iterator<Cell> cellIterator = row.cellIterator(); cellIterator.hasNext();) {
				final Cell cell = cellIterator.next();
				switch (cell.getCellTypeEnum()) {
					case FORMULA:
						try {
							value = cell.getNumericCellValue();
						} catch (IllegalStateException ex) {
							value = cell.getStringCellValue();
						}
						switch (cell.getColumnIndex()) {
							case 0: 
								reference[rowIndex] = (Double) value;
								break;
							case 1: 
								voltageRatio[rowIndex] = (Double) value;
								break;
						}
						break;
				}
			}
			// This advances for every row, so a row with no formula cells leaves 0.0 in both
			// arrays at its index.
			rowIndex++;
		}
		data.setReferenceMethod(method);
		data.setReference(reference);
		data.setVoltageRatio(voltageRatio);

		info.setData(data);
	}

}
