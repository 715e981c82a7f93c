/*
 * Builds the realtime output format group and keeps its widgets in step with the instrument model.
 * The constructor creates the widgets and calls update at once to load current values; later calls
 * to update refresh selections and enabled states from the model. Each widget gets its own
 * listener that writes user changes back to the model. The widgets present depend on the
 * instrument: small loggers get no datatype or encoding combos, and the milliseconds check box
 * exists only under the factory role, so those fields can be null.
 */
package com.jalrivio.ruskin.ui.gen4.outputformat;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.swt.listeners.EnableButtonOnSelectionListener;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.util.EventListener;
import java.util.Objects;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class Gen4OutputFormatComposite {

	/**
	 * Order matters because update selects by index: an encoding value of 0 selects ascii and 1
	 * selects binary.
	 */
	private static final String[] ENCODING_OPTIONS = new String[] { "ascii", "binary" };
	/**
	 * Likewise selected by index from the model's data storage type: 0 is float32, 1 float64, 2
	 * calfloat64.
	 */
	private static final String[] PRECISION_OPTIONS = new String[] { "float32", "float64", "calfloat64" };

	private final Gen4ClientModel instrument;

	private Button includeSerialButton;
	private Button includeScheduleLabelButton;
	private Button includeDateTimeButton;
	/**
	 * Created only when the runtime has the factory role; null otherwise, which update checks
	 * before using it.
	 */
	private Button dateTimeFormatInMillisButton;
	private Button includeCrcButton;

	/**
	 * Both combos remain null for small loggers.
	 */
	private Combo datatypeSelectionCombo;
	private Combo encodingSelectionCombo;

	public Gen4OutputFormatComposite(Composite parent, Gen4ClientModel instrument) {
		Objects.requireNonNull(instrument, "Instrument cannot be null");
		Objects.requireNonNull(parent, "Parent Composite cannot be null");
		this.instrument = instrument;
		create(parent);
	}

	/**
	 * Can be called repeatedly; each call overwrites the widgets' selections and enabled states
	 * with the model's current values.
	 */
	public void update() {
		if (WidgetUtilities.isAccessible(datatypeSelectionCombo, encodingSelectionCombo)) {

			// Skipped while the drop-down list is showing, so a refresh does not replace the item
			// the user is choosing.
			if (!instrument.isSmallLogger() && !datatypeSelectionCombo.getListVisible()) {
				datatypeSelectionCombo.select(instrument.getOutputFormatDataStorageType().getDataStorageType());
			}
			// Small logger firmware has no option for encoding. Thus cannot check for selection
			if (!instrument.isSmallLogger() && !encodingSelectionCombo.getListVisible()) {
				encodingSelectionCombo.select(instrument.getOutputFormatEncoding().get());
			}

			// Combos are editable only while the instrument is not enabled, and the generation 3.5
			// flag splits them: a stopped 3.5 instrument enables encoding and disables datatype,
			// any other stopped instrument the reverse.
			datatypeSelectionCombo.setEnabled(!instrument.isEnabled() && !instrument.getFirmwareType().isGeneration3_5());
			encodingSelectionCombo.setEnabled(!instrument.isEnabled() && instrument.getFirmwareType().isGeneration3_5());
		}

		if (WidgetUtilities.isAccessible(includeCrcButton, includeDateTimeButton, includeScheduleLabelButton, includeSerialButton)) {

			includeCrcButton.setSelection(instrument.getOutputFormatHasCrc());
			includeDateTimeButton.setSelection(instrument.getOutputFormatHasDateTime());
			includeScheduleLabelButton.setSelection(instrument.getOutputFormatHasScheduleLabel());
			includeSerialButton.setSelection(instrument.getOutputFormatHasSerial());

			// All include boxes are locked while the instrument is enabled.
			includeCrcButton.setEnabled(!instrument.isEnabled());
			includeDateTimeButton.setEnabled(!instrument.isEnabled());
			includeScheduleLabelButton.setEnabled(!instrument.isEnabled());
			includeSerialButton.setEnabled(!instrument.isEnabled());

			if (dateTimeFormatInMillisButton != null) {
				dateTimeFormatInMillisButton.setSelection(!instrument.getOutputFormatDateTimeFormat().isStandard());
				// Enabled only when the instrument is not enabled and the date-time box is
				// checked; unchecking date-time greys this box out on the next update.
				dateTimeFormatInMillisButton.setEnabled(!instrument.isEnabled() && includeDateTimeButton.getSelection());
			}
		}
	}

	/**
	 * Order matters: the widgets must exist before update reads and sets them.
	 */
	private void create(final Composite parent) {
		createOutputFormatOptions(parent);
		update();
	}

	private void createOutputFormatOptions(final Composite parent) {
		final Group formatGroup = RBRGroup.getFillingHorizontal(parent, Messages.REALTIME_FORMAT);
		if (!instrument.isSmallLogger()) {
			// Small loggers have no data formatting options.
			datatypeSelectionCombo = RBRCombo.get(formatGroup, Messages.Gen4OutputFormatComposite_DATATYPE,
					PRECISION_OPTIONS, new DatatypeSelectionListener(instrument));
			encodingSelectionCombo = RBRCombo.get(formatGroup, Messages.Gen4OutputFormatComposite_ENCODING,
					ENCODING_OPTIONS, new EncodingSelectionListener(instrument));
		}

		// Small loggers put the check boxes straight into the format group; others nest them in an
		// Include sub-group.
		final Composite formatIncludeComposite = instrument.isSmallLogger() ? formatGroup
				: RBRGroup.get(formatGroup, Messages.Gen4OutputFormatComposite_INCLUDE);

		this.includeSerialButton = RBRButton.getCheck(formatIncludeComposite,
				Messages.Gen4OutputFormatComposite_SERIAL_ID, Messages.Gen4OutputFormatComposite_SERIAL_ID_TOOLTIP,
				new EventListener[] { new IncludeSerialSelectionListener(instrument) });
		this.includeScheduleLabelButton = RBRButton.getCheck(formatIncludeComposite,
				Messages.Gen4OutputFormatComposite_SCHEDULE_LABEL,
				Messages.Gen4OutputFormatComposite_SCHEDULE_LABEL_TOOLTIP,
				new EventListener[] { new IncludeScheduleLabelSelectionListener(instrument) });
		this.includeDateTimeButton = RBRButton.getCheck(formatIncludeComposite,
				Messages.Gen4OutputFormatComposite_DATETIME,
				Messages.Gen4OutputFormatComposite_DATETIME_TOOLTIP,
				new EventListener[] { new IncludeDateTimeSelectionListener(instrument) });

		// include millisecond datetime button
		if (RuntimeOptions.hasFactoryRole()) {
			// A two-column row under the date-time box's parent; the blank label fills the first
			// column so the milliseconds box sits offset in the second.
			Composite offsetDateTimeInMillisComposite = RBRComposite.getColumnedWithoutMargins(
					includeDateTimeButton.getParent(), 2);
			RBRLabel.getBlank(offsetDateTimeInMillisComposite);

			dateTimeFormatInMillisButton = RBRButton.getCheck(offsetDateTimeInMillisComposite,
					Messages.Gen4OutputFormatComposite_MILLISECONDS_BUTTON,
					Messages.Gen4OutputFormatComposite_MILLISECONDS_BUTTON_TOOLTIP,
					new EventListener[] { new DateTimeFormatListener(instrument) });
			// Adds a second selection listener to the date-time box, alongside its
			// IncludeDateTimeSelectionListener, tying it to the milliseconds box.
			includeDateTimeButton.addSelectionListener(
					new EnableButtonOnSelectionListener(dateTimeFormatInMillisButton));
		}

		// Created last, so the CRC box follows the date-time row in the layout.
		this.includeCrcButton = RBRButton.getCheck(formatIncludeComposite, Messages.Gen4OutputFormatComposite_CRC,
				Messages.Gen4OutputFormatComposite_CRC_TOOLTIP,
				new EventListener[] { new IncludeCrcSelectionListener(instrument) });
	}
}
