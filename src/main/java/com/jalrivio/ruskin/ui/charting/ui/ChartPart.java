/*
 * Hosts a workbench view that charts one RSK dataset, either opened from a file or built live from
 * a connected instrument, as a main chart above a thumbnail chart, with a side panel of latest
 * sample values for live views. setDataset builds the charting model on a background daemon
 * thread, publishes it under datasetModelLock, and then finishes widgets, listeners, cursor and
 * toolbar on the UI thread; preDestroy takes the same lock, so a load that completes late cannot
 * publish into a torn-down part. The inner EventBusSubscriptionHandler reacts to model, editor and
 * instrument events, filtering each by datasource or serial ID, and keeps charts and toolbar in
 * step with the model. The inner ToolbarStateManager rebuilds the toolbar on every load and later
 * updates single items by ID. Live loads and rebuild requests meet at a LiveRebuildQueue gate that
 * each load claims and releases through endLiveLoad.
 */
package com.jalrivio.ruskin.ui.charting.ui;

import com.jalrivio.ruskin.common.PeriodLimiter;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelAnnotationChangedEvent;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelAnnotationCreatingEvent;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelAnnotationFilteringEvent;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelAnnotationSelectedEvent;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelMarkerSelectedEvent;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelMarkersChangedEvent;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelRenderersChangedEvent;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelRequestedEvent;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelSampleSelectedEvent;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelSetEvent;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelStatisticsChangedEvent;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelViewableTimeRangeChangedEvent;
import com.jalrivio.ruskin.common.events.editor.SpotlightChangedEvent;
import com.jalrivio.ruskin.common.events.html.HtmlFeedbackProfileSelectedEvent;
import com.jalrivio.ruskin.common.events.instrument.ChartableMarkerReceivedEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentFetchStatusChangedEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentSampleReceivedEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentStreamStatusChangedEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentTimeChangedEvent;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent.UpdateRequest;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.actions.FileOpenErrorDialog;
import com.jalrivio.ruskin.data.dataset.DatasetRegistry;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.filereaders.LiveRSKDBReader;
import com.jalrivio.ruskin.data.filewriters.rsk.LiveRskWriter;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.IStaticPlotView;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationNavigator;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.data.model.channel.Channel;
import com.jalrivio.ruskin.data.model.marker.Marker;
import com.jalrivio.ruskin.data.model.marker.MarkerSeverity;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.manager.ConnectionManager;
import com.jalrivio.ruskin.feature.Features;
import com.jalrivio.ruskin.rcp.Activator;
import com.jalrivio.ruskin.ui.actions.DetectCastsAction;
import com.jalrivio.ruskin.ui.charting.CursorArrowListener;
import com.jalrivio.ruskin.ui.charting.event.AutorangeEventSubscriber;
import com.jalrivio.ruskin.ui.charting.jfree.extensions.ExclusionaryTimeline;
import com.jalrivio.ruskin.ui.charting.ui.action.ActionDescription;
import com.jalrivio.ruskin.ui.charting.ui.action.CreateAnnotationMenuCreator;
import com.jalrivio.ruskin.ui.charting.ui.action.ExportPlotDialog;
import com.jalrivio.ruskin.ui.charting.ui.action.LiveViewTimeRangeMenuCreator;
import com.jalrivio.ruskin.ui.charting.ui.action.NavigationFilterContribution;
import com.jalrivio.ruskin.ui.charting.ui.action.NavigationIndexContribution;
import com.jalrivio.ruskin.ui.charting.ui.action.PlotExporter;
import com.jalrivio.ruskin.ui.charting.ui.action.RendererTypeActionMenuCreator;
import com.jalrivio.ruskin.ui.charting.ui.action.ShowChannelActionMenuCreator;
import com.jalrivio.ruskin.ui.charting.ui.action.ShowCollapsedActionMenuCreator;
import com.jalrivio.ruskin.ui.charting.ui.action.ShowMarkerActionMenuCreator;
import com.jalrivio.ruskin.ui.charting.ui.action.ShowScheduleActionMenuCreator;
import com.jalrivio.ruskin.ui.charting.ui.action.ToolbarGroup;
import com.jalrivio.ruskin.ui.charting.ui.widget.ChartableInstrument;
import com.jalrivio.ruskin.ui.charting.ui.widget.LiveSampleComposite;
import com.jalrivio.ruskin.ui.charting.ui.widget.MainChart;
import com.jalrivio.ruskin.ui.charting.ui.widget.SwtChart;
import com.jalrivio.ruskin.ui.charting.ui.widget.ThumbnailChart;
import com.jalrivio.ruskin.ui.logger2.Chartable;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.markers.MarkerImages;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.services.IDisposable;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.Range;

/**
 * Implements IStaticPlotView so other components can query and drive the selected sample,
 * statistics and channel visibility; most of those queries answer a neutral value such as null, -1
 * or 0 when no model is loaded.
 */
public class ChartPart extends ViewPart implements IStaticPlotView
{
    /**
     * Workbench view ID for this part; getCurrent finds instances through the active page's view
     * references rather than by this ID.
     */
    public static final String ID = "com.jalrivio.ruskin.rcp.ui.views.chart";
    private static final Logger LOG = Logger.getLogger(ChartPart.class);
    
    /**
     * Dataset types whose samples are not populated around a selection:
     * updateSelectedIndexedDataItem skips populateDataSamplesFromIndices for these types and for
     * every live view.
     */
    private static final EnumSet<DBType> STATIC_SAMPLES_DATASET_TYPES = EnumSet.of(
            DBType.PCAL, DBType.PCALDEEP,
            DBType.PCALDEADWEIGHT, DBType.PCAL_KW, DBType.PA10_CAL,
            DBType.PA10_DEEP_CAL, DBType.PAA10_CAL,
            DBType.RADIOMETER_CALIBRATION, DBType.TCAL);
    
    //@formatter:off
    
    private EventBusSubscriptionHandler eventBusSubscriptionHandler     = new EventBusSubscriptionHandler();
    /**
     * Both managers are set to null by preDestroy, so code that can run after teardown, such as
     * the instrument status handlers, tests toolbarStateManager for null before using it.
     */
    private ToolbarStateManager         toolbarStateManager             = new ToolbarStateManager();
    
    /**
     * Kept for initializeListeners, which registers the arrow key filter on this composite's
     * Display and hooks part teardown to its disposal.
     */
    private Composite                   parent;
    /**
     * Outer splitter holding chartSplitter and, for live views only, the LiveSampleComposite that
     * setupLiveView adds beside it.
     */
    private SashForm                    mainSideSplitter;
    /**
     * Inner splitter holding the main chart above the thumbnail chart; the progress monitor part
     * is also created inside it while a load or refresh runs.
     */
    private SashForm                    chartSplitter;
    /**
     * Replaced on every load and disposed when a refresh swaps it for the progress bar, so code
     * touching it between those points checks isDisposed first.
     */
    private SwtChart                    thumbnailChart;
    private SwtChart                    mainChart;
    /**
     * Created once for a live view and reused across reloads; setupLiveView rebinds it to each new
     * model.
     */
    private LiveSampleComposite         liveSampleComposite;
    /**
     * While this widget exists and is not disposed, refresh and rebuild requests are ignored as
     * duplicates; disposeOfOldWidgets disposes it when a load finishes, which lets the next
     * refresh through.
     */
    private ProgressMonitorPart         monitorPart;
    /**
     * Throttles setLatestSampleValues; calls the limiter rejects are dropped, not queued for
     * later.
     */
    private PeriodLimiter               frequencyLimiter                = new PeriodLimiter(1, 500);
    
    /**
     * The chartable most recently passed to setDataset; createLiveDataset and rebuildLiveDataset
     * close its dataset before building a replacement.
     */
    private Chartable chartable;
    /**
     * Non-null only for a live view; volatile because event handlers on bus threads read it while
     * setDataset and preDestroy write it.
     */
    private volatile ClientL2Model      instrument                      = null;
    /**
     * Written under datasetModelLock by setupDatasetModel and preDestroy but read without the lock
     * elsewhere; it is null before the first load completes and after teardown.
     */
    private volatile DatasetChartingModel datasetModel                  = null;
    
    /**
     * Set first in preDestroy; the background load checks it under datasetModelLock and UI
     * callbacks check it before touching widgets, so work on a torn-down part is abandoned.
     */
    private volatile boolean            destroyed                       = false;
    
    // Used to safely swap the dataset model during loading; see setDataset().
    // synchronized (datasetModelLock) guards writes/reads of datasetModel and
    // ordering against preDestroy(), which must dispose the live model and the
    // live-sample processor atomically with respect to a load completing.
    private final Object                datasetModelLock                = new Object();
    
    /**
     * Empty until setSecondaryViewId is called.
     */
    private String                      secondaryViewId                 = "";
    /**
     * Passed by updateSelectedSample as the notify flag when selection changes reach the data
     * items; the inner updateSampleIndex and updateSampleTime set it around one selection change
     * and then put it back to true.
     */
    private volatile boolean            notifyDataItemChanged           = true;
    /**
     * Cleared while a zoom action changes the autorange state itself, so updateAutoRange does not
     * rewrite the autorange checkbox in the middle of that change.
     */
    private volatile boolean            allowAutoRangeUpdates           = true;
    /**
     * Cleared at the start of setDataset and set only at the end of its UI-thread phase; the
     * sample and marker handlers drop events while it is false.
     */
    private volatile boolean        enableInstrumentUpdates         = false; // don't accept instrument updates until all prior settings are reapplied
    /**
     * Forwards part visibility changes to setChartsPartVisible; added in postConstruct and removed
     * in preDestroy.
     */
    private final PartVisibilityListener partVisibilityListener = new PartVisibilityListener(this, this::setChartsPartVisible);
    /**
     * One processor for the part's whole life: it is stopped, reset and restarted per instrument
     * serial ID, and always stopped before a live dataset is closed or replaced.
     */
    private final SampleEventProcessor  sampleEventProcessor;
    /**
     * Gate between live loads and rebuild requests: setDataset claims it with startLoad,
     * handleInstrumentTimeChange asks with requestRebuild, and endLiveLoad releases it with
     * endLoad.
     */
    private final LiveRebuildQueue      liveRebuilds                    = new LiveRebuildQueue();
    /**
     * The arrow key filter currently registered on the Display; replaced on every load.
     */
    private SafeSwtEventListener        keyListener                     = null;
    
    //@formatter:on
    
    @Inject
    public ChartPart()
    {
        // The processor is given this part at construction and is never replaced afterwards,
        // because the field is final.
        sampleEventProcessor = new SampleEventProcessor(this);
    }
    
    /**
     * Returns the first ChartPart among the active page's view references whose part is visible,
     * or null when none is; getPart(false) does not create parts that have not been instantiated
     * yet.
     */
    public static ChartPart getCurrent()
    {
        IViewReference[] viewReferences = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getViewReferences();

        return Arrays.stream(viewReferences)
          .filter(r -> r.getPage().isPartVisible(r.getPart(false)))
          .map(r -> (r.getPart(false)))
          .filter(ChartPart.class::isInstance)
          .map(ChartPart.class::cast)
          .findFirst()
          .orElse(null);
    }

    /**
     * Lets anonymous action classes hand over the outer part, where this would name the action
     * instead.
     */
    public ChartPart getChartPart() { return this; }

    @Override
    public final boolean areRawChannelsDisplayed()
    {
        // False when no model is loaded, regardless of any earlier setting.
        if (getDatasetModel() != null && getDatasetModel().isRawChannels())
            return true;
        else
            return false;
    }

    @Override
    public final boolean areStatisticsEnabled()
    {
        // False when no model is loaded, regardless of any earlier setting.
        if (getDatasetModel() != null && getDatasetModel().isStatisticsEnabled())
            return true;
        else
            return false;
    }
    
