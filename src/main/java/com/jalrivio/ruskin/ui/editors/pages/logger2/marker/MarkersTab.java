/*
 * Builds the "Markers" tab as a three-level tree: severity rows, then one row per marker code with
 * its count, then the markers themselves. Counts and lists come from the dataset file's marker
 * DAO. A code with fewer than MAX_MARKERS markers is loaded in full when the tab is built. A
 * larger one gets a single MarkerPlaceholder row that MarkerSelectionListener fills page by page
 * on click. The tab and the listener query through the same DAO instance.
 */
package com.jalrivio.ruskin.ui.editors.pages.logger2.marker;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.database.IMarkerDao;
import com.jalrivio.ruskin.data.model.marker.Marker;
import com.jalrivio.ruskin.data.model.marker.MarkerGroup;
import com.jalrivio.ruskin.data.model.marker.MarkerSeverity;
import com.jalrivio.ruskin.ui.markers.MarkerImages;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;
import com.jalrivio.ruskin.ui.widgets.TreeFactory;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class MarkersTab {

    private static final String PADDING = "   ";
    private static final int PAGE_SIZE = 250;
    /**
     * Codes with fewer markers than this are listed in full; codes at or above it get a paging
     * placeholder.
     */
    private static final Integer MAX_MARKERS = 100;

    private TabFolder folder;
    private int style;
    private IMarkerDao markerDao;
    private ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources());
    private final RSKDataset dataset;

    public MarkersTab(RSKDataset dataset, TabFolder folder) {
        this.dataset = dataset;
        this.folder = folder;
        markerDao = dataset.getRskFile().getDaoManager().getMarkerDao();
    }

    /**
     * Builds the tree inside a new composite first and only then adds that composite to the folder
     * as the tab's control.
     */
    public void fillTab() {
        Composite markerComposite = RBRComposite.get(folder);
        createTree(markerComposite);
        RBRTabItem.get(folder, "Markers", markerComposite);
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
     * A severity row is added only when it has at least one marker. Each code row reads "title |
     * description (count)" followed by padding, so 42 markers give "... (42)   ".
     */
    private void addSeverity(Tree tree, MarkerSeverity severity) {
        int severityCount = markerDao.getMarkerCount(dataset.getId(), severity, MarkerGroup.toSet());
        if (severityCount < 1) {
            return;
        }
        TreeItem severityItem = getSeverityItem(tree, severity, severityCount);
        List<Map.Entry<Marker, Integer>> typesWithCount = markerDao.getMarkerCodesWithCount(dataset.getId(), severity,
                (EnumSet) MarkerGroup.toSet());
        for (Map.Entry<Marker, Integer> entry : typesWithCount) {
            if (entry.getValue() == null || entry.getValue() == 0) {
                continue;
            }
            Marker marker = entry.getKey();

            TreeItem codeItem = new TreeItem(severityItem, 0);
            codeItem.setText(String.format("%s | %s%s%s", marker.getTitle(), marker.getDescription(),
                    formatCount(entry.getValue()), PADDING));
            // The code row stores a bare Integer code, so MarkerSelectionListener neither selects
            // nor pages on it; only marker rows and placeholder rows react to clicks.
            codeItem.setData(marker.getCode());

            // large marker groups are loaded page by page on demand
            if (entry.getValue() < MAX_MARKERS) {
                markerDao.selectMarkersByCode(dataset.getId(), marker.getCode(), severity, MarkerGroup.toSet()).stream()
                        .forEach(m -> addMarkerToCodeItem(codeItem, m));
            } else {
                TreeItem placeHolder = new TreeItem(codeItem, 0);
                placeHolder.setData(new MarkerPlaceholder(codeItem, severity, marker.getCode(), entry.getValue()));
                placeHolder.setText(String.format("Click to view the first %d of %d markers", PAGE_SIZE,
                        entry.getValue()));
            }

            // A code with exactly one marker is shown already expanded.
            if (entry.getValue() == 1) {
                codeItem.setExpanded(true);
            }

        }
        // The size counts every returned code, including zero-count ones skipped above, so a
        // severity with five or fewer codes in that list opens expanded.
        if (typesWithCount.size() <= 5) {
            severityItem.setExpanded(true);
        }
    }

    private void createTree(Composite parent) {
        Tree tree = TreeFactory.getTree(parent);
        // Severities are added in enum declaration order, which sets the order of the top-level
        // rows.
        for (MarkerSeverity severity : MarkerSeverity.values()) {
            addSeverity(tree, severity);
        }
        tree.addSelectionListener(new MarkerSelectionListener(dataset, markerDao));
        tree.setRedraw(true);
        tree.pack(true);
    }

    /**
     * Wraps the count in brackets with a leading space, so 7 becomes " (7)".
     */
    private String formatCount(int count) {
        return String.format(" (%s)", Integer.toString(count));
    }

    private TreeItem getSeverityItem(Tree tree, MarkerSeverity severity, int severityCount) {
        TreeItem item = new TreeItem(tree, 0);
        item.setText(new String[] { String.format("%s %s%s", severity.toString(),
                formatCount(severityCount), PADDING) });
        // The image comes from the tab's resource manager and is passed as a one-element array, so
        // it goes in the first column.
        item.setImage(Collections.singleton(MarkerImages.getImage(resourceManager, severity)).toArray(new Image[0]));
        item.setData(severity);
        return item;
    }
}
