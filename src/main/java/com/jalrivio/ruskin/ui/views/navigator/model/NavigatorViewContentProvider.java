/*
 * Feeds a JFace tree viewer from a RootNode input and keeps that tree in step with the application
 * by reacting to instrument, calibration, dataset, winch and Glissando events. Each add handler
 * wraps the device in a node, attaches it under a root group, a winch node or a parent instrument
 * node, records it in a lookup map and asks the NavigatorView to refresh. Each remove handler
 * looks the node up again, detaches it, forgets it and disposes it. inputChanged must run before
 * any handler, because handlers read the viewer and rootNode fields it sets. The maps also let
 * getParent resolve raw model objects to their tree position.
 */
package com.jalrivio.ruskin.ui.views.navigator.model;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.dataset.DatasetAddedEvent;
import com.jalrivio.ruskin.common.events.dataset.DatasetRemovedEvent;
import com.jalrivio.ruskin.common.events.glissando.GlissandoFeatureChangedEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentAddedEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentAssociationEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentRemovedEvent;
import com.jalrivio.ruskin.common.events.instrument.MLMInstrumentAddedEvent;
import com.jalrivio.ruskin.common.events.instrument.MLMInstrumentRemovedEvent;
import com.jalrivio.ruskin.common.events.instrument.PA10InstrumentAddedEvent;
import com.jalrivio.ruskin.common.events.instrument.PA10InstrumentRemovedEvent;
import com.jalrivio.ruskin.common.events.instrument.WifiInstrumentAddedEvent;
import com.jalrivio.ruskin.common.events.instrument.WifiInstrumentRemovedEvent;
import com.jalrivio.ruskin.common.events.tcal.TCalInstrumentAddedEvent;
import com.jalrivio.ruskin.common.events.tcal.TCalInstrumentRemovedEvent;
import com.jalrivio.ruskin.common.events.winch.WinchAddedEvent;
import com.jalrivio.ruskin.common.events.winch.WinchRemovedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.data.glissando.GlissandoV2;
import com.jalrivio.ruskin.data.winch.Winch;
import com.jalrivio.ruskin.feature.Features;
import com.jalrivio.ruskin.feature.aggregate.TridenteAggregateUpgradeRunnableManager;
import com.jalrivio.ruskin.feature.wifi.WifiJob;
import com.jalrivio.ruskin.server.glissando.GlissandoDiscoveryManager;
import com.jalrivio.ruskin.serviceactions.ServiceActionLookupJob;
import com.jalrivio.ruskin.ui.calibration.ITCalInstrument;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.model.tridente.OpticalClientModel;
import com.jalrivio.ruskin.ui.views.navigator.controller.ApplicationManager;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.IGroupNode;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.ITCalTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.ITreeNode;
import com.jalrivio.ruskin.ui.views.navigator.view.NavigatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.Parameterization;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * <p>A content provider for the {@link TreeViewer}.
 */
@SuppressWarnings("PMD.TooManyMethods")
public class NavigatorViewContentProvider implements ITreeContentProvider {

    private static final Logger LOG = Logger.getLogger(NavigatorViewContentProvider.class);

    /**
     * Shared zero-length result for elements that are not tree nodes, which makes hasChildren
     * answer false for them.
     */
    private static final Object[] EMPTY_ARRAY = new Object[0];

    /**
     * Built around this provider and released in dispose, so no handler should be relied on after
     * dispose has run.
     */
    private final EventManager eventManager = new EventManager(this);
    private final NavigatorView navigatorView;

