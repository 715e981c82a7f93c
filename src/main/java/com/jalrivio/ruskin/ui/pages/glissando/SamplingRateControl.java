/*
 * Lets the user choose a sampling period either from a fixed list of rates or as an explicit
 * period, and reports each user change through the supplied callback. A check button picks the
 * mode: checked shows a read-only combo of the preset rates, unchecked shows a CDateTime period
 * field. Both widgets live in one container, and the `control` field always holds whichever one
 * exists, so a mode switch disposes it and builds the other. `applyPeriod` pushes a value into the
 * widgets and `getPeriod` reads it back, both converting between combo indexes and periods through
 * the rate array.
 */
package com.jalrivio.ruskin.ui.pages.glissando;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SamplingRateControl {

    /**
     * Combo item order follows this array, so a combo index is also an index here; `getRateIndex`
     * and `getPeriod` rely on that to convert between periods and positions.
     */
    private static final SubSecondPeriod[] GLISSANDO_RATES = new SubSecondPeriod[] {
            SubSecondPeriod.ONE_HZ, SubSecondPeriod.TWO_HZ,
            SubSecondPeriod.FOUR_HZ, SubSecondPeriod.EIGHT_HZ,
            SubSecondPeriod.SIXTEEN_HZ, SubSecondPeriod.THIRTYTWO_HZ };

    private final Composite comp;
    private final Button button;
    private final Runnable onChange;
    /**
     * Holds the current Combo or CDateTime; it is replaced rather than reconfigured, so every use
     * checks or assumes its type before casting.
     */
    private Control control;

    public SamplingRateControl(Composite parent, Runnable onChange) {

        this.onChange = onChange;

        RBRLabel.getTitle(parent, false,
            Messages.GlissandoInstrumentPage_SAMPLING_PERIOD_LABEL);

        this.button = RBRButton.getCheck(parent, false,
            Messages.GlissandoInstrumentPage_SAMPLING_RATE_LABEL, "", true);

        // Container that holds the swappable widget, so replacing it does not disturb the label
        // and button placed in the parent.
        this.comp = RBRComposite.get(parent);
        ((GridData) comp.getLayoutData()).widthHint = 100;

        createCombo();
        ((Combo) control).select(0); // default

        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent selectionEvent) {
                // The old widget is disposed before the new one is created in `comp`, so the
                // container never holds both; switching to the combo resets it to the first rate,
                // and switching to the period field starts it at its own default.
                control.dispose();
                if (button.getSelection()) {
                    createCombo();
                    ((Combo) control).select(0); // default
                } else {
                    createPeriodControl();
                }
                // Layout runs before the callback so the owner sees the new widget already in
                // place when it reacts.
                comp.layout();
                onChange.run();
            }
        });
    }

    /**
     * SWT does not fire a selection event when `Button.setSelection` is called from code, so this
     * method swaps the widgets itself and never runs `onChange`. For example, a period equal to
     * the fourth rate's period gives index 3: the button is checked and the combo shows its fourth
     * item; any other period unchecks the button and writes the raw value into the CDateTime.
     */
    public void applyPeriod(int period) {
        int rateIndex = getRateIndex(period);
        if (rateIndex >= 0) {
            // confirm the proper widgets are available
            button.setSelection(true);
            // The existing widget is kept when it already has the needed type, so repeated calls
            // do not rebuild it.
            if (!(control instanceof Combo)) {
                control.dispose();
                createCombo();
            }
            ((Combo) control).select(rateIndex);
        } else {
            // confirm the proper widgets are available
            button.setSelection(false);
            if (control instanceof Combo) {
                control.dispose();
                createPeriodControl();
            }
            ((CDateTime) control).setSelection(period);
        }
        comp.layout();
    }

    private void createCombo() {
        var combo = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
        for (var rate : GLISSANDO_RATES) {
            combo.add(rate.getName());
        }
        combo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent selectionEvent) {
                onChange.run();
            }
        });
        this.control = combo;
    }

    private void createPeriodControl() {
        var periodControl = new CDateTime(comp, 67108865);
        var gd = new GridData(SWT.LEFT, SWT.CENTER, false, true);
        gd.minimumHeight = 22;
        periodControl.setLayoutData(gd);
        // The field starts at 1000 and cannot go below 1000.
        periodControl.initializeTextToSeconds();
        periodControl.setSelection(1000L);
        periodControl.setMinimum(1000L);
        periodControl.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent selectionEvent) {
                onChange.run();
            }
        });
        this.control = periodControl;
    }

    /**
     * Returns 0 when no combo item is selected, or when the button state and the widget type
     * disagree; a CDateTime value is narrowed from long to int.
     */
    public int getPeriod() {
        if (button.getSelection() && control instanceof Combo) {
                int idx = ((Combo) control).getSelectionIndex();
            return (idx >= 0) ? GLISSANDO_RATES[idx].getPeriod() : 0;
        } else if (!button.getSelection() && control instanceof CDateTime) {
                return (int) ((CDateTime) control).getSelection();
        }
        return 0;
    }

    /**
     * Linear search over the presets; -1 means the period is not one of them, which `applyPeriod`
     * uses to choose the period field.
     */
    private static int getRateIndex(int period) {
        for (int i = 0; i < GLISSANDO_RATES.length; ++i) {
            if (GLISSANDO_RATES[i].getPeriod() == period) {
                return i;
            }
        }
        return -1;
    }
}
