package com.jalrivio.ruskin.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Static factory methods for labelled input components.
 */
public class ComponentFactory {

    /**
     * A label followed by a text field holding the given value; the field takes the rest of the
     * row. The parent is expected to have a two-column grid layout.
     *
     * @return the text field
     */
    public static Text getComponent(Composite parent, String label, String value) {
        // The label fills the first cell and the text the second, so in a two-column grid each
        // call makes one row.
        LabelFactory.getDefaultLabel(parent, label);
        Text text = new Text(parent, SWT.BORDER | SWT.SINGLE);
        // Text.setText throws on null, so null becomes an empty string.
        text.setText(value == null ? "" : value);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return text;
    }
}
