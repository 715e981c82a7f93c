/*
 * A hardware description capable of every base feature and every fast variant backs a factory
 * model stub. A client stub and a factory page stub with dirty checking emptied sit on top of it.
 * The private configuration display is built on a shell by reflection. For each of the four
 * feature pairs, the test ticks the base and then the fast variant, unticks the base, and checks
 * both the fast button and the model's allowed query.
 */
package com.jalrivio.ruskin.ui.logger2.pages;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.rcp.Application;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.junit.jupiter.api.Test;

/**
 * Logger tab of the factory page: unticking a base feature while its fast variant is ticked unticks and disables the
 * variant, and the model no longer allows it either.
 */
class L2FactoryInstrumentTabTest {
	static {
		// Set in a static block, so test mode is on before any test method runs.
		System.setProperty(Application.TEST_MODE, "true");
	}

	@Test
	void untickingABaseFeatureAlsoDisallowsItsFastVariant() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		// All four base features and their fast variants are made capable, so each pair can be
		// ticked.
		L2Description hw = new L2Description();
		hw.setCapableAveraging(true);
		hw.setCapableFastAverage(true);
		hw.setCapableBursting(true);
		hw.setCapableFastBurst(true);
		hw.setCapableTide(true);
		hw.setCapableFastTide(true);
		hw.setCapableWave(true);
		hw.setCapableFastWave(true);
		L2FactoryModel model = new L2FactoryModel(null) {
			@Override
			public L2Description getHardwareDescription() {
				return hw;
			}
		};
		ClientL2Model client = new ClientL2Model(null, null) {
			@Override
			public L2FactoryModel getFactoryModel() {
				return model;
			}
		};
		// checkDirtyStatus is emptied, so the page does nothing when the tab reports a change.
		L2PreConfiguredFactoryPage page = new L2PreConfiguredFactoryPage(null, "factory", "Factory", client) {
			@Override
			public void checkDirtyStatus() {
			}
		};
		Shell shell = new Shell(Display.getDefault());
		try {
			L2FactoryInstrumentTab tab = new L2FactoryInstrumentTab(page, model, client, new TabFolder(shell, SWT.NONE),
					SWT.NONE);
			// createConfigurationDisplay is private, so it is called by reflection with the shell
			// as the parent.
			Method create = L2FactoryInstrumentTab.class.getDeclaredMethod("createConfigurationDisplay", Composite.class);
			create.setAccessible(true);
			create.invoke(tab, shell);

			// Each call runs one base and fast pair through the same untick sequence.
			untickBase(tab, "averagingFeatureButton", "fastAveragingFeatureButton", model::isFastAveragingAllowed);
			untickBase(tab, "burstingFeatureButton", "fastBurstFeatureButton", model::isFastBurstingAllowed);
			untickBase(tab, "tideFeatureButton", "fastTideFeatureButton", model::isFastTideAllowed);
			untickBase(tab, "waveFeatureButton", "fastWaveFeatureButton", model::isFastWaveAllowed);
		} finally {
			shell.dispose();
		}
	}

	/** Ticks the base feature and its fast variant, then unticks the base as the user does. */
	private static void untickBase(L2FactoryInstrumentTab tab, String base, String fast, BooleanSupplier fastAllowed)
			throws ReflectiveOperationException {
		Button baseButton = button(tab, base);
		Button fastButton = button(tab, fast);
		// Each setSelection is followed by an explicit event, because SWT sends none when the
		// selection is set in code.
		baseButton.setSelection(true);
		baseButton.notifyListeners(SWT.Selection, new Event());
		fastButton.setSelection(true);
		fastButton.notifyListeners(SWT.Selection, new Event());

		baseButton.setSelection(false);
		baseButton.notifyListeners(SWT.Selection, new Event());

		// The fast field name is the failure message, so a failure shows which pair broke.
		assertFalse(fastButton.getSelection(), fast);
		assertFalse(fastAllowed.getAsBoolean(), fast + " allowed in the model");
	}

	private static Button button(L2FactoryInstrumentTab tab, String name) throws ReflectiveOperationException {
		// Looks the field up on L2FactoryInstrumentTab itself rather than on the runtime class.
		Field f = L2FactoryInstrumentTab.class.getDeclaredField(name);
		f.setAccessible(true);
		return (Button) f.get(tab);
	}
}
