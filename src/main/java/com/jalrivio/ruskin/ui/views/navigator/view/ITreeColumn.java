package com.jalrivio.ruskin.ui.views.navigator.view;

/**
 * @brief Classes implementing this interface can be used as columns in an
 *        {@link org.eclipse.swt.widgets.Tree}
 */
public interface ITreeColumn
{
    /**
     * @return Index of the column as it appears in the tree
     */
    public int getIndex();

    /**
     * @return Label of the column
     */
    public String getLabel();

    /**
     * @return Label of the column
     */
    public String toString();
}