    /**
     * Instrument nodes placed under the local instrument, MLM or WIFI groups or under a parent
     * instrument, keyed by instrument. Several handlers lock on this map while reading or changing
     * it.
     */
    private final Map<IInstrument, ITreeNode> instrumentTreeNodeMap = new HashMap<>();
    /**
     * Parent serial ID to the sensor serial IDs associated with it, appended by
     * handleInstrumentAssociation and read only when an instrument is added. The lists can hold
     * duplicates because entries are only ever appended.
     */
    private final Map<String, List<String>> instrumentAssociationMap = new HashMap<>();
    private final Map<ITCalInstrument, ITreeNode> tcalTreeNodeMap = new HashMap<>();
    /**
     * Instruments whose nodes sit under a winch node. The placement helpers keep an instrument in
     * this map or in instrumentTreeNodeMap, removing it from the other.
     */
    private final Map<IInstrument, ITreeNode> winchInstrumentTreeNodeMap = new ConcurrentHashMap<>();
    /**
     * Lets handleWinchRemoved find the node built for a winch; GlissandoV2 winches and ordinary
     * winches are both stored here.
     */
    private final Map<Winch, IGroupNode> winchTreeNodeMap = new ConcurrentHashMap<>();
    /**
     * Set by inputChanged and handed to every node created later; null until the viewer first sets
     * its input.
     */
    private TreeViewer viewer;
    /**
     * Set by inputChanged; every event handler dereferences it, so events that arrive before input
     * is set would fail.
     */
    private RootNode rootNode;

    /**
     * The return value of getSingleton is dropped; the call is made only so the discovery manager
     * exists while the Glissando V2 feature is on.
     */
    public NavigatorViewContentProvider(final NavigatorView navigatorView) {
        this.navigatorView = navigatorView;
        if (Features.GLISSANDO_V2.isEnabled()) {
            GlissandoDiscoveryManager.getSingleton();
        }
    }

    @Override
    public void dispose() {
        if (Features.GLISSANDO_V2.isEnabled()) {
            GlissandoDiscoveryManager.dispose();
        }
        eventManager.dispose();
        disposeOfInstrumentNodes(instrumentTreeNodeMap);
        disposeOfInstrumentNodes(tcalTreeNodeMap);
        disposeOfInstrumentNodes(winchInstrumentTreeNodeMap);
    }

    @Override
    public Object[] getChildren(final Object parentElement) {
        if (parentElement instanceof ITreeNode) {
            return ((ITreeNode) parentElement).getChildren();
        }
        return EMPTY_ARRAY;
    }

    @Override
    public Object[] getElements(final Object inputElement) {
        // The input's own children become the top-level rows, so the RootNode itself is never
        // shown as a row.
        return getChildren(inputElement);
    }

    @Override
    public Object getParent(final Object o) {
        if (o instanceof ITreeNode) {
            return ((ITreeNode) o).getParent();
        } else {
            // Stream.of evaluates all four lookups up front, even when the first already finds a
            // node; the order of the arguments gives the priority.
            final Stream<ITreeNode> treeNodeInstances = Stream
                    .of(this.instrumentTreeNodeMap.get(o), this.tcalTreeNodeMap.get(o),
                            this.winchInstrumentTreeNodeMap.get(o),
                            ((DatasetGroupNode) this.rootNode.getDatasetGroup()).findTreeNode(o));
            // The first non-null node wins; when none of the lookups knows the object the result
            // is null.
            return treeNodeInstances.filter(Objects::nonNull).filter(ITreeNode.class::isInstance)
                    .map(ITreeNode.class::cast)
                    .map(ITreeNode::getParent)
                    .findFirst()
                    .orElse(null);
        }
    }

    @Subscribe
    public void handleCalibrationInstrumentAdded(final TCalInstrumentAddedEvent event) {
        final ITCalInstrument instrument = event.getInstrument();
        final ITCalTreeNode treeNode = new TCalTreeNode(instrument, viewer);
        tcalTreeNodeMap.put(instrument, treeNode);
        rootNode.getCalibrationFacilityGroup().addChild(treeNode);
        treeNode.setParent(rootNode.getCalibrationFacilityGroup());
        navigatorView.refreshTree(instrument, true);
    }

