/*
 * Keeps the charting state for one dataset and sits between the chart views and the data layer. It
 * tracks which channels and axes are visible (one pair of maps for normal mode, one for
 * calibration mode), which sampling schedules are enabled, the viewable time range, statistics
 * settings and render type. It also tracks annotation and marker selection. Sample work goes to a
 * per-schedule or dataset-wide sample manager, and annotations and markers go to their managers.
 * Settings are read from and written back to the chart view service. Most state changes are
 * announced synchronously through EventManager events so that views can redraw.
 */
package com.jalrivio.ruskin.data.model;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.charting.Direction;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelAnnotationChangedEvent;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelAnnotationCreatingEvent;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelMarkersChangedEvent;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelRenderersChangedEvent;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelStatisticsChangedEvent;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelViewableTimeRangeChangedEvent;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.filereaders.CalibrationReferenceCSVFile;
import com.jalrivio.ruskin.data.io.DataExporter;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationManager;
import com.jalrivio.ruskin.data.model.annotation.AnnotationNavigator;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.data.model.channel.Channel;
import com.jalrivio.ruskin.data.model.database.ISampleDao;
import com.jalrivio.ruskin.data.model.marker.Marker;
import com.jalrivio.ruskin.data.model.marker.MarkerSeverity;
import com.jalrivio.ruskin.data.model.sample.L3Cache;
import com.jalrivio.ruskin.data.model.sample.LiveFileSampleCache;
import com.jalrivio.ruskin.data.model.sample.LruCache;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.model.sample.SampleCache;
import com.jalrivio.ruskin.data.model.sample.ScheduleSampleData;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.data.schedule.ScheduleConverter;
import com.jalrivio.ruskin.database.sqlite.DaoManager;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.database.sqlite.types.ChannelGroup;
import com.jalrivio.ruskin.math.DynamicCorrectionParams;
import com.jalrivio.ruskin.ui.core.ChartViewService;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.ui.PlatformUI;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;

public class DatasetChartingModel
{
    /**
     * Added on each side when zooming to a collapsed annotation, so an annotation spanning
     * 10000–12000 ms is shown as 9500–12500 ms.
     */
    private static final int ANNOTATION_TIME_PADDING = 500; // milliseconds

    private static final Logger LOG = Logger.getLogger(DatasetChartingModel.class);
    /**
     * Key for the sample manager used when the dataset has no schedules, and the key
     * getSampleManager() looks up when at most one schedule is known.
     */
    private static final int DEFAULT_SCHEDULE_ID = 1;
    /**
     * The dataset's full file path; it keys the single-schedule direct data cache and is the
     * source passed in annotation-changed events.
     */
    private String datasource;
    private final RSKDataset dataset;
    private final ChannelManager channelManager;
    private final AnnotationManager annotationManager;
    private final AnnotationNavigator annotationNavigator;
    private final ChartViewService chartViewService;
    private final MarkerManager markerManager;
    /**
     * The four visibility maps come in pairs: getAxisVisibleMap and getActiveChannelMap pick the
     * normal or calibration pair by calibrationMode. reload fills them with putIfAbsent and prunes
     * channels that no longer exist.
     */
    private final Map<Channel, Boolean> normalAxisVisible = new HashMap<>();
    private final Map<Channel, Boolean> normalRendererVisible = new HashMap<>();
    private final Map<Channel, Boolean> calibrationAxisVisible = new HashMap<>();
    private final Map<Channel, Boolean> calibrationRendererVisible = new HashMap<>();

    /**
     * Ordered by schedule id only, so getSamplingSchedules lists schedules by ascending id, and
     * two schedule objects with the same id share one entry; the value is whether the schedule is
     * enabled.
     */
    private final Map<SamplingSchedule, Boolean> schedules = new TreeMap<>(Comparator.comparingInt(SamplingSchedule::getId));
    /**
     * Per-schedule sample managers keyed by schedule id; calls routed by a sample's schedule id
     * look them up here.
     */
    private final Map<Integer, ScheduleSampleManager> sampleManagers = new HashMap<>();

    /**
     * Created only when the dataset declares schedules, or when reloadSchedules adds one and more
     * than one manager exists; getSampleManager() returns it once more than one schedule is known.
     */
    private DatasetSampleManager datasetSampleManager;

    /**
     * Replaced wholesale by setCalibrationPoints; the getter hands out this same list.
     */
    private final List<Integer> calibrationPoints = new ArrayList<>();
    /**
     * Concurrent queue so threads can be queued from any thread; dispose interrupts every thread
     * held here.
     */
    private final Queue<Thread> threads = new ConcurrentLinkedQueue<>();

    /**
     * Volatile so that writes from one thread are seen by readers on other threads without
     * locking.
     */
    private volatile Range viewableTimeRange;
    private volatile boolean axesVisible = true;
    private volatile boolean rawChannels = false;
    private volatile boolean calibrationMode = false;
    private volatile boolean statisticsEnabled = false;
    /**
     * Calibration-mode counterpart of statisticsEnabled; isStatisticsEnabled and
     * setStatisticsEnabled choose between the two by calibrationMode.
     */
    private volatile boolean calibrationStatisticsEnabled = true;
    private volatile boolean navigateSelectsAnnotation = false;
    private volatile boolean navigateZoomsAnnotation = true;
    private volatile boolean navigateResize = false;
    private volatile boolean allowRawChannels = true;
    private volatile boolean live = false;
    private volatile boolean paused = false;
    /**
     * Sample count used for index-based datasets; the constructor loads either this or
     * statisticsTimeRange, depending on how the dataset is indexed.
     */
    private volatile int statisticsSampleSize = 10;
    /**
     * Statistics window in milliseconds for time-based datasets; setStatisticsSampleSize also
     * recomputes it from the sample period.
     */
    private volatile long statisticsTimeRange = 1000;
    private volatile int calibrationStatisticsSampleSize = 10;
    /**
     * Id of the channel shown in calibration mode; determineCalibrationChannel sets 0 when no
     * channel name matches.
     */
    private volatile int selectedCalibrationChannel = 0;
    /**
     * Length in milliseconds of the window kept in view while live data arrives.
     */
    private volatile long liveDataViewLength = 60000; // One
                                                      // minute
    private volatile RenderType renderType = RenderType.LINES;
    private volatile AnnotationType annotationMode;
    /**
     * Taken from the dataset at construction; later changes go through the setter only and are not
     * written back to the dataset.
     */
    private DynamicCorrectionParams dynamicCorrectionParams;
    private final String dataTable;
    private final RskFile rskFile;
    /**
     * Created lazily on the first getCache call for a live dataset; later calls only move its
     * upper bound and update its active schedules.
     */
    private LiveFileSampleCache liveFileSampleCache;

    /**
     * A model of the dataset's channels and parameters only, with no file, samples, annotations
     * or markers behind it. The logger2 sample equations evaluate channels in this context.
     *
     * @param dataset the dataset whose channels and parameters the model gives
     * @return the model
     */
    public static DatasetChartingModel forEquations(RSKDataset dataset)
    {
        return new DatasetChartingModel(dataset);
    }

    /**
     * Sets only the dataset-derived fields and the channel manager. The file, chart view service,
     * annotation, navigator and marker managers stay null, so only methods that avoid them fit
     * this model.
     */
    private DatasetChartingModel ( RSKDataset dataset )
    {
        this.dataset = dataset;
        this.datasource = dataset.getFileFullPath();
        this.dataTable = dataset.getDataTable();
        this.rskFile = null;
        this.chartViewService = null;
        this.channelManager = new ChannelManager( dataset );
        this.annotationManager = null;
        this.annotationNavigator = null;
        this.markerManager = null;
        this.dynamicCorrectionParams = dataset.getDynamicCorrectionParams();
    }

