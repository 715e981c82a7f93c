/*
 * Draws instrument rows. With more than one tree column it uses the default per-column painting.
 * Otherwise it draws the whole row in column 0 at fixed x positions from InstrumentRowLayout: the
 * state image, the clipped name, the serial and up to four action icons, then a coloured status
 * dot and a download progress bar on top. Measuring and painting read the same column images, so
 * both must agree on which columns hold icons.
 */
package com.jalrivio.ruskin.ui.views.navigator.painter;

import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.views.navigator.model.InstrumentTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.ITreeNode;
import com.jalrivio.ruskin.ui.views.navigator.view.NavigatorColumn;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;

public class InstrumentNodePainter extends DefaultChildPainter {

	public static final InstrumentNodePainter INSTANCE = new InstrumentNodePainter();

	private static final int NAME_RIGHT_PADDING = 10;
	private static final int STATUS_INDICATOR_OFFSET = 5;
	private static final int PROGRESS_BAR_HEIGHT = 6;
	private static final int STATUS_DOT_DIAMETER = 10;
	/**
	 * This offset is negative, so the status dot sits in the 10 pixels left of the cell's start
	 * instead of over the state image.
	 */
	private static final int STATUS_DOT_X_OFFSET = -10;

	/**
	 * Parallel to ACTION_ICON_COLUMNS: entry i is the x at which column i's image is drawn, so
	 * both arrays must keep the same length and order.
	 */
	private static final int[] ACTION_ICON_X_POSITIONS = {
		InstrumentRowLayout.STREAMING_ICON_X,
		InstrumentRowLayout.AUTO_STOP_ICON_X,
		InstrumentRowLayout.AUTO_DOWNLOAD_ICON_X,
		InstrumentRowLayout.AUTO_DEPLOY_ICON_X
	};

	private static final int[] ACTION_ICON_COLUMNS = {
		NavigatorColumn.PROPERTY_2.getIndex(),
		NavigatorColumn.PROPERTY_3.getIndex(),
		NavigatorColumn.PROPERTY_4.getIndex(),
		NavigatorColumn.PROPERTY_5.getIndex()
	};

	protected InstrumentNodePainter() {
		// Singleton
	}

	@Override
	public void measure(Event event, ITreeNode node) {

		if (isMultiColumn(event)) {
			super.measure(event, node);
			return;
		}

		if (event.index != 0) {
			event.width = 0;
			event.height = 0;
			return;
		}

		// A cell at x 20 measures 320 - 20 = 300 wide, so every row ends at the same right edge
		// whatever its indent.
		event.width = InstrumentRowLayout.ROW_RIGHT_EDGE - event.x;
		event.height = measureRowHeight(event, node);
	}

	@Override
	public void paint(Event event, ITreeNode node) {

		if (isMultiColumn(event)) {
			super.paint(event, node);
			return;
		}

		if (event.index != 0) {
			return;
		}

		paintInlineRow(event, node);
	}

	private static boolean isMultiColumn(Event event) {

		Tree tree = (Tree) event.widget;
		if (tree.getColumnCount() > 1) {
			return true;
		}

		return false;
	}

	private int measureRowHeight(Event event, ITreeNode node) {

		GC gc = event.gc;
		// The height starts as one text line and grows to the tallest of the state image and the
		// action icons, so no icon is cut off vertically.
		int height = gc.textExtent("Wg").y; //$NON-NLS-1$

		Image stateImage = node.getColumnImage(NavigatorColumn.NODE.getIndex());
		if (stateImage != null) {
			height = Math.max(height, stateImage.getBounds().height);
		}

		for (int columnIndex : ACTION_ICON_COLUMNS) {
			Image icon = node.getColumnImage(columnIndex);
			if (icon != null) {
				height = Math.max(height, icon.getBounds().height);
			}
		}

		return height;
	}