    @Subscribe
    public void handleCalibrationInstrumentRemoved(final TCalInstrumentRemovedEvent event) {
        final ITCalInstrument instrument = event.getInstrument();
        final ITreeNode treeNode = tcalTreeNodeMap.get(instrument);
        if (treeNode != null) {
            rootNode.getCalibrationFacilityGroup().removeChild(treeNode);
            treeNode.setParent(null);
            tcalTreeNodeMap.remove(instrument);
            navigatorView.refreshTree(null, false);
        }
    }

    @Subscribe
    public void handleDatasetAdded(final DatasetAddedEvent event) {
        final DatasetGroupNode datasetGroup = (DatasetGroupNode) rootNode.getDatasetGroup();
        datasetGroup.addDataset(event.getDataset());
        navigatorView.refreshTree(event.getDataset(), false);
    }

    @Subscribe
    public void handleDatasetRemoved(final DatasetRemovedEvent event) {
        final DatasetGroupNode datasetGroup = (DatasetGroupNode) rootNode.getDatasetGroup();
        datasetGroup.removeDataset(event.getDataset());
        navigatorView.refreshTree(null, false);
    }

    @Subscribe
    public void handleGlissandoFeatureChanged(final GlissandoFeatureChangedEvent event) {
        if (event.isEnabled()) {
            GlissandoDiscoveryManager.getSingleton();
        } else {
            GlissandoDiscoveryManager.dispose();
        }
    }

    @SuppressWarnings({"IllegalCatch", "PMD.AvoidCatchingGenericException", "PMD.AvoidPrintStackTrace"})
    @Subscribe
    public void handleInstrumentAdded(final InstrumentAddedEvent event) {
        final IInstrument instrument = event.getInstrument();
        try {
            // Instruments whose container key is "MLM" get their nodes from
            // handleMLMInstrumentAdded instead, so they are skipped here.
            if (instrument.getContainerKey().equals("MLM")) {
                return;
            }
        } catch (final RBRInstrumentException e) {
            LOG.error(String.format("Failed to get instrument container key: %s", e.getMessage()));
        }
        final ITreeNode instrumentNode = new InstrumentTreeNode(instrument, viewer);
        // Example: after an association event with parent "A" and sensor "B", adding an instrument
        // with serial "B" yields Optional of "A".
        final Optional<String> parentInstrumentSerialId = getParentInstrumentSerialId(instrument.getSerialID());
        if (parentInstrumentSerialId.isPresent()) {
            associateToInstrument(instrumentNode, instrument.getSerialID(), parentInstrumentSerialId.get());
            // The map entry is made only once a parent node was found. If the parent instrument
            // was not yet mapped, the new node stays unattached and unmapped, so neither getParent
            // nor removal can find it.
            if (instrumentNode.getParent() != null) {
                instrumentTreeNodeMap.put(instrument, instrumentNode);
            }
        } else if (hasWinchAssociation(instrument)) {
            locateInstrumentOnWinchNode(instrument, instrumentNode);
        } else {
            locateInstrumentOnInstrumentNode(instrument, instrumentNode);
        }
        // These checks run whichever placement was taken above.
        checkForFeatureCodeActions(instrument);
        checkForServiceActions(instrument);
        checkForUpgrades(instrument);
        navigatorView.refreshTree(instrument, true);
        autoconfigureInstrument(instrument);
    }

    @Subscribe
    public void handleInstrumentAssociation(final InstrumentAssociationEvent event) {
        final List<String> associatedSensors = instrumentAssociationMap
                .computeIfAbsent(event.getParentSerialId(), k -> new ArrayList<>());
        associatedSensors.add(event.getSensorSerialId());
    }