    /**
     * The order matters here. The file is validated against the monitor before any DAO is used.
     * The chart view service must exist before the sample and marker managers that take it. Stored
     * view settings are read next. The schedule map is filled before reload, so reloadSchedules
     * finds the managers already in place and can overlay the saved visibility.
     */
    public DatasetChartingModel ( RSKDataset dataset, IProgressMonitor monitor )
    {
        this.dataset = dataset;
        this.datasource = dataset.getFileFullPath();
        this.dataTable = dataset.getDataTable();
        this.rskFile = dataset.getRskFile();

        DaoManager daoManager = rskFile.getDaoManager();
        rskFile.validate(monitor);

        chartViewService = new ChartViewService(daoManager.getChartViewDao());

        this.channelManager = new ChannelManager( this.dataset );
        // Besides returning the per-schedule map, setupSampleManagers may assign
        // datasetSampleManager as a side effect.
        this.sampleManagers.putAll(setupSampleManagers(dataset, datasource, daoManager.getSampleDao(), chartViewService));
        this.annotationManager = new AnnotationManager( this, daoManager.getRegionDao() );
        this.annotationNavigator = new AnnotationNavigator( this );
        this.markerManager = new MarkerManager( this, daoManager.getMarkerDao(), chartViewService );

        renderType = initializeRenderType();
        statisticsEnabled = initializeStatisticsEnabled();
        // Index-based datasets measure the statistics window in samples and others in time, so
        // only the matching setting is loaded from the view.
        if (dataset.isIndexBased()) {
            statisticsSampleSize = initializeStatisticsSampleSize();
        } else {
            statisticsTimeRange = initializeStatisticsTimeRange();
        }

        // Every schedule starts enabled; reload then replaces these flags with the persisted
        // visibility.
        schedules.putAll(dataset.getSamplingSchedules().stream().collect(Collectors.toMap(s -> s, s -> Boolean.TRUE)));
        reload();
    }

    /**
     * Without schedules, one manager is stored under DEFAULT_SCHEDULE_ID and no dataset-wide
     * manager is made. Otherwise there is one manager per schedule id, and a DatasetSampleManager
     * is built over this local map rather than over the sampleManagers field that the constructor
     * copies it into.
     */
    private Map<Integer, ScheduleSampleManager> setupSampleManagers(RSKDataset dataset, String datasource, ISampleDao sampleDao, ChartViewService chartViewService) {
        Map<Integer, ScheduleSampleManager> map = new HashMap<>();
        final List<Schedule> schedules = dataset.getSchedules();

        if (Objects.isNull(schedules) || schedules.isEmpty()) {
            map.put(DEFAULT_SCHEDULE_ID, new ScheduleSampleManager(this, dataset, DEFAULT_SCHEDULE_ID, sampleDao, chartViewService));
            return map;
        }

        for (Schedule schedule : schedules) {
            map.put(schedule.getId(), new ScheduleSampleManager(this, dataset, schedule.getId(), sampleDao, chartViewService));
        }
        this.datasetSampleManager = new DatasetSampleManager(this, dataset.getId(), map, chartViewService);
        return map;
    }

    private int initializeStatisticsSampleSize() {
        final int viewSampleSize = chartViewService.getStatisticsSamples();
        // A stored count of zero or less falls back to 10 samples.
        return viewSampleSize > 0 ? viewSampleSize : 10;
    }

    private long initializeStatisticsTimeRange() {
        // The stored range is capped at 1000 ms: a stored 5000 gives 1000, a stored 250 gives 250.
        return Math.min(1000, chartViewService.getStatisticsTimeRange());
    }

    public List<SamplingSchedule> getSamplingSchedules() {
        // Returns a fresh list in ascending id order, so callers may change it without touching
        // the model.
        return new ArrayList<>(schedules.keySet());
    }

    private boolean initializeStatisticsEnabled() {
        return chartViewService.getStatisticsEnabled();
    }

    private RenderType initializeRenderType() {
        // Codes other than 2 or 3 come back as LINES.
        return RenderType.of(chartViewService.getRenderType());
    }

    public void addAnnotation( Annotation annotation )
    {
        getAnnotationManager().addAnnotation( annotation );
    }

    public int addCalibrationSource ( String name, int channelId )
    {
        // Inserts a calibration source row for the channel and returns whatever int the DAO's
        // insertSource reports.
        return dataset.getRskFile().getDaoManager().
            getCalibrationSourceDao().insertSource( name, channelId );
    }

    public void addMarkerFilter( MarkerSeverity severity )
    {
        getMarkerManager().addMarkerFilter( severity );
    }

    public boolean allowRawChannels( )
    {
        return allowRawChannels;
    }

    /**
     * Live scrolling is paused first so the view holds still while the user draws the new
     * annotation. The creating event is sent synchronously after the mode type is set, so
     * listeners see the type through getAnnotationModeType.
     */
    public void beginAnnotationMode( AnnotationType type )
    {
        setPaused( true );
        annotationMode = type;
        EventManager.sync(
            new DatasetChartingModelAnnotationCreatingEvent( this ) );
    }

    /**
     * Each schedule's samples go to that schedule's own manager, so every id in the data must have
     * an entry in sampleManagers.
     */
    public void calculate( ScheduleSampleData data)
    {
        for(Integer scheduleId: data.getScheduleIds()){
            getSampleManager(scheduleId.intValue()).calculate(data.getSamples(scheduleId.intValue()));
        }
    }

    /**
     * Delegates to the manager chosen by getSampleManager(), which is either the single schedule's
     * manager or the dataset-wide one.
     */
    public void calculate( Collection<Sample> data )
    {
        getSampleManager().calculate( data );
    }

    public Sample calculate( Sample sample )
    {
        return getSampleManager().calculate( sample );
    }

    public void calculateRaw( Collection<Sample> data )
    {
        getSampleManager().calculateRaw( data );
    }

    public void calculateRaw( Sample data )
    {
        getSampleManager().calculateRaw( data );
    }

    /**
     * True as soon as any channel is a depth or pressure channel; false for a dataset with no
     * channels.
     */
    public boolean canPlotByChannel( ) {
        for(Channel c: getChannels()) {
            if (c.isDepthChannel() || c.isPressureChannel()){
                return true;
            }
        }
        return false;
    }

    public void collapseAnnotation( Annotation annotation, boolean setCollaped )
    {
        getAnnotationManager().collapseAnnotation( annotation, setCollaped );
    }

    /**
     * Builds an unsaved annotation (id -1) of the current annotationMode type, so
     * beginAnnotationMode must have set a type first. If that type cannot overlap others, its ends
     * are pulled in to the nearest intersecting neighbours. For example, with existing 100–200 and
     * 500–600, a request of 150–550 becomes 200–500. It is then persisted, annotation mode ends,
     * and it is added and selected.
     */
    public void createAnnotationModeAnnotation( long start, long end)
    {
        Annotation annotation = new Annotation(
            -1, start, end, "", "", annotationMode, -1, false);
        if( !annotationMode.canOverlap() )
        {
            /* Get set of other annotations, trim this
             * to overlap in X first!
             */
            NavigableSet<Annotation> annotations =
                getAnnotationManager().getMatchingAnnotationSet(
                annotation );
            // Ordered by start, then end, so floor and ceiling find the intersecting neighbours
            // just before and just after the new annotation.
            NavigableSet<Annotation> intersects =
                new TreeSet<Annotation>( ( n, m ) -> {
                    int v = Long.compare( n.getStart(), m.getStart() );
                    return v == 0 ? Long.compare( n.getEnd(), m.getEnd() ) : v;
            });
            // Only annotations that overlap the new range can constrain it; the others are left
            // out of the neighbour search.
            intersects.addAll( annotations.stream()
                .filter( o -> o.intersects( annotation ) )
                .collect( Collectors.toSet() ) );

            /* Constrain annotation to fit existing annotations
             * with same parents...! */
            long s = start;
            long e = end;
            Annotation before = intersects.floor( annotation );
            Annotation after = intersects.ceiling( annotation );
            if( before != null )
                s = before.getEnd();
            if( after != null )
                e = after.getStart();
            annotation.setRange( s, e );
        }

        // Persisted before being added to the manager's set and selected; endAnnotationMode clears
        // the type only after the annotation has been built with it.
        updateAnnotation( annotation );
        endAnnotationMode();
        annotationManager.getAnnotations().add( annotation );
        setSelectedAnnotation( annotation );
    }

    /**
     * Builds a fresh renderer for the current render type: MARKERS draws shapes only,
     * LINES_AND_MARKERS draws both, and LINES (also the fallback) draws lines only.
     */
    public XYItemRenderer createRenderer( )
    {
        switch( getRenderType() )
        {
        case MARKERS :
            XYLineAndShapeRenderer shapeRenderer =
                new XYLineAndShapeRenderer( false, true );
            // Shapes are assigned per series automatically, and outline paint is off so each shape
            // is drawn in its series paint.
            shapeRenderer.setAutoPopulateSeriesShape( true );
            shapeRenderer.setUseOutlinePaint( false );
            return shapeRenderer;
        case LINES_AND_MARKERS :
            XYLineAndShapeRenderer lineAndShapeRenderer =
                new XYLineAndShapeRenderer( true, true );
            lineAndShapeRenderer.setAutoPopulateSeriesShape( true );
            lineAndShapeRenderer.setUseOutlinePaint( false );
            return lineAndShapeRenderer;
        case LINES :
        default :
            return new XYLineAndShapeRenderer( true , false );
        }
    }

