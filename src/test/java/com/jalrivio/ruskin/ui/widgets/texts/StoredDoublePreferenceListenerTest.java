/*
 * Attaches StoredDoublePreferenceListener as a modify listener under one preference key, to a Text
 * in one test and to a Spinner in the other, then reads RBRPreferences.getDouble. A lone minus
 * sign must leave the earlier 1.5 in place. A spinner with one decimal digit and selection 25 must
 * store 2.5.
 */
package com.jalrivio.ruskin.ui.widgets.texts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * A half-typed number leaves the stored value as it was; a spinner's value is stored.
 */
class StoredDoublePreferenceListenerTest {

	/**
	 * Both tests write under this key, and it is not reset between them.
	 */
	private static final String KEY = "storedDoublePreferenceListenerTest";

	@Test
	void loneSignKeepsTheStoredValue() {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		Shell shell = new Shell(Display.getDefault());
		try {
			Text text = new Text(shell, SWT.BORDER);
			text.addModifyListener(new StoredDoublePreferenceListener(KEY));
			text.setText("1.5");
			// "-" is how a negative number starts while typing; it does not parse, so the 1.5
			// stored by the line before must remain.
			text.setText("-");
			assertEquals(1.5, RBRPreferences.getDouble(KEY, 0));
		} finally {
			shell.dispose();
		}
	}

	@Test
	void spinnerValueIsStored() {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		Shell shell = new Shell(Display.getDefault());
		try {
			Spinner spinner = new Spinner(shell, SWT.BORDER);
			// With one digit, selection 25 stands for 2.5, so the listener must store the
			// spinner's shown value, not the raw selection.
			spinner.setDigits(1);
			spinner.addModifyListener(new StoredDoublePreferenceListener(KEY));
			spinner.setSelection(25);
			assertEquals(2.5, RBRPreferences.getDouble(KEY, 0));
		} finally {
			shell.dispose();
		}
	}
}