	private void paintInlineRow(Event event, ITreeNode node) {

		GC gc = event.gc;
		int rowHeight = event.height;
		// For a cell at x 20 with a 16-wide state image, drawing starts at 25 and the name at 25 +
		// 16 + 5 = 46, which leaves 170 - 46 - 10 = 114 pixels before the serial.
		int x = event.x + STATUS_INDICATOR_OFFSET;

		Image stateImage = node.getColumnImage(NavigatorColumn.NODE.getIndex());
		if (stateImage != null) {
			Rectangle bounds = stateImage.getBounds();
			int imageY = event.y + Math.max(0, (rowHeight - bounds.height) / 2);
			gc.drawImage(stateImage, x, imageY);

			x += bounds.width + IMAGE_TEXT_GAP;
		}

		String name = textOrEmpty(node.getColumnText(NavigatorColumn.NODE.getIndex()));
		int nameMaxWidth = Math.max(0, InstrumentRowLayout.SERIAL_X - x - NAME_RIGHT_PADDING);
		String displayName = clipText(gc, name, nameMaxWidth);
		Point nameSize = gc.textExtent(displayName);
		int nameY = event.y + Math.max(0, (rowHeight - nameSize.y) / 2);
		gc.drawText(displayName, x, nameY, true);

		String serial = textOrEmpty(node.getColumnText(NavigatorColumn.PROPERTY_1.getIndex()));
		if (!serial.isEmpty()) {
			Point serialSize = gc.textExtent(serial);
			int serialY = event.y + Math.max(0, (rowHeight - serialSize.y) / 2);
			gc.drawText(serial, InstrumentRowLayout.SERIAL_X, serialY, true);
		}

		for (int i = 0; i < ACTION_ICON_COLUMNS.length; i++) {
			Image icon = node.getColumnImage(ACTION_ICON_COLUMNS[i]);
			if (icon != null) {
				Rectangle bounds = icon.getBounds();
				int iconY = event.y + Math.max(0, (rowHeight - bounds.height) / 2);
				gc.drawImage(icon, ACTION_ICON_X_POSITIONS[i], iconY);
			}
		}

		paintStatusIndicator(event, node);
		paintDownloadProgress(event, node);
	}

	private void paintStatusIndicator(Event event, ITreeNode node) {

		if (!(node instanceof InstrumentTreeNode)) {
			return;
		}

		IInstrument instrument = ((InstrumentTreeNode) node).getInstrument();
		// The dot needs an instrument that has finished initialising, has a state machine and has
		// a known state; if any of these is missing, the dot is skipped.
		if (instrument == null || instrument.isInitialising() || !instrument.hasStateMachine()) {
			return;
		}

		InstrumentState state = ((InstrumentTreeNode) node).getState();
		if (state == null) {
			return;
		}

		GC gc = event.gc;
		// The colour holds an operating-system resource, so it is created on each paint and
		// disposed in the finally block.
		Color fillColor = new Color(gc.getDevice(), state.getColorIndicator());
		int dotX = event.x + STATUS_DOT_X_OFFSET;
		int dotY = event.y + Math.max(0, (event.height - STATUS_DOT_DIAMETER) / 2);
		// The saved colours are restored in the finally block, so later drawing on the same GC is
		// unaffected even if a draw call throws.
		Color originalBackground = gc.getBackground();
		Color originalForeground = gc.getForeground();
		try {
			gc.setBackground(fillColor);
			gc.setForeground(Colours.DARK_GRAY);
			gc.fillArc(dotX, dotY, STATUS_DOT_DIAMETER, STATUS_DOT_DIAMETER, 0, 360);
			// The outline uses diameter - 1 because an SWT outline covers width + 1 pixels, which
			// keeps it on the same 10-pixel square as the fill.
			gc.drawArc(dotX, dotY, STATUS_DOT_DIAMETER - 1, STATUS_DOT_DIAMETER - 1, 0, 360);
		} finally {
			gc.setBackground(originalBackground);
			gc.setForeground(originalForeground);
			fillColor.dispose();
		}
	}

	private void paintDownloadProgress(Event event, ITreeNode node) {

		if (!(node instanceof InstrumentTreeNode)) {
			return;
		}

		IInstrument instrument = ((InstrumentTreeNode) node).getInstrument();
		if (instrument == null || instrument.isInitialising()) {
			return;
		}

		// Only a value strictly between 0 and 100 draws a bar; 0, 100 and anything outside that
		// range draw nothing.
		int progress = (int) instrument.getCachedDownloadProgress();
		if (progress <= 0 || progress >= 100) {
			return;
		}

		int barWidth = Math.max(0, InstrumentRowLayout.ROW_RIGHT_EDGE - event.x);
		if (barWidth <= 0) {
			return;
		}

		// Progress 45 in a cell at x 20 gives a 300-wide bar with (45 / 100.0) * 300 = 135 pixels
		// filled, placed in the bottom 6 pixels of the row.
		int filledWidth = (int) ((progress / 100.0) * barWidth);
		int barY = event.y + event.height - PROGRESS_BAR_HEIGHT;
		GC gc = event.gc;
		Color originalBackground = gc.getBackground();
		Color originalForeground = gc.getForeground();
		try {
			gc.setBackground(Colours.GREEN);
			gc.fillRectangle(event.x, barY, filledWidth, PROGRESS_BAR_HEIGHT);
			gc.setForeground(Colours.GRAY);
			gc.drawRectangle(event.x, barY, barWidth, PROGRESS_BAR_HEIGHT);
		} finally {
			gc.setBackground(originalBackground);
			gc.setForeground(originalForeground);
		}
	}
}
