package com.jalrivio.ruskin.ui.gen4.calibration;

import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.ui.gen4.table.Gen4ChannelTable;
import com.jalrivio.ruskin.ui.instrument.listeners.InstrumentUpdateListener;
import com.jalrivio.ruskin.ui.instrument.table.ChannelTable;
import com.jalrivio.ruskin.ui.instrument.table.ChannelTableViewer;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Channel list with single-row selection. Every selection change triggers the shared update
 * listener, which refreshes the whole calibration tab.
 */
public class ChannelTableComposite {

    /** The table viewer */
    private ChannelTableViewer viewer;

    private final ClientL2Model instrument;
    private final InstrumentUpdateListener listener;

    private class SelectionUpdateListener extends SelectionAdapter {
        @Override
        public void widgetSelected(final SelectionEvent e) {
            listener.update();
        }
    }

    /**
     * @param parent The SWT parent
     * @param instrument The instrument model
     * @param listener The listener to notify when user makes changes or the selected channel changes
     */
    public ChannelTableComposite(final Composite parent, final ClientL2Model instrument, final InstrumentUpdateListener listener) {
        this.instrument = instrument;
        this.listener = listener;
        create(parent);
        attachListeners();
        // SWT's programmatic select does not fire selection events. Selecting the first row here
        // therefore does not call the listener while the owning tab is still being constructed.
        selectFirstChannel();
    }

    /**
     * @return The selected channel in the table, or null if nothing is selected
     */
    public L2RuskinChannel getSelectedChannel() {
        final Table table = viewer.getTable();
        if (table.getSelectionIndex() < 0) {
            return null;
        }
        final TableItem selectedItem = table.getItem(table.getSelectionIndex());
        // The row data is used only for its index. The channel is then looked up again in the
        // model, so callers get the model's current object rather than the one cached in the row.
        return instrument.getChannel(((L2RuskinChannel) selectedItem.getData()).getIndex());
    }

    /**
     * Update the channel table using the instrument model
     */
    public void update() {
        viewer.update(instrument);
    }

    private void attachListeners() {
        viewer.getTable().addSelectionListener(new SelectionUpdateListener());
    }

    /**
     * Create the channel table
     */
    private void create(final Composite parent) {
        final ChannelTable table = new Gen4ChannelTable(parent);
        viewer = new ChannelTableViewer(table, instrument);
    }

    private void selectFirstChannel() {
        final Table table = viewer.getTable();
        // An empty table leaves nothing selected, so getSelectedChannel returns null.
        if (table.getItemCount() <= 0) {
            return;
        }
        table.select(0);
    }

}
