/*
 * Shows an instrument's channels as a selectable table, with one row per channel, a battery icon
 * column, and channel and sensor name columns. Each row is backed by a single "channel<TAB>sensor"
 * string, which the viewer splits back into the two text columns. Checking rows updates the
 * instrument's selected channel group and then posts a deployment status event. While the
 * instrument is enabled, rows are greyed out, item clicks are blocked and toggle clicks are
 * ignored. Row i is assumed to match entry i of the instrument's channel list.
 */
package com.jalrivio.ruskin.ui.gen4.channel;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.deployment.DeploymentStatusChangedEvent;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.jface.builders.TableViewerBuilder;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.swt.ImageUtils;
import com.jalrivio.ruskin.ui.table.SelectionTable;
import com.jalrivio.ruskin.ui.table.listener.PaintChannelPowerIndicatorListener;
import com.jalrivio.ruskin.ui.widgets.RBRTable;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;

import java.util.Objects;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class ChannelSelectionTable extends SelectionTable
{
    /**
     * Joins each channel name to the sensor at the same index with a tab. For example, "Temp" and
     * "Thermistor" become "Temp\tThermistor".
     */
    private static String[] getTableMapping(final String[] channels, final String[] sensors)
    {
        assert channels.length == sensors.length;
        final String[] tableMapping = new String[channels.length];

        // The loop stops at the shorter array, so if the lengths differ and assertions are off,
        // entries past that point stay null.
        for (int i = 0; i < channels.length && i < sensors.length; i++)
        {
            tableMapping[i] = String.format("%s\t%s", channels[i], sensors[i]);
        }

        return tableMapping;
    }

    private static final Image BATTERY = ImageUtils.resize("icons/buttons/duracell.png", 11, 11, 14, 14);
    private static final String BATTERY_MESSAGE = "Indicates the power will be on for this channel to collect samples for a selected channel";

    private final Gen4ClientModel instrument;

    public ChannelSelectionTable(final Composite parent, final Gen4ClientModel instrument, final String[] channels, final String[] sensors)
    {
        super(parent, getTableMapping(channels, sensors));

        this.instrument = instrument;

        setTableColours();

        // A paint listener draws the battery indicator for this instrument onto each table item as
        // it is painted.
        getTable().addListener(SWT.PaintItem, new PaintChannelPowerIndicatorListener(instrument, BATTERY, 1));
    }

    @Override
    protected void addColumns()
    {
        // The image column width is scaled for the screen from the values 26 and 18.
        getTable().addImageColumn(BATTERY, BATTERY_MESSAGE, ScreenUtils.getWidgetScaling(26, 18));
        getTable().addColumn("Channel", 250);
        getTable().addColumn("Sensor", 150);
    }

    @Override
    protected RBRTableViewer createSelectionViewer(final RBRTable table, final Object[] input)
    {
        final RBRTableViewer viewer = new TableViewerBuilder()
        {
            @Override
            protected String getColumnText(final Object element, final int columnIndex)
            {
                // The limit of -1 keeps trailing empty strings, so "Temp\t" splits into ["Temp",
                // ""] and mapping[1] still exists for an empty sensor.
                final String[] mapping = ((String) element).split("\t", -1);
                String columnText = "";

                // Only columns 2 and 3 read the row string: 2 maps to mapping[0], the channel, and
                // 3 maps to mapping[1], the sensor. Any other column gets empty text.
                switch (columnIndex)
                {
                    case 2:
                    case 3:
                        columnText = mapping[columnIndex - 2];
                        break;
                }

                return columnText;
            }
        }.build(table);

        viewer.setInput(input);

        return viewer;
    }

    @Override
    protected SelectionAdapter getItemSelectionListener()
    {
        return new ChannelSelectionListener();
    }

    @Override
    protected SelectionListener getToggleSelectionListener()
    {
        return new ChannelToggleSelectionListener();
    }

    /**
     * Colours each row's text: grey for every row while the instrument is enabled, otherwise the
     * colour stored in the preferences for channel key i.
     */
    private void setTableColours()
    {
        final TableItem[] items = getTable().getItems();
        // The colour comes from the registry under the channel key rather than being built
        // directly from the RGB value.
        final ColorRegistry colorRegistry = new ColorRegistry();

        // The loop is bounded by both the row count and the number of channel keys, so rows beyond
        // the key count keep their default colour.
        for (int i = 0; i < items.length && i < RBRPreferences.getChannelKeys().length; i++)
        {
            final TableItem item = items[i];

            if (instrument.isEnabled())
            {
                item.setForeground(Colours.GRAY);
            }
            else
            {
                final RGB rgb = RBRPreferences.getColorForKey(i);
                colorRegistry.put(RBRPreferences.getChannelKeys()[i], rgb);
                final Color color = colorRegistry.get(RBRPreferences.getChannelKeys()[i]);
                item.setForeground(color);
            }
        }
    }

    private class ChannelSelectionListener extends ItemSelectionListener
    {

        @Override
        public void widgetSelected(final SelectionEvent event)
        {
            // An enabled instrument cannot have its channel selection changed, so the click is
            // undone before the base listener runs.
            if (instrument.isEnabled())
            {
                preventTableSelection(event);
                return;
            }

            super.widgetSelected(event);

            // The base selection handling still runs when there is no group, but there is nowhere
            // to store the channels, so the sync and the event are skipped.
            if (Objects.isNull(instrument.getSelectedChannelGroup()))
            {
                return;
            }

            final Table table = getTable();
            final TableItem[] items = table.getItems();

            // Rebuilds group membership from the check state of every row, adding checked channels
            // and removing unchecked ones. This depends on table row order matching the
            // instrument's channel list order.
            for (int i = 0; i < items.length; i++)
            {
                if (items[i].getChecked())
                {
                    instrument.getSelectedChannelGroup().addChannel((L2RuskinChannel) instrument.getChannelList().get(i));
                }
                else
                {
                    instrument.getSelectedChannelGroup().removeChannel((L2RuskinChannel) instrument.getChannelList().get(i));
                }
            }

            // Posted asynchronously once all rows are processed, carrying the instrument's serial
            // and current status.
            EventManager.async(new DeploymentStatusChangedEvent(this, instrument.getSerialID(), instrument.getStatus()));
        }

    }

    private class ChannelToggleSelectionListener extends ToggleSelectionListener
    {

        @Override
        public void widgetSelected(final SelectionEvent event)
        {
            // Toggling is silently ignored while the instrument is enabled, matching the blocked
            // item selection.
            if (instrument.isEnabled())
            {
                return;
            }

            super.widgetSelected(event);
        }
    }
}
