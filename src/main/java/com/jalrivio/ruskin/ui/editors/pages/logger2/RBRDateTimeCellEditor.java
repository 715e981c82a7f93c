package com.jalrivio.ruskin.ui.editors.pages.logger2;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.ui.widgets.Time;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;

/**
 * Cell editor that shows a date drop-down and a time control side by side and exchanges the value
 * as a string in the given pattern.
 */
public class RBRDateTimeCellEditor extends CellEditor
{
    /**
     * The pattern used to format and parse the value.
     */
    private String pattern;

    private Composite composite;
    private DateTime date;
    private DateTime time;

    /**
     * Creates a new date/time cell editor using the given pattern.
     */
    RBRDateTimeCellEditor(Composite parent, String pattern)
    {
        super(parent);
        this.pattern = pattern;
    }

    /**
     * Creates a composite holding a date and a time control.
     *
     * @param parent the parent control
     * @return the new control
     */
    @Override
    protected Control createControl(Composite parent)
    {
        composite = new Composite(parent, SWT.NONE);

        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        GridLayout dateTimeCompGL = new GridLayout(2, false);  // 2 columns

        dateTimeCompGL.marginHeight = 0;
        dateTimeCompGL.marginWidth = 0;
        dateTimeCompGL.horizontalSpacing = 0;


        composite.setLayout(dateTimeCompGL);

        date = new DateTime(composite, SWT.BORDER | SWT.DATE | SWT.DROP_DOWN);
        date.setLayoutData(new GridData());

        date.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                // Enter in either control ends editing through the same path as losing focus,
                // which applies the value.
                if (e.character == '\r') focusLost();
            }
        });


        time = new DateTime(composite, SWT.BORDER | SWT.TIME);

        time.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                if (e.character == '\r') focusLost();
            }
        });

        return composite;
    }

    /**
     * Returns the selected date and time formatted with the pattern.
     *
     * @return the text string
     */
    @Override
    protected Object doGetValue()
    {
        // The date part comes from one control and the time part from the other, combined before
        // formatting.
        return TimeUtils.formatInstant(pattern, Time.getSwtDateTime(date, time));
    }

    @Override
    protected void doSetFocus()
    {
        time.setFocus();
    }

    /**
     * Accepts a text string in the pattern and sets the date and time controls.
     *
     * @param value a text string (type <code>Object</code>)
     */
    @Override
    protected void doSetValue(Object value)
    {
        // Only strings are accepted, and only after createControl has made the controls.
        Assert.isTrue(composite != null && (value instanceof String));
        long t = TimeUtils.parseInstantFromPattern(pattern, (String) value);
        // The same instant sets both controls, so the date and time shown stay in step.
        Time.setSwtDate(date, t);
        Time.setSwtTime(time, t);
    }

    /**
     * A new pattern affects later gets and sets only; the controls keep their current values.
     */
    public void setContentPattern(String pattern)
    {
        this.pattern = pattern;
    }
}
