package com.jalrivio.ruskin.ui.views.liveplot;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.instrument.InstrumentRemovedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.cal.AbstractCalibration;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.cal.RinkoDisolvedOxygenCalibration;
import com.jalrivio.ruskin.data.cal.TemperatureCalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.ChannelMap;
import com.jalrivio.ruskin.data.dataset.ChannelType;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.dataset.MemoryParser;
import com.jalrivio.ruskin.data.dataset.RawChannel;
import com.jalrivio.ruskin.data.dataset.RuskinChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;
import com.jalrivio.ruskin.data.twr.Burst;
import com.jalrivio.ruskin.data.twr.IBurst;
import com.jalrivio.ruskin.data.twr.Waves;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.deprecated.actions.PlotExporter;
import com.jalrivio.ruskin.ui.charting.deprecated.views.AbstractPlotView;
import com.jalrivio.ruskin.ui.charting.deprecated.views.side.DataComposite;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.core.microsalinometer.ClientMSModel;
import com.jalrivio.ruskin.ui.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEvent;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEventType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * This class extends AbstractPlotView (the plot view abstraction) in order
 * to plot live data, beginning with data from an instrument.
 */
public class LivePlotView extends AbstractPlotView {

	private static final Logger LOG = Logger.getLogger(LivePlotView.class);

	private static final String CLEAR_CHART = Messages.LivePlotView_CLEAR_CHART;
	private static final String ALL_DATA_WILL_BE_LOST_CONFIRMATION = Messages.LivePlotView_ALL_DATA_WILL_BE_LOST_CONFIRMATION;
	private static final String CLEAR_LIVE_PLOT = Messages.LivePlotView_CLEAR_LIVE_PLOT;
	private static final String START_LIVE_PLOT = Messages.LivePlotView_START_LIVE_PLOT;
	private static final String RESUME_LIVE_PLOT = Messages.LivePlotView_RESUME_LIVE_PLOT;
	private static final String SUSPEND_LIVE_PLOT = Messages.LivePlotView_SUSPEND_LIVE_PLOT;
	private static final String LIVE_PLOT_MODE = Messages.LivePlotView_LIVE_PLOT_MODE;
	private static final String RESUME_INSTRUCTIONS_LIVE_PLOT_MODE = Messages.LivePlotView_RESUME_INSTRUCTIONS_LIVE_PLOT_MODE;
	private static final String SAVE_LIVE_PLOT = Messages.LivePlotView_SAVE_LIVE_PLOT;

	/** The ID to use for the plot view. */
	public static final String ID = "LivePlotView";

	LimitDisplayStreamDropDown limitDisplayStreamDropDown;

	private final EventManager eventManager = new EventManager(this);

	/** The connection to the instrument. */
	protected ClientLoggerModel instrument;

	/** The connection to the MicroSalinometer. */
	protected ClientMSModel salInstrument;

	/** The number of enabled channels to plot. */
	protected Integer numChannels;

	/** Flag to control reading the instruments and updating the data. */
	protected volatile boolean runthreads = false;

	/** Identifies the most recently created reading thread; older ones exit. */
	private volatile int readGeneration = 0;

	protected LiveModeDropDown liveModeDropDown;

	/**
	 * In live plot mode, does the logger support streaming (if logger is
	 * streaming) or fetching (if logger is not streaming). This will be true if
	 * the logger writing mode in hardware is set to streaming and if the logger
	 * is currently writing data to memory.
	 */
	protected boolean isLiveModeStreaming = true;

	/**
	 * Live plot fetching period (in seconds) - Indicates how many seconds, at
	 * the minimum, there should be between data sets. This is used to determine
	 * when to gather data from the logger buffer. This value comes from the
	 * instrument's minimum integer sampling period.
	 */
	protected int fetchingPeriod = 1;

	/** A counter used to count how many BST and burst combos were processed. */
	int burstCount = 0;

	/**
	 * A flag to indicate that a toggle has occurred. If one has, then the live
	 * plot has to be restarted fresh.
	 */
	public boolean hasToggled = false;

	/** The live data logging start/stop action. */
	private Action liveItemAction;

	/** The live data recording to file action. */
	private Action recordLiveAction;

	/** The clear chart action. */
	private Action clearChartItemAction;

	/** If recording, this is the Recorder. */
	private LiveRecorder recorder = null;

	protected boolean isDisposed;

	boolean isWavesEnabled;

	boolean firstWaveIn = false;

	RuskinChannel twrChannel = null;

	int twrCalibrationNdx;

	/**
	 * The time between samples in milliseconds. This is obtained from the
	 * instrument's logging sampling period.
	 */
	protected long samplingPeriod;
	
	/**
	 * The number of samples averaged for all channels.
	 * This is the raw averaging time divided by 6 since
	 * the actual sampling rate is 6 times faster than
	 * the readout window.
	 */
	private Integer ms310AveragingTime;

	/**
	 * A no argument constructor for this class.
	 */
	public LivePlotView() {
		isLive = true;
	}

