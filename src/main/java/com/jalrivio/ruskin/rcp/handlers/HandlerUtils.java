package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.winch.Winch;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.views.navigator.model.DatasetTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.model.InstrumentTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.model.WinchTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.IGroupNode;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.IInstrumentTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.view.NavigatorView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWTException;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * Utilities intended to be used by handlers.
 *
 * This is used internally and can be refactored as needed; do not use in code outside the RCP
 * package.
 *
 */
public abstract class HandlerUtils {

    /**
     * Adapts each node to the target type. Whatever getAdapter returns, null included, is added,
     * so the result is the same size and order as the input.
     */
    private static <T> List<T> adaptItems(List<? extends IAdaptable> selections, Class<T> adapt) {
        List<T> results = new ArrayList<>();
        for (IAdaptable node : selections) {
            results.add(node.getAdapter(adapt));
        }
        return results;
    }

    /**
     * @return The list of datasets selected in the navigator.
     */
    public static List<IDataset> getDatasetsSelectedInNavigator() {
        return adaptItems(getItems(DatasetTreeNode.class), IDataset.class);
    }

    /**
     * @return The instrument group node.
     */
    public static IGroupNode getInstrumentGroupNode() {
        return getNavigatorView().getLocalInstrumentGroupNode();
    }

    /**
     * @return The list of instruments selected in the navigator.
     */
    public static List<IInstrument> getInstrumentsSelectedInNavigator() {
        return adaptItems(getIInstrumentTreeNodesSelectedInNavigator(), IInstrument.class);
    }

    /**
     * @return The list of instrument tree nodes selected in the navigator.
     */
    public static List<InstrumentTreeNode> getInstrumentTreeNodesSelectedInNavigator() {
        return getItems(InstrumentTreeNode.class);
    }

    /**
     * @return The list of instrument tree nodes selected in the navigator.
     */
    public static List<IInstrumentTreeNode> getIInstrumentTreeNodesSelectedInNavigator() {
        return getItems(IInstrumentTreeNode.class);
    }

    /**
     * Returns the navigator selection as the given node type, or an empty list if any selected
     * item is not of that type.
     */
    private static <T extends IAdaptable> List<T> getItems(Class<T> nodeClass) {
        List<T> results = new ArrayList<>();
        ISelectionService service = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                .getSelectionService();
        // The selection is read from the navigator view by its id, so it works even when another
        // part is active.
        ISelection selection = service.getSelection("com.jalrivio.ruskin.rcp.ui.views.navigator");
        // A missing or unstructured selection gives an empty list.
        if (selection instanceof IStructuredSelection) {
            IStructuredSelection structuredSelection = (IStructuredSelection) selection;
            Object[] selections = structuredSelection.toArray();
            for (Object o : selections) {
                if (!nodeClass.isInstance(o)) {
                    return results;
                }
            }
            for (Object o : selections) {
                if (nodeClass.isInstance(o)) {
                    results.add(nodeClass.cast(o));
                }
            }
            return results;
        }
        return results;
    }

    /**
     * Throws SWTException unless the navigator is the active part. Every helper that goes through
     * this method shares that precondition.
     */
    public static NavigatorView getNavigatorView() {
        IWorkbenchPart part = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                .getActivePart();
        if (part instanceof NavigatorView) {
            return (NavigatorView) part;
        }
        throw new SWTException("The active page was not the navigator");
    }

    /**
     * @return The list of WinchTreeNode roots selected in the navigator.
     */
    public static List<WinchTreeNode> getSelectedWinchTreeNodes() {
        return getItems(WinchTreeNode.class);
    }

    /**
     * @return The list of Winches selected in the navigator.
     */
    public static List<Winch> getWinchesSelectedInNavigator() {
        return adaptItems(getSelectedWinchTreeNodes(), Winch.class);
    }

    /**
     * @return The winch group node.
     */
    public static List<IGroupNode> getWinchGroupNode() {
        return getNavigatorView().getWinchGroupNode();
    }

    /**
     * @return True if the Winch Tree Group is Empty.
     */
    public static boolean isWinchGroupInNavigatorEmpty() {
        List<IGroupNode> childTreeNodes = getWinchGroupNode();
        if (childTreeNodes == null || childTreeNodes.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Refreshes the navigator tree after some sort of handler action.
     *
     * @param selectedItem The item you wish to be selected.
     * @param focus Passed on to the navigator view's refresh.
     */
    public static void refreshTree(Object selectedItem, boolean focus) {
        getNavigatorView().refreshTree(selectedItem, focus);
    }

    /**
     * Static utilities only; the class is never instantiated.
     */
    private HandlerUtils() {
        // Intentionally empty.
    }

}