    public synchronized void deleteAnnotation( Annotation annotation )
    {
        getAnnotationManager().deleteAnnotation( annotation );
    }

    /**
     * Picks the channel whose long name contains the name, case-insensitively, passing over the
     * first skip matches. With name "temp", skip 1 and channels "Temperature"(1), "Pressure"(2),
     * "Temperature 2"(3), the result is channel 3. English locale keeps lowercasing stable, and no
     * match selects 0.
     */
    public void determineCalibrationChannel( String name, int skip) {
        int s = skip;
        for(Channel c: getChannels()) {
            if( c.getLongName().toLowerCase( Locale.ENGLISH )
                .contains( name.toLowerCase( Locale.ENGLISH ) ))
            {
                if(s-- == 0 ) {
                    setSelectedCalibrationChannel( c.getId() );
                    return;
                }
            }
        }
        setSelectedCalibrationChannel( 0 );
    }

    public void dispose( ) {
        // Each queued thread is interrupted; the queue itself is not cleared.
        threads.forEach( Thread::interrupt );
    }

    /**
     * False when no schedule has this id as well as when it is disabled.
     */
    public boolean isScheduleEnabled(int scheduleId) {
        return schedules.entrySet().stream().anyMatch(entry -> {
            return entry.getKey().getId() == scheduleId && entry.getValue().booleanValue();
        });
    }

    /**
     *  @param schedule
     *
     *  @return true iff schedule is enabled
     */
    public boolean isScheduleEnabled(SamplingSchedule schedule) {
        return isScheduleEnabled(schedule.getId());
    }

    /**
     * Show or hide ALL channels.
     * @param show
     */
    public void showAllChannels( boolean show )
    {
        // In raw mode only measured channels follow the request, and derived channels are always
        // hidden.
        if (rawChannels ) {
            showMeasuredChannels(show);
            showDerivedChannels( false );
        } else {
            getChannels().stream().forEach(c -> showChannel(c.getId(), show));
        }
    }

    /**
     * Each schedule is updated without its own event, and a single renderers-changed event
     * follows; every call still persists the schedule map.
     */
    public void showAllSchedules( boolean show, boolean refreshChannels )
    {
        for(SamplingSchedule samplingSchedule: getSamplingSchedules()) {
            showSchedule( samplingSchedule, show, false);
        }
        EventManager.sync(new DatasetChartingModelRenderersChangedEvent(this, true));
    }

    /**
     * The domain channel is never shown or hidden. Failures, such as an id outside the channel
     * list, are logged instead of thrown.
     */
    public void showChannel( int channel, boolean visible ) {
        try {
            if (channel != getDomainChannel()) {
                setRendererVisibleForChannel( channel, visible );
                setAxisVisibleForChannel( channel, visible );
            }
        } catch ( Exception e ) {
            LOG.error( e.getMessage(), e );
        }
    }

    public void showDerivedChannels( boolean show ) {
        for(Channel channel: getChannels()) {
            if (channel.isDerived()) {
                showChannel( channel.getId(), show );
            }
        }
    }

    public void showMeasuredChannels( boolean show ) {
        for(Channel channel: getChannels()) {
            if (channel.isMeasured()) {
                showChannel( channel.getId(), show );
            }
        }
    }

    public void showSchedule( SamplingSchedule schedule, boolean isEnabled, boolean sendUpdateEvent )
    {
        // The whole schedule map is written to the view service on every change, not just the
        // changed entry.
        schedules.put(schedule, isEnabled);
        persistScheduleState(schedules);
        if (sendUpdateEvent) {
            EventManager.sync( new DatasetChartingModelRenderersChangedEvent( this, true ) );
        }
    }

    private void persistScheduleState(Map<SamplingSchedule, Boolean> schedules) {
        // Visibility is stored by schedule label, so labels must be unique; Collectors.toMap
        // throws IllegalStateException on a duplicate key.
        final Map<String, Boolean> visibleSchedule =  schedules.entrySet().stream().collect( Collectors.toMap( entry -> entry.getKey().getLabel(), Map.Entry::getValue));
        chartViewService.setScheduleVisibility(visibleSchedule);
    }

    public void endAnnotationMode( )
    {
        annotationMode = null;
    }

    /**
     * Runs the exporter forked and cancelable inside a modal progress dialog. Invocation failures
     * and interruption are logged, not rethrown, and the dialog is closed either way.
     */
    public void export( String file, long start, long end , boolean stripDownload)
    {
        ProgressMonitorDialog progressMonitor = new ProgressMonitorDialog(
            PlatformUI.getWorkbench().getModalDialogShellProvider().getShell() );
        try
        {
            progressMonitor.run( true, true,
                new DataExporter( file, start, end, dataset, stripDownload, true) );
        }
        catch( InvocationTargetException | InterruptedException e )
        {
            LOG.error( String.format( "Failed to export %s : %s" , file, e.getMessage() ), e );
        }
        progressMonitor.close();
    }

    /**
     * An annotation event is sent only for a non-empty list and carries just the first annotation.
     * The time-range, renderers and markers events are always sent, in that order.
     */
    public void fireUpdateEvents( List<Annotation> annotations )
    {
        if( !annotations.isEmpty() )
            EventManager.sync( new DatasetChartingModelAnnotationChangedEvent(
                null, datasource, annotations.get( 0 ) ) );
        EventManager.sync(
            new DatasetChartingModelViewableTimeRangeChangedEvent( this ) );
        EventManager.sync(
            new DatasetChartingModelRenderersChangedEvent( this ) );
        EventManager.sync(
            new DatasetChartingModelMarkersChangedEvent(this));
    }

    /**
     * Channels flagged active in the current mode's renderer map, in the map's unspecified order;
     * getVisibleChannels returns the same set sorted by id.
     */
    public List<Channel> getActiveChannels() {
        return getActiveChannelMap().entrySet()
            .stream()
            .filter( e -> e.getValue() )
            .map( Map.Entry::getKey )
            .collect( Collectors.toList() );
    }

    /**
     * Intersects the full time range with the parent's span and the gap between the neighbours
     * (previous end + 1 to next start − 1). With a full range of 0–10000, parent 1000–9000,
     * previous ending at 2000 and next starting at 5000, the result is 2001–4999. If the bounds
     * cross, they are swapped instead of giving an empty range: neighbours at 4000 and 4001 give
     * 4000–4001.
     */
    public Range getAnnotationConstraintRange(Annotation annotation) {

        Range constraint = getTimeRange();
        Annotation parent = annotation.getParent();
        Annotation next = getNext( annotation );
        Annotation previous = getPrevious( annotation );
        long parentMinimum = parent == null ? 0 : parent.getStart();
        long parentMaximum = parent == null ? Long.MAX_VALUE : parent.getEnd();
        long previousMinimum = previous == null ? 0 : previous.getEnd() + 1;
        long nextMaximum = next == null ? Long.MAX_VALUE : next.getStart() - 1;
        long rangeMin = (long) Math.max(
            constraint.getLowerBound(), Math.max(parentMinimum, previousMinimum));
        long rangeMax = (long) Math.min(
            constraint.getUpperBound(), Math.min(parentMaximum, nextMaximum));
        Range constrainedRange = new Range( Math.min(rangeMin, rangeMax),
            Math.max( rangeMin, rangeMax ) );
        return constrainedRange;
    }

    public int getAnnotationCount( AnnotationType type )
    {
        return getAnnotationManager().getAnnotationCount( type );
    }

    public AnnotationManager getAnnotationManager( )
    {
        return annotationManager;
    }

    public AnnotationType getAnnotationModeType() {
        return annotationMode;
    }

    public AnnotationNavigator getAnnotationNavigator( )
    {
        return annotationNavigator;
    }

    public NavigableSet<Annotation> getAnnotations( )
    {
        return getAnnotationManager().getAnnotations();
    }

    public boolean getAxesVisible( )
    {
        return axesVisible;
    }

    public final Map<Channel, Boolean> getAxisVisibleMap() {
        return calibrationMode ? calibrationAxisVisible : normalAxisVisible;
    }

    public final long getBreakLength( )
    {
        return getSampleManager().getBreakLength();
    }

    /**
     * Live datasets read through the lazily created live cache; other datasets ask the sample
     * manager for a cache over low–high, passing the burst flag, data table and dataset id.
     */
    public SampleCache getCache( double low, double high, double threshold)
    {
        if(dataset.isLive()){
            return getLiveFileSampleCache( low, high, threshold);
        }

        return getSampleManager().getCacheForTime(
            low, high, threshold, useBurst(), dataTable, dataset.getId());
    }

