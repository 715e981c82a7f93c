package com.jalrivio.ruskin.ui.widgets;

import com.jalrivio.ruskin.ui.swt.widgets.Spinner;
import com.jalrivio.ruskin.ui.widgets.builders.SpinnerBuilder;

import java.util.EventListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class RBRSpinner extends RBRWidget {
		
	// -------------- SPINNER -----------------
	
	/**
	 * Converts a "human-readable" double value to the corresponding spinner selection with one
	 * decimal digit, i.e. the value multiplied by ten and truncated.
	 * 
	 * E.g. 1.5 => 15
	 * 
	 * @param value The double value to convert
	 * 
	 * @return Corresponding spinner selection value
	 */
	public static int digitsFromDouble(
			final double value) {
		// The product is cast to int, which drops the fraction toward zero: 1.57 gives 15 and
		// -1.57 gives -15. Products beyond the int range clamp to Integer.MAX_VALUE or MIN_VALUE.
		return (int) (value * 10);
	}

	/**
	 * Reads a spinner's value as a double: its selection scaled by its digits, so the value does
	 * not depend on the locale's decimal separator in the shown text.
	 * 
	 * E.g. a selection of 15 with one digit => 1.5
	 * 
	 * @param spinner The spinner to read
	 * 
	 * @return The spinner's value
	 */
	public static double doubleFromSelection(
			final org.eclipse.swt.widgets.Spinner spinner) {
		return spinner.getSelection() / Math.pow(10, spinner.getDigits());
	}
		
	/**
	 * Generate a spinner for one decimal digit values
	 
	 * @param parentComposite Parent composite in which the spinner will be placed.
	 * @param putOnSameComposite True if spinner should be put on same composite as parentComposite (no newComposite).
	 * @param labelText Label text.
	 * @param initialValue The initial value of new spinner
	 * @param maximum The maximum selection of the spinner
	 * @param eventListeners Listeners for the spinner.
	 * @return the spinner to use
	 */
	public static Spinner getDouble(
			final Composite parentComposite,
			final boolean putOnSameComposite,
			final String labelText,
			final double initialValue,
			final int maximum,
			final EventListener... eventListeners) {
		
		final Composite labelledCompositeParent =
				RBRComposite.getLabelledGenericComposite(parentComposite,
						putOnSameComposite,
						labelText);
		
		// One digit means the selection is shown divided by ten, matching digitsFromDouble.
		final Spinner spinner = getGenericSpinner(labelledCompositeParent,
				digitsFromDouble(initialValue),
				maximum,
				1,
				getHorizontalSpan(labelText));

		RBREventListeners.addListeners(spinner,
				eventListeners);

		// Pairing runs even for a null label text; what happens then is up to
		// getLabelForPairingOnComposite.
		spinner.setPairedLabel(
				getLabelForPairingOnComposite(labelledCompositeParent,
						labelText));
		
		return spinner;
	}
		
	/**
	 * A double value spinner. The initial value is given in "human readable" format,
	 * i.e. a double - e.g. 175.2.
	 * 
	 * @param parentComposite Parent composite in which the composite will be placed.
	 * @param putOnSameComposite True if the composite should be put on same composite as parentComposite (no newComposite).
	 * @param labelText Label text.
	 * @param initialValue The initial value to put on the composite
	 * @param eventListeners Optional listeners that should be setup on the composite's display.
	 * 
	 * @return the spinner to use
	 */
	public static Spinner getDouble(
			final Composite parentComposite,
			final boolean putOnSameComposite,
			final String labelText,
			final double initialValue,
			final EventListener... eventListeners) {
		
		// Integer.MAX_VALUE as maximum means no practical upper limit; at one digit that displays
		// as about 214748364.7.
		return getDouble(parentComposite,
				putOnSameComposite,
				labelText,
				initialValue,
				Integer.MAX_VALUE,
				eventListeners);
	}
		
	public static Spinner getDouble(
			final Composite parentComposite,
			final String labelText,
			final double initialValue,
			final int maximum,
			final EventListener... eventListeners) {
		
		return getDouble(parentComposite,
				true,
				labelText,
				initialValue,
				maximum,
				eventListeners);
	}
		
	public static Spinner getDouble(
			final Composite parentComposite,
			final String labelText,
			final double initialValue,
			final EventListener... eventListeners) {
		
		return getDouble(parentComposite,
				true,
				labelText,
				initialValue,
				eventListeners);
	}
		
	/**
	 * Generate a spinner for values with the given number of decimal digits
	 
	 * @param parentComposite Parent composite in which the spinner will be placed.
	 * @param putOnSameComposite True if spinner should be put on same composite as parentComposite (no newComposite).
	 * @param labelText Label text.
	 * @param digits The number of digits for the spinner
	 * @param initialValue The initial value of new spinner
	 * @param maximum The maximum selection of the spinner
	 * @param eventListeners Listeners for the spinner.
	 * @return the spinner to use
	 */
	public static Spinner getDoubleTwoDigits(
			final Composite parentComposite,
			final boolean putOnSameComposite,
			final String labelText,
			final int digits,
			final double initialValue,
			final int maximum,
			final EventListener... eventListeners) {
		
		final Composite labelledCompositeParent =
				RBRComposite.getLabelledGenericComposite(parentComposite,
						putOnSameComposite,
						labelText);
		
		// The selection is always the value times ten, whatever digits is, so for digits other
		// than 1 the value shown is scaled wrongly: with digits 2, an initialValue of 1.5 gives
		// 15, shown as 0.15.
		final Spinner spinner = getGenericSpinner(labelledCompositeParent,
				digitsFromDouble(initialValue),
				maximum,
				digits,
				getHorizontalSpan(labelText));

		RBREventListeners.addListeners(spinner,
				eventListeners);

		spinner.setPairedLabel(
				getLabelForPairingOnComposite(labelledCompositeParent,
						labelText));
		
		return spinner;
	}
		
	/**
	 * Generate a spinner for values with the given number of decimal digits
	 
	 * @param parentComposite Parent composite in which the spinner will be placed.
	 * @param putOnSameComposite True if spinner should be put on same composite as parentComposite (no newComposite).
	 * @param labelText Label text.
	 * @param digits The number of digits for the spinner
	 * @param initialValue The initial value of new spinner
	 * @param eventListeners Listeners for the spinner.
	 * @return the spinner to use
	 */
	public static Spinner getDoubleTwoDigits(
			final Composite parentComposite,
			final boolean putOnSameComposite,
			final String labelText,
			final int digits,
			final double initialValue,
			final EventListener... eventListeners) {
		
		return getDoubleTwoDigits(parentComposite,
				putOnSameComposite,
				labelText,
				digits,
				initialValue,
				Integer.MAX_VALUE,
				eventListeners);
	}
		
	public static Spinner getDoubleTwoDigits(
			final Composite parentComposite,
			final String labelText,
			final int digits,
			final double initialValue,
			final EventListener... eventListeners) {
		
		return getDoubleTwoDigits(parentComposite,
				true,
				labelText,
				digits,
				initialValue,
				eventListeners);
	}
		
	/**
	 * Generate an integer spinner
	 
	 * @param parentComposite Parent composite in which the spinner will be placed.
	 * @param putOnSameComposite True if spinner should be put on same composite as parentComposite (no newComposite).
	 * @param labelText Label text.
	 * @param initialValue The initial value of new spinner
	 * @param maximum The maximum selection of the spinner
	 * @param eventListeners Listeners for the spinner.
	 * @return the spinner to use
	 */
	public static Spinner getInteger(
			final Composite parentComposite,
			final boolean putOnSameComposite,
			final String labelText,
			final int initialValue,
			final int maximum,
			final EventListener... eventListeners) {
		
		final Composite labelledCompositeParent =
				RBRComposite.getLabelledGenericComposite(parentComposite,
						putOnSameComposite,
						labelText);
		
		// No digits, so the selection is the value as shown.
		final Spinner spinner = getGenericSpinner(labelledCompositeParent,
				initialValue,
				maximum,
				0,
				getHorizontalSpan(labelText));

		RBREventListeners.addListeners(spinner,
				eventListeners);

		spinner.setPairedLabel(
				getLabelForPairingOnComposite(labelledCompositeParent,
						labelText));
		
		return spinner;
	}
		
	/**
	 * Generate an integer spinner
	 
	 * @param parentComposite Parent composite in which the spinner will be placed.
	 * @param putOnSameComposite True if spinner should be put on same composite as parentComposite (no newComposite).
	 * @param labelText Label text.
	 * @param initialValue The initial value of new spinner
	 * @param eventListeners Listeners for the spinner.
	 * @return the spinner to use
	 */
	public static Spinner getInteger(
			final Composite parentComposite,
			final boolean putOnSameComposite,
			final String labelText,
			final int initialValue,
			final EventListener... eventListeners) {
		
		return getInteger(parentComposite,
				putOnSameComposite,
				labelText,
				initialValue,
				Integer.MAX_VALUE,
				eventListeners);
	}
		
	public static Spinner getInteger(
			final Composite parentComposite,
			final String labelText,
			final int initialValue,
			final int maximum,
			final EventListener... eventListeners) {
		
		return getInteger(parentComposite,
				true,
				labelText,
				initialValue,
				maximum,
				eventListeners);
	}
		
	public static Spinner getInteger(
			final Composite parentComposite,
			final String labelText,
			final int initialValue,
			final EventListener... eventListeners) {
		
		return getInteger(parentComposite,
				true,
				labelText,
				initialValue,
				eventListeners);
	}
		
	//--------------- GENERAL HELPER METHODS ------------------
	
	private static Spinner getGenericSpinner(
			final Composite parentComposite,
			final int initialValue,
			final int maximum,
			final int digits,
			final int horizontalSpan) {

		// Digits are set before maximum and selection, and the selection after the maximum so it
		// is not clamped to an older, smaller maximum.
		final Spinner spinner = SpinnerBuilder.getBuilder(parentComposite).
				withDigits(digits).
				withHorizontalAlignment(SWT.FILL).
				withHorizontalSpan(horizontalSpan).
				withMaximum(maximum).
				withSelection(initialValue).
				withVerticalAlignment(SWT.TOP).
				withWidthHint(40).
				build();

		return spinner;
	}
		
	private RBRSpinner() {
		// Don't instantiate this common utility class.
	}

}
