/*
 * Opens a real chart in a 900 by 500 shell, selects a profile annotation on it and checks from a
 * screen capture that the selected annotation's tooltip draws dark pixels in its title field. The
 * run helper pumps the SWT event loop for a given time, so layout and painting happen between
 * steps. The test is skipped without a display, and the shell is disposed in finally.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.data.actions.RskTestFiles;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;

import java.nio.file.Path;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The chart as it shows on screen.
 */
class SwtChartTest {

	/**
	 * Dispatches pending events until the time runs out and sleeps 10 ms whenever the queue is
	 * empty; an interrupt ends the wait early.
	 */
	private static void run(Display display, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	@Test
	void selectedAnnotationTooltipShowsItsContents(@TempDir Path dir) throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		RSKDBReader reader = new RSKDBReader(RskTestFiles.write(dir.resolve("tip.rsk")).toFile());
		reader.readData();
		DatasetChartingModel model = new DatasetChartingModel((RSKDataset) reader.getDataset(), new NullProgressMonitor());
		// Covers samples 30 to 60 of the file, so it lies inside the range the time axis is given
		// below.
		Annotation annotation = new Annotation(-1, RskTestFiles.START + 30 * RskTestFiles.PERIOD,
				RskTestFiles.START + 60 * RskTestFiles.PERIOD, "Profile", "", AnnotationType.PROFILE, 0, false);
		model.addAnnotation(annotation);
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			shell.setLayout(new FillLayout());
			SwtChart chart = new SwtChart(shell, SWT.NONE, model);
			shell.setBounds(0, 0, 900, 500);
			shell.open();
			// Half a second of events lets the shell open and lay out before the chart is
			// initialised.
			run(display, 500);
			chart.initializeChart();
			// Shows the whole file, from START to START plus SAMPLES periods.
			chart.getTimeAxis().setRange(RskTestFiles.START, RskTestFiles.START + RskTestFiles.SAMPLES * RskTestFiles.PERIOD);
			chart.updateChart();
			// Waits up to 100 rounds of 100 ms until the chart reports bounds for the annotation.
			for (int i = 0; i < 100 && chart.getObjectBounds(annotation).isEmpty(); i++) {
				run(display, 100);
			}
			chart.setSelectedAnnotation(annotation);
			chart.layout(true, true);
			run(display, 1000);
			Text title = null;
			// The selected tooltip is looked up among the chart's direct children; if several
			// match, the last one is used.
			for (Control c : chart.getChildren()) {
				if (c instanceof SwtAnnotationSelectedTooltip) {
					title = ((SwtAnnotationSelectedTooltip) c).titleText;
				}
			}
			assertNotNull(title);
			// the title field, as the screen shows it, holds the dark text of the annotation's title
			Rectangle bounds = display.map(title.getParent(), null, title.getBounds());
			Image shot = new Image(display, 900, 500);
			GC gc = new GC(display);
			// Copies the screen from its top-left corner into the 900 by 500 image, where the
			// shell was placed at 0,0.
			gc.copyArea(shot, 0, 0);
			gc.dispose();
			ImageData data = shot.getImageData();
			shot.dispose();
			int dark = 0;
			for (int x = bounds.x; x < bounds.x + bounds.width; x++) {
				for (int y = bounds.y; y < bounds.y + bounds.height; y++) {
					RGB rgb = data.palette.getRGB(data.getPixel(x, y));
					// A pixel counts as dark when each channel is below 100 out of 255; for
					// example (40, 40, 40) counts and (120, 30, 30) does not.
					dark += (rgb.red < 100 && rgb.green < 100 && rgb.blue < 100) ? 1 : 0;
				}
			}
			assertTrue(dark > 0, "no text drawn in the title field at " + bounds);
		} finally {
			shell.dispose();
		}
	}
}