    public boolean getCalibrationMode()
    {
        return calibrationMode;
    }

    public List<Integer> getCalibrationPoints( )
    {
        return calibrationPoints;
    }

    public double getCastDetectionConductivityThreshold()
    {
        return dataset.getCastDetectionConductivityThreshold();
    }

    public double getCastDetectionPressureThreshold()
    {
        return dataset.getCastDetectionPressureThreshold();
    }

    /**
     * Channel ids are 1-based positions in the channel list, so id n is entry n − 1; an id outside
     * 1..size throws IndexOutOfBoundsException.
     */
    public final Channel getChannelFromId( int id )
    {
        return getChannelManager().getChannels().get(id - 1);
    }

    /**
     * Matches the channel's own index field, which is separate from its list position; empty when
     * no channel has it.
     */
    public final Optional<Channel> getChannelFromIndex( int index )
    {
        return getChannelManager().getChannels().stream()
           .filter( c -> c.getIndex() == index )
           .findFirst();
    }

    public final List<Channel> getChannels()
    {
        return getChannelManager().getChannels();
    }

    public ChartViewService getChartViewService() {
        return chartViewService;
    }

    public RSKDataset getDataset() {
        return dataset;
    }

    public int getDatasetId() {
        return dataset.getId();
    }

    public String getDatasource( )
    {
        return datasource;
    }

    public final List<Channel> getDerivedChannels()
    {
        return getChannelManager().getDerivedChannels();
    }

    /**
     * Multi-schedule files use an LRU cache keyed by file and dataset id; others use the L3 cache
     * keyed by the datasource path.
     */
    public SampleCache getDirectDataCache()
    {
        return isMultiSchedule() ?
                LruCache.getDirectDataCache( getRskFile(),  getDataset().getId() ) :
                L3Cache.getDirectDataCache( datasource );
    }

    public int getDomainChannel( )
    {
        return getSampleManager().getDomainChannel();
    }

    public final List<Channel> getEngineeringChannels()
    {
        return getChannelManager().getEngineeringChannels();
    }

    public NavigableSet<ComparableDateRange> getExclusions( )
    {
        return getSampleManager().getExclusions();
    }

    public Set<Marker> getFilteredMarkers( long lowerBound, long upperBound, long limit )
    {
        return getMarkerManager().getFilteredMarkers( lowerBound, upperBound, limit );
    }

    public long getLiveDataViewLength()
    {
        return liveDataViewLength;
    }

    public long getFilteredMarkerCount( MarkerSeverity severity )
    {
        return getMarkerManager().getMarkerFilteredCount( severity );
    }

    public MarkerManager getMarkerManager( )
    {
        return markerManager;
    }

    public NavigableSet<Marker> getMarkers( )
    {
        return getMarkerManager().getMarkers();
    }

    public final List<Channel> getMeasuredChannels()
    {
        return getChannelManager().getMeasuredChannels();
    }

    public boolean getNavigateResize( )
    {
        return navigateResize;
    }

    public boolean getNavigateSelectsAnnotation( )
    {
        return navigateSelectsAnnotation;
    }

    public boolean getNavigateZoomsAnnotation( )
    {
        return navigateZoomsAnnotation;
    }

    public Annotation getNext( Annotation annotation )
    {
        return getAnnotationManager().getNext( annotation );
    }

    public Marker getNext( Marker marker )
    {
        return getMarkerManager().getNext( marker );
    }

    public int getNumberOfSamples( )
    {
        return getSampleManager().getNumberOfSamples();
    }

    public L2Parameters getParameters()
    {
        return dataset.getParameters();
    }

    public Annotation getPrevious( Annotation annotation )
    {
        return getAnnotationManager().getPrevious( annotation );
    }

    public Marker getPrevious( Marker marker )
    {
        return getMarkerManager().getPrevious( marker );
    }

    public final List<Channel> getRawChannels()
    {
        return getChannelManager().getRawChannels();
    }

    public final Map<Channel, Boolean> getActiveChannelMap()
    {
        return calibrationMode ? calibrationRendererVisible : normalRendererVisible;
    }

    public RenderType getRenderType()
    {
        return renderType;
    }

    /**
     * With zero or one known schedule this returns whatever manager is stored under
     * DEFAULT_SCHEDULE_ID; with more it returns the dataset-wide manager.
     */
    public SampleManager getSampleManager( )
    {
        if(schedules.isEmpty() || schedules.size() == 1) {
            return getSampleManager(DEFAULT_SCHEDULE_ID);
        }
        return datasetSampleManager;
    }

    public ScheduleSampleManager getSampleManager( int scheduleId )
    {
        return sampleManagers.get( scheduleId );
    }

    public long getSamplePeriod()
    {
        return getSampleManager().getSamplePeriod();
    }

    public Annotation getSelectedAnnotation( )
    {
        return getAnnotationManager().getSelected();
    }

    public final int getSelectedCalibrationChannel() {
        return selectedCalibrationChannel;
    }

    public Marker getSelectedMarker() {
        return getMarkerManager().getSelected();
    }

    public Sample getSelectedSample( )
    {
        return getSampleManager().getSelectedSample();
    }

    public int getSelectedSampleIndex( )
    {
        return getSampleManager().getSelectedSampleIndex();
    }

    public long getSelectedSampleIndexAsTime( )
    {
        return getSampleManager().getSelectedSampleIndexAsTime();
    }

    public long getSelectedSampleTime( )
    {
        return getSampleManager().getSelectedTime();
    }

    /**
     * Calibration mode keeps its own sample count, so switching modes switches which count is
     * reported.
     */
    public int getStatisticsSampleSize()
    {
        return calibrationMode ? calibrationStatisticsSampleSize : statisticsSampleSize;
    }

    public long getStatisticsTimeRange()
    {
        return statisticsTimeRange;
    }

    /**
     * Starts from the samples' time range, or the widest TimeUtils range when there are none. It
     * is then widened to take in the annotations' range, where an annotation lower bound of 0 or
     * less is ignored. For example, samples 1000–5000 with annotations 0–6000 give 1000–6000, and
     * with annotations 500–6000 give 500–6000.
     */
    public Range getTimeRange( )
    {
        Range r1 = getSampleManager() == null || getSampleManager().getNumberOfSamples() == 0 ?
            new ComparableDateRange(
                TimeUtils.MINIMUM_RANGE, TimeUtils.MAXIMUM_RANGE) :
            getSampleManager().getTimeRange();
        Range r2 = getAnnotationManager() == null ?
           null : getAnnotationManager().getTimeRange();
        if ( r2 == null ) return r1;
        double x0 = ( r2.getLowerBound() <= 0 ? r1.getLowerBound() :
           Math.min( r1.getLowerBound(), r2.getLowerBound() ) );
        double x1 = Math.max( r1.getUpperBound(), r2.getUpperBound() );
        return new ComparableDateRange( x0, x1 );
    }

    public TimeZone getTimeZone() {
       // The zone is built from the dataset parameters' offset from UTC.
       return TimeUtils.getTimeZone(dataset.getParameters().getOffsetFromUTC());
    }

    public Range getViewableTimeRange( )
    {
        return viewableTimeRange;
    }

    public boolean hasDeactiveChannels( ) {
        // True when at least one channel is marked inactive in the current mode's renderer map.
        return getActiveChannelMap().values().contains( Boolean.FALSE );
    }

    public long indexToTime( int idx )
    {
        return getSampleManager().indexToTime( idx );
    }

    public void insertBreak( long start, long end )
    {
        getSampleManager().insertBreak( start, end );
    }

    public void insertBreaks( List<? extends Range> breaks )
    {
        getSampleManager().insertBreaks( breaks );
    }

    public void insertCalibrationReferenceSamples( int sourceId,
        CalibrationReferenceCSVFile csv )
    {
        getSampleManager().insertCalibrationReferenceSamples( sourceId, csv );
    }

    public void insertMarkers( List<Marker> markers )
    {
        getMarkerManager().insertMarkers( markers );
    }

    public void insertSample( Sample sample )
    {
        // Each sample goes to the manager of its own schedule id.
        getSampleManager(sample.getScheduleId()).insertSample( sample );
    }

    /**
     * Burst handling applies only to live wave-mode datasets; see useBurst.
     */
    public void insertSamples( List<Sample> samples )
    {
        insertSamples( samples, useBurst() );
    }

