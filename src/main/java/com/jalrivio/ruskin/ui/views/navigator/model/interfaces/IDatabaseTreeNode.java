package com.jalrivio.ruskin.ui.views.navigator.model.interfaces;

import com.jalrivio.ruskin.data.database.IDatabase;

/**
 * @brief An {@link ITreeNode} for databases instances.
 */
public interface IDatabaseTreeNode extends ITreeNode
{

    /**
     * Database shown by this node.
     */
    public abstract IDatabase getDatabase();

}
