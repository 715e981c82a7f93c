/*
 * Shows the factory configuration editor that fits one front-end module inside a fixed-size
 * composite placed in the given parent. The constructor builds that empty composite once. Each
 * update call clears it, picks a voltage table or a serial configuration editor from the module's
 * type, hands the module to it and re-lays out both composites. The factory model is passed to
 * whichever editor is created.
 */
package com.jalrivio.ruskin.ui.pages.solo3.factory;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;
import com.jalrivio.ruskin.ui.pages.logger3.factory.SerialSLConfigurationTableEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ModuleConfigurationDisplay {

    private final Composite parent;
    /**
     * Container for the per-module editor widgets; the constructor creates it, so update can rely
     * on it being set.
     */
    private Composite mainComposite;
    private final L2FactoryModel factoryInstrument;
    private SerialSLConfigurationTableEditor serialSLConfigurationTableEditor;
    private VoltageTableDisplay voltageTableDisplay;

    public ModuleConfigurationDisplay(final Composite parent, final L2FactoryModel factoryInstrumet) {
        this.parent = parent;
        this.factoryInstrument = factoryInstrumet;
        buildControls();
    }

    private void buildControls() {
        // create a main grouping element
        this.mainComposite = new Composite(this.parent, SWT.NONE);
        final GridLayout mainGroupGL = new GridLayout(1, false);
        mainGroupGL.marginHeight = 0;
        mainGroupGL.marginWidth = 0;
        final GridData mainGroupGD = new GridData(SWT.FILL, SWT.FILL, true,
                true);
        mainGroupGD.minimumWidth = isWindows() ? 220 : 350;
        // The width hint equals the minimum, so the composite starts 220 pixels wide on Windows
        // and 350 elsewhere, and 550 high.
        mainGroupGD.widthHint = mainGroupGD.minimumWidth;
        mainGroupGD.minimumHeight = 550;
        mainGroupGD.heightHint = 550;
        this.mainComposite.setLayout(mainGroupGL);
        this.mainComposite.setLayoutData(mainGroupGD);
    }

    private boolean isWindows() {
        return RuntimeOptions.isWindows();
    }

    public void update(final AbstractFEModule module) {
        // remove whatever display the previous module left behind
        for (final Control control : this.mainComposite.getChildren()) {
            // Disposing the old widgets rather than hiding them keeps repeated updates from
            // stacking one editor below another in the single-column grid.
            control.dispose();
        }
        // some boards have multiple types, so each type is mapped to the
        // appropriate configuration display
        switch (module.getType()) {
        case SL2_VOLT:
        case SL3_VOLT:
            this.voltageTableDisplay = new VoltageTableDisplay(this.mainComposite, this.factoryInstrument);
            this.voltageTableDisplay.update(module);
            break;
        case SL3_SERIAL:
        case SL3_SERIAL_CH0:
        case SL3_SERIAL_CH1:
        case SL3_SERIAL_CH2:
        case SL3_SERIAL_CH3:
            this.serialSLConfigurationTableEditor = new SerialSLConfigurationTableEditor(this.mainComposite,
                    this.factoryInstrument);
            this.serialSLConfigurationTableEditor.update((module));
            break;
        default:
            // works when switching to an FE type that is not configurable
            this.voltageTableDisplay = null;
            this.serialSLConfigurationTableEditor = null;
            break;
        }
        // this refreshes the GUI
        this.mainComposite.layout(true);
        // The parent is laid out after the main composite so that it recomputes its size from the
        // new editor's controls.
        this.parent.layout(true);
    }

}
