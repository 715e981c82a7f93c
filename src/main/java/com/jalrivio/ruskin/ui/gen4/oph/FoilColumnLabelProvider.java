/*
 * Supplies text and icons for one column of a foil table whose elements are FoilRow objects, with
 * the column index fixed at construction. Only the status column gets an icon. Status text and
 * icon come from OpHStatusRendering, the instrument column joins name and serial ID, and the
 * detail column shows the row's detail.
 */
package com.jalrivio.ruskin.ui.gen4.oph;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

class FoilColumnLabelProvider extends ColumnLabelProvider {

	protected static final int STATUS_COLUMN = 0;
	protected static final int INSTRUMENT_COLUMN = 1;
	protected static final int DETAIL_COLUMN = 2;

	private final int column;

	protected FoilColumnLabelProvider(int column) {
		this.column = column;
	}

	@Override
	public Image getImage(Object element) {
		switch (column) {
		case STATUS_COLUMN:
			FoilRow oph = (FoilRow) element;
			return OpHStatusRendering.iconFor(oph.getStatus());
		default:
			return null;
		}
	}

	@Override
	public String getText(Object element) {
		FoilRow row = (FoilRow) element;
		String text;
		switch (column) {
		case STATUS_COLUMN:
			text = OpHStatusRendering.labelFor(row.getStatus());
			break;
		case INSTRUMENT_COLUMN:
			text = String.format("%s %s", row.getInstrument().getInstrumentName(), row.getInstrument().getSerialID());
			break;
		case DETAIL_COLUMN:
			text = row.getDetail();
			break;
		default:
			// Any column index other than 0, 1 or 2 shows empty text.
			text = "";
		}
		return text;
	}
}
