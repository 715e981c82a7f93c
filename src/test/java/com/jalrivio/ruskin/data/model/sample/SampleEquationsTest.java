package com.jalrivio.ruskin.data.model.sample;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.data.actions.RskTestFiles;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.channel.Channel;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SampleEquationsTest {

	@TempDir
	Path dir;

	@Test
	void simplifiedDepthIsInMetres() throws Exception {
		// A dataset written with the default settings (density 1.025 g/cm³), switched to the simplified depth equation
		Path file = RskTestFiles.write(dir.resolve("depth.rsk"));
		try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + file)) {
			assertEquals(1, con.createStatement()
					.executeUpdate("UPDATE setting SET value = 'on' WHERE key = 'SIMPLIFIED_DEPTH_CALCULATION_TYPE'"));
		}
		RSKDBReader reader = new RSKDBReader(file.toFile());
		reader.readData();
		RSKDataset ds = (RSKDataset) reader.getDataset();
		DatasetChartingModel model = new DatasetChartingModel(ds, new NullProgressMonitor());

		// At the deepest sample sea pressure is about 20 dbar, so about 19.9 m deep
		model.getSampleManager().setSelectedTime(RskTestFiles.START + RskTestFiles.SAMPLES / 2 * RskTestFiles.PERIOD);
		Sample sample = model.getSampleManager().getSelectedSample();
		Sample raw = new Sample(sample);
		ds.calculateDerivedSampleValues(sample);
		double seaPressure = sample.getReading(3);
		double depth = seaPressure / (1.025 * 0.980665);
		assertEquals(20.0, seaPressure, 0.01);
		assertEquals(depth, sample.getReading(4), 1e-9);
		assertEquals(depth, ds.computeDepth(seaPressure), 1e-9);
		// The Gen4 depth equation gives the same
		Channel depthChannel = model.getChannelFromIndex(3).orElseThrow();
		assertEquals(depth, SampleEquations.getEquation("depth").calculate(model, depthChannel, new Sample(raw)), 1e-9);

		// and is close to the seawater equation's depth
		ds.getParameters().setIsSimpleDepthEquation(false);
		assertEquals(depth, ds.calculateDerivedSampleValues(new Sample(raw)).getReading(4), 0.1);
	}
}