	/**
	 * Sets up for plotting.
	 * 
	 * @throws RBRErrorException
	 * @throws RBRFatalException
	 * @throws RBRWarningException
	 */
	public void addInstrumentPlot() throws RBRFatalException, RBRErrorException, RBRWarningException {
		IToolBarManager mgr = this.getViewSite().getActionBars().getToolBarManager();

		LOG.info("LIVEPLOT START");

		/*
		 * Create a RuskinDataset and populate it with some static data such
		 * that it knows how to plot itself and parts of the DataView parts of
		 * the view.
		 */
		RuskinDataset liveDataset = new RuskinDataset();
		// Without an instrument the view cannot plot, so it is disposed at once.
		if(instrument == null) {
			dispose();
			return;
		}
		isMS310 = instrument.isMicroSalinometer();
		if(isMS310)
		{
			salInstrument = instrument.getMicroSalinometer();
			//poll for the instrument
			while(salInstrument == null)
			{
				try
				{
					Thread.sleep(10);
					salInstrument = instrument.getMicroSalinometer();
				}
				catch(InterruptedException e)
				{
					LOG.error(e.getMessage());
				}
			}
		}
		getChartPanel().setisMS310(isMS310);
		// The serial ID must be numeric; otherwise parseInt throws here.
		liveDataset.setLoggerSerial(Integer.parseInt(instrument.getSerialID()));
		liveDataset.setIsLive(true);
		liveDataset.setLoggerModel(instrument.getModel());
		liveDataset.setLoggerFirmware(instrument.getFirmwareVersion());
		liveDataset.setLoggerMemoryType(instrument.getMemoryType());
		liveDataset.setHostTime(System.currentTimeMillis());
		liveDataset.setLoggerTime(instrument.getTime());
		liveDataset.setLoggingStart(instrument.getLoggingStartTime());
		liveDataset.setLoggingEnd(instrument.getLoggingEndTime());

		if (instrument.supportsCondCorr() && instrument.hasCondCorrCoefficients()) {
			liveDataset.setCondCorrCoefficients(instrument.getCondCorrCoefficients());
		}

		if (instrument.is6HzProfilingEnabled()) {
			liveDataset.setProfiling(true);
			// In 6 Hz profiling mode the dataset is given fixed 1000 ms sample and fetch periods,
			// instead of the instrument's values.
			liveDataset.setSamplePeriod(1000);
			liveDataset.setFetchingRate(1000);
			if(instrument.isMicroSalinometer()) {
				// the MicroSalinometer is read in sampled mode here
				isLiveModeStreaming = false;
			}
		}
		else {
			liveDataset.setSamplePeriod(instrument.getLoggingSamplingPeriod());
			// Converts the minimum integer sampling period from seconds to milliseconds.
			liveDataset.setFetchingRate(instrument.getMinimumIntegerSamplingPeriod() * 1000);
		}
		 
		liveDataset.setIsStreaming(false);
		liveDataset.setNBytesInMemoryHeader(instrument.getMemoryHeaderLength());
		liveDataset.setMode(instrument.getInstrumentState().getMessage());

		/*
		 * I should probably get this info from the dataset perhaps. Leaving for
		 * now. Note also that the view already has its own copy of these..
		 */
		panel.setEngineeringUnits(instrument.isEngineeringUnitsOutputEnabledHW());

		/*
		 * Using the instrument channels while populating a dataset.
		 */
		MeasuredChannel[] instrumentChannels = instrument.getInstrumentChannels();
		numChannels = instrumentChannels.length;

		for (int n = 0; n < numChannels; n++) {

			MeasuredChannel liveChannel = new MeasuredChannel();
			liveChannel.setType(instrumentChannels[n].getType());
			// Channel keys are numbered from 1 and followed by the calibration name, for example
			// "1: " plus that name.
			liveChannel.setKey((n + 1) + ": " + liveChannel.getType().getCalibrationName());
			// Each channel is capped at the live-plot sample-count limit from the preferences;
			// derived and raw channels get the same cap below.
			liveChannel.setMaximumItemCount(RBRPreferences.getLivePlotSampleCountLimit());

			liveDataset.addChannel(liveChannel);
		}

		 	
		if(instrument.isMicroSalinometer())
		{
			liveDataset.deriveMS310channels();
		}
		else
		{
			liveDataset.deriveChannels();
		}
			
		/*
		 * In order to get to the minimum required for plotting, I still have to
		 * give some capacity information to the derived channels.
		 */
		int dcCount = liveDataset.getDerivedChannelCount();
		for (int z = 0; z < dcCount; z++) {
			LOG.info("Derived Channel: " + liveDataset.getDerivedChannel(z).getName());
			liveDataset.getDerivedChannel(z).setMaximumItemCount(RBRPreferences.getLivePlotSampleCountLimit());
		}

		int rawChannelCount = liveDataset.getRawChannelCount();
		for (int z = 0; z < rawChannelCount; z++) {
			liveDataset.getRawChannel(z).setMaximumItemCount(RBRPreferences.getLivePlotSampleCountLimit());
		}

		// Wave handling is turned on only when the instrument has waves and a positive wave
		// sampling period.
		if (instrument.hasWaves() && (instrument.getWavesWaveSamplingPeriod() > 0)) {
			isWavesEnabled = true;
			liveDataset.setHasWaveData(true);
			liveDataset.setWaveBurstSamplingPeriod(instrument.getWavesWaveSamplingPeriod());
			liveDataset.setWaveBurstSampleLength(instrument.getWavesWaveBurstLength());
			liveDataset.setWaveBurstSampleRate(instrument.getWavesTideWaveSamplingFrequency());
			liveDataset.setLoggerHeight(instrument.getWavesInstrumentHeight().floatValue());
		}

		if (instrument.is6HzProfilingEnabled()) {
			samplingPeriod = 170L;
		} else {
			samplingPeriod = liveDataset.getSamplePeriod();
		}

		// the depth/pressure channel is used for the wave bursts
		for (int i = 0; i < numChannels; i++) {
			MeasuredChannel channel = (MeasuredChannel) liveDataset.getEngineeringChannel(i);
			if (channel.getType().getKey().contains(ChannelKeyEnum.DEPTH.getKey())
					|| channel.getType().getKey().contains(ChannelKeyEnum.PRESSURE.getKey())) {
				twrChannel = channel;
			}
		}
		
		if(isMS310)
		{
			liveDataset.setReferenceTemprature(salInstrument.getReferenceTemperature());
			liveDataset.setTemperatureSlopeDriftCorrection(salInstrument.getTemperatureSlopeDriftCoefficient());
			liveDataset.setTemperatureZeroDriftCorrection(salInstrument.getTemperatureZeroDriftCoefficient());
		}

		/*
		 * All initialised - now set the channels in the datview and then start
		 * the plot running
		 */

		setDataset(liveDataset);
		 
		if(instrument.isMicroSalinometer()) {
			//don't display conductivity and temperature in the MicroSalinometer plot
			getChartPanel().setChannelsVisibleByType(ChannelMap.getInstance().get(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey()),
					false);
			getChartPanel().setChannelsVisibleByType(ChannelMap.getInstance().get(ChannelKeyEnum.TEMPERATURE.getKey()), false);
			getChartPanel().setChannelsVisibleByType(ChannelMap.getInstance().get(ChannelKeyEnum.SALINITY.getKey()), false);
			
			//start reading data
			runthreads = true;
			isLiveModeStreaming = true; // the MicroSalinometer is treated like a streaming instrument
			new Thread(getReadDataRunnable()).start();
		} else {
			// Other instruments start in streaming mode only if streaming is enabled in hardware
			// and logging is on. The dropdown then listens for start/stop changes.
			isLiveModeStreaming = liveModeDropDown.checkStreamingPossible();
			liveModeDropDown.setDisplayedState(isLiveModeStreaming);

			instrument.addPropertyChangeListener(liveModeDropDown);
		}
		//don't do anything with the toolbar manager if this is the MicroSalinometer
		if (!isMS310) {
			mgr.add(liveModeDropDown);
			mgr.add(liveItemAction);
			
			this.limitDisplayStreamDropDown  = new LimitDisplayStreamDropDown(panel);
			mgr.add(this.limitDisplayStreamDropDown);
			
			mgr.add(recordLiveAction);
			mgr.add(new Separator());
			mgr.add(clearChartItemAction);
		
			/*
			 * Do this to force the _display_ when the plot is changed.
			 */
			mgr.markDirty();
			mgr.update(true);
		}
	}
	
	/**
	 * Clears all plotted data and bursts, stopping any recording first. The instrument's streaming
	 * buffer is cleared only when clearBuffer is set and the view is in streaming mode, and the
	 * chart is then rebuilt from the empty dataset.
	 */
	private void clearChart(boolean clearBuffer) {
		
		getChartPanel().setVerticalTraceLineItem(-1);

		// stop recording if it's currently in progress
		if (recordLiveAction.isChecked()) {
			// Unchecking and then running the record action goes through its stop path, closing
			// the recorder.
			recordLiveAction.setChecked(false);
			recordLiveAction.run();
		}

		// clear all engineering units
		for (int i = 0; i < getDataset().getAllEngineeringChannels().size(); i++) {
			((RuskinChannel) getDataset().getEngineeringChannel(i)).clear();
		}

		// clear all other channels too
		if (getDataset().getBursts() != null) {
			getDataset().getBursts().clear();
		}
		if (getDataset().getBstEvents() != null) {
			getDataset().getBstEvents().clear();
		}
		
		burstCount = 0;
		panel.fireDisplayChanged(DisplayChangeEventType.GENERAL);

		// if this is streaming, clear the instrument buffer
		if (isLiveModeStreaming && clearBuffer) {
			try {
				instrument.clearStreamingBuffer();
			} catch (RBRFatalException e) {
				e.printStackTrace();
				LOG.error("failed to clear buffer");
			} catch (RBRErrorException e) {
				e.printStackTrace();
				LOG.error("failed to clear buffer");
			} catch (RBRWarningException e) {
				e.printStackTrace();
				LOG.error("failed to clear buffer");
			}
		}
		
		getDataset().clearNStreamedSamples();
		getDataset().getErrors().clear();

		// recreate the chart
		try {
			panel.createChart(getDataset());
		} catch (Exception e) {
			LOG.error(e.getMessage());
		}
	}

