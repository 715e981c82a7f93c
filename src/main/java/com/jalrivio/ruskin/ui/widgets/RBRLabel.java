package com.jalrivio.ruskin.ui.widgets;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.widget.preferences.WidgetPreferences;
import com.jalrivio.ruskin.ui.swt.widgets.Label;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;

import java.util.EventListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Helper functions for the quick creation of conformant labels.
 */
public class RBRLabel extends RBRWidget {

	/**
	 * Converts the label to a format conformant with the UI standards.
	 * 
	 * @param text the label to convert in non-conformant format
	 * @return the converted label
	 */
	protected static String convertTextToLabel(final String text) {
		// A null or empty text comes back unchanged, so callers may pass either without a check.
		if ((text == null)
				|| text.isEmpty()) {
			return text;
		}

		// Trimming first means a trailing space does not hide a colon already present, so "Name: "
		// becomes "Name:" and not "Name: :".
		final String label = text.trim();

		// An all-blank text trims to "", and substring(-1) on it throws
		// StringIndexOutOfBoundsException.
		final String lastChar = label.substring(
				label.length() - 1);

		// The colon is only added when absent, so the conversion can be repeated: "Depth" gives
		// "Depth:" and "Depth:" stays "Depth:".
		return lastChar.contains(":") ? label : label + ":";

	}

	/**
	 * Creates a blank label.
	 * 
	 * @param parentComposite Parent composite in which the label will be placed.
	 * @return The created label.
	 */
	public static Label getBlank(
			final Composite parentComposite) {

		// A label with no text or layout settings, for filling a grid cell.
		return new Label(parentComposite, SWT.NONE);

	}

	/**
	 * Creates a label for description dialogs.
	 * 
	 * @param parentComposite Parent composite in which the label will be placed.
	 * @param description Description of the label, text added as default text in the label.
	 * @param eventListeners Listeners for the label.
	 * @return The created label.
	 */
	public static Label getDescription(
			final Composite parentComposite,
			final String description,
			final EventListener... eventListeners) {

		// A null title means no title label is paired with the description.
		return get(parentComposite,
				true,
				null,
				description,
				eventListeners);

	}

	/**
	 * Creates an error label.
	 * 
	 * @param parentComposite Parent composite in which the label will be placed.
	 * @return The created label.
	 */
	public static Label getError(
			final Composite parentComposite) {
		// An empty message keeps the label in place with no text, so it can be set later without
		// changing the layout.
		return getError(parentComposite,
				"");
	}

	/**
	 * Creates an error label.
	 * 
	 * @param parentComposite Parent composite in which the label will be placed.
	 * @param errorMessage The message of the label.
	 * @return The created label.
	 */
	public static Label getError(
			final Composite parentComposite,
			final String errorMessage) {

		// The label goes on its own composite (putOnSameComposite false) and carries no title.
		final Label label = get(parentComposite,
				false,
				null,
				errorMessage);

		// The colour is set after building, so it replaces any foreground from the builder.
		label.setForeground(WidgetPreferences.ERROR_LABEL_COLOR);

		return label;

	}

	/**
	 * Grabs vertical space and fills its cell horizontally, across horizontalSpan columns of the
	 * parent grid.
	 */
	protected static Label getGenericLabel(
			final Composite parentComposite,
			final String text,
			final int horizontalSpan,
			final String tooltip) {

		return LabelBuilder.getBuilder(parentComposite).
				withBackground(getGenericLabelColour(parentComposite)).
				withGrabExcessVerticalSpace(true).
				withHorizontalAlignment(SWT.FILL).
				withHorizontalSpan(horizontalSpan).
				withText(text).
				withToolTip(tooltip).
				build();
	}

	/**
	 * Only on Windows is the parent's background copied; elsewhere null leaves the platform
	 * default.
	 */
	private static Color getGenericLabelColour(
			final Composite parentComposite) {

		return RuntimeOptions.isWindows() ? parentComposite.getBackground() : null;

	}

