/*
 * Builds the ASN calibration composite on a temperature channel and records the viewer after each
 * update through an overriding subclass. It shows the temperature channel, then the BPR ASN
 * pressure channel, then temperature again. It checks column and editor counts for each channel,
 * and that the table's child controls and mouse-down listeners return to their first counts.
 */
package com.jalrivio.ruskin.ui.gen4.asn.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.rcp.Application;
import com.jalrivio.ruskin.ui.instrument.table.calibration.CalibrationCoefficientTableViewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;

/**
 * ASN calibration panel: showing channel after channel keeps one viewer on the coefficient table,
 * fitted to the columns of the channel shown.
 */
class AsnCalibrationCompositeTest {

	@Test
	void channelUpdatesAddNoViewersToTheTable() {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		// Skipped when channel.json is not on the classpath.
		assumeTrue(getClass().getClassLoader().getResource("channel.json") != null);
		System.setProperty(Application.TEST_MODE, "true");
		Shell shell = new Shell(Display.getDefault());
		try {
			L2RuskinChannel temperature = channel(L2ChannelKeyEnum.TEMPERATURE);
			L2RuskinChannel pressure = channel(L2ChannelKeyEnum.BPR_PRESSURE_ASN);
			// A one-element array lets the anonymous subclass hand out the viewer, since a
			// captured local must be effectively final.
			CalibrationCoefficientTableViewer[] shown = new CalibrationCoefficientTableViewer[1];
			AsnCalibrationComposite composite = new AsnCalibrationComposite(shell, temperature, null) {
				@Override
				public void update(L2RuskinChannel channel) {
					super.update(channel);
					shown[0] = this.viewer;
				}
			};
			composite.update(temperature);
			Table table = shown[0].getTable();
			// Baseline counts taken after the first update, to compare with after the round trip.
			int editors = table.getChildren().length;
			int mouseListeners = table.getListeners(SWT.MouseDown).length;

			composite.update(pressure);
			// Pressure shows 3 columns and 3 cell editors, while temperature shows 2 columns.
			assertEquals(3, shown[0].getColumnProperties().length);
			assertEquals(3, shown[0].getCellEditors().length);
			composite.update(temperature);

			assertEquals(2, shown[0].getColumnProperties().length);
			// Equal counts after returning to temperature mean that the updates added no controls
			// or listeners.
			assertEquals(editors, table.getChildren().length);
			assertEquals(mouseListeners, table.getListeners(SWT.MouseDown).length);
		} finally {
			shell.dispose();
		}
	}

	/**
	 * Gives the channel its own calibration, copied from its temporary one.
	 */
	private static L2RuskinChannel channel(L2ChannelKeyEnum key) {
		L2RuskinChannel channel = new L2RuskinChannel(key);
		channel.setCalibration(channel.getTemporaryCalibration().copy());
		return channel;
	}
}