	/**
	 * Declares and implements the "more" actions for the LivePlotView.
	 */
	@Override
	protected void createMoreActions() {

		IToolBarManager mgr = this.getViewSite().getActionBars().getToolBarManager();

		// add divider
		mgr.add(new Separator());

		liveModeDropDown = new LiveModeDropDown();

		liveItemAction = new Action("live", IAction.AS_PUSH_BUTTON) { //$NON-NLS-1$
			@Override
			public void run() {

				// if no threads are running, start reading
				if (runthreads == false) {
					liveModeDropDown.setEnabled(false);
					liveModeDropDown.setToolTipText(RESUME_INSTRUCTIONS_LIVE_PLOT_MODE);

					// if the view has toggled, then you want to clear the
					// chart
					// This has to be done here for it to get done before the
					// view updates
					if (hasToggled) {
						// After a mode toggle, old data is cleared before the new thread starts,
						// but the instrument buffer is kept.
						clearChart(false);
						hasToggled = false;
						liveModeDropDown.setDisplayedState(isLiveModeStreaming);
					}
					runthreads = true;
					enableActions(false);
					liveItemAction.setToolTipText(SUSPEND_LIVE_PLOT);
					liveItemAction.setImageDescriptor(Activator.getImageDescriptor("icons/toolbar/pauselive.gif")); //$NON-NLS-1$
					new Thread(getReadDataRunnable()).start();

					// Automatic saving replaces any current recorder with one writing to the
					// default file, without a dialog.
					if (RBRPreferences.isSaveLiveDataAutomatically()) {
						stopRecorder();
						recordLiveAction.setChecked(true);
						startRecorder(false);
					}

				} else { // if threads are running, stop reading
					liveModeDropDown.setEnabled(true);
					liveModeDropDown.setToolTipText(LIVE_PLOT_MODE);
					// Clearing the flag lets the reading thread finish its current iteration and
					// then exit.
					runthreads = false;
					enableActions(true);
					liveItemAction.setImageDescriptor(Activator.getImageDescriptor("icons/toolbar/startlive.gif")); //$NON-NLS-1$
					liveItemAction.setToolTipText(RESUME_LIVE_PLOT);
				}
			}
		};

		liveItemAction.setToolTipText(START_LIVE_PLOT);
		liveItemAction.setImageDescriptor(Activator.getImageDescriptor("icons/toolbar/startlive.gif")); //$NON-NLS-1$

		recordLiveAction = new Action("save_live", IAction.AS_CHECK_BOX) { //$NON-NLS-1$
			@Override
			public void run() {
				if (isChecked()) {
					// start recording
					startRecorder(true);
				} else {
					// stop recording
					stopRecorder();

				}
			}

		};
		recordLiveAction.setToolTipText(SAVE_LIVE_PLOT);
		recordLiveAction.setImageDescriptor(Activator.getImageDescriptor("icons/export/rtext_icon.png")); //$NON-NLS-1$

		clearChartItemAction = new Action("clear_chart") { //$NON-NLS-1$
			@Override
			public void run() {

				boolean confirm = MessageDialog.openConfirm(getSite().getShell(), CLEAR_LIVE_PLOT,
						ALL_DATA_WILL_BE_LOST_CONFIRMATION);
				if (!confirm) {
					return;
				}
				clearChart(true);
			}
		};
		clearChartItemAction.setToolTipText(CLEAR_CHART);
		clearChartItemAction.setImageDescriptor(Activator.getImageDescriptor("icons/toolbar/clear_chart.png")); //$NON-NLS-1$
	}

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		panel.addDisplayChangeListener(this);
		panel.setLive(true);

	}

	/**
	 * Intentionally empty; the live plot toolbar items are added in
	 * addInstrumentPlot().
	 */
	protected void createToolbar() {

	}

	@Override
	public void displayChanged(DisplayChangeEvent event) {
		switch (event.getType()) {
		case RESET:
			panel.setDomainAutoRanging(true);
			panel.setRangeAutoRanging(true);
			break;
		case RAW_TOGGLE:
			panel.setSavedDomain();
			break;
		default:
			break;
		}
	}

	/**
	 * The flags are cleared before super.dispose() so the reading thread stops; it may still be
	 * running one iteration while this runs.
	 */
	@Override
	public void dispose() {
		eventManager.dispose();
		isDisposed = true;
		runthreads = false;
		stopRecorder();
		if (instrument != null) {
			instrument.removePropertyChangeListener(liveModeDropDown);
		}
		instrument = null;
		liveModeDropDown.dispose();
		super.dispose();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// The instrument is tried first, then the chart panel; otherwise the platform adapter
		// manager is asked.
		if(adapter.isInstance(getInstrument())) {
			return adapter.cast(getInstrument());
		}
		if(adapter.isInstance(getChartPanel())) {
			return adapter.cast(getChartPanel());
		}
		
		return (T) Platform.getAdapterManager().getAdapter(this, adapter);
	}

	@Override
	public Integer getAveragingTime() {
		return ms310AveragingTime;
	}
	
	/**
	 * Gets the Ruskin dataset for exporting.
	 * 
	 * @return The dataset.
	 */
	@Override
	public IDataset getExportDataset() {
		return getDataset();
	}

	/**
	 * Gets the exporter to do the export.
	 * 
	 * @return The exporter.
	 */
	@Override
	public PlotExporter getExporter() {
		return new PlotExporter(getChartPanel().getBounds().width, getChartPanel().getBounds().height,
				getChartPanel().getChart());
	}

	/**
	 * @return the instrument
	 */
	public ClientLoggerModel getInstrument() {
		return instrument;
	}

	/**
	 * Creates the runnable that reads the instrument channels once per
	 * fetching period and adds the values to the dataset, until the live plot
	 * is stopped or the view is disposed.
	 * 
	 * @return The data reading runnable.
	 */
	protected Runnable getReadDataRunnable() {
		return new ReadDataRunnable();
	}

	@Subscribe
	public void handleInstrumentRemoved(InstrumentRemovedEvent event) {

		// Only the removal of this view's own instrument, while reading, stops the plot, through
		// the live action's suspend path.
		if (Objects.equals(instrument, event.getInstrument()) && runthreads) {

			LOG.error("Trying to stop the liveplot..."); //$NON-NLS-1$
			liveItemAction.run();
		}
	}

	/**
	 * This method is called when another view is clicked or the current view is
	 * clicked. It may be called multiple times. It brings this view to the top
	 * if the instrument is the one that is clicked
	 * 
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection inbound) {

		if (!(inbound instanceof IStructuredSelection))
			return;

		// Only a selection of exactly one adaptable element is considered.
		if (((IStructuredSelection) inbound).size() != 1)
			return;

		Object element = ((IStructuredSelection) inbound).getFirstElement();

		if (!(element instanceof IAdaptable))
			return;

		IInstrument selection = (IInstrument) ((IAdaptable) element).getAdapter(IInstrument.class);

		// Compared by identity with this view's instrument.
		if (selection != null && selection == getInstrument()) {
			getSite().getPage().bringToTop(this);
		}
	}

	/**
	 * These setters forward to the MicroSalinometer model and assume it was set in
	 * addInstrumentPlot.
	 */
	@Override
	public void setAveragingTime(Integer averagingTime) {
		salInstrument.setAveragingTime(averagingTime);
	}
	
	/**
	 * Sets the instrument the view will plot from.
	 * 
	 * @param instrumentName
	 */
	public void setInstrumentName(String instrumentName) {

		instrument = (ClientLoggerModel) LocalInstrumentManager.getSingleton().getRegistry()
				.getInstrument(instrumentName);
		try {
			if (instrument != null) {
				addInstrumentPlot();
			} else {
				LOG.error("Instrument reference was null");
			}
		} catch (RBRInstrumentException e1) {
			LOG.error(e1.getSeverity() + ":" + e1.getMessage());
		}
	}

	@Override
	public void setName(String instanceName) {
		super.setName(instanceName);
	}

	@Override
	public void setRawSampleConductivity(Double condValue) {
		salInstrument.setRawSampleConductivity(condValue);
	}

	@Override
	public void setRawStandardConductivity(Double condValue) {
		salInstrument.setRawStandardConductivity(condValue);
	}

	@Override
	public void setSalinityValue(Double salinity) {
		salInstrument.setSalinityValue(salinity);
	}

	@Override
	public void setSampleConductivity(Double condValue) {
		salInstrument.setSampleConductivity(condValue);
	}

	@Override
	public void setStandardConductivity(Double condValue) {
		salInstrument.setStandardConductivity(condValue);
	}

	@Override
	public void setStandardDeviationOfSalinity(Double std) {
		salInstrument.setStandardDeviationOfSalinity(std);
	}

	@Override
	public void setTemperatureValue(Double temperature) {
		salInstrument.setTemperatureValue(temperature);
	}

	/**
	 * Starts the Recorder thread.
	 * 
	 * @param withDialog
	 *            boolean indicating whether to prompt user for a file name
	 */
	public void startRecorder(Boolean withDialog) {

		// The suggested name is built from the serial ID with a "_live" suffix and the
		// engineering-unit text extension.
		String suggestedFileName = FilenameUtils.getSuggestedFilename(instrument.getSerialID()) + "_live."
				+ RBRFileTypeID.RTEXT_EU.getExtension();
		String saveLocation = RBRPreferences.getLastDataDirectory();
		String fileName;
		if (withDialog) {
			fileName = FileUtilities.getFileNameFromUser(RBRFileTypeID.RTEXT_EU, suggestedFileName, saveLocation);
			// If the user cancels the file dialog, the record toggle is unchecked so it matches
			// the state with no recorder.
			if (fileName == null) {
				LOG.debug("Cancel live record hit"); //$NON-NLS-1$
				recordLiveAction.setChecked(false);
				return;
			}

		} else {
			fileName = saveLocation + System.getProperty("file.separator") + suggestedFileName;
		}

		recorder = new LiveRecorder(getDataset(), fileName);
	}

	/**
	 * Stops the Recorder, if there is one.
	 */
	public void stopRecorder() {

		// stopRecorder keeps the recorder reference after stopping it.
		if (recorder != null) {
			recorder.stop();
		}

	}

	/**
	 * Reads the instrument channels once per fetching period and adds the
	 * values to the dataset until the live plot is stopped or the view is
	 * disposed. One cycle around the loop adds one value per active channel
	 * for each received sample, so that the chart can line up x values.
	 */
	public class ReadDataRunnable implements Runnable {

		IWorkbench workbench;

		private final int generation;

		public ReadDataRunnable() {
			workbench = getSite().getWorkbenchWindow().getWorkbench();
			generation = ++readGeneration;
		}

		@Override
		public void run() {

			boolean isStreamed = false;
			Boolean ics = false;

			/*
			 * Read the sampling and fetching periods from the instrument.
			 */
			try {
				// Six-hertz profiling fixes the sampling period at 170 ms and the fetch interval
				// at 1 s, whatever the instrument reports.
				if (instrument.is6HzProfilingEnabled()) {
					samplingPeriod = 170L;
				} else {
					samplingPeriod = instrument.getLoggingSamplingPeriod();
				}
				fetchingPeriod = instrument.getMinimumIntegerSamplingPeriod();
				if (instrument.is6HzProfilingEnabled()) {
					fetchingPeriod = 1;
				}
			} catch (RBRFatalException ex) {
				// A fatal error ends the thread before the loop starts; other instrument errors
				// are reported and the thread carries on with the previous periods.
				instrument.iwh.notifyClientProblem("Fatal Error", ex.getMessage());
				LOG.error("fatal error - getMinimumIntegerSamplingPeriod()");
				return;
			} catch (RBRInstrumentException ex) {
				LOG.error(ex.getSeverity() + ":" + ex.getMessage());
				instrument.iwh.notifyClientProblem(ex.getSeverity(), ex.getMessage());
			}

			LOG.info("Live plot sampling period: " + fetchingPeriod + "s");
			ics = false;
			isStreamed = false;

			// The loop runs until the plot is suspended, a newer reading thread is created, the
			// view is disposed or the workbench is closing. Each of these is checked only once per
			// iteration.
			while (runthreads && generation == readGeneration && !isDisposed && !workbench.isClosing()) {

				long iterationStartMillis = System.currentTimeMillis();
				/*
				 * In case something goes wrong, clear out incoming data. Note
				 * that there are several different possibilities of what is
				 * coming in.
				 */
				Object[] incomingData = null;
				Object[] incomingWaveData = null;
				Object[][] channelData = null;

				/* update the salinity percentage */
				if (isMS310) {
					((RuskinDataset) getDataset()).setReferenceTemprature(salInstrument.getReferenceTemperature());
					((RuskinDataset) getDataset())
							.setTemperatureSlopeDriftCorrection(salInstrument.getTemperatureSlopeDriftCoefficient());
					((RuskinDataset) getDataset())
							.setTemperatureZeroDriftCorrection(salInstrument.getTemperatureZeroDriftCoefficient());
				}

				/*
				 * To start, read as much data as from the instrument as you
				 * can..
				 */
				try {
					if (panel.isDisposed() == false) {
						
						if (instrument.isStreamingEnabledHW() && instrument.isLoggingEnabled()
								&& isLiveModeStreaming) {
							LOG.debug("Reading streamed data");
							isStreamed = true;
							getDataset().setIsStreaming(true);
							/*
							 * Fetch whatever is more recent than the latest
							 * time already in the dataset.
							 */
							int lastitem = getDataset().getEngineeringChannel(0).getItemCount();
							// The latest plotted time and the latest burst time are sent to the
							// instrument so that only newer streamed samples and bursts come back.
							// A value of 0 asks for everything.
							int lastBst = getDataset().getBursts().size();
							Long latestTime;
							Long bstLatestTime;
							if (lastitem == 0) {
								latestTime = 0l;
							} else {
								latestTime = getDataset().getEngineeringChannel(0).getX(lastitem - 1)
										.longValue();
							}
							if (lastBst == 0) {
								bstLatestTime = 0l;
							} else {
								bstLatestTime = ((IBurst) getDataset().getBursts().get(lastBst - 1)).getTime();
							}
							LOG.trace("LPV: lastitem # " + lastitem + " at latestTime " + latestTime);
							LOG.trace("LPV: lastBst # " + lastBst + " at bstLatestTime " + bstLatestTime);
							try {
								ics = instrument.isHWCurrentlyStreaming();
								if (ics) {
									incomingData = instrument.getHWStreamedData(latestTime);
									if (isWavesEnabled) {
										incomingWaveData = instrument
												.getHWStreamedWaveBurstData(bstLatestTime);
									}
								} else {
									LOG.warn("Logger is NOT (yet) currently streaming...");
								}
							} catch (RBRFatalException ex) {
								if (instrument != null)
									instrument.iwh.notifyClientProblem("Fatal Error", ex.getMessage());
								LOG.error("fatal error - getStreamedData");
								return;
							} catch (RBRInstrumentException ex) {
								LOG.error(ex.getSeverity() + ":" + ex.getMessage());
								instrument.iwh.notifyClientProblem(ex.getSeverity(), ex.getMessage());
							}
						}
						
						else if (instrument.isLoggingEnabled() || !isLiveModeStreaming) {
							
							getDataset().setFetchingRate(fetchingPeriod * 1000);
							getDataset().setIsStreaming(false);
							
							LOG.debug("Reading sampled data");
							/*
							 * If not streaming, read the most recent sample
							 * from the cache.
							 */
							try {
								incomingData = instrument.getHWCachedSampleAllChannels();
							} catch (RBRFatalException ex) {
								if (instrument != null)
									instrument.iwh.notifyClientProblem("Fatal Error", ex.getMessage());
								LOG.error("fatal error - getCachedSampleAllChannels() - 1");
								return;
							} catch (RBRWarningException e) {
								// Nothing to do here
								// It just means there is no sample cached yet
								LOG.error("warning - getCachedSampleAllChannels()");
							} catch (RBRInstrumentException ex) {
								// Nothing to do here
								// I don't think I mind if things don't work too
								// hard in the live plot.
								LOG.error(ex.getSeverity() + " getCachedSampleAllChannels()");
							}
						} else {
							
							// Neither streaming nor logging is possible any more. A start/stop
							// change is simulated on the UI thread so the dropdown stops the plot
							// and switches mode.
							getSite().getShell().getDisplay().syncExec(new Runnable(){
								@Override
								public void run() {
									// this will stop the plot because it has realized that logging has stopped and
									// streaming is no longer possible
									liveModeDropDown.propertyChange(new PropertyChangeEvent(this, InstrumentOperation.START_STOP_CHANGE.toString(), null, null));
								}
							});	
						}
					}
				} catch (com.jalrivio.ruskin.common.exceptions.RBRFatalException ex) {
					if (instrument != null)
						instrument.iwh.notifyClientProblem("Fatal Error", ex.getMessage());
					LOG.error("fatal error - getCachedSampleAllChannels() - 2 ");
					return;
				} catch (RBRInstrumentException ex) {
					LOG.error(ex.getSeverity() + ":" + ex.getMessage());
					if (instrument != null)
						instrument.iwh.notifyClientProblem(ex.getSeverity(), ex.getMessage());
				}

				// ics is true only on the streaming path, so null data while the hardware is
				// streaming gets its own warning below.
				if (incomingData == null && !ics) {
					LOG.warn("NULL data received");
				}
				else if (incomingData != null) {

					// If no data is returned, check for errors.
					if (incomingData.length == 0) {
						try {
							// An empty streamed batch just means the buffer had nothing new. On
							// the sampled path an empty array ends the thread.
							if (instrument.isStreamingEnabledHW() && isLiveModeStreaming) {
								LOG.info("No data received - buffer may be empty");
							} else {
								LOG.error("Shouldn't get here");
								Long channelDate = null;
								return;
							}
						} catch (RBRFatalException ex) {
							if (instrument != null)
								instrument.iwh.notifyClientProblem("Fatal Error", ex.getMessage());
							LOG.error("fatal error - getCachedSampleAllChannels() - 3");
							return;
						} catch (RBRInstrumentException ex) {
							LOG.error(ex.getSeverity() + ":" + ex.getMessage());
							if (instrument != null)
								instrument.iwh.notifyClientProblem(ex.getSeverity(), ex.getMessage());
						}
					} else {

						LOG.trace("Data received");

						try {

							Integer[] rawChannelValues = new Integer[numChannels];
							ICalibration[] calibrations = new ICalibration[numChannels];
							Double[] channelValues = new Double[numChannels];
							ICalibration[] tempCalibrations = instrument.getCalibrationCoefficients();

							for (int p = 0; p < numChannels; p++) {
								MeasuredChannel channel = (MeasuredChannel) getDataset().getEngineeringChannel(p);
								// Temperature channels get a fresh TemperatureCalibration built
								// from the instrument coefficients. On the MicroSalinometer,
								// channels 0 and 2 keep only the first two coefficients and zero
								// the rest.
								if (channel.getType().getKey().contains(ChannelKeyEnum.TEMPERATURE.getKey())) {
									calibrations[p] = new TemperatureCalibration(
											tempCalibrations[p].getCoefficients());
								} else if (channel.getType().getKey()
										.contains(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
									calibrations[p] = tempCalibrations[p];
								} else if (isMS310 && (p == 2 || p == 0)) {
									calibrations[p] = new GenericCalibration(tempCalibrations[p].getCoef(0),
											tempCalibrations[p].getCoef(1), 0.0, 0.0);
								} else {
									calibrations[p] = tempCalibrations[p];
								}
								// TWR: remember the calibration of the depth/pressure channel
								if (isWavesEnabled && (channel.getType().getKey().contains(ChannelKeyEnum.DEPTH.getKey())
										|| channel.getType().getKey().contains(ChannelKeyEnum.PRESSURE.getKey()))) {
									twrCalibrationNdx = p;
								}
							}

							if (instrument.isStreamingEnabledHW() && instrument.isLoggingEnabled()
									&& isLiveModeStreaming) { // check that this
																// is
																// streaming
																// data
								channelData = new Object[incomingData.length][];
								/*
								 * If it is multi-element data, it has this
								 * form:
								 * 
								 * [0] Sample0: TimeStamp[0];
								 * channel1[1];channel2[2];..;channeln[n]; [1]
								 * Sample1: ... [2] Sample2: ...
								 * 
								 * The row is the sample, the column is the time
								 * stamp and channel...
								 */
								int n = 0;
								for (n = 0; n < incomingData.length; n++) {

									try {
										// The streamed payload is normally an array of sample
										// rows. If the first element is not an array, the whole
										// payload is treated as a single sample.
										channelData[n] = (Object[]) incomingData[n];
									} catch (ClassCastException e) {
										/*
										 * Not an array of arrays: treat the
										 * whole array as a single sample.
										 */
										channelData = new Object[1][];
										channelData[0] = incomingData;
										break;
									}
								}
							} else {
								// must be an array of one element,
								// so the one entry is the array of samples
								/*
								 * This should be the form of one element data:
								 * channelData[0] = {time,ch0[1],ch1[2],...,
								 * chn[n]}; incomingData is just the array. It is
								 * not an array of arrays...
								 */
								channelData = new Object[1][];
								channelData[0] = incomingData;
								// A String in the first slot means this is one cached sample whose
								// first entry is its timestamp.
								if (channelData[0][0] instanceof String) {
									/*
									 * This would be if the channel data is
									 * actually a string (a live datestamp).
									 */
								} else {
									// This would be a multi-channel array of
									// rows with
									// one element each
									channelData = new Object[incomingData.length][];
									/*
									 * If it is multi-element data, it has this
									 * form:
									 * 
									 * [0]: {sample 0, ch1[1], ch2[2], ..,
									 * chn[n]} [1]: {sample 1, ch1[1], ch2[2],
									 * ..., chn[n]} [2]: {sample 2, ch1[1],
									 * ch2[2], ..., chn[n]}
									 * 
									 * The row is the channel array for a
									 * sample, the column is the channel within
									 * the sample at a particular time stamp.
									 */
									int n = 0;
									for (n = 0; n < incomingData.length; n++) {
										try {
											channelData[n] = (Object[]) incomingData[n];
										} catch (ClassCastException e) {
											/*
											 * Not an array of arrays: treat
											 * the whole array as a single
											 * sample.
											 */
											channelData = new Object[1][];
											channelData[0] = incomingData;
											break;
										}
									}
								}
							}

							/*
							 * Make sure to add time breaks by logging which
							 * samples contain missing data.
							 */
							List<Integer> timeBreakPoints = new ArrayList<Integer>();
							Integer numOfTimeBreaks = 0;
							RuskinChannel ch = (RuskinChannel) getDataset().getMeasuredChannel(0);

							// Time breaks are looked for only when the data was streamed; sampled
							// reads return one cached sample, so they are never marked.
							if (isStreamed) {

								// A time break before the first new sample is recorded when the
								// gap to the last plotted point is more than one sampling period.
								// For example, with a period of 170 ms, a last point at 1000 and a
								// new sample at 1400 give a gap of 400, which counts as a break.
								if ((channelData[0][0] instanceof String)
										&& (ch.getItemCount() > 0) && ((Long.parseLong((String) channelData[0][0])
												- ch.getX(ch.getItemCount() - 1)
														.longValue()) > samplingPeriod)) {
									timeBreakPoints.add(0);
								}

								// A sample is a time break when its timestamp is more than one
								// sampling period after the previous sample in the same batch.
								for (int i = 1; i < channelData.length; i++) {
									if ((Long.parseLong((String) channelData[i][0]) - Long
											.parseLong((String) channelData[i - 1][0])) > samplingPeriod) {
										timeBreakPoints.add(i);
									}
								}
							}

							IDataset dataset = getDataset();
							/*
							 * Set the received non streamed X value (time) and
							 * then add the translated data to the dataset.
							 */
							dataset.incrementNStreamedSamples(channelData.length);

							if (timeBreakPoints.size() > 0) {
								// Each time break adds one extra point per channel, either a
								// bridging copy or a null gap, so the streamed-sample count grows
								// by the break count as well.
								dataset.incrementNStreamedSamples(timeBreakPoints.size());
							}

							/*
							 * Values are raw counts unless the instrument
							 * outputs engineering units.
							 */
							boolean valuesAreRaw = (instrument.isEngineeringUnitsOutputEnabledHW() == false);

							/*
							 * Translates the list of layers to an array of
							 * values and adds them to the engineering units.
							 */
							for (int i = 0; i < channelData.length; i++) {

								// Every sample row must start with its timestamp as a String
								// holding epoch milliseconds; anything else throws here and ends
								// this thread.
								Long channelDate = Long.parseLong((String) channelData[i][0]);
								/**
								 * Communicate with the heart beat by updating
								 * the last tick time received.
								 */
								instrument.setThresholdDataReceivedTime(System.currentTimeMillis());
								long now = channelDate.longValue();
								LOG.trace("LPV: just received: " + channelDate);

								if (valuesAreRaw) {
									LOG.trace("Computing streamed/sampled raw values on the fly");
									for (int m = 0; m < numChannels; m++) {

										// Column 0 of each sample row is the timestamp, so channel
										// m sits at column m + 1.
										rawChannelValues[m] = (Integer) channelData[i][m + 1];

										MeasuredChannel channel = (MeasuredChannel) getDataset()
												.getEngineeringChannel(m);
										ChannelType.Polarity polarity = ((ChannelType) channel.getType())
												.getPolarity();

										// The polarity limit is truncated to an int and used as
										// the threshold at which a raw count wraps to negative.
										int threshold = Double.valueOf(polarity.getLimit()).intValue();

										if (rawChannelValues[m] >= threshold) {
											// Raw values at or above the channel polarity limit
											// are treated as negative: the top byte is forced to
											// all ones, so the count is sign-extended as a 24-bit
											// two's-complement value.
											rawChannelValues[m] = 0xFF000000 | rawChannelValues[m].intValue();
										}

									}
								} else {
									LOG.trace("CHANL VALUES START***********");
									for (int m = 0; m < numChannels; m++) {
										// Column 0 is the timestamp, so channel m is read from
										// column m + 1; the cast assumes the instrument sent
										// Double values in engineering-unit mode.
										channelValues[m] = (Double) channelData[i][m + 1];
									}
									LOG.trace("CHANL VALUES END***********");
								}

								int currentSample = i;

								// Store only the first channel's timebreak
								// points (all channels have the same amount of
								// timebreaks)
								MeasuredChannel firstChannel = (MeasuredChannel) getDataset()
										.getEngineeringChannel(0);

								for (int p = 0; p < numChannels; p++) { // for
																		// each
																		// channel
																		// in
																		// the
																		// instrument
									MeasuredChannel channel = (MeasuredChannel) getDataset()
											.getEngineeringChannel(p);

									/* If raw values are used */
									if (valuesAreRaw) {
										RawChannel rawChannel = (RawChannel) getDataset().getRawChannel(p);
										int rawCValue = rawChannelValues[p].intValue();

										if (timeBreakPoints.contains(Integer.valueOf((currentSample)))) { // check
																											// if
																											// the
																											// current
																											// sample
																											// contains
																											// missing
																											// data
											LOG.error("Channel " + p + ": NULL data at: " + now);
											LOG.error("TIMEBREAK *** " + now + " _____ "
													+ rawChannel.getX(rawChannel.getItemCount() - 1) + " ___ "
													+ samplingPeriod);

											// if missing data is within two
											// samples, draw a line,
											// as if data is continuous
											if ((samplingPeriod < 1000) && (now - rawChannel
													.getX(rawChannel.getItemCount() - 1).longValue() < (2
															* samplingPeriod))) {

												rawChannel.add(now - samplingPeriod, rawChannel.getY(rawChannel.getItemCount() - 1), false);
											}

											// otherwise draw a break in the
											// lines
											else {
												// A longer gap gets a null point, which breaks the
												// plotted line.
												rawChannel.add(now, null, false);
											}

										}

										/* Turner auto-ranging channels: scale the raw value by the fixed gain */
										if (channel.getType().isAutoRanging()
												&& (channel.getType().getKey()
														.equals(ChannelKeyEnum.TURNER_BTEX.getKey())
														|| channel.getType().getKey()
																.equals(ChannelKeyEnum.TURNER_CDOM.getKey())
														|| channel.getType().getKey()
																.equals(ChannelKeyEnum.TURNER_CHLOROPHYLL_A.getKey())
														|| channel.getType().getKey()
																.equals(ChannelKeyEnum.TURNER_CRUDE_OIL.getKey())
														|| channel.getType().getKey()
																.equals(ChannelKeyEnum.TURNER_CYANOBACTERIA.getKey())
														|| channel.getType().getKey()
																.equals(ChannelKeyEnum.TURNER_FLUOROESCEIN_DYE
																		.getKey())
														|| channel.getType().getKey()
																.equals(ChannelKeyEnum.TURNER_OPTICAL_BRIGHTENERS
																		.getKey())
														|| channel.getType().getKey()
																.equals(ChannelKeyEnum.TURNER_PHYCOCYANIN.getKey())
														|| channel.getType().getKey()
																.equals(ChannelKeyEnum.TURNER_PHYCOERYTHRIN.getKey())
														|| channel.getType().getKey()
																.equals(ChannelKeyEnum.TURNER_REFINED_FUELS.getKey())
														|| channel.getType().getKey()
																.equals(ChannelKeyEnum.TURNER_RHODAMINE_DYE.getKey())
														|| channel.getType().getKey()
																.equals(ChannelKeyEnum.TURNER_TURBIDITY.getKey()))) {
											Integer gain = instrument.getAutoRangingFixedGains(p);
											if (gain == 0) {
												// For Turner auto-ranging channels, fixed gain 0
												// multiplies the raw count by 30 and gain 2 scales
												// it by 3/100, using integer arithmetic. For
												// example, a count of 1000 becomes 30000 at gain 0
												// and 30 at gain 2. Other gain values leave the
												// count unchanged.
												rawChannelValues[p] = rawChannelValues[p].intValue() * 30;
												rawCValue = rawChannelValues[p].intValue();
											}

											else if (gain == 2) {
												rawChannelValues[p] = rawChannelValues[p].intValue() * 3 / 100;
												rawCValue = rawChannelValues[p].intValue();
											}
										}
										rawChannel.add(now, MemoryParser.toVoltageRatio(rawCValue), false);

										if (channel.getType().getKey().equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
											Double temperature = null;
											Double pressure = null;

											// Dissolved oxygen needs a temperature. A Rinko
											// temperature channel is used if there is one;
											// otherwise the general temperature channel is used,
											// smoothed against its last plotted value.
											Integer rinkoTempChannelIndex = dataset.getEngineeringTypes()
													.indexOf(ChannelMap.getInstance()
															.get(ChannelKeyEnum.RINKO_TEMPERATURE.getKey()));
											if (rinkoTempChannelIndex == -1) {
												Integer tempChannelIndex = dataset.getEngineeringTypes()
														.indexOf(ChannelMap.getInstance()
																.get(ChannelKeyEnum.TEMPERATURE.getKey()));
												MeasuredChannel channeltemp = (MeasuredChannel) getDataset()
														.getEngineeringChannel(tempChannelIndex.intValue());

												// Reads the raw count of the temperature channel;
												// that value is set earlier in this same sample only
												// when the temperature channel comes before this
												// channel.
												temperature = ((AbstractCalibration) calibrations[tempChannelIndex
														.intValue()]).computeValueFromInt(
																rawChannelValues[tempChannelIndex.intValue()]
																		.intValue());

												// The smoothing is done only when the sample period
												// is 1000 ms or less.
												if (dataset.getSamplePeriod() <= 1000) { // for
																							// high-res
																							// logging
													Double lastTemperature = null;
													int index = channeltemp.getItemCount() - 1;

													if (index >= 0) { // if at
																		// least
																		// one
																		// data
																		// point
																		// exists

														while ((index > 0) && (lastTemperature == null)) { // find
																											// last
																											// valid
																											// point
																											// (not
																											// null)
															lastTemperature = (channeltemp.getY(index) == null) ? null
																	: (Double) channeltemp.getY(index);
															index--;
														}
														if (lastTemperature == null) { // if
																						// last
																						// sample
																						// is
																						// a
																						// null,
																						// use
																						// current
																						// sample
														} else { // else do the
																	// running
																	// average
															double coeff = RBRPreferences
																	.getCoefficientForRinkoDissolvedOxygenUsingRBRTemperature();
															// Exponential smoothing: the new value is coeff *
															// current + (1 - coeff) * previous. For example,
															// with coeff 0.25, current 12 and previous 8, the
															// result is 9.
															temperature = (coeff * temperature)
																	+ ((1 - coeff) * lastTemperature);
														}
													}
												}
											} else {
												temperature = ((AbstractCalibration) calibrations[rinkoTempChannelIndex
														.intValue()]).computeRinkoTempValueFromInt(
																rawChannelValues[rinkoTempChannelIndex.intValue()]
																		.intValue());

											}

											Integer pressChannelIndex = dataset.getEngineeringTypes()
													.indexOf(ChannelMap.getInstance()
															.get(ChannelKeyEnum.PRESSURE.getKey()));
											if (pressChannelIndex == -1) {
												// With no pressure channel, the hydrostatic pressure
												// from the preferences is used.
												pressure = RBRPreferences.getHydrostaticPressure();
											} else {
												pressure = ((AbstractCalibration) calibrations[pressChannelIndex
														.intValue()]).computeValueFromInt(
																rawChannelValues[pressChannelIndex.intValue()]
																		.intValue());
											}
											channelValues[p] = ((RinkoDisolvedOxygenCalibration) calibrations[p])
													.computeValueFromInt(rawChannelValues[p].intValue(), temperature,
															pressure);
										} else if (channel.getType().getKey()
												.equals(ChannelKeyEnum.RINKO_TEMPERATURE.getKey())) {
											channelValues[p] = ((AbstractCalibration) calibrations[p])
													.computeRinkoTempValueFromInt(rawChannelValues[p].intValue());
										} else {
											channelValues[p] = ((AbstractCalibration) calibrations[p])
													.computeValueFromInt(rawChannelValues[p].intValue());
										}
										
										LOG.trace("Compute on the fly: " + rawChannelValues[p] + " -> " + channelValues[p]);
										LOG.trace(channel.getType() + " !!! " + calibrations[p].getClass().getName());

									} else {

										if (channel.getType().getKey().equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {

											Double temperature = null;
											Double pressure = null;

											Integer rinkoTempChannelIndex = dataset.getEngineeringTypes()
													.indexOf(ChannelMap.getInstance()
															.get(ChannelKeyEnum.RINKO_TEMPERATURE.getKey()));
											if (rinkoTempChannelIndex == -1) {

												Integer tempChannelIndex = dataset.getEngineeringTypes()
														.indexOf(ChannelMap.getInstance()
																.get(ChannelKeyEnum.TEMPERATURE.getKey()));
												MeasuredChannel channeltemp = (MeasuredChannel) getDataset()
														.getEngineeringChannel(tempChannelIndex.intValue());

												// Reads the temperature already received for this
												// sample; smoothing below is skipped if that value
												// is null.
												temperature = channelValues[tempChannelIndex.intValue()];

												if (dataset.getSamplePeriod() <= 1000) { // for
																							// high-res
																							// logging
													Double lastTemperature = null;
													int index = (channeltemp.getItemCount() - 1);

													if (index >= 0) { // if at
																		// least
																		// one
																		// data
																		// point
																		// exists

														while ((index > 0) && (lastTemperature == null)) { // find
																											// last
																											// valid
																											// point
																											// (not
																											// null)
															lastTemperature = (channeltemp.getY(index) == null) ? null
																	: (Double) channeltemp.getY(index);
															index--;
														}
														if (lastTemperature == null) { // if
																						// last
																						// sample
																						// is
																						// a
																						// null,
																						// use
																						// current
																						// sample
														} else { // else do the
																	// running
																	// average
															double coeff = RBRPreferences
																	.getCoefficientForRinkoDissolvedOxygenUsingRBRTemperature();
															if (temperature != null) {
																temperature = (coeff * temperature)
																		+ ((1 - coeff) * lastTemperature);
															}
														}
													}
												}
											} else {
												temperature = channelValues[rinkoTempChannelIndex.intValue()];
											}

											Integer pressChannelIndex = dataset.getEngineeringTypes()
													.indexOf(ChannelMap.getInstance()
															.get(ChannelKeyEnum.PRESSURE.getKey()));
											if (pressChannelIndex == -1) {
												pressure = RBRPreferences.getHydrostaticPressure();
											} else {
												pressure = channelValues[pressChannelIndex.intValue()];
											}
											channelValues[p] = ((RinkoDisolvedOxygenCalibration) calibrations[p])
													.computeRinkoValueFromEng(channelValues[p], temperature,
															pressure);
										} else if (channel.getType().getKey()
												.equals(ChannelKeyEnum.RINKO_TEMPERATURE.getKey())) {
											channelValues[p] = ((AbstractCalibration) calibrations[p])
													.computeRinkoTempValueFromEng(channelValues[p]);
										}

										// auto-ranging Turner channels: scale by the fixed gain
										if (channel.getType().isAutoRanging() == true // Turner
												&& channel.getType().getSensorModel().equals("Turner")) {

											int gain = instrument.getAutoRangingFixedGains(p);

											double[] coefficients = calibrations[p].getCoefficients();
											// In engineering-unit mode, the same gain scaling is
											// applied to the offset from the first calibration
											// coefficient, so that coefficient stays fixed. For
											// example, with an offset of 2 and a value of 5 at
											// gain 0, the result is (5 - 2) * 30 + 2 = 92.
											if (gain == 0)
												channelValues[p] = ((channelValues[p] - coefficients[0]) * 30.0)
														+ coefficients[0];
											else if (gain == 2)
												channelValues[p] = ((channelValues[p] - coefficients[0]) * 3.0 / 100.0)
														+ coefficients[0];
										}
									}

									double channelValue = channelValues[p].doubleValue();

									if (timeBreakPoints.contains(Integer.valueOf((currentSample)))) { // check
																										// if
																										// the
																										// current
																										// sample
																										// contains
																										// missing
																										// data
										LOG.error("Channel " + p + ": NULL data at: " + now);
										LOG.error("TIMEBREAK *** " + now + " _____ "
												+ channel.getX(channel.getItemCount() - 1) + " ___ " + samplingPeriod);

										// if missing data is within two
										// samples, draw a line,
										// as if data is continuous
										if ((samplingPeriod < 1000) && (now - channel
												.getX(channel.getItemCount() - 1).longValue() < (2 * samplingPeriod))) {
											channel.add(now - samplingPeriod, channel.getY(channel.getItemCount() - 1), false);

											// otherwise draw a break in the
											// lines
										} else {
											channel.add(now, null, false);
										}

										// Breaks are counted on the first channel only, because
										// every channel gets the same breaks; the count is used
										// when the derived channels are updated.
										if (channel.equals(firstChannel)) {
											numOfTimeBreaks++;
										}
									}

									channel.add(now, channelValue, false);
									LOG.trace(now + " added liveplot value " + channelValues[p]);

								} // end of p loop
							}
							/*
							 * Computes the values of the derived channels
							 * corresponding to the new channel values just
							 * added to the dataset.
							 */
							if (instrument.isMicroSalinometer()) {
								// derive MS310
								MeasuredChannel temperature = (MeasuredChannel) dataset.getMeasuredChannel(1);
								Integer averageSamples = 0;
								ms310AveragingTime = salInstrument.getAveragingTime();
								if (ms310AveragingTime != null) {
									// The averaging time is multiplied by 6 to get a sample count,
									// and the actual averaging size is divided by 6 afterwards,
									// which follows this class's note that the sensor samples six
									// times faster than the readout window. For example, an
									// averaging time of 5 averages 30 samples.
									averageSamples = ms310AveragingTime * 6;
								} else {
									// With no averaging time set, every temperature sample so far
									// is averaged.
									averageSamples = temperature.getItemCount();
								}
								dataset.updateMS310DerivedChannelSamples(channelData.length + numOfTimeBreaks,
										averageSamples);
								// figure out what the final averaging time is
								ms310AveragingTime = dataset.getActualAvgSampleSize() / 6;
							} else {
								// The derived channels must be told how many points each measured
								// channel got in this batch: one per sample plus one per time
								// break.
								dataset.updateDerivedChannelSamples(channelData.length + numOfTimeBreaks);
							}

							// Send to the telnet port
							// Do not send for the MicroSalinometer
							if (!isMS310) {			
								Integer newDataSize = channelData.length + numOfTimeBreaks;
								Integer itemCount = dataset.getMeasuredChannel(0).getItemCount();
								StringBuilder streamText = new StringBuilder();

								int sample;
								// Builds one text line per new sample, oldest first, by counting
								// back from the end of channel 0; each line holds a time, then the
								// measured values, then the derived values, with NULL for gaps.
								for (sample = newDataSize; sample > 0; sample--) {
									if (streamText.length() > 0) {
										streamText.append("\r\n"); //$NON-NLS-1$
									}
									long date = dataset.getMeasuredChannel(0).getX(itemCount - sample)
											.longValue();
									streamText.append(TimeUtils.formatInstant("yyyyMMdd HHmmssSSS", date)).append(
											" "); //$NON-NLS-1$
									for (int i = 0; i < dataset.getMeasuredChannelCount(); i++) {

										if (((RuskinChannel) dataset.getMeasuredChannel(i))
												.getY(itemCount - sample) == null) {
											streamText.append("NULL ");
										} else {
											streamText.append(
													((RuskinChannel) dataset.getMeasuredChannel(i)).getY(itemCount - sample).toString()) //
													.append(" "); //$NON-NLS-1$
										}
									}

									for (int dcIndx = 0; dcIndx < dataset.getDerivedChannelCount(); dcIndx++) {
										if (((RuskinChannel) dataset.getDerivedChannel(dcIndx))
												.getY(itemCount - sample) == null) {
											streamText.append("NULL ");
										} else {
											streamText.append(
											((RuskinChannel) dataset.getDerivedChannel(dcIndx)).getY(itemCount - sample).toString()) //
													.append(" ");
										}
									}

								}
								instrument.sendDataToTelnetPort(streamText.toString());
							}

							// processing TWR wave bursts
							if ((incomingWaveData != null) && (incomingWaveData.length > 0)) {
								((DataComposite) dataView).setWavesEnabled(true);
								for (Object element : incomingWaveData) { // for
																			// each
																			// return
																			// waveburst
									Object[] waveData = (Object[]) element;
									// Element 0 of a wave burst is its timestamp; the rest are
									// samples, so the burst length is one less than the element
									// count.
									int burstLength = ((Object[]) element).length - 1;
									double[][] data = new double[burstLength][2];

									Burst burst = new Burst(
											((Object[]) element).length);/*
											 * create
											 * new
											 * burst
											 */
									burst.setTime(Long.parseLong((String) waveData[0])); // set
									// timestamp
									burst.setChannelType(twrChannel.getType());
									if (valuesAreRaw) {
										for (int i = 0; i < burstLength; i++) {
											data[i][0] = i;

											// Raw wave samples are converted with the depth or
											// pressure calibration found while building the
											// calibrations.
											data[i][1] = ((AbstractCalibration) calibrations[twrCalibrationNdx])
													.computeValueFromInt(((Integer) waveData[i + 1]).intValue());
										}
									} else {
										for (int i = 0; i < burstLength; i++) {
											data[i][0] = i;
											data[i][1] = (Double) waveData[i + 1];
										}
									}
									burst.setData(data);
									Waves.analyzeWaveBurst(burst, getDataset().getWaveBurstSampleLength(),
											getDataset().getWaveBurstSampleRate(), getDataset().getLoggerHeight(),
											getDataset());
									getDataset().getBursts().add(burst);/*
									 * inserts this
									 * wave burst
									 * into the
									 * list of wave
									 * bursts
									 */
									RuskinEvent bstEvent = new RuskinEvent( // create
											// a
											// BST
											// event
											// that
											// corresponds
											// with
											// the
											// wave
											// burst
											burst.getTime(), RuskinTimestamp.BST, -1);
									List<RuskinEvent> bstList = panel.getRuskinDataset()
											.getBstEvents();
									// The BST event is added both to the BST list and to the
									// timestamp list, creating either list if it is missing.
									if (bstList == null) {
										bstList = new ArrayList<RuskinEvent>();
									}

									bstList.add(bstEvent);/* add BST event */

									((RuskinDataset) panel.getRuskinDataset()).setBstEvents(bstList);
									List<RuskinEvent> tstList = panel.getRuskinDataset()
											.getTimestamps();
									if (tstList == null) {
										tstList = new ArrayList<RuskinEvent>();
									}

									tstList.add(bstEvent);

									((RuskinDataset) panel.getRuskinDataset()).setTimestamps(tstList);

									bstEvent.setVisible(panel.isEventsVisibleDefault());
									// The wave widget is enabled on the UI thread only for the
									// first burst received.
									if (!firstWaveIn) {
										firstWaveIn = true;

										/* update wave widget */
										getSite().getShell().getDisplay().syncExec(() -> {
											if (isDisposed || workbench.isClosing())
												return;
											((DataComposite) dataView).setWavesEnabled(true);
											loggerEventsAction.update();
										});

									}
									burstCount++;
									LOG.debug("Added BST stamp " + "& burst @ time " + burst.getTime() + ", count: "
											+ burstCount);
								} // end for pass
							} // end if

						} catch (RBRFatalException ex) {
							if (instrument != null)
								instrument.iwh.notifyClientProblem("Fatal Error", ex.getMessage());
							LOG.error("fatal error - getHWCachedSampleAllChannels()");
							return;
						} catch (RBRInstrumentException ex) {
							LOG.error(ex.getSeverity() + ":" + ex.getMessage());
							if (instrument != null) {
								instrument.iwh.notifyClientProblem(ex.getSeverity(), ex.getMessage());
							}
						}

						// Chart updates run on the UI thread, and are skipped if the view is
						// disposed or the workbench is closing, because the widgets may already be
						// gone.
						getSite().getShell().getDisplay().syncExec(() -> {

							if (isDisposed || workbench.isClosing())
								return;
							((XYSeriesCollection) panel.getChart().getXYPlot().getDataset(0)).getSeries(0)
									.fireSeriesChanged();
							panel.fireDisplayChanged(DisplayChangeEventType.GENERAL);

							/* Scale the axis if not zoomed */
							if (!panel.isZoomed()) {
								panel.adjustDomain();
								panel.adjustRange();
							}
						});
					}
				} else {
					LOG.warn("NULL data received and (isHWCurrentlyStreaming = true)");
				}

				try {
					long elapsedMillis = System.currentTimeMillis() - iterationStartMillis;
					// Sleeps for whatever is left of the fetching period after this cycle's work,
					// never less than zero. For example, with a period of 2 s and 300 ms of work,
					// it sleeps 1700 ms.
					long sleepMillis = Math.max(0,
							(fetchingPeriod * 1000) - elapsedMillis);

					Thread.sleep(sleepMillis);

				} catch (InterruptedException e) {
					// Nothing to do here
				}
			}
			LOG.debug("Exited loop in ReadDataRunnable");
			/*
			 * End of the reading loop: the live plot was stopped, the view was
			 * disposed, the workbench is closing, or reading was abandoned.
			 */

			try {

				/*
				 * If the logger is not streaming, add a null value to every
				 * channel so that the plot shows a gap before any data added
				 * later.
				 */
				if ((instrument != null) && (instrument.isStreamingEnabledHW() == false) && isLiveModeStreaming) {

					Object[] channelData = null;

					try {
						channelData = instrument.getHWCachedSampleAllChannels();
					} catch (RBRFatalException ex) {
						instrument.iwh.notifyClientProblem("Fatal Error", ex.getMessage());
						LOG.error("fatal error - getCachedSampleAllChannels() - 4");
						return;
					} catch (RBRInstrumentException ex) {
						instrument.iwh.notifyClientProblem(ex.getSeverity(), ex.getMessage());
					}

					// Now, the first thing in the "channel data array" is the
					// sample date, so grab it.
					if (channelData != null) {

						// This cast expects a Long timestamp in the cached sample, unlike the
						// String timestamps handled inside the loop.
						Long channelDate = (Long) channelData[0];
						long now = channelDate.longValue();

						for (int n = 0; n < numChannels; n++) {
							((RuskinChannel) getDataset().getEngineeringChannel(n)).add(now, null, false);
						}
					}
				}
			} catch (RBRFatalException ex) {
				instrument.iwh.notifyClientProblem("Fatal Error", ex.getMessage());
				LOG.error("fatal error - getCachedSampleAllChannels() - 5");
				return;
			} catch (RBRInstrumentException ex) {
				LOG.error(ex.getSeverity() + ":" + ex.getMessage());
				instrument.iwh.notifyClientProblem(ex.getSeverity(), ex.getMessage());
				return;
			}
		}
	}

	/**
	 * Looks after the dropdown that selects live mode (streaming or fetching)
	 */
	public class LiveModeDropDown extends Action implements IMenuCreator, IPropertyChangeListener {

		/** The drop down menu. */
		private Menu menu;

		/** The submenu of the drop down menu. */
		private Menu subMenu;

		/** The streaming action. */
		private Action streaming;

		private Action fetching;

		private Action samplingRate;

		private Action oneSecondSampling;

		private Action twoSecondSampling;

		/** A flag to describe what kind of logger is being connected to */
		private boolean isStreamingPossible;

		public LiveModeDropDown() {
			// The blank label reserves toolbar width for the mode text set later.
			super("                   "); // blank text reserves space for
											// the mode label

			setToolTipText(Messages.LivePlotView_LIVE_PLOT_MODE);
			setMenuCreator(this);
		}

		/**
		 * Adds the given action to the given menu.
		 * 
		 * @param parent
		 *            the menu
		 * @param action
		 *            the action
		 */
		private void addAction(Menu parent, Action action) {
			ActionContributionItem item = new ActionContributionItem(action);
			item.fill(parent, -1);
		}

		public boolean checkStreamingPossible() {

			try {
				// If a query throws, the previous value of isStreamingPossible is returned.
				isStreamingPossible = instrument.isStreamingEnabledHW() && instrument.isLoggingEnabled();
			} catch (RBRFatalException e) {
				e.printStackTrace();
			} catch (RBRErrorException e) {
				e.printStackTrace();
			} catch (RBRWarningException e) {
				e.printStackTrace();
			}
			return isStreamingPossible;
		}

		public void dispose() {
			if (menu != null) {
				menu.dispose();
				menu = null;
				subMenu = null;
			}
		}

		@Override
		public Menu getMenu(Control parent) {
			if (menu == null) {

				menu = new Menu(parent);

				streaming = new Action(Messages.LivePlotView_STREAMING, IAction.AS_CHECK_BOX) {
					@Override
					public void run() {
						// Choosing the mode that is already active does nothing.
						if (isLiveModeStreaming == false) {
							toggleMode();
						}
					}
				};

				fetching = new Action(Messages.LivePlotView_51, IAction.AS_CHECK_BOX) {
					@Override
					public void run() {
						if (isLiveModeStreaming == true) {
							toggleMode();
						}
					}
				};

				samplingRate = new Action(Messages.LivePlotView_58, IAction.AS_DROP_DOWN_MENU) {
					@Override
					public void run() {
					}
				};

				// This dropdown also serves as the sampling-rate submenu creator, through
				// getMenu(Menu); that action is never added to the menu here.
				samplingRate.setMenuCreator(this);

				addAction(menu, streaming);
				addAction(menu, fetching);

			}

			// Streaming can be chosen only when possible; fetching is shown as checked whenever
			// streaming is not both possible and active.
			streaming.setEnabled(isStreamingPossible);

			/*
			 * Check the mode being used - either fetching or streaming.
			 */
			if (isStreamingPossible && isLiveModeStreaming) {
				streaming.setChecked(true);
				fetching.setChecked(false);
			} else {
				fetching.setChecked(true);
				streaming.setChecked(false);
			}

			return menu;
		}

		public Menu getMenu(Menu parent) {

			if (subMenu == null) {
				subMenu = new Menu(parent);
				oneSecondSampling = new Action("1 Hz", IAction.AS_RADIO_BUTTON) { //$NON-NLS-1$
					@Override
					public void run() {
						// These radio items set the fetch interval in seconds, despite their Hz
						// labels.
						fetchingPeriod = 1;
					}
				};

				twoSecondSampling = new Action("2 Hz", IAction.AS_RADIO_BUTTON) { //$NON-NLS-1$
					@Override
					public void run() {
						fetchingPeriod = 2;
					}
				};

				addAction(subMenu, oneSecondSampling);
				addAction(subMenu, twoSecondSampling);
			}

			oneSecondSampling.setChecked(fetchingPeriod == 1);
			twoSecondSampling.setChecked(fetchingPeriod == 2);

			return subMenu;
		}

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			if ((InstrumentOperation.START_STOP_CHANGE.toString()).equals(event.getProperty())) {
				LOG.info("Received logger start/stop change, " + event.getProperty()
						+ " possibly enabling/disabling streaming live plot mode");
				checkStreamingPossible();
				if(!instrument.isMicroSalinometer()) {
					// Once streaming is lost while in streaming mode, a running plot is suspended
					// first, then the mode switches to fetching.
					if (!isStreamingPossible && isLiveModeStreaming) {

						if (runthreads) {
							liveItemAction.run();
							toggleMode();
						} else {
							toggleMode();
						}
					}
				} else {
					// the MicroSalinometer is always kept in streaming mode
					runthreads = true;
					isLiveModeStreaming = true;
				}
			}
		}

		public void setDisplayedState(final boolean isLiveModeStreaming) {

			// The label is updated asynchronously on the UI thread, so this may be called from the
			// reading thread.
			LivePlotView.this.getSite().getShell().getDisplay().asyncExec(() -> {

				if (isLiveModeStreaming) {
					setText(Messages.LivePlotView_STREAMING);
				} else {
					setText(Messages.LivePlotView_51);
				}
			});
		}

		private void toggleMode() {
			isLiveModeStreaming = !isLiveModeStreaming;
			setDisplayedState(isLiveModeStreaming);
			// hasToggled makes the next start clear the chart first.
			hasToggled = true;
		}
	}
}
