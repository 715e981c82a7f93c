package com.jalrivio.ruskin.ui.table.provider;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Base of the table label providers: subclasses give the text of each column, and the columns show
 * no image unless a subclass supplies one.
 */
public abstract class BaseLabelProvider extends LabelProvider implements ITableLabelProvider {

    @Override
    public Image getColumnImage(Object element, int columnIndex) {
        // Null means no image for any column index. Subclasses override this to supply one.
        return null;
    }

    @Override
    public abstract String getColumnText(Object element, int columnIndex);
}
