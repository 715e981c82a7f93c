/*
 * Static factory that builds SWT text fields, each inside a labelled composite from RBRComposite.
 * Every public method follows the same path: create the labelled composite, build the Text through
 * a private TextBuilder helper, attach the given listeners, and for the labelled variants link the
 * Text to its label. The shorter overloads only fill in defaults and call a fuller overload. The
 * multi-line variants pass a null label and link no label.
 */
package com.jalrivio.ruskin.ui.widgets;

import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.swt.widgets.Text;
import com.jalrivio.ruskin.ui.widgets.builders.TextBuilder;

import java.util.EventListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * A factory for generating styled text composites.
 */
public class RBRText extends RBRWidget {
	public static Text get(final Composite parent, boolean putOnSameComposite, final String label,
			final String defaultText, final String tooltip, final EventListener... eventListeners) {
		// The composite holds the label, so it has to exist before the Text is created inside it.
		final var labelledComposite = RBRComposite.getLabelledGenericComposite(parent, putOnSameComposite, label);
		final var text = getGenericText(labelledComposite, defaultText, tooltip);
		RBREventListeners.addListeners(text, eventListeners);
		// The linked label is the first Label child of the composite whose text contains the label
		// string, or null if none matches.
		text.setPairedLabel(getLabelForPairingOnComposite(labelledComposite, label));
		return text;
	}

	public static Text get(final Composite parent, final String label, final String defaultText,
			final String tooltip, final EventListener... eventListeners) {
		// The overloads without putOnSameComposite default it to true.
		return get(parent, true, label, defaultText, tooltip, eventListeners);
	}

	public static Text get(final Composite parent, boolean putOnSameComposite, final String label,
			final String defaultText, final EventListener... eventListeners) {
		// An omitted tooltip becomes an empty string, not null.
		return get(parent, putOnSameComposite, label, defaultText, "", eventListeners);
	}

	public static Text get(final Composite parent, final String label, final String defaultText,
			final EventListener... eventListeners) {
		return get(parent, true, label, defaultText, eventListeners);
	}

	public static Text getEmptyFillingMultiLine(final Composite parent, boolean putOnSameComposite,
			final EventListener... eventListeners) {
		// The null default value goes straight to the builder's withText.
		return getFillingMultiLine(parent, putOnSameComposite, null, eventListeners);
	}

	public static Text getFilling(final Composite parent, boolean putOnSameComposite, final String label,
			final String defaultText, final String tooltip, final EventListener... eventListeners) {
		// Unlike get, this passes the tooltip to the composite as well as to the Text.
		final var labelledComposite = RBRComposite.getLabelledGenericComposite(parent, putOnSameComposite, label,
				tooltip);
		final var text = getGenericText(labelledComposite, defaultText, tooltip);

		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The cast assumes getLabelledGenericComposite gave the composite GridData. A different
		// layout data type throws ClassCastException here.
		final var data = (GridData) labelledComposite.getLayoutData();
		// Filling the Text inside the composite alone is not enough. The composite also has to
		// grab and fill the parent's spare width, or the Text stays at its preferred width.
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = SWT.FILL;

		RBREventListeners.addListeners(text, eventListeners);
		text.setPairedLabel(getLabelForPairingOnComposite(labelledComposite, label));
		return text;
	}

	public static Text getFilling(final Composite parent, boolean putOnSameComposite, final String label,
			final String defaultText, final EventListener... eventListeners) {
		return getFilling(parent, putOnSameComposite, label, defaultText, "", eventListeners);
	}

	public static Text getFilling(final Composite parent, boolean putOnSameComposite, final String label,
			final EventListener... eventListeners) {
		return getFilling(parent, putOnSameComposite, label, "", eventListeners);
	}

	public static Text getFilling(final Composite parent, final String label, final String defaultText,
			final EventListener... eventListeners) {
		// Unlike the other shorter getFilling overloads, this one passes false for
		// putOnSameComposite.
		return getFilling(parent, false, label, defaultText, eventListeners);
	}

	public static Text getFilling(final Composite parent, final String label,
			final EventListener... eventListeners) {
		return getFilling(parent, true, label, "", eventListeners);
	}

	public static Text getFilling(final Composite parent, final EventListener... eventListeners) {
		return getFilling(parent, true, null, "", eventListeners);
	}

	public static Text getFillingMultiLine(final Composite parent, boolean putOnSameComposite, String defaultValue,
			final EventListener... eventListeners) {
		final var labelledComposite = RBRComposite.getLabelledGenericComposite(parent, putOnSameComposite, null);
		final var text = getDefaultMultiLine(labelledComposite, defaultValue);
		// FILL_BOTH lets the area grow in both directions. getMultiLine leaves the builder's
		// layout as it is.
		text.setLayoutData(new GridData(GridData.FILL_BOTH));
		RBREventListeners.addListeners(text, eventListeners);
		return text;
	}

	public static Text getMultiLine(final Composite parent, boolean putOnSameComposite, String defaultValue,
			final EventListener... eventListeners) {
		final var labelledComposite = RBRComposite.getLabelledGenericComposite(parent, putOnSameComposite, null);
		final var text = getDefaultMultiLine(labelledComposite, defaultValue);
		RBREventListeners.addListeners(text, eventListeners);
		return text;
	}

	public static Text getReadOnly(final Composite parent, final String label, final String defaultText,
			final EventListener... eventListeners) {
		return getReadOnly(parent, true, label, defaultText, eventListeners);
	}

	public static Text getReadOnly(final Composite parent, boolean putOnSameComposite, final String label,
			final String defaultText, final EventListener... eventListeners) {
		final var labelledComposite = RBRComposite.getLabelledGenericComposite(parent, putOnSameComposite, label);
		// A read-only field has no tooltip or placeholder message.
		final var text = getReadOnlyGenericText(labelledComposite, defaultText);
		RBREventListeners.addListeners(text, eventListeners);
		text.setPairedLabel(getLabelForPairingOnComposite(labelledComposite, label));
		return text;
	}

	private static Text getDefaultMultiLine(final Composite parent, String defaultValue) {
		// The style includes WRAP and both scroll bars, so long lines wrap and overflow scrolls.
		return TextBuilder.getBuilder(parent).withHorizontalAlignment(SWT.FILL)
				.withMinimumWidth(50)
				.withStyle(SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.WRAP | SWT.MULTI)
				.withText(defaultValue)
				.build();
	}

	private static Text getGenericText(final Composite parent, final String defaultValue, final String tooltip) {
		// The default value is used as both the hint message and the starting text. Once the user
		// clears the field, the hint shows the same string.
		return TextBuilder.getBuilder(parent).withHorizontalAlignment(SWT.FILL)
				.withMessage(defaultValue)
				.withText(defaultValue)
				.withToolTip(tooltip)
				.withMinimumWidth(50)
				.build();
	}

	private static Text getReadOnlyGenericText(final Composite parent, final String defaultValue) {
		// The background is set to white so the read-only field does not take the platform's
		// greyed look.
		return TextBuilder.getBuilder(parent).withBackground(Colours.WHITE)
				.withHorizontalAlignment(SWT.FILL)
				.withMinimumWidth(50)
				.withStyle(SWT.BORDER | SWT.READ_ONLY)
				.withText(defaultValue)
				.build();
	}

	/**
	 * The private constructor blocks instantiation, since all access is through the static
	 * methods.
	 */
	private RBRText() {
	}

}
