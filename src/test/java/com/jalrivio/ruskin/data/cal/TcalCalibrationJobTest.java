package com.jalrivio.ruskin.data.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.salesforce.TestTechnicians;
import com.jalrivio.ruskin.data.logger2.tcal.TcalCalibration;
import com.jalrivio.ruskin.data.logger2.tcal.TcalImmersion;
import com.jalrivio.ruskin.data.logger2.tcal.TcalMarker;
import com.jalrivio.ruskin.data.pdf.certificates.TcalPDFCertificate;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The TCal job: Steinhart-Hart coefficients fitted from bath plateaux (logger voltage ratio
 * against SPRT temperature), then the temperature calibration certificate of the channel.
 */
class TcalCalibrationJobTest {

	/**
	 * Steinhart-Hart coefficients the fit must recover to within 0.1 %.
	 */
	private static final double[] C = { 3.4988595e-3, -2.5158818e-4, 2.5571906e-6, -7.893426e-8 };

	/** Certificates carry the signed-in calibration technician's facility (logo, page size). */
	@BeforeAll
	static void signIn() throws Exception {
		// Signed in before any certificate is built, and signed out after all tests.
		TestTechnicians.add("tcal@cal.test", "pw", true, false, false, true, "Contact:read");
		assertTrue(RuntimeOptions.login("tcal@cal.test", "pw"));
	}

	@AfterAll
	static void signOut() {
		RuntimeOptions.logout();
	}

	@Test
	void coefficientsFromPlateauxGoOnTheCertificate(@TempDir Path dir) throws Exception {
		List<TcalMarker> markers = new ArrayList<>();
		// Seven points from l = -1.5 to 1.5 in steps of 0.5. The 1.51 bound keeps 1.5 in the loop.
		for (double l = -1.5; l <= 1.51; l += 0.5) {
			// SPRT temperature in °C from the reference coefficients, e.g. l = 0 gives 1 /
			// 3.4988595e-3 - 273.15 ≈ 12.66 °C.
			TcalMarker marker = new TcalMarker(1 / (C[0] + C[1] * l + C[2] * l * l + C[3] * l * l * l) - 273.15);
			// A voltage ratio with ln(1/r - 1) = l, e.g. l = 0 gives 0.5.
			marker.setLoggerAverage(1 / (1 + Math.exp(l)));
			markers.add(marker);
		}
		// Three plateaux cannot fix four coefficients, so an empty array comes back.
		assertEquals(0, GenerateCalibrationCoefficients.calculateCoefficients(markers.subList(0, 3)).length);
		double[] fitted = GenerateCalibrationCoefficients.calculateCoefficients(markers);
		assertEquals(4, fitted.length);
		for (int i = 0; i < 4; i++) {
			assertEquals(C[i], fitted[i], Math.abs(C[i]) * 1e-3, "C" + i);
		}

		TcalImmersion immersion = new TcalImmersion();
		immersion.setLoggerModel("RBRsolo T");
		immersion.setLoggerSerialNumber(99099);
		immersion.setChannelIndex(1);
		TcalCalibration calibration = new TcalCalibration();
		calibration.setID(4711);
		calibration.setImmersion(immersion);
		calibration.setCoefficients(fitted);
		calibration.setMarkers(markers);
		calibration.setTstamp(1700000000000L);
		// As the TCal calibration page stores it.
		TcalPDFCertificate certificate = TcalPDFCertificate.getCertificate(calibration);
		certificate.renderContent();
		// Named serial_temp_channel, as a certificate for serial 99099, channel 1.
		File pdf = dir.resolve("99099_temp_1.pdf").toFile();
		Files.write(pdf.toPath(), certificate.getBytes());

		try (PDDocument document = PDDocument.load(pdf)) {
			String text = new PDFTextStripper().getText(document);
			assertTrue(text.contains("Temperature Calibration Certificate"), text);
			assertTrue(text.contains("Serial No: 99099"), text);
			assertTrue(text.contains("4711"), text);
			assertTrue(text.contains("C3:"), text);
		}
	}
}
