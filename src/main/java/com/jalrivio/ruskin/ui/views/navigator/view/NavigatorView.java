/*
 * Shows the navigator tree of dataset, local-instrument and winch nodes in a JFace TreeViewer, and
 * keeps it in step with the rest of the application through events. createPartControl builds the
 * viewer and must run first, since it sets treeViewer and rootNode, which almost every other
 * method uses. A new selection is mapped to a domain object (instrument, dataset, winch or the
 * node itself) and sent as a NavigatorChangedEvent. The @Subscribe handlers set auto-deploy states
 * on instrument nodes, refresh the tree, or move the selection when another part changes the
 * spotlight. Work that touches widgets is posted with asyncExec, because preference callbacks and
 * events can arrive off the UI thread; the shared treeListener holds the one tooltip shell and
 * also paints group labels.
 */
package com.jalrivio.ruskin.ui.views.navigator.view;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.editor.FactoryPreferencesChangedEvent;
import com.jalrivio.ruskin.common.events.editor.NavigatorChangedEvent;
import com.jalrivio.ruskin.common.events.editor.SpotlightChangedEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentAutoDeployEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentAutoDeployFinishedEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentAutoDeploySettingsChangedEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentAutoDeployStartedEvent;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.winch.Winch;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.views.navigator.model.AbstractTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.model.DatasetGroupNode;
import com.jalrivio.ruskin.ui.views.navigator.model.InstrumentTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.model.InstrumentTreeNode.AutoDeployState;
import com.jalrivio.ruskin.ui.views.navigator.model.LocalInstrumentGroupNode;
import com.jalrivio.ruskin.ui.views.navigator.model.MLMGroupNode;
import com.jalrivio.ruskin.ui.views.navigator.model.NavigatorViewContentProvider;
import com.jalrivio.ruskin.ui.views.navigator.model.RootNode;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.ICCalTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.IDatasetTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.IGroupNode;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.IInstrumentTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.IRootNode;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.ITCalTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.ITreeNode;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.IWinchTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.painter.OwnerDrawNavigatorLabelProvider;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * The navigator view.
 */
public class NavigatorView extends ViewPart {

    private static final Logger LOG = Logger.getLogger(NavigatorView.class);

    /* view identifier */
    public static final String ID = "com.jalrivio.ruskin.rcp.ui.views.navigator";

    /**
     * Sends this view's NavigatorChangedEvent and SpotlightChangedEvent; dispose() disposes it
     * before setting the disposed flag.
     */
    private final EventManager eventManager = new EventManager(this);

    /**
     * Null until createPartControl runs, which is why the preference listener and
     * handleSpotlightChanged check it before use.
     */
    private TreeViewer treeViewer;

    /**
     * Created in createPartControl; getDatasetGroupNode, getLocalInstrumentGroupNode and
     * getWinchGroupNode dereference it, so they must not be called before then.
     */
    private IRootNode rootNode;

    /**
     * Set by dispose() and read by the preference listener, whose callbacks come outside the GUI
     * thread, so a late callback returns without touching the viewer.
     */
    private boolean disposed = false;

    /**
     * Lower bound in pixels for the node column: a client area 250 wide still gives a 320 column
     * (and a horizontal scrollbar), while 500 wide gives 500.
     */
    private static final int MIN_NODE_COLUMN_WIDTH = 320;

