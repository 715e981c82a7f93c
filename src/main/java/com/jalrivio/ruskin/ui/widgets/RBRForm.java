package com.jalrivio.ruskin.ui.widgets;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * A Utility class used to provide common Form structure to a View
 *
 */
public class RBRForm {

    /**
     * @param managedForm
     * @return ScrolledForm
     */
    public static ScrolledForm getPageForm(final IManagedForm managedForm) {

        // The form's body receives a new GridLayout and GridData, which replace any layout it
        // already had.
        ScrolledForm form = managedForm.getForm();
        GridLayout formGL = new GridLayout();
        formGL.marginHeight = 2;
        formGL.marginWidth = 2;

        form.getBody().setLayout(formGL);
        form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));
        return form;
    }

    /**
     * Do not use this
     */
    private RBRForm() {

    }
}