    /**
     * When isWave is set and the list is non-empty, the whole batch first goes to the manager of
     * the first sample's schedule. The per-sample loop runs in both cases, so in wave mode each
     * sample also reaches its manager's insertSample after the batch call.
     */
    private void insertSamples( List<Sample> samples, boolean isWave )
    {
        if(isWave && !samples.isEmpty()){
            getSampleManager(samples.get(0).getScheduleId()).insertSamples( samples, isWave );
        }
        for(Sample sample: samples) {
            getSampleManager(sample.getScheduleId()).insertSample(sample );
        }
    }

    public boolean isAllChannelsDeactive( )
    {
        return !getActiveChannelMap().values().contains( Boolean.TRUE );
    }

    public boolean isAnnotationMode( )
    {
        if( annotationMode != null ) return true; else return false;
    }

    public boolean isAnnotationTypeCollapsed( AnnotationType type )
    {
        return getAnnotationManager().isAnnotationTypeCollapsed( type );
    }

    /**
     * Reads the current mode's axis map; a channel missing from it makes unboxing the null result
     * throw NullPointerException.
     */
    public final boolean isAxisVisibleForChannel( Channel channel )
    {
        return getAxisVisibleMap().get( channel );
    }

    public final boolean isAxisVisibleForChannel( int channel )
    {
        return isAxisVisibleForChannel( getChannelFromId( channel ) );
    }

    public boolean isCalibration()
    {
        return calibrationMode;
    }


    public boolean isCalibrationMode()
    {
        return calibrationMode;
    }

    /**
     * Same unboxing rule: a channel absent from the current renderer map throws
     * NullPointerException.
     */
    public boolean isChannelActive(Channel channel) {
        return getActiveChannelMap().get( channel );
    }

    public boolean isChannelActive(int index) {
        return getActiveChannelMap().get(getChannelFromId(index));
    }

    /**
     * Reads every hide preference on each call and hides the channel if any preference covering
     * one of its kinds is on. Oxygen concentration kinds answer to either oxygen preference, while
     * saturation kinds answer only to the derived one. Sea pressure answers to either pressure
     * preference, and tidal slope and wave channels to the derived-pressure one.
     */
    public boolean isDefaultChannelVisible( Channel channel )
    {
        boolean hideConductivityChannels = RBRPreferences.isHideConductivityChannels();
        boolean hideDensityAnomalyChannels = RBRPreferences.isHideDensityAnomalyChannels();
        boolean hideDepthChannels = RBRPreferences.isHideDepthChannels();
        boolean hideDerivedDissolvedO2Channels = RBRPreferences.isHideDissolvedO2DerivedChannels();
        boolean hideDerivedPressureChannels = RBRPreferences.isHidePressureDerivedChannels();
        boolean hideDissolvedO2Channels = RBRPreferences.isHideDissolvedO2Channels();
        boolean hideFluorometryChannels = RBRPreferences.isHideFluorometryChannels();
        boolean hideOrpChannels = RBRPreferences.isHideOrpChannels();
        boolean hideParChannels = RBRPreferences.isHideParChannels();
        boolean hidePhChannels = RBRPreferences.isHidepHChannels();
        boolean hidePressureChannels = RBRPreferences.isHidePressureChannels();
        boolean hideQuartzPeriodChannels = RBRPreferences.isHideQuartzPeriodChannels();
        boolean hideQuartzTemperatureChannels = RBRPreferences.isHideQuartzTemperatureChannels();
        boolean hideQuartzPressureChannels = RBRPreferences.isHideQuartzPressureChannels();
        boolean hideSalinityChannels = RBRPreferences.isHideSalinityChannels();
        boolean hideSpecificConductivityChannels = RBRPreferences.isHideSpecificConductivityChannels();
        boolean hideSpeedOfSoundChannels = RBRPreferences.isHideSpeedOfSoundChannels();
        boolean hideTemperatureChannels = RBRPreferences.isHideTemperatureChannels();
        boolean hideTransmittanceChannels = RBRPreferences.isHideTransmittanceChannels();
        boolean hideTurbidityChannels = RBRPreferences.isHideTurbidityChannels();
        boolean hideVoltageChannels = RBRPreferences.isHideVoltageChannels();
        boolean hideAllDerivedChannels = RBRPreferences.isHideAllDerivedChannels();
        boolean hideAllMeasuredChannels = RBRPreferences.isHideAllMeasuredChannels();
        // The blanket measured and derived preferences are checked before the per-kind ones.
        if (channel.isMeasured() && hideAllMeasuredChannels) return false;
        if (channel.isDerived() && hideAllDerivedChannels) return false;
        if (channel.isConductivityChannel() && hideConductivityChannels) return false;
        if (channel.isDensityAnomalyChannel() && hideDensityAnomalyChannels) return false;
        if (channel.isDepthChannel() && hideDepthChannels) return false;
        if (channel.isDissolvedOxygenChannel() &&
                (hideDissolvedO2Channels || hideDerivedDissolvedO2Channels)) return false;
        if (channel.isDissolvedOxygenConcentrationChannel() &&
                (hideDissolvedO2Channels || hideDerivedDissolvedO2Channels)) return false;
        if (channel.isDissolvedOxygenSaturationChannel() && hideDerivedDissolvedO2Channels) return false;
        if (channel.isFluorometerChannel() && hideFluorometryChannels) return false;
        if (channel.isOptodeOxygenConcentrationChannel() &&
                (hideDissolvedO2Channels || hideDerivedDissolvedO2Channels)) return false;
        if (channel.isOptodeTemperatureChannel() && hideTemperatureChannels) return false;
        if (channel.isORPChannel() && hideOrpChannels) return false;
        if (channel.isOxyguardOxygenConcentrationChannel() &&
                (hideDissolvedO2Channels || hideDerivedDissolvedO2Channels)) return false;
        if (channel.isOxyguardOxygenSaturationChannel() && hideDerivedDissolvedO2Channels) return false;
        if (channel.isPARChannel() && hideParChannels) return false;
        if (channel.ispHChannel() && hidePhChannels) return false;
        if (channel.isPressureChannel() && hidePressureChannels) return false;
        if (channel.isQuartzPeriodChannel() && hideQuartzPeriodChannels) return false;
        if (channel.isQuartzPressureChannel() && hideQuartzPressureChannels) return false;
        if (channel.isQuartzTemperatureChannel() && hideQuartzTemperatureChannels) return false;
        if (channel.isRinkoOxygenConcentrationChannel() &&
                (hideDissolvedO2Channels || hideDerivedDissolvedO2Channels)) return false;
        if (channel.isRinkoOxygenSaturationChannel() && hideDerivedDissolvedO2Channels) return false;
        if (channel.isSalinityChannel() && hideSalinityChannels) return false;
        if (channel.isSeaPressureChannel() &&
                (hidePressureChannels || hideDerivedPressureChannels)) return false;
        if (channel.isSpecificConductivityChannel() && hideSpecificConductivityChannels) return false;
        if (channel.isSpeedOfSoundChannel() && hideSpeedOfSoundChannels) return false;
        if (channel.isTemperatureChannel() && hideTemperatureChannels) return false;
        if (channel.isTidalSlopeChannel() && hideDerivedPressureChannels) return false;
        if (channel.isTransmittanceChannel() && hideTransmittanceChannels) return false;
        if (channel.isTurbidityChannel() && hideTurbidityChannels) return false;
        if (channel.isVoltageChannel() && hideVoltageChannels) return false;
        if (channel.isWaveChannel() && hideDerivedPressureChannels) return false;
        return true;
    }

    /**
     * A domain channel of 0 means none, so nothing matches. Otherwise a channel matches if it has
     * the domain's id or the same safe key, or if its key enum is case-equivalent to the domain's.
     */
    public boolean isDomainEquivalentChannel( Channel c ) {
        int domain = getDomainChannel();
        if(domain == 0) return false;
        Channel domainChannel = getChannels().get(domain - 1);
        if(c.getId() == domain){
            return true;
        }
        if(domainChannel.getSafeKey().equals( c.getSafeKey() )){
            return true;
        }
        L2ChannelKeyEnum dce = L2ChannelKeyEnum.get( domainChannel.getSafeKey() );
        L2ChannelKeyEnum dc = L2ChannelKeyEnum.get( c.getSafeKey() );
        if(dc.isCaseEquivalentTo( dce )) return true;
        return false;
    }

    public boolean isLive()
    {
        return live;
    }

    public boolean isMarkerFilteredOn( MarkerSeverity severity )
    {
        return getMarkerManager().isMarkerFilteredOn( severity );
    }

    public boolean isMultiSchedule() {
        return rskFile.isMultiSchedule();
    }

    public boolean isPaused( )
    {
        return paused;
    }

    public boolean isRawChannels() {
        return rawChannels;
    }

