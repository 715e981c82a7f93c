package com.jalrivio.ruskin.data.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpenDatasetTest {

	@TempDir
	Path dir;

	@Test
	void opensAnRskWrittenByTheDownloadWriter() throws Exception {
		Path file = RskTestFiles.write(dir.resolve("cast.rsk"));
		RSKDBReader reader = new RSKDBReader(file.toFile());
		// readData is what run() does before it registers the dataset (an OSGi event, not here)
		reader.readData();
		RSKDataset ds = (RSKDataset) reader.getDataset();
		assertEquals(RskTestFiles.SAMPLES, ds.getNSamples());
		for (int i = 0; i < ds.getChannelCount(); i++) System.out.println(ds.getChannel(i).getName()+" "+ds.getChannel(i).isDerived());
		assertEquals(RskTestFiles.START, ds.getFirstSampleTime());
		assertEquals(RskTestFiles.PERIOD, ds.getSamplePeriod());
		System.out.println("PARAMS "+ds.getParameters().getIsSimpleDepthEquation()+" "+ds.getParameters().getDensity()+" "+ds.getParameters().getGravity()+" "+ds.getParameters().getLatitude());
		System.out.println(ds.getChannel(0).getName()+" "+ds.getChannel(1).getName()+" "+ds.getLoggerModel()+" "+ds.getLoggerSerial());
	}
}
