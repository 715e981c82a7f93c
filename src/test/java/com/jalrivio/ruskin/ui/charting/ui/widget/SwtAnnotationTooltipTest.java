/*
 * Builds annotation tooltips over a chart of a test RSK file and checks four behaviours. A
 * calibration annotation keeps its channel index when every calibratable channel is hidden. A
 * comment tooltip stays dirty while its title differs, even after the details return to the stored
 * text. A GPS tooltip is clean when loaded and passes verify under a French locale. Each test
 * writes its own file to a temporary directory, reads it into a charting model and disposes its
 * shell in finally, and all are skipped without a display.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.data.actions.RskTestFiles;
import com.jalrivio.ruskin.data.logger2.ChannelStatus;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.data.model.channel.Channel;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Locale;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tooltip of a calibration annotation.
 */
class SwtAnnotationTooltipTest {

	@Test
	void opensWhenNoVisibleChannelIsCalibratable(@TempDir Path dir) throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		RSKDBReader reader = new RSKDBReader(RskTestFiles.write(dir.resolve("cal.rsk")).toFile());
		reader.readData();
		DatasetChartingModel model = new DatasetChartingModel((RSKDataset) reader.getDataset(), new NullProgressMonitor());
		// the user hid the temperature channel, the only one calibratable from annotations
		for (Channel c : model.getChannels()) {
			if (c.isCalibratableUsingAnnotations()) {
				c.setStatus(ChannelStatus.getStatusFromString("hidden"));
			}
		}
		// Spans ten sample periods from the file's start time.
		Annotation annotation = new Annotation(-1, RskTestFiles.START, RskTestFiles.START + 10 * RskTestFiles.PERIOD,
				"Calibration", "", AnnotationType.CALIBRATION, 0, false);
		// Index 1 is set before the tooltip opens, so both reads below must still give 1
		// afterwards.
		annotation.setCalibrationChannelIndex(1);
		Shell shell = new Shell(Display.getDefault());
		try {
			SwtAnnotationTooltip tooltip = new SwtAnnotationTooltip(new SwtChart(shell, SWT.NONE, model), SWT.NONE, annotation);
			// the annotation keeps its channel, and saving reads it back unchanged
			assertEquals(1, annotation.getChannelIndex());
			assertEquals(1, tooltip.getCalibrationChannelIndex());
		} finally {
			shell.dispose();
		}
	}

	@Test
	void staysDirtyWhenTheDetailsReturnToTheStoredTextWhileTheTitleDiffers(@TempDir Path dir) throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		RSKDBReader reader = new RSKDBReader(RskTestFiles.write(dir.resolve("comment.rsk")).toFile());
		reader.readData();
		DatasetChartingModel model = new DatasetChartingModel((RSKDataset) reader.getDataset(), new NullProgressMonitor());
		Annotation annotation = new Annotation(-1, RskTestFiles.START, RskTestFiles.START + 10 * RskTestFiles.PERIOD,
				"Title", "Details", AnnotationType.COMMENT, 0, false);
		Shell shell = new Shell(Display.getDefault());
		try {
			SwtAnnotationTooltip tooltip = new SwtAnnotationTooltip(new SwtChart(shell, SWT.NONE, model), SWT.NONE, annotation);
			// detailsText is private and is reached by reflection; titleText is open to this
			// package.
			Field details = SwtAnnotationTooltip.class.getDeclaredField("detailsText");
			details.setAccessible(true);
			// The title changes first, then the details go to other text and back to the stored
			// "Details"; the tooltip must still count the changed title.
			tooltip.titleText.setText("New title");
			((Text) details.get(tooltip)).setText("Other details");
			((Text) details.get(tooltip)).setText("Details");
			assertTrue(tooltip.isDirty());
		} finally {
			shell.dispose();
		}
	}

	@Test
	void gpsAnnotationIsNotDirtyWhenLoaded(@TempDir Path dir) throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		Shell shell = new Shell(Display.getDefault());
		try {
			assertFalse(gpsTooltip(dir, shell).isDirty());
		} finally {
			shell.dispose();
		}
	}

	@Test
	void gpsAnnotationLoadedUnderACommaLocaleVerifies(@TempDir Path dir) throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		Locale previous = Locale.getDefault();
		Shell shell = new Shell(Display.getDefault());
		try {
			Locale.setDefault(Locale.FRANCE);
			// Under Locale.FRANCE the decimal separator is a comma, so verify has to accept
			// coordinates formatted under that locale.
			assertTrue(gpsTooltip(dir, shell).verify());
		} finally {
			// The default locale is process-wide, so it is restored in finally for later tests.
			Locale.setDefault(previous);
			shell.dispose();
		}
	}

	/**
	 * Builds a GPS annotation at latitude 49.5 and longitude -123.25 over a fresh chart; the
	 * caller owns the shell and disposes it.
	 */
	private static SwtAnnotationTooltip gpsTooltip(Path dir, Shell shell) throws Exception {
		RSKDBReader reader = new RSKDBReader(RskTestFiles.write(dir.resolve("gps.rsk")).toFile());
		reader.readData();
		DatasetChartingModel model = new DatasetChartingModel((RSKDataset) reader.getDataset(), new NullProgressMonitor());
		Annotation annotation = new Annotation(-1, RskTestFiles.START, RskTestFiles.START + 10 * RskTestFiles.PERIOD,
				"GPS", "", AnnotationType.GPS, 0, false);
		annotation.setLatitude(49.5);
		annotation.setLongitude(-123.25);
		return new SwtAnnotationTooltip(new SwtChart(shell, SWT.NONE, model), SWT.NONE, annotation);
	}
}
