/*
 * Navigator tree group node that holds one child node per winch and keeps them sorted by serial
 * number. Winch add, remove, change and state events arrive through the @Subscribe handlers, which
 * update the child map and then schedule a refresh. updateViewer performs the refresh on the UI
 * thread, and getChildren reads the map when the tree asks for children.
 */
package com.jalrivio.ruskin.ui.views.navigator.model;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.winch.WinchAddedEvent;
import com.jalrivio.ruskin.common.events.winch.WinchChangeEvent;
import com.jalrivio.ruskin.common.events.winch.WinchRemovedEvent;
import com.jalrivio.ruskin.common.events.winch.WinchStateChangedEvent;
import com.jalrivio.ruskin.data.winch.IWinch;
import com.jalrivio.ruskin.data.winch.Winch;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.ITreeNode;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.IWinchTreeNode;

import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class WinchGroupNode extends AbstractGroupNode
{
    private static String                      LABEL   = Messages.NavigatorTreeNodeType_WINCH_NODE;
    private static String                      TOOLTIP = Messages.NavigatorTreeNodeType_WINCH_NODE;

    /**
     * Keys are compared only by serial number, so two winch objects with the same serial share one
     * entry, and the children come out in serial order.
     */
    private final Map<IWinch, IWinchTreeNode> nodes   = new TreeMap<>((o1, o2) -> o1
            .getSerialNumber().compareTo(o2.getSerialNumber()));

    private final EventManager                 eventManager;

    public WinchGroupNode(StructuredViewer viewer)
    {
        super(LABEL, viewer);
        // The event manager is given this node, so its @Subscribe methods below receive the winch
        // events.
        this.eventManager = new EventManager(this);
    }

    /**
     * Add a node for a new winch
     * 
     * @param winch
     *            The winch
     */
    public ITreeNode addWinch(IWinch winch)
    {
        // An existing serial returns the node already stored, so repeated adds do not create
        // duplicates. New winches must be concrete Winch instances because of the cast.
        return this.nodes.computeIfAbsent(winch, w -> new WinchTreeNode(this, (Winch) w, this.getViewer()));
    }

    public ITreeNode findTreeNode(Object targetObject)
    {

        // The lookup goes through the serial comparator, so targetObject must be an IWinch. Any
        // winch with a matching serial finds the node.
        return this.nodes.get(targetObject);
    }

    @Override
    @SuppressWarnings("unchecked") // eclipse interface
    public <T> T getAdapter(Class<T> adapter)
    {
        return (T) Platform.getAdapterManager().getAdapter(this, adapter);
    }

    @Override
    public ITreeNode[] getChildren()
    {
        // Returns a fresh array in serial order on each call, so later map changes do not alter an
        // array the caller already holds.
        return this.nodes.values().toArray(new ITreeNode[0]);
    }

    @Override
    public Image getColumnImage(int index)
    {
        // Only the first column shows the gears icon; other columns get null.
        if (index == 0)
        {
            return Activator.getDefault()
                    .getImageRegistry()
                    .get("icons/navigator/gears.png");
        }
        return null;
    }

    @Override
    public String getToolTip(int index)
    {
        // The same tooltip is returned for every column index.
        return TOOLTIP;
    }

    @Subscribe
    public void handleWinchChangeEvent(WinchChangeEvent event)
    {
        IWinch inst = (IWinch) event.getSource();
        // Events for winches not in the map are ignored, and no refresh is scheduled for them.
        if (this.nodes.containsKey(inst))
        {
            this.updateViewer();
        }
    }

    @Subscribe
    public void handleWinchDetectedEvent(WinchAddedEvent event)
    {
        IWinch inst = (IWinch) event.getSource();
        if (!this.nodes.containsKey(inst))
        {
            // The viewer is refreshed even when the winch was already present.
            this.addWinch(inst);
        }
        this.updateViewer();
    }

    @Subscribe
    public void handleWinchDisconnectedEvent(WinchRemovedEvent event)
    {
        IWinch inst = (IWinch) event.getSource();
        if (this.nodes.containsKey(inst))
        {
            // The refresh runs whether or not the winch was known, so the tree is redrawn either
            // way.
            this.removeWinch(inst);
        }
        this.updateViewer();
    }

    @Subscribe
    public void handleWinchStateEvent(WinchStateChangedEvent event)
    {
        IWinch inst = (IWinch) event.getSource();
        if (this.nodes.containsKey(inst))
        {
            this.updateViewer();
        }
    }

    public void removeWinch(IWinch winch)
    {
        this.nodes.remove(winch);
    }

    /**
     * Refreshes and expands the tree viewer on the UI thread.
     */
    protected void updateViewer()
    {
        // The work is posted through asyncExec, so handlers can call this from any thread.
        Display.getDefault().asyncExec(() ->
        {
            // The cast requires that the viewer passed to the constructor is a TreeViewer; the
            // null and disposed checks skip the refresh once the tree is gone.
            TreeViewer viewer = (TreeViewer) this.getViewer();
            if (viewer != null && viewer.getTree() != null && !viewer.getTree().isDisposed())
            {
                // Redraw is turned off around refresh and expandAll, so the tree repaints once
                // instead of after each step.
                viewer.getControl().setRedraw(false);
                viewer.refresh(true);
                viewer.expandAll();
                viewer.getControl().setRedraw(true);
            }
        });
    }
}