    /**
     * An inactive channel is never drawn. Files without channel groups draw every active channel;
     * otherwise the channel needs at least one visible schedule through its groups.
     */
    public boolean isRendererVisibleForChannel(Channel channel) {
        if (!isChannelActive(channel)) {
            return false;
        }
        if (rskHasNoChannelGroups()) {
            return true;
        }
        if (isChannelOnVisibleSchedule(channel)) {
            return true;
        }
        return false;
    }

    public boolean isStatisticsEnabled()
    {
        return calibrationMode ? calibrationStatisticsEnabled : statisticsEnabled;
    }

    /**
     * For a collapsed annotation its span is first clipped to the full time range. The view counts
     * as scoped only when both bounds match exactly, as doubles.
     */
    public boolean isViewScopedToAnnotation( Annotation annotation )
    {
        if( annotation == null ) return false;
        Range fullTimeRange = getTimeRange();
        double annotationViewStart;
        double annotationViewEnd;
        if( annotation.isCollapsed() )
        {
            annotationViewStart = Math.max( annotation.getStart(), fullTimeRange.getLowerBound() );
            annotationViewEnd = Math.min( annotation.getEnd(), fullTimeRange.getUpperBound() );
        }
        else
        {
            annotationViewStart = annotation.getStart();
            annotationViewEnd = annotation.getEnd();
        }
        if( viewableTimeRange.getLowerBound() == annotationViewStart
            && viewableTimeRange.getUpperBound() == annotationViewEnd )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Pauses live scrolling, and pads collapsed annotations by ANNOTATION_TIME_PADDING on each
     * side. It then records the annotation's position in the navigator's filtered list as the
     * recent one; indexOf gives -1 when it is not in that list.
     */
    public void moveViewableTimeRangeToAnnotation( Annotation annotation )
    {
        if( annotation == null ) return;
        setPaused( true );

        if( annotation.isCollapsed() )
        {
            setViewableTimeRange(
                annotation.getStart() - ANNOTATION_TIME_PADDING, annotation.getEnd() + ANNOTATION_TIME_PADDING);
        }
        else
        {
            setViewableTimeRange( annotation.getStart(), annotation.getEnd() );
        }

        int index = getAnnotationNavigator().getFilteredAnnotations().indexOf( annotation );
        chartViewService.setRecentAnnotation(annotation.getType(), index);
    }

    public void moveViewableTimeRangeToSelectedAnnotation( )
    {
        moveViewableTimeRangeToAnnotation( getSelectedAnnotation() );
    }

    public void recalculateExclusions() {
        getSampleManager().recalculateExclusions();
    }
    /**
     * Channels are reloaded first so the visibility maps can be pruned against the current list.
     * putIfAbsent keeps existing choices and gives only new channels a default. That default is
     * visible unless the view service lists the channel as non-visible or a hide preference covers
     * it.
     */
    public void reload( )
    {
        channelManager.reload();
        annotationManager.loadAnnotations();
        reloadSchedules();
        removeInvalidChannelsFromMap( normalAxisVisible );
        removeInvalidChannelsFromMap( normalRendererVisible );
        removeInvalidChannelsFromMap( calibrationAxisVisible );
        removeInvalidChannelsFromMap( calibrationRendererVisible );
        List<Integer> nonViewableChannels = chartViewService.getNonVisibleChannels();
        for ( Channel channel : channelManager.getChannels()) {
            boolean isViewable = !nonViewableChannels.contains(channel.getId());
            normalAxisVisible.putIfAbsent(channel, isViewable && isDefaultChannelVisible(channel));
            normalRendererVisible.putIfAbsent(channel, isViewable && isDefaultChannelVisible(channel));
            calibrationAxisVisible.putIfAbsent(channel, isViewable && isDefaultChannelVisible(channel));
            calibrationRendererVisible.putIfAbsent(channel, isViewable && isDefaultChannelVisible(channel));
        }
    }

    public void reloadChannels( RSKDataset ds)
    {
        getChannelManager().loadFrom(ds);
    }

    /**
     * Adds an enabled manager for each schedule not seen before, and rebuilds the dataset-wide
     * manager if any were added and more than one exists. It then applies the saved visibility by
     * label. An empty saved map enables everything, but a label missing from a non-empty map
     * parses as false and disables that schedule.
     */
    public void reloadSchedules()
    {
        final Map<String, String> cachedSchedulesView = chartViewService.getScheduleVisibilty();
        boolean addedNewSchedule = false;
        Set<Integer> knownScheduleIds = new HashSet<>(sampleManagers.keySet());
        final ISampleDao sampleDao = rskFile.getDaoManager().getSampleDao();
        for(SamplingSchedule samplingSchedule: dataset.getSamplingSchedules()) {
            final int scheduleId = samplingSchedule.getId();
            if(!knownScheduleIds.contains(scheduleId)  ) {
                sampleManagers.put(scheduleId, new ScheduleSampleManager(this, dataset, scheduleId, sampleDao, chartViewService));
                schedules.put(samplingSchedule, Boolean.TRUE);
                addedNewSchedule = true;
            }
        }
        if (addedNewSchedule && sampleManagers.size() > 1) {
            datasetSampleManager = new DatasetSampleManager(this, dataset.getId(), sampleManagers, chartViewService);
        }
        for(SamplingSchedule schedule: getSamplingSchedules()) {
          schedules.put(schedule,
                cachedSchedulesView.isEmpty() ||   Boolean.parseBoolean(cachedSchedulesView.get(schedule.getLabel())));
        }
    }

    private void removeInvalidChannelsFromMap( Map<Channel, Boolean> map )
    {
        // Keeps only keys equal to a current channel, which relies on Channel equality.
        map.keySet().retainAll( channelManager.getChannels() );
    }

    public void removeMarkerFilter( MarkerSeverity severity )
    {
        getMarkerManager().removeMarkerFilter( severity );
    }

    public void resetTimeRange( ) {
        getSampleManager().resetTimeRange();
    }

    public void resetTimeRange( ComparableDateRange comparableDateRange ) {
        getSampleManager().resetTimeRange( comparableDateRange );
    }

    public void selectNextSample( Direction direction, int sampleIndexMultipler )
    {

        getSampleManager().selectNextSample( direction, sampleIndexMultipler );
    }

    public void setAllChannelsVisible( boolean visible ) {
        // Each channel goes through setRendererVisibleForChannel, so a renderers-changed event
        // fires once per channel.
        getChannels().forEach( c -> setRendererVisibleForChannel( c, visible ));
    }

    public void setAllowRawChannels( boolean allow )
    {
        allowRawChannels = allow;
    }

    public void setAnnotationTypeCollapsed( AnnotationType type, boolean collapse)
    {
        getAnnotationManager().collapseAnnotationType( type, collapse );
    }

    public void setAxesVisible( boolean checked ) {
        this.axesVisible = checked;
    }

    public final void setAxisVisibleForChannel( Channel channel, boolean visible )
    {
        // A hidden channel's axis is always stored as not visible, whatever is requested.
        getAxisVisibleMap().put( channel,
            visible && !channel.isHidden() );
    }

    public final void setAxisVisibleForChannel( int channel, boolean visible )
    {
        setAxisVisibleForChannel( getChannelFromId(channel), visible );
    }

    /**
     * Entering calibration mode reapplies the selected channel so that the calibration renderer
     * map shows that channel alone.
     */
    public void setCalibrationMode( boolean value )
    {
        calibrationMode = value;
        if( value )
            setSelectedCalibrationChannel( getSelectedCalibrationChannel() );
    }

    /**
     * A null array just leaves the list empty.
     */
    public void setCalibrationPoints( Integer[] points )
    {
        calibrationPoints.clear();
        if(points == null ) {
            return;
        }
        for( Integer point : points )
            calibrationPoints.add( point );
    }

    public void setDomainChannel( int idx )
    {
        getSampleManager().setDomainChannel( idx );
    }

    public void setExclusions( NavigableSet<ComparableDateRange> exclusions )
    {
        getSampleManager().setExclusions( exclusions );
    }

    public void setLive( boolean live )
    {
        this.live = live;
    }

    /**
     * Unpauses live scrolling so the new length takes effect, then announces the changed view.
     */
    public void setLiveDataViewLength( long length )
    {
        this.liveDataViewLength = length;
        setPaused( false );

        EventManager.sync(new DatasetChartingModelViewableTimeRangeChangedEvent(this));
    }

    public void setMarkerFilterElement( MarkerSeverity severity, boolean turnOn )
    {
        if ( turnOn )
        {
            addMarkerFilter( severity );
        }
        else
        {
            removeMarkerFilter( severity );
        }
        chartViewService.setMarkerVisible( severity, turnOn );
    }

    /**
     * Resize and zoom navigation exclude each other: turning one on turns the other off. Turning
     * one off leaves the other alone, which also ends the mutual calls.
     */
    public void setNavigateResize( boolean value )
    {
        navigateResize = value;
        if( value )
            setNavigateZoomsAnnotation( false );
    }

    public void setNavigateSelectsAnnotation( boolean value )
    {
        navigateSelectsAnnotation = value;
    }

    public void setNavigateZoomsAnnotation( boolean value )
    {
        navigateZoomsAnnotation = value;
        if( value )
            setNavigateResize( false );
    }

    public void setPaused( boolean paused )
    {
        this.paused = paused;
    }

    /**
     * The raw flag is pushed to every channel as well as stored here.
     */
    public void setRawChannels( boolean value )
    {
        rawChannels = value;
        for ( Channel c : getChannels() )
            c.setRaw( value );
    }

    public void setRecentAnnotation(String type, int index) {
        chartViewService.setRecentAnnotation( type, index );
    }

    /**
     * The map stores visible && !hidden, but the view service persists the requested value
     * unchanged; each call fires a renderers-changed event.
     */
    public final void setRendererVisibleForChannel( Channel channel,
        boolean visible )
    {
        getActiveChannelMap().put( channel,
            visible && !channel.isHidden() );
        chartViewService.setChannelVisible( channel.getId(), visible );
        EventManager.sync(
            new DatasetChartingModelRenderersChangedEvent( this, true ) );
    }

    public final void setRendererVisibleForChannel( int channel,
        boolean visible )
    {
        setRendererVisibleForChannel( getChannelFromId( channel ), visible );
    }

    public void setRenderType( RenderType type )
    {
        this.renderType = type;
        EventManager.sync(
            new DatasetChartingModelRenderersChangedEvent( this ) );
    }

    /**
     * Annotation and marker selection exclude each other; the mutual calls stop because each
     * passes null. The navigator is pointed at the annotation's type and position. A temporary
     * annotation that was selected before is deleted once the selection moves.
     */
    public void setSelectedAnnotation( Annotation annotation )
    {
        if( annotation != null )
            setSelectedMarker( null );
        if( annotation != null )
        {
            getAnnotationNavigator().setFilter( annotation.getAnnotationType() );
            getAnnotationNavigator().setCurrent( annotation );
        }
        setNavigateSelectsAnnotation( annotation != null );
        Annotation old = getAnnotationManager().getSelected();
        getAnnotationManager().setSelected( annotation );
        if ( old != null && old.isTemporary() ) {
            getAnnotationManager().deleteAnnotation(old);
        }
    }

    /**
     * In the calibration renderer map only the channel with this id is active; an id that no
     * channel has leaves them all inactive.
     */
    public final void setSelectedCalibrationChannel( int value )
    {
        selectedCalibrationChannel = value;
        for ( Channel c : getChannels() )
            calibrationRendererVisible.put( c,
                c.getId() == selectedCalibrationChannel );
    }

    public void setSelectedMarker( Marker marker )
    {
        if( marker != null )
            setSelectedAnnotation( null );
        getMarkerManager().setSelected( marker );
    }

    public void setSelectedSampleIndex( int index )
    {
        getSampleManager().setSelectedSampleIndex( index );
    }

    public final void setSelectedSampleIndexFromTime( long time )
    {
        getSampleManager().setSelectedSampleIndexFromTime( time, useBurst() );
    }

    public void setSelectedTime( long time )
    {
        getSampleManager().setSelectedTime( time );
    }

    /**
     * Only the current mode's flag changes; the statistics event fires either way.
     */
    public void setStatisticsEnabled( boolean enabled )
    {
        if ( calibrationMode )
            calibrationStatisticsEnabled = enabled;
        else
            statisticsEnabled = enabled;
        EventManager.sync( new DatasetChartingModelStatisticsChangedEvent(
            this ) );
    }

    /**
     * The time window is always recomputed as count × dataset sample period, whichever mode is
     * set; for example, 10 samples at 250 ms give 2500 ms.
     */
    public void setStatisticsSampleSize( int averageSize )
    {
        if ( calibrationMode )
            calibrationStatisticsSampleSize = averageSize;
        else
            statisticsSampleSize = averageSize;
        statisticsTimeRange = averageSize * getDataset().getSamplePeriod();
        EventManager.sync( new DatasetChartingModelStatisticsChangedEvent(
            this ) );
    }

    public void setStatisticsTimeRange( long timeRange )
    {
        statisticsTimeRange = timeRange;
        EventManager.sync( new DatasetChartingModelStatisticsChangedEvent(
            this ) );
    }

    public void setViewableTimeRange( long low, long high )
    {
        setViewableTimeRange( new ComparableDateRange(
            Math.min( low, high ), Math.max( low, high ) ) );
    }

    public void setViewableTimeRange( Range range )
    {
        setViewableTimeRange(range, true);
    }

    /**
     * The recent-annotation flag is cleared unless the current view still matches the selected
     * annotation. Ranges under 1000 ms are widened around their middle, so 5000–5200 becomes
     * 4600–5600. Bounds are then clamped into the full range while keeping at least 1 ms inside
     * it. With a full range of 0–10000, 9800–12000 becomes 9800–10000 and 20000–21000 becomes
     * 9999–10000. The change event fires whether or not the range is persisted.
     */
    private void setViewableTimeRange( Range range, boolean persistView )
    {
        if( range == null ) return;
        if ( !isViewScopedToAnnotation( getSelectedAnnotation() ) ) {
            chartViewService.setRecentAnnotationFalse();
        }

        double start = range.getLowerBound();
        double end = range.getUpperBound();
        if( end < start )
        {
            double temp = start;
            start = end;
            end = temp;
        }
        if( Math.abs( end - start ) < 1000 )
        {
            double middle = ( start + end ) / 2d;
            start = middle - ( 1000 / 2d );
            end = middle + ( 1000 / 2d );
        }

        Range requestedTimeRange = new ComparableDateRange(start, end);
        Range fullTimeRange = getTimeRange();

        double low = Math.min(
            Math.max(requestedTimeRange.getLowerBound(), fullTimeRange.getLowerBound()),
            fullTimeRange.getUpperBound() - 1
        );

        double high = Math.max(
            Math.min(requestedTimeRange.getUpperBound(), fullTimeRange.getUpperBound()),
            fullTimeRange.getLowerBound() + 1
        );

        viewableTimeRange = new ComparableDateRange(
            Math.min(low, high),
            Math.max(low, high)
        );
        if(persistView) chartViewService.setTimeAxisRange( viewableTimeRange );
        EventManager.sync(
            new DatasetChartingModelViewableTimeRangeChangedEvent( this ) );
    }

    /**
     * Sets the current mode's renderer map so only channels whose key matches the type's key,
     * ignoring case, stay active; nothing is persisted and no event is fired here.
     */
    public void showOnlyChannelType( IChannelType type )
    {
        for ( Channel c : getChannels() )
            getActiveChannelMap().put( c,
                c.getKey().equalsIgnoreCase( type.getKey() ) );
    }

    public void updateAnnotation( Annotation annotation )
    {
        getAnnotationManager().updateAnnotation( dataset.getId(), annotation );
    }

    /**
     * Burst handling is used only for a live dataset sampled in wave mode.
     */
    public boolean useBurst() {
        if (isLive() && SamplingMode.WAVE.equals(this.getDataset().getSamplingMode())) {
            return true;
        }
        else {
            return false;
        }
    }

    public void updateCoreCoefficients( IL2Calibration calibration )
    {
        getRskFile().updateCoreCoefficients( calibration );
    }

    public boolean hasGpsTrack(){
        return annotationManager.hasGpsTrack();
    }

    public boolean hasUserCalibratableChannels(){
        return getChannels().stream().anyMatch( c -> c.isUserCalibratable());
    }

    /**
     * True for the two easy-parse database types only.
     */
    public boolean isEasyParse(){
        if(getDataset().getDbType().equals( DBType.EASYPARSE ) || getDataset().getDbType().equals( DBType.EPDESKTOP )){
            return true;
        }
        return false;
    }

    public List<Annotation> getAllAnnotations( AnnotationType annotationType )
    {
        return getAnnotationManager().getAllAnnotations( annotationType );
    }

    /**
     * Same clamping as setViewableTimeRange, but the time axis range is not written to the view
     * service.
     */
    public void initializeViewableTimeRange( Range timeRange )
    {
        setViewableTimeRange(timeRange, false);
    }

    public enum Property {
        SELECTED_SAMPLE_INDEX,
        ANNOTATIONS,
        SELECTED_ANNOTATION,
        SELECTED_MARKER,
        STATISTICS_ENABLED,
        STATISTICS_SAMPLE_SIZE,
        VIEWABLE_TIME_RANGE;
    }

    /**
     * Codes 1–3 are what the view service stores; of maps 2 and 3 to their types and any other
     * code to LINES.
     */
    public enum RenderType {
        LINES( 1 ),
        MARKERS( 2 ),
        LINES_AND_MARKERS( 3 );

        int value;

        RenderType( int value )
        {
            this.value = value;
        }

        public static RenderType of( int code )
        {
            switch( code )
            {
            case 2 : return MARKERS;
            case 3 : return LINES_AND_MARKERS;
            default: return LINES;
            }
        }

        public int value()
        {
            return value;
        }
    }

	public DynamicCorrectionParams getDynamicCorrectionParams() {
		return dynamicCorrectionParams;
	}

	public void setDynamicCorrectionParams(DynamicCorrectionParams dynamicCorrectionParams) {
		this.dynamicCorrectionParams = dynamicCorrectionParams;
	}

    public RskFile getRskFile () {
        return rskFile;
    }

	ChannelManager getChannelManager() {
	    return channelManager;
	}

   /**
    * Enabled sampling schedules are matched to the dataset's database schedules by label; the
    * result keeps the dataset's schedule order.
    */
   public List<Schedule> getActiveSchedules() {
       final List<String> enabledScheduleLabels = schedules.entrySet().stream().filter(e -> e.getValue().booleanValue()).map(e -> e.getKey().getLabel()).collect( Collectors.toList());
       return dataset.getSchedules().stream().filter(s -> enabledScheduleLabels.contains(s.getLabel())).collect(Collectors.toList());
   }

   public List<Integer> getActiveScheduleIds() {
       return getActiveSchedules().stream().map( Schedule::getId ).collect( Collectors.toList() );
   }

   /**
    * Channels that can go on a range axis, meaning every channel that is neither hidden nor
    * equivalent to the domain channel.
    */
   public List<Channel> getRangeChannels(){
       return getChannels().stream().filter(c -> !isDomainEquivalentChannel(c)).filter(Predicate.not( Channel::isHidden )).collect(Collectors.toList());
   }

   public List<Schedule> getAllSchedules(){
       return schedules.keySet().stream().map( ScheduleConverter::toDbSchedule ).collect( Collectors.toList());
   }

   /**
    * Maps each visible channel's index to the sorted ids of the visible schedules it can be drawn
    * from; toMap throws on two channels with the same index.
    */
   public Map<Integer, List<Integer>> getChannelScheduleMap(){
       return getVisibleChannels().stream().collect(Collectors.toMap( Channel::getIndex, c -> getScheduleIndicies(c.getIndex())));
   }

   private SampleCache getLiveFileSampleCache( double low, double high, double threshold ) {
       if (liveFileSampleCache == null) {
           liveFileSampleCache = new LiveFileSampleCache(rskFile, getScheduleIds(), low, high, threshold, useBurst(), dataTable, dataset.getId());
       } else {
          liveFileSampleCache.setHighValue( high );
       }
       liveFileSampleCache.setActiveSchedules( getActiveScheduleIds() );
       return liveFileSampleCache;
   }

   public List<Channel> getVisibleChannels() {
       // Sorted by ascending channel id, unlike getActiveChannels.
       return getActiveChannelMap().entrySet().stream().filter(e -> e.getValue()).map(s -> s.getKey()).sorted((c1,c2) -> c1.getId() - c2.getId()).collect(Collectors.toList());
   }

   public List<Integer> getVisibleScheduleIds(){
       return datasetSampleManager.getVisibleScheduleIds();
   }

   /**
    * Distinct lists of visible schedule ids, one list per channel, e.g. [2, 3], [3, 4].
    * @return list of schId list
    */
   public List<List<Integer>> getScheduleMergeLists() {
       // Merging only makes sense with channel groups and at least two schedules; otherwise the
       // result is empty.
       if(rskHasNoChannelGroups() || getSamplingSchedules().size() < 2) {
           return Collections.emptyList();
       }
       // Each channel's list comes out sorted from getVisibleScheduleIds, so channels on the same
       // schedules produce equal lists, and the HashSet below keeps one of each in no set order.
       final List<List<Integer>> scheduleIds = getActiveChannelMap().keySet().stream().map(c -> getVisibleScheduleIds(c)).collect( Collectors.toList());
       return new ArrayList<>(new HashSet(scheduleIds));
   }


   public boolean useSailfish() {
       return !rskFile.isIndexedBased();
   }

   /**
    * A channel counts as computable from a schedule when any channel index that schedule records
    * is one of its correction channels; an unknown channel index gives false.
    */
   private boolean canCalculateChannelFromSchedule(int channelIndex, SamplingSchedule schedule) {
       return getChannelFromIndex( channelIndex ).map(c -> {
           final List<Integer> scheduleChannelIndicies = schedule.getChannels().stream().map(L2RuskinChannel::getIndex).collect( Collectors.toList());
           return scheduleChannelIndicies.stream().anyMatch(c::hasCorrectionChannel);
       }).orElse( false );
   }

   private boolean isChannelOnVisibleSchedule(Channel channel) {
       return !getVisibleScheduleIds(channel).isEmpty();
   }

   private List<Integer> getScheduleIds() {
       return schedules.keySet().stream().map(SamplingSchedule::getId).collect(Collectors.toList());
   }

   /**
    * Every visible schedule is taken when there are no channel groups. Otherwise a schedule is
    * taken if the derived channel is computable from it or the schedule records this channel
    * index. The ids are sorted before returning.
    */
   private List<Integer> getScheduleIndicies(Integer channelIndex){
       final List<Integer> indicies = new ArrayList<>();
       for(SamplingSchedule schedule: getVisibleSamplingSchedules()) {
           if(rskHasNoChannelGroups()) {
               indicies.add(schedule.getId());
           }else if(isDerivedChannel(channelIndex) && canCalculateChannelFromSchedule(channelIndex, schedule)){
               indicies.add(schedule.getId());
           }else if(schedule.getChannels().stream().anyMatch(c -> c.getIndex() == channelIndex.intValue())){
               indicies.add(schedule.getId());
           }
       }
       Collections.sort(indicies);
       return indicies;
   }

   /**
    * Visible schedules are the enabled ones, matched to active database schedules by label, in
    * ascending id order.
    */
   private List<SamplingSchedule> getVisibleSamplingSchedules() {
       final Set<String> activeScheduleLabels = getActiveSchedules().stream().map(Schedule::getLabel).collect(Collectors.toSet());
       return getSamplingSchedules().stream().filter(s -> activeScheduleLabels.contains(s.getLabel())).collect(Collectors.toList());
   }

   /**
    * Collects the groups whose instrument channel order contains the channel's index, or every
    * group for a derived channel. It then takes each active schedule listing one of those group
    * labels. The TreeSet removes duplicates and sorts the ids in ascending order.
    */
   private List<Integer> getVisibleScheduleIds(Channel channel){
       Set<Integer> candidates = new HashSet<>();

       List<ChannelGroup> channelGroups = dataset.getChannelGroups().stream().filter(g -> g.getInstrumentChannelOrder().contains(channel.getIndex())).collect(Collectors.toList());
       if(channel.isDerived()) {
           channelGroups = dataset.getChannelGroups();
       }
       for(ChannelGroup group: channelGroups) {
           for(Schedule schedule: getActiveSchedules()) {
               if(schedule.getChannelGroupLabels().contains(group.getLabel())) {
                   candidates.add(schedule.getId());
               }
           }
       }
       return new ArrayList<>(new TreeSet<>(candidates));
   }

   private boolean isDerivedChannel(int channelIndex){
       return getChannelFromIndex(channelIndex).map(Channel::isDerived).orElse(false);
   }

   /**
    * A file counts as having no channel groups when it has no schema version, predates schema
    * 3.0.0, or lists no groups.
    */
   private boolean rskHasNoChannelGroups(){
        if(rskFile.getSchemaVersion() == null || rskFile.getSchemaVersion().isEarlierThan(DBVersion.V_3_0_0) || rskFile.getChannelGroups().isEmpty()){
            return true;
        }
        return false;
   }

   /**
    * Index-based means the schema predates 3.2.0.
    */
   public boolean isIndexedBased() {
       return rskFile.getSchemaVersion().isEarlierThan(DBVersion.V_3_2_0);
   }
}