	/**
	 * The LED image is centred vertically and grabs the spare horizontal width of the row.
	 */
	private static Label getGenericLed(
			final Composite parentComposite,
			final Image image,
			final int horizontalSpan) {

		return LabelBuilder.getBuilder(parentComposite).
				withBackground(getGenericLabelColour(parentComposite)). 
				withGrabExcessHorizontalSpace(true).
				withHorizontalAlignment(SWT.RIGHT | SWT.FILL).
				withImage(image).
				withHorizontalSpan(horizontalSpan).
				withVerticalAlignment(SWT.CENTER).
				build();
	}

	/**
	 * Creates a label.
	 * 
	 * @param parentComposite Parent composite in which the label will be placed.
	 * @param putOnSameComposite True if label should be put on same composite as parentComposite (no newComposite).
	 * @param labelTitle Title for the label, placed on left. Can be null, in which case, just the label, centered, will be created.
	 * @param titleTooltip ToolTip for the title of a the label, added on the title label.
	 * @param labelText Label text.
	 * @param labelTooltip ToolTip for a label, added on the label itself.
	 * @param eventListeners Listeners for the label.
	 * @return The created label.
	 */
	public static Label get(
			final Composite parentComposite,
			final boolean putOnSameComposite,
			final String labelTitle,
			final String titleTooltip,
			final String labelText,
			final String labelTooltip,
			final EventListener... eventListeners) {

		// The title, if any, is placed on this composite before the label, so the title sits to
		// the left.
		final Composite labelledCompositeParent = RBRComposite.
				getLabelledGenericComposite(parentComposite,
						putOnSameComposite,
						labelTitle,
						titleTooltip);

		// The span is derived from the title, so an untitled label can take the title's column as
		// well.
		final Label label = getGenericLabel(labelledCompositeParent,
				labelText,
				getHorizontalSpan(labelTitle),
				labelTooltip);

		RBREventListeners.addListeners(label,
				eventListeners);

		// Pairing is only done when a title was given, since only then does a title label exist on
		// the composite.
		if (labelTitle != null) {

			label.setPairedLabel(getLabelForPairingOnComposite(labelledCompositeParent,
					labelTitle));
		}

		return label;
	}

	/**
	 * Same as the full form, placing the label on the parent composite itself.
	 */
	public static Label get(
			final Composite parentComposite,
			final String labelTitle,
			final String titleTooltip,
			final String labelText,
			final String labelTooltip,
			final EventListener... eventListeners) {

		return get(parentComposite,
				true,
				labelTitle,
				titleTooltip,
				labelText,
				labelTooltip,
				eventListeners);
	}

	/**
	 * Creates a label without tooltips.
	 * 
	 * @param parentComposite Parent composite in which the label will be placed.
	 * @param putOnSameComposite True if label should be put on same composite as parentComposite (no newComposite).
	 * @param labelTitle Title for the label, placed on left. Can be null, in which case, just the label, centered, will be created.
	 * @param labelText Label text.
	 * @param eventListeners Listeners for the label.
	 * @return The created label.
	 */
	public static Label get(
			final Composite parentComposite,
			final boolean putOnSameComposite,
			final String labelTitle,
			final String labelText,
			final EventListener... eventListeners) {

		// Empty strings stand in for both tooltips, so no tooltip text shows.
		return get(parentComposite,
				putOnSameComposite,
				labelTitle,
				"",
				labelText,
				"",
				eventListeners);
	}

	/**
	 * Creates a label without tooltips, on same composite as parent.
	 * 
	 * @param parentComposite Parent composite in which the label will be placed.
	 * @param labelTitle Title for the label, placed on left. Can be null, in which case, just the label, centered, will be created.
	 * @param labelText Label text.
	 * @param eventListeners Listeners for the label.
	 * @return The created label.
	 */
	public static Label get(
			final Composite parentComposite,
			final String labelTitle,
			final String labelText,
			final EventListener... eventListeners) {

		return get(parentComposite,
				true,
				labelTitle,
				labelText,
				eventListeners);
	}

