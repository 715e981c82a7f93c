/*
 * Form page shown while an L2 instrument is initialising. It displays a label, an indeterminate
 * progress bar and a cancel button whose listener, `DisconnectInstrumentListener`, receives the
 * instrument model. `populate` and `update` are empty, so the updater thread inherited from
 * `L2FormPage` still runs while the page is active but changes nothing.
 */
package com.jalrivio.ruskin.ui.logger2.pages;

import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.widgets.ButtonFactory;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class L2InitialisationPage extends L2FormPage {
    private static final Logger LOG = Logger.getLogger(L2InitialisationPage.class);

    /**
     * Protected so subclasses can reach the bar.
     */
    protected ProgressBar progressBar;

    public L2InitialisationPage(final FormEditor editor, final String id, final String title,
            final ClientL2Model instrument) {
        super(editor, id, title, instrument);
    }

    private void createCancelButton(final Composite parent) {
        // The listener is given the model held by the page at the time the form is built.
        final Button cancelButton = ButtonFactory
                .getPushButton(
                    parent,
                    Messages.L2EnableListener_CANCEL_LABEL,
                    new DisconnectInstrumentListener(instrument),
                    true);
        WidgetUtilities.activate(cancelButton);
    }

    @Override
    protected void createFormContent(final IManagedForm managedForm) {
        // The base form content is created first; the body layout and section are set up on it
        // afterwards.
        super.createFormContent(managedForm);

        ScrolledForm form = managedForm.getForm();
        FormToolkit ftk = managedForm.getToolkit();
        form.getBody().setLayout(new GridLayout());
        form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

        // Untitled section that holds the label, bar and button.
        Section infoSection = ftk.createSection(form.getBody(), Section.NO_TITLE);
        infoSection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        form.setContent(infoSection);

        Composite parent = ftk.createComposite(infoSection);
        infoSection.setClient(parent);
        parent.setLayout(new GridLayout());
        parent.setLayoutData(new GridData(GridData.FILL_BOTH));

        // White background for the initialising message.
        Label initialising = new Label(parent, SWT.NONE);
        initialising.setText(Messages.InstrumentInitialisationPage_INITIALIZE_LABEL);
        initialising.setBackground(Colours.WHITE);

        createProgressBar(parent);
        createCancelButton(parent);
    }

    private void createProgressBar(final Composite parent) {
        // `INDETERMINATE` shows continuous motion rather than a progress value.
        progressBar = new ProgressBar(parent, SWT.SMOOTH | SWT.INDETERMINATE);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = 1;
        data.grabExcessHorizontalSpace = true;
        // Fills the row horizontally at a height of 10 pixels.
        data.heightHint = 10;
        progressBar.setLayoutData(data);
        progressBar.setVisible(true);
    }

    @Override
    protected void populate() {
    }

    @Override
    protected void update() {
    }
}
