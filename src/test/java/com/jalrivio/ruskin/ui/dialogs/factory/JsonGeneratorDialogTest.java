package com.jalrivio.ruskin.ui.dialogs.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.rcp.Application;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Factory > Generate Configuration JSON: the dialog writes the template of an SL4 product code
 * beside the log files, and refuses a code without a material section with its message.
 */
class JsonGeneratorDialogTest {

	@Test
	void writesTheTemplateOfAnSl4CodeAndRefusesAWrongOne(@TempDir Path logs) throws Exception {
		// Skipped without an X display, since SWT needs one to open a shell.
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		System.setProperty(Application.TEST_MODE, "true");
		// The template is written into the log file directory, here the temporary folder.
		RBRPreferences.setLogFileDirectory(logs.toString());
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		// placed at the origin: without a workbench there is no window to centre it on
		JsonGeneratorDialog dialog = new JsonGeneratorDialog(shell) {
			@Override
			protected Point getInitialLocation(Point initialSize) {
				return new Point(0, 0);
			}
		};
		// Non-blocking, so open returns while the dialog stays up.
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			// The first Text found depth-first is the marketing part number.
			Text marketingPn = firstText(dialog.getShell());

			// The same parts as the code below in another order, and only this order is refused.
			marketingPn.setText("SL4-H20-M20-ST71");
			// Called directly, whether or not the OK button is enabled.
			dialog.okPressed();
			assertEquals("Entered marketing part number does not contain material information", dialog.getMessage());

			marketingPn.setText("SL4-M20-H20-ST71");
			dialog.okPressed();
			Path written = logs.resolve("SL4-M20-H20-ST71_template.json");
			// The message ends with the path of the written file.
			assertTrue(dialog.getMessage().endsWith(written.toString()), dialog.getMessage());
			JsonNode instrument = new ObjectMapper().readTree(written.toFile()).get("instrument");
			// The model name uses the superscript four character.
			assertEquals("RBRsolo⁴", instrument.get("model").asText());
			assertEquals("temp000", instrument.get("channel").get(0).get("type").asText());
		} finally {
			dialog.close();
			shell.dispose();
		}
	}

	@Test
	void refusesAJsonPartNumberThatIsNotSevenDigits(@TempDir Path logs) throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		System.setProperty(Application.TEST_MODE, "true");
		RBRPreferences.setLogFileDirectory(logs.toString());
		Shell shell = new Shell(Display.getDefault());
		JsonGeneratorDialog dialog = new JsonGeneratorDialog(shell) {
			@Override
			protected Point getInitialLocation(Point initialSize) {
				return new Point(0, 0);
			}
		};
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			firstText(dialog.getShell()).setText("SL4-M20-H20-ST71");
			// OK is pressed as after an edit of another field re-enabled it
			Text jsonPn = texts(dialog.getShell(), new ArrayList<>()).get(1);
			// "123" has three digits rather than seven.
			jsonPn.setText("123");
			dialog.okPressed();
			assertEquals("Part number must be 7 digits", dialog.getMessage());
			// A refused part number writes no file.
			assertFalse(logs.resolve("SL4-M20-H20-ST71_template.json").toFile().exists());
		} finally {
			dialog.close();
			shell.dispose();
		}
	}

	/**
	 * Adds every Text under parent, depth-first, to found and returns found.
	 */
	private static List<Text> texts(Composite parent, List<Text> found) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Text) {
				found.add((Text) child);
			} else if (child instanceof Composite) {
				texts((Composite) child, found);
			}
		}
		return found;
	}

	/**
	 * Returns the first Text found depth-first, or null when there is none.
	 */
	private static Text firstText(Composite parent) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Text) {
				return (Text) child;
			}
			if (child instanceof Composite) {
				Text text = firstText((Composite) child);
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}
}