	/**
	 * Creates a label with an image beside it as led. If a composite is needed, one is created by the function.
	 * 
	 * @param parentComposite Parent composite in which the lable will be placed.
	 * @param leftSidelabel Label at the left side of the led (without sideColon)
	 * @param image Image to put on the led
	 * @return The created label
	 */
	public static Label getLed(
			final Composite parentComposite, final String leftSidelabel, final Image image) {

		// No title is passed, so the left-hand text below is built as an ordinary label instead of
		// a title.
		final Composite labelledComposite =
				RBRComposite.getLabelledGenericComposite(
						parentComposite, true, null);

		// The left text always takes one column, and the LED that follows is built after it so it
		// lands to its right.
		getGenericLabel(labelledComposite, leftSidelabel, 1, "");

		return getGenericLed(labelledComposite, image, getHorizontalSpan(leftSidelabel));
	}

	/**
	 * Creates a label with an image beside it as led. If a composite is needed, one is created by the function.
	 * 
	 * @param parentComposite Parent composite in which the lable will be placed.
	 * @param putOnSameComposite True if the led should be put on same composite as parentComposite (no newComposite).
	 * @param labelText Label at the left side of the led (without sideColon)
	 * @param image Image to put on the led
	 * @return The created label
	 */
	public static Label getLed(
			final Composite parentComposite,
			final boolean putOnSameComposite,
			final String labelText, final Image image) {

		// Here the text goes in as the composite title rather than as a separate label.
		final Composite labelledComposite =
				RBRComposite.getLabelledGenericComposite(
						parentComposite, putOnSameComposite, labelText);

		return getGenericLed(labelledComposite, image, getHorizontalSpan(labelText));
	}

	/**
	 * Creates a widget and grabs the rest of the horizontal space on the parent composite.
	 * Mainly used for title of groups that may occupy the rest of the horizontal space.
	 * 
	 * @return The label whose parent composite fills up all the horizontal space.
	 */
	public static Label getFilling(
			final Composite parentComposite, 
			final boolean putOnSameComposite, 
			final String titleLabel, 
			final String labelText,
			final EventListener... eventListeners) {

		final Label label = RBRLabel.get(parentComposite, 
				putOnSameComposite, titleLabel, labelText, eventListeners);

		// Assumes the parent composite's layout data is a GridData; any other kind throws
		// ClassCastException, and null throws NullPointerException.
		final GridData gridData = (GridData) label.getParent().getLayoutData();
		gridData.grabExcessHorizontalSpace = true;

		return label;
	}

	/**
	 * Returns a label with monospaced font, i.e. constant character width.
	 * 
	 * 
	 * @param parentComposite Parent composite in which the label will be placed.
	 * @param text Text to be written
	 * @param fontSize The font size
	 * @return The created label.
	 */
	public static Label getMonospacedContext(
			final Composite parentComposite, final String text, final int fontSize) {

		// Each call creates a new Font, and this method keeps no reference to it for disposal.
		return LabelBuilder.getBuilder(parentComposite).
				withBackground(getGenericLabelColour(parentComposite)).
				withGrabExcessHorizontalSpace(true).
				withFont(new Font(Display.getCurrent(), "Courier new", fontSize, SWT.NORMAL)).
				withHorizontalAlignment(SWT.RIGHT | SWT.FILL).
				withText(text).
				withVerticalAlignment(SWT.CENTER).
				build();

	}

	/**
	 * Creates a horizontal separator line (SWT.SEPARATOR)
	 * 
	 * @param parentComposite Parent composite in which the separator will be placed.
	 * @return The created label.
	 */
	public static Label getSeparator(
			final Composite parentComposite) {

		// Spans two columns, so the parent grid needs at least two.
		return LabelBuilder.getBuilder(parentComposite).
				withHorizontalAlignment(SWT.CENTER).
				withHorizontalSpan(2).
				withStyle(SWT.SEPARATOR | SWT.HORIZONTAL | SWT.SHADOW_OUT).
				withVerticalAlignment(SWT.CENTER).
				build();

	}

