package com.jalrivio.ruskin.ui.listeners;

import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

public class IntegerValueListener implements VerifyListener {

	private Predicate<Integer> valueCondition;


	/**
	 * Creates a IntegerValueListener instance that only checks if the text contains a Integer value
	 */
	public IntegerValueListener() { }


	/**
	 * Creates a IntegerValueListener instance that only allow Integer values that satisfy the given Predicate
	 *
	 * @param predicate a Predicate function that evaluates a Integer. If it results in true, the value is accepted
	 */
	public IntegerValueListener(Predicate<Integer> predicate){
		this.valueCondition = predicate;
	}

	@Override
	public void verifyText(VerifyEvent event) {
		char newchar = event.character;
		// Deletions bypass validation entirely.
		if (newchar == SWT.BS || newchar == SWT.DEL) {
			event.doit = true;
		} else if (event.character == '-') {
			Text text = (Text) event.widget;
			// A lone leading minus is allowed even though "-" alone is not yet a number.
			event.doit = event.start == 0 && (!text.getText().contains("-"));
			return;
		} else {
			String string = ((Text) event.widget).getText();
			string = string.substring(0, event.start) + event.text + string.substring(event.end);
			try {
				// Values outside the int range fail to parse and are rejected.
				Integer value = Integer.valueOf(string);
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
