package com.jalrivio.ruskin.data.pcal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.jalrivio.ruskin.data.actions.RskTestFiles;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;

import java.lang.reflect.Field;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opening a dead-weight PCal file whose pressure channel has no temperature correction, and
 * rebuilding its PCal data (as a change of pressure channel does) once the initialization thread
 * has ended: each leaves the dataset no longer initializing, so the PCal tabs that wait for it go
 * on. A change of pressure channel rebuilds the PCal data for the newly chosen channel.
 */
class PcalDeadWeightCalibrationInformationInitializationTest {

	@TempDir
	Path dir;

	/** Opens the file as File > Open does and waits for the initialization thread to end. */
	private RSKDataset open() throws Exception {
		Path file = RskTestFiles.write(dir.resolve("dw.rsk"), DBType.PCALDEADWEIGHT, RskTestFiles::pressure);
		RSKDBReader reader = new RSKDBReader(file.toFile());
		reader.readData();
		RSKDataset dataset = (RSKDataset) reader.getDataset();
		Field field = RSKDataset.class.getDeclaredField("pcalThread");
		field.setAccessible(true);
		Thread thread = (Thread) field.get(dataset);
		thread.join(5000);
		assertFalse(thread.isAlive());
		return dataset;
	}

	@Test
	void openingWithoutATemperatureChannelBuildsThePcalData() throws Exception {
		RSKDataset dataset = open();

		assertFalse(dataset.isInitializingPcal());
		assertNotNull(dataset.getPCalCalibrationPageInformation());
	}

	@Test
	void regenerationAfterTheThreadEndedFinishes() throws Exception {
		RSKDataset dataset = open();

		// The channel combo's second pressure channel (sea pressure); the first is already shown
		dataset.initializePcal(1);

		assertFalse(dataset.isInitializingPcal());
	}

	@Test
	void channelChangeRebuildsForTheChosenChannel() throws Exception {
		RSKDataset dataset = open();

		// The combo lists Pressure (channel 2) then Sea pressure (channel 3); picking the second
		dataset.initializePcal(1);

		assertEquals(2, dataset.getPCalCalibrationPageInformation().getChannelIndex());
	}
}
