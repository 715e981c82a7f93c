/*
 * Shows a connected instrument as a navigator tree node with status icons. Construction starts one
 * background poller per node. Once the instrument has finished initialising and reports that it is
 * supported, the poller checks the streaming icon, logger state, download progress and an
 * auto-deploy change flag every second. When any of them changed, it refreshes the node in the
 * viewer on the UI thread. Auto-stop, auto-download and auto-deploy states are set from outside
 * through setters, and getColumnImage and getToolTip turn them into icons and text. dispose stops
 * the poller.
 */
package com.jalrivio.ruskin.ui.views.navigator.model;

import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.views.navigator.controller.ApplicationManager;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.IInstrumentTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.ITreeNode;
import com.jalrivio.ruskin.ui.views.navigator.painter.InstrumentNodePainter;
import com.jalrivio.ruskin.ui.views.navigator.painter.NodePainter;
import com.jalrivio.ruskin.ui.views.navigator.view.NavigatorColumn;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;

/**
 * The unchecked warning covers the cast of the adapter manager's result in getAdapter.
 */
@SuppressWarnings("unchecked")
public class InstrumentTreeNode extends AbstractTreeNode implements IInstrumentTreeNode {

    private static final Logger LOG = Logger.getLogger(InstrumentTreeNode.class);

    // Auto-download warning image
    private static final Image AUTO_DOWNLOAD_WARNING_IMAGE =
        Activator.getDefault().getImageRegistry().get("icons/status/warning_16.png");
    private static final String AUTO_DOWNLOAD_WARNING_TOOL_TIP = Messages.AutoDownload_Warning_Tooltip;

    // Tool Tips
    private static final String SERIAL_NUMBER_TOOL_TIP = Messages.InstrumentTreeNode_SERIAL_NUMBER_TOOL_TIP;
    private static final String STREAMING_STATUS_TOOL_TIP = Messages.InstrumentTreeNode_STREAMING_STATUS_TOOL_TIP;

    /**
     * The three streaming icons come from the images plug-in registry; the poller chooses which
     * one the node shows.
     */
    private static final Image STREAMING_ACTIVE_IMAGE =
        Activator.getDefault().getImageRegistry().get("icons/navigator/streaming_active.png");
    private static final Image STREAMING_ENABLED_IMAGE =
        Activator.getDefault().getImageRegistry().get("icons/navigator/streaming_enabled.png");
    private static final Image STREAMING_STOPPED_IMAGE =
        Activator.getDefault().getImageRegistry().get("icons/navigator/streaming_stopped.png");

    /**
     * These icons are shared by the auto-stop, auto-download and auto-deploy columns through
     * getImageforAutoDeployState.
     */
    private static final Image AUTO_DEPLOY_ACTIVE_IMAGE =
        Activator.getDefault().getImageRegistry().get("icons/auto-deploy/in-progress.png");
    private static final Image AUTO_DEPLOY_COMPLETED_IMAGE =
        Activator.getDefault().getImageRegistry().get("icons/auto-deploy/complete.png");
    private static final Image AUTO_DEPLOY_FAILED_IMAGE =
        Activator.getDefault().getImageRegistry().get("icons/auto-deploy/error.png");

    /**
     * Status of an automatic step: NONE shows no icon, and WARNING shows the warning icon at most
     * once per node.
     */
    public enum AutoDeployState {
        ACTIVE, COMPLETE, ERROR, NONE, WARNING
    }

    /**
     * Inner class, so the poller reads and writes the enclosing node's fields directly; the
     * constructor creates exactly one.
     */
    public class InstrumentWidgetStateThread extends Thread {
        /**
         * Cleared by stopRunning or after a streaming query error; the loop tests it once per
         * pass.
         */
        private boolean running = true;
        private final IInstrument instrument;

        public InstrumentWidgetStateThread(IInstrument clm) {
            super("InstrumentWidgetStateThread");
            this.instrument = clm;
        }

