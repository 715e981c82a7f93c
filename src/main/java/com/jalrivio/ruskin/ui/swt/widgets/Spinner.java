/*
 * Extends the SWT spinner so it can be subclassed and so that an optional paired label is enabled
 * and disabled together with it.
 */
package com.jalrivio.ruskin.ui.swt.widgets;

import java.util.Optional;

import org.eclipse.swt.widgets.Composite;

public class Spinner extends org.eclipse.swt.widgets.Spinner
{
    private org.eclipse.swt.widgets.Label pairedLabel;
    
    public Spinner(Composite parent, int style)
    {
        super(parent, style);
    }
    
    @Override
    protected void checkSubclass()
    {
    }
    
    public org.eclipse.swt.widgets.Label getPairedLabel()
    {
        return pairedLabel;
    }
    
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // If the paired label is this project's Label, its own setEnabled runs and passes the
        // change on to that label's pair.
        Optional.ofNullable(pairedLabel).ifPresent(label -> label.setEnabled(enabled));
    }
    
    public void setPairedLabel(org.eclipse.swt.widgets.Label label)
    {
        pairedLabel = label;
    }
}
