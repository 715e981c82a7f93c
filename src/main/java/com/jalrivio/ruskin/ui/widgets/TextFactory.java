package com.jalrivio.ruskin.ui.widgets;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.ui.core.Colours;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

public class TextFactory {

	/**
	 * Render a multiline, wrapping text based on the provided parameters, using the background of the parent.
	 *
	 * @param parent    the parent composite
	 * @param message   the text message to display the text with
	 * @param widthHint the width hint for the given text
	 * @return text widget
	 */
	public static Text getMultilineWrapableText(final Composite parent, String message, int widthHint) {
		// The text uses the parent's background and is editable, because READ_ONLY is not set. The
		// width hint limits how wide the text is before it wraps.
		final var text = new Text(parent, SWT.MULTI |
				SWT.WRAP |
				SWT.NO_BACKGROUND |
				SWT.TRANSPARENT);

		text.setText(message);
		text.setBackground(parent.getBackground());

		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
		gd.widthHint = widthHint;
		text.setLayoutData(gd);

		return text;
	}

	/**
	 * Render a bordered, scrollable multiline text based on the provided parameters.
	 *
	 * @param composite  the parent composite
	 * @param message    the text message to display the text with
	 * @param heightHint the height hint for the given text
	 * @return text widget
	 */
	public static Text getDescriptionText(final Composite composite, final String message, int heightHint) {
		final var text = new Text(composite, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.WRAP | SWT.MULTI);
		text.setText(message);
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		((GridData) text.getLayoutData()).heightHint = heightHint;
		return text;
	}

	/**
	 * A basic text widget with a default set of properties.
	 * @param parent The composite that is root parent to this text
	 * @param message The message to display in the text
	 * @return the Text
	 */
	public static Text getBasicText(final Composite parent, final String message) {
		return getBasicText(parent, message, true);
	}

	/**
	 * Basic text widget with a default set of properties.
	 * @param parent Root parent of this text
	 * @param message Message to display in the text
	 * @param grabExcessHorizontalSpace If true then the widget consumes all excess horizontal space
	 * 						in overall parent composite.
	 * @return Text
	 */
	public static Text getBasicText(final Composite parent, final String message,
			boolean grabExcessHorizontalSpace) {
		final var text = new Text(parent, SWT.BORDER);
		text.setText(message);
		// Always fills its cell. The flag only decides whether it also takes extra width.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, grabExcessHorizontalSpace, false);
		text.setLayoutData(gd);
		return text;
	}

	/**
	 * Render a bordered text based on the provided parameters.
	 * @param parent the parent composite
	 * @param message the text message to display the text with
	 * @param widthHint the width hint for the given text
	 * @return text widget
	 */
	public static Text getBorderText(final Composite parent,
			String message,
			int widthHint) {
		final var text = new Text(parent, SWT.BORDER);
		text.setText(message);

		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
		gd.widthHint = widthHint;
		text.setLayoutData(gd);

		return text;
	}

	/**
	 * Render a bordered text based on the provided parameters, using the supplied layout data.
	 * @param parent the parent composite
	 * @param message the text message to display the text with
	 * @param widthHint the width hint for the given text
	 * @param gd the layout data for the text
	 * @return text widget
	 */
	public static Text getBorderText(final Composite parent,
			String message,
			int widthHint,
			GridData gd) {
		// The caller's GridData is changed in place, so sharing one instance between texts gives
		// them all the last width hint.
		final var text = new Text(parent, SWT.BORDER);
		text.setText(message);

		gd.widthHint = widthHint;
		text.setLayoutData(gd);

		return text;
	}

	/**
	 * A factory method for returning a plain SWT text with the given style.
	 * @param parent Parent widget
	 * @param textStyle Specifies how to render the text
	 * @return Text
	 */
	public static Text getDefaultText(final Composite parent, int textStyle) {
		return new Text(parent, textStyle);
	}

	/**
	 * Create a bordered text widget which is editable only in developer mode.
	 *
	 * @param parent    the parent composite
	 * @param message   the text message to display the text with
	 * @param widthHint the width hint for the given text
	 * @return a text
	 */
	public static Text getDeveloperText(final Composite parent,
			String message,
			int widthHint) {
		int style = SWT.BORDER;
		// Outside developer mode the text can only be read.
		if (!RuntimeOptions.isDeveloper()) {
			style |= SWT.READ_ONLY;
		}

		final var text = new Text(parent, style);
		text.setText(message);

		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.widthHint = widthHint;
		text.setLayoutData(gd);

		return text;
	}

	/**
	 * Generates an editable multiline/wrapable text and placed into the composite.
	 * @param parent
	 *            composite to create text in.
	 * @param message
	 *            initial text to display.
	 * @param widthHint
	 *            width hint of the text.
	 * @return
	 *         the created Text.
	 */
	public static Text getEditableMultilineWrapableText(final Group parent,
			final String message,
			final int widthHint) {
		// The parent is a Group, so the white background replaces the parent background that the
		// base method applied.
		Text textBox = getMultilineWrapableText(parent, message, widthHint);
		textBox.setEditable(true);
		textBox.setBackground(Colours.WHITE);
		return textBox;
	}

	/**
	 * Generates a read only multiline/wrapable text and placed into the composite.
	 * @param parent
	 *            composite to create text in.
	 * @param message
	 *            initial text to display.
	 * @param widthHint
	 *            width hint of the text.
	 * @return
	 *         the created Text.
	 */
	public static Text getReadOnlyMultilineWrapableText(final Composite parent,
			final String message,
			final int widthHint) {
		final var text = new Text(parent, SWT.MULTI |
				SWT.WRAP | SWT.READ_ONLY | SWT.NO_BACKGROUND | SWT.TRANSPARENT);
		text.setText(message);
		text.setBackground(parent.getBackground());
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
		gd.widthHint = widthHint;
		text.setLayoutData(gd);

		return text;
	}

	/**
	 * RSK overview text view: a bordered, read only text.
	 * @param groupRSKProperties
	 *            parent composite.
	 * @return a new text
	 */
	public static Text getRSKOverviewText(final Composite groupRSKProperties) {
		final var text = new Text(groupRSKProperties, SWT.BORDER | SWT.READ_ONLY);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
		text.setLayoutData(layoutData);

		return text;
	}

	/**
	 * Only the width hint and minimum width are set on the grid data. No text is set.
	 */
	public static Text getText(final Composite composite, int widthHint, int inmumWidth, int horizontalAlignment,
			int verticalAlignment, boolean grabExcessHorizontalSpace, boolean grabExcessVerticalSpace) {
		final var profileName = new Text(composite, SWT.BORDER);
		GridData gridData = new GridData(horizontalAlignment, verticalAlignment, grabExcessHorizontalSpace,
				grabExcessVerticalSpace);

		gridData.minimumWidth = inmumWidth;
		gridData.widthHint = widthHint;

		profileName.setLayoutData(gridData);

		return profileName;
	}

	/**
	 * Only static factory methods; not meant to be instantiated.
	 */
	private TextFactory() {
	}
}
