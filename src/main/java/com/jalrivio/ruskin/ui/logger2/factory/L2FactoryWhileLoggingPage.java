/*
 * Shows a single orange-on-white warning label in place of the factory controls, telling the user
 * to stop logging, disconnect and reconnect. createFormContent lets the superclass build the form,
 * removes margins and spacing from the body and its parent, then adds the label. populate and
 * update do nothing, so the page never changes after it is built.
 */
package com.jalrivio.ruskin.ui.logger2.factory;

import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.logger2.pages.L2FormPage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Warns user that factory options cannot be accessed while the logger is
 * in a logging state
 */
public class L2FactoryWhileLoggingPage extends L2FormPage {
    /**
     * Form body that holds the warning label; set in createFormContent before the label is
     * created.
     */
    private Composite parent;
    private Label messageLabel;

    public L2FactoryWhileLoggingPage(FormEditor editor, String id, String title, ClientL2Model instrument) {
        super(editor, id, title, instrument);
    }

    private void createButtonDisplay(Composite parent) {
        messageLabel = new Label(parent, SWT.NONE);
        messageLabel.setText("\nYou cannot access factory while the instrument is logging. \nPlease stop logging, disconnect and reconnect your instrument.");
        messageLabel.setBackground(Colours.WHITE);
        messageLabel.setForeground(Colours.ORANGE);
    }
    
    protected void createFormContent(IManagedForm managedForm) {
        super.createFormContent(managedForm);
        ScrolledForm form = managedForm.getForm();
        GridLayout formGL = new GridLayout();
        formGL.marginWidth = 0;
        formGL.verticalSpacing = 0;
        formGL.marginHeight = 0;
        form.getBody().setLayout(formGL);
        // The same zero-margin GridLayout instance is set on both the body and the form's parent
        // composite, so the message sits against the editor edges with no padding.
        form.getParent().setLayout(formGL);
        
        form.getBody().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        parent = form.getBody();
        createButtonDisplay(parent);
    }
    
    @Override
    protected void populate() {}
    @Override
    protected void update() {}
    @Override
    public void dispose() {
        super.dispose();
    }
}
