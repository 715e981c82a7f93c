/*
 * Static factories for CDateTime pickers placed in a labelled composite. The shorter overloads
 * fall through to one that supplies a fixed HH:mm:ss pattern, a dashed null text, and fixed
 * increment and bounds. The full version builds the widget, pairs it with a label found on the
 * composite, and attaches the listeners.
 */
package com.jalrivio.ruskin.ui.widgets;

import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import java.util.EventListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class RBRCDateTime extends RBRWidget {

    public static CDateTime get(Composite parent, EventListener... listeners) {
        return get(parent, true, listeners);
    }

    public static CDateTime get(Composite parent, boolean isNewLine, EventListener... listeners) {
        // A null label is passed on both to the composite and to the pairing lookup.
        return get(parent, isNewLine, null, listeners);
    }

    public static CDateTime get(Composite parent, boolean isNewLine, String label, EventListener... listeners) {
        return get(parent, isNewLine, label, "HH:mm:ss", "--:--:--", 1000L,
                1000L, 86400000L, listeners);
    }

    public static CDateTime get(Composite parent, boolean isNewLine, String label, String pattern, String nullText,
                                long increment, long minimum, long maximum, EventListener... listeners) {

        Composite composite = RBRComposite.getLabelledGenericComposite(parent, isNewLine, label);
        CDateTime cdt = getGeneric(composite, pattern, nullText, increment, minimum, maximum);
        cdt.setPairedLabel(getLabelForPairingOnComposite(composite, label));
        RBREventListeners.addListeners(cdt, listeners);

        return cdt;
    }

    private static CDateTime getGeneric(Composite parent, String pattern, String nullText, long increment, long
            minimum, long maximum) {

        CDateTime cdt = new CDateTime(parent, 67108865);
        cdt.setPattern(pattern);
        cdt.setNullText(nullText);
        cdt.setSelection(increment);
        cdt.setMaximum(maximum);
        cdt.setMinimum(minimum);
        // The picker fills its cell but grabs no extra space in either direction.
        cdt.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        return cdt;
    }
}