    /**
     * Sets the header columns and their sizes.
     * 
     * @param tree
     */
    private static void createColumns(final Tree tree) {
        // The tree has this single column, so the tooltip code's column loop only ever finds index
        // 0 or nothing.
        final TreeColumn nodeColumn = new TreeColumn(tree, SWT.LEFT);

        nodeColumn.setText(NavigatorColumn.NODE.getLabel());

        // At creation the client area may not be laid out yet, so the 320 minimum usually applies
        // until the first resize event.
        nodeColumn.setWidth(Math.max(MIN_NODE_COLUMN_WIDTH,
                tree.getClientArea().width));

        tree.setHeaderVisible(false);
        tree.setLinesVisible(false);

        // Each resize makes the column fill the new client width again, never dropping below the
        // minimum.
        final ControlAdapter resizeListener = new ControlAdapter() {
            @Override
            public void controlResized(final ControlEvent event) {
                nodeColumn.setWidth(Math.max(MIN_NODE_COLUMN_WIDTH,
                        tree.getClientArea().width));
            }
        };

        tree.addControlListener(resizeListener);

        // Unhooks the resize listener once the tree is disposed.
        tree.addDisposeListener(e -> tree.removeControlListener(resizeListener));
    }

    @Override
    public void createPartControl(final Composite parent) {
        parent.setLayout(new FillLayout(SWT.VERTICAL));

        // SWT.MULTI allows several selected rows, but the selection listener below reports only
        // the first one.
        treeViewer = new TreeViewer(parent, SWT.MULTI | SWT.V_SCROLL
                | SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.DOUBLE_BUFFERED);

        treeViewer.setContentProvider(new NavigatorViewContentProvider(this));
        treeViewer.setLabelProvider(new OwnerDrawNavigatorLabelProvider());
        treeViewer.getTree().setToolTipText("");

        // Accepts dropped files as copy or move; TreeDropAdapter handles what happens to them.
        treeViewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE,
                new Transfer[] { FileTransfer.getInstance() },
                new TreeDropAdapter(treeViewer));

        // A post-selection listener, so the event follows the settled selection rather than every
        // intermediate change during keyboard navigation.
        treeViewer
                .addPostSelectionChangedListener(event -> {
                    try {
                        // With an empty selection getFirstElement gives null, which falls through
                        // to the last branch and is sent as a null object.
                        final Object firstElement = ((StructuredSelection) treeViewer.getSelection()).getFirstElement();

                        // notify listeners that the selection has changed
                        final Object obj;
                        // Turns the node into the object other parts care about: winch nodes go
                        // through getWinchObject, instrument and calibration nodes give their
                        // instrument, dataset nodes give their dataset, and MLM groups and any
                        // other node are passed unchanged.
                        if (firstElement instanceof IWinchTreeNode) {
                            obj = getWinchObject(firstElement);
                        } else if (firstElement instanceof IInstrumentTreeNode) {
                            obj = ((IInstrumentTreeNode) firstElement).getInstrument();
                        } else if (firstElement instanceof IDatasetTreeNode) {
                            obj = ((IDatasetTreeNode) firstElement).getDataset();
                        } else if (firstElement instanceof ITCalTreeNode) {
                            obj = ((ITCalTreeNode) firstElement).getInstrument();
                        } else if (firstElement instanceof ICCalTreeNode) {
                            obj = ((ICCalTreeNode) firstElement).getInstrument();
                        } else if (firstElement instanceof MLMGroupNode) {
                            obj = firstElement;
                        } else {
                            obj = firstElement;
                        }

                        // Inside the lambda, this is the view, so the view is the event source.
                        eventManager.send(new NavigatorChangedEvent(this, obj));
                    } catch (Exception e) {
                        // Any failure in the mapping or the send is logged, so it does not reach
                        // the viewer's listener loop.
                        LOG.error(e.getMessage(), e);
                    }
                });

        // One shared listener handles all these types: MouseHover shows a tooltip, PaintItem draws
        // group labels, and every other type closes an open tooltip.
        treeViewer.getTree().addListener(SWT.Dispose, treeListener);
        treeViewer.getTree().addListener(SWT.KeyDown, treeListener);
        treeViewer.getTree().addListener(SWT.MouseMove, treeListener);
        treeViewer.getTree().addListener(SWT.MouseHover, treeListener);
        treeViewer.getTree().addListener(SWT.MouseExit, treeListener);
        treeViewer.getTree().addListener(SWT.MouseDown, treeListener);

        treeViewer.getTree().addListener(SWT.PaintItem, treeListener);

