package com.jalrivio.ruskin.ui.model.gen4;

import com.jalrivio.ruskin.ui.logger2.pages.L2FormPage;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRForm;
import com.jalrivio.ruskin.ui.widgets.listeners.CompositeResizeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Base page for Gen4 editors. Each subclass supplies only createContent; populate is final and
 * empty, so pages fill their own controls.
 */
public abstract class Gen4FormPage extends L2FormPage {

	/**
	 * Format editor page UIs
	 * 
	 * @param editor
	 *            The parent form editor
	 * @param id
	 * @param title
	 * @param instrument
	 */
	protected Gen4FormPage(FormEditor editor, String id, String title, Gen4ClientModel instrument) {
		super(editor, id, title, instrument);
	}

	/**
	 * Creates form content. Create form content specific to the page by creating
	 * controls on the body using a layout that is correct for the current
	 * editor type.
	 */
	protected abstract void createContent(Composite composite);

	/**
	 * By default, creates the form content for pages that have a single background
	 * composite and lay out their controls again when the form is resized.
	 * 
	 * Unusual pages while inheriting from this class will need to override createFormContent.
	 */
	@Override
	protected void createFormContent(IManagedForm managedForm) {
		// The resize listener is added before content is created and reflow(true) runs afterwards,
		// so scroll extents reflect the new controls.
		ScrolledForm form = RBRForm.getPageForm(managedForm);
		Composite container = RBRComposite.getBackground(form.getBody());
		form.addListener(SWT.Resize, new CompositeResizeListener());
		createContent(container);
		form.reflow(true);
	}

	@Override
	public Gen4ClientModel getInstrument() {
		return (Gen4ClientModel) instrument;
	}

	/**
	 * Final and empty, so subclasses cannot add a populate step.
	 */
	@Override
	protected final void populate() {
	}

	@Override
	protected void update() {
	}

}
