/*
 * Supplies a button builder fixed to the SWT.PUSH style; the private constructor leaves getBuilder
 * as the only way to create one.
 */
package com.jalrivio.ruskin.ui.widgets.builders;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ImageButtonBuilder extends ButtonBuilder {

    public static ImageButtonBuilder getBuilder(Composite parent) {
        return new ImageButtonBuilder(parent);
    }

    private ImageButtonBuilder(Composite parent) {
        super(parent, SWT.PUSH);
    }
}
