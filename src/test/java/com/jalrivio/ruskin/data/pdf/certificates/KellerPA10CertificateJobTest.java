package com.jalrivio.ruskin.data.pdf.certificates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.salesforce.SalesforceConnection;
import com.jalrivio.ruskin.common.salesforce.TestTechnicians;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.pdf.PdfDocument;
import com.sforce.soap.enterprise.EnterpriseConnection;
import com.sforce.soap.enterprise.sobject.ContentDocumentLink;
import com.sforce.soap.enterprise.sobject.ContentVersion;
import com.sforce.soap.enterprise.sobject.Sensor__c;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The factory job "Generate Keller PA10 certificates": a PA-10 sensor record in Salesforce with
 * its Keller JSON and XML files gets a certificate built from them and attached to the record.
 */
class KellerPA10CertificateJobTest {

	/**
	 * Serial 1234567 matches the sensor's name and the XML's serialno; three measurements cover
	 * the 0 to 20 bar range.
	 */
	private static final String JSON = "{\"header\":{\"serialNumber\":\"1234567\",\"productNumber\":\"PA-10LHPX\","
			+ "\"productType\":\"PA-10\",\"creationDate\":\"2024-05-06\","
			+ "\"compensatedPressureRange\":{\"min\":0,\"max\":20,\"unit\":\"bar\"}},\"measurements\":["
			+ measurement(0.0, 0.0004) + "," + measurement(10.0, 10.0011) + "," + measurement(20.0, 19.9993) + "]}";

	/**
	 * The piston gauge's sn PG-77 must appear in the certificate text.
	 */
	private static final String XML = "<S30_protokoll><calibration_setup>"
			+ "<p_ref><typ>Piston gauge</typ><sn>PG-77</sn><pm_nr>PG7601</pm_nr><accuracy_class>0.005</accuracy_class></p_ref>"
			+ "<t_ref><typ>PT100</typ><sn1>T-12</sn1><pm_nr>P750</pm_nr></t_ref></calibration_setup>"
			+ "<dut><serialno>1234567</serialno><standard_pressure_range><val_min>0</val_min><val_max>20</val_max>"
			+ "<unit>bar</unit></standard_pressure_range></dut><identification><owner>K. Operator</owner></identification>"
			+ "</S30_protokoll>";

	private static String sensorId;

	/**
	 * One measurement at a target pressure in bar with the sensor's measured P1 value;
	 * temperatures are near 20.
	 */
	private static String measurement(double bar, double measured) {
		return "{\"reference\":\"CAL-9\",\"environmentTarget\":{\"pressure\":{\"magnitude\":" + bar
				+ "},\"temperature\":{\"magnitude\":20}},\"environment\":{\"pressure\":{\"magnitude\":" + bar
				+ "},\"temperature\":{\"magnitude\":20.01},\"barometer\":{\"magnitude\":1.013}},"
				+ "\"compensated\":{\"compensationCircuitOutputs\":{\"P1\":{\"measuredValue\":{\"magnitude\":" + measured
				+ "}},\"TOB1\":{\"measuredValue\":{\"magnitude\":20.02}}}}}";
	}

	@BeforeAll
	static void setUp() throws Exception {
		// The set-up session makes the sensor and its two files and logs out before the job's user
		// logs in below.
		EnterpriseConnection setup = TestTechnicians.connect("*");
		Sensor__c sensor = new Sensor__c();
		sensor.setName("1234567");
		sensor.setModel__c("Keller PA-10LHPX");
		sensorId = TestTechnicians.create(setup, sensor);
		attach(setup, "Keller JSON", "json", JSON);
		attach(setup, "1234567", "xml", XML);
		setup.logout();

		// The job's user may read and may create ContentVersion and ContentDocumentLink, the two
		// records needed to attach a file.
		TestTechnicians.add("pa10@fac.test", "pw", false, true, false, false, "read", "ContentVersion:create",
				"ContentDocumentLink:create");
		assertTrue(RuntimeOptions.login("pa10@fac.test", "pw"));
	}

	private static void attach(EnterpriseConnection setup, String title, String extension, String content) throws Exception {
		ContentVersion file = new ContentVersion();
		file.setTitle(title);
		file.setPathOnClient(title + "." + extension);
		file.setVersionData(content.getBytes(StandardCharsets.UTF_8));
		TestTechnicians.create(setup, file);
		// A stored ContentVersion is given its ContentDocumentId, which the link needs, so it is
		// queried back.
		ContentVersion stored = (ContentVersion) setup.query(
				"SELECT ContentDocumentId FROM ContentVersion WHERE Id = '" + file.getId() + "'").getRecords()[0];
		ContentDocumentLink link = new ContentDocumentLink();
		link.setContentDocumentId(stored.getContentDocumentId());
		link.setLinkedEntityId(sensorId);
		TestTechnicians.create(setup, link);
	}

	/**
	 * Logs out the job's user after all tests of the class.
	 */
	@AfterAll
	static void signOut() {
		RuntimeOptions.logout();
	}

	@Test
	void certificateIsBuiltFromTheKellerFilesAndAttached() throws Exception {
		// A serial with no sensor record gives no certificate.
		assertNull(KellerPA10CertificateGenerator.generate("7654321", false));
		// Before generating, the sensor must be listed exactly once as lacking a certificate.
		assertEquals(1, SalesforceManager.retrievePa10SensorsWithoutCalibrationCertificate().stream()
				.filter(s -> s.getId().equals(sensorId)).count());

		// Here the second argument is true, and the record then holds the PDF as a third file.
		PdfDocument certificate = KellerPA10CertificateGenerator.generate("1234567", true);
		assertNotNull(certificate);
		try (PDDocument document = PDDocument.load(certificate.toBytes())) {
			String text = new PDFTextStripper().getText(document);
			assertTrue(text.contains("1234567"), text);
			assertTrue(text.contains("PG-77"), text);
		}

		List<ContentVersion> files = SalesforceConnection.getDocumentContentVersionsForRecord(sensorId);
		// Three files: the JSON, the XML and the certificate PDF.
		assertEquals(3, files.size());
		assertTrue(files.stream().anyMatch(f -> "pdf".equals(f.getFileExtension())));
		// A sensor with a certificate is no longer offered.
		assertEquals(0, SalesforceManager.retrievePa10SensorsWithoutCalibrationCertificate().stream()
				.filter(s -> s.getId().equals(sensorId)).count());
	}
}
