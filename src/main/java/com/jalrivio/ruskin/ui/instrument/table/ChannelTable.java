package com.jalrivio.ruskin.ui.instrument.table;

import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRTable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * The channel table that shows the channels of an instrument.
 * <p>
 * When any particular instrument opened, this widget shows the channel table.
 * </p>
 *
 */
public class ChannelTable extends RBRTable {

    /**
     * Constructor for ChannelTable.
     *
     * @param parent
     *            the parent of this widget
     */
    public ChannelTable(Composite parent) {
        // Rows are selected whole and the table scrolls both ways.
        super(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);

        // Setup and formatting come before columns are added, and checks are applied last, once
        // any items exist.
        setup();
        format();
        addColumns();
        // At construction the table normally has no items yet, so this loop may do nothing; every
        // item's data must be a channel or the cast fails.
        checkEnabledChannels();
    }

    @Override
    public void pack() {
        super.pack();

        //Adding a bit of extra width as things are a bit too tight without it.
        for (TableColumn column : getColumns()) {
            // Each column is sized to its content first and then widened by 10 pixels, so a 60
            // pixel fit becomes 70.
            column.pack();
            column.getParent().requestLayout();
            column.setWidth(column.getWidth() + 10);
        }
    }

    protected void addColumns() {
        // The order must match the column indexes in the label provider: index, parameter, units,
        // sensor, ranging.
        addColumn(Messages.InformationPage_INDEX_PROPERTY, 100);
        addColumn(Messages.InformationPage_PARAMTER_PROPERTY, 100);
        addColumn(Messages.InformationPage_UNITS_PROPERTY, 100);
        addColumn(Messages.InformationPage_SENSOR_PROPERTY, 100);
        addColumn(Messages.InformationPage_RANGING_PROPERTY, 100);
    }

    /**
     * Puts a check mark next to enabled channels
     */
    private void checkEnabledChannels() {
        for (TableItem item : getItems()) {
            L2RuskinChannel channel = (L2RuskinChannel) item.getData();
            item.setChecked(channel.isStatusEnabled());
        }
    }

    /**
     * This method is responsible for formatting the table's control.
     */
    private void format() {
        GridData gd = new GridData(GridData.FILL_BOTH);
        // Fixes the preferred height at 250 pixels while the table still fills the space it is
        // given.
        gd.heightHint = 250;
        setLayoutData(gd);
    }

    /**
     * Setups up some of the basic configuration of this uicomponent.
     */
    private void setup() {
        setFont(FontConstants.getDefaultUnicodeFont());
        setHeaderVisible(true);
        setLinesVisible(true);
    }
}
