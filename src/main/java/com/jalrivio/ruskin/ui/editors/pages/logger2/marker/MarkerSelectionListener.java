/*
 * Reacts to clicks in the markers tree. A click on a marker row selects that marker in the
 * dataset's chart model. A click on a placeholder row loads the next page of markers for that
 * severity and code from the marker DAO, lists them as children of that row, and stores the new
 * start timestamp in the placeholder. The rows themselves are built by MarkersTab, which attaches
 * this listener.
 */
package com.jalrivio.ruskin.ui.editors.pages.logger2.marker;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.logger2.IStaticPlotView;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.database.IMarkerDao;
import com.jalrivio.ruskin.data.model.marker.Marker;
import com.jalrivio.ruskin.data.model.marker.MarkerGroup;
import com.jalrivio.ruskin.ui.charting.ui.ChartPart;

import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TreeItem;

public class MarkerSelectionListener extends SelectionAdapter {

    /**
     * Largest number of markers fetched per click; MarkersTab shows the same figure in its
     * placeholder labels.
     */
    private static final int PAGE_SIZE = 250;

    private final RSKDataset dataset;
    private final IMarkerDao markerDao;

    public MarkerSelectionListener(RSKDataset dataset, IMarkerDao markerDao) {
        this.dataset = dataset;
        this.markerDao = markerDao;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        // A click on empty tree space carries no item.
        if (event.item == null) {
            return;
        }
        Object data = event.item.getData();
        // Severity rows and code rows hold other data types and are ignored.
        if (data instanceof Marker) {
            Marker marker = (Marker) event.item.getData();
            setMarkerSelectedInModel(marker);

        } else if (data instanceof MarkerPlaceholder) {
            TreeItem codeItem = (TreeItem) event.item;
            MarkerPlaceholder placeHolder = (MarkerPlaceholder) codeItem.getData();
            selectMarkersForPlaceholder(placeHolder, codeItem);
        }
    }

    /**
     * Each click replaces the previous page. The placeholder row's children are disposed, then up
     * to PAGE_SIZE markers from the stored timestamp onward are fetched and filtered again by code
     * before being added.
     */
    private void selectMarkersForPlaceholder(MarkerPlaceholder placeHolder, TreeItem codeItem) {
        for (TreeItem item : codeItem.getItems()) {
            item.dispose();
        }
        List<Marker> markers = markerDao.selectMarkers(dataset.getId(), placeHolder.getTimestamp(),
                TimeUtils.MAXIMUM_RANGE, PAGE_SIZE, placeHolder.getSeverity(), MarkerGroup.toSet(),
                placeHolder.getCode());

        markers.stream().filter(m -> m.getCode() == placeHolder.getCode())
                .forEach(m -> addMarkerToCodeItem(codeItem, m));

        if (!markers.isEmpty()) {
            // next page starts just after the latest marker shown
            placeHolder.setTimestamp(markers.stream().max(Comparator.comparingLong(Marker::getTimestamp))
                    .get().getTimestamp() + 1);
        }
        // The "next" text is set first and is overwritten below when the page was empty. A short
        // but non-empty last page still offers "next", and the click after it finds nothing and
        // wraps back to the first page.
        codeItem.setExpanded(true);
        codeItem.setText(
                String.format("Click to view next %d of %d markers", PAGE_SIZE, placeHolder.getCount()));
        if (markers.isEmpty()) {
            placeHolder.setTimestamp(-1);
            codeItem.setExpanded(false);
            codeItem.setText(String.format("Click to view the first %d of %d markers", PAGE_SIZE,
                    placeHolder.getCount()));
        }
    }

    private void addMarkerToCodeItem(TreeItem codeItem, Marker marker) {
        if (marker == null) {
            return;
        }
        TreeItem markerItem = new TreeItem(codeItem, 0);
        markerItem.setData(marker);
        markerItem.setText(TimeUtils.formatInstant("yyyy-MM-dd HH:mm:ss.SSS",
                TimeUtils.epochToLogger(marker.getTimestamp(), dataset.getRskFile().getOffsetFromUTC()), true));
    }

    /**
     * Only a ChartPart view has a charting model. A marker with channel index -1 is selected
     * whatever the channels are; any other marker is selected only when its channel is active in
     * the chart.
     */
    private void setMarkerSelectedInModel(Marker marker) {
        IStaticPlotView plot = dataset.getPlotView();
        if (plot instanceof ChartPart) {
            DatasetChartingModel model = ((ChartPart) plot).getDatasetModel();
            if (marker.getChannelIndex() == -1 || model.isChannelActive(marker.getChannelIndex())) {
                model.setSelectedMarker(marker);
            }
        }
    }
}
