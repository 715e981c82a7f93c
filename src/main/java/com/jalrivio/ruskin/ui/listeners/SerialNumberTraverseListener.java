package com.jalrivio.ruskin.ui.listeners;

import com.jalrivio.ruskin.api.instrument.SerialNumber;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

/**
 * A Listener that verifies text inputs as integers and validates full-length input.
 */
public class SerialNumberTraverseListener implements TraverseListener, VerifyListener {
	/**
	 * Six digits, matching the zero-padded "%06d" format.
	 */
	private static final int MAX_DIGITS = 6;
	private final Text textBox;
	private final Consumer<String> onValidSerial;

	/**
	 * Constructs a SerialNumberTraverseListener for the given text box.
	 *
	 * @param textBox       the Text widget to listen to
	 * @param onValidSerial the consumer to call when a valid serial number is detected
	 */
	public SerialNumberTraverseListener(Text textBox, Consumer<String> onValidSerial) {
		this.textBox = textBox;
		this.onValidSerial = onValidSerial;
	}

	@Override
	public void keyTraversed(TraverseEvent event) {
		if (event.detail != SWT.TRAVERSE_RETURN) {
			return;
		}
		// Strip a typed or pasted "RBR" prefix and line breaks before validating.
		String serial = textBox.getText().replaceAll("RBR|\r|\n", "");
		if (SerialNumber.isValid(serial)) {
			// Zero-pad to six digits, e.g. "42" becomes "000042"; the padded value is both shown
			// and passed on.
			serial = String.format("%06d", Integer.parseInt(serial));
			textBox.setText(serial);
			onValidSerial.accept(serial);
		}
	}

	@Override
	public void verifyText(VerifyEvent event) {
		switch (event.character) {
			// Deletions are always allowed.
			case SWT.BS, SWT.DEL -> {
				return;
			}
			default -> {
				// Only digits are accepted, so the "RBR" prefix cannot be typed here.
				if (!event.text.chars().allMatch(Character::isDigit)) {
					event.doit = false;
					return;
				}
				String current = ((Text) event.widget).getText();
				String result = current.substring(0, event.start) + event.text + current.substring(event.end);
				// Reject any edit whose result would exceed six characters, including
				// multi-character pastes.
				if (result.length() > MAX_DIGITS) {
					event.doit = false;
				}
			}
		}
	}
}
