/*
 * Shows a dialog with one labelled text field for a part code. When OK is pressed, the entered
 * text is passed to SimulationFactory.from before the dialog closes. okPressed reads the field
 * that createDialogArea creates, so the dialog area must have been built first.
 */
package com.jalrivio.ruskin.ui.dialogs.simulation.developer;

import com.jalrivio.ruskin.ui.simulator.SimulationFactory;
import com.jalrivio.ruskin.ui.swt.widgets.Text;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRDialog;
import com.jalrivio.ruskin.ui.widgets.RBRText;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SimulationByNumberDialog extends RBRDialog
{
    private com.jalrivio.ruskin.ui.swt.widgets.Text input;

    public SimulationByNumberDialog()
    {
        super( "Simulate via part code!" );
    }

    @Override
    protected Control createDialogArea( Composite parent )
    {
        Composite area = ( Composite )super.createDialogArea( parent );
        Composite composite = RBRComposite.getBackground( area );

        this.input = RBRText.getFilling( composite, "Part code:");

        return composite;
    }

    @Override
    protected void okPressed()
    {
        // The text is passed on as typed, including an empty string. The factory call runs before
        // super.okPressed closes the dialog.
        SimulationFactory.from( input.getText() );

        super.okPressed();
    }
}
