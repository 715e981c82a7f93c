package com.jalrivio.ruskin.data.actions;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.ChannelNature;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.RskFileManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.Calibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChannelBuilder;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CastRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ProfileRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.ContinuousSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.IntToDoubleFunction;

/**
 * Builds a small RSK dataset with the program's own writer (RskFileManager, in the order a Gen4 download writes a
 * file): one continuous schedule, temperature and pressure channels, {@link #SAMPLES} samples one second apart.
 */
public final class RskTestFiles {

	/**
	 * Must stay at least 2, since pressure(i) divides by SAMPLES - 1.
	 */
	public static final int SAMPLES = 120;
	public static final long START = 1_700_000_000_000L;
	public static final long PERIOD = 1000L;
	public static final int SERIAL = 66001;

	private RskTestFiles() {
	}

	/** Temperature of sample i (°C). */
	public static double temperature(int i) {
		// Rises 0.01 °C per sample, so sample 0 is 10.00 °C and sample 119 is 11.19 °C.
		return 10.0 + 0.01 * i;
	}

	/** Pressure of sample i (dbar): a slow dive and rise. */
	public static double pressure(int i) {
		// The sine argument runs from 0 to π, so pressure starts and ends at 10.1325 dbar and
		// peaks mid-file. The peak is about 30.13 dbar at samples 59 and 60.
		return 10.1325 + 20.0 * Math.abs(Math.sin(Math.PI * i / (SAMPLES - 1)));
	}

	/**
	 * A FULL file with the default dive-and-rise pressure.
	 */
	public static Path write(Path file) {
		return write(file, DBType.FULL, RskTestFiles::pressure);
	}

	/** The same file with that type (dbInfo) and pressure of sample i (dbar). */
	public static Path write(Path file, DBType type, IntToDoubleFunction pressure) {
		// Every ".rsk" in the name is removed, not just the suffix: "cast.rsk" gives "cast". That
		// name is the key read back from ids.
		String name = file.getFileName().toString().replace(".rsk", "");
		RskFileManager rsk = (RskFileManager) RskFileManager.createFileForDownload(file.toString());
		try {
			rsk.insertDBInfo(type);
			Map<String, Integer> ids = rsk.initializeDatasets(List.of(new Dataset(name)));
			// The lookup key must be the same name as the Dataset passed above, or unboxing the
			// missing entry throws.
			int datasetId = ids.get(name);
			rsk.saveRuskinVersion(datasetId, "2.20.0");
			// The deployment settings (atmosphere, density, depth equation...), as a download writes them
			rsk.insertParameters(datasetId, new L2Parameters().toSQLParameters());

			Instrument instrument = new Instrument(1, SERIAL, "RBRconcerto3", FirmwareType.L3_5.getTypeInteger(),
					FirmwareVersion.of("2.4.1"), null);
			int instrumentId = rsk.initializeInstrument(datasetId, instrument);

			String group = "Main";
			rsk.addChannelGroup(group);
			Schedule schedule = new ContinuousSchedule(group, PERIOD, "off");
			schedule.setChannelGroupLabels(new ArrayList<>(List.of(group)));
			schedule.setStored(true);
			int scheduleId = rsk.insertSchedule(datasetId, instrumentId, schedule);

			// Channel i gets order i + 1. That order must match the reading index in setReading,
			// the columns passed to insertSampleData and the calibration channel index.
			String[][] defs = { { "temp14", "Temperature", "°C", "degC" }, { "pres24", "Pressure", "dbar", "dbar" } };
			// Factory calibrations: Steinhart-Hart temperature, quadratic pressure
			String[] equations = { "tmp", "qad" };
			double[][] coefficients = { { 3.5e-3, -2.5e-4, 2.4e-6, -7.0e-8 }, { -1.5, 2000.0, 0.0 } };
			for (int i = 0; i < defs.length; i++) {
				Channel channel = new ChannelBuilder().withOrder(i + 1).withSerialId(SERIAL).withShortName(defs[i][0])
						.withLongName(defs[i][1]).withUnits(defs[i][2]).withLongNamePlainText(defs[i][1])
						.withUnitsPlainText(defs[i][3]).withNature(ChannelNature.MEASURED).withLabel(defs[i][1]).withMode("None").withGain(1f)
						.withAvailableGains("1.0").build();
				// The id from insertChannel is set on the channel before insertInstrumentChannel
				// receives it.
				channel.setId(rsk.insertChannel(channel));
				int instrumentChannelId = rsk.insertInstrumentChannel(datasetId, instrumentId, -1, channel);
				rsk.addChannelGroupChannel(rsk.getChannelGroupId(group), instrumentChannelId);
				int calibrationId = rsk.insertCalibration(instrumentId,
						new Calibration(i + 1, SERIAL, "factory", START - 86_400_000L, coefficients[i], equations[i]));
				rsk.insertDeploymentCalibration(datasetId, instrumentId, i + 1, calibrationId);
			}

			// TreeSet keeps the samples in Sample's natural order for insertSampleData.
			SortedSet<Sample> samples = new TreeSet<>();
			for (int i = 0; i < SAMPLES; i++) {
				Sample sample = new Sample(START + i * PERIOD);
				sample.setReading(1, temperature(i));
				sample.setReading(2, pressure.applyAsDouble(i));
				samples.add(sample);
			}
			// Columns 1 and 2 are the reading indices set above.
			rsk.insertSampleData(datasetId, scheduleId, samples, new int[] { 1, 2 });
			// The epoch spans the first to the last sample: START to START + 119,000 ms.
			rsk.insertEpoch(datasetId, START, START + (SAMPLES - 1) * PERIOD);

			// One profile (as cast detection or a Glissando download stores it): down to the deepest sample, then up
			long end = START + (SAMPLES - 1) * PERIOD;
			// Sample 60 (START + 60,000 ms) ends the downcast. The upcast starts one period later,
			// so the two casts never share a sample.
			long bottom = START + (SAMPLES / 2) * PERIOD;
			ProfileRegion profile = new ProfileRegion(-1, START, end, "", "");
			CastRegion down = new CastRegion(-1, START, bottom, "", "");
			down.setCastType("DOWN");
			CastRegion up = new CastRegion(-1, bottom + PERIOD, end, "", "");
			up.setCastType("UP");
			profile.setDownCast(down);
			profile.setUpCast(up);
			down.setProfile(profile);
			up.setProfile(profile);
			rsk.insertRegion(datasetId, profile);
		} finally {
			// Closed in finally, so the file is released even when an insert throws.
			rsk.close();
		}
		return file;
	}
}
