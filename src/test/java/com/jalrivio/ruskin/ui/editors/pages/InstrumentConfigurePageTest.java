/*
 * A stub logger reports a logging, connected instrument with one auto-ranging Turner chlorophyll
 * channel, and records what the page writes through two setters. The test builds the page's form
 * content on a shell with threads off. It ticks the log-on-power-up box and checks which setters
 * were called. It then runs populate, drains the event queue, and checks that the gain combo shows
 * the fixed gain and is restored after the channel combo fires.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.ChannelType;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;

import java.lang.reflect.Field;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.ManagedForm;
import org.junit.jupiter.api.Test;

/**
 * Configure page of an instrument: the log-on-power-up box sets auto-run, and the auto-ranging gain combo shows the
 * instrument's fixed gain.
 */
class InstrumentConfigurePageTest {

	/** A logging instrument (so populate skips the schedule check) with one Turner chlorophyll channel in switching mode 0, fixed gain 0. */
	static class Logger extends ClientLoggerModel {
		/**
		 * Both stay null until the matching setter is called, so the test can tell a setter that
		 * was never called from one called with false.
		 */
		Boolean autoRun;
		Boolean led;

		Logger() {
			super(null, null);
		}

		@Override public void addPropertyChangeListener(IPropertyChangeListener listener) { }
		@Override public void removePropertyChangeListener(IPropertyChangeListener listener) { }
		@Override public String getInstrumentNameSerialNumberIdentifier() { return "RBRduo 1"; }
		@Override public RBRInstrumentState getInstrumentState() { return RBRInstrumentState.STATE_LOGGING; }
		@Override public Boolean isHardwareConnected() { return true; }
		@Override public Integer getConnectionSpeed() { return 9600; }
		@Override public Boolean hasStreaming() { return false; }
		@Override public Boolean hasInhibitDataStorage() { return false; }
		@Override public Boolean hasEngineeringUnitsOutput() { return false; }
		@Override public Boolean hasSamplingLED() { return false; }
		@Override public Boolean hasExternalPowerConnector() { return false; }
		@Override public Boolean has6HzProfiling() { return false; }
		@Override public Boolean hasAveraging() { return false; }
		@Override public boolean hasThresholding() { return false; }
		@Override public Integer getAutoRangingSensorType(int channel) { return 0; }
		@Override public Integer getAutoRangingGainSwitchingMode(int channel) { return 0; }
		@Override public Integer getAutoRangingFixedGains(int channel) { return 0; }
		/**
		 * Records the value the page passes, so the test can read it back.
		 */
		@Override public void setAutoRun(Boolean enabled) { autoRun = enabled; }
		@Override public void setSamplingLEDEnabled(boolean enabled) { led = enabled; }

		@Override
		public MeasuredChannel[] getInstrumentChannels() {
			ChannelType type = new ChannelType(ChannelKeyEnum.TURNER_CHLOROPHYLL_A);
			type.setRanging(ChannelType.Ranging.AUTO);
			MeasuredChannel channel = new MeasuredChannel(ChannelKeyEnum.TURNER_CHLOROPHYLL_A.getKey());
			channel.setType(type);
			return new MeasuredChannel[] { channel };
		}
	}

	@Test
	void logOnPowerUpSetsAutoRunAndGainShowsTheFixedGain() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		Logger logger = new Logger();
		// Built with a null parent; runthreads is set off before the form content is created.
		InstrumentConfigurePage page = new InstrumentConfigurePage(null, "id", "title", logger);
		page.runthreads = false;
		try {
			page.createFormContent(new ManagedForm(shell));

			Button logOnPowerUp = (Button) field(page, "logOnPowerUpButton");
			// SWT's setSelection sends no Selection event, so the listener is notified explicitly.
			logOnPowerUp.setSelection(true);
			logOnPowerUp.notifyListeners(SWT.Selection, new Event());
			assertEquals(Boolean.TRUE, logger.autoRun);
			// The log-on-power-up box must not call the sampling LED setter.
			assertNull(logger.led);

			// mode 0: on loading, and when the channel is picked again
			page.populate();
			while (display.readAndDispatch()) {
				// run the queued populate
			}
			Combo gain = (Combo) field(page, "autorangingGainCombo");
			assertEquals("500ug/L", gain.getText());
			// Changes the gain as a user would; the channel combo's selection event must restore
			// 500ug/L.
			gain.setText("5ug/L");
			((Combo) field(page, "autorangingCombo")).notifyListeners(SWT.Selection, new Event());
			assertEquals("500ug/L", gain.getText());
		} finally {
			shell.dispose();
		}
	}

	/**
	 * Reflection helper for private fields declared on the page's own class.
	 */
	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
