/*
 * Routes JFace owner-draw measure, paint and erase callbacks to the NodePainter that each
 * ITreeNode returns from getPainter(). Tooltips come from the node's column-0 tooltip. Elements
 * that are not ITreeNode are left undrawn. An exception from a painter is logged with the node and
 * its message and is not rethrown to the caller.
 */
package com.jalrivio.ruskin.ui.views.navigator.painter;

import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.ITreeNode;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.swt.widgets.Event;

public class OwnerDrawNavigatorLabelProvider extends OwnerDrawLabelProvider {

    private static final Logger LOG = Logger.getLogger(OwnerDrawNavigatorLabelProvider.class);

    @Override
    protected void measure(Event event, Object element) {
        // Non-node elements return without touching the event, so their width and height keep
        // whatever values they arrived with.
        if (!(element instanceof ITreeNode node)) return;
        try {
            node.getPainter().measure(event, node);
        } catch (Exception e) {
            LOG.error("measure() failed for " + node + ": " + e.getMessage(), e);
        }
    }

    @Override
    protected void paint(Event event, Object element) {
        if (!(element instanceof ITreeNode node)) return;
        try {
            node.getPainter().paint(event, node);
        } catch (Exception e) {
            LOG.error("paint() failed for " + node + ": " + e.getMessage(), e);
        }
    }

    @Override
    protected void erase(Event event, Object element) {
        if (!(element instanceof ITreeNode node)) return;
        try {
            node.getPainter().erase(event, node);
        } catch (Exception e) {
            LOG.error("erase() failed for " + node + ": " + e.getMessage(), e);
        }
    }

    @Override
    public String getToolTipText(Object element) {
        // Other elements fall back to the inherited JFace tooltip.
        if (element instanceof ITreeNode) {
            return ((ITreeNode) element).getToolTip(0);
        }
        return super.getToolTipText(element);
    }
}
