/*
 * Base contract for navigator tree nodes: parent and child links, the viewer showing them, label,
 * column text, images, tool tips and disposal state.
 */
package com.jalrivio.ruskin.ui.views.navigator.model.interfaces;

import com.jalrivio.ruskin.ui.views.navigator.painter.DefaultChildPainter;
import com.jalrivio.ruskin.ui.views.navigator.painter.NodePainter;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;

public interface ITreeNode extends IAdaptable {
    String getText();

    void setParent(ITreeNode treeNode);

    ITreeNode getParent();

    /**
     * Empty by default, so a leaf node ignores any child passed to it.
     */
    default void addChild(ITreeNode child) {

    }

    ITreeNode[] getChildren();

    void setViewer(StructuredViewer treeViewer2);

    Object getOriginalObject();

    StructuredViewer getViewer();

    Image getImage();

    Image getColumnImage(int columnIndex);

    String getColumnText(int columnIndex);

    String getToolTip(int index);

    void dispose();

    boolean isDisposed();

    /**
     * Nodes share the single DefaultChildPainter instance unless they override this.
     */
    default NodePainter getPainter() {
        return DefaultChildPainter.INSTANCE;
    }

}
