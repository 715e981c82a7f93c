/*
 * Combines the tree-node and selectable-dataset contracts in one type, adding no members.
 */
package com.jalrivio.ruskin.ui.views.navigator.model.interfaces;

import com.jalrivio.ruskin.data.actions.ISelectableDataset;

public interface IDatasetTreeNode extends ITreeNode, ISelectableDataset {
}
