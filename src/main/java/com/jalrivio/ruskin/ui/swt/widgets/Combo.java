/*
 * Extends the SWT combo with lookup and selection by string, and with an optional paired label
 * whose enabled state follows the combo's.
 */
package com.jalrivio.ruskin.ui.swt.widgets;

import java.util.Optional;

import org.eclipse.swt.widgets.Composite;

public class Combo extends org.eclipse.swt.widgets.Combo
{
    private org.eclipse.swt.widgets.Label pairedLabel;
    
    public Combo(Composite parent, int style)
    {
        super(parent, style);
    }
    
    /**
     * Left empty so that SWT's subclass check, which rejects subclasses outside its own package,
     * is skipped.
     */
    @Override
    protected void checkSubclass()
    {
    }

    public org.eclipse.swt.widgets.Label getPairedLabel()
    {
        return pairedLabel;
    }
    
    public String getSelectedItem()
    {
        // Needs a current selection, since getSelectionIndex returns -1 when nothing is selected.
        return getItem(getSelectionIndex());
    }
    
    public boolean hasItem(String item)
    {
        for (String string : getItems())
        {
            if (string.equals(item))
            {
                return true;
            }
        }

        return false;
    }
    
    public void select(Object object)
    {
        // The object must be non-null; its toString is matched against the items.
        select(object.toString());
    }
    
    public void select(String itemString)
    {
        // An absent item gives -1 here, which select(int) turns into 0, so select("missing") picks
        // the first item.
        int index = indexOf(itemString);
        select(index);
    }
    
    @Override
    public void select(int index)
    {
        // ensure index is a non-negative number
        int safeIndex = index < 0 ? 0 : index;
        super.select(safeIndex);
    }
    
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        Optional.ofNullable(pairedLabel).ifPresent(label -> label.setEnabled(enabled));
    }
    
    public void setPairedLabel(org.eclipse.swt.widgets.Label label)
    {
        pairedLabel = label;
    }
}
