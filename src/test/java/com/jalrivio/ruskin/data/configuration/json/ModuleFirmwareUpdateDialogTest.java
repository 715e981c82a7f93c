package com.jalrivio.ruskin.data.configuration.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseManager;
import com.jalrivio.ruskin.data.sensors.Module;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.firmware.FirmwareImportHandler;
import com.jalrivio.ruskin.rcp.Application;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The module update job of the development kit's module firmware dialog, run with a stand-in
 * instrument that records which module addresses it flashes.
 */
class ModuleFirmwareUpdateDialogTest {
	static {
		// Set in a static initializer so the property is already in place when the first test
		// method runs.
		System.setProperty(Application.TEST_MODE, "true");
	}

	/**
	 * Firmware file text in sections: a description block whose JSON gives version 1.100 and type
	 * FE-cond, then a notes block and an image block.
	 */
	private static final String FE_COND_FIRMWARE = "[description]\n"
			+ "{\"content\": {\"version\": \"1.100\", \"fwtype\": \"FE-cond\", \"releasedate\": \"04/07/2025\"},"
			+ " \"targets\": [{\"fefwtypes\": [\"FE-cond\"]}]}\n"
			+ "[notes]\n# 1.100\n[image]\n@8000\n31 40 00 24\nq\n";

	@TempDir
	Path dir;

	@Test
	void moduleAfterTheCpuModuleIsFlashedWithoutWaiting() throws Exception {
		// The database path must be set before initialization, so the import below writes into a
		// fresh per-test database.
		DatabaseManager.setFilePath(dir.resolve("Ruskin.db").toString());
		DatabaseManager.getSingleton().initializeDatabases();
		Path file = dir.resolve("FE-cond_1.100.rbrfw");
		Files.writeString(file, FE_COND_FIRMWARE);
		FirmwareImportHandler.importFile(file.toString());

		List<Integer> flashed = new ArrayList<>();
		// The overrides replace the device traffic: the serial is fixed, and flashing only records
		// the target address.
		ClientL2Model instrument = new ClientL2Model(null, new HashMap<>()) {
			@Override
			public String getSerialID() {
				return "123456";
			}

			@Override
			public void updateModuleFirmware(int moduleAddress, FirmwareImage firmware) {
				flashed.add(moduleAddress);
			}
		};
		// The CPU module sits at address -1 and the FE-cond module at 32, and both target version
		// 1.100.
		List<ModuleFirmwareUpdateInfo> modules = List.of(
				new ModuleFirmwareUpdateInfo(new Module(-1, ModuleType.L2_CPU), FirmwareVersion.of("1.100")),
				new ModuleFirmwareUpdateInfo(new Module(32, ModuleType.FE_COND), FirmwareVersion.of("1.100")));

		// Both methods are reached by reflection because they are not public. Calling run directly
		// on this thread makes the result available to the assertions at once, without scheduling.
		Method getJob = ModuleFirmwareUpdateDialog.class.getDeclaredMethod("getModuleUpdateJob");
		getJob.setAccessible(true);
		Job job = (Job) getJob.invoke(new ModuleFirmwareUpdateDialog(null, instrument, modules));
		Method run = job.getClass().getDeclaredMethod("run", IProgressMonitor.class);
		run.setAccessible(true);
		IStatus result = (IStatus) run.invoke(job, new NullProgressMonitor());

		assertTrue(result.isOK(), result.getMessage());
		// Only address 32 is expected, because the CPU module goes through no updateModuleFirmware
		// call, yet both modules must end complete.
		assertEquals(List.of(32), flashed);
		assertTrue(modules.stream().allMatch(ModuleFirmwareUpdateInfo::isComplete));
	}
}
