/*
 * Shows a blocking modal notice that features were added, with a fixed multi-paragraph message and
 * a single close button. The constructor sets the style and blocking. JFace then calls
 * createDialogArea and createButtonBar when it builds the dialog. The button bar override builds
 * its own bottom-aligned composite and delegates to createButtonsForButtonBar for the
 * right-aligned button.
 */
package com.jalrivio.ruskin.ui.dialogs.features.aggregate;

import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRDialog;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class AggregateUpgradeSuccessDialog extends RBRDialog {

    public AggregateUpgradeSuccessDialog() {
        super(Messages.FEATURES_ADDED_TITLE);
        // The style has no SWT.RESIZE bit, so the shell cannot be resized by the user.
        setShellStyle(SWT.APPLICATION_MODAL | SWT.BORDER | SWT.TITLE);
        // With blocking on, open() does not return until the dialog is closed.
        setBlockOnOpen(true);
    }

    @Override
    protected Control createButtonBar(final Composite parent) {

        // Replaces the default button bar layout with a composite that fills horizontally, sits at
        // the bottom, and has 7-pixel margins and 4-pixel spacing.
        final Composite columnedComposite =
                CompositeBuilder.getBuilder(parent).withHorizontalAlignment(SWT.FILL).withHorizontalSpacing(4).withMarginHeight(7).withMarginWidth(7).withVerticalAlignment(SWT.BOTTOM).withVerticalSpacing(4).build();

        createButtonsForButtonBar(columnedComposite);

        return columnedComposite;
    }

    @Override
    protected void createButtonsForButtonBar(final Composite parent) {

        final Composite rightAlignedComposite =
                CompositeBuilder.getBuilder(parent).withGrabExcessHorizontalSpace(true).withHorizontalAlignment(SWT.RIGHT).build();

        // The button uses OK_ID, so closing it ends the dialog with the OK return code. Its label
        // is JFace's "close" resource, and false keeps it from being the default button.
        createButton(rightAlignedComposite, IDialogConstants.OK_ID, JFaceResources.getString("close"), false);
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        final Composite composite = (Composite)super.createDialogArea(parent);

        RBRLabel.getDescription(composite, getUpgradeMessage());

        return composite;
    }

    /**
     * Builds part 1, a blank line, part 2, then part 3 on the next line, a blank line, and part 4,
     * using the platform line separator throughout.
     */
    private String getUpgradeMessage() {
        StringBuilder builder = new StringBuilder();
        builder.append(Messages.TRIDENTE_AGGREGATE_UPGRADE_1).append(System.lineSeparator()).append(System.lineSeparator());
        builder.append(Messages.TRIDENTE_AGGREGATE_UPGRADE_2).append(System.lineSeparator());
        builder.append(Messages.TRIDENTE_AGGREGATE_UPGRADE_3).append(System.lineSeparator()).append(System.lineSeparator());
        builder.append(Messages.TRIDENTE_AGGREGATE_UPGRADE_4);
        return builder.toString();
    }
}