        createColumns(treeViewer.getTree());

        // The RootNode is the input; findNodeForEvent later casts getInput() back to RootNode to
        // walk its groups.
        rootNode = new RootNode(treeViewer);
        treeViewer.setInput(rootNode);

        // Expands the whole tree at once, so every group's children show from the start.
        treeViewer.expandAll();

        // Registering the menu with the site lets workbench contributions fill it, and the site
        // selection provider publishes the tree's selection to the workbench.
        final MenuManager menuManager = new MenuManager();
        final Menu contextMenu = menuManager
                .createContextMenu(treeViewer.getControl());
        treeViewer.getControl().setMenu(contextMenu);

        getSite().registerContextMenu(menuManager, treeViewer);
        getSite().setSelectionProvider(treeViewer);

        // On any preference change, the tree is refreshed on the UI thread and a spotlight event
        // with a null element is sent straight from the callback thread.
        final IEclipsePreferences.IPreferenceChangeListener listener = event -> {

            // disposed event, these callbacks happen out side of the
            // GUI thread
            if (disposed) {
                return;
            }

            // may happen early on start.
            if (treeViewer == null || treeViewer.getTree().isDisposed()) {
                return;
            }

            // The disposal check is repeated inside the runnable because the tree can be disposed
            // between posting it and running it.
            Display.getDefault().asyncExec(() -> {

                if (treeViewer == null || treeViewer.getTree().isDisposed()) {
                    return;
                }

            	// refresh(true) also updates labels of existing elements, not only the structure.
            	treeViewer.refresh(true);
            });

            // Sent with this view as source, so this view's own handleSpotlightChanged ignores it;
            // other listeners receive a null element.
            eventManager.send(new SpotlightChangedEvent(this, null));
        };

        RBRPreferences.addPreferenceListener(listener);

