/*
 * Subclasses the SWT list only to bypass SWT's subclass check through the empty checkSubclass.
 */
package com.jalrivio.ruskin.ui.swt.widgets;

import org.eclipse.swt.widgets.Composite;

public class List extends org.eclipse.swt.widgets.List
{
    public List(Composite parent, int style)
    {
        super(parent, style);
    }
    
    @Override
    protected void checkSubclass()
    {
    }
}
