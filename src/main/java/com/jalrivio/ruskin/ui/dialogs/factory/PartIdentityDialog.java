/*
 * Shows a Gen4PartIdentityException as a message dialog: the exception's introduction is the
 * message, and each discrepancy is drawn below it in a two-column grid. A discrepancy is drawn
 * either as a note or as a bold identity heading followed by one row per side. In those rows,
 * value segments that segmentsInDispute reports against the other sides are bolded, and empty
 * values read "none". open runs on the display thread, waits for the dialog to close, and uses the
 * active shell or the workbench's modal dialog shell as parent.
 */
package com.jalrivio.ruskin.ui.dialogs.factory;

import com.jalrivio.ruskin.data.configuration.json.Gen4PartIdentity;
import com.jalrivio.ruskin.data.configuration.json.Gen4PartIdentity.Discrepancy;
import com.jalrivio.ruskin.data.configuration.json.Gen4PartIdentity.Segment;
import com.jalrivio.ruskin.data.configuration.json.Gen4PartIdentity.Side;
import com.jalrivio.ruskin.data.configuration.json.Gen4PartIdentityException;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public final class PartIdentityDialog extends MessageDialog {
	/**
	 * Shown in bold italic in place of an empty side value.
	 */
	private static final String NONE = "none";
	/**
	 * Pixel indent that sets side labels under their identity heading.
	 */
	private static final int VALUE_INDENT = 16;

	private final List<Discrepancy> discrepancies;

	public static void open(String title, Gen4PartIdentityException failure, int icon) {
		// syncExec blocks the caller until the dialog closes, so it can be called from any thread.
		Display.getDefault().syncExec(() -> new PartIdentityDialog(activeShell(), title, failure, icon).open());
	}

	private static Shell activeShell() {
		// Runs inside syncExec, so the current display is the UI display; falls back when no shell
		// is active.
		Shell shell = Display.getCurrent().getActiveShell();
		return shell != null ? shell : PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();
	}

	private PartIdentityDialog(Shell parentShell, String title, Gen4PartIdentityException failure, int icon) {
		// No title image; the only button is OK, and it is the default (index 0).
		super(parentShell, title, null, failure.getIntroduction(), icon, 0, IDialogConstants.OK_LABEL);
		discrepancies = failure.getDiscrepancies();
	}

	@Override
	protected Control createCustomArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 2;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, true, false));

		for (Discrepancy discrepancy : discrepancies) {
			if (discrepancy.isComparison()) {
				addComparison(composite, discrepancy);
			} else {
				addNote(composite, discrepancy.note());
			}
		}
		return composite;
	}

	private void addComparison(Composite composite, Discrepancy discrepancy) {
		Label identity = new Label(composite, SWT.NONE);
		identity.setText(discrepancy.identity());
		identity.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT));
		// The heading spans both columns, and the indent separates it from the previous group.
		GridData identityData = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
		identityData.verticalIndent = 6;
		identity.setLayoutData(identityData);

		for (Side side : discrepancy.sides()) {
			// Sides are compared by reference, so with sides A, B and C the values for A's row
			// come from B and C.
			List<String> others = discrepancy.sides().stream()
					.filter(candidate -> candidate != side)
					.map(Side::value)
					.toList();
			// Capitalises the side's name for its label, e.g. "device" becomes "Device".
			addValue(composite, capitalise(side.name()), side.value(), others);
		}
	}

	private void addValue(Composite composite, String label, String value, List<String> others) {
		Label name = new Label(composite, SWT.NONE);
		name.setText(label);
		GridData labelData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		labelData.horizontalIndent = VALUE_INDENT;
		name.setLayoutData(labelData);

		StyledText text = new StyledText(composite, SWT.READ_ONLY | SWT.SINGLE);
		text.setBackground(composite.getBackground());
		text.setFont(JFaceResources.getDialogFont());
		// Read-only text with no caret, so values can be selected without looking editable.
		text.setCaret(null);
		text.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		if (value.isEmpty()) {
			text.setText(NONE);
			text.setStyleRange(new StyleRange(0, NONE.length(), null, null, SWT.BOLD | SWT.ITALIC));
			return;
		}
		text.setText(value);
		// Each disputed segment is a start and length within the value, drawn bold.
		for (Segment segment : Gen4PartIdentity.segmentsInDispute(value, others)) {
			text.setStyleRange(new StyleRange(segment.start(), segment.length(), null, null, SWT.BOLD));
		}
	}

	private void addNote(Composite composite, String note) {
		Label label = new Label(composite, SWT.WRAP);
		label.setText(note);
		GridData data = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
		data.verticalIndent = 6;
		// Fixes the wrap width so long notes wrap instead of widening the dialog.
		data.widthHint = convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH);
		label.setLayoutData(data);
	}

	private static String capitalise(String source) {
		// An empty string is returned unchanged; otherwise only the first character is
		// upper-cased.
		return source.isEmpty() ? source : Character.toUpperCase(source.charAt(0)) + source.substring(1);
	}
}
