/*
 * Supplies each dataset table cell's icon and text from a DatasetTableItem. Column 1 gets a status
 * icon and the deployment label, column 2 gets the sample count in thousands, and every other
 * column gets no image and empty text. The four status icons are looked up once, when the class
 * loads, from the image plugin's shared registry.
 */
package com.jalrivio.ruskin.ui.gen4.dataset.table;

import com.jalrivio.ruskin.data.model.util.StringUtils;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.ui.gen4.dataset.manager.DatasetTableItem;
import com.jalrivio.ruskin.ui.table.provider.BaseLabelProvider;

import org.eclipse.swt.graphics.Image;

public class DatasetLabelProvider extends BaseLabelProvider
{
    /**
     * These images are static and shared by every instance of the provider.
     */
    private static final Image COMPLETED_ICON = Activator.getDefault().getImageRegistry().get("icons/status/completed_24.png");
    private static final Image IN_PROGRESS_ICON = Activator.getDefault().getImageRegistry().get("icons/status/in_progress_24.png");
    private static final Image PENDING_ICON = Activator.getDefault().getImageRegistry().get("icons/status/pending_24.png");
    private static final Image WARNING_ICON = Activator.getDefault().getImageRegistry().get("icons/status/warning_24.png");

    
    /**
     * The element is cast without a check, so the viewer's input must hold only DatasetTableItem
     * objects.
     */
    @Override
    public Image getColumnImage(final Object element, final int columnIndex)
    {
        final DatasetTableItem item = (DatasetTableItem) element;
        Image image = null;

        switch (columnIndex) {
            case 1:
                //Set status icon
                if (!item.hasDeploymentThumbprint()) {
                    image = WARNING_ICON;
                } else if (item.isStatusPending()) {
                    image = PENDING_ICON;
                } else if (item.isStatusOpen()) {
                    image = IN_PROGRESS_ICON;
                } else {
                    image = COMPLETED_ICON;
                }
                break;

            default:
                break;
        }
        return image;
    }

    @Override
    public String getColumnText(final Object element, final int columnIndex)
    {
        final DatasetTableItem item = (DatasetTableItem) element;
        // The empty default means column 0, or any other unhandled column, shows blank text rather
        // than null.
        String text = "";

        switch (columnIndex)
        {
            case 1:
                text = item.getDeploymentLabel();
                break;

            case 2:
                text = toSampleSize(item.getSampleCount());
                break;

            default:
                break;
        }
        
        return text;
    }

    /**
     * Converts a sample count to a size denominated in thousands.
     *
     * @param sampleCount Number of samples
     * @return Sample count in thousands represented as a string
     */
    private String toSampleSize(final long sampleCount)
    {
        return StringUtils.toThousandDenominatedSize(sampleCount);
    }
}
