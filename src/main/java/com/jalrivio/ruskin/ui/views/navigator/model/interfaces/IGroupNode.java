/*
 * Tree node whose children can be added, removed or cleared.
 */
package com.jalrivio.ruskin.ui.views.navigator.model.interfaces;

public interface IGroupNode extends ITreeNode {

    /**
     * Redeclared abstract, so every group implementer must replace ITreeNode's empty default.
     */
    void addChild(ITreeNode child);

    void removeChild(ITreeNode child);

    void removeAllChildren();
}
