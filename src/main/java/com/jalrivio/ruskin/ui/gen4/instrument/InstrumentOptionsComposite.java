/*
 * Lays out a two-column composite for one Gen4ClientModel that holds connection options and, for
 * factory users, output-format controls; getControl exposes that composite to the caller. Unlike
 * ConnectionOptionsCard, the output-format controls here need only the factory role, not streaming
 * permission. The constructor itself calls no update.
 */
package com.jalrivio.ruskin.ui.gen4.instrument;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.ui.gen4.outputformat.Gen4OutputFormatComposite;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class InstrumentOptionsComposite {

    private Composite control;
    private Gen4OutputFormatComposite outputFormatComposite;
    private ConnectionOptionsComposite connectionComposite;
    private final Gen4ClientModel instrument;

    public InstrumentOptionsComposite(Composite parent, Gen4ClientModel instrument) {
        this.instrument = Objects.requireNonNull(instrument, "Instrument cannot be null");

        create(Objects.requireNonNull(parent, "Parent cannot be null"));
    }

    public Control getControl() {
        return control;
    }

    public void update() {
        Optional.ofNullable(outputFormatComposite).ifPresent(Gen4OutputFormatComposite::update);
        // connectionComposite is always created in create, so it needs no null guard, unlike
        // outputFormatComposite.
        connectionComposite.update();
    }

    private void create(Composite parent) {
        // Both children are parented to this composite, so callers lay out and dispose them
        // through getControl.
        control = RBRComposite.getColumned(parent, 2);
        connectionComposite = new ConnectionOptionsComposite(control, instrument);

        if (RuntimeOptions.hasFactoryRole()) {
            outputFormatComposite = new Gen4OutputFormatComposite(control, instrument);
        }
    }
}