        /**
         * Chooses the streaming icon by instrument type; null means no icon, which also covers
         * instruments that are neither model type.
         */
        protected Image getStreamingImageForLoggerState() throws RBRInstrumentException {
            if (instrument instanceof ClientL2Model) {
                return getStreamingImageForLoggerStateL2((ClientL2Model) instrument);
            } else if (instrument instanceof ClientLoggerModel) {
                return getStreamingImageForLoggerStateL1((ClientLoggerModel) instrument);
            } else {
                return null;
            }
        }

        /**
         * Streaming off gives null. Streaming on with logging off gives the stopped icon. Logging
         * on with the hardware not streaming gives the enabled icon. Hardware streaming gives the
         * active icon unless threshold data has gone stale.
         */
        protected Image getStreamingImageForLoggerStateL1(ClientLoggerModel instrument) throws RBRInstrumentException {
            boolean isLoggingEnabled = false, isStreamingEnabled = false;
            boolean isHWCurrentlyStreaming = false, isThresholdingEnabled = false;

            isLoggingEnabled = instrument.isLoggingEnabled();
            isStreamingEnabled = instrument.isStreamingEnabled();

            if (isStreamingEnabled) {
                if (!isLoggingEnabled) {
                    return InstrumentTreeNode.STREAMING_STOPPED_IMAGE;
                }
                isHWCurrentlyStreaming = instrument.isHWCurrentlyStreaming();
                if (isHWCurrentlyStreaming) {
                    Long thresholdDataReceivedTime = instrument.getThresholdDataReceivedTime();
                    // Both values are whole seconds: the time since threshold data last arrived
                    // and the sampling period.
                    long timeDif = (System.currentTimeMillis() - thresholdDataReceivedTime) / 1000L;
                    long sampleRate = instrument.getLoggingSamplingPeriod() / 1000L;

                    isThresholdingEnabled = instrument.isThresholdingEnabled();

                    // Staleness is checked only with thresholding on or a period above 20 s.
                    // Periods above 10 s allow 5 s without data, and shorter ones allow two
                    // periods. For example, with thresholding and a 4 s period, 9 s of silence
                    // exceeds 8 and shows the enabled icon.
                    if (isThresholdingEnabled || (sampleRate > 20L)) {
                        if (((sampleRate > 10L) && (timeDif > 5L)) || ((sampleRate <= 10L) && (timeDif > (sampleRate * 2L)))) {
                            // Threshold instruments
                            return InstrumentTreeNode.STREAMING_ENABLED_IMAGE;
                        }
                    }
                    return InstrumentTreeNode.STREAMING_ACTIVE_IMAGE;
                }
                return InstrumentTreeNode.STREAMING_ENABLED_IMAGE;
            }

            return null;
        }

        protected Image getStreamingImageForLoggerStateL2(ClientL2Model instrument) {
            // L2 instruments show no icon while initialising or with streaming off; otherwise the
            // icon shows stopped or active by the current streaming state.
            if (instrument.isInitialising() || !instrument.isStreamingEnabled()) {
                return null;
            } else if (!instrument.isCurrentlyStreaming()) {
                return InstrumentTreeNode.STREAMING_STOPPED_IMAGE;
            }

            return InstrumentTreeNode.STREAMING_ACTIVE_IMAGE;
        }

        @Override
        public void run() {
            // isSupported was set by the constructor; it is read again after initialisation, where
            // any exception counts as unsupported.
            if (!isSupported) {
                return;
            }
            waitForInstrumentToInitialize();

            try {
                isSupported = instrument.isSupported();
            } catch (Exception e) {
                isSupported = false;
            }

            if (!isSupported) {
                return;
            }

            try {
                // Polls once a second until the workbench display is disposed or running is
                // cleared. Because |= does not short-circuit, all four updates run every pass and
                // each stores its new value.
                while (!PlatformUI.getWorkbench().getDisplay().isDisposed() && running) {
                    Thread.sleep(1000);

                    boolean changed = false;

                    changed |= updateSteamingImage();

                    changed |= updateLoggerState();

                    changed |= updateDownloadState();

                    changed |= updateAutoDeploymentState();

                    if (changed) {
                        // syncExec runs the refresh on the UI thread and blocks the poller until
                        // it finishes; disposed nodes are skipped.
                        PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
                            if (!isDisposed()) {
                                try {
                                    InstrumentTreeNode.this.getViewer().refresh(InstrumentTreeNode.this);
                                    // Tree viewers are also redrawn so the column icons repaint
                                    // straight away.
                                    if (getViewer() instanceof TreeViewer) {
                                        ((TreeViewer) getViewer()).getTree().redraw();
                                    }
                                } catch (Exception e1) {
                                    LOG.error(e1.getMessage(), e1);
                                }
                            }
                        });
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt, such as one from stopRunning during sleep, ends the loop, and the
                // interrupt flag is set again.
                interrupt();
            }
        }