    /**
     * Replaces the current instrument's live dataset and starts loading it through setDataset;
     * returns the new dataset, or null when there is no instrument or creation fails. Teardown
     * order is stop sample processing, close the old dataset, clear the writer, then drop the
     * cached connection for the old file path.
     */
    protected RSKDataset createLiveDataset()
    {
        if (instrument == null)
            return null;
        
        // Stop processing first so that no background work is still writing
        // during the close() and the writer disposal below.
        sampleEventProcessor.stop();
        
        // Release the previous live dataset's resources.
        String oldFilePath = null;
        // The path is read before close so the connection cache entry for the old file can still
        // be named afterwards.
        if (chartable != null && chartable.getDataset() != null)
        {
            oldFilePath = chartable.getDataset().getFileFullPath();
            chartable.getDataset().close();
        }
        
        // Dispose the live writer before discarding its cached connection.
        sampleEventProcessor.clearWriter();
        // Skipped when there was no previous dataset, as on the first live load.
        if (oldFilePath != null)
            ConnectionManager.remove(oldFilePath);
        
        try
        {
            // setDataset only starts the asynchronous load, so the dataset returned here has no
            // charts yet.
            RSKDataset liveDataset = instrument.createLiveDataset();
            setDataset(new ChartableInstrument(liveDataset, instrument));
            return liveDataset;
        }
        catch (RBRFatalException | RBRErrorException e)
        {
            // Creation failures are logged and reported to the caller as a null result.
            LOG.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Creates the progress bar inside chartSplitter, so chartSplitter must already exist; every
     * call replaces the monitorPart field with a new widget.
     */
    public ProgressMonitorPart createMonitorPart()
    {
        monitorPart = new ProgressMonitorPart(chartSplitter, null, -1);
        monitorPart.setBackground(monitorPart.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        monitorPart.setForeground(monitorPart.getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
        
        // Cancelling on disposal lets the load thread's isCanceled check stop a load whose
        // progress bar has been closed.
        monitorPart.addListener(SWT.Dispose, e -> {
            if (monitorPart != null && !monitorPart.isDisposed())
                monitorPart.setCanceled(true);
        });
        
        return monitorPart;
    }
    
    /**
     * Workbench entry point; it builds the splitters and registers the visibility listener, but no
     * chart exists until setDataset finishes a load.
     */
    public final void createPartControl(Composite parent)
    {
        postConstruct(parent);
    }
    
    /**
     * Reports a load failure on the UI thread with the dataset path, or '?' when the dataset is
     * null, and then tears the whole part down through preDestroy; failures raised after teardown
     * are only logged.
     */
    private void displayError(IDataset dataset, Exception exception)
    {
        if (destroyed)
        {
            LOG.info("Ignoring a dataset failure raised after the chart part was destroyed: " + exception.getMessage(), exception);
            return;
        }
        
        // asyncExec lets the background load thread call this without touching widgets itself.
        Display.getDefault().asyncExec(() ->
        {
            String message = String.format("[%s] %s", dataset == null ? "?" : dataset.getFileFullPath(), exception.getMessage());
            LOG.error(message, exception);
            Dialog dialog = new FileOpenErrorDialog(Display.getDefault().getActiveShell(), dataset == null ? "?" : dataset.getFileFullPath(), exception.getMessage());
            dialog.open();
            
            // After a failed load the part no longer has widgets, model or registry entry, so it
            // is torn down rather than left half built.
            preDestroy();
        });
    }

    /**
     * preDestroy runs while the site and action bars still exist; it may already have run from
     * displayError or the parent's dispose listener, and most of its steps test their field for
     * null first.
     */
    @Override
    public void dispose()
    {
        preDestroy();
        
        getSite().setSelectionProvider(null);
        getViewSite().getActionBars().getToolBarManager().removeAll();
        getViewSite().getActionBars().getMenuManager().removeAll();
        getViewSite().getActionBars().updateActionBars();

        super.dispose();
    }

    /**
     * Marks the end of an (attempted) load of the live dataset. Frees the in-flight gate and, if another rebuild was requested meanwhile, runs it now.
     * {@code loaded} reports whether the load actually completed.
     */
    private void endLiveLoad(final Object liveLoad, final boolean loaded)
    {
        // A null token means a non-live load, which never claimed the gate; a pending rebuild
        // reported by endLoad is dropped when the part is destroyed or no longer has an
        // instrument.
        if (liveLoad != null && liveRebuilds.endLoad(liveLoad, loaded) && !destroyed && getInstrument() != null)
            eventBusSubscriptionHandler.rebuildLiveDataset();
    }

    /**
     * Adapts to the current dataset when it is an instance of the requested type; getDataset can
     * create a live dataset as a side effect.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getAdapter(Class<T> adapter)
    {
        if (adapter.isInstance(getDataset()))
            return adapter.cast(getDataset());
        
        return super.getAdapter(adapter);
    }

    /**
     * Unlike getAnnotations there is no null check, so this requires a loaded model.
     */
    private final AnnotationNavigator getAnnotationNavigator() { return getDatasetModel().getAnnotationNavigator(); }
    /**
     * Returns a new empty set when no model is loaded, so callers can iterate without a null
     * check.
     */
    public Set<Annotation> getAnnotations() { return getDatasetModel() == null ? new TreeSet<>() : getDatasetModel().getAnnotations(); }

    /**
     * The object that synchronized components should operate over: the instrument for a live view, otherwise the dataset.
     * 
     * @return The object to use to identify the contents of this chart view.
     */
    public Object getContextObject()
    {
        return getInstrument() == null ? getDataset() : getInstrument();
    }

    /**
     * For a live view returns the instrument's dataset, creating one through createLiveDataset
     * when it has none, which also starts a chart load; otherwise returns the model's dataset, or
     * null before the first load.
     */
    public final RSKDataset getDataset()
    {
        if (instrument != null)
        {
            if (instrument.getDataset() == null)
                return createLiveDataset();
            else
                return (RSKDataset) instrument.getDataset();
        }
        else if (getDatasetModel() != null)
            return getDatasetModel().getDataset();
        else
            return null;
    }

    public Chartable getChartable()
    {
        return chartable;
    }
    
    public final DatasetChartingModel getDatasetModel() { return datasetModel; }
    public final IDataset getExportDataset() { return getDataset(); }
    public ClientL2Model getInstrument() { return instrument; }
    
    /**
     * Title source, in order: instrument name and serial identifier for a live view, the current
     * dataset's file name, the argument's file name, then 'Unknown'. setDataset sets instrument
     * before calling this, so a live view always gets the instrument name.
     */
    private String getInstrumentOrDatasetName(IDataset iDataset)
    {
        if (getInstrument() != null)
            return getInstrument().getInstrumentNameSerialNumberIdentifier();
        else if (getDataset() != null)
            return getDataset().getFilename();
        else if (iDataset != null)
            return iDataset.getFilename();
        else
            return "Unknown";
    }
    
    public final String getSecondaryViewId() { return secondaryViewId; }

    /**
     * These IStaticPlotView getters answer null, -1 or 0 before a model is loaded and after
     * teardown instead of failing.
     */
    @Override
    public final Sample getSelectedSampleSample()
    {
        return this.getDatasetModel() == null ? null : getDatasetModel().getSelectedSample();
    }
    
    @Override
    public final int getSelectedSampleIndex()
    {
        return this.getDatasetModel() == null ? -1 : getDatasetModel().getSelectedSampleIndex();
    }
    
    @Override
    public final long getSelectedSampleTime()
    {
        return this.getDatasetModel() == null ? -1 : getDatasetModel().getSelectedSampleTime();
    }

    @Override
    public final int getStatisticsSampleSize()
    {
        return this.getDatasetModel() == null ? 0 : getDatasetModel().getStatisticsSampleSize();
    }
    
    @Override
    public long getStatisticsTimeRange()
    {
        return this.getDatasetModel() == null ? 0 : getDatasetModel().getStatisticsTimeRange();
    }

    /**
     * Requires a loaded model; it is only reached while building the toolbar, which happens after
     * setupDatasetModel has published the model.
     */
    private boolean hasSamples()
    {
        if (datasetModel.getDataset().hasSamples())
            return true;
        else
            return false;
    }
    
    /**
     * Called once per load, right after the charts have been rebuilt.
     */
    private void initializeCursor()
    {
        thumbnailChart.initializeCursor();
    }
    
    /**
     * Builds only the splitter skeleton and the progress monitor part, so progress can show during
     * the first load; charts are added when a load completes.
     */
    private final void initializeGui(Composite parent)
    {
        this.parent = parent;
        mainSideSplitter = new SashForm(parent, 538181888);
        chartSplitter = new SashForm(mainSideSplitter, 538182144);
        createMonitorPart();
    }
    
    /**
     * Rebuilds the whole toolbar for the current model and then sets the marker icon; the action
     * bars refresh is queued to run after the current UI event.
     */
    private final void initializeToolbar()
    {
        toolbarStateManager.initialize();
        toolbarStateManager.updateMarkerVisibility();
        Display.getDefault().asyncExec(() -> getViewSite().getActionBars().updateActionBars());
    }
    
    /**
     * Compares with the active part of the active page, so it is false whenever another view has
     * focus.
     */
    public boolean isActivePart() { return this.equals(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart()); }
    
    /**
     * True exactly when an instrument is attached, that is for live views.
     */
    public boolean isCapabableOfLiveView()
    {
        if (getInstrument() != null)
            return true;
        else
            return false;
    }

    /**
     * Always false for this part.
     */
    @Override
    public final boolean isChannelPlotMode()
    {
        return false;
    }
    
    private boolean instrumentSupportsMultiSchedule()
    {
        if (this.instrument != null && this.instrument.supportsMultiSchedule())
            return true;
        else
            return false;
    }
    
    /**
     * Goes through getDataset, so on a live view without a dataset it creates one.
     */
    public final boolean isSetupComplete()
    {
        if (getDataset() != null)
            return true;
        else
            return false;
    }

    /**
     * Only a vertical plot orientation counts; a missing or disposed main chart gives false.
     */
    protected boolean isMainChartTimeDomainBased()
    {
        if (mainChart != null && !mainChart.isDisposed() && mainChart.getChart().getXYPlot().getOrientation().equals(PlotOrientation.VERTICAL))
            return true;
        else
            return false;
    }

    /**
     * Focus goes to the chart splitter, which exists from createPartControl until teardown.
     */
    @Focus
    private final void onFocus()
    {
        if (chartSplitter != null)
            chartSplitter.setFocus();
    }

    /**
     * Must run before any setDataset, because the load needs chartSplitter and monitorPart to
     * exist.
     */
    private final void postConstruct(Composite parent)
    {
        initializeGui(parent);
        getSite().getPage().addPartListener(partVisibilityListener);
    }
    
    /**
     * Orders teardown so concurrent work can notice it: destroyed is set first so a background
     * load sees it under datasetModelLock, event subscriptions end before widgets are disposed,
     * and the model is disposed under the lock. The dataset is captured before instrument is
     * cleared, because getDataset chooses its source from instrument.
     */
    private final void preDestroy()
    {
        destroyed = true;
        
        if (getSite() != null && getSite().getPage() != null)
            getSite().getPage().removePartListener(partVisibilityListener);
        
        if (eventBusSubscriptionHandler != null)
        {
            eventBusSubscriptionHandler.dispose();
            eventBusSubscriptionHandler = null;
        }
        
        // Capture what we need to release outside of the lock
        RSKDataset dataset = getDataset();
        // Whether the dataset was live; passed to DatasetRegistry.remove as its second argument,
        // as releaseAbandonedDataset does with its live flag.
        boolean unlock = instrument != null;

        if (toolbarStateManager != null)
        {
            toolbarStateManager.dispose();
            toolbarStateManager = null;
        }
        
        // Cancelling before disposal stops any load or refresh that is still polling this monitor.
        if (monitorPart != null)
        {
            if (!monitorPart.isDisposed())
                monitorPart.setCanceled(true);
            monitorPart.dispose();
            monitorPart = null;
        }
        
        if (thumbnailChart != null)
        {
            thumbnailChart.dispose();
            thumbnailChart = null;
        }
        
        if (mainChart != null)
        {
            mainChart.dispose();
            mainChart = null;
        }
        
        if (chartSplitter != null)
        {
            chartSplitter.dispose();
            chartSplitter = null;
        }
        
        if (mainSideSplitter != null)
        {
            mainSideSplitter.dispose();
            mainSideSplitter = null;
        }
        
        // Stops a running fetch so no further samples arrive for a part that is going away.
        if (instrument != null)
        {
            if (instrument.isFetching())
                instrument.stopFetching();
            instrument = null;
        }
        
        // The remaining teardown must be atomic with respect to a dataset load
        // completing on the background thread, which publishes its model under
        // the same lock.
        synchronized (datasetModelLock)
        {
            if (sampleEventProcessor != null)
            {
                sampleEventProcessor.stop();
                sampleEventProcessor.clearWriter();
            }

            // Detaches the plot view so the dataset no longer refers to this part.
            if (dataset != null)
                dataset.setPlotView(null);
            
            if (getDatasetModel() != null)
                getDatasetModel().dispose();
            
            datasetModel = null;
        }
        
        // Runs outside the lock because it does not touch datasetModel.
        DatasetRegistry.remove(dataset, unlock, true);
    }

    /**
     * Releases a dataset that failed to finish loading (a load abandoned by {@link #preDestroy()}): detach it from the plot view and close its
     * registry entry.
     */
    private void releaseAbandonedDataset(RSKDataset dataset, boolean live)
    {
        dataset.setPlotView(null);
        // A false result only means the dataset was removed by another path first, which is logged
        // at debug level.
        if (!DatasetRegistry.remove(dataset, live, true))
            LOG.debug("The abandoned dataset was already removed from the registry: " + dataset.getFileFullPath());
    }

    /**
     * Replaces the thumbnail area with a visible progress bar; the rebuild action uses it before
     * recreating caches, and the next load's disposeOfOldWidgets removes the bar again.
     */
    public void resetThumbnailChart()
    {
        thumbnailChart.dispose();
        createMonitorPart();
        monitorPart.setVisible(true);
        chartSplitter.layout(true);
    }
    
    /**
     * Rebuilds the chart plots after channel or domain settings change while keeping the user's
     * viewable range; both also rebuilds the thumbnail. Runs later on the UI thread and expects a
     * loaded model at that time.
     */
    private void reinitializeChartsToCurrentTimeRange(boolean both)
    {
        Display.getDefault().asyncExec(()->
        {
            // Captured before initializeChart so it can be restored afterwards; for example a
            // range of [1000, 5000] is set again after the temporary [0, 1].
            Range r = getDatasetModel().getViewableTimeRange();
            
            if (both && thumbnailChart != null)
            {
                thumbnailChart.initializeChart();
                
                // This is necessary because it corrupts the viewable window to left aligned
                // so we have to do this to unjam. Otherwise the axis does not update its default ranges
                thumbnailChart.getTimeAxis().setRange(0, 1);
                
                // The thumbnail always shows the full dataset time range.
                thumbnailChart.getTimeAxis().setRange(getDatasetModel().getTimeRange());
            }
            
            if (mainChart != null)
                mainChart.initializeChart();
            
            // Same corruption issue as the thumbnail chart; see above
            getDatasetModel().setViewableTimeRange(0L, 1L);
            getDatasetModel().setViewableTimeRange(r);
        }
        );
    }
    
    /**
     * Nothing is persisted when the workbench saves this part.
     */
    @Persist public final void save() { }
    
    @Override
    public final void setCalibrationPoints(Integer[] calibrationPointIndices)
    {
        if (getDatasetModel() != null)
            getDatasetModel().setCalibrationPoints(calibrationPointIndices);
    }

    /**
     * Starts an asynchronous load of the chartable and returns before the charts exist.
     */
    public final void setDataset(Chartable chartable)
    {
        setDataset(null, chartable, -1);
    }
    
    public final void setDataset(IProgressMonitor monitor, Chartable chartable) { setDataset(monitor, chartable, -1);}
    /**
     * Loads a chartable in three phases. The calling thread prepares the live writer and reader
     * for an uninitialised live dataset and claims the live-load gate; a daemon thread builds and
     * publishes the model; the UI thread then rebuilds widgets, listeners, cursor and toolbar and
     * restores the saved view range and annotation. Failures in any phase go to displayError,
     * which ends the part.
     */
    @SuppressWarnings("deprecation")
    final void setDataset(IProgressMonitor monitor, Chartable chartable, long selectedTime)
    {
        // Set before the load starts so createLiveDataset and setupDatasetModel see this
        // chartable.
        this.chartable = chartable;
        this.enableInstrumentUpdates = false;
        RSKDataset dataset = chartable.getDataset();
        this.instrument = chartable.getInstrument();
        // Captured once so the background thread and both finally blocks agree on whether this
        // load claimed the gate.
        boolean liveDataset = instrument != null;
        
        // The title is set before loading so the tab shows the name while the progress bar runs.
        this.setPartName(getInstrumentOrDatasetName(dataset));

        try
        {
            if (instrument != null && !chartable.isDatasetInitialized())
            {
                // With neither logging nor streaming enabled, the live dataset is filled by
                // fetching.
                if (!instrument.isLoggingEnabled() && !instrument.isStreamingEnabled())
                {
                    chartable.setSamplingMode(SamplingMode.FETCHING);
                }
                
                // Set up the dataset's live writer and reader before the load runs.
                LiveRskWriter liveRskWriter = new LiveRskWriter(dataset);
                sampleEventProcessor.setWriter(liveRskWriter);
                dataset.setLiveDataReader(new LiveRSKDBReader(new File(liveRskWriter.getFileLocation())));
            }
            
            // Claim the in-flight live load before the background load starts; none for a non-live dataset.
            Object liveLoad = liveDataset ? liveRebuilds.startLoad() : null;

            // set background thread
            Thread thread = new Thread(() ->
            {
                // Whether ownership of the gate has been handed to the UI thread; the finally releases it only if not.
                boolean handedOff = false;

                try
                {
                    // False means preDestroy ran first and has already disposed the model; the
                    // dataset is released here because no chart will own it.
                    if (!setupDatasetModel(dataset, instrument))
                    {
                        LOG.info(
                            "Abandoning dataset initialisation: the chart part was destroyed while the dataset was loading.");
                        releaseAbandonedDataset(dataset, liveDataset);
                        return;
                    }
                    
                    // Announces this part's context object once the model is published.
                    new EventManager().send(new SpotlightChangedEvent(this, getContextObject()));
                    
                    // If user hits "close" during validation, cause this thread to stop
                    if (monitorPart != null && !monitorPart.isDisposed() && monitorPart.isCanceled())
                        throw new InterruptedException("Validation of dataset was interrupted.  This is typically due to closing or reopening the file before data processing was completed.");

                    // Finish setup on the UI thread
                    Display.getDefault().asyncExec(() ->
                    {
                        // Reported to endLiveLoad; true only if every step below completed.
                        boolean loaded = false;

                        try
                        {
                            // The part can be torn down between the asyncExec call and this run;
                            // loaded then stays false.
                            if (destroyed)
                                return;

                            this.notifyDataItemChanged = true; // reset whatever last value may have been set

                            // Old charts, the monitor part and the live panel are disposed before
                            // new ones are built into the same splitters.
                            disposeOfOldWidgets();
                            
                            // Returning here still releases the gate through the finally block.
                            if (chartSplitter == null || chartSplitter.isDisposed())
                                return; // race condition occurred

                            // Order matters: listeners and cursor need the new charts, and the
                            // toolbar reads both the model and the main chart's autorange state.
                            createAndLayoutChartsInSplitter();

                            initializeListeners();
                            initializeCursor();
                            initializeToolbar();

                            // Derive the chart view range and last annotation
                            // selection from the model's ChartViewService
                            Range chartViewRange = getDatasetModel().getChartViewService().getTimeAxisRange();
                            AnnotationType lastAnnotationType = getDatasetModel().getChartViewService().getRecentAnnotationType();
                            int lastAnnotationIdx = getDatasetModel().getChartViewService().getRecentAnnotation();

                            // If the recent annotation is type X, set toolbar to
                            // use it; otherwise, default to Profile
                            getAnnotationNavigator().setFilter(lastAnnotationType != null && lastAnnotationIdx >= 0 ? lastAnnotationType : AnnotationType.PROFILE);
                            getAnnotationNavigator().gotoRecentOrFirst();

                            // Applied after annotation navigation, so the saved range is the one
                            // left in effect.
                            getDatasetModel().setViewableTimeRange(chartViewRange);

                            // For a live view this creates or rebinds the side panel to the new
                            // model.
                            setupLiveView();

                            this.enableInstrumentUpdates = true;

                            // The model was built paused in setupDatasetModel; unpausing last
                            // means it only runs with every widget in place.
                            datasetModel.setPaused(false);

                            loaded = true;
                        }
                        catch (Exception e2)
                        {
                            // A failure here leaves loaded false, so endLiveLoad is told the load
                            // did not complete.
                            displayError(dataset, e2);
                            DatasetRegistry.remove(dataset);
                        }
                        finally
                        {
                            // Free the live-load gate and run any rebuild requested while this load was in flight
                            endLiveLoad(liveLoad, loaded);
                        }
                    });

                    // The UI thread now owns the gate and will release it
                    handedOff = true;

                    // Announces the published model on the event bus; skipped if teardown has
                    // already cleared it.
                    if (datasetModel != null)
                        new EventManager().post(new DatasetChartingModelSetEvent(this, datasetModel));
                }
                catch (Exception e)
                {
                    // Covers model build failures and the cancellation raised above when the
                    // progress bar was cancelled.
                    displayError(dataset, e);
                    DatasetRegistry.remove(dataset);
                }
                finally
                {
                    // Free the live-load gate if this load failed before handing ownership to the UI thread
                    if (!handedOff)
                        Display.getDefault().asyncExec(() -> endLiveLoad(liveLoad, false));
                }
            });
            
            thread.setName("Dataset init"); // Set thread name for easier identification
            thread.setDaemon(true); // No need to keep for application to close
            thread.start();
        }
        catch (Exception e)
        {
            // Covers failures before the thread starts, such as creating the live writer or
            // reader, which happen before the gate is claimed.
            displayError(dataset, e);
            DatasetRegistry.remove(dataset);
        }
    }

    /**
     * Swaps the display-wide arrow key filter for one bound to the new main chart and model. The
     * parent dispose hook is added only on the first call, while keyListener is still null; it
     * reads the field, so at disposal it removes whichever filter is current and then tears the
     * part down.
     */
    private void initializeListeners()
    {
        if (keyListener != null)
            parent.getDisplay().removeFilter(SWT.KeyDown, keyListener);
        else
            parent.addDisposeListener(event ->
            {
                try
                {
                    parent.getDisplay().removeFilter(SWT.KeyDown, keyListener);
                    preDestroy();
                }
                catch (Exception e)
                {
                    LOG.error(e.getMessage(), e);
                }
            });
        keyListener = new CursorArrowListener(this, mainChart, datasetModel);
        parent.getDisplay().addFilter(SWT.KeyDown, keyListener);
    }
    
    /**
     * Runs on the load thread: builds and configures a paused model, then publishes it under
     * datasetModelLock unless the part was destroyed; false tells the caller it must release the
     * dataset itself.
     */
    private boolean setupDatasetModel(RSKDataset dataset, ClientL2Model instrument)
    {
        // Only file loads report progress to the monitor part; live loads use a
        // NullProgressMonitor.
        DatasetChartingModel model = new DatasetChartingModel(dataset, instrument == null && monitorPart != null ? new ThreadProgessMonitorWrapper(monitorPart) : new NullProgressMonitor());
        // Raw channels are only allowed for non-live, non-EasyParse, single-schedule datasets
        model.setAllowRawChannels(instrument == null && !model.isEasyParse() && !dataset.hasMultiScheduleSchema());
        // Stays paused until the UI-thread phase of setDataset calls setPaused(false).
        model.setPaused(true);

        // A model with no stored viewable range starts by showing its full time range.
        if (model.getViewableTimeRange() == null)
            model.initializeViewableTimeRange(model.getTimeRange());
        
        // Live means the instrument is streaming or fetching at the moment of the load.
        if (instrument != null)
            model.setLive(instrument.isCurrentlyStreaming() || instrument.isFetching());
        
        // Publish under the lock so preDestroy() cannot dispose the model mid-way; on a destroyed part,
        // dispose the freshly built model (the caller releases the dataset).
        synchronized (datasetModelLock)
        {
            if (destroyed)
            {
                model.dispose();
                return false;
            }

            datasetModel = model;
            
            if (instrument != null)
            {
                // Started under the lock so a concurrent preDestroy, which stops the processor
                // under the same lock, cannot run between publishing and starting.
                sampleEventProcessor.start(chartable.getSerialID());
            }

            return true;
        }
    }
    
    /**
     * Builds the main chart and then the thumbnail in chartSplitter; creation order sets their
     * order in the splitter, and weights 8000 and 2000 give the main chart four fifths of the
     * space.
     */
    private void createAndLayoutChartsInSplitter()
    {
        mainChart = new MainChart(chartSplitter, SWT.NONE, datasetModel);
        
        // Keeps the autorange toolbar checkbox in step with autorange changes made by the chart
        // itself.
        mainChart.subscribe((AutorangeEventSubscriber) e -> toolbarStateManager.updateAutoRange());
        
        thumbnailChart = new ThumbnailChart(chartSplitter, SWT.NONE, datasetModel);
        
        chartSplitter.setBackground(chartSplitter.getDisplay().getSystemColor(SWT.COLOR_GRAY));
        chartSplitter.setWeights(new int[] { 8000, 2000 });
        chartSplitter.requestLayout();
    }
    
    /**
     * Creates the side panel once for a live view and rebinds it to the current model on every
     * load; non-live views never get a panel.
     */
    private void setupLiveView()
    {
        if (isCapabableOfLiveView() && (liveSampleComposite == null || liveSampleComposite.isDisposed()))
        {
            liveSampleComposite = new LiveSampleComposite(mainSideSplitter, SWT.NONE, getDatasetModel());
            mainSideSplitter.setBackground(mainSideSplitter.getDisplay().getSystemColor(SWT.COLOR_GRAY));
            mainSideSplitter.setWeights(new int[] { 8000, 2000 });
            mainSideSplitter.pack();
        }
        
        if (liveSampleComposite != null)
        {
            liveSampleComposite.setModel(datasetModel);
            // Clears values left from the previous model before showing the current ones, passing
            // the dataset's UTC offset as a double.
            liveSampleComposite.setLatestSampleValues(null);
            liveSampleComposite.setCurrentSampleValues(getDatasetModel().getDataset().getParameters().getOffsetFromUTC().doubleValue());
        }
    }
    
    /**
     * Disposing the monitor part also cancels it through its dispose listener and lets later
     * refresh requests through.
     */
    private void disposeOfOldWidgets()
    {
        if (monitorPart != null)
            monitorPart.dispose();
        
        if (mainChart != null)
            mainChart.dispose();
        
        if (thumbnailChart != null)
            thumbnailChart.dispose();
        
        if (liveSampleComposite != null && !liveSampleComposite.isDisposed())
            liveSampleComposite.dispose();
    }

    public final void setFocus() { onFocus(); }
    
    public final void setSecondaryViewId(String secondaryId) { this.secondaryViewId = secondaryId; }
    
    /**
     * Channel IDs are one based while the argument is zero based: index 2 shows only the channel
     * with ID 3 and hides all others.
     */
    @SuppressWarnings("deprecation")
    @Override
    public final void showOnlyChannel(int channelIndexToViewOnly)
    {
        List<Channel> dataModels = getDatasetModel().getChannels();
        for (Channel channel : dataModels)
        {
            getDatasetModel().setRendererVisibleForChannel(channel, channel.getId() == channelIndexToViewOnly + 1);
        }
        mainChart.updateChart();
        thumbnailChart.updateChart();
    }

    /**
     * Keys compare ignoring case; every channel of the type stays visible and all others are
     * hidden.
     */
    @SuppressWarnings("deprecation")
    @Override
    public final void showOnlyChannelType(IChannelType channelType)
    {
        List<Channel> dataModels = getDatasetModel().getChannels();
        for (Channel channel : dataModels)
            getDatasetModel().setRendererVisibleForChannel(channel, channel.getKey().equalsIgnoreCase(channelType.getKey()));
        
        mainChart.updateChart();
        thumbnailChart.updateChart();
    }

    /**
     * Unlike the inner handler's overloads, these public versions leave notifyDataItemChanged
     * untouched.
     */
    @Override public final void updateSampleIndex(int sampleIndex) { getDatasetModel().setSelectedSampleIndex(sampleIndex); }
    @Override public final void updateSampleTime(long unixTimestamp) { getDatasetModel().setSelectedSampleIndexFromTime(unixTimestamp);}
    public Shell getShell() { return this.getViewSite().getShell(); }
    public ProgressMonitorPart getProgressMonitorPart() { return monitorPart; }
    /**
     * Requires a loaded model.
     */
    public void recreateCaches() { getDatasetModel().getSampleManager().recreateCaches(); }
    
    public void resetLiveComposite()
    {
        // Capture the model this reset targets. If a rebuild swaps datasetModel to a new model before the async runs, this reset is stale and must not
        // be applied to the rebuilt model.
        final DatasetChartingModel captured = datasetModel;
        Display.getDefault().asyncExec(() ->
        {
            // The panel is cleared even when the captured model is stale; only the selection reset
            // is skipped.
            liveSampleComposite.setLatestSampleValues(null);

            if (captured != null && captured == datasetModel)
            {
                RSKDataset dataset = captured.getDataset();
                // The selection is cleared only while the RSK file connection is still open.
                if (dataset != null && dataset.getRskFile() != null && dataset.getRskFile().isConnectionOpen())
                    captured.setSelectedSampleIndex(-1);
            }
        });
    }
    
    /**
     * May be called off the UI thread; the panel is updated later on it, and throttled calls are
     * simply dropped.
     */
    public void setLatestSampleValues(final Sample sample, final List<Marker> markers)
    {
        if (frequencyLimiter.incrementAndCheck() && liveSampleComposite != null && !liveSampleComposite.isDisposed())
            Display.getDefault().asyncExec(() -> liveSampleComposite.setLatestSampleValues(sample, markers));
    }

    /**
     * Updates plots using the provided timeline data. Also updates the time axis of the plots if required.
     * @param timeline the timeline to use as the data source of the plots.
     */
    public void updateLiveCharts(ExclusionaryTimeline timeline)
    {
        //Updates the plots without messing up the time axis limits.
        updateChart(mainChart, timeline);
        //Updates the thumbnail plot and resets the time axis of the thumbnail plot to its max time range.
        updateThumbnailChart(thumbnailChart, timeline);
    }

    /**
     * Sets the Timeline object of a plot.
     * @param chart Chart to update
     * @param timeline Timeline object to set
     */
    private void updateChart(SwtChart chart, ExclusionaryTimeline timeline)
    {
        // Does nothing before charts exist or after they are disposed.
        if (chart != null && !chart.isDisposed())
        {
            DateAxis axis = chart.getTimeAxis();
            if (axis != null)
            {
                //Stop notify while changing settings.
                chart.getChart().setNotify(false);
                //Stop using the time axis limits as reference for the data shown.
                axis.setAutoRange(false);
                //Set the max time range displayed to the maximum for the new timeline data
                axis.setDefaultAutoRange(timeline.getMaxRange());
                //Set the new timeline
                axis.setTimeline(timeline);
                //Let the chart notify for changes on its own again.
                chart.getChart().setNotify(true);
            }
        }
    }
    
    /**
     * Sets the Timeline object of a plot and its DateAxis to its maximum range.
     * @param chart Chart to update
     * @param timeline Timeline object to set
     */
    private void updateThumbnailChart(SwtChart chart, ExclusionaryTimeline timeline)
    {
        if (chart != null && !chart.isDisposed())
        {
            DateAxis axis = chart.getTimeAxis();
            if (axis != null)
            {
                //Stop notify while changing settings.
                chart.getChart().setNotify(false);
                //Set the max time range displayed to the maximum for the new timeline data
                axis.setDefaultAutoRange(timeline.getMaxRange());
                //Set the new timeline
                axis.setTimeline(timeline);
                //Set the range reference for the data shown to its maximum
                axis.setRange(timeline.getMaxRange());
                //Let the chart notify for changes on its own again.
                chart.getChart().setNotify(true);
            }
        }
    }

    /**
     * Determines if the charts are in a valid state. This checks the main chart and thumbnail chart.
     * @return True if are charts are valid, false otherwise.
     */
    public boolean chartsAreValid()
    {
        boolean mainChartValid = (mainChart != null && !mainChart.isDisposed());
        boolean thumbnailChartValid = (thumbnailChart != null && !thumbnailChart.isDisposed());
        return mainChartValid && thumbnailChartValid;
    }

    /**
     * Callback for partVisibilityListener; forwards visibility to each chart that is still alive.
     */
    private void setChartsPartVisible(boolean visible)
    {
        if (mainChart != null && !mainChart.isDisposed())
        {
            mainChart.setPartVisible(visible);  
        }
        if (thumbnailChart != null && !thumbnailChart.isDisposed())
        {
            thumbnailChart.setPartVisible(visible);
        }
    }
    
    /**
     * Receives event bus events for this part. Model event handlers run only when
     * isValidStateForEvent matches the datasource and both charts are alive, instrument handlers
     * match on serial ID instead, and editor update events fan out through
     * dispatchEditorUpdateEventToLocalHandler. preDestroy disposes it before any widget goes.
     */
    public final class EventBusSubscriptionHandler implements IDisposable
    {
        /**
         * Created with this handler as its argument; dispose releases it.
         */
        private final EventManager eventManager = new EventManager(this);
        
        @Override
        public void dispose()
        {
            eventManager.dispose();
        }
        
        @Subscribe
        public void handleAnnotationChanged(final DatasetChartingModelAnnotationChangedEvent event)
        {
            if (!isValidStateForEvent(event.getDatasource()))
                return;

            toolbarStateManager.updateAnnotationNavigation();
        }

        @Subscribe
        public void handleAnnotationCreating(final DatasetChartingModelAnnotationCreatingEvent event)
        {
            if (!isValidStateForEvent(event.getDatasource()))
                return;

            mainChart.beginAnnotationCreation();
        }
        
        @Subscribe
        public void handleAnnotationFiltering(final DatasetChartingModelAnnotationFilteringEvent event)
        {
            if (!isValidStateForEvent(event.getDatasource()))
                return;

            toolbarStateManager.updateAnnotationNavigation();
        }
        
        @Subscribe
        public void handleAnnotationSelected(final DatasetChartingModelAnnotationSelectedEvent event)
        {
            if (!isValidStateForEvent(event.getDatasource()))
                return;
            
            // Read on the event thread before any hop to the UI thread, so the display shows the
            // annotation selected when the event arrived.
            Annotation annotation = datasetModel.getSelectedAnnotation();

            // A null current Display means a non-UI thread, so the update is queued to the UI
            // thread instead.
            if (Display.getCurrent() == null)
                Display.getDefault().asyncExec(() -> updateDisplayForAnnotationChange(annotation));
            else
                updateDisplayForAnnotationChange(annotation);
        }
        
        /**
         * Payload is an Object array: [0] enable flag, [2] statistics window size, [3] calibration
         * point indices, [4] calibration channel, [6] moving average window; indices 1 and 5 are
         * not read. Missing trailing entries default, so a length of 4 gives channel '' and window
         * 0. Throws IllegalArgumentException when the flag already matches the mode, which the
         * dispatcher treats as nothing to refresh.
         */
        private void handleCalibrationStateChangedEvent(EditorUpdateEvent editorEvent)
        {
            final Object calibrationSettings[] = (Object[]) (editorEvent.getData());
            final boolean enableCalibration = (boolean) calibrationSettings[0];
            
            final int calEstimationWindowSize = (2 < calibrationSettings.length ? (int) calibrationSettings[2] : 0 );
            final Integer[] calibrationPointIndicies = (3 < calibrationSettings.length ? (Integer[]) calibrationSettings[3] : new Integer[0] );
            final String calibrationChannel = (4 < calibrationSettings.length ? (String) calibrationSettings[4] : "" );
            int movingAveragesWindow = (6 < calibrationSettings.length ? (int) calibrationSettings[6] : 0 );
            
            // XOR is true only when the mode flips, from off to on or on to off.
            final boolean isStateStale = getDatasetModel().isCalibrationMode() ^ enableCalibration;
            if (!isStateStale)
                throw new IllegalArgumentException("Calibration state did not change.");
            
            getDatasetModel().setCalibrationMode(enableCalibration);
            
            //Sync up calibration settings from the editor
            if(enableCalibration)
            {
                //handle statistics
                getDatasetModel().setStatisticsEnabled(true);
                getDatasetModel().setStatisticsSampleSize(calEstimationWindowSize);
                getDatasetModel().determineCalibrationChannel(calibrationChannel, movingAveragesWindow);
                getDatasetModel().setCalibrationPoints(calibrationPointIndicies);
            }

            // if this is switched on, we don't need to toggle. Raw channel is on and stays on. If this is
            // turned off, then keep the last state with the line below
            if(getDatasetModel().getCalibrationMode())
            {
                // Calibration mode: every channel is shown raw; the global raw channel state is not touched
                for (Channel channel : getDatasetModel().getChannels())
                    channel.setRaw(true);
            }
            else
            {
                // Restore the state of all channels
                getDatasetModel().setRawChannels(getDatasetModel().isRawChannels());
            }
            
            // Re-initialize charts to the current time range
            reinitializeChartsToCurrentTimeRange(true);
        }
        
        /**
         * Applies the statistics window sent by the editor only while calibration mode is on;
         * otherwise the event is ignored.
         */
        private void handleCalibrationStatisticsChangedEvent(EditorUpdateEvent editorEvent)
        {
            if (!getDatasetModel().isCalibrationMode())
                return;
            
            final int stddevAvergeSampleSize = ((Integer) editorEvent.getData()).intValue();
            getDatasetModel().setStatisticsSampleSize(stddevAvergeSampleSize);
        }
        
        /**
         * A Long payload is a timestamp, honoured only for sailfish models; otherwise it falls
         * through to the warning. An Integer is an editor row, turned into a sample index by
         * adding 1 and the first sample index: row 4 with first index 10 selects 15, the inverse
         * of updateSelectedIndexedDataItem. The change runs with notifyDataItemChanged false.
         */
        private void handleCursorEvent(final EditorUpdateEvent editorEvent)
        {
            final Object payload = editorEvent.getData();
            if(datasetModel.useSailfish() && payload instanceof Long )
            {
                updateSampleTime((long)payload,false);
            }
            else if (payload instanceof Integer)
            {
                updateSampleIndex(((Integer) payload).intValue() + 1 + getDatasetModel().getDataset().getFirstSampleIndex().intValue(), false);
            }
            else
                LOG.warn("Ignoring cursor event with unexpected payload type: " + (payload == null ? "null" : payload.getClass().getName()));
        }
        
        /**
         * Answers a model request from another component with this part's model when the
         * datasources match; nothing is posted before the first load.
         */
        @Subscribe
        public void handleDatasetModelRequested(final DatasetChartingModelRequestedEvent event)
        {
        	if(datasetModel == null) { return; }
        	if(datasetModel.getDatasource().equals(event.getDatasource()))
        		eventManager.post(new DatasetChartingModelSetEvent(this, event.getDatasource(),datasetModel));
        }
        
        /**
         * Skips events for other datasets, compared by identity, and events this part sent itself,
         * so its own CHART_SAMPLE_SELECTION messages do not come back in as cursor moves.
         */
        @Subscribe
        public void handleEditorUpdateEvent(final EditorUpdateEvent event)
        {
            try
            {
                // Ignore events without a model, for another dataset, or sent by this part
                if (getDatasetModel() == null || getDatasetModel().getDataset() != event.getSubject() || ChartPart.this == event.getSource())
                    return;

                dispatchEditorUpdateEventToLocalHandler(event);
            }
            catch (Exception e)
            {
                LOG.error(e.getMessage(), e);
            }
        }
        
        /**
         * Each handled request ends with refreshToolbarAndCharts; unlisted requests return without
         * a refresh, and an IllegalArgumentException from any handler also skips it.
         */
        private void dispatchEditorUpdateEventToLocalHandler(EditorUpdateEvent editorEvent)
        {
            try
            {
                switch (editorEvent.getRequest())
                {
                case STATSCHANGE:
                    handleStatisticsChangedEvent(editorEvent);
                    break;
                case CALSTATSCHANGE:
                    handleCalibrationStatisticsChangedEvent(editorEvent);
                    break;
                case CALIBRATIONSTATE:
                    handleCalibrationStateChangedEvent(editorEvent);
                    break;
                case RAWCHANNELDISPLAY:
                    handleRawChannelDisplay(editorEvent);
                    break;
                case UPDATE_PLOT:
                case REFRESHDATA:
                    handleRefreshDataEvent(editorEvent);
                    break;
                case CURSOR:
                    handleCursorEvent(editorEvent);
                    break;
                default:
                    return;
                }
                refreshToolbarAndCharts();
            }
            catch (IllegalArgumentException e)
            {
                // calibration state did not change; nothing to refresh
            }
        }
        
        /**
         * Refreshes the toolbar and charts of an already opened newly reassigned dataset.
         */
        private void refreshToolbarAndCharts()
        {
            // Errors are logged so a failed refresh does not propagate back to the event bus.
            try
            {
                IToolBarManager manager = getViewSite().getActionBars().getToolBarManager();
                if (manager != null)
                    manager.update(true);

                if (mainChart != null && !mainChart.isDisposed())
                    mainChart.requestLayout();

                if (thumbnailChart != null && !thumbnailChart.isDisposed())
                    thumbnailChart.requestLayout();

            }
            catch (Exception e)
            {
                LOG.error(e.getMessage(), e);
            }
        }
        
        /**
         * When fetching ends for this instrument, sample processing stops at once; the live flag,
         * capture text and start button are then updated on the UI thread, skipped if the part or
         * panel is gone by then.
         */
        @Subscribe
        public void handleInstrumentFetchingStatusChange(final InstrumentFetchStatusChangedEvent event)
        {
            try
            {
                if (getInstrument() == null || toolbarStateManager == null)
                    return;
                
                if (event.getSerialId().equals(getInstrument().getSerialID()))
                {
                    LOG.debug(event.getSource() + " -- Fetching status is now " + event.isFetching());
                    
                    if (!event.isFetching())
                    	sampleEventProcessor.stop();

                    Display.getDefault().asyncExec(() ->
                    {
                        if (destroyed || getDatasetModel() == null || toolbarStateManager == null || liveSampleComposite == null || liveSampleComposite.isDisposed())
                            return;

                        getDatasetModel().setLive(instrument.isCurrentlyStreaming() || instrument.isFetching());
                        liveSampleComposite.updateCaptureText();
                        toolbarStateManager.updateLivePlotting();
                    });
                }
            }
            catch (Exception e)
            {
                LOG.error(e.getMessage(), e);
            }
        }
        
        /**
         * Feeds samples for this part's instrument into sampleEventProcessor, starting it on the
         * first sample after it was stopped and setting the panel's UTC offset just before.
         * Samples that arrive before a load completes are dropped.
         */
        @Subscribe
        public void handleInstrumentSampleReceived(final InstrumentSampleReceivedEvent sampleReceivedEvent)
        {
            if (!enableInstrumentUpdates)
                return;

            String id = sampleReceivedEvent.getSerialId();
                        
            // getDataset can create a live dataset here when the instrument has none yet.
            if (instrument == null || id == null || !id.equals(instrument.getSerialID()) || getDataset() == null)
            {
                LOG.debug("Received sample for instrument " + id + " but current instrument is " + (instrument == null ? "null" : instrument.getSerialID()) + " or dataset is null: " + (getDataset() == null));
                return;
            }
            
            // Start the sample event processor for this instrument if it is not already running
            if (!sampleEventProcessor.isProcessing())
            {
                if (liveSampleComposite != null && !liveSampleComposite.isDisposed())
                    liveSampleComposite.setOffset(getDatasetModel().getDataset().getParameters().getOffsetFromUTC());
                sampleEventProcessor.start(id);
            }
            
            sampleEventProcessor.offer(sampleReceivedEvent);
        }
        
        /**
         * Markers for this instrument go straight into the model, bypassing the sample processor,
         * and are dropped until a load completes.
         */
        @Subscribe
        public void handleInstrumentMarkerReceived(final ChartableMarkerReceivedEvent markerReceivedEvent)
        {
            if (!enableInstrumentUpdates)
                return;

            String id = markerReceivedEvent.getSerialId();
                        
            if (instrument == null || id == null || !id.equals(instrument.getSerialID()))
                return;
            
            datasetModel.insertMarkers(markerReceivedEvent.getMarker());
        }
 
        /**
         * Any streaming change for this instrument stops processing and fetching; when streaming
         * starts, model and charts are disposed and a fresh live dataset is created and loaded
         * before the UI flags are updated.
         */
        @Subscribe
        public void handleInstrumentStreamingStatusChange(final InstrumentStreamStatusChangedEvent event)
        {
            try
            {
                if (getInstrument() == null || toolbarStateManager == null)
                    return;
                
                if (event.getSerialId().equals(getInstrument().getSerialID()))
                {
                    LOG.debug(event.getSource() + " -- Streaming status is now " + event.isStreaming());
                    
                    // Stop processing and fetching on any streaming status change
                    sampleEventProcessor.stop();
                    instrument.stopFetching();

                    // Start over with a fresh live dataset when the instrument starts streaming
                    if (event.isStreaming())
                    {
                        sampleEventProcessor.reset();
                        disposeOldCharts();
                        createLiveDataset();
                    }
                    
                    Display.getDefault().asyncExec(() ->
                    {
                        if (destroyed || getDatasetModel() == null || toolbarStateManager == null || liveSampleComposite == null || liveSampleComposite.isDisposed())
                            return;

                        getDatasetModel().setLive(instrument.isCurrentlyStreaming() || instrument.isFetching());
                        liveSampleComposite.updateCaptureText();
                        toolbarStateManager.updateLivePlotting();
                    });
                }
            }
            catch (Exception e)
            {
                LOG.error(e.getMessage(), e);
            }
        }
        
        /**
         * Requires a loaded model and both charts; the next load replaces all three.
         */
        private void disposeOldCharts()
        {
            datasetModel.dispose();
            mainChart.dispose();
            thumbnailChart.dispose();
        }
        
        /**
         * The event source is compared with the serial ID. Rebuilds always run on the UI thread;
         * when requestRebuild returns false the request stays with liveRebuilds, and endLiveLoad
         * runs it if endLoad later reports one.
         */
        @Subscribe
        public void handleInstrumentTimeChange(final InstrumentTimeChangedEvent timeChangedEvent)
        {
            if (instrument == null)
                return;
            
            // Rebuild the live dataset when this instrument's time changes, unless a rebuild is already pending
            if (timeChangedEvent.getSource().equals(instrument.getSerialID()))
            {
                if (Display.getCurrent() == null)
                    Display.getDefault().asyncExec(() ->
                    {
                        if (!destroyed && getInstrument() != null && liveRebuilds.requestRebuild())
                            rebuildLiveDataset();
                    });
                else if (liveRebuilds.requestRebuild())
                    rebuildLiveDataset();
            }
        }

        /**
         * Lays out both charts synchronously on the UI thread, so a non-UI caller blocks until the
         * layout is done; the elapsed time is logged.
         */
        @Subscribe
        public void handleMarkersChanged(final DatasetChartingModelMarkersChangedEvent event)
        {
            if (!isValidStateForEvent(event.getDatasource()))
                return;

            final Runnable r = () ->
            {
                mainChart.requestLayout(true);
                thumbnailChart.requestLayout(true);
            };
            final long markerChangedStart = System.currentTimeMillis();
            if (Thread.currentThread() == Display.getDefault().getThread())
                r.run();
            else
                Display.getDefault().syncExec(r);
            LOG.debug(String.format("Markers changed    [%d ms]", System.currentTimeMillis() - markerChangedStart));
        }

        @Subscribe
        public void handleMarkerSelected(final DatasetChartingModelMarkerSelectedEvent event)
        {
            if (!isValidStateForEvent(event.getDatasource()))
                return;

            // Mirrors the model's selected marker on the main chart only.
            mainChart.setSelectedMarker(datasetModel.getSelectedMarker());
        }
        
        /**
         * In calibration mode the flag is applied to each channel while the model's global raw
         * setting is kept, so leaving calibration can restore it.
         */
        private void handleRawChannelDisplay(EditorUpdateEvent editorEvent)
        {
            if (getDatasetModel().getCalibrationMode())
            {// Calibration mode; NOTE: we do not touch global raw channel state
                for (Channel channel : getDatasetModel().getChannels())
                    channel.setRaw(((boolean) editorEvent.getData()));
            }
            else
                getDatasetModel().setRawChannels(((boolean) editorEvent.getData()));
            
            // Re-initialize charts to the current time range
            reinitializeChartsToCurrentTimeRange(true);
        }
        
        /**
         * A live monitor part means a load or refresh is running, so duplicates are dropped. The
         * model reloads, the thumbnail is replaced by a visible progress bar, and
         * ChartRefreshDataThread continues with the selected index captured before the widgets
         * change.
         */
        private void handleRefreshDataEvent(final EditorUpdateEvent editorEvent)
        {
            try
            {
                if (monitorPart != null && !monitorPart.isDisposed())
                    return; // Means we are already refreshing; ignore spurrious calls due to duplicate events
                
                getDatasetModel().reload();
                int selectedIndex = getDatasetModel().getSelectedSampleIndex();
                thumbnailChart.dispose();
                createMonitorPart();
                monitorPart.setVisible(true);
                chartSplitter.layout(true);
                new ChartRefreshDataThread(ChartPart.this, selectedIndex, monitorPart).start();
            }
            catch (Exception e)
            {
                LOG.error(e.getMessage(), e);
            }
        }

        /**
         * Notification is off on both charts while schedule, renderer and data updates are
         * applied, then turned back on so each chart redraws once after all changes rather than
         * after each.
         */
        @Subscribe
        public void handleRenderersUpdate(final DatasetChartingModelRenderersChangedEvent scheduleEvent)
        {
            if (!isValidStateForEvent(scheduleEvent.getDatasource()))
                return;

            // Ensures that the renderer will be changed appropriately.
            getDatasetModel().getChartViewService().setRenderType(getDatasetModel().getRenderType().value());

            mainChart.getChart().setNotify(false);
            thumbnailChart.getChart().setNotify(false);

            // calls update only for the schedule renderer as others are handled intrinsically by call to setRenderer
            if (scheduleEvent.isScheduleEvent())
            {
                mainChart.handleScheduleUpdate(scheduleEvent);
                thumbnailChart.handleScheduleUpdate(scheduleEvent);
            }

            mainChart.setRenderer();
            mainChart.updateChart();
            thumbnailChart.setRenderer();
            thumbnailChart.updateChart();
            mainChart.getChart().setNotify(true);
            thumbnailChart.getChart().setNotify(true);
        }

        /**
         * Index-based models span the statistics window ending at the selection, from index
         * selected - size + 1: index 20 with size 5 starts at 16. A start at or below 0 clamps its
         * time to 0, and with statistics off start equals end. Time-based models start at
         * getStatisticsStartTimestamp, or at the selected time when statistics are off.
         */
        private void updateSelectedSample()
        {
            if (chartIsIndexedBased())
            {
                updateSelectedIndexedDataItem(datasetModel.getSelectedSampleIndex(), notifyDataItemChanged);
                updateSampleIndex(datasetModel.getSelectedSampleIndex(), notifyDataItemChanged);

                final int index1 = datasetModel.getSelectedSampleIndex();
                final int index0 = datasetModel.isStatisticsEnabled() ? index1 - datasetModel.getStatisticsSampleSize() + 1 : index1;
                // Clamp the statistics start to time 0
                final double t1 = datasetModel.getSampleManager().indexToTime(index1);
                final double t2 = index0 <= 0 ? 0 : datasetModel.getSampleManager().indexToTime(index0);
                // Equal indices give a zero-width range at the selected time.
                final double t0 = (index0 == index1) ? t1 : t2;
                mainChart.setStatisticsRange(t0, t1);
                thumbnailChart.setStatisticsRange(t0, t1);
            }
            else
            {
                long timestamp = getDatasetModel().getSelectedSampleTime();
                updateSampleTime(timestamp, notifyDataItemChanged);
                updateSelectedTimestampDataItem(getDatasetModel().getSampleManager().getSelectedSample(), notifyDataItemChanged);

                // Time-based models reach getStatisticsStartTimestampByTimeRange here, since
                // chartIsIndexedBased is false on this branch.
                long statisticsStart = getDatasetModel().isStatisticsEnabled() ? getStatisticsStartTimestamp() : timestamp;

                mainChart.setStatisticsRange(statisticsStart, timestamp);
                thumbnailChart.setStatisticsRange(statisticsStart, timestamp);

            }
        }
        
        private final void updateSelectedDataItem(int item, boolean notifyPlotSampleSelection)
        {
            RSKDataset presentationDataset = getDataset();
            if (presentationDataset == null)
                return;

            // Load the statistics sample range into the data ONLY if this isn't a calibration file and isn't live logging
            if (!STATIC_SAMPLES_DATASET_TYPES.contains(presentationDataset.getDbType()) && !isCapabableOfLiveView())
                presentationDataset.populateDataSamplesFromIndices(Math.min(item, item - getStatisticsSampleSize() + 1), item);

            if (notifyPlotSampleSelection)
                new EventManager().send(new EditorUpdateEvent(ChartPart.this, presentationDataset, UpdateRequest.CHART_SAMPLE_SELECTION, Integer.valueOf(isCapabableOfLiveView() ? item : (item - 1 - presentationDataset.getFirstSampleIndex().intValue()))));
        }
        
        private boolean chartIsIndexedBased()
        {
            return datasetModel.isIndexedBased();
        }
        
        @Subscribe
        public void handleSampleSelected(DatasetChartingModelSampleSelectedEvent event)
        {
            if (!isValidStateForEvent(event.getDatasource()))
                return;

            updateSelectedSample();
        }
        
        @Subscribe
        public void handleStatisticsChanged(DatasetChartingModelStatisticsChangedEvent event)
        {
            if (!isValidStateForEvent(event.getDatasource()))
                return;

            updateSelectedSample();
        }
        
        /**
         * Populates the samples of the statistics window and then, if asked, tells editors about
         * the selection. Math.min keeps the start at item when the window is 0: item 20 and size 0
         * give 21 versus 20, so only sample 20 loads. Non-live selections are sent as editor rows,
         * item - 1 - first sample index, the inverse of handleCursorEvent.
         */
        private final void updateSelectedIndexedDataItem(int item, boolean notifyPlotSampleSelection)
        {
            RSKDataset presentationDataset = getDataset();
            if (presentationDataset == null)
                return;

            // Load the statistics sample range into the data ONLY if this isn't a calibration file and isn't live logging
            if (!STATIC_SAMPLES_DATASET_TYPES.contains(presentationDataset.getDbType()) && !isCapabableOfLiveView())
                presentationDataset.populateDataSamplesFromIndices(Math.min(item, item - getStatisticsSampleSize() + 1), item);

            if (notifyPlotSampleSelection)
                new EventManager().send(new EditorUpdateEvent(ChartPart.this, presentationDataset, UpdateRequest.CHART_SAMPLE_SELECTION, Integer.valueOf(isCapabableOfLiveView() ? item : (item - 1 - presentationDataset.getFirstSampleIndex().intValue()))));
        }
        
        /**
         * Time-based selections are sent as the Sample itself through EventManager.sync rather
         * than as a row number.
         */
        private final void updateSelectedTimestampDataItem(Sample selectedSample, boolean notifyPlotSampleSelection)
        {
            RSKDataset presentationDataset = getDataset();
            if (presentationDataset == null)
                return;

            if (notifyPlotSampleSelection)
                EventManager.sync(new EditorUpdateEvent(ChartPart.this, presentationDataset, UpdateRequest.CHART_SAMPLE_SELECTION, selectedSample));
        }
        
        /**
         * Payload [0] is the enable flag; [1] is an int sample count for index-based models or a
         * long time range otherwise, so the sender must supply the matching type for the cast.
         */
        private void handleStatisticsChangedEvent(EditorUpdateEvent editorEvent)
        {
            getDatasetModel().setStatisticsEnabled((boolean) ((Object[]) editorEvent.getData())[0]);

            if (chartIsIndexedBased())
                getDatasetModel().setStatisticsSampleSize((int) ((Object[]) editorEvent.getData())[1]);
            else
                getDatasetModel().setStatisticsTimeRange((long) ((Object[]) editorEvent.getData())[1]);
        }

        /**
         * The main chart follows the model's viewable range and the thumbnail the full time range;
         * both are set only when the main axis range differs, so a range the chart already shows
         * is not applied again. Notification is switched back on if it was off, so the new ranges
         * redraw.
         */
        @Subscribe
        public void handleViewableTimeRangeChanged(DatasetChartingModelViewableTimeRangeChangedEvent event)
        {
            if (!isValidStateForEvent(event.getDatasource()))
                return;

            // Only set the range if it has changed
            boolean set = !Objects.equals(datasetModel.getViewableTimeRange(), mainChart.getTimeAxis().getRange());
            if (set)
            {
                mainChart.getTimeAxis().setRange(datasetModel.getViewableTimeRange());
                thumbnailChart.getTimeAxis().setRange(datasetModel.getTimeRange());

                if (!mainChart.getChart().isNotify())
                    mainChart.getChart().setNotify(true);
                if (!thumbnailChart.getChart().isNotify())
                    thumbnailChart.getChart().setNotify(true);
            }

            if (!mainChart.isDisposed())
                mainChart.requestLayout(true);
            if (thumbnailChart != null && !thumbnailChart.isDisposed())
                thumbnailChart.requestLayout();
            if (toolbarStateManager != null)
                toolbarStateManager.updateAnnotationNavigation();
        }
        
        /**
         * Profile IDs from the HTML feedback are one based: profile 3 goes to navigator index 2
         * under the PROFILE filter.
         */
        @Subscribe 
        public void profileSelectionChangeHandler(HtmlFeedbackProfileSelectedEvent event)
        {
        	if (!isValidStateForEvent(event.getDatasource()))
                return;

        	datasetModel.getAnnotationNavigator().setFilter(AnnotationType.PROFILE);
        	datasetModel.getAnnotationNavigator().gotoIndexWithTimeRangeAdjustment(event.getProfileId() - 1L);
        }
        
        private long getStatisticsEndTimestamp()
        {
            List<Sample> samples = datasetModel.getDirectDataCache().getSamplesPage(datasetModel.getSelectedSampleTime(), datasetModel.getStatisticsSampleSize());
            if (samples.isEmpty())
                return -1;
            else
                return samples.get(samples.size() - 1).getTimestamp();
        }
        
        /**
         * A result of -1 from the sample-size variant means the statistics page held fewer samples
         * than the window size.
         */
        private long getStatisticsStartTimestamp()
        {
            return chartIsIndexedBased() ? getStatisticsStartTimestampBySampleSize() : getStatisticsStartTimestampByTimeRange();
        }
        
        /**
         * Returns the first timestamp of the statistics page fetched for the selected time; a page
         * shorter than the window, such as 3 samples for a window of 5, gives -1.
         */
        private long getStatisticsStartTimestampBySampleSize()
        {
            List<Sample> samples = datasetModel.getDirectDataCache().getStatisticsPage(datasetModel.getSelectedSampleTime(), datasetModel.getStatisticsSampleSize());
            if (samples.isEmpty() || samples.size() < datasetModel.getStatisticsSampleSize())
                return -1;
            else
                return samples.get(0).getTimestamp();
        }
        
        /**
         * Selected time 10000 with a statistics range of 2000 gives a start of 8000.
         */
        private long getStatisticsStartTimestampByTimeRange()
        {
            return datasetModel.getSelectedSampleTime() - datasetModel.getStatisticsTimeRange();
        }

        /**
         * Tears down the live dataset, model and charts, then builds and loads a new dataset; it
         * needs a loaded model and both charts because disposeOldCharts dereferences them.
         */
        private void rebuildLiveDataset()
        {
            // Stop new samples so nothing is still writing while the old live dataset is torn down.
            sampleEventProcessor.stop();

            // Release the old live dataset's resources before a new one is created.
            if (chartable != null && chartable.getDataset() != null)
                chartable.getDataset().close();

            disposeOldCharts();
            sampleEventProcessor.reset();
            createLiveDataset();
        }
        
        /**
         * Runs on the UI thread; thumbnail layout, main chart selection and navigation buttons are
         * all refreshed for the new annotation.
         */
        private void updateDisplayForAnnotationChange(Annotation annotation)
        {
            thumbnailChart.requestLayout();
            mainChart.setSelectedAnnotation(annotation);
            toolbarStateManager.updateAnnotationNavigation();
        }
        
        /**
         * The flag covers only this selection change and is put back to true afterwards, so
         * selections from other sources notify as usual.
         */
        private void updateSampleIndex(int sampleIndex, boolean notifyDataItemChanged)
        {
            ChartPart.this.notifyDataItemChanged = notifyDataItemChanged;
            getDatasetModel().setSelectedSampleIndex(sampleIndex);
            ChartPart.this.notifyDataItemChanged = true;
        }
        
        private void updateSampleTime(long time, boolean notifyDataItemChanged)
        {
            ChartPart.this.notifyDataItemChanged = notifyDataItemChanged;
            getDatasetModel().setSelectedTime(time);
            ChartPart.this.notifyDataItemChanged = true;
        }
        
        /**
         * Events carry their model's datasource string and several chart parts can be open at
         * once, so only events for this part's model with both charts alive go further.
         */
        private boolean isValidStateForEvent(String datasource)
        {
            if (datasetModel == null || !datasetModel.getDatasource().equals(datasource) || mainChart == null || mainChart.isDisposed() || thumbnailChart == null || thumbnailChart.isDisposed())
                return false;
            return true;
        }

    }

    /**
     * Builds this part's toolbar from scratch on each load and afterwards updates single items
     * found by ActionDescription ID. Menu creators and contributions receive getDatasetModel as a
     * supplier, so they read whichever model is current when used.
     */
    private final class ToolbarStateManager
    {
        /**
         * Any exception, including a connect timeout after 3000 ms, gives false; the check runs on
         * the calling thread at toolbar creation and on every annotation navigation update.
         */
        private boolean canConnectToCdnServer()
        {
            try
            {
                URL url = new URI("https://cdnjs.cloudflare.com/").toURL();
                URLConnection connection = url.openConnection();
                connection.setConnectTimeout(3000);
                connection.connect();
                return true;
            }
            catch (Exception e)
            {
                return false;
            }
        }

        /**
         * Appends to the group named by the description, so that group's marker must already be on
         * the toolbar; initialize adds all markers first.
         */
        private void createAction(Action action, ActionDescription actionDescription)
        {
            IToolBarManager manager = getViewSite().getActionBars().getToolBarManager();
            actionDescription.setupAction(action);
            manager.appendToGroup(actionDescription.getGroup(), action);
        }
        
        /**
         * Disabled for live views and for files without samples; the tooltip names which reason
         * applies, else keeps the description's own text.
         */
        private void createDetectCastsAction()
        {
            final Action action = new DetectCastsAction(null, Action.AS_PUSH_BUTTON, getChartPart());
            action.setEnabled(!isCapabableOfLiveView() && hasSamples());
            createAction(action, ActionDescription.DETECT_CASTS);
            action.setToolTipText(isCapabableOfLiveView() ? "RSKs cannot detect casts while actively sampling": (!hasSamples() ? "The current RSK does not contain any samples." : action.getToolTipText()) );
        }
            
        /**
         * Asks for a format and file name, then exports the main chart at its current on-screen
         * pixel size.
         */
        private void createExportAction()
        {
            final Action action = new Action(null, Action.AS_PUSH_BUTTON)
            {
                // Format chosen in the last dialog; assigned only for pdf or png answers.
                RBRFileTypeID type;


                private String getFilenameToSaveAs()
                {
                    // create the export dialog.
                    String fileName = getSuggestedFilename(getExportDataset());
                    ExportPlotDialog dialog = new ExportPlotDialog(PlatformUI.getWorkbench().getDisplay(), fileName);

                    String[] answers = dialog.open();

                    // A cancelled dialog returns null, mapped to an empty name that run treats as
                    // no export.
                    if (answers == null)
                        return "";

                    if ("pdf".equalsIgnoreCase(answers[0]))
                        // pdf export type
                        type = RBRFileTypeID.PDF;
                    else if ("png".equalsIgnoreCase(answers[0]))
                        // png export type
                        type = RBRFileTypeID.PNG;

                    fileName = answers[1];

                    return fileName;
                }
                
                private String getSuggestedFilename(IDataset dataset)
                {
                    // Datasets without a file name suggest 'export'.
                    return dataset.getFilename() == null ? "export" : FileUtilities.stripExtension(dataset.getFilename());
                }
                
                @Override
                public void run()
                {
                    try
                    {
                        String filename = getFilenameToSaveAs();

                        if (!filename.isEmpty())
                        {
                            try
                            {
                                new PlotExporter(mainChart.getBounds().width, mainChart.getBounds().height, mainChart.getChart()).export(filename, type);
                            }
                            catch (InvocationTargetException | IOException e)
                            {
                                LOG.error(e.getMessage(), e);
                            }
                            catch (InterruptedException e)
                            {
                                LOG.error(e.getMessage(), e);
                                // Restores the interrupt flag after logging.
                                Thread.currentThread().interrupt();
                            }
                        }

                    }
                    catch (Exception e)
                    {
                        LOG.error(e.getMessage(), e);
                    }
                }
            };
            
            createAction(action, ActionDescription.EXPORT);
        }

        private void createLiveViewTimeRangeAction()
        {
            final Action action = new Action(null, IAction.AS_DROP_DOWN_MENU)
            {
                @Override
                public void run()
                {
                    // Clicking the button itself, not only its arrow, opens the drop-down menu at
                    // the active shell; the other drop-down actions below do the same.
                    getMenuCreator().getMenu(Display.getDefault().getActiveShell()).setVisible(true);
                }
            };
            action.setMenuCreator(new LiveViewTimeRangeMenuCreator(() -> getDatasetModel()));
            createAction(action, ActionDescription.LIVE_VIEW_TIME_RANGE);
        }
        
        /**
         * Custom contribution placed straight into the ANNOTATION group under the description's
         * ID, so updateNavigationFilter can find it later.
         */
        private void createNavigateByAnnotationAction()
        {
            NavigationFilterContribution action = new NavigationFilterContribution(() -> getDatasetModel());
            IToolBarManager manager = getViewSite().getActionBars().getToolBarManager();
            action.setId(ActionDescription.NAVIGATE_BY_ANNOTATION.getId());
            manager.appendToGroup(ToolbarGroup.ANNOTATION.getGroup(), action);
        }
        
        private void createNavigateToFirstAnnotationAction()
        {
            final Action action = new Action(null, IAction.AS_PUSH_BUTTON)
            {
                @Override
                public void run()
                {
                    try
                    {
                        getAnnotationNavigator().gotoRecentOrFirst();
                    }
                    catch (Exception e)
                    {
                        LOG.error(e.getMessage(), e);
                    }
                }
            };
            
            // Enabled only when the navigator has a previous annotation; later changes go through
            // updateNavigationButtons.
            action.setEnabled(getAnnotationNavigator().hasPrevious());
            
            createAction(action, ActionDescription.NAVIGATE_TO_FIRST_ANNOTATION);
        }
        
        private void createNavigateToLastAnnotationAction()
        {
            final Action action = new Action(null, IAction.AS_PUSH_BUTTON)
            {
                @Override
                public void run()
                {
                    try
                    {
                        getAnnotationNavigator().gotoLast();
                    }
                    catch (Exception e)
                    {
                        LOG.error(e.getMessage(), e);
                    }
                }
            };
            
            action.setEnabled(getAnnotationNavigator().hasNext());
            
            createAction(action, ActionDescription.NAVIGATE_TO_LAST_ANNOTATION);
        }
        
        private void createNavigateToNextAnnotationAction()
        {
            final Action action = new Action(null, IAction.AS_PUSH_BUTTON)
            {
                @Override
                public void run()
                {
                    try
                    {
                        getAnnotationNavigator().gotoNext();
                    }
                    catch (Exception e)
                    {
                        LOG.error(e.getMessage(), e);
                    }
                }
            };
            
            action.setEnabled(getAnnotationNavigator().hasNext());
            
            createAction(action, ActionDescription.NAVIGATE_TO_NEXT_ANNOTATION);
        }
        
        private void createNavigateToPreviousAnnotationAction()
        {
            final Action action = new Action(null, IAction.AS_PUSH_BUTTON)
            {
                @Override
                public void run()
                {
                    try
                    {
                        getAnnotationNavigator().gotoPrevious();
                    }
                    catch (Exception e)
                    {
                        LOG.error(e.getMessage(), e);
                    }
                }
            };
            
            action.setEnabled(getAnnotationNavigator().hasPrevious());
            
            createAction(action, ActionDescription.NAVIGATE_TO_PREVIOUS_ANNOTATION);
        }

        private void createNavigationIndexItem()
        {
            // Placed in the ANNOTATION group under its description ID, so updateNavigationIndex
            // can find it and refresh its text.
            final NavigationIndexContribution action = new NavigationIndexContribution(() -> getDatasetModel());
            final IToolBarManager manager = getViewSite().getActionBars().getToolBarManager();
            action.setId(ActionDescription.NAVIGATION_INDEX.getId());
            manager.appendToGroup(ToolbarGroup.ANNOTATION.getGroup(), action);
        }
        
        private void createNewAnnotationAction()
        {
            Action action = new Action(null, IAction.AS_DROP_DOWN_MENU)
            {
                @Override
                public void run()
                {
                    // The menu opens only while enabled; plot-by-channel mode disables this action
                    // and removes its menu creator.
                    if (isEnabled())
                    {
                        getMenuCreator().getMenu(Display.getDefault().getActiveShell()).setVisible(true);
                    }
                }
            };
            action.setMenuCreator(new CreateAnnotationMenuCreator(() -> getDatasetModel()));
            
            createAction(action, ActionDescription.NEW_ANNOTATION);
        }
        
        private void createPlotByChannelAction()
        {
            Action action = new Action(null, IAction.AS_CHECK_BOX)
            {
                @Override
                public void run()
                {
                    try
                    {
                        updateCreateAnnotationAction();
                        setPlotByChannel();
                    }
                    catch (Exception e)
                    {
                        LOG.error(e.getMessage(), e);
                    }
                }
                
                // Prefers the first depth channel, else the last pressure channel: pressure IDs 2
                // and 5 give 5, while a depth channel with ID 7 anywhere wins. Checked makes that
                // channel the domain, unchecked sets 0; with no depth or pressure channel nothing
                // changes.
                private void setPlotByChannel()
                {
                    List<Channel> possibleChannels = new ArrayList<>();
                    for (Channel channel : getDatasetModel().getChannels())
                    {
                        if (channel.isDepthChannel())
                        {
                            possibleChannels.clear();
                            possibleChannels.add(channel);
                            break;
                        }
                        else if (channel.isPressureChannel())
                        {
                            possibleChannels.add(channel);
                        }
                    }
                    
                    if (!possibleChannels.isEmpty())
                    {
                        int channelId = isChecked() ? possibleChannels.get(possibleChannels.size() - 1).getId() : 0;
                        getDatasetModel().setDomainChannel(channelId);
                        // Only the main plots are rebuilt; the thumbnail keeps its time axis.
                        reinitializeChartsToCurrentTimeRange(false);
                    }
                }
                
                // Annotation creation is unavailable while plotting by channel, and returns with a
                // new menu creator when unchecked.
                private void updateCreateAnnotationAction()
                {
                    IToolBarManager manager = getViewSite().getActionBars().getToolBarManager();
                    if (manager != null)
                    {
                        IContributionItem contributionToUpdate = manager.find(ActionDescription.NEW_ANNOTATION.getId());
                        ((ActionContributionItem) contributionToUpdate).getAction().setEnabled(!isChecked());
                        ((ActionContributionItem) contributionToUpdate).getAction().setMenuCreator(isChecked() ? null : new CreateAnnotationMenuCreator(() -> getDatasetModel()));
                    }
                }
            };
            // Starts checked when the stored domain channel is above 0.
            action.setEnabled(getDatasetModel().canPlotByChannel());
            action.setChecked(getDatasetModel().getChartViewService().getDomainChannel() > 0);
            
            createAction(action, ActionDescription.PLOT_BY_CHANNEL);
        }

        private void createRebuildChartAction()
        {
            // Added only under the factory or isRad runtime options, and never for a live view.
            if (!RuntimeOptions.isFactory() && !RuntimeOptions.isRad())
                return;
            
            if (isCapabableOfLiveView())
                return;
            
            Action action = new Action(null, IAction.AS_PUSH_BUTTON)
            {
                @Override
                public void run()
                {
                    try
                    {
                        // A live monitor part means a load or rebuild is already running.
                        if (monitorPart != null && !monitorPart.isDisposed())
                            return; // Means we are already refreshing; ignore spurrious calls due to duplicate events
                        
                        setEnabled(false);

                        resetThumbnailChart();
                        // Caches are rebuilt off the UI thread with progress in the monitor part,
                        // the button is re-enabled, and the chartable is reloaded through
                        // setDataset.
                        Thread innerThread = new Thread(() ->
                        {
                            try
                            {
                                getDatasetModel().getSampleManager().recreateCaches(new ThreadProgessMonitorWrapper(monitorPart));
                                Display.getDefault().syncExec(() -> setEnabled(true));
                                setDataset(new NullProgressMonitor(), getChartable());
                            }
                            catch (Exception e)
                            {
                                LOG.error(e.getMessage(), e);
                            }
                        });
                        innerThread.start();
                    }
                    catch (Exception e)
                    {
                        LOG.error(e.getMessage(), e);
                    }
                }
            };
            
            createAction(action, ActionDescription.REBUILD_CHART);
        }

        private void createRendererAction()
        {
            Action action = new Action(null, IAction.AS_DROP_DOWN_MENU)
            {
                @Override
                public void run()
                {
                    getMenuCreator().getMenu(Display.getDefault().getActiveShell()).setVisible(true);
                }
            };
            action.setMenuCreator(new RendererTypeActionMenuCreator(() -> getDatasetModel()));
            
            createAction(action, ActionDescription.RENDERER);
        }
        
        private void createShowChannelAction()
        {
            Action action = new Action(null, IAction.AS_DROP_DOWN_MENU)
            {
                @Override
                public void run()
                {
                    getMenuCreator().getMenu(Display.getDefault().getActiveShell()).setVisible(true);
                }
            };
            action.setMenuCreator(new ShowChannelActionMenuCreator(() -> getDatasetModel()));
            
            createAction(action, ActionDescription.SHOW_CHANNEL);
        }
        
        private void createShowScheduleAction()
        {
            // Added only for datasets with several schedules under the multi-schedule schema, or
            // for instruments that support multiple schedules.
            if ((getDataset() != null && getDataset().hasMultiScheduleSchema() && getDataset().hasMultipleSchedules()) || instrumentSupportsMultiSchedule())
            {
                // Note: to show multi schedules in streaming the visible schedule drop down must be visible.
                Action action = new Action(null, IAction.AS_DROP_DOWN_MENU)
                {
                    @Override
                    public void run()
                    {
                        getMenuCreator().getMenu(Display.getDefault().getActiveShell()).setVisible(true);
                    }
                };
                action.setMenuCreator(new ShowScheduleActionMenuCreator(() -> getDatasetModel()));
                createAction(action, ActionDescription.SHOW_SCHEDULE);
            }
        }
        
        private void createShowGPSAction()
        {
            // Opens the track page from the Activator's local server URI in a new browser shell,
            // keyed by the URL-encoded datasource. Content is sized to 620 by 420 plus browser and
            // shell trims, with 10 extra pixels each way.
            Action action = new Action(null, IAction.AS_PUSH_BUTTON)
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (!canConnectToCdnServer())
                        {
                            MessageDialog.openError(Display.getDefault().getActiveShell(), "Plot GPS track", "There is currently no network connection capabale of retrieving the scripts necessary to display the GPS track");
                            return;
                        }
                        
                        Shell shell = new Shell(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), SWT.SHELL_TRIM);
                        shell.setLayout(new GridLayout(1, true));
                        Browser browser = new Browser(shell, SWT.NONE);
                        
                        browser.setUrl(Activator.getInstance().getJettyServerURI().toString() + "?file=" + URLEncoder.encode(getDatasetModel().getDatasource(), "UTF-8"));
                        browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
                        
                        Rectangle br = browser.computeTrim(0, 0, 620, 420);
                        browser.setSize(br.width, br.height);
                        
                        Rectangle r = shell.computeTrim(0, 0, browser.getBounds().width, browser.getBounds().height);
                        shell.setSize(r.width + 10, r.height + 10);
                        
                        shell.requestLayout();
                        shell.setText(ChartPart.this.getTitle() + " GPS Locations");
                        shell.open();
                    }
                    catch (Exception e)
                    {
                        LOG.error(e.getMessage(), e);
                    }
                }
            };
            
            createAction(action, ActionDescription.SHOW_MAP);
            // Enabled only for models with a GPS track when the connectivity check passes;
            // updateDisplayGpsTrack repeats this test later.
            action.setEnabled(getDatasetModel().hasGpsTrack() && canConnectToCdnServer());
        }
        

        /**
         * Checking resumes a paused fetch, or else creates a fresh live dataset and starts
         * fetching; unchecking pauses. The model's paused flag is the opposite of the check state.
         * Starts checked when live or streaming, disabled while streaming or when fetching is not
         * allowed; initialize calls it only for live views.
         */
        public void createStartPauseAction()
        {
            Action action = new Action(null, IAction.AS_CHECK_BOX)
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (isCapabableOfLiveView())
                        {
                            if (isChecked())
                            {
                                if (getInstrument().isFetchingPaused())
                                {
                                    getInstrument().resumeFetching();
                                }
                                else
                                {
                                    createLiveDataset();
                                    getInstrument().startFetching();
                                }
                            }
                            else
                            {
                                getInstrument().pauseFetching();
                            }
                            
                            getDatasetModel().setPaused(!isChecked());
                        }
                        updateLivePlotting();
                    }
                    catch (Exception e)
                    {
                        LOG.error(e.getMessage(), e);
                    }
                }
            };
            
            action.setChecked(getDatasetModel().isLive() || instrument.isCurrentlyStreaming());
            action.setEnabled(!instrument.isCurrentlyStreaming() && instrument.isFetchingAllowed());
            ActionDescription desc = action.isChecked() ? ActionDescription.PAUSE : ActionDescription.START;
            createAction(action, desc);
        }
        
        /**
         * Hiding the panel maximises the chart splitter; showing it clears the maximised control
         * so both share the space again.
         */
        public void createToggleLiveSampleCompositeAction()
        {
            final Action action = new Action(null, IAction.AS_CHECK_BOX)
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (isCapabableOfLiveView() && liveSampleComposite != null && !liveSampleComposite.isDisposed())
                        {
                            liveSampleComposite.setVisible(isChecked());
                            
                            if (mainSideSplitter != null && !mainSideSplitter.isDisposed())
                                mainSideSplitter.setMaximizedControl(liveSampleComposite.isVisible() ? null : chartSplitter);
                        }
                    }
                    catch (Exception e)
                    {
                        LOG.error(e.getMessage(), e);
                    }
                }
            };
            
            action.setChecked(true);
            createAction(action, ActionDescription.TOGGLE_LIVE_SAMPLE_COMPOSITE);
        }
        
        private void createToggleAnnotationCollapsedAction()
        {
            final Action action = new Action(null, IAction.AS_DROP_DOWN_MENU)
            {
                @Override
                public void run()
                {
                    getMenuCreator().getMenu(Display.getDefault().getActiveShell()).setVisible(true);
                }
            };
            
            action.setMenuCreator(new ShowCollapsedActionMenuCreator(() -> getDatasetModel()));
            
            createAction(action, ActionDescription.TOGGLE_ANNOTATION_COLLAPSING);
        }
        
        private void createToggleMarkerVisibilityAction()
        {
            Action action = new Action(null, IAction.AS_DROP_DOWN_MENU)
            {
                @Override
                public void run()
                {
                    getMenuCreator().getMenu(Display.getDefault().getActiveShell()).setVisible(true);
                }
            };
            action.setMenuCreator(new ShowMarkerActionMenuCreator(() -> getDatasetModel()));
            
            createAction(action, ActionDescription.TOGGLE_MARKER_VISIBILITY);
        }
        
        private void createZoomAutorangeAction()
        {
            Action action = new Action(null, IAction.AS_CHECK_BOX)
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Clearing allowAutoRangeUpdates while the chart changes mode stops the
                        // chart's autorange event from rewriting this checkbox mid-click.
                        allowAutoRangeUpdates = false;
                        mainChart.setAxisAutoRange(isChecked());
                        allowAutoRangeUpdates = true;
                    }
                    catch (Exception e)
                    {
                        LOG.error(e.getMessage(), e);
                    }
                }
            };
            createAction(action, ActionDescription.ZOOM_AUTORANGE);
            // Initial state comes from the main chart, so the toolbar must be built after the
            // charts.
            action.setChecked(mainChart.isAxisAutoRange());
        }
        
        private void createZoomInHorizontalAction()
        {
            Action action = new Action(null, IAction.AS_PUSH_BUTTON)
            {
                @Override
                public void run()
                {
                    try
                    {
                        // 0.7 zooms in; the zoom-out actions pass 1 / 0.7, so one step in and one
                        // step out multiply to 1.
                        zoomMainHorizontalAroundCursor(0.7);
                    }
                    catch (Exception e)
                    {
                        LOG.error(e.getMessage(), e);
                    }
                }
            };
            createAction(action, ActionDescription.ZOOM_IN_HORIZONTAL);
        }
        
        private void createZoomInVerticalAction()
        {
            Action action = new Action(null, IAction.AS_PUSH_BUTTON)
            {
                @Override
                public void run()
                {
                    try
                    {
                        zoomMainVerticalAroundCursor(0.7);
                    }
                    catch (Exception e)
                    {
                        LOG.error(e.getMessage(), e);
                    }
                }
            };
            createAction(action, ActionDescription.ZOOM_IN_VERTICAL);
        }

        private void createZoomOutHorizontalAction()
        {
            Action action = new Action(null, IAction.AS_PUSH_BUTTON)
            {
                @Override
                public void run()
                {
                    try
                    {
                        zoomMainHorizontalAroundCursor(1. / 0.7);
                    }
                    catch (Exception e)
                    {
                        LOG.error(e.getMessage(), e);
                    }
                }
            };
            createAction(action, ActionDescription.ZOOM_OUT_HORIZONTAL);
        }
        
        private void createZoomOutVerticalAction()
        {
            Action action = new Action(null, IAction.AS_PUSH_BUTTON)
            {
                @Override
                public void run()
                {
                    try
                    {
                        zoomMainVerticalAroundCursor(1. / 0.7);
                    }
                    catch (Exception e)
                    {
                        LOG.error(e.getMessage(), e);
                    }
                }
            };
            createAction(action, ActionDescription.ZOOM_OUT_VERTICAL);
        }
        
        private void createZoomResetAction()
        {
            Action action = new Action(null, IAction.AS_PUSH_BUTTON)
            {
                @Override
                public void run()
                {
                    try
                    {
                        // After the reset the checkbox is synced once explicitly and the model is
                        // unpaused, undoing the pause set by horizontal zoom.
                        allowAutoRangeUpdates = false;
                        mainChart.zoomReset();
                        allowAutoRangeUpdates = true;
                        updateAutoRange();

                        getDatasetModel().setPaused(false);
                    }
                    catch (Exception e)
                    {
                        LOG.error(e.getMessage(), e);
                    }
                }
            };
            createAction(action, ActionDescription.ZOOM_RESET);
        }
        
        /**
         * Removes every toolbar item; preDestroy calls it and then drops this manager.
         */
        public void dispose()
        {
            IToolBarManager manager = getViewSite().getActionBars().getToolBarManager();
            manager.removeAll();
        }
        
        /**
         * Clears and rebuilds the toolbar: group markers first, in display order ANNOTATION, ZOOM,
         * RENDERER, CHART and, for live views, LIVE, then each action appended into its group in
         * creation order. Removing all items first lets it run on every load without duplicating
         * buttons.
         */
        public void initialize()
        {
            // Clear the toolbar
            IToolBarManager manager = getViewSite().getActionBars().getToolBarManager();
            manager.removeAll();
            
            // Create groups
            //
            manager.add(new GroupMarker(ToolbarGroup.ANNOTATION.getGroup()));
            manager.add(new Separator("additions"));
            manager.add(new Separator("/"));
            manager.add(new GroupMarker(ToolbarGroup.ZOOM.getGroup()));
            manager.add(new Separator("additions"));
            manager.add(new Separator("/"));
            manager.add(new GroupMarker(ToolbarGroup.RENDERER.getGroup()));
            manager.add(new Separator("additions"));
            manager.add(new Separator("/"));
            manager.add(new GroupMarker(ToolbarGroup.CHART.getGroup()));
            if (isCapabableOfLiveView())
            {
                manager.add(new Separator("/"));
                manager.add(new GroupMarker(ToolbarGroup.LIVE.getGroup()));
            }
            
            // Configure items in each group
            //
            // Annotations
            createNavigateByAnnotationAction();
            createNavigateToFirstAnnotationAction();
            createNavigateToPreviousAnnotationAction();
            createNavigationIndexItem();
            createNavigateToNextAnnotationAction();
            createNavigateToLastAnnotationAction();
            createNewAnnotationAction();
            createDetectCastsAction();
            // Markers
            createToggleMarkerVisibilityAction();
            // Annotation collapsing
            if (Features.ANNOTATION_COLLAPSING.isEnabled()) { createToggleAnnotationCollapsedAction();}
            // Zoom
            createZoomInHorizontalAction();
            createZoomOutHorizontalAction();
            createZoomInVerticalAction();
            createZoomOutVerticalAction();
            createZoomResetAction();
            createZoomAutorangeAction();
            
            createExportAction();
            
            createRendererAction();
            createShowChannelAction();
            createShowScheduleAction();
            createPlotByChannelAction();
            createShowGPSAction();
            
            // Adds nothing unless the runtime options allow it and the view is not live.
            createRebuildChartAction();
            
            if (isCapabableOfLiveView())
            {
                createToggleLiveSampleCompositeAction();
                createLiveViewTimeRangeAction();
                createStartPauseAction();
            }
            
            manager.update(true);
        }
        
        /**
         * Refreshes filter, navigation buttons, index text and map button after annotation or
         * range changes.
         */
        public void updateAnnotationNavigation()
        {
            IToolBarManager manager = getViewSite().getActionBars().getToolBarManager();
            
            if (manager != null)
            {
                updateNavigationFilter(manager);
                updateNavigationButtons(manager);
                updateNavigationIndex(manager);
                updateDisplayGpsTrack(manager);
            }
        }
        
        public void updateAutoRange()
        {
            IToolBarManager manager = getViewSite().getActionBars().getToolBarManager();
            
            if (manager != null)
            {
                updateAutoRange(manager);
            }
        }
        
        private void updateAutoRange(IToolBarManager manager)
        {
            // Skipped while a zoom action has cleared allowAutoRangeUpdates.
            if (!allowAutoRangeUpdates)
                return;
            
            IContributionItem updateItem = manager.find(ActionDescription.ZOOM_AUTORANGE.getId());
            if (updateItem instanceof ActionContributionItem)
                ((ActionContributionItem) updateItem).getAction().setChecked(mainChart.isAxisAutoRange());
        }
        
        private void updateDisplayGpsTrack(IToolBarManager manager)
        {
            IContributionItem updateItem = manager.find(ActionDescription.SHOW_MAP.getId());
            if (updateItem instanceof ActionContributionItem) {
                ((ActionContributionItem) updateItem).getAction().setEnabled(getDatasetModel().hasGpsTrack() && canConnectToCdnServer());
            }
        }
        
        /**
         * Checked only when the model is live and the instrument streams or fetches without pause;
         * icon and tooltip switch between PAUSE and START to match. It dereferences getInstrument,
         * so it is meant for live views only.
         */
        public void updateLivePlotting()
        {
        	IToolBarManager manager = getViewSite().getActionBars().getToolBarManager();
            
            if (manager != null)
            {
                IContributionItem item = manager.find(ActionDescription.START.getId());
                
                if (item instanceof ActionContributionItem)
                {
                    IAction action = ((ActionContributionItem) item).getAction();
                    action.setChecked(getDatasetModel().isLive() && (getInstrument().isCurrentlyStreaming() || (getInstrument().isFetching() && !getInstrument().isFetchingPaused()) ) );
                    action.setEnabled(!getInstrument().isCurrentlyStreaming());
                    ActionDescription desc = action.isChecked() ? ActionDescription.PAUSE : ActionDescription.START;
                    action.setImageDescriptor(desc.getImage());
                    action.setToolTipText(desc.getTooltip());
                }
                manager.update(false);
            }
        }
        
        /**
         * Shows the icon of the first severity, in enum order, with a non-zero filtered marker
         * count; with no markers the icon is left as it was.
         */
        public void updateMarkerVisibility()
        {
            IToolBarManager manager = getViewSite().getActionBars().getToolBarManager();
            
            if (manager != null)
            {
                IContributionItem item = manager.find(ActionDescription.TOGGLE_MARKER_VISIBILITY.getId());
                if (item instanceof ActionContributionItem)
                {
                    for (MarkerSeverity severity : MarkerSeverity.values())
                    {
                        long count = getDatasetModel().getFilteredMarkerCount(severity);
                        if (count > 0)
                        {
                            ((ActionContributionItem) item).getAction().setImageDescriptor(MarkerImages.getImageDescriptor(severity));
                            break;
                        }
                    }
                }
            }
        }
        
        private void updateNavigationButton(IToolBarManager manager, ActionDescription actionDescription, boolean enabled)
        {
            IContributionItem item = manager.find(actionDescription.getId());
            
            if (item instanceof ActionContributionItem)
            {
                ((ActionContributionItem) item).getAction().setEnabled(enabled);
            }
        }

        /**
         * First and previous share hasPrevious; last and next share hasNext.
         */
        private void updateNavigationButtons(IToolBarManager manager)
        {
            boolean previous = getAnnotationNavigator().hasPrevious();
            boolean next = getAnnotationNavigator().hasNext();
            
            updateNavigationButton(manager, ActionDescription.NAVIGATE_TO_FIRST_ANNOTATION, previous);
            updateNavigationButton(manager, ActionDescription.NAVIGATE_TO_PREVIOUS_ANNOTATION, previous);
            updateNavigationButton(manager, ActionDescription.NAVIGATE_TO_LAST_ANNOTATION, next);
            updateNavigationButton(manager, ActionDescription.NAVIGATE_TO_NEXT_ANNOTATION, next);
        }
        
        private void updateNavigationFilter(IToolBarManager manager)
        {
            IContributionItem item = manager.find(ActionDescription.NAVIGATE_BY_ANNOTATION.getId());
            
            if (item instanceof NavigationFilterContribution)
            {
                ((NavigationFilterContribution) item).update();
            }
        }

        private void updateNavigationIndex(IToolBarManager manager)
        {
            IContributionItem item = manager.find(ActionDescription.NAVIGATION_INDEX.getId());
            
            if (item instanceof NavigationIndexContribution)
            {
                // The navigator's current index and count are passed unchanged to the
                // contribution's text.
                int current = getAnnotationNavigator().getCurrentIndex();
                int total = getAnnotationNavigator().getCount();
                ((NavigationIndexContribution) item).updateText(current, total);
            }
        }
        
        /**
         * Horizontal zoom pauses the model while vertical zoom does not; zoom reset unpauses it
         * again.
         */
        private void zoomMainHorizontalAroundCursor(double zoomFactor)
        {
            getDatasetModel().setPaused(true);
            mainChart.zoomAroundDataCursorHorizontal(zoomFactor);
        }
        
        private void zoomMainVerticalAroundCursor(double zoomFactor)
        {
            mainChart.zoomAroundDataCursorVertical(zoomFactor);
        }
    }
    
}