        // The preference listener is removed when the parent composite goes away.
        parent.addDisposeListener(e -> RBRPreferences.removePreferenceListener(listener));
    }

    /**
     * A winch with a chart model resolves to that model's instrument; a winch without one is
     * returned itself.
     */
    private Object getWinchObject(final Object firstElement) {
        final Winch winch = ((IWinchTreeNode) firstElement).getWinch();

        if (winch.getChartModel() != null) {
            return winch.getChartModel().getInstrument();
        } else {
            return winch;
        }
    }

    @Override
    public void dispose() {
        // The event manager is disposed first, then the flag is set so preference callbacks still
        // in flight stop early.
        eventManager.dispose();

        disposed = true;

        super.dispose();
    }

    /**
     * Like the two getters below, this reads rootNode and so needs createPartControl to have run.
     */
    public IGroupNode getDatasetGroupNode() {
        return rootNode.getDatasetGroup();
    }

    public IGroupNode getLocalInstrumentGroupNode() {
        return rootNode.getLocalInstrumentGroup();
    }

    public List<IGroupNode> getWinchGroupNode() {
        return rootNode.getWinches();
    }

    /**
     * Toggle the update indicator on the node
     * 
     * @param event
     */
    @Subscribe
    public void handleAutoDeploymentInstrumentFinished(
            final InstrumentAutoDeployFinishedEvent event) {
        // Instruments that have no node in the tree are ignored here without logging.
        final InstrumentTreeNode node = findNodeForEvent(event);

        if (node == null) {
            return;
        }

        // isError is a Boolean with three outcomes: null gives WARNING, true gives ERROR, false
        // gives COMPLETE.
        final AutoDeployState state = (event.isError() == null) ? AutoDeployState.WARNING
                : (event.isError() ? AutoDeployState.ERROR
                        : AutoDeployState.COMPLETE);

        // The event type picks which of the three node states takes the result; any other type
        // changes no state, but the changed flag and message below are still set.
        switch (event.getType()) {
        case STOP:
            node.setAutoStopState(state);
            break;
        case DOWNLOAD:
            node.setAutoDownloadState(state);
            break;
        case DEPLOY:
            node.setAutoDeployState(state);
            break;
        default:
        	break;
        }

        node.setAutoDeployStateChanged(true);
        node.setAutoDeployMessage(event.getMessage());

        // Widget work and listener notification run on the UI thread: redraw the tree, notify the
        // instrument's change listeners as a USER_CHANGE, and show a dialog only when isError is
        // TRUE.
        Display.getDefault().asyncExec(() -> {
            treeViewer.getTree().redraw();

            // mark the instrument as changed due to the autodeploy status change
            ((ClientL2Model) event.getInstrument())
                    .notifyInstrumentChangeListeners(
                            InstrumentOperation.USER_CHANGE, false);

            // open a message to indicate failure
            if (event.isError() != null && event.isError()) {
                // A DOWNLOAD failure with message "timeout" reads "Failed to download: timeout",
                // under a title naming the instrument's serial ID.
                MessageDialog
                        .openError(
                                treeViewer.getControl().getShell(),
                                String.format(
                                        "Auto-deployment Error for instrument: %s",
                                        event.getInstrument().getSerialID()),
                                String.format("Failed to %s: %s",
                                        event.getType().name().toLowerCase(),
                                        event.getMessage()));
            }
        });
    }

    @Subscribe
    public void handleAutoDeploymentInstrumentStarted(
            final InstrumentAutoDeployStartedEvent event) {
        // Marks the matching stop, download or deploy state ACTIVE; finishing later replaces it
        // with WARNING, ERROR or COMPLETE.
        final InstrumentTreeNode node = findNodeForEvent(event);

        if (node == null) {
            // Unlike the finished handler, a missing node is logged here.
            LOG.error(String.format("Autodeploy event for unknown node: %s",
                    event.toString()));
        } else {
            switch (event.getType()) {
            case STOP:
                node.setAutoStopState(AutoDeployState.ACTIVE);
                break;
            case DOWNLOAD:
                node.setAutoDownloadState(AutoDeployState.ACTIVE);
                break;
            case DEPLOY:
                node.setAutoDeployState(AutoDeployState.ACTIVE);
                break;
            default:
            	break;
            }

            node.setAutoDeployStateChanged(true);
            
            // The redraw is posted to the UI thread because the event may arrive on another
            // thread.
            Display.getDefault().asyncExec(() -> {
                    treeViewer.getTree().redraw();
            });
        }
    }

    /**
     * Searches only direct children of the local-instrument group, then direct children of each
     * winch group, and returns the first InstrumentTreeNode whose adapted IInstrument is the same
     * object (identity, not equals) as the event's instrument.
     */
    private InstrumentTreeNode findNodeForEvent(
            final InstrumentAutoDeployEvent event) {
        final IInstrument instrument = event.getInstrument();

        // iterate through the local instruments first
        for (final ITreeNode node : ((RootNode) treeViewer.getInput()).getLocalInstrumentGroup()
                .getChildren()) {

            if ((node instanceof InstrumentTreeNode)
                    && (node.getAdapter(IInstrument.class) == instrument)) {
                return ((InstrumentTreeNode) node);
            }
        }

        // With no winch list the search ends after the local instruments.
        if (((RootNode) treeViewer.getInput()).getWinches() == null) {
            return null;
        }

        // now we iterate through the winches
        for (final ITreeNode winch : ((RootNode) treeViewer.getInput()).getWinches()) {
            for (final ITreeNode node : winch.getChildren()) {

                if ((node instanceof InstrumentTreeNode)
                        && (node.getAdapter(IInstrument.class) == instrument)) {
                    return ((InstrumentTreeNode) node);
                }
            }
        }

        // node not found
        return null;
    }

    @Subscribe
    public void handleAutoDeploymentSettinsChange(
            final InstrumentAutoDeploySettingsChangedEvent event) {
        // Structure refresh only; labels of existing elements are left as they are.
        treeViewer.refresh();
    }

    @Subscribe
    public void handleFactoryPreferenceEvent(
            final FactoryPreferencesChangedEvent event) {
        // Same plain refresh as for auto-deploy settings changes.
        treeViewer.refresh();
    }

    /**
     * Synchronize the navigator view & the selection when a change is handled.
     * 
     * @param event
     */
    @Subscribe
    public void handleSpotlightChanged(final SpotlightChangedEvent event) {

        // this view triggered the event itself
        if (event.getSource().equals(this)) {
            return;
        }

        // may happen early on start, we might get events before the viewer is fully initialized.
        if (treeViewer == null) {
            return;
        }

        // While the viewer is busy the spotlight request is dropped, not queued for later.
        if (treeViewer.isBusy()) {
            return;
        }

        // we are in the intro screen, no need to react to this api call
        if (PlatformUI.getWorkbench().getIntroManager().getIntro() != null) {
            // While the intro screen is shown the request is also dropped.
            return;
        }

        final Object item = event.getElement();

        // Selects the datasets group for a null item; otherwise leaves the selection alone if any
        // selected element already matches, else selects and reveals the item.
        final Runnable r = () -> {
                try {
                    if (item == null) {
                        // in case we were told to spotlight to 'nothing' activate the 'datasets' entry
                        treeViewer.setSelection(new StructuredSelection(rootNode.getDatasetGroup()));
                        return;
                    }

                    // Skipping an existing match avoids re-selecting, which would scroll the tree
                    // and set off the selection listener again.
                    final StructuredSelection selection = (StructuredSelection) treeViewer.getSelection();

                    // we only want to reveal and refresh the dataset if it wasn't selected
                    for (final Object element : selection.toArray()) {
                        // if the current selected element is the one (or is adaptable) to it
                        // do nothing
                        if (itemIsCurrentlySelected(item, element)) {
                            return;
                        }
                    }

                    // update the current selection to point towards this new element
                    treeViewer.setSelection(new StructuredSelection(item), true);

                } catch (Exception e) {
                    LOG.error(e.getMessage(), e);
                }
            };

        try {
            // executed from a background thread
            if (Display.getCurrent() == null) {
                Display.getDefault().asyncExec(r);
                return;
            }

            // already on the UI thread
            r.run();

        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Checks if the selected item from the event is the one currently active in the navigator
     * 
     * @param item
     * @param element
     * @return true if the element is the item or adapts to it
     */
    private boolean itemIsCurrentlySelected(final Object item,
            final Object element) {
        // True when the selected element equals the item or adapts to an equal object.
        if (!element.equals(item) && !adaptedElementEquals(element, item)) {
            return false;
        }
        return true;
    }

    /**
     * Checks if the element is an instance of AbstractTreeNode and adaptable to an object. If the adapted element is
     * equal to the item return true. false otherwise.
     * 
     * @param element
     * @param item
     * @return boolean
     */
    private boolean adaptedElementEquals(final Object element, final Object item) {
        // Only AbstractTreeNode elements are adapted, using the item's runtime class. For example,
        // if the item is a dataset and the selected node's getAdapter for that class returns an
        // equal dataset, the result is true.
        if (element instanceof AbstractTreeNode) {
            final Object adaptedElement = ((AbstractTreeNode) element).getAdapter(item.getClass());
            return item.equals(adaptedElement);
        } else {
            return false;
        }
    }

    /**
     * ------ refresh the navigator view ------
     */
    public void refreshTree(final Object selectedItem, final boolean focus) {

        // Returns without work if the site, shell or tree is gone; otherwise posts a refresh,
        // expands everything and, when focus is set, selects and reveals selectedItem and takes
        // focus.
        final IWorkbenchPartSite site = getSite();
        if (site == null)
         {
            return;
        }
        final Shell shell = site.getShell();
        if (shell == null)
         {
            return;
        }

        final Tree tree = treeViewer.getTree();

        if (tree == null || tree.isDisposed()) {
            return; // viewer or tree control disposed
        
        }
        shell.getDisplay().asyncExec(() -> {
            // Checked again because the tree can be disposed before the posted runnable runs.
            if (tree.isDisposed())
             {
                return; // tree widget already disposed
            }

            treeViewer.refresh();
            treeViewer.expandAll();

            // only refresh the selection if we were requested to "focus" the navigation
            if (focus && selectedItem != null) {
                treeViewer.setSelection(new StructuredSelection(selectedItem), true);
            }

            if (focus) {
                // setFocus posts its own runnable, so keyboard focus arrives after this refresh
                // and selection.
                setFocus();
            }
        });
    }

    @Override
    public void setFocus() {
        final Shell shell = getSite().getShell();
        if (shell.isDisposed())
         {
            return;
        }
        final Display display = shell.getDisplay();
        if (display == null || display.isDisposed())
         {
            return;
        }
        // Focus is set later on the UI thread, and only while the tree widget still exists.
        display.asyncExec(() -> {
            final Tree tree = treeViewer.getTree();
            if (!tree.isDisposed()) {
                tree.setFocus();
            }
        });
    }

    /**
     * Its tip and label fields are shared across events, so a new tooltip or any non-hover,
     * non-paint event can close the one currently shown.
     */
    private final SafeSwtEventListener treeListener = new SafeSwtEventListener() {

        Shell tip = null;

        Label label = null;

        @Override
        public void handler(final Event event) {
            try {
                switch (event.type) {
                case SWT.MouseHover: // MOUSE HOVER (to show a tooltip, if 
                    // set)
                    handleMouseOver(event);
                    break;
                case SWT.PaintItem:
                    handlePaintItem(event);
                    break;
                default:
                    // Key presses, mouse moves, exits, clicks and disposal all close the tooltip
                    // shell and forget it.
                    if (tip != null) {
                        tip.dispose();
                        tip = null;
                    }
                    label = null;
                    break;
                }
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }

        /**
         * This method manipulates the dataset counting tags that we put with dataset groups (ex. datasets) and local
         * instrument groups (ex. local instruments)
         * 
         * @param event
         */
        private void handlePaintItem(Event event) {
            // The item is found from a point 6 pixels right of the paint event's x, not taken from
            // event.item.
            Point point = new Point(event.x + 6, event.y);

            Tree tree = (Tree) event.widget;

            Color colorBlack = Display.getDefault().getSystemColor(SWT.COLOR_BLACK);
            Color colorWhite = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);

            // get the tree item
            TreeItem item = (TreeItem) tree.getItem(point);
            if (item == null) {
                return;
            }

            // Only dataset and local-instrument group rows get text; for every other row it stays
            // empty and nothing is drawn.
            String text = "";

            if (item.getData() instanceof DatasetGroupNode) {
                // we only care about about DatasetGroupNode we don't want it's children
                text = ((DatasetGroupNode) item.getData()).getText();
            } else if (item.getData() instanceof LocalInstrumentGroupNode) {
                // we only care about LocalInstrumentGroupNode we don't want it's children
                text = ((LocalInstrumentGroupNode) item.getData()).getText();
            }

            if (!text.isEmpty()) {
                final Rectangle namebounds = item.getBounds(0);
                final int namex = namebounds.x;
                final int namey = namebounds.y;

                if (event.index > 0 && event.index <= 6) {
                    // On the first selected row the text is drawn white, otherwise black; it is
                    // placed 25 pixels right of the cell's x with a platform-dependent vertical
                    // offset and a transparent background.
                    if (tree.getSelectionCount() > 0 && tree.getSelection()[0].equals(item)) {
                        event.gc.setBackground(colorWhite);
                        event.gc.setForeground(colorWhite);
                    } else {
                        event.gc.setBackground(colorBlack);
                        event.gc.setForeground(colorBlack);
                    }
                    event.gc.drawString(text, namex + 25, namey + getYElevation(), true);
                }
            }
        }

        /**
         * Shows a tooltip shell above the hovered tree cell.
         */
        private void handleMouseOver(final Event event) {
            // Finds the column containing the pointer, closes any old tip, and opens a new shell
            // only when a column was hit and its tooltip text is non-empty.
            final Display display = getSite().getShell().getDisplay();

            final Point point = new Point(event.x, event.y);
            final TreeItem item = treeViewer.getTree().getItem(point);

            int column = -1;
            if (item != null) {
                for (int i = 0; i < treeViewer.getTree().getColumnCount(); i++) {
                    final Rectangle rect = item.getBounds(i);
                    if (rect.contains(point)) {
                        column = i;
                        break;
                    }
                }
                if (tip != null && !tip.isDisposed()) {
                    tip.dispose();
                }

                if (column == -1) {
                    return;
                }

                final String toolTipText = getToolTipText(item, column);
                if (toolTipText == null || toolTipText.isEmpty()) {
                    return;
                }

                final FillLayout layout = new FillLayout();
                layout.marginWidth = 2;
                tip = new Shell(getSite().getShell(), SWT.ON_TOP | SWT.NO_FOCUS
                        | SWT.TOOL);
                tip.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
                tip.setLayout(layout);
                label = new Label(tip, SWT.NONE);
                label.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
                label.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
                // Stores the hovered item on the label so labelListener can select it when the
                // tooltip is clicked.
                label.setData("_TABLEITEM", item);
                label.setText(toolTipText);
                label.addListener(SWT.MouseExit, labelListener);
                label.addListener(SWT.MouseDown, labelListener);
                final Point size = tip.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                final Rectangle rect = item.getBounds(column);
                final Point pt = treeViewer.getTree().toDisplay(rect.x, rect.y);
                // Places the tip at the cell's top-left in display coordinates, moved up 25 pixels
                // so it does not cover the row.
                tip.setBounds(pt.x, pt.y - 25, size.x, size.y);
                tip.setVisible(true);
            }
        }

        /**
         * Returns the tooltip text for the given cell.
         */
        private String getToolTipText(final TreeItem item, final int column) {
            // For tree nodes a null column text gives "" and so no tooltip; otherwise the node's
            // own tooltip is used. Other data falls back to the item text followed by the column
            // index, e.g. "Node" in column 0 gives "Node0".
            final Object data = item.getData();
            final String toolTipText;
            if (data instanceof ITreeNode) {
                // check if the column is set on the tree node
                final String columnText = ((ITreeNode) data).getColumnText(column);

                // no value to display, no tooltip
                if (columnText == null) {
                    return "";
                }

                // set by tree node
                toolTipText = ((ITreeNode) data).getToolTip(column);
            } else {
                // "default" tooltip
                toolTipText = item.getText() + column;
            }

            return toolTipText;
        }
    };

    /**
     * Vertical offset in pixels for group label text: 4 on Windows, 2 elsewhere.
     */
    private int getYElevation() {
        if (RuntimeOptions.isWindows()) {
            return 4;
        }
        return 2;
    }

    /**
     * A click on the tooltip selects the item under it, then falls through to close the tooltip; a
     * mouse exit only closes it.
     */
    private final SafeSwtEventListener labelListener = (final Event event) -> {
        final Label label = (Label) event.widget;
        final Shell shell = label.getShell();
        switch (event.type) {
            case SWT.MouseDown:
                final Event e = new Event();
                e.item = (TreeItem) label.getData("_TABLEITEM");
                // Tree.setSelection sends no selection event by itself, so a Selection event
                // carrying the item is sent explicitly right after.
                treeViewer
                        .getTree()
                        .setSelection(
                                new TreeItem[] { (TreeItem) e.item });
                treeViewer.getTree().notifyListeners(SWT.Selection, e);
                treeViewer.getTree().setFocus();
                // fall down ...
            case SWT.MouseExit:
                shell.dispose();
                break;
        }
    };

}
