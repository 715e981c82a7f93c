/*
 * Builds an Eclipse workbench view that shows a logger dataset in a scrollable JFreeChart panel,
 * with toolbar actions and an optional side data panel. createPartControl sets up the layout, then
 * the chart panel, then the actions, then registers this view for the panel's mouse and
 * display-change events. setDataset binds a dataset to the panel afterwards, and
 * handleEditorUpdate reacts to editor update events for that same dataset. Calibration mode saves
 * the channel visibility, raw-channel and average-line state on entry and restores it on exit,
 * using fields shared across successive events.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.logger2.views;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent.UpdateRequest;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.tcal.L2TCalRuskinDataset;
import com.jalrivio.ruskin.data.tcal.ITCalDataset;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.deprecated.actions.ExportPlotAction;
import com.jalrivio.ruskin.ui.charting.deprecated.actions.PlotExporter;
import com.jalrivio.ruskin.ui.charting.deprecated.actions.PlotExporterProvider;
import com.jalrivio.ruskin.ui.charting.deprecated.logger2.views.side.L2AbstractSideComposite;
import com.jalrivio.ruskin.ui.charting.deprecated.logger2.views.side.L2DataComposite;
import com.jalrivio.ruskin.ui.charting.deprecated.logger2.views.toolbar.actions.L2EventsAction;
import com.jalrivio.ruskin.ui.charting.deprecated.views.IPlotView;
import com.jalrivio.ruskin.ui.charting.deprecated.views.SegmentedDateAxis;
import com.jalrivio.ruskin.ui.charting.deprecated.views.toolbar.actions.RenderAction;
import com.jalrivio.ruskin.ui.charting.deprecated.views.toolbar.actions.ShowHideAxesAction;
import com.jalrivio.ruskin.ui.charting.deprecated.views.toolbar.actions.ShowHideChannelsAction;
import com.jalrivio.ruskin.ui.core.logger.INStatContainer;
import com.jalrivio.ruskin.ui.scrolling.MouseMode;
import com.jalrivio.ruskin.ui.scrolling.core.DisplayChangeListener;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEvent;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEventType;
import com.jalrivio.ruskin.ui.scrolling.views.ScrollView;

import java.util.ArrayList;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.axis.ValueAxis;

public abstract class L2AbstractPlotView extends ScrollView implements IPlotView, ChartMouseListener,
		DisplayChangeListener, INStatContainer, PlotExporterProvider {

	private static final Logger LOG = Logger.getLogger(L2AbstractPlotView.class);
	private static final String LOGGER_EVENTS = Messages.PlotView_LOGGER_EVENTS;
	private static final String SHOW_HIDE_CHANNELS = Messages.PlotView_SHOW_HIDE_CHANNELS;
	private static final String SHOW_LEGEND = Messages.PlotView_SHOW_LEGEND;
	private static final String HIDE_LEGEND = Messages.PlotView_HIDE_LEGEND;
	protected static final String DATA_VIEW = Messages.PlotView_DATA_VIEW;
	protected static final String RENDERING_TOOL_TIP = Messages.PlotView_RENDERING_TOOL_TIP;
	protected static final String EXPORT_PLOT_TOOL_TIP = Messages.PlotView_EXPORT_PLOT_TOOL_TIP;
	protected static final String DEPTHPLOT_TOOL_TIP = Messages.PlotView_DEPTHPLOT_TOOL_TIP;

	/**
	 * Counts open views: createPartControl adds one and dispose takes one away.
	 */
	private static int instanceNum = 0;
	/**
	 * Null until setCalibrationPoints is called; both the getter and the setter copy the array so
	 * callers never share it.
	 */
	protected int[] calibrationPoints;
	protected int stdSampleSize;
	/**
	 * Set when a CALIBRATIONSTATE "on" event arrives and cleared when an "off" event arrives. It
	 * ensures the pre-calibration display state is saved only on the first entry, so repeated "on"
	 * events do not overwrite it.
	 */
	protected boolean wasInCalibrationState = false;
	protected Composite mainComposite;
	protected L2RuskinChartPanel panel;
	protected transient L2AbstractSideComposite dataView;
	protected Action legendItemAction;
	protected RenderAction renderAction;
	protected ExportPlotAction exportPlotAction;
	protected ShowHideChannelsAction seriesItemAction;
	protected L2EventsAction loggerEventsAction;
	protected ShowHideAxesAction axisItemAction;
	protected Action showHideDataCompositeAction;
	protected Action plotByChannelAction;
	protected int xmouse;
	/**
	 * When false, setDataset disables the show/hide channels action for TCal datasets; the value
	 * is also passed to the side data composite.
	 */
	protected boolean isLive = false;
	protected boolean isMS310 = false;
	/**
	 * The last mode given to enableMouseMode, so asking for the same mode again does nothing.
	 */
	protected MouseMode previousMode;

	/**
	 * Null until calibration saves the panel's raw-channel flag or a RAWCHANNELDISPLAY event
	 * arrives outside calibration. It is applied to the panel only when calibration ends.
	 */
	private Boolean wasRawChanelsVisible;
	/**
	 * The engineering channel types that were visible when calibration began; they are shown again
	 * when calibration ends.
	 */
	private ArrayList<IChannelType> visibleTypes;
	/**
	 * The panel's average-line flag saved on entering calibration. On exit it is OR-ed with
	 * statsEnabled to decide whether the line is redrawn.
	 */
	private boolean drawAvg = false;
	private boolean statsEnabled = false;
	/**
	 * The stats window from the last STATSCHANGE event, 100 by default; it is pushed back to the
	 * panel when calibration ends.
	 */
	private int nstat = 100;
	/**
	 * The raw-channel choice made while in calibration, applied each time calibration is entered,
	 * so it carries over between calibration sessions.
	 */
	private boolean showRawCalibrationChannels = false;

	private EventManager eventManager;

	public L2AbstractPlotView() {
		eventManager = new EventManager(this);
	}

	/**
	 * Returns the count before incrementing, so the first call returns 0 and the second returns 1.
	 */
	public static int getNextInstanceId() {
		return instanceNum++;
	}

	private static void removeInstance() {
		instanceNum--;
	}

	public void addSelectionChangedListener(final ISelectionChangedListener listener) {
	}

	@Override
	public void chartMouseClicked(final ChartMouseEvent event) {
	}

	@Override
	public void chartMouseMoved(final ChartMouseEvent event) {
	}

	/**
	 * Needs this.panel, because most actions are built around it, so it runs only after the panel
	 * exists. It adds legend, export, render, channel, events and axes actions to the view toolbar
	 * after a separator.
	 */
	protected void createActions() {
		final IToolBarManager mgr = getViewSite().getActionBars().getToolBarManager();

		this.legendItemAction = new Action("legend", Action.AS_CHECK_BOX) {
			@Override
			public void run() {
				// The tooltip is chosen from the panel's state after the change, so it always
				// offers the opposite of what is shown now.
				L2AbstractPlotView.this.panel.setLegendVisible(this.isChecked());
				L2AbstractPlotView.this.legendItemAction
						.setToolTipText(L2AbstractPlotView.this.panel.isLegendVisible() ? HIDE_LEGEND : SHOW_LEGEND);
				L2AbstractPlotView.this.panel.forceRedraw();
			}
		};
		this.legendItemAction.setToolTipText(SHOW_LEGEND);
		this.legendItemAction.setImageDescriptor(Activator.getImageDescriptor("icons/toolbar/legend.gif"));
		mgr.add(new Separator());
		mgr.add(this.legendItemAction);

		this.exportPlotAction = new ExportPlotAction(this);
		this.exportPlotAction.setToolTipText(EXPORT_PLOT_TOOL_TIP);
		this.exportPlotAction.setImageDescriptor(Activator.getImageDescriptor("icons/toolbar/save_chart.png"));
		mgr.add(this.exportPlotAction);

		this.renderAction = new RenderAction("rendering", this.panel);
		this.renderAction.setToolTipText(RENDERING_TOOL_TIP);
		this.renderAction.setImageDescriptor(Activator.getImageDescriptor("icons/toolbar/rendering.png"));
		mgr.add(this.renderAction);

		this.seriesItemAction = new ShowHideChannelsAction("series", this.panel);
		this.seriesItemAction.setToolTipText(SHOW_HIDE_CHANNELS);
		this.seriesItemAction.setImageDescriptor(Activator.getImageDescriptor("icons/toolbar/channel_controller.gif"));
		mgr.add(this.seriesItemAction);

		this.loggerEventsAction = new L2EventsAction("events", this.panel) {
			@Override
			protected void updateView() {
				// Event visibility changes need a forced redraw with the true flag to repaint the
				// chart.
				L2AbstractPlotView.this.panel.forceRedraw(true);
			}
		};
		this.loggerEventsAction.setToolTipText(LOGGER_EVENTS);
		this.loggerEventsAction.setImageDescriptor(Activator.getImageDescriptor("icons/toolbar/events/methpub_obj.gif"));
		mgr.add(this.loggerEventsAction);

		final ShowHideAxesAction axisItemAction = new ShowHideAxesAction("axes", this.panel);
		mgr.add(axisItemAction);

		/*
		 * Show / hide the data table
		 */
		this.showHideDataCompositeAction = new Action("hide_side_panel", Action.AS_CHECK_BOX) {
			@Override
			public void run() {
				final boolean newValue = this.isChecked();
				if (newValue) {
					((L2DataComposite) L2AbstractPlotView.this.dataView).hideDataComposite();
					L2AbstractPlotView.this.showHideDataCompositeAction
							.setToolTipText(Messages.AbstractPlotViewShowDataPanel);
				} else {
					L2AbstractPlotView.this.showHideDataCompositeAction
							.setToolTipText(Messages.AbstractPlotViewHideDataPanel);
					((L2DataComposite) L2AbstractPlotView.this.dataView).showDataComposite();
				}
			}

		};
		this.showHideDataCompositeAction.setToolTipText(Messages.AbstractPlotViewHideDataPanel);
		this.showHideDataCompositeAction
				.setImageDescriptor(Activator.getImageDescriptor("icons/toolbar/showHideDatatable.png"));
	}

	abstract protected void createMoreActions();

	/**
	 * This is called by the workbench to create the content of this part
	 */
	public void createPartControl(final Composite parent) {
		this.createPartControl(parent, 1);
	}

	/**
	 * Creates the content of this part laid out in the given number of columns
	 */
	public void createPartControl(final Composite parent, final int columns) {

		getNextInstanceId();

		/******** First create a composite for the view *********/

		if (this.mainComposite == null) {
			final GridLayout mainLayout = new GridLayout(columns, false);
			mainLayout.verticalSpacing = 0;
			mainLayout.horizontalSpacing = 0;
			mainLayout.marginHeight = 0;
			mainLayout.marginWidth = 0;
			parent.setLayout(mainLayout);
			final GridData parentGD = new GridData(SWT.FILL, SWT.FILL, true, true);
			parent.setLayoutData(parentGD);
			this.mainComposite = parent;
		}

		/********** Second create the scroll pane ****************/
		super.createScrollPartControl(this.mainComposite, true, columns);

		this.mainComposite.layout(true);

		/********** Third create the chart panel and set axis's *************/
		this.panel = new L2RuskinChartPanel(this.sc);
		this.panel.setZoomStack(this.getZoomActionStack());
		this.sc.setScrollableObject(this.panel);

		/************* Fourth create actions ***************/
		this.createActions();
		this.createMoreActions();

		/****** Fifth add ourselves to get a few xyplot panel events *********/
		this.panel.addChartMouseListener(this);
		this.panel.addDisplayChangeListener(this);

	}

	@Override
	public void displayChanged(final DisplayChangeEvent event) {
		// RAW_TOGGLE stores the panel's current domain before the raw channels change; all other
		// event types are ignored.
		switch (event.getType()) {
			case RAW_TOGGLE:
				this.panel.setSavedDomain();

			default:
				break;
		}
	}

	@Override
	public void dispose() {
		// The event manager is disposed first so no more editor events reach a half-torn-down
		// view. Setting panel to null afterwards makes the null-guarded methods return early.
		this.eventManager.dispose();
		L2AbstractPlotView.removeInstance();
		this.getViewSite().getActionBars().getToolBarManager().removeAll();
		if (this.renderAction != null) {
			this.renderAction.dispose();
			this.renderAction = null;
		}
		if (this.panel != null) {
			this.panel.dispose();
			this.panel = null;
		}
	}

	/**
	 * The crosshair belongs to the axis of the current plot mode: channel plot mode uses the
	 * vertical trace and range crosshair, and time mode uses the horizontal trace and domain
	 * crosshair. ZOOM and PAN hide it, CURSOR shows it again, and PAN also turns off the average
	 * line.
	 */
	@Override
	protected void enableMouseMode(final MouseMode mode) {
		if (this.panel == null) {
			return;
		}
		if (mode == this.previousMode) {
			return;
		}
		// Recorded before the switch, so modes the switch does not handle are remembered too.
		this.previousMode = mode;
		switch (mode) {
			case ZOOM:
				if (this.panel.isChannelPlotMode()) {
					this.panel.setVerticalAxisTrace(false);
					this.panel.getChart().getXYPlot().setRangeCrosshairVisible(false);
				} else {
					this.panel.setHorizontalAxisTrace(false);
					this.panel.getChart().getXYPlot().setDomainCrosshairVisible(false);
				}
				this.panel.enableZoomMode();
				break;
			case PAN:
				if (this.panel.isChannelPlotMode()) {
					this.panel.setVerticalAxisTrace(false);
					this.panel.getChart().getXYPlot().setRangeCrosshairVisible(false);
				} else {
					this.panel.setHorizontalAxisTrace(false);
					this.panel.getChart().getXYPlot().setDomainCrosshairVisible(false);
				}
				this.panel.setDrawAvg(false);
				this.mainComposite.layout(true);
				this.panel.enablePanMode();
				break;
			case CURSOR:
				if (this.panel.isChannelPlotMode()) {
					this.panel.setVerticalAxisTrace(true);// Vertical Cursor
				} else {
					this.panel.setHorizontalAxisTrace(true); // Horizontal
																// Cursor
				}
				this.mainComposite.layout(true);
				this.panel.enableCursorMode();
				break;
			default:
				break;
		}
	}

	public void enablePlotByChannelAction(final boolean enable) {
		if (this.plotByChannelAction != null) {
			this.plotByChannelAction.setEnabled(enable);
		}
	}

	public void enableShowHideChannelsAction(final boolean enable) {
		this.seriesItemAction.setEnabled(enable);
	}

	/**
	 * A request for the dataset's own type returns the dataset itself; anything else goes to the
	 * platform adapter manager. A null dataset never matches isInstance.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getAdapter(final Class<T> adapter) {
		if (adapter.isInstance(this.getDataset())) {
			return (T) this.getDataset();
		}

		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	/**
	 * setCalibrationPoints must have been called first; otherwise calibrationPoints is null and
	 * clone throws NullPointerException.
	 */
	public int[] getCalibrationPoints() {
		return this.calibrationPoints.clone();
	}

	public L2RuskinChartPanel getChartPanel() {
		return this.panel;
	}

	protected L2AbstractSideComposite getDataComposite() {
		return new L2DataComposite(this.mainComposite, SWT.NONE, this.panel, this.isLive, this);
	}

	@Override
	public IDataset getDataset() {
		if (this.panel != null) {
			return this.panel.getRuskinDataset();
		}
		return null;
	}

	public L2AbstractSideComposite getDataView() {
		return this.dataView;
	}

	@Override
	public IDataset getExportDataset() {
		return this.getDataset();
	}

	/**
	 * The export size is the panel's current on-screen width and height in pixels.
	 */
	@Override
	public PlotExporter getExporter() {
		return new PlotExporter(this.getChartPanel().getBounds().width, this.getChartPanel().getBounds().height,
				this.getChartPanel().getChart());
	}

	public Composite getMainComposite() {
		return this.mainComposite;
	}

	@Override
	public int getNStat() {
		return this.panel.getNStat();
	}

	/**
	 * Returns this view's own field, which the STATSCHANGE and CALIBRATIONSTATE events never
	 * update.
	 */
	public Integer getStdSampleSize() {
		return this.stdSampleSize;
	}

	/**
	 * Events are dropped if the panel is gone, the request is not listed by isInterestedRequest,
	 * the source is another plot view, or the subject is not this view's dataset. Each handled
	 * request then ends its own branch with a return.
	 */
	@Subscribe
	public void handleEditorUpdate(final EditorUpdateEvent event) {
		if (this.panel == null || this.panel.isDisposed()) {
			return;
		}
		final UpdateRequest request = event.getRequest();
		final Object data = event.getData();

		if (!this.isInterestedRequest(request)) {
			return;
		}

		/**
		 * Filter events
		 */
		// ignore events from plot views
		if (event.getSource() instanceof L2AbstractPlotView) {
			return;
		}
		// only relevant it the subject is this views associated dataset
		if (!Objects.equals(event.getSubject(), this.getDataset())) {
			return;
		}

		/**
		 * Handle events
		 */
		if (request.equals(UpdateRequest.REFRESHDATA)) {
			LOG.info("REFRESHDATA");
			((RSKDataset) this.panel.getRuskinDataset()).refreshCurrentData();
			this.panel.restoreAutoBounds();
			this.panel.reloadCursor();
			return;
		} else if (request.equals(UpdateRequest.RELOAD)) {
			LOG.info("RELOAD");
			final RSKDataset dataset = (RSKDataset) this.getDataset();
			final long start = dataset.getFirstSampleTime();
			final long end = dataset.getLastSampleTime();
			// Reloads every sample from the first sample time to the last sample time.
			dataset.populateSamples(start, end);

			final ValueAxis domainAxis = this.panel.getChart().getXYPlot().getDomainAxis();
			// Gap breaks are recomputed after the reload so the segmented time axis matches the
			// new samples.
			if (domainAxis instanceof SegmentedDateAxis) {
				((SegmentedDateAxis) domainAxis).setBreaks(this.panel.getRuskinDataset().getBreaks());
			}

			this.panel.restoreAutoBounds();
			this.panel.reloadCursor();
			if (this.panel.isChannelPlotMode()) {
				this.panel.plotChannel();
			}
			return;
		} else if (request.equals(UpdateRequest.UPDATE_PLOT)) {
			if (this.panel.isChannelPlotMode()) {
				this.panel.plotChannel();
			} else {
				this.panel.plotTime();
			}
			this.panel.restoreAutoBounds();
			this.panel.reloadCursor();
			return;
		} else if (request.equals(UpdateRequest.CURSOR)) {
			final Integer index = (Integer) data;
			this.panel.setVerticalTraceLineItem(index);
			this.panel.forceRedraw();
			return;
		} else if (request.equals(UpdateRequest.STATSCHANGE)) {
			/**
			 * STATS POINTS
			 */
			final Object[] stats = (Object[]) data;
			this.statsEnabled = (Boolean) stats[0];
			this.nstat = (Integer) stats[1];

			// Use the view as the nstat container. Set it and fire an event
			// to
			// calc stats.
			this.panel.setNStat(this.nstat);
			this.panel.fireDisplayChanged(DisplayChangeEventType.CURSOR);
			this.panel.forceRedraw();

			// Turn the average line on or off to match the stats setting.
			this.panel.setDrawAvg(this.statsEnabled);
			this.panel.fireDisplayChanged(DisplayChangeEventType.CURSOR);
			this.panel.forceRedraw();
			return;

		} else if (request.equals(UpdateRequest.CALSTATSCHANGE)) {
			final Integer statsSize = (Integer) data;
			this.panel.setSTDSampleSize(statsSize);
			this.panel.fireDisplayChanged(DisplayChangeEventType.CURSOR);
			this.panel.forceRedraw();
			return;
		} else if (request.equals(UpdateRequest.CALIBRATIONSTATE)) {
			/**
			 * CALIBRATION POINTS
			 */
			final Object[] calibrationData = (Object[]) data;
			final Boolean calibration = (Boolean) calibrationData[0];
			if (calibration) {
				final Boolean supportedSensors = (Boolean) calibrationData[1];
				if (supportedSensors) {
					// Entering calibration
					final Integer calNstat = (Integer) calibrationData[2];
					final Integer[] points = calibrationData[3] == null ? null : (Integer[]) calibrationData[3];
					this.enableShowHideChannelsAction(false);
					this.enablePlotByChannelAction(false);
					// Saves the visibility only on the first entry, because the code below narrows
					// the display to one channel and a later "on" event would otherwise save that
					// narrowed state.
					if (!this.wasInCalibrationState) {
						// Record current Selection
						final int engineeringChannelCount = this.panel.getRuskinDataset()
								.getEngineeringChannelCount();
						this.visibleTypes = new ArrayList<>();
						for (int i = 0; i < engineeringChannelCount; i++) {
							final boolean visible = this.panel
									.isChannelTypeVisible(this.panel.getRuskinDataset().getEngineeringChannel(i).getType());
							if (visible) {
								this.visibleTypes.add(this.panel.getRuskinDataset().getEngineeringChannel(i).getType());
							}
						}
						this.wasRawChanelsVisible = this.panel.isRawChannels();
						this.drawAvg = this.panel.isDrawAvgEnabled();
					}

					final boolean containsDuplicateOfSelectedChannel = (Boolean) calibrationData[5];
					final Integer numberOfChannelsOfSameTypeBeforeSelectedChannel = (Integer) calibrationData[6];
					final String selectedChannelName = calibrationData[4] == null ? null : (String) calibrationData[4];

					final int channelCount = this.panel.getRuskinDataset().getMeasuredChannelCount();

					// Show only the selected channel
					int seriesSelectedCount = 0;
					for (int i = 0; i < channelCount; i++) {
						if (containsDuplicateOfSelectedChannel) {
							if (this.panel.getRuskinDataset().getMeasuredChannel(i).getName().equals(selectedChannelName)) {
								if (seriesSelectedCount == numberOfChannelsOfSameTypeBeforeSelectedChannel) {
									this.panel.showOnlyChannel(i);
									break;
								}
								seriesSelectedCount++;
							}
						} else {
							if (selectedChannelName.equals(this.panel.getRuskinDataset().getMeasuredChannel(i).getName())) {
								this.panel.showOnlyChannelType(this.panel.getRuskinDataset().getMeasuredChannel(i).getType());
								break;
							}
						}
					}

					/** Set the calibration point values **/
					this.panel.setNStat(0); // Clear any existing stats
					this.panel.setisCalibration(true);
					this.panel.setSTDSampleSize(calNstat); // Calc the cal stats
					this.panel.setDrawAvg(true); // Draw the cal stats
					this.panel.setNStat(calNstat); // Fire the stats
					this.panel.setCalibrationPoints(points); // Draw the cal
																// points
					this.panel.setRawChannels(this.showRawCalibrationChannels);
				}
				// Set even when the sensors are not supported, so the matching "off" event still
				// restores the display state.
				this.wasInCalibrationState = true;
			} else {
				this.enableShowHideChannelsAction(true);
				this.enablePlotByChannelAction(true);
				/** Turn off calibration **/
				this.panel.setisCalibration(false);
				// Calibration points and STD stats are cleared, then the saved nstat and average
				// line are put back. Channel visibility is reset only when some types were saved;
				// an empty list leaves the current visibility unchanged.
				this.panel.setCalibrationPoints(new Integer[] {});
				this.panel.setSTDSampleSize(0); // Turn off cal stats, turn on
												// nstats
				this.panel.setNStat(this.nstat); // If we had nstats or the
													// avg line was on before
													// entering cal then put them
													// back.
				this.panel.setDrawAvg(this.drawAvg || this.statsEnabled); // Redraw the average line if it was on before
				/** Resume Selection **/
				if (this.wasRawChanelsVisible != null) {
					this.panel.setRawChannels(this.wasRawChanelsVisible);
				}
				if (this.visibleTypes != null && this.visibleTypes.size() > 0) {
					// Restore channel visibility
					this.panel.showHideAll(false);
					for (int i = 0; i < this.visibleTypes.size(); i++) {
						this.panel.setChannelsVisibleByType(this.visibleTypes.get(i), true);
					}
				}
				this.wasInCalibrationState = false;
			}

			this.panel.fireDisplayChanged(DisplayChangeEventType.CURSOR);
			this.panel.forceRedraw();
			return;
		} else if (request.equals(UpdateRequest.RAWCHANNELDISPLAY)) {
			/** RAW VIEW **/
			final Boolean displayRawChannels = (Boolean) data;
			if (!this.panel.isCalibration()) {
				this.wasRawChanelsVisible = displayRawChannels;
			} else {
				this.showRawCalibrationChannels = displayRawChannels;
				this.panel.setRawChannels(this.showRawCalibrationChannels);
			}
		}

		// Reached only by requests that no branch above returned from, such as RAWCHANNELDISPLAY
		// and the two annotation requests. If such a request carries this view's own dataset, the
		// view is brought to the front.
		if (event.getData() instanceof IDataset && ((IDataset) data == this.getDataset())) {
			this.getSite().getPage().bringToTop(this);
		}
	}

	public void hideDataView() {
		if (this.dataView == null) {
			return;
		}
		((L2DataComposite) this.dataView).hideDataComposite();
		this.showHideDataCompositeAction.setToolTipText(Messages.AbstractPlotViewShowDataPanel);
		// Checked means hidden here, matching the toggle action's run method, so the toolbar
		// button stays in step.
		this.showHideDataCompositeAction.setChecked(true);
	}

	public boolean isEmpty() {
		return false;
	}

	/**
	 * Requests listed here reach the dataset filter in handleEditorUpdate; all others are dropped
	 * first.
	 */
	protected boolean isInterestedRequest(final UpdateRequest request) {
		if (!request.equals(UpdateRequest.STATSCHANGE) && !request.equals(UpdateRequest.RELOAD)
				&& !request.equals(UpdateRequest.CALSTATSCHANGE) && !request.equals(UpdateRequest.CALIBRATIONSTATE)
				&& !request.equals(UpdateRequest.UPDATE_PLOT)
				&& !request.equals(UpdateRequest.UPDATEANNOTATIONS)
				&& !request.equals(UpdateRequest.ANNOTATIONSELECTION)
				&& !request.equals(UpdateRequest.RAWCHANNELDISPLAY) && !request.equals(UpdateRequest.REFRESHDATA)
				&& !request.equals(UpdateRequest.CURSOR)) {
			return false;
		}
		return true;
	}

	public Boolean isMS310() {
		return this.isMS310;
	}

	/**
	 * Expects the side view to be an L2DataComposite registered on the first measured channel. It
	 * is unregistered before being disposed, and the main layout is redone so the chart takes the
	 * freed space.
	 */
	public void removeDataView() {
		this.getDataset().getMeasuredChannel(0).removeChangeListener((L2DataComposite) this.dataView);
		this.dataView.dispose();
		this.dataView = null;
		this.mainComposite.layout();
	}

	/**
	 * Ignores other plot views. A single selected item that adapts to this view's dataset brings
	 * the view to the front.
	 */
	public void selectionChanged(final IWorkbenchPart sourcepart, final ISelection inbound) {
		if (sourcepart instanceof L2AbstractPlotView) {
			return;
		}

		if (inbound instanceof IStructuredSelection && ((IStructuredSelection) inbound).size() == 1) {
			final Object selection = ((IStructuredSelection) inbound).getFirstElement();
			if (selection instanceof IAdaptable) {
				final IDataset dataset = ((IAdaptable) selection).getAdapter(IDataset.class);
				if (dataset != null && dataset == this.getDataset()) {
					this.getSite().getPage().bringToTop(this);
				}
			}
		}
	}

	public void setCalibrationPoints(final int[] calibrationPoints) {
		this.calibrationPoints = calibrationPoints.clone();
	}

	/**
	 * Does nothing before createPartControl has made the panel. After binding the dataset, the
	 * actions are refreshed so their state follows it.
	 */
	public void setDataset(final IDataset dataset) {
		if (this.panel == null) {
			return;
		}

		if (!this.isLive) {
			if (dataset instanceof ITCalDataset) {
				this.seriesItemAction.setEnabled(false);
			} else if (dataset instanceof RSKDataset) {
				switch (((RSKDataset) dataset).getDbType()) {
					default:
						break;
				}

			}
		}

		this.panel.setRuskinDataset(dataset);
		this.hookSliderControlableObject(this.panel);

		if (this.renderAction != null) {
			this.renderAction.update();
		}
		if (this.seriesItemAction != null) {
			this.seriesItemAction.update();
		}
		if (this.loggerEventsAction != null) {
			this.loggerEventsAction.update();
		}
		// The side data view is made only once, and only for TCal or live datasets. Its resize
		// listener redoes the main layout so the chart and the side panel share the width again.
		if (this.dataView == null
				&& (dataset instanceof L2TCalRuskinDataset || dataset.isLive())) {
			this.dataView = this.getDataComposite();
			if (this.dataView != null) {
				this.dataView.setLayoutData(
						new GridData(SWT.END, SWT.FILL, false, true));
				this.dataView.addListener(SWT.Resize, (SafeSwtEventListener) event -> {
					L2AbstractPlotView.this.mainComposite.layout();
				});
			}
		}
	}

	public void setDataView(final L2AbstractSideComposite dataView) {
		this.dataView = dataView;
	}

	@Override
	public void setName(final String name) {
		this.setPartName(name);
	}

	public void setSelection(final ISelection selection) {
	}

	public void setStdSampleSize(final Integer stdSampleSize) {
		this.stdSampleSize = stdSampleSize;
	}

	public void showDataView() {
		if (this.dataView == null) {
			return;
		}
		((L2DataComposite) this.dataView).showDataComposite();
		this.showHideDataCompositeAction.setToolTipText(Messages.AbstractPlotViewHideDataPanel);
		// Unchecked means shown, which undoes what hideDataView sets.
		this.showHideDataCompositeAction.setChecked(false);
	}
}
