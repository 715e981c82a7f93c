package com.jalrivio.ruskin.ui.views.navigator.painter;

import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.ITreeNode;
import com.jalrivio.ruskin.ui.views.navigator.view.NavigatorColumn;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;

/**
 * "Local Instrument" root painter. In the single-column layout it also paints
 * the icons of these columns at fixed x positions:
 * <ul>
 *   <li>Col 3 ({@link NavigatorColumn#PROPERTY_3})</li>
 *   <li>Col 4 ({@link NavigatorColumn#PROPERTY_4})</li>
 *   <li>Col 5 ({@link NavigatorColumn#PROPERTY_5})</li>
 * </ul>
 * In the multi-column layout it delegates to the superclass painter.
 */
public class LocalInstrumentGroupPainter extends DefaultGroupPainter {

    public static final LocalInstrumentGroupPainter INSTANCE = new LocalInstrumentGroupPainter();

    /** X positions where the col 3/4/5 icons are drawn in the single-column layout. */
    private static final int[] STATUS_ICON_X_POSITIONS = {260, 280, 300};
    /**
     * Entry i pairs with STATUS_ICON_X_POSITIONS[i], so both arrays must stay the same length and
     * order.
     */
    private static final int[] STATUS_ICON_COLUMNS = {
            NavigatorColumn.PROPERTY_3.getIndex(),
            NavigatorColumn.PROPERTY_4.getIndex(),
            NavigatorColumn.PROPERTY_5.getIndex()};

    protected LocalInstrumentGroupPainter() {}

    @Override
    public void measure(Event event, ITreeNode node) {
        if (isMultiColumn(event)) { super.measure(event, node); return; }
        // In the single-column layout only column 0 is measured; any other index claims no space.
        if (event.index != 0) { event.width = 0; event.height = 0; return; }
        super.measure(event, node);
        // Reserve width up to x = 320 so the cell covers the last icon drawn at x = 300; e.g. at x
        // = 40 the width is at least 280.
        event.width = Math.max(event.width, 320 - event.x);

        // Ensure row height accommodates col 3/4/5 icon heights
        event.height = Math.max(event.height, measureIconsHeight(node));
    }

    @Override
    public void paint(Event event, ITreeNode node) {
        if (isMultiColumn(event)) { super.paint(event, node); return; }
        if (event.index != 0) { return; }

        super.paint(event, node);
        paintStatusIcons(event, node);
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private static boolean isMultiColumn(Event event) {
        // More than one tree column means the multi-column layout.
        return ((Tree) event.widget).getColumnCount() > 1;
    }

    /**
     * Returns 0 when the node has no col 3/4/5 images, leaving the superclass height unchanged.
     */
    private static int measureIconsHeight(ITreeNode node) {
        int h = 0;
        for (int col : STATUS_ICON_COLUMNS) {
            Image img = node.getColumnImage(col);
            if (img != null) h = Math.max(h, img.getBounds().height);
        }
        return h;
    }

    private static void paintStatusIcons(Event event, ITreeNode node) {
        GC gc = event.gc;
        int rowH = event.height;

        for (int i = 0; i < STATUS_ICON_COLUMNS.length; i++) {
            Image img = node.getColumnImage(STATUS_ICON_COLUMNS[i]);
            if (img == null) continue;
            Rectangle b = img.getBounds();
            // Centres the icon vertically; a taller icon is pinned to the row top instead of
            // getting a negative offset.
            int y = event.y + Math.max(0, (rowH - b.height) / 2);
            // Icons are drawn at absolute x positions, not relative to event.x, so they line up
            // across rows of any indent depth.
            gc.drawImage(img, STATUS_ICON_X_POSITIONS[i], y);
        }
    }
}
