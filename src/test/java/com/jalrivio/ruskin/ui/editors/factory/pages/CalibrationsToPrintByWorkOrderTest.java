package com.jalrivio.ruskin.ui.editors.factory.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.common.salesforce.SFAttachment;
import com.jalrivio.ruskin.data.database.SFCalibration;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Work order > Assemble certificates: the zip holds only the certificates of the work order
 * searched last, even when an earlier work order's instruments are still cached.
 */
class CalibrationsToPrintByWorkOrderTest {

	@Test
	@SuppressWarnings("unchecked")
	void zipsOnlyTheCurrentWorkOrdersCertificates(@TempDir Path dir) throws Exception {
		// The instance is shared, so the finally block empties the cache and resets instruments,
		// leaving nothing behind for other tests.
		CalibrationsToPrintByWorkOrder calibrations = CalibrationsToPrintByWorkOrder.getInstance();
		Field cache = CalibrationsToPrintByWorkOrder.class.getDeclaredField("calibrations");
		cache.setAccessible(true);
		// The private cache is reached through reflection so the test can seed certificates
		// directly.
		Map<String, ArrayList<SFCalibration>> map = (Map<String, ArrayList<SFCalibration>>) cache.get(calibrations);
		Field instruments = CalibrationsToPrintByWorkOrder.class.getDeclaredField("instruments");
		instruments.setAccessible(true);
		// 100001 was fetched for an earlier work order; the current one holds only 200002.
		map.put("100001", certificate("old.pdf"));
		map.put("200002", certificate("new.pdf"));
		instruments.set(calibrations, new ArrayList<>(List.of("200002")));
		try (ZipFile zip = new ZipFile(calibrations.zipAllWorkOrderCalibrations(dir.resolve("wo.zip")).toFile())) {
			// Entries are named serial/attachment name, and old.pdf must not appear although
			// serial 100001 is still cached.
			assertEquals(List.of("200002/new.pdf"), zip.stream().map(e -> e.getName()).toList());
		} finally {
			map.clear();
			instruments.set(calibrations, null);
		}
	}

	/**
	 * One calibration whose certificate is a one-byte attachment, which is enough to give the zip
	 * an entry.
	 */
	private static ArrayList<SFCalibration> certificate(String name) {
		SFAttachment attachment = new SFAttachment();
		attachment.setName(name);
		attachment.setBody(new byte[] { 1 });
		SFCalibration calibration = new SFCalibration();
		calibration.setCertificate(attachment);
		return new ArrayList<>(List.of(calibration));
	}
}
