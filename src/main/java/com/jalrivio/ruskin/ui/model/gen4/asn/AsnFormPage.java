package com.jalrivio.ruskin.ui.model.gen4.asn;

import com.jalrivio.ruskin.ui.logger2.pages.L2FormPage;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRForm;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Provides features common to all ASN format pages.
 */
public abstract class AsnFormPage extends L2FormPage {

	/**
	 * Format editor page UIs
	 * 
	 * @param editor
	 *            The parent form editor
	 * @param id
	 * @param title
	 * @param instrument
	 */
	protected AsnFormPage(FormEditor editor, String id, String title, AsnClientModel instrument) {
		super(editor, id, title, instrument);
	}

	@Override
	public AsnClientModel getInstrument() {
		return (AsnClientModel) instrument;
	}
	
	/**
	 * Creates form content. Create form content specific to the page by creating
	 * controls on the body using a layout that is correct for the current
	 * editor type.
	 */
	protected abstract void createContent(Composite composite);
	
	/**
	 * Unlike Gen4FormPage, no resize listener or reflow is added here. A subclass that needs one
	 * must add it itself.
	 */
	@Override
	protected void createFormContent(IManagedForm managedForm) {
		ScrolledForm form = RBRForm.getPageForm(managedForm);
		Composite composite = RBRComposite.getBackground(form.getBody());
		createContent(composite);
	}
	
	/**
	 * Final and empty, so ASN pages fill their controls in createContent.
	 */
	@Override
	protected final void populate() {
	}
	
	@Override
	protected void update() {
	}
	
}
