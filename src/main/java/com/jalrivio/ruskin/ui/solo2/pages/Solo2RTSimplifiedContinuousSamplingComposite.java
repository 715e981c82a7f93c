/*
 * Real-time form of the simplified continuous-sampling controls, with the main composite laid out
 * as three columns of unequal width and no margins. Each state update enables the sampling-period
 * button and the sampling control, and enables the sampling-rate button only when the instrument
 * reports fast sampling.
 */
package com.jalrivio.ruskin.ui.solo2.pages;

import com.jalrivio.ruskin.ui.instrument.interfaces.IResourcePage;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class Solo2RTSimplifiedContinuousSamplingComposite extends
        Solo2SimplifiedContinuousSamplingComposite {

    public Solo2RTSimplifiedContinuousSamplingComposite(Composite parent,
                                                        int style,
                                                        ClientL2Model instrument,
                                                        IResourcePage setupPage) {
        super(parent, style, instrument, setupPage);

        // 3 column grid layout
        GridLayout mainCompositeGL = new GridLayout();
        mainCompositeGL.numColumns = 3;
        mainCompositeGL.makeColumnsEqualWidth = false;
        mainCompositeGL.marginHeight = 0;
        mainCompositeGL.marginWidth = 0;
        getMainComposite().setLayout(mainCompositeGL);
    }

    /**
     * Returns early if the display, this composite or its parent is disposed. Each widget is then
     * checked on its own before it is enabled, so no disposed widget is touched.
     */
    @Override
    public void updateState() {
        // Skip if the display, this composite or its parent has been disposed
        if (Display.getDefault().isDisposed() || this.isDisposed
                || this.parent.isDisposed()) return;
        
        if (!this.samplingPeriodSelectionButton.isDisposed()) this.samplingPeriodSelectionButton
                .setEnabled(true);
        if (!this.samplingRateSelectionButton.isDisposed()) this.samplingRateSelectionButton
                .setEnabled(this.instrument.hasFastSampling());
        if (!this.samplingControl.isDisposed()) this.samplingControl.setEnabled(true);
    }
}
