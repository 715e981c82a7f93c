package com.jalrivio.ruskin.ui.instrument.table;

import com.jalrivio.ruskin.data.logger2.SensorUtils;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.ui.table.provider.BaseLabelProvider;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.TableItem;

/**
 * Provides the labels for each column in the channel table.
 */
public class ChannelLabelProvider extends BaseLabelProvider {

    private boolean isGen4Instrument = false;

    private final TableViewer viewer;

    /**
     * Creates this provider for the specified table viewer.
     *
     * @param isGen4Instrument true if the instrument is a gen 4 instrument
     * @param viewer the viewer for which the labels are to generated
     */
    ChannelLabelProvider(boolean isGen4Instrument, TableViewer viewer) {
        this.isGen4Instrument = isGen4Instrument;

        this.viewer = viewer;
    }

    @Override
    public String getColumnText(Object element, int columnIndex) {
        // Anything other than a channel gets blank text in every column.
        if (!(element instanceof L2RuskinChannel channel)) {
            return "";
        }

        String text;
        switch (columnIndex) {
        case 0:
            // The index is the 1-based table row, not a stored channel number; concealed channels
            // show it in brackets, such as "(3)".
            int row = getRow(element);
            text = channel.isStatusConcealed() ? String.format("(%d)", row) : Integer.toString(row);
            break;
        case 1:
            text = channel.getName();
            break;
        case 2:
            text = channel.getUnits();
            break;
        case 3:
            // The sensor model text depends on whether the instrument is generation 4.
            text = SensorUtils.getFormatModel(channel.getSensorModel(), isGen4Instrument);
            break;
        case 4:
            text = channel.getRangingText();
            break;
        default:
            text = "n/a";
            break;
        }
        return text;
    }

    /**
     * Gets the row for the specified element.
     *
     * @param element the element for which the row is to be found
     * @return the row of the element; -1 if not found
     */
    private int getRow(Object element) {
        TableItem[] items = viewer.getTable().getItems();

        for (int i = 0; i < items.length; i++) {
            // Matches by identity, so the element must be the same object placed in the table
            // item.
            if (items[i].getData() == element) {
                return i + 1;
            }
        }

        // A channel not yet in the table shows -1 as its index.
        return -1;
    }
}