	/**
	 * Creates an empty space label.
	 * 
	 * @param parentComposite Parent composite in which the label will be placed. Its layout must be GridLayout.
	 * @return The created label.
	 */
	public static Label getSpacer(
			final Composite parentComposite) {

		// The empty title still counts as a title, unlike null, so a title cell is kept and the
		// pair fills both columns with blank labels.
		return get(parentComposite,
				"",
				"");
	}

	/**
	 * Creates a title for description dialogs.
	 * 
	 * @param parentComposite Parent composite in which the label will be placed.
	 * @param putOnSameComposite True if label should be put on same composite as parentComposite (no newComposite).
	 * @param title Title text, converted to label format.
	 * @param eventListeners Listeners for the label.
	 * @return The created label.
	 */
	public static Label getTitle(
			final Composite parentComposite,
			final boolean putOnSameComposite,
			final String title,
			final EventListener... eventListeners) {

		// A trailing colon is added before display, for example "Settings" becomes "Settings:".
		final String titleLabel = convertTextToLabel(title);

		return RBRLabel.get(parentComposite,
				putOnSameComposite,
				null,
				titleLabel,
				eventListeners);

	}

	/**
	 * Creates a title for description dialogs.
	 * 
	 * @param parentComposite Parent composite in which the label will be placed.
	 * @param title Title text, converted to label format.
	 * @param eventListeners Listeners for the label.
	 * @return The created label.
	 */
	public static Label getTitle(
			final Composite parentComposite,
			final String title,
			final EventListener... eventListeners) {

		// Same conversion as the variant above, on the parent composite.
		final String titleLabel = convertTextToLabel(title);

		return RBRLabel.get(parentComposite,
				true,
				null,
				titleLabel,
				eventListeners);

	}

	/**
	 * Creates a warning label.
	 * 
	 * @param parentComposite Parent composite in which the label will be placed.
	 * @return The created label.
	 */
	public static Label getWarning(
			final Composite parentComposite) {
		// An empty message keeps the label in place with no text, so it can be set later without
		// changing the layout.
		return getWarning(parentComposite,
				"");
	}

	/**
	 * Creates a warning label.
	 * 
	 * @param parentComposite Parent composite in which the label will be placed.
	 * @param warningMessage The message of the warning label.
	 * @return The created label.
	 */
	public static Label getWarning(
			final Composite parentComposite,
			final String warningMessage) {

		// Built like the error label, only the colour set afterwards is different.
		final Label label = get(parentComposite,
				false,
				null,
				warningMessage);

		label.setForeground(WidgetPreferences.WARNING_LABEL_COLOR);

		return label;
	}

	/**
	 * Creates a wrapping label.
	 * 
	 * @param parentComposite Parent composite in which the label will be placed.
	 * @return The created label.
	 */
	public static Label getWrapping(
			final Composite parentComposite) {

		// No layout data or text is set here beyond the wrap style.
		return LabelBuilder.getBuilder(parentComposite).
				withBackground(getGenericLabelColour(parentComposite)).
				withStyle(SWT.WRAP).
				build();
	}

	/**
	 * Creates a wrapping label with width hint.
	 * 
	 * @param parentComposite Parent composite in which the label will be placed. Its layout must be GridLayout.
	 * @param message Text in the label.
	 * @param widthHint Preferred width of the label in pixels.
	 * @return The created label.
	 */
	public static Label getWrapping(
			final Composite parentComposite,
			final String message,
			final int widthHint) {

		// Wrapping only happens at a set width, so widthHint sets where lines break.
		return LabelBuilder.getBuilder(parentComposite).
				withBackground(getGenericLabelColour(parentComposite)).
				withGrabExcessVerticalSpace(true).
				withHorizontalAlignment(SWT.FILL).
				withStyle(SWT.WRAP).
				withText(message).
				withWidthHint(widthHint).
				build();
	}

	private RBRLabel() {
		// Don't instantiate this common utility class.
	}

}