        /**
         * Consumes the flag set through setAutoDeployStateChanged, so one setter call yields one
         * refresh.
         */
        private boolean updateAutoDeploymentState() {
            if (autoDeployStateChanged) {
                autoDeployStateChanged = false;
                return true;
            }

            return false;
        }

        public void stopRunning() {
            running = false;
            // Interrupting wakes the thread from its one-second sleep so it ends without waiting
            // for the next pass.
            interrupt();
        }

        /**
         * Compares whole values: progress moving from 41.2 to 41.9 reports no change, while 41.9
         * to 42.0 does. On a query error the old value stays and no change is reported.
         */
        private boolean updateDownloadState() {
            int previousPercent = (int) downloadProgress;

            try {
                downloadProgress = instrument.getDownloadProgress();
            } catch (RBRInstrumentException e) {
                LOG.error(e.getMessage());
            }

            if ((int) downloadProgress != previousPercent) {
                return true;
            }
            return false;
        }

        /**
         * ClientL2Model is tested first and gives its own state; the older model maps logging on
         * or off to two states. Any of the three instrument exceptions sets DISABLED_ERROR. Other
         * instrument types keep the current state.
         */
        private boolean updateLoggerState() {
            boolean error = false;

            InstrumentState previous = state;

            try {
                if (instrument instanceof ClientL2Model) {
                    state = ((ClientL2Model) instrument).getInstrumentState();
                } else if (instrument instanceof ClientLoggerModel) {
                    state = ((ClientLoggerModel) instrument).isLoggingEnabled()
                        ? RBRInstrumentState.STATE_LOGGING
                        : RBRInstrumentState.STATE_LOGGING_STOPPED;
                }
            } catch (RBRFatalException | RBRErrorException | RBRWarningException e) {
                error = true;
            }

            if (error) {
                state = L2State.DISABLED_ERROR;
            }

            if (previous != state) {
                return true;
            }

            return false;
        }

        /**
         * A streaming query error stops the poller after this pass.
         */
        private boolean updateSteamingImage() {
            try {
                Image previous = streamingImage;
                streamingImage = getStreamingImageForLoggerState();

                if (previous != (getStreamingImageForLoggerState())) {
                    return true;
                }
            } catch (RBRInstrumentException e) {
                LOG.error(e.getMessage());
                running = false;
            }

            return false;
        }

        /**
         * Waits in 500 ms steps while the instrument reports it is initialising; an interrupt ends
         * the wait early, and run then carries on.
         */
        private void waitForInstrumentToInitialize() {
            try {
                while (!PlatformUI.getWorkbench().getDisplay().isDisposed() && instrument.isInitialising()) {
                    Thread.sleep(500);
                }
            } catch (InterruptedException e) {
                LOG.error(e.getMessage());
                interrupt();
            }
        }
    }

    /**
     * Written by the poller, and read by getColumnImage and getToolTip.
     */
    protected Image streamingImage = null;
    /**
     * Acts as a one-shot flag: the first WARNING lookup clears it and returns the warning icon,
     * and later WARNING lookups return null.
     */
    protected Image warningImage = AUTO_DOWNLOAD_WARNING_IMAGE;

    /**
     * Last progress read from the instrument, compared as a whole number by updateDownloadState.
     */
    private double downloadProgress = 0.0;
    private boolean isSupported = false;
    private final InstrumentWidgetStateThread instrumentWidgetStateThread;

