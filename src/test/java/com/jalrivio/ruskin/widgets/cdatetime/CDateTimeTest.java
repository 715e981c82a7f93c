package com.jalrivio.ruskin.widgets.cdatetime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class CDateTimeTest {

    @Test
    void leavingTheFieldUntouchedKeepsUnitsThePatternDoesNotShow() {
        Shell shell = new Shell(Display.getDefault());
        try {
            CDateTime field = new CDateTime(shell, SWT.NONE);
            field.setPattern("HH:mm");
            // 3,630,000 ms is 1 h 0 min 30 s; the HH:mm pattern hides the 30 seconds.
            field.setSelection(3_630_000L);
            // Leaving the first child with no edit must not reparse the shown text and drop those
            // seconds.
            field.getChildren()[0].notifyListeners(SWT.FocusOut, new Event());
            assertEquals(3_630_000L, field.getSelection());
        } finally {
            shell.dispose();
        }
    }
}
