package com.jalrivio.ruskin.ui.instrument.table;

import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.table.provider.TableContentProvider;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;

import java.util.Arrays;

/**
 * Specialized table viewer for the channel table. This viewer is resposible of
 * representing channel objects in a table format.
 *
 */
public class ChannelTableViewer extends RBRTableViewer {

    /**
     * Creates the channel table viewer for the specified instrument.
     *
     * @param table
     *            the underlying table of this viewer.
     * @param instrument
     *            the instrument for which the content is build for
     * @wbp.parser.entryPoint
     * @category Constructor
     */
    public ChannelTableViewer(ChannelTable table, ClientL2Model instrument) {
        // The label provider needs this viewer so it can find each element's row.
        super(table);
        setLabelProvider(new ChannelLabelProvider(instrument.isGeneration4(), this));
        setContentProvider(new TableContentProvider());

        update(instrument);
    }

    public void update(ClientL2Model instrument) {
        Object input = getInput();
        // Skips the reset when the same channels are already shown, which avoids repacking and
        // losing the table state.
        if (input != null && input instanceof Object[] && Arrays.equals((Object[]) input, instrument.getChannels())) {
            return;
        }

        // Resets the input, then repacks the columns for the new content before refreshing.
        setInput(instrument.getChannels());
        getTable().pack();
        refresh();
    }
}
