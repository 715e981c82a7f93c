/*
 * Sets a known profile endpoint and a cached session id on SFJwtAuthenticator, opens
 * ExportsPreferencePage, types a new endpoint into the text that shows the old one, and presses
 * OK. The new endpoint must be stored and the static sessionId must be cleared. The finally block
 * clears sessionId and restores the previous endpoint, because both outlive the test.
 */
package com.jalrivio.ruskin.ui.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.salesforce.SFJwtAuthenticator;

import java.lang.reflect.Field;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * Exports page: a changed Salesforce profile URL drops the cached Salesforce session.
 */
class ExportsPreferencePageTest {

	@Test
	void changedSalesforceUrlDropsTheCachedSession() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		String previous = RBRPreferences.getSalesforceProfileEndpoint();
		RBRPreferences.setSalesforceProfileEndpoint("https://127.0.0.1/old");
		// sessionId is a static field, so it is read and written with a null target.
		Field sessionId = SFJwtAuthenticator.class.getDeclaredField("sessionId");
		sessionId.setAccessible(true);
		sessionId.set(null, "session-of-old-url");
		Shell shell = new Shell(Display.getDefault());
		try {
			ExportsPreferencePage page = new ExportsPreferencePage();
			page.createControl(shell);
			// The field is found by the text it shows, so this works only if the page fills it
			// from the endpoint stored above; otherwise find returns null and this line throws.
			find(shell, "https://127.0.0.1/old").setText("https://127.0.0.1/new");
			page.performOk();
			assertEquals("https://127.0.0.1/new", RBRPreferences.getSalesforceProfileEndpoint());
			assertNull(sessionId.get(null));
		} finally {
			shell.dispose();
			sessionId.set(null, null);
			RBRPreferences.setSalesforceProfileEndpoint(previous);
		}
	}

	/**
	 * Depth-first walk of the control tree: each child is checked, composites are searched
	 * recursively, and the first Text whose content equals the given string is returned, or null
	 * if none matches.
	 */
	private static Text find(Composite parent, String text) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Text && text.equals(((Text) child).getText())) {
				return (Text) child;
			}
			if (child instanceof Composite) {
				Text found = find((Composite) child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
