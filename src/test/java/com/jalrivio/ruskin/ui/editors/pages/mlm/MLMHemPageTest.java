/*
 * Builds the HEM page on a client model that returns a dirty model wrapping a simulated MLM-1000
 * description and has no SSM channels. The test sets the poll address spinner, found by
 * reflection, and checks the dirty model's HEM description and its dirty flag.
 */
package com.jalrivio.ruskin.ui.editors.pages.mlm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.data.mlm.SimulateMLM;
import com.jalrivio.ruskin.ui.core.mlm.ClientMLMModel;
import com.jalrivio.ruskin.ui.core.mlm.DirtyMLMModel;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.forms.ManagedForm;
import org.junit.jupiter.api.Test;

/**
 * HEM page of an MLM with extended poll commands: a new poll address is stored in the edited description and marks
 * the page dirty, so Save writes it.
 */
class MLMHemPageTest {

	@Test
	void pollAddressIsStoredAndMarksThePageDirty() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		Shell shell = new Shell(Display.getDefault());
		DirtyMLMModel dirty = new DirtyMLMModel(SimulateMLM.simulateMLMD_MLM1000());
		// The anonymous model gives the page the dirty model created above, so the test can
		// inspect that object after the change.
		ClientMLMModel model = new ClientMLMModel(null, new HashMap<>()) {
			@Override
			public DirtyMLMModel getDirtyModel() {
				return dirty;
			}

			@Override
			public String[] getSSMChannels() {
				return new String[0];
			}
		};
		try {
			MLMHemPage page = new MLMHemPage(null, model);
			page.createFormContent(new ManagedForm(shell));

			((Spinner) field(page, "pollAddress")).setSelection(5);

			assertEquals(5, dirty.getHEMDescription().getPollAddress());
			assertTrue(dirty.isHEMDirty());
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
