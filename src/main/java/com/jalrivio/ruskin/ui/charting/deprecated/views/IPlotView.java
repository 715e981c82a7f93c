package com.jalrivio.ruskin.ui.charting.deprecated.views;

import com.jalrivio.ruskin.data.dataset.IDataset;

/**
 * Minimal view contract: provides a dataset and accepts a display name.
 */
public interface IPlotView {

    /**
     * used to get the DataSet
     *
     * @return dataset
     */
    IDataset getDataset();

    /**
     * used to set the name of the graph
     *
     * @param name - new name of graph
     */
    void setName(String name);

    /**
     * used to set the dataset plotted by the view
     *
     * @param dataset - the dataset to plot
     */
    void setDataset(IDataset dataset);

    /**
     * @return true if the view has nothing to show
     */
    boolean isEmpty();

    /**
     * shows the side data panel
     */
    void showDataView();

    /**
     * hides the side data panel
     */
    void hideDataView();

    /**
     * disposes the side data panel
     */
    void removeDataView();

}
