/*
 * Holds a navigator tree whose root node is built once, at construction, by
 * NavigatorTreeNode.createRootNode.
 */
package com.jalrivio.ruskin.ui.views.navigator.model.refactor;

import com.jalrivio.ruskin.ui.views.navigator.model.refactor.node.NavigatorTreeNode;

public class Model {
    private final NavigatorTreeNode root;

    public Model() {
        root = NavigatorTreeNode.createRootNode();
    }

    public NavigatorTreeNode getRoot() {
        return root;
    }
}
