/*
 * Callbacks for custom drawing of a navigator tree node, each given the SWT event and the node.
 */
package com.jalrivio.ruskin.ui.views.navigator.model.refactor;

import com.jalrivio.ruskin.ui.views.navigator.model.refactor.node.NavigatorTreeNode;

import org.eclipse.swt.widgets.Event;

public interface NavigatorTreeNodePainter
{
    void paint(Event event, NavigatorTreeNode node);
    void measure(Event event, NavigatorTreeNode element);
    void erase(Event event, NavigatorTreeNode node);
}