    @SuppressWarnings({"PMD.AvoidPrintStackTrace", "PMD.AvoidCatchingGenericException"})
    @Subscribe
    public void handleInstrumentRemoved(final InstrumentRemovedEvent event) {
        final IInstrument instrument = event.getInstrument();
        try {
            // MLM instruments are removed by handleMLMInstrumentRemoved; here any failure reading
            // the key is only logged.
            if (instrument.getContainerKey().equals("MLM")) {
                return;
            }
        } catch (final Exception e) {
            LOG.error(e.getMessage());
        }
        synchronized (instrumentTreeNodeMap) {
            final ITreeNode instrumenttreeNode = instrumentTreeNodeMap.get(instrument);
            final ITreeNode winchInstrumentTreeNode = winchInstrumentTreeNodeMap.get(instrument);
            // Acts only when the instrument is known in either map, so repeated removal events do
            // nothing.
            if (instrumentTreeNodeMap.containsKey(instrument) || winchInstrumentTreeNodeMap.containsKey(instrument)) {
                // The winch is searched for again among the current winches, so this branch runs
                // only if the connected winch is still in the tree.
                if (hasWinchAssociation(instrument)) {
                    getWinchAssociation(instrument).removeChild(instrumenttreeNode);
                    getWinchAssociation(instrument).removeChild(winchInstrumentTreeNode);
                }
                // Sensors attached by association sit under their parent's InstrumentTreeNode
                // rather than under a group.
                if (Objects.nonNull(instrumenttreeNode) && instrumenttreeNode.getParent() instanceof InstrumentTreeNode) {
                    ((InstrumentTreeNode) instrumenttreeNode.getParent()).removeChild(instrumenttreeNode);
                }
                // Asked unconditionally, with either node possibly null, because the node may have
                // been placed here directly.
                rootNode.getLocalInstrumentGroup().removeChild(instrumenttreeNode);
                rootNode.getLocalInstrumentGroup().removeChild(winchInstrumentTreeNode);
                instrumentTreeNodeMap.remove(instrument);
                winchInstrumentTreeNodeMap.remove(instrument);
                if (Objects.nonNull(instrumenttreeNode)) {
                    instrumenttreeNode.setParent(null);
                    instrumenttreeNode.dispose();
                }
                if (Objects.nonNull(winchInstrumentTreeNode)) {
                    winchInstrumentTreeNode.setParent(null);
                    winchInstrumentTreeNode.dispose();
                }
                navigatorView.refreshTree(null, false);
            }
        }
    }

    @Subscribe
    public void handleMLMInstrumentAdded(final MLMInstrumentAddedEvent event) {
        final IInstrument instrument = event.getInstrument();
        final ITreeNode treeNode = new HEMInstrumentTreeNode(instrument, viewer);
        synchronized (instrumentTreeNodeMap) {
            instrumentTreeNodeMap.put(instrument, treeNode);
        }
        try {
            if (instrument.getContainerKey().equals("MLM")) {
                rootNode.getMLMGroup().addChild(treeNode);
                treeNode.setParent(rootNode.getMLMGroup());
            }
        } catch (final RBRInstrumentException e) {
            LOG.error(e.getMessage());
        }
        navigatorView.refreshTree(instrument, true);
    }

    @Subscribe
    public void handleMLMInstrumentRemoved(final MLMInstrumentRemovedEvent event) {
        final IInstrument instrument = event.getInstrument();
        final ITreeNode treeNode = instrumentTreeNodeMap.get(instrument);
        if (treeNode != null) {
            try {
                if (instrument.getContainerKey().equals("MLM")) {
                    rootNode.getMLMGroup().removeChild(treeNode);
                    treeNode.setParent(null);
                }
            } catch (final RBRInstrumentException e) {
                LOG.error(e.getMessage());
            }
            synchronized (instrumentTreeNodeMap) {
                instrumentTreeNodeMap.remove(instrument);
            }
            treeNode.dispose();
            navigatorView.refreshTree(null, false);
        }
    }

