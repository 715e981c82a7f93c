/*
 * Extends the SWT label with optional word wrapping, literal ampersands and a paired label whose
 * enabled state follows this one.
 */
package com.jalrivio.ruskin.ui.swt.widgets;

import com.jalrivio.ruskin.common.utils.StringUtilities;

import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class Label extends org.eclipse.swt.widgets.Label
{
    /**
     * Stays null until setWrapLimit is called, and while it is null the text is not wrapped.
     */
    private Integer wrapLimit;
    private Label pairedLabel;
    
    public Label(Composite parent, int style)
    {
        super(parent, style);
    }
    
    @Override
    protected void checkSubclass()
    {
    }
    
    public Label getPairedLabel()
    {
        return pairedLabel;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Returning when the state is unchanged stops the loop when two labels are paired with
        // each other: A enables B, B then tries to enable A, and A returns here.
        if (getEnabled() == enabled)
        {
            return;
        }
        super.setEnabled(enabled);
        Optional.ofNullable(pairedLabel).ifPresent(label -> label.setEnabled(enabled));
    }

    public void setPairedLabel(Label label)
    {
        pairedLabel = label;
    }
    
    @Override
    public void setText(String text)
    {
        String formattedText = wrapText(text);
        // Doubling each ampersand makes SWT show it as text rather than as a mnemonic marker, so
        // "A & B" is displayed as typed.
        formattedText = formattedText.replace("&", "&&");
        super.setText(formattedText);
    }

    public void setWrapLimit(int wrapLimit)
    {
        this.wrapLimit = wrapLimit;
    }
    
    private String wrapText(String text)
    {
        if ((getStyle() & SWT.WRAP) == 0 || text == null || wrapLimit == null)
        {
            return text;
        }
        return StringUtilities.wrap(text, wrapLimit);
    }
}
