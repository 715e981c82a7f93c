/*
 * Form page shown while an instrument is being initialised: a text label above an indeterminate
 * progress bar, inside a title-less section. It reads nothing from the model, so populate and
 * update do nothing and the widgets are built once in createFormContent.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * This page shows an initialising label and an indeterminate progress bar
 * while the instrument is being initialised.
 * 
 */
public class InstrumentInitialisationPage extends RBRInstrumentFormPage{

	private Section infoSection;
	private Composite composite_parent;
	/**
	 * Protected, so subclasses can reach the bar created in createProgressBar.
	 */
	protected ProgressBar progressBar;

	/**
	 * Constructor
	 *
	 * @param editor
	 * @param id
	 * @param title
	 * @param p_model
	 */
	public InstrumentInitialisationPage(FormEditor editor, String id, String title,ClientLoggerModel p_model) {
		super(editor, id, title,p_model);
	}
	
	@Override
	protected void createFormContent(IManagedForm managedForm) {

		// The superclass builds its part of the form first; the section is then added to the same
		// form body.
		super.createFormContent(managedForm);

		// Produce a ScrolledForm
		ScrolledForm form = managedForm.getForm();

		// Retrieve the FormToolKit and use this to create the components of the
		// info page.
		FormToolkit ftk = managedForm.getToolkit();

		form.getBody().setLayout(new GridLayout());
		form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

		infoSection = ftk.createSection(form.getBody(), Section.NO_TITLE);
		infoSection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		form.setContent(infoSection);

		composite_parent = ftk.createComposite(infoSection);
		infoSection.setClient(composite_parent);

		composite_parent.setLayout(new GridLayout());
		composite_parent.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label initialising = new Label(composite_parent,SWT.NONE);
		initialising.setText(Messages.InstrumentInitialisationPage_INITIALIZE_LABEL);
		initialising.setBackground(Colours.WHITE);

		createProgressBar(composite_parent);
	}

	private void createProgressBar(Composite parent) {
	  // INDETERMINATE gives an animated bar with no value to set, which suits an initialisation of
	  // unknown length.
	  progressBar = new ProgressBar(parent, SWT.INDETERMINATE | SWT.SMOOTH);
	  GridData data = new GridData(GridData.FILL_HORIZONTAL);
	  data.horizontalSpan = 1;
	  data.grabExcessHorizontalSpace = true;
	  // A 10-pixel height hint keeps the bar a thin strip while it fills the full width.
	  data.heightHint = 10;
	  progressBar.setLayoutData(data);
	  progressBar.setVisible(true);
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	/**
	 * Empty, because the page has no model-backed values to load or refresh.
	 */
	@Override
	protected void populate() {

	}

	@Override
	protected void update() {

	}
}
