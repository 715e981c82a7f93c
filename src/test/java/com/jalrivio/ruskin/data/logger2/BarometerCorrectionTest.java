package com.jalrivio.ruskin.data.logger2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.actions.RskTestFiles;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.channel.Channel;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Post-processing: the barometric correction applied from a barometer CSV, in the steps
 * BarometerCorrectionHandler runs (read the source, take the logger's pressure schedule, write), then removed.
 */
class BarometerCorrectionTest {

	@TempDir
	Path dir;

	/**
	 * Reads the file from disk each time, so a later call sees only what the writer stored, not
	 * in-memory state.
	 */
	private static RSKDataset open(Path file) throws Exception {
		RSKDBReader reader = new RSKDBReader(file.toFile());
		reader.readData();
		return (RSKDataset) reader.getDataset();
	}

	/** Barometer pressure (dbar) rising linearly from 10.0 to 10.2 over the deployment. */
	private static double barometer(long t) {
		// end is the last sample's timestamp. The barometer is 10.0 at START, 10.2 at end and 10.1
		// halfway.
		long end = RskTestFiles.START + (RskTestFiles.SAMPLES - 1) * RskTestFiles.PERIOD;
		return 10.0 + 0.2 * (t - RskTestFiles.START) / (double) (end - RskTestFiles.START);
	}

	@Test
	void appliesAndRemovesABarometricCorrection() throws Exception {
		Path rsk = RskTestFiles.write(dir.resolve("cast.rsk"));
		long end = RskTestFiles.START + (RskTestFiles.SAMPLES - 1) * RskTestFiles.PERIOD;
		Path csv = dir.resolve("baro.csv");
		// Only two rows, at the first and last sample. Because the barometer is linear,
		// interpolating between them gives exactly barometer(t) at any sample.
		Files.writeString(csv, "time,pressure_dbar\n" + RskTestFiles.START + "," + barometer(RskTestFiles.START) + "\n" + end + ","
				+ barometer(end) + "\n");

		RSKDataset dataset = open(rsk);
		assertTrue(dataset.containsPresType());
		BarometerReader.BarometerSource source = CsvBarometerReader.read(csv.toString());
		assertEquals(2, source.timeSeries().size());

		RskFile target = dataset.getRskFile();
		// The correction reads the raw logger pressure, so the sea pressure channel is excluded
		// here.
		int pressureIndex = dataset.getChannels().stream().filter(c -> c.isPressureChannel() && !c.isSeapressureChannel())
				.findFirst().orElseThrow().getIndex();
		// The deployment's first schedule is taken to be the logger's pressure schedule.
		Schedule schedule = target.selectSchedules(target.getDeploymentID()).get(0);
		List<Sample> samples = target.selectSampleData(schedule.getId(), new int[] { pressureIndex });
		long[] timestamps = samples.stream().mapToLong(Sample::getTimestamp).toArray();
		double[] pressures = samples.stream().mapToDouble(s -> s.getReading(pressureIndex)).toArray();

		BarometerWriter.importBarometer(target, source.timeSeries(), source.serialId(), source.name(), csv.toString(),
				schedule.getSamplingPeriod(), schedule.getId(), timestamps, pressures, dataset.getParameters(),
				new NullProgressMonitor());
		assertTrue(target.hasBarometerData());

		// Reopened, sea pressure is the logger pressure less the interpolated barometer
		RSKDataset corrected = open(rsk);
		L2RuskinChannel seaPressure = corrected.getChannels().stream().filter(L2RuskinChannel::isSeapressureChannel)
				.findFirst().orElseThrow();
		RSKDBReader reader = (RSKDBReader) corrected.getDataReader();
		// Sample 60 falls strictly between the two CSV rows, so this value depends on
		// interpolation.
		Sample sample = reader.retrieveSamples(RskTestFiles.START, end).get(60);
		double value = corrected.calculateDerivedSampleValues(sample).getReading(seaPressure.getIndex());
		// Recovers the sample's position so the expected logger pressure matches what RskTestFiles
		// wrote.
		int i = (int) ((sample.getTimestamp() - RskTestFiles.START) / RskTestFiles.PERIOD);
		assertEquals(RskTestFiles.pressure(i) - barometer(sample.getTimestamp()), value, 1e-4);

		// The chart model reads the atmospheric pressure from its schedule, the stored sea pressure and depth from the
		// logger's, and derives no second, uncorrected sea pressure
		DatasetChartingModel model = new DatasetChartingModel(corrected, new NullProgressMonitor());
		Map<Integer, List<Integer>> scheduleOf = model.getChannelScheduleMap();
		int barometerSchedule = target.findScheduleIdByLabel(target.getDeploymentID(), "sch_patm");
		assertEquals(List.of("pres002", "pres001", "dpth01"), model.getChannels().stream().skip(2).map(Channel::getKey).toList());
		// Keys are channel indices. Only key 3 reads from the barometer's schedule, and every
		// other channel reads from the logger's.
		assertEquals(Map.of(1, List.of(schedule.getId()), 2, List.of(schedule.getId()), 3, List.of(barometerSchedule),
				4, List.of(schedule.getId()), 5, List.of(schedule.getId())), scheduleOf);
		// The chart model's sample manager must derive the same corrected value as the reader.
		Sample charted = model.getSampleManager(schedule.getId()).calculate(model.getSampleManager(schedule.getId()).getSample(sample.getTimestamp()));
		assertEquals(value, charted.getReading(seaPressure.getIndex()), 1e-4);

		BarometerWriter.removeBarometerCorrection(corrected.getRskFile());
		assertFalse(corrected.getRskFile().hasBarometerData());
	}
}
