package com.jalrivio.ruskin.ui.charting.ui.widget;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.data.actions.RskTestFiles;
import com.jalrivio.ruskin.data.logger2.L2EventType;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.marker.Marker;

import java.nio.file.Path;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tooltip shown while hovering a marker.
 */
class SwtMarkerTooltipTest {

	static {
		// JFace otherwise keeps released images in a cache of unused ones; without it an image is
		// disposed once nothing holds it (each test class runs in its own JVM)
		System.setProperty("org.eclipse.jface.resource.cacheSize", "0");
	}

	@Test
	void disposingTheTooltipReleasesItsIcon(@TempDir Path dir) throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		RSKDBReader reader = new RSKDBReader(RskTestFiles.write(dir.resolve("marker.rsk")).toFile());
		reader.readData();
		DatasetChartingModel model = new DatasetChartingModel((RSKDataset) reader.getDataset(), new NullProgressMonitor());
		Marker marker = new Marker(L2EventType.TIME);
		marker.setTimestamp(RskTestFiles.START);
		Shell shell = new Shell(Display.getDefault());
		try {
			SwtMarkerTooltip tooltip = new SwtMarkerTooltip(new SwtChart(shell, SWT.NONE, model), SWT.NONE, marker);
			// the icon label is the first of the tooltip's contents
			Image icon = ((Label) tooltip.getContents().getChildren()[0]).getImage();
			assertFalse(icon.isDisposed());
			tooltip.dispose();
			assertTrue(icon.isDisposed());
		} finally {
			shell.dispose();
		}
	}
}
