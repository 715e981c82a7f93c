package com.jalrivio.ruskin.data.pdf;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.pdf.certificates.CreatePDFCertificate;
import com.jalrivio.ruskin.data.tcal.TcalCalibrationComparisonData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class L2TcalCalibrationComparisonCertificate extends CreatePDFCertificate {

	public void createTCalComparisonCertificate(String loggerID, String serial, int channelNumber,
			TcalCalibrationComparisonData tCalData) throws IOException {

		setFooter(PdfUtils.getStandardFooter());
		add(getFacilityLogo());

		// title (centred)
		PdfParagraph title = new PdfParagraph("Temperature stability analysis", PdfDocument.HELVETICA_20_BOLD);
		// Alignment 1 means centred, as the title comment states.
		title.setAlignment(1);
		title.setSpacingAfter(5);
		add(title);

		// add a bit of information about the logger
		String loggerInfo = "Logger ID: " + loggerID + "    Serial No: " + serial + "    Channel No: " + channelNumber;
		PdfParagraph loggerInfoParagraph = new PdfParagraph(loggerInfo, PdfDocument.HELVETICA_12_BOLD);
		loggerInfoParagraph.setAlignment(1);
		loggerInfoParagraph.setSpacingAfter(20);
		add(loggerInfoParagraph);

		List<XYSeriesCollection> collectionsList = new ArrayList<XYSeriesCollection>();

		// pull out the measured data
		Double[] measured = tCalData.getMeasuredData();

		for (int i = 0; i < tCalData.getNumberOfCalibrations(); i++) {
			// Create a series per calibration time and set the series title
			XYSeries series = new XYSeries(TimeUtils.formatInstantForCalibrationSeriesName(tCalData.getCalibrationTime(i)));
			// The difference array is indexed in step with the measured array, so it must not be
			// longer than the measured data.
			Double[] calibratedData = tCalData.getCalibratedDataDifferenceFromMeasured(i);

			// plot the calibrated - measured difference against the measured data
			for (int j = 0; j < calibratedData.length; j++) {
				// Each calibration gets its own dataset so the plot can style and label it
				// separately, named by its calibration time.
				series.add(measured[j], calibratedData[j]);
			}

			XYSeriesCollection collection = new XYSeriesCollection();
			collection.addSeries(series);

			// each series is put in its own collection
			collectionsList.add(collection);

		}

		// Add the plot to the PDF document
		add(getPlot(collectionsList.toArray(new XYDataset[collectionsList.size()]), ""));

		// Metadata is set after the content has been added.
		addCreator("RBR");
		addSubject("Calibration certificate");
		addTitle(loggerID + " calibration");

	}

	private PdfPlot getPlot(XYDataset[] complexXYDataset, String string) {
		return PdfPlot.getPlot(complexXYDataset, string, "Temperature (°C)", "Error (°C)", 500, 500);
	}

}
