package com.jalrivio.ruskin.ui.instrument;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

/**
 * Listener for the verify event on the Set Serial Number dialog's text box to limit values to six digit numbers
 */
public class SerialNumberTextBoxListener implements VerifyListener {

    @Override
    public void verifyText(VerifyEvent event) {
        // Assume we will fail
        event.doit = false;

        final char typedChar = event.character;
        final String text = ((Text) event.widget).getText();

        // Test that typed character is a number
        if (Character.isDigit(typedChar)) {
            event.doit = true;
        }

        final String selectedText = ((Text) event.widget).getSelectionText();

        // Disallow input once six characters are present and nothing is selected
        if ((text.length() >= 6) && (selectedText.length() == 0)) {
            event.doit = false;
        }

        // Allow backspace
        if (typedChar == '\b') {
            event.doit = true;
        }

        // Allow delete and backspace
        if ((typedChar == '\b') || (typedChar == 0x7F)) {
            event.doit = true;
        }

        // Disallow '.' when the text contains none
        if (!text.contains(".") && (typedChar == '.')) { //$NON-NLS-1$
            event.doit = false;
        }
    }
}
