/*
 * Marks the page as changed after spinner edits, but only once it has loaded and not while it is
 * applying settings.
 */
package com.jalrivio.ruskin.ui.pages.glissando;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

public class SpinnerModifiedListener implements ModifyListener {
    private final GlissandoConfigPage page;

    public SpinnerModifiedListener(GlissandoConfigPage page) {
        this.page = page;
    }

    @Override
    public void modifyText(ModifyEvent e) {
        if (!page.isApplying() && page.isLoaded()) {
            page.enableSave();
        }
    }
}
