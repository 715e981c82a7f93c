package com.jalrivio.ruskin.firmware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseManager;
import com.jalrivio.ruskin.rcp.Application;
import com.jalrivio.ruskin.server.instrument.firmware.FirmwareUpdateUtility;
import com.jalrivio.ruskin.server.instrument.firmware.SerialFirmwareUpdater;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Firmware update as the firmware update dialog joins it: a firmware file is imported into the
 * local firmware store (FirmwareImportHandler), the dialog takes the stored image by name, and with
 * no instrument chosen it flashes through the flashing library, which finds no bootloader attached
 * and refuses.
 */
class FirmwareUpdateJobTest {
	static {
		// Runs when the class loads, so test mode is on before the database and firmware store are
		// used.
		System.setProperty(Application.TEST_MODE, "true");
	}

	private static final String FIRMWARE = "[description]\n"
			+ "{\"content\": {\"version\": \"1.470\", \"fwtype\": 103, \"releasedate\": \"04/07/2025\"}}\n"
			+ "[notes]\n# 1.470\nRequires nothing new\n[image]\n@8000\n31 40 00 24\nq\n";

	@TempDir
	Path dir;

	@Test
	void importedFirmwareIsStoredAndFlashingWithNoDeviceIsRefused() throws Exception {
		// The path is set before initialising, so the import writes to the temporary database.
		DatabaseManager.setFilePath(dir.resolve("Ruskin.db").toString());
		DatabaseManager.getSingleton().initializeDatabases();
		Path file = dir.resolve("L3_1.470.rbrfw");
		Files.writeString(file, FIRMWARE);

		FirmwareMeta imported = FirmwareImportHandler.importFile(file.toString());
		// The stored name is taken from the file name.
		assertEquals("L3_1.470.rbrfw", imported.getName());
		assertEquals("1.470", imported.getFirmwareVersionString());
		assertTrue(FirmwareService.getInstalledFirmwareNames().contains("L3_1.470.rbrfw"));

		// FirmwareUpdateDialog.okPressed and flashFirmware with no instrument and no transport
		FirmwareImage image = FirmwareService.getFirmwareImageByName(imported.getName());
		// The null transport means no instrument, so flash must throw rather than carry on.
		FirmwareUpdateUtility flasher = FirmwareUpdateUtility.getUpdateUtility((ITransport) null, image);
		IOException refused = assertThrows(IOException.class, flasher::flash);
		assertTrue(refused.getMessage().contains("No MSP430 bootloader"), refused.getMessage());
	}

	@Test
	void segmentSpanningInformationSectorsErasesEachSector() throws Exception {
		// 256 bytes from 0x1800 fill information segments D (0x1800) and C (0x1880)
		FirmwareImage image = FirmwareImage.fromString("@1800\n" + "FF ".repeat(256) + "\nq\n");
		// Segments are 0x80 bytes, so 256 bytes from 0x1800 touch 0x1800 and 0x1880, and each is
		// erased once.
		assertEquals(List.of(0x1800, 0x1880), new SerialFirmwareUpdater(image).getEraseSectors(4096));
	}
}
