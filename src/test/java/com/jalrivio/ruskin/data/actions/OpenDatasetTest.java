package com.jalrivio.ruskin.data.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.ui.actions.DetectCastsAction;
import com.jalrivio.ruskin.ui.charting.ui.ChartPart;
import com.jalrivio.ruskin.ui.charting.ui.widget.ChartableInstrument;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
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
	void cancellingTheMonitorEndsTheReadAsAnInterruption() throws Exception {
		RSKDBReader reader = new RSKDBReader(RskTestFiles.write(dir.resolve("cancel.rsk")).toFile());
		NullProgressMonitor monitor = new NullProgressMonitor();
		monitor.setCanceled(true);
		assertThrows(InterruptedException.class, () -> reader.run(monitor));
	}

	@Test
	void profilesOfAFreshlyReadDatasetAreListed() throws Exception {
		RSKDBReader reader = new RSKDBReader(RskTestFiles.write(dir.resolve("profile.rsk")).toFile());
		reader.readData();
		// the stored profile, asked for before anything reads the first or last sample time
		assertEquals(1, ((RSKDataset) reader.getDataset()).getProfileRegions().size());
	}

	@Test
	void detectCastsGivesEachProfileItsOwnCasts() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		// Three dives and rises: the one-cast pressure at three times the pace
		Path file = RskTestFiles.write(dir.resolve("casts.rsk"), DBType.FULL,
				i -> RskTestFiles.pressure(3 * i % (RskTestFiles.SAMPLES - 1)));
		RSKDBReader reader = new RSKDBReader(file.toFile());
		reader.readData();
		RSKDataset ds = (RSKDataset) reader.getDataset();
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		// The chart view as L2PlotDataset fills it; without a workbench it has no widgets, so its thumbnail chart
		// gives way to a bare progress bar
		ChartPart chart = new ChartPart() {
			private ProgressMonitorPart bar;

			@Override
			public Shell getShell() {
				return shell;
			}

			@Override
			public ProgressMonitorPart getProgressMonitorPart() {
				return bar;
			}

			@Override
			public void resetThumbnailChart() {
				bar = new ProgressMonitorPart(shell, null, -1);
			}
		};
		chart.setDataset(null, new ChartableInstrument(ds, null));
		waitFor(display, () -> chart.getDatasetModel() != null);
		DatasetChartingModel before = chart.getDatasetModel();

		// Detect casts, confirmed with Overwrite; done when the action is enabled again and the chart reloaded
		DetectCastsAction action = new DetectCastsAction("Detect Casts", IAction.AS_PUSH_BUTTON, chart);
		pressDefaultButton(display, "Cast Detection - Are you sure?");
		action.run();
		waitFor(display, () -> action.isEnabled() && chart.getDatasetModel() != before);

		// Drawn: three profiles, each with its own down and up cast, the down cast ending at its bottom
		NavigableSet<Annotation> profiles = chart.getDatasetModel().getAnnotations();
		assertEquals(3, profiles.size());
		int k = 0;
		for (Annotation profile : profiles) {
			assertEquals(List.of(AnnotationType.DOWNCAST, AnnotationType.UPCAST),
					profile.getChildren().stream().map(Annotation::getAnnotationType).toList());
			long bottom = RskTestFiles.START + Math.round((2 * k++ + 1) * (RskTestFiles.SAMPLES - 1) / 6.0) * RskTestFiles.PERIOD;
			assertEquals(bottom, profile.getChildren().first().getEnd(), 2 * RskTestFiles.PERIOD);
		}

		// Saved: reopened, each cast points at the profile it lies in
		reader = new RSKDBReader(new File(ds.getFileFullPath()));
		reader.readData();
		RSKDataset saved = (RSKDataset) reader.getDataset();
		long end = saved.getLoggingEnd();
		Set<Annotation> savedProfiles = saved.retrieveAnnotations(AnnotationType.PROFILE, saved.getLoggingStart(), end);
		assertEquals(3, savedProfiles.size());
		for (AnnotationType type : List.of(AnnotationType.DOWNCAST, AnnotationType.UPCAST)) {
			Set<Annotation> casts = saved.retrieveAnnotations(type, saved.getLoggingStart(), end);
			assertEquals(3, casts.size());
			for (Annotation cast : casts) {
				Annotation profile = savedProfiles.stream().filter(p -> p.getId() == cast.getParentId()).findFirst().orElseThrow();
				assertTrue(profile.getStart() <= cast.getStart() && cast.getEnd() <= profile.getEnd());
			}
		}
		shell.dispose();
	}

	/** Presses the default button of the dialog with that title once it is open. */
	private static void pressDefaultButton(Display display, String title) {
		display.timerExec(100, () -> Arrays.stream(display.getShells()).filter(s -> title.equals(s.getText())).findFirst()
				.ifPresentOrElse(s -> s.getDefaultButton().notifyListeners(SWT.Selection, new Event()),
						() -> pressDefaultButton(display, title)));
	}

	private static void waitFor(Display display, BooleanSupplier done) throws InterruptedException {
		long limit = System.currentTimeMillis() + 60_000;
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < limit, "timed out");
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
	}
}