    /**
     * Set from outside through setAutoDeployStateChanged and reset by the poller once it has acted
     * on it.
     */
    private boolean autoDeployStateChanged = false;
    /**
     * All three steps start at NONE, so they show no icon until a setter changes them.
     */
    private AutoDeployState autoStopState = AutoDeployState.NONE;
    private AutoDeployState autoDownloadState = AutoDeployState.NONE;
    private AutoDeployState autoDeployState = AutoDeployState.NONE;
    private String autoDeployMessage = "";
    /**
     * Starts as UNKNOWN; both the poller and setState write it.
     */
    private InstrumentState state = L2State.UNKNOWN;

    private final List<ITreeNode> children = new ArrayList<>();

    /**
     * Every constructor call starts a poller thread that lives until dispose, display disposal or
     * a streaming error.
     */
    public InstrumentTreeNode(IInstrument instrument, StructuredViewer viewer) {
        super(instrument, viewer);

        try {
            isSupported = instrument.isSupported();
        } catch (Exception e) {
            isSupported = false;
        }

        instrumentWidgetStateThread = new InstrumentWidgetStateThread(instrument);
        instrumentWidgetStateThread.start();
    }

    @Override
    public void addChild(ITreeNode child) {
        // A child already present by equals is ignored, so the list holds no duplicates.
        if (children.contains(child)) {
            return;
        }
        children.add(child);
    }

    public void removeChild(ITreeNode child) {
        children.remove(child);
    }

    @Override
    public void dispose() {
        // Stops the poller before base disposal, so it no longer queries the instrument for a
        // removed node.
        if (instrumentWidgetStateThread != null && instrumentWidgetStateThread.isAlive()) {
            instrumentWidgetStateThread.stopRunning();
        }
        super.dispose();
    }

    @Override
    public boolean equals(Object obj) {
        // Matches a bare instrument or dataset as well as another node, so lookups by either find
        // this node.
        if (obj instanceof IInstrument) {
            return obj.equals(getInstrument());
        } else if (obj instanceof RuskinDataset) {
            return obj.equals(getDataset());
        }
        return super.equals(obj);
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (adapter.isInstance(getInstrument())) {
            return adapter.cast(getInstrument());
        }
        return (T) Platform.getAdapterManager().getAdapter(this, adapter);
    }

    /**
     * @return the autoDeployMessage
     */
    public String getAutoDeployMessage() {
        return autoDeployMessage;
    }

    @Override
    public ITreeNode[] getChildren() {
        // Returns a new array, so callers cannot change the child list through it.
        return children.toArray(i -> new ITreeNode[i]);
    }

    @Override
    public Image getColumnImage(int columnIndex) {
        Image image = null;
        // Columns 2 to 5 show the streaming, auto-stop, auto-download and auto-deploy icons. The
        // auto-stop icon appears only when the application manager has auto stop enabled. Other
        // columns get no image.
        switch (columnIndex) {
            case 2:
                image = streamingImage;
                break;
            case 3:
                image = ApplicationManager.getSingleton().isAutoStopInstrument() ? getImageforAutoDeployState(autoStopState) : null;
                break;
            case 4:
                image = getImageforAutoDeployState(autoDownloadState);
                break;
            case 5:
                image = getImageforAutoDeployState(autoDeployState);
                break;
        }
        return image;

    }

    private Image getImageforAutoDeployState(AutoDeployState state) {
        Image image = null;
        switch (state) {
            case ACTIVE:
                image = AUTO_DEPLOY_ACTIVE_IMAGE;
                break;
            case COMPLETE:
                image = AUTO_DEPLOY_COMPLETED_IMAGE;
                break;
            case ERROR:
                image = AUTO_DEPLOY_FAILED_IMAGE;
                break;
            case NONE:
                image = null;
                break;
            case WARNING:
                // Only the first WARNING lookup gets the icon, because warningImage is cleared
                // here and never set again.
                if (warningImage != null) {
                    warningImage = null;
                    image = AUTO_DOWNLOAD_WARNING_IMAGE;
                }
                break;
            default:
                image = null;
        }
        return image;
    }

