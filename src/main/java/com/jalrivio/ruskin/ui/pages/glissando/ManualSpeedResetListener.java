package com.jalrivio.ruskin.ui.pages.glissando;

import com.jalrivio.ruskin.data.glissando.GlissandoV2;
import com.jalrivio.ruskin.ui.swt.widgets.Spinner;
import com.jalrivio.ruskin.ui.widgets.RBRSpinner;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

/**
 * Restores the default manual speed ({@link GlissandoV2#getLowSpeedDown()}) if
 * the user clears the available Manual Speed Spinner control by entering a
 * value of {@code 0}.
 * <p>
 * This event handler can be applied to the
 * {@link Spinner#addFocusListener(org.eclipse.swt.events.FocusListener)}
 * listener method.
 *
 * @see GlissandoConfigPage
 */
public class ManualSpeedResetListener extends FocusAdapter {

    private final GlissandoV2 glissando;

    public ManualSpeedResetListener(GlissandoV2 glissando) {
        this.glissando = glissando;
    }

    @Override
    public void focusLost(FocusEvent e) {

        // The cast assumes this listener is only attached to the project's Spinner type; any other
        // widget throws ClassCastException on focus loss.
        final Spinner spinner = (Spinner) e.widget;

        // Zero counts as cleared, so a deliberate zero is replaced by the default too.
        if (spinner.getSelection() == 0) {
            spinner.setSelection(RBRSpinner.digitsFromDouble(
                glissando.getLowSpeedDown()));
        }
    }
}
