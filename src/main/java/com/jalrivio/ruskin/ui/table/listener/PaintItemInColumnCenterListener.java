/*
 * Handles SWT PaintItem events on a table by drawing one image centred in a fixed column. By
 * default every row gets the image; subclasses override paintItems to pick rows and call
 * drawCenteredImage for them. Events of any other type are ignored.
 */
package com.jalrivio.ruskin.ui.table.listener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class PaintItemInColumnCenterListener implements Listener {

	private final Image image;
	private final int columnIndex;


	public PaintItemInColumnCenterListener(Image image, int columnIndex) {
		this.image = image;
		this.columnIndex = columnIndex;
	}


	@Override
	public void handleEvent(Event event) {
		if (event.type != SWT.PaintItem) {
			return;
		}
		// The cast requires this listener to be registered on a Table.
		paintItems((Table) event.widget, event.gc);
	}


	protected void drawCenteredImage(TableItem item, GC gc) {
		gc.drawImage(image, getHorizontalCenter(item), getVerticalCenter(item));
	}

	protected void paintItems(Table table, GC gc) {
		for (int i = 0; i < table.getItemCount(); i++) {
			drawCenteredImage(table.getItem(i), gc);
		}
	}

	private int getHorizontalCenter(TableItem item) {
		Rectangle itemBounds = item.getBounds(columnIndex);
		// The cell width minus the image width is split evenly: a cell at x=10 with width 50 and a
		// 16-pixel image gives 10 + 34/2 = 27, and integer division rounds odd gaps down.
		return itemBounds.x + (itemBounds.width - image.getBounds().width) / 2;
	}

	private int getVerticalCenter(TableItem item) {
		Rectangle itemBounds = item.getBounds(columnIndex);
		return itemBounds.y + (itemBounds.height - image.getBounds().height) / 2;
	}

}
