package com.jalrivio.ruskin.ui.listeners;

import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

public class DoubleValueListener implements VerifyListener {

	private Predicate<Double> valueCondition;
	/**
	 * Integer.MAX_VALUE means no limit on decimal places.
	 */
	private final int maxDecimalPlaces;


	/**
	 * Creates a DoubleValueListener instance that only checks if the text contains a double value
	 */
	public DoubleValueListener() {
		this.maxDecimalPlaces = Integer.MAX_VALUE;
	}

	/**
	 * Creates a DoubleValueListener instance that only allow Double values that satisfy the given Predicate
	 *
	 * @param valuePredicate a Predicate function that evaluates a Double. If it results in true, the value is accepted
	 */
	public DoubleValueListener(Predicate<Double> valuePredicate) {
		this.valueCondition = valuePredicate;
		this.maxDecimalPlaces = Integer.MAX_VALUE;
	}

	/**
	 * Creates a DoubleValueListener instance that only allows Double values with at most the given number of decimals
	 *
	 * @param maxDecimalPlaces The max number of decimal allowed. Any decimal after this number will be rejected.
	 */
	public DoubleValueListener(int maxDecimalPlaces) {
		// This constructor leaves valueCondition null, so only the decimal limit and parseability
		// are checked.
		this.maxDecimalPlaces = maxDecimalPlaces;
	}

	@Override
	public void verifyText(VerifyEvent event) {
		char newchar = event.character;
		// Deletions are allowed without checking the resulting text.
		if (newchar == SWT.BS || newchar == SWT.DEL) {
			event.doit = true;
		} else if (event.character == '-') {
			Text text = (Text) event.widget;
			event.doit = event.start == 0 && (!text.getText().contains("-"));
			return;
		} else if (newchar == 'd' || newchar == 'f') {
			event.doit = false;
			return;
		} else {
			String string = ((Text) event.widget).getText();
			// Build the text as it would be after the edit so a paste or a replaced selection is
			// validated whole.
			string = string.substring(0, event.start) + event.text + string.substring(event.end);
			if (string.contains(".")) {
				String decimals = string.substring(string.indexOf('.') + 1);
				// With a limit of 2, "3.141" has three decimals and is rejected; "3.14" passes.
				if (decimals.length() > maxDecimalPlaces) {
					event.doit = false;
					return;
				}
			}
			try {
				// Partial input such as "." or "" fails to parse and is rejected here.
				Double value = Double.valueOf(string);
				event.doit = true;
				if (valueCondition != null) {
					event.doit = valueCondition.test(value);
				}
			} catch (NumberFormatException nfe) {
				event.doit = false;
			}
		}
	}

}