    @Override
    public String getColumnText(int columnIndex) {
        // With no instrument attached, every column shows blank text.
        if (getInstrument() == null) {
            return "";
        }
        if (columnIndex == NavigatorColumn.NODE.getIndex()) {
            return getInstrument().getDisplayName();
        } else if (columnIndex == NavigatorColumn.PROPERTY_1.getIndex()) {
            return "" + getInstrument().getSerialID();
        } else {
            return super.getColumnText(columnIndex);
        }
    }

    @Override
    public NodePainter getPainter() {
        return InstrumentNodePainter.INSTANCE;
    }

    public IDataset getDataset() {
        if (getOriginalObject() == null) {
            return null;
        }
        return ((IInstrument) getOriginalObject()).getDataset();
    }

    @Override
    public IInstrument getInstrument() {
        if (getOriginalObject() == null) {
            return null;
        }
        return (IInstrument) getOriginalObject();
    }

    /**
     * @return the state
     */
    public InstrumentState getState() {
        return state;
    }

    @Override
    public String getToolTip(int columnIndex) {
        // An auto-deploy error replaces the tooltip of every column with the stored message.
        if (isAutoDeployError()) {
            return autoDeployMessage;
        }

        // The node column shows the state message only for instruments with a state machine.
        // Property 2 has a tooltip only while a streaming icon shows, and property 4 only for an
        // auto-download WARNING. Other cases return null.
        if (columnIndex == NavigatorColumn.NODE.getIndex() && getInstrument().hasStateMachine()) {
            return getState().getEnglishMessage();
        } else if (columnIndex == NavigatorColumn.PROPERTY_1.getIndex()) {
            return SERIAL_NUMBER_TOOL_TIP;
        } else if (columnIndex == NavigatorColumn.PROPERTY_2.getIndex()) {
            if (streamingImage != null) {
                return STREAMING_STATUS_TOOL_TIP;
            }
        } else if (columnIndex == NavigatorColumn.PROPERTY_4.getIndex() && autoDownloadState == AutoDeployState.WARNING) {
            return AUTO_DOWNLOAD_WARNING_TOOL_TIP;
        }
        return null;
    }

    @Override
    public int hashCode() {
        // Hashing the instrument matches equals; without an instrument the dataset is also null,
        // so the base hash is used.
        return getInstrument() != null ? getInstrument().hashCode()
            : (getDataset() != null ? getDataset().hashCode() : super.hashCode());
    }

    public boolean isAutoDeployError() {
        // True when any of the three steps is in ERROR; getToolTip then shows autoDeployMessage
        // for every column.
        return autoStopState == AutoDeployState.ERROR
            || autoDownloadState == AutoDeployState.ERROR
            || autoDeployState == AutoDeployState.ERROR
            ? true
            : false;
    }

    /**
     * @param autoDeployMessage
     */
    public void setAutoDeployMessage(String autoDeployMessage) {
        this.autoDeployMessage = autoDeployMessage;
    }

    /**
     * @param state the state to set
     */
    public void setState(InstrumentState state) {
        // The poller overwrites this on its next pass for ClientL2Model and ClientLoggerModel
        // instruments.
        this.state = state;
    }

    /**
     * set the autodeploystate change
     * @param autoDeployStateChanged
     */
    public void setAutoDeployStateChanged(boolean autoDeployStateChanged) {
        // The poller reads and clears this within about a second and refreshes the node once.
        this.autoDeployStateChanged = autoDeployStateChanged;
    }

    /**
     * These setters only store the state; the icons change at the next refresh, for example one
     * requested through setAutoDeployStateChanged.
     */
    public void setAutoStopState(AutoDeployState autoStopState) {
        this.autoStopState = autoStopState;
    }

    public void setAutoDownloadState(AutoDeployState autoDownloadState) {
        this.autoDownloadState = autoDownloadState;
    }

    public void setAutoDeployState(AutoDeployState autoDeployState) {
        this.autoDeployState = autoDeployState;
    }

}
