/*
 * Shows a deployment's server response as indented JSON in a dialog that only offers dismissal.
 * The constructor only stores the response. createDialogArea later builds the text control and
 * fills it through prettyPrint, which logs a warning and yields an empty string if serialization
 * fails.
 */
package com.jalrivio.ruskin.ui.pages.glissando;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.glissando.dto.DeploymentResponse;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Read-only viewer that pretty-prints a deployment's API response as JSON in a
 * read-only, scrollable multi-line text control.
 */
public class GlissandoDeploymentEditorDialog extends RBRTitleAreaDialog {

    private static final Logger LOG = Logger.getLogger(GlissandoDeploymentEditorDialog.class);
    /**
     * One mapper is shared by every dialog instance and is used here only for writing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final int DIALOG_MIN_WIDTH = 500;
    private static final int DIALOG_MIN_HEIGHT = 500;

    private final DeploymentResponse deployment;

    public GlissandoDeploymentEditorDialog(Shell parentShell, DeploymentResponse deployment) {
        super(parentShell, Messages.GlissandoDeploymentEditorDialog_TITLE,
                Messages.GlissandoDeploymentEditorDialog_MESSAGE, DIALOG_MIN_WIDTH, DIALOG_MIN_HEIGHT);
        this.deployment = deployment;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        // A single column lets the text control alone take the whole dialog area.
        container.setLayout(new GridLayout(1, true));

        Text jsonText = new Text(container, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        // Grabbing space in both directions lets the text grow with the dialog beyond the 500 by
        // 500 minimum passed to the superclass.
        jsonText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        jsonText.setText(prettyPrint(deployment));

        return container;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The only button uses CANCEL_ID and is the default button, so pressing Enter closes the
        // dialog through the cancel path.
        createButton(parent, IDialogConstants.CANCEL_ID, Messages.GlissandoDeploymentEditorDialog_DISMISS_BUTTON, true);
    }

    /** Serializes the deployment response as indented JSON. */
    private String prettyPrint(DeploymentResponse deployment) {
        try {
            return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(deployment);
        } catch (JsonProcessingException e) {
            LOG.warn("Failed to serialize deployment: " + e.getMessage(), e); //$NON-NLS-1$
            // The empty string leaves the text control blank instead of failing dialog creation.
            return ""; //$NON-NLS-1$
        }
    }
}
