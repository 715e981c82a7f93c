/*
 * Draws MLM instrument rows in the navigator tree. With a single tree column, column 0 claims
 * space up to x = 240 and draws the node name, clipped to the room left before x = 160. It then
 * draws the serial from the PROPERTY_1 column at a fixed x of 170. Other column indices get zero
 * size and nothing drawn. With more than one column, measure and paint fall back to the
 * superclass.
 */
package com.jalrivio.ruskin.ui.views.navigator.painter;

import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.ITreeNode;
import com.jalrivio.ruskin.ui.views.navigator.view.NavigatorColumn;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;

/**
 * Inline-row painter for MLM instrument nodes.
 *
 * Single-column:
 *   - name text (col 0), clipped to end before x = 160
 *   - serial text (col 1) at x = 170
 *
 * Multi-column: delegates to the superclass painter.
 */
public class MlmInstrumentNodePainter extends DefaultChildPainter {

    public static final MlmInstrumentNodePainter INSTANCE = new MlmInstrumentNodePainter();

    private static final int NAME_RIGHT_PADDING = 10;
    protected MlmInstrumentNodePainter() {}

    @Override
    public void measure(Event event, ITreeNode node) {
        if (isMultiColumn(event)) { super.measure(event, node); return; }
        if (event.index != 0) { event.width = 0; event.height = 0; return; }
        // Width is what remains up to x = 240 from the cell's start; for example, a cell starting
        // at x = 40 claims 200 pixels.
        event.width = 240 - event.x;
        // Row height is that of one line of text in the GC's current font.
        event.height = event.gc.textExtent("Wg").y;
    }

    @Override
    public void paint(Event event, ITreeNode node) {
        if (isMultiColumn(event)) { super.paint(event, node); return; }
        if (event.index != 0) { return; }
        paintInlineRow(event, node);
    }

    private static boolean isMultiColumn(Event event) {
        return ((Tree) event.widget).getColumnCount() > 1;
    }

    private void paintInlineRow(Event event, ITreeNode node) {
        GC gc = event.gc;
        int rowH = event.height;
        int x = event.x;

        // Room for the name ends at x = 160, 10 pixels short of the serial; a cell starting at x =
        // 200 gets 0 rather than a negative width.
        int nameAvail = Math.max(0, 160 - x);
        String name = clipText(gc, textOrEmpty(node.getColumnText(NavigatorColumn.NODE.getIndex())), nameAvail);
        Point np = gc.textExtent(name);
        // Text is centred vertically; Math.max stops it from starting above the row when the text
        // is taller than the row.
        gc.drawText(name, x, event.y + Math.max(0, (rowH - np.y) / 2), true);

        String serial = textOrEmpty(node.getColumnText(NavigatorColumn.PROPERTY_1.getIndex()));
        // The serial is drawn only when the node has one.
        if (!serial.isEmpty()) {
            Point sp = gc.textExtent(serial);
            gc.drawText(serial, 170, event.y + Math.max(0, (rowH - sp.y) / 2), true);
        }
    }
}
