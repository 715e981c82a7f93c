/*
 * A base Eclipse view that shows a chart panel in a scrollable area, a side data panel to its
 * right and a toolbar of chart actions. createPartControl builds the layout and the
 * RuskinChartPanel, then the actions, and then registers the view as a chart mouse listener,
 * selection provider and display-change listener. setDataset pushes a dataset into the panel,
 * refreshes the actions that depend on it and rebuilds the side panel through the overridable
 * getDataComposite. The current dataset is what the view exposes as its selection and through
 * getAdapter.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.views;

import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.deprecated.actions.ExportPlotAction;
import com.jalrivio.ruskin.ui.charting.deprecated.actions.PlotExporterProvider;
import com.jalrivio.ruskin.ui.charting.deprecated.views.side.AbstractSideComposite;
import com.jalrivio.ruskin.ui.charting.deprecated.views.side.DataComposite;
import com.jalrivio.ruskin.ui.charting.deprecated.views.toolbar.actions.LoggerEventsAction;
import com.jalrivio.ruskin.ui.charting.deprecated.views.toolbar.actions.RenderAction;
import com.jalrivio.ruskin.ui.charting.deprecated.views.toolbar.actions.ShowHideAxesAction;
import com.jalrivio.ruskin.ui.charting.deprecated.views.toolbar.actions.ShowHideChannelsAction;
import com.jalrivio.ruskin.ui.core.logger.INStatContainer;
import com.jalrivio.ruskin.ui.scrolling.MouseMode;
import com.jalrivio.ruskin.ui.scrolling.core.DisplayChangeListener;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEvent;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEventType;
import com.jalrivio.ruskin.ui.scrolling.views.ScrollView;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;

public abstract class AbstractPlotView extends ScrollView implements IPlotView, ChartMouseListener, DisplayChangeListener, INStatContainer, ISelectionProvider, PlotExporterProvider {

  private static final String SHOW_HIDE_CHANNELS = Messages.PlotView_SHOW_HIDE_CHANNELS;
  protected static final String RENDERING_TOOL_TIP = Messages.PlotView_RENDERING_TOOL_TIP;
  protected static final String EXPORT_PLOT_TOOL_TIP = Messages.PlotView_EXPORT_PLOT_TOOL_TIP;
  protected static final String DEPTHPLOT_TOOL_TIP = Messages.PlotView_DEPTHPLOT_TOOL_TIP;

  private static final String HIDE_LEGEND = Messages.PlotView_HIDE_LEGEND;
  private static final String SHOW_LEGEND = Messages.PlotView_SHOW_LEGEND;
  private static final String LOGGER_EVENTS = Messages.PlotView_LOGGER_EVENTS;
  protected static final String DATA_VIEW = Messages.PlotView_DATA_VIEW;

  /**
   * Shared by all instances. createPartControl increments it and dispose decrements it, so it
   * counts the views that are open. With two views open it is 2, and after one is disposed it is
   * 1.
   */
  private static int instanceNum = 0;

  /**
   * Returns the value before the increment.
   */
  public static int getNextInstanceId() {
    return instanceNum++;
  }

  private static void removeInstance() {
    instanceNum--;
  }

  /**
   * Stored and returned as array clones, which are shallow copies, so later edits to the caller's
   * array do not reach this field.
   */
  protected Integer[] calibrationPoints;
  protected Integer stdSampleSize;
  protected Composite mainComposite;
  /**
   * Created in createPartControl and set to null in dispose. Several methods return early when it
   * is null.
   */
  protected RuskinChartPanel panel;
  /**
   * Rebuilt on each setDataset and null before the first dataset or after removeDataView. The
   * casts to DataComposite in this class need the default getDataComposite result.
   */
  protected transient AbstractSideComposite dataView;
  private Action legendItemAction;
  private RenderAction renderAction;
  private ExportPlotAction exportPlotAction;
  protected ShowHideChannelsAction seriesItemAction;
  protected LoggerEventsAction loggerEventsAction;
  protected Action showHideDataCompositeAction;
  protected Action plotByChannelAction;

  /**
   * In this class it is read only by getDataComposite, which passes it to the default side panel.
   */
  protected boolean isLive = false;
  protected boolean isMS310 = false;

  /*
   * (non-Javadoc)
   * @see
   * org.eclipse.jface.viewers.ISelectionProvider#addSelectionChangedListener
   * (org.eclipse.jface.viewers.ISelectionChangedListener)
   */
  @Override
  public void addSelectionChangedListener(ISelectionChangedListener listener) {

  }

  /*
   * (non-Javadoc)
   * @see org.jfree.chart.ChartMouseListener#chartMouseClicked(org.jfree.chart.
   * ChartMouseEvent)
   */
  @Override
  public void chartMouseClicked(ChartMouseEvent event) {

  }

  /*
   * (non-Javadoc)
   * @see org.jfree.chart.ChartMouseListener#chartMouseMoved(org.jfree.chart.
   * ChartMouseEvent)
   */
  @Override
  public void chartMouseMoved(ChartMouseEvent event) {

  }

  /**
   * All actions should be setup in this method, which is called after the
   * chart has been setup.
   */
  protected void createActions() {
    // The actions below receive panel, so this must run after the panel is created, as
    // createPartControl does.
    IToolBarManager mgr = this.getViewSite().getActionBars().getToolBarManager();

    legendItemAction = new Action("legend", Action.AS_CHECK_BOX) {
      @Override
      public void run() {
        // The new checkbox state becomes the legend visibility. The tooltip then names the
        // opposite action.
        panel.setLegendVisible(this.isChecked());
        legendItemAction.setToolTipText(panel.isLegendVisible() ? HIDE_LEGEND : SHOW_LEGEND);
        panel.forceRedraw();
      }
    };

    // Matches the unchecked starting state, where the legend toggle offers to show.
    legendItemAction.setToolTipText(SHOW_LEGEND);
    legendItemAction.setImageDescriptor(Activator.getImageDescriptor("icons/toolbar/legend.gif"));
    mgr.add(new Separator());
    mgr.add(legendItemAction);

    exportPlotAction = new ExportPlotAction(this);
    exportPlotAction.setToolTipText(EXPORT_PLOT_TOOL_TIP);
    exportPlotAction.setImageDescriptor(Activator.getImageDescriptor("icons/toolbar/save_chart.png"));
    mgr.add(exportPlotAction);

    renderAction = new RenderAction("rendering", panel);
    renderAction.setToolTipText(RENDERING_TOOL_TIP);
    renderAction.setImageDescriptor(Activator.getImageDescriptor("icons/toolbar/rendering.png"));
    mgr.add(renderAction);

    seriesItemAction = new ShowHideChannelsAction("series", panel);
    seriesItemAction.setToolTipText(SHOW_HIDE_CHANNELS);
    seriesItemAction.setImageDescriptor(Activator.getImageDescriptor("icons/toolbar/channel_controller.gif"));
    mgr.add(seriesItemAction);

    loggerEventsAction = new LoggerEventsAction("events", panel);
    loggerEventsAction.setToolTipText(LOGGER_EVENTS);
    loggerEventsAction.setImageDescriptor(Activator.getImageDescriptor("icons/toolbar/events/methpub_obj.gif"));
    mgr.add(loggerEventsAction);

    // The axes action gets no tooltip or icon here and is not kept in a field.
    mgr.add(new ShowHideAxesAction("axes", panel));

    // Show / Hide datatable
    showHideDataCompositeAction = new Action("hide_side_panel", Action.AS_CHECK_BOX) {
      @Override
      public void run() {
        // Checked means hidden, and the tooltip then offers to show the panel again. The cast
        // requires that dataView is a DataComposite.
        if (this.isChecked()) {
          ((DataComposite) dataView).hideDataComposite();
          showHideDataCompositeAction.setToolTipText(Messages.AbstractPlotViewShowDataPanel);
        } else {
          showHideDataCompositeAction.setToolTipText(Messages.AbstractPlotViewHideDataPanel);
          ((DataComposite) dataView).showDataComposite();
        }
      }
    };
    showHideDataCompositeAction.setToolTipText(Messages.AbstractPlotViewHideDataPanel);
    showHideDataCompositeAction.setImageDescriptor(Activator.getImageDescriptor("icons/toolbar/showHideDatatable.png"));
    mgr.add(showHideDataCompositeAction);

  }

  /**
   * Optional extension-point for subclasses to add more actions.
   * This is called right after {@link #createActions}.
   */
  protected abstract void createMoreActions();

  /**
   * The parent composite (mainComposite) is split into two parts: a
   * scrollable composite (the left part, for drawing) and a data composite
   * (the right part of the panel).
   */

  @Override
  public void createPartControl(Composite parent) {
    // The returned id is ignored, so the call only counts this view.
    getNextInstanceId();
    // Two columns with no spacing: the scrollable chart area on the left, and the side panel that
    // setDataset adds later on the right.
    GridLayout mainLayout = new GridLayout(2, false);
    mainLayout.verticalSpacing = 0;
    mainLayout.horizontalSpacing = 0;
    parent.setLayout(mainLayout);
    mainComposite = parent;

    // Setting up the scrollable composite
    super.createScrollPartControl(parent, true, 2);

    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    sc.setLayoutData(layoutData);
    parent.layout(true);

    // The zoom stack comes from the inherited scroll view. The panel must exist before
    // createActions runs.
    panel = new RuskinChartPanel(sc);
    panel.setZoomStack(this.getZoomActionStack());
    sc.setScrollableObject(panel);
    createActions();
    createMoreActions();

    panel.addChartMouseListener(this);
    // Lets the workbench read the current dataset as this part's selection.
    this.getSite().setSelectionProvider(this);
    panel.addDisplayChangeListener(this);
  }

  @Override
  public void displayChanged(DisplayChangeEvent event) {
    // Only RAW_TOGGLE events are handled, and every other display change is ignored.
    if (event.getType() == DisplayChangeEventType.RAW_TOGGLE) {
      panel.setSavedDomain();
    }
  }

  @Override
  public void dispose() {
    // After this runs, panel is null, so getDataset returns null and setDataset and
    // enableMouseMode return at once.
    removeInstance();
    this.getViewSite().getActionBars().getToolBarManager().removeAll();
    renderAction.dispose();
    renderAction = null;
    panel.dispose();
    panel = null;
  }

  protected MouseMode previousMode;

  @Override
  protected void enableMouseMode(MouseMode mode) {
    if (panel == null) {
      return;
    }
    // Selecting the same mode twice does nothing the second time, for example CURSOR followed by
    // CURSOR.
    if (mode == previousMode) {
      return;
    }
    previousMode = mode;
    // In channel plot mode the cursor trace is vertical and uses the range crosshair. In time mode
    // it is horizontal and uses the domain crosshair. ZOOM and PAN turn off both for the current
    // orientation, while CURSOR only turns the trace back on.
    switch (mode) {
      case ZOOM:
        if (panel.isChannelPlotMode()) {
          panel.setVerticalAxisTrace(false);
          panel.getChart().getXYPlot().setRangeCrosshairVisible(false);
        } else {
          panel.setHorizontalAxisTrace(false);
          panel.getChart().getXYPlot().setDomainCrosshairVisible(false);
        }
        panel.enableZoomMode();
        break;
      case PAN:
        if (panel.isChannelPlotMode()) {
          panel.setVerticalAxisTrace(false);
          panel.getChart().getXYPlot().setRangeCrosshairVisible(false);
        } else {
          panel.setHorizontalAxisTrace(false);
          panel.getChart().getXYPlot().setDomainCrosshairVisible(false);
        }
        // Pan mode also turns off average drawing and lays the composite out again before panning
        // is enabled.
        panel.setDrawAvg(false);
        mainComposite.layout(true);
        panel.enablePanMode();
        break;
      case CURSOR:
        if (panel.isChannelPlotMode()) {
          panel.setVerticalAxisTrace(true);
        } else {
          panel.setHorizontalAxisTrace(true);
        }
        mainComposite.layout(true);
        panel.enableCursorMode();
        break;
    }
  }

  /**
   * Disables or enables channel plot mode, opposed to time plot mode.
   * 
   * @param enable
   */
  public void enablePlotByChannelAction(boolean enable) {
    // Stays null until a subclass assigns it, and until then this call does nothing.
    if (plotByChannelAction != null) {
      plotByChannelAction.setEnabled(enable);
    }
  }

  /**
   * Disables or enables show/hide channel.
   * 
   * @param enable
   */
  public void enableShowHideChannelsAction(boolean enable) {
    // This has no null check, so it may only be called after createActions has run.
    seriesItemAction.setEnabled(enable);
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
   */
  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAdapter(Class<T> adapter) {
    // A dataset of the requested type is returned as the adapter. Otherwise, including when there
    // is no dataset (isInstance(null) is false), the platform adapter manager is asked.
    return adapter.isInstance(this.getDataset()) ? adapter.cast(this.getDataset()) : Platform.getAdapterManager()
                                                                                                 .getAdapter(this, adapter);
  }

  public abstract Integer getAveragingTime();

  public Integer[] getCalibrationPoints() {
    // Throws a NullPointerException if setCalibrationPoints was never called.
    return calibrationPoints.clone();
  }

  public RuskinChartPanel getChartPanel() {
    return panel;
  }

  protected AbstractSideComposite getDataComposite() {
    // The default side panel. It is built again on every setDataset, and subclasses may override
    // this to supply their own.
    return new DataComposite(mainComposite, 0, panel, isLive, this);
  }

  @Override
  public IDataset getDataset() {
    // Null before createPartControl and after dispose.
    if (panel != null) {
      return panel.getRuskinDataset();
    }
    return null;
  }

  public AbstractSideComposite getDataView() {
    return dataView;
  }

  public Composite getMainComposite() {
    return mainComposite;
  }

  @Override
  public int getNStat() {
    // Requires a live panel and throws a NullPointerException after dispose.
    return panel.getNStat();
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.jface.viewers.ISelectionProvider#getSelection()
   */
  @Override
  public ISelection getSelection() {
    // The selection is the current dataset, or empty when there is none.
    if (this.getDataset() != null) {
      return new StructuredSelection(this.getDataset());
    }
    return new StructuredSelection();
  }

  public Integer getStdSampleSize() {
    return stdSampleSize;
  }

  @Override
  public void hideDataView() {
    // Does nothing when there is no side panel. Otherwise it also checks the toggle so the toolbar
    // matches the hidden state.
    if (dataView == null) {
      return;
    }
    ((DataComposite) dataView).hideDataComposite();
    showHideDataCompositeAction.setToolTipText(Messages.AbstractPlotViewShowDataPanel);
    showHideDataCompositeAction.setChecked(true);
  }

  @Override
  public boolean isEmpty() {
    // Always reports the view as non-empty.
    return false;
  }

  /**
   * Are we plotting a MS310 Dataset?
   * 
   * @return
   */
  public Boolean isMS310() {
    return this.isMS310;
  }

  @Override
  public void removeDataView() {
    // Needs both a dataset and a side panel. The listener is removed from the first measured
    // channel before dispose, so the disposed composite stops getting change events.
    this.getDataset().getMeasuredChannel(0).removeChangeListener((DataComposite) dataView);
    dataView.dispose();
    dataView = null;
    mainComposite.layout();
  }

  /*
   * (non-Javadoc)
   * @see
   * org.eclipse.jface.viewers.ISelectionProvider#removeSelectionChangedListener
   * (org.eclipse.jface.viewers.ISelectionChangedListener)
   */
  @Override
  public void removeSelectionChangedListener(ISelectionChangedListener listener) {

  }

  public abstract void setAveragingTime(Integer averagingTime);

  public void setCalibrationPoints(Integer[] calibrationPoints) {
    // A null argument throws a NullPointerException.
    this.calibrationPoints = calibrationPoints.clone();
  }

  @Override
  public void setDataset(IDataset dataset) {
    // Does nothing before createPartControl or after dispose.
    if (panel == null)
      return;
    panel.setRuskinDataset(dataset);
    hookSliderControlableObject(panel);
    // The null checks allow this to run before the actions exist.
    if (renderAction != null)
      renderAction.update();
    if (seriesItemAction != null)
      seriesItemAction.update();
    if (loggerEventsAction != null)
      loggerEventsAction.update();
    // A subclass may return null, and then no layout data or listener is attached.
    dataView = getDataComposite();
    if (dataView != null) {
      // Right column, filling vertically without taking extra width, so the chart keeps the spare
      // horizontal space.
      dataView.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, true)); // grab y
      // Lays the main composite out again whenever the side panel loses focus.
      dataView.addListener(SWT.FocusOut, (SafeSwtEventListener) event -> mainComposite.layout());
    }
    mainComposite.layout();
  }

  public void setDataView(AbstractSideComposite dataView) {
    this.dataView = dataView;
  }

  @Override
  public void setName(String name) {
    this.setPartName(name);
  }

  public abstract void setRawSampleConductivity(Double rawSampleConductivity);

  public abstract void setRawStandardConductivity(Double rawStandardConductivity);

  public abstract void setSalinityValue(Double salinityValue);

  public abstract void setSampleConductivity(Double sampleConductivity);

  /*
   * (non-Javadoc)
   * @see
   * org.eclipse.jface.viewers.ISelectionProvider#setSelection
   * (org.eclipse.jface.viewers.ISelection)
   */
  @Override
  public void setSelection(ISelection selection) {

  }

  public abstract void setStandardConductivity(Double standardConductivity);

  public abstract void setStandardDeviationOfSalinity(Double standardDeviationOfSalinity);

  public void setStdSampleSize(Integer stdSampleSize) {
    this.stdSampleSize = stdSampleSize;
  }

  public abstract void setTemperatureValue(Double temperatureValue);

  @Override
  public void showDataView() {
    // The mirror of hideDataView: it shows the panel and unchecks the toggle.
    if (dataView == null) {
      return;
    }
    ((DataComposite) dataView).showDataComposite();
    showHideDataCompositeAction.setToolTipText(Messages.AbstractPlotViewHideDataPanel);
    showHideDataCompositeAction.setChecked(false);
  }

}
