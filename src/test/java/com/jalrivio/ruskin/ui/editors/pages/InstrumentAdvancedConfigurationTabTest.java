/*
 * A stub logger reports one connected, not-enabled auto-ranging Turner chlorophyll channel with
 * fixed gain 0 and a switching mode that can be changed. The tab helper builds a setup page with
 * threads off and a form toolkit, creates the tab on the shell, and drains the event queue so the
 * asynchronous populate has run. The test then reads the gain combo after loading, after the
 * channel combo fires again, and after a periodic update. Finally it builds a second tab in mode
 * 3, picks mode entry 1, and reads the gain combo again.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.ChannelType;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.junit.jupiter.api.Test;

/**
 * Auto-ranging group of the advanced tab: the gain combo shows the instrument's fixed gain (firmware value 0 is the
 * last of a Turner sensor's three ranges), and in switching mode 0 the periodic update leaves it locked.
 */
class InstrumentAdvancedConfigurationTabTest {

	/** One Turner chlorophyll auto-ranging channel in the given switching mode, fixed gain value 0. */
	static class AutoRangingLogger extends ClientLoggerModel {
		/**
		 * Read by getAutoRangingGainSwitchingMode and changed by its setter, so a mode that the
		 * tab writes is what later reads return.
		 */
		Integer mode;

		AutoRangingLogger(int mode) {
			// The base model gets no arguments; the overrides below supply what the tab reads.
			super(null, null);
			this.mode = mode;
		}

		/**
		 * Listener registration is ignored, so no property events reach the tab.
		 */
		@Override public void addPropertyChangeListener(IPropertyChangeListener listener) { }
		@Override public void removePropertyChangeListener(IPropertyChangeListener listener) { }
		@Override public Boolean isHardwareConnected() { return true; }
		@Override public RBRInstrumentState getInstrumentState() { return RBRInstrumentState.STATE_NOT_ENABLED; }
		@Override public Boolean has6HzProfiling() { return false; }
		@Override public Boolean hasAveraging() { return false; }
		@Override public boolean hasThresholding() { return false; }
		@Override public Boolean hasThresholdingHysteresis() { return false; }
		@Override public Integer getAutoRangingSensorType(int channel) { return 0; }
		@Override public Integer getAutoRangingGainSwitchingMode(int channel) { return mode; }
		@Override public void setAutoRangingGainSwitchingMode(int channel, Integer value) { mode = value; }
		/**
		 * Fixed gain value 0, which the test expects to be shown as 500ug/L.
		 */
		@Override public Integer getAutoRangingFixedGains(int channel) { return 0; }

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
	void gainComboShowsTheFixedGainOfTheInstrument() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			// mode 0: on loading, and when the channel is picked again
			InstrumentAdvancedConfigurationTab tab = tab(shell, new AutoRangingLogger(0));
			Combo gain = (Combo) field(tab, "autorangingGainCombo");
			assertEquals("500ug/L", gain.getText());
			// Changes the gain as a user would; the selection event on the channel combo must then
			// put the instrument's gain back.
			gain.setText("5ug/L");
			((Combo) field(tab, "autorangingCombo")).notifyListeners(SWT.Selection, new Event());
			assertEquals("500ug/L", gain.getText());
			// the periodic update keeps the mode-0 gain locked
			Method update = InstrumentAdvancedConfigurationTab.class.getDeclaredMethod("periodicUpdate");
			update.setAccessible(true);
			update.invoke(tab);
			while (display.readAndDispatch()) {
				// run the queued update
			}
			assertFalse(gain.getEnabled());

			// mode 3 switched to fixed gain
			tab = tab(shell, new AutoRangingLogger(3));
			Combo mode = (Combo) field(tab, "autorangingModeCombo");
			// Picks entry 1 of the mode combo and fires its listener explicitly, because select
			// sends no event.
			mode.select(1);
			mode.notifyListeners(SWT.Selection, new Event());
			assertEquals("500ug/L", ((Combo) field(tab, "autorangingGainCombo")).getText());
		} finally {
			shell.dispose();
		}
	}

	private static InstrumentAdvancedConfigurationTab tab(Shell shell, ClientLoggerModel logger) {
		// The page always reports itself active.
		InstrumentSetupPage page = new InstrumentSetupPage(null, "id", "title", logger, 0) {
			@Override
			public boolean isActive() {
				return true;
			}
		};
		// Turned off before the tab is built.
		page.runthreads = false;
		page.formToolkit = new FormToolkit(shell.getDisplay());
		InstrumentAdvancedConfigurationTab tab = new InstrumentAdvancedConfigurationTab(page, logger, new TabFolder(shell, SWT.NONE));
		// Content is created straight on the shell; populate fills the controls later, which is
		// why the queue is drained afterwards.
		tab.createTabContent(shell);
		// populate fills the controls in an asyncExec
		while (shell.getDisplay().readAndDispatch()) {
			// run queued work
		}
		return tab;
	}

	/**
	 * Reflection helper that reads a private field declared on the object's runtime class.
	 */
	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