    @Subscribe
    public void handlePA10InstrumentAdded(final PA10InstrumentAddedEvent event) {
        final IInstrument instrument = event.getInstrument();
        final ITreeNode instrumentNode = new InstrumentTreeNode(instrument, viewer);
        synchronized (instrumentTreeNodeMap) {
            instrumentTreeNodeMap.put(instrument, instrumentNode);
        }
        rootNode.getLocalInstrumentGroup().addChild(instrumentNode);
        instrumentNode.setParent(rootNode.getLocalInstrumentGroup());
        navigatorView.refreshTree(instrument, true);
    }

    @Subscribe
    public void handlePA10InstrumentRemoved(final PA10InstrumentRemovedEvent event) {
        final IInstrument instrument = event.getInstrument();
        final ITreeNode instrumentNode = instrumentTreeNodeMap.get(instrument);
        if (instrumentNode != null) {
            rootNode.getLocalInstrumentGroup().removeChild(instrumentNode);
            instrumentNode.setParent(null);
            synchronized (instrumentTreeNodeMap) {
                instrumentTreeNodeMap.remove(instrument);
            }
            instrumentNode.dispose();
            navigatorView.refreshTree(null, false);
        }
    }

    @Subscribe
    public void handleWifiInstrumentAdded(final WifiInstrumentAddedEvent event) {
        final IInstrument instrument = event.getInstrument();
        ITreeNode instrumentNode = new WIFITreeNode(instrument, viewer);
        if (hasWinchAssociation(instrument)) {
            locateInstrumentOnWinchNode(instrument, instrumentNode);
        } else {
            synchronized (instrumentTreeNodeMap) {
                instrumentTreeNodeMap.put(instrument, instrumentNode);
            }
            rootNode.getWIFIGroup().addChild(instrumentNode);
            instrumentNode.setParent(rootNode.getWIFIGroup());
        }
        navigatorView.refreshTree(instrument, true);
    }

    @Subscribe
    public void handleWifiInstrumentRemoved(final WifiInstrumentRemovedEvent event) {
        final IInstrument instrument = event.getInstrument();
        synchronized (instrumentTreeNodeMap) {
            final ITreeNode instrumentNode = instrumentTreeNodeMap.get(instrument);
            final ITreeNode winchInstrumentNode = winchInstrumentTreeNodeMap.get(instrument);
            if (instrumentTreeNodeMap.containsKey(instrument) || winchInstrumentTreeNodeMap.containsKey(instrument)) {
                if (hasWinchAssociation(instrument)) {
                    getWinchAssociation(instrument).removeChild(instrumentNode);
                    getWinchAssociation(instrument).removeChild(winchInstrumentNode);
                } else {
                    rootNode.getWIFIGroup().removeChild(instrumentNode);
                }
                instrumentTreeNodeMap.remove(instrument);
                winchInstrumentTreeNodeMap.remove(instrument);
                if (Objects.nonNull(instrumentNode)) {
                    instrumentNode.setParent(null);
                    instrumentNode.dispose();
                }
                if (Objects.nonNull(winchInstrumentNode)) {
                    winchInstrumentNode.setParent(null);
                    winchInstrumentNode.dispose();
                }
                navigatorView.refreshTree(null, false);
            }
        }
    }

    @Subscribe
    public void handleWinchAdded(final WinchAddedEvent event) {
        final Winch winch = event.getWinch();
        // GlissandoTreeNode is a WinchTreeNode, so both kinds share the cervello connection check
        // used below.
        final WinchTreeNode winchNode = winch instanceof GlissandoV2
                ? new GlissandoTreeNode(winch, viewer)
                : new WinchTreeNode(winch, viewer);
        winchTreeNodeMap.put(winch, winchNode);
        if (winch instanceof GlissandoV2) {
            rootNode.getLocalInstrumentGroup().addChild(winchNode);
            winchNode.setParent(rootNode.getLocalInstrumentGroup());
        } else {
            rootNode.addWinch(winchNode);
        }
        // Moved instruments keep their instrumentTreeNodeMap entry, which handleInstrumentRemoved
        // still checks.
        for (final Map.Entry<IInstrument, ITreeNode> entry : instrumentTreeNodeMap.entrySet()) {
            if (winchNode.isConnectedViaCervello(entry.getKey())) {
                final ITreeNode instrumentNode = entry.getValue();
                winchNode.addChild(instrumentNode);
                instrumentNode.setParent(winchNode);
                // Only the local instrument group is asked to drop the moved node, since that is
                // where unassociated instruments are placed.
                rootNode.getLocalInstrumentGroup().removeChild(instrumentNode);
            }
        }
        navigatorView.refreshTree(winchNode, true);
    }

