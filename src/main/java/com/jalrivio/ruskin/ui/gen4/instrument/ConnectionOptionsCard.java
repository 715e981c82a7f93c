/*
 * Builds a card, driven by one Gen4ClientModel, that always shows instrument summary details. It
 * adds serial connection controls when the instrument has serial, and output-format controls for
 * factory users when streaming is allowed. The constructor builds the children once; update()
 * refreshes the children that exist. When serial or USB streaming is allowed, update() also sets
 * the card tooltip to the model's example output. Because children are created conditionally,
 * later uses wrap them in Optional.
 */
package com.jalrivio.ruskin.ui.gen4.instrument;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.ui.gen4.outputformat.Gen4OutputFormatComposite;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.widgets.custom.card.Card;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.swt.widgets.Composite;

public class ConnectionOptionsCard extends Card {

    private InstrumentSummaryDetails instrumentSummaryDetails;
    private Gen4OutputFormatComposite outputFormatComposite;
    private ConnectionOptionsComposite connectionComposite;
    private final Gen4ClientModel instrument;

    public ConnectionOptionsCard(Composite parent, Gen4ClientModel instrument) {
        super(Objects.requireNonNull(parent, "Parent Composite cannot be null"));

        this.instrument = Objects.requireNonNull(instrument, "Instrument cannot be null");

        // create must run before update, since update refreshes only the child composites that
        // create has assigned.
        create(this);
        update();
    }

    @Override
    public void dispose() {
        // Shuts down the summary's power-polling scheduler so no further polls are started for
        // this card.
        Optional.ofNullable(instrumentSummaryDetails).ifPresent(InstrumentSummaryDetails::dispose);
    }

    @Override
    public void update() {
        Optional.ofNullable(outputFormatComposite).ifPresent(Gen4OutputFormatComposite::update);
        Optional.ofNullable(connectionComposite).ifPresent(ConnectionOptionsComposite::update);

        if (instrument.isStreamSerialAllowed() || instrument.isStreamUsbAllowed()) {
            // update tool tip
            String exampleOutput = instrument.getExampleOutput();
            // Skips setToolTipText when the text is unchanged; this is the last step of update, so
            // the early return skips nothing else.
            if (exampleOutput.equals(getToolTipText())) {
                return; // No point setting the tooltip if it's already equal to ours
            }
            this.setToolTipText(exampleOutput);
        }
    }

    private void create(Composite parent) {
        // The summary is always created and starts its own background polling at construction,
        // which is why dispose must reach it.
        instrumentSummaryDetails = new InstrumentSummaryDetails(parent, instrument);

        if (instrument.hasSerial()) {
            connectionComposite = new ConnectionOptionsComposite(parent, instrument);
        }

        // Output-format controls need both the factory role and serial or USB streaming
        // permission; the same streaming test in update decides whether the tooltip is set.
        if (RuntimeOptions.hasFactoryRole()) {
            if (instrument.isStreamSerialAllowed() || instrument.isStreamUsbAllowed()) {
                outputFormatComposite = new Gen4OutputFormatComposite(parent, instrument);
            }
        }
    }
}
