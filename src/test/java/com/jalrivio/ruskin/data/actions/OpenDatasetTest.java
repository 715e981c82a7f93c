package com.jalrivio.ruskin.data.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.logger2.L2EventType;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.Event;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.ui.charting.ui.action.casts.CastDetectionAlgorithm;
import com.jalrivio.ruskin.ui.charting.ui.action.casts.CastDetectionDataProvider;

import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.EnumSet;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opening an RSK (File > Open: OpenFileJob picks the reader by the file's dbInfo type) and what the navigator,
 * the editor pages and the chart read from it.
 */
class OpenDatasetTest {

	@TempDir
	Path dir;

	@Test
	void opensAnRskWrittenByTheDownloadWriter() throws Exception {
		Path file = RskTestFiles.write(dir.resolve("cast.rsk"));

		// OpenFileJob: a "full" file goes to the generic RSK reader
		RskFile rsk = RSKDBReader.openSupportedRskFile(file.toString());
		assertEquals(DBType.FULL, rsk.selectDBInfo().getType());

		RSKDBReader reader = new RSKDBReader(file.toFile());
		// readData is what run() does before it registers the dataset (an OSGi event, not here)
		reader.readData();
		RSKDataset ds = (RSKDataset) reader.getDataset();

		assertEquals(RskTestFiles.SAMPLES, ds.getNSamples());
		assertEquals(RskTestFiles.START, ds.getFirstSampleTime());
		assertEquals(RskTestFiles.PERIOD, ds.getSamplePeriod());
		assertEquals("RBRconcerto3", ds.getLoggerModel());
		assertEquals(RskTestFiles.SERIAL, ds.getLoggerSerial());

		// The two measured channels, then the derived sea pressure and depth
		List<String> names = ds.getChannels().stream().map(L2RuskinChannel::getName).toList();
		assertEquals(List.of("Temperature", "Pressure", "Sea pressure", "Depth"), names);
		assertTrue(ds.getChannel(2).isDerived() && ds.getChannel(3).isDerived());

		// The model the editor's data tab and the chart build over the dataset, with its one continuous schedule
		DatasetChartingModel model = new DatasetChartingModel(ds, new NullProgressMonitor());
		assertEquals(1, model.getSamplingSchedules().size());
		assertTrue(model.isScheduleEnabled(model.getSamplingSchedules().get(0)));

		// The chart hands the data tab the stored sample it selected (measured readings only); the tab shows it with
		// the derived channels calculated: at the first sample pressure equals the atmosphere, so sea pressure and
		// depth are 0, not missing
		model.getSampleManager().setSelectedTime(RskTestFiles.START);
		Sample first = model.getSampleManager().getSelectedSample();
		assertTrue(Double.isNaN(first.getReading(4)));
		ds.calculateDerivedSampleValues(first);
		assertEquals(RskTestFiles.pressure(0), first.getReading(2), 1e-9);
		assertEquals(0.0, first.getReading(3), 1e-9);
		assertEquals(0.0, first.getReading(4), 1e-9);
	}

	@Test
	void detectsTheProfileThroughTheChartsDataProvider() throws Exception {
		RSKDBReader reader = new RSKDBReader(RskTestFiles.write(dir.resolve("cast.rsk")).toFile());
		reader.readData();
		RSKDataset ds = (RSKDataset) reader.getDataset();
		DatasetChartingModel model = new DatasetChartingModel(ds, new NullProgressMonitor());

		// What DetectCastsAction runs: find the peaks over the chart's data, replace the casts with events at them
		CastDetectionDataProvider provider = new CastDetectionDataProvider(model);
		assertEquals(RskTestFiles.SAMPLES, provider.getLength());
		assertEquals(RskTestFiles.pressure(59), provider.getPressure(60), 1e-9);
		List<AbstractMap.SimpleEntry<Integer, L2EventType>> found = new CastDetectionAlgorithm().findPeaks(provider, null);
		ds.removeAllRegions(EnumSet.of(RegionType.PROFILE, RegionType.CAST));
		ds.removeAllEvents(EnumSet.of(L2EventType.PROFILES_DOWNCAST, L2EventType.PROFILES_UPCAST, L2EventType.PROFILES_END));
		List<Event> events = found.stream().map(e -> {
			Event event = new Event();
			event.setType(e.getValue().getType());
			event.setTstamp(provider.getTimestamp(e.getKey()));
			event.setSampleIndex(e.getKey());
			return event;
		}).toList();
		ds.getDataReader().addEvents(ds.getId(), events);
		ds.getDataReader().populateAnnotations(ds.getId());
		// Drawn: the chart's annotations, reloaded, are the new profile with its two casts
		model.getAnnotationManager().reload();
		assertEquals(1, model.getAnnotations().size());
		assertEquals(2, model.getAnnotations().first().getChildren().size());

		// Saved: reopened, one profile, its down cast ending at the deepest sample
		reader = new RSKDBReader(new java.io.File(ds.getFileFullPath()));
		reader.readData();
		RSKDataset saved = (RSKDataset) reader.getDataset();
		long end = saved.getLoggingEnd();
		assertEquals(1, saved.retrieveAnnotations(AnnotationType.PROFILE, saved.getLoggingStart(), end).size());
		Annotation down = saved.retrieveAnnotations(AnnotationType.DOWNCAST, saved.getLoggingStart(), end).iterator().next();
		assertEquals(RskTestFiles.START + 59 * RskTestFiles.PERIOD, down.getEnd(), 2 * RskTestFiles.PERIOD);
		assertEquals(1, saved.retrieveAnnotations(AnnotationType.UPCAST, saved.getLoggingStart(), end).size());
	}
}
