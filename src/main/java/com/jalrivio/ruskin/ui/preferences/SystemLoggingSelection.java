/*
 * When a radio selection fires, stores the editor's current value under its present preference
 * key. It then rebinds the editor to the given key and loads that key's value, so one editor can
 * switch between keys. A null editor is ignored, and when the current key is blank nothing is
 * stored before switching.
 */
package com.jalrivio.ruskin.ui.preferences;

import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class SystemLoggingSelection extends SelectionAdapter
{
    private final RadioGroupFieldEditor systemLoggingLevelEditor;
    private final String           systemLoggingKey;

    public SystemLoggingSelection(RadioGroupFieldEditor systemLoggingLevelEditor, String systemLoggingKey)
    {
        super();
        this.systemLoggingLevelEditor = systemLoggingLevelEditor;
        this.systemLoggingKey = systemLoggingKey;
    }

    @Override
    public void widgetSelected(SelectionEvent event)
    {
        if (systemLoggingLevelEditor == null)
            return;
        if (!systemLoggingLevelEditor.getPreferenceName().isBlank())
            systemLoggingLevelEditor.store();
        systemLoggingLevelEditor.setPreferenceName(systemLoggingKey);
        systemLoggingLevelEditor.load();

    }
}