    @Subscribe
    public void handleWinchRemoved(final WinchRemovedEvent event) {
        final Winch winch = event.getWinch();
        final IGroupNode treeNode = winchTreeNodeMap.get(winch);
        if (treeNode != null) {
            if (winch instanceof GlissandoV2) {
                rootNode.getLocalInstrumentGroup().removeChild(treeNode);
                treeNode.setParent(null);
            } else {
                rootNode.removeWinch(treeNode);
            }
            winchTreeNodeMap.remove(winch);
            navigatorView.refreshTree(null, false);
        }
    }

    @Override
    public boolean hasChildren(final Object element) {
        if (getChildren(element).length != 0) {
            return true;
        }
        return false;
    }

    @Override
    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
        if (viewer instanceof TreeViewer && viewer != this.viewer) {
            this.viewer = (TreeViewer) viewer;
        }
        if (newInput instanceof RootNode) {
            this.rootNode = (RootNode) newInput;
        }
        if (oldInput != newInput && newInput != null) {
            instrumentTreeNodeMap.clear();
            tcalTreeNodeMap.clear();
        }
    }

    /**
     * Searches the mapped instruments for the first one with the parent serial. If one is found,
     * the node is attached both ways and refreshed; if none is found, nothing is attached and the
     * caller leaves the map unchanged.
     */
    private void associateToInstrument(final ITreeNode instrumentNode,
                                       final String serialId,
                                       final String parentInstrumentSerialId) {
        instrumentTreeNodeMap.entrySet().stream()
                .filter(e -> e.getKey().getSerialID().equals(parentInstrumentSerialId))
                .map(Map.Entry::getValue)
                .findFirst()
                .ifPresent(parentNode -> {
                    parentNode.addChild(instrumentNode);
                    instrumentNode.setParent(parentNode);
                    navigatorView.refreshTree(instrumentNode, false);
                });
    }

    /**
     * Runs the workbench autodeploy command with four parameters: the instrument's model and
     * serial identifier, plus the auto-stop, auto-download and auto-deploy settings from
     * ApplicationManager as strings. For example, with stop on and download off these read "true"
     * and "false".
     */
    private void autoconfigureInstrument(final IInstrument instrument) {
        try {
            final IHandlerService handlerService =
                    (IHandlerService) PlatformUI.getWorkbench().getService(IHandlerService.class);
            final ICommandService commandService =
                    (ICommandService) PlatformUI.getWorkbench().getService(ICommandService.class);
            final Command command =
                    commandService.getCommand("com.jalrivio.ruskin.rcp.command.instrument.autodeploy");

            final Parameterization[] params = {
                new Parameterization(command.getParameter(
                        "com.jalrivio.ruskin.rcp.command.instrument.autodeploy.parameter.instrument"),
                        instrument.getInstrumentModelSerialNumberIdentifier()),
                new Parameterization(command.getParameter(
                        "com.jalrivio.ruskin.rcp.command.instrument.autodeploy.parameter.stop"),
                        Boolean.toString(ApplicationManager.getSingleton().isAutoStopInstrument())),
                new Parameterization(command.getParameter(
                        "com.jalrivio.ruskin.rcp.command.instrument.autodeploy.parameter.download"),
                        Boolean.toString(ApplicationManager.getSingleton().isAutoDownloadInstrument())),
                new Parameterization(command.getParameter(
                        "com.jalrivio.ruskin.rcp.command.instrument.autodeploy.parameter.deploy"),
                        Boolean.toString(ApplicationManager.getSingleton().isAutoDeployInstrument()))};
            final ParameterizedCommand parametrizedCommand = new ParameterizedCommand(command, params);

            handlerService.executeCommand(parametrizedCommand, null);
        } catch (final Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    private void checkForFeatureCodeActions(final IInstrument instrument) {
        // Only ClientL2Model instruments get a Wi-Fi job scheduled.
        if (instrument instanceof ClientL2Model) {
            WifiJob.schedule((ClientL2Model) instrument);
        }
    }

    private void checkForServiceActions(final IInstrument instrument) {
        // Scheduled as a named background job, so the lookup runs apart from the event handler
        // that triggered it.
        Job.create("Service Action check", new ServiceActionLookupJob(instrument)).schedule();
    }

    private void checkForUpgrades(final IInstrument instrument) {
        // Upgrade checks apply only to OpticalClientModel instruments.
        if (instrument instanceof OpticalClientModel) {
            new TridenteAggregateUpgradeRunnableManager((OpticalClientModel) instrument).schedule();
        }
    }

    /**
     * Disposes every node first and then empties the map, so no disposed node remains reachable
     * through it.
     */
    private void disposeOfInstrumentNodes(final Map<?, ITreeNode> map) {
        for (final ITreeNode node : map.values()) {
            node.dispose();
        }
        map.clear();
    }

    /**
     * The first parent whose list contains the serial wins. Because the map is a HashMap, which
     * parent is found is not defined when a serial is listed under more than one.
     */
    private Optional<String> getParentInstrumentSerialId(final String serialId) {
        return instrumentAssociationMap.entrySet().stream()
                .filter(e -> e.getValue().contains(serialId))
                .map(Map.Entry::getKey)
                .findFirst();
    }

    /**
     * Returns null when the root has no winch list or when no WinchTreeNode reports a connection.
     * Each call scans the list again.
     */
    private WinchTreeNode getWinchAssociation(final IInstrument instrument) {
        if (rootNode.getWinches() == null) {
            return null;
        }
        return (WinchTreeNode) rootNode.getWinches().stream()
                .filter(WinchTreeNode.class::isInstance).map(WinchTreeNode.class::cast)
                .filter(w -> w.isConnectedViaCervello(instrument))
                .findFirst()
                .orElse(null);
    }

    /**
     * Each call repeats the full winch scan, so the answer reflects the winches present at that
     * moment.
     */
    private boolean hasWinchAssociation(final IInstrument instrument) {
        if (getWinchAssociation(instrument) != null) {
            return true;
        }
        return false;
    }

    /**
     * Records the node in instrumentTreeNodeMap and drops any winch-map entry, so the instrument
     * is held in only one of the two maps.
     */
    private void locateInstrumentOnInstrumentNode(final IInstrument instrument, final ITreeNode instrumentNode) {
        rootNode.getLocalInstrumentGroup().addChild(instrumentNode);
        instrumentNode.setParent(rootNode.getLocalInstrumentGroup());
        instrumentTreeNodeMap.put(instrument, instrumentNode);
        winchInstrumentTreeNodeMap.remove(instrument);
    }

    /**
     * Does nothing when no connected winch is found. Otherwise it moves the instrument's map entry
     * to winchInstrumentTreeNodeMap.
     */
    private void locateInstrumentOnWinchNode(final IInstrument instrument, final ITreeNode instrumentNode) {
        final WinchTreeNode winchTreeNode = getWinchAssociation(instrument);
        if (winchTreeNode != null) {
            winchTreeNode.addChild(instrumentNode);
            instrumentNode.setParent(winchTreeNode);
            winchInstrumentTreeNodeMap.put(instrument, instrumentNode);
            instrumentTreeNodeMap.remove(instrument);
        }
    }

}
