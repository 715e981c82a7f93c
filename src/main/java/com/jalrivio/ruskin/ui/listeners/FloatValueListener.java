package com.jalrivio.ruskin.ui.listeners;

import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

public class FloatValueListener implements VerifyListener {

	private Predicate<Float> valueCondition;


	/**
	 * Creates a FloatValueListener instance that only checks if the text contains a float value
	 */
	public FloatValueListener() { }


	/**
	 * Creates a FloatValueListener instance that only allow Float values that satisfy the given Predicate
	 *
	 * @param predicate a Predicate function that evaluates a Float. If it results in true, the value is accepted
	 */
	public FloatValueListener(Predicate<Float> predicate){
		this.valueCondition = predicate;
	}

	@Override
	public void verifyText(VerifyEvent event) {
		char newchar = event.character;
		// Deletions are allowed without validating the remaining text.
		if (newchar == SWT.BS || newchar == SWT.DEL) {
			event.doit = true;
		} else if (event.character == '-') {
			Text text = (Text) event.widget;
			// The minus sign is allowed only at position 0 and only if none is present yet.
			event.doit = event.start == 0 && (!text.getText().contains("-"));
			return;
		} else {
			String string = ((Text) event.widget).getText();
			// Validate the full text that would result after the edit.
			string = string.substring(0, event.start) + event.text + string.substring(event.end);
			try {
				// Float.valueOf also accepts suffixes like "f" or "d" and exponent forms.
				Float value = Float.valueOf(string);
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
