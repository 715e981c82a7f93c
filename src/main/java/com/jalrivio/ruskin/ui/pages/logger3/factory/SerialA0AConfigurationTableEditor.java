/*
 * A thin subclass that passes its parent, model and module to the legacy Serial A0A editor and
 * builds exactly the controls that editor builds.
 */
package com.jalrivio.ruskin.ui.pages.logger3.factory;

import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;

import org.eclipse.swt.widgets.Composite;

/**
 * Builds and manages the Serial A0A configuration table page.
 * 
 */
public class SerialA0AConfigurationTableEditor
        extends SerialA0ALegacyConfigurationTableEditor {

    public SerialA0AConfigurationTableEditor(Composite parent,
            L2FactoryModel instrument, AbstractFEModule module) {
        super(parent, instrument, module);
    }

    /**
     * Only delegates, so the controls are identical to the superclass's.
     */
    @Override
    protected void buildControls() {
        super.buildControls();
    }
}
