package com.jalrivio.ruskin.data.actions;

import com.jalrivio.ruskin.data.dataset.IDataset;

/**
 * A service interface implemented by UI components referencing the selected dataset
 */
public interface ISelectableDataset {

    /**
     * Returns the dataset the implementing component currently references.
     */
    IDataset getDataset();
}
