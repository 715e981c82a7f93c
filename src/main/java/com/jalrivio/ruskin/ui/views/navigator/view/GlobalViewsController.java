package com.jalrivio.ruskin.ui.views.navigator.view;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.dataset.DatasetAddedEvent;
import com.jalrivio.ruskin.common.events.dataset.DatasetRemovedEvent;
import com.jalrivio.ruskin.common.events.editor.NavigatorChangedEvent;
import com.jalrivio.ruskin.common.events.editor.SpotlightChangedEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentInitializedEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentRemovedEvent;
import com.jalrivio.ruskin.common.events.tcal.TCalInstrumentAddedEvent;
import com.jalrivio.ruskin.common.events.tcal.TCalInstrumentRemovedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.DatasetRegistry;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.tcal.L2TCalRuskinDataset;
import com.jalrivio.ruskin.data.tcal.ITCalDataset;
import com.jalrivio.ruskin.data.winch.WinchClientModel;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;
import com.jalrivio.ruskin.ui.calibration.ITCalInstrument;
import com.jalrivio.ruskin.ui.charting.deprecated.logger2.views.L2AbstractPlotView;
import com.jalrivio.ruskin.ui.charting.deprecated.views.AbstractPlotView;
import com.jalrivio.ruskin.ui.charting.deprecated.views.StaticPlotView;
import com.jalrivio.ruskin.ui.charting.ui.ChartPart;
import com.jalrivio.ruskin.ui.charting.ui.widget.ChartableInstrument;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.views.liveplot.LivePlotView;
import com.jalrivio.ruskin.ui.views.logger2.L2PlotDataset;
import com.jalrivio.ruskin.ui.views.logger2.L2TCalPlotDataset;
import com.jalrivio.ruskin.ui.views.navigator.controller.PlotDataset;
import com.jalrivio.ruskin.ui.views.tcal.TCalPlotDataset;

import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Holds the new controller and listener for handling dataset and instrument additions and removals. Functions should contain basic code only for
 * on-loading data to the various different graph views and for voiding views instrument or dataset is removed.
 * 
 * 
 */
public class GlobalViewsController implements IPartListener {
	/* LOGGER */
	private static final Logger LOG = Logger.getLogger(GlobalViewsController.class);

	/* SINGLETON */
	private static GlobalViewsController instance;

	/**
	 * @return the Singleton instance of this class
	 */
	public static final GlobalViewsController getInstance() {
		// Lazy creation without synchronisation, so the first call must come from the UI thread
		// while a workbench window with an active page exists. Only that page gets the part
		// listener; pages opened later are not tracked.
		if (instance == null) {
			instance = new GlobalViewsController();
			// A later call returns the stored instance and skips this line, so the listener is
			// added to a page at most once.
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().addPartListener(instance);
		}

		return instance;
	}

	/**
	 * Handle the event where the dataset is added to the UI
	 * 
	 * @param dataset
	 *            the dataset added
	 */
	private static final Runnable handleL1DatasetAdditionRunnable(final IDataset dataset, final boolean focus) {
		// TCal datasets use the TCalPlotDataset model, all others use the PlotDataset model
		if (dataset instanceof ITCalDataset) {
			// The cast is taken outside the lambda so the sample size is read from the dataset
			// when the runnable runs, inside the busy indicator.
			final ITCalDataset tcalDataset = (ITCalDataset) dataset;
			return () -> {
				final IWorkbench workbench = PlatformUI.getWorkbench();
				// showWhile runs the plot model as a Runnable on this display, with a busy cursor,
				// and returns when it finishes.
				BusyIndicator.showWhile(workbench.getDisplay(),
						new TCalPlotDataset(workbench.getActiveWorkbenchWindow(), dataset, focus,
								tcalDataset.getStdSampleSize()));
			};
		}
		return () -> {
			final IWorkbench workbench = PlatformUI.getWorkbench();
			BusyIndicator.showWhile(workbench.getDisplay(),
					new PlotDataset(workbench.getActiveWorkbenchWindow(), dataset, focus));
		};
	}

	/**
	 * This is the L2 counterpart of handleL1DatasetAdditionRunnable, with the same TCal split but
	 * the L2 plot models. Nothing runs until the returned runnable is executed.
	 */
	private static final Runnable handleL2DatasetAddition(final IDataset dataset, final boolean focus) {
		if (dataset instanceof ITCalDataset) {
			final ITCalDataset tcalDataset = (ITCalDataset) dataset;
			return () -> {
				final IWorkbench workbench = PlatformUI.getWorkbench();
				BusyIndicator.showWhile(workbench.getDisplay(), new L2TCalPlotDataset(
						workbench.getActiveWorkbenchWindow(), dataset, focus, tcalDataset.getStdSampleSize()));
			};
		}
		return () -> {
			final IWorkbench workbench = PlatformUI.getWorkbench();
			BusyIndicator.showWhile(workbench.getDisplay(),
					new L2PlotDataset(workbench.getActiveWorkbenchWindow(), dataset, focus));

		};
	}

	/* INTERNAL MEMBER */

	/** the event manager this instance is registered with */
	private final EventManager eventManager;

	/**
	 * Creates a new <code>GlobalViewsController</code> instance
	 */
	private GlobalViewsController() {
		// Passing this registers the instance, so the methods marked @Subscribe start receiving
		// events as soon as the constructor returns.
		this.eventManager = new EventManager(this);
	}

	/**
	 * Creates a live plot view for the given L1 logger instrument, and attaches the correct perspective to the application
	 * 
	 * @param instrument
	 *            the new Logger1 instrument
	 * @param page
	 *            the page the live plot view is shown on
	 */
	protected void createL1LivePlot(final ClientLoggerModel instrument, final IWorkbenchPage page) {
		try {
			String instrumentName = instrument.getInstrumentNameSerialNumberIdentifier();

			if (instrument.isSimulated()) {
				// The "sim" prefix goes only into the view name. The instrument name set below
				// keeps the unprefixed identifier.
				instrumentName = "sim" + instrumentName;
			}

			final IPerspectiveRegistry perspectiveRegistry = PlatformUI.getWorkbench().getPerspectiveRegistry();
			final IPerspectiveDescriptor[] perspectiveDescriptors = perspectiveRegistry.getPerspectives();

			for (final IPerspectiveDescriptor perspectiveDescriptor : perspectiveDescriptors) {
				// The first perspective whose ID contains ".Instrument" is applied before the view
				// is opened, and the loop stops there. If none matches, no live plot is created.
				if (perspectiveDescriptor.getId().contains(".Instrument")) {
					page.setPerspective(perspectiveDescriptor);
					Boolean hasGenericCard = false;
					final MeasuredChannel[] measuredChannels = instrument.getInstrumentChannels();
					for (final MeasuredChannel measuredChannel : measuredChannels) {
						// An instrument with any generic channel gets no live plot view. The
						// perspective switch above still happens.
						if (measuredChannel.getType().getKey().equals(ChannelKeyEnum.GENERIC.getKey())) {
							hasGenericCard = true;
							break;
						}
					}
					if (!hasGenericCard) {
						LivePlotView livePlotView;
						// The serial ID is the secondary view ID, so showing the same instrument
						// again brings back its existing live plot instead of opening a second
						// one.
						livePlotView = (LivePlotView) page.showView("LivePlotView", instrument.getSerialID(),
								IWorkbenchPage.VIEW_ACTIVATE);

						livePlotView.setName(instrumentName);
						livePlotView.setInstrumentName(instrument.getInstrumentNameSerialNumberIdentifier());
						// The live plot view is handed back to the instrument, so the instrument
						// holds a reference to the view from here on.
						instrument.setINStatContainer(livePlotView);
					}
					// Stops after the first ".Instrument" perspective, whether or not a view was
					// created.
					break;
				}
			}
		} catch (final PartInitException e1) {
			// Both failures are only logged. The perspective may already have been switched when
			// they occur.
			LOG.warn(e1.getMessage());
		} catch (final RBRInstrumentException e3) {
			LOG.error(e3.getMessage());
		}
	}

	/**
	 * Creates a live data chart, if one is not active, for the instrument being created, gives it a dataset and adds it to the UI
	 * 
	 */
	protected void createL2LivePlot(final ClientL2Model instrument, final IWorkbenchPage page) {
		// A virgin instrument gets no chart, and createLiveDataset is never called for it.
		if (instrument.isVirgin()){
			//instrument has been arrived at but not used
			return;
		}
		try {
			final ChartPart part = (ChartPart) page.showView("com.jalrivio.ruskin.rcp.ui.views.chart", instrument.getSerialID(),
					IWorkbenchPage.VIEW_ACTIVATE);
			// The dataset is created after the view is shown. If this throws, the chart stays open
			// without a dataset and the error is only logged below.
			final RSKDataset liveDataset = instrument.createLiveDataset();
			// Each serial ID gets its own secondary view ID, so showView reuses one chart per
			// instrument instead of opening duplicates.
			part.setDataset(null, new ChartableInstrument(liveDataset, instrument));
		} catch (PartInitException | RBRFatalException | RBRErrorException e) {
			LOG.error(e.getMessage());
		}
	}

	/**
	 * Searches only the active page of the active window. Returns the first view whose model
	 * equals the given one, or null when none does or there is no page.
	 */
	private IViewPart findViewPartContainingModel(final Object model) {
		final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		if (page != null) {
			for (final IViewReference ref : page.getViewReferences()) {
				// getView(false) does not restore views that have not been created yet; such views
				// yield null and never match.
				final IViewPart viewPart = ref.getView(false);
				final Object data = getViewInternalData(viewPart);
				// Objects.equals lets a null selection match a view whose internal data is null,
				// which includes views of any unlisted type. The first view reference in page
				// order wins.
				if (Objects.equals(model, data)) {
					return viewPart;
				}
			}

			return null;
		}
		return null;
	}

	/**
	 * @return the model object (context object, instrument or dataset) shown by the given view, or null
	 */
	private Object getViewInternalData(final IViewPart part) {
		// A ChartPart reports its context object here, while the removal handlers match charts by
		// export dataset or by instrument instead.
		if (part instanceof ChartPart) {
			return ((ChartPart) part).getContextObject();
		}

		if (part instanceof LivePlotView) {
			return ((LivePlotView) part).getInstrument();
		}

		if (part instanceof StaticPlotView) {
			return ((StaticPlotView) part).getDataset();
		}

		return null;
	}

	/**
	 * Handle the event where the dataset is added to the UI
	 * 
	 * @param event
	 *            datasetAdded event that is sent when a new dataset was added
	 */
	@Subscribe
	public void handleDatasetAdded(final DatasetAddedEvent event) {
		// Additions that arrive as events always ask for focus.
		handleDatasetAddition(event.getDataset(), true);
	}

	/**
	 * Handle the event where the dataset is added to the UI
	 * 
	 * @param dataset
	 *            the dataset added
	 * @param focus
	 *            the boolean that determines whether a new view is to be created
	 */
	public void handleDatasetAddition(final IDataset dataset, final boolean focus) {

		Runnable runnable;
		// Logger2 datasets, RSKDataset and L2TCalRuskinDataset, go to the L2 plot models and every
		// other dataset goes to the L1 ones. Within each branch, the TCal check then chooses the
		// TCal variant.
		if (dataset instanceof RSKDataset || dataset instanceof L2TCalRuskinDataset) {
			runnable = handleL2DatasetAddition(dataset, focus);
		} else {
			runnable = handleL1DatasetAdditionRunnable(dataset, focus);
		}

		// asyncExec means the caller returns before the view exists. The runnable looks up the
		// active window only when it runs on the UI thread.
		PlatformUI.getWorkbench().getDisplay().asyncExec(runnable);
	}

	/**
	 * Handle the event where the dataset is removed from the UI
	 * 
	 * @param dataset
	 *            the dataset to be removed
	 * @param closePart
	 *            indicates whether the corresponding plot view must be closed
	 */
	public void handleDatasetRemoval(final IDataset dataset, final boolean closePart) {

		// syncExec blocks the caller until the views are updated on the UI thread, which is why
		// the close below can rely on them being gone. Calling this from the UI thread runs the
		// block directly.
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			if (closePart) {
				final IWorkbenchWindow activeWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

				if (activeWindow == null) {
					return;
				}

				final IWorkbenchPage page = activeWindow.getActivePage();

				if (page != null) {

					// Counts every view reference on the page, not only plot views. The
					// perspective is reset only when the page held no other view at all, for
					// example one matching view giving 1 then 0.
					int viewCount = 0;
					IViewPart view = null;

					IViewPart matchingView = null;
					for (final IViewReference ref : page.getViewReferences()) {
						// Views not yet restored give null here. They match nothing but are still
						// counted, so the perspective is not reset while they exist.
						view = ref.getView(false);

						++viewCount;

						if (view instanceof AbstractPlotView) {
							// Matching is by reference identity, not equals. If several views show
							// the same dataset, only the last one found is hidden.
							if (dataset == ((AbstractPlotView) view).getDataset()) {
								matchingView = view;
							}
						} else if (view instanceof L2AbstractPlotView) {
							if (dataset == ((L2AbstractPlotView) view).getDataset()) {
								matchingView = view;
							}
						} else if (view instanceof ChartPart) {
							// Charts match on their export dataset, which need not be the context
							// object that getViewInternalData returns.
							if (dataset == ((ChartPart) view).getExportDataset()) {
								matchingView = view;
							}
						}
					}

					/*
					 * We have found the right view. We now have to close the view itself. This function is usually called from outside the UI
					 * thread, but the window-page mechanism needs to be called from inside
					 */
					if (matchingView != null) {
						page.hideView(matchingView);
						// Keeps the count to the views left on the page after the hide.
						--viewCount;
					}

					if (viewCount == 0) {
						page.resetPerspective();
					}
				}

			}
		});

		// Runs only after the syncExec above has returned, so the plot view is hidden before the
		// dataset it shows is closed. The dataset is closed even when closePart is false, when
		// there is no active window, or when no view matched.
		dataset.close();
	}

	/**
	 * Handle the event where a dataset has been removed
	 * 
	 * @param event
	 */
	@Subscribe
	public void handleDatasetRemoved(final DatasetRemovedEvent event) {
		// Removal events always close the matching plot view as well.
		handleDatasetRemoval(event.getDataset(), true);
	}

	/**
	 * Handle the event where the instrument is added to the user interface.
	 * 
	 * @param instrument
	 *            the instrument that is added
	 */
	private void handleInstrumentAddition(final IInstrument instrument) {
		try {
			// Unsupported instruments are skipped without a log entry.
			if (instrument.isSupported()) {
				// isSupported is checked on the calling thread, and its exception is what the
				// catch below handles. View creation is deferred to the UI thread.
				Display.getDefault().asyncExec(() -> {
					final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

					if (window == null) {
						return;
					}

					final IWorkbenchPage page = window.getActivePage();

					if (page == null) {
						return;
					}

					/* If it is an L1 logger */
					if (instrument instanceof ClientLoggerModel) {
						// Instruments that are neither ClientLoggerModel nor ClientL2Model get no
						// view.
						createL1LivePlot((ClientLoggerModel) instrument, page);
					} else if (instrument instanceof ClientL2Model) {
						createL2LivePlot((ClientL2Model) instrument, page);
					}
				});
			}
		} catch (final RBRInstrumentException e) {
			LOG.error(e.getMessage());
		}
	}

	/**
	 * Handle the event where the instrument is added to the user interface, once its initialisation is finished.
	 * 
	 * @param event
	 *            the event that was sent because an instrument was initialised
	 */
	@Subscribe
	public void handleInstrumentInitialisationFinishedEvent(final InstrumentInitializedEvent event) {
		handleInstrumentAddition(event.getInstrument());
	}

	/**
	 * Handle the event where the instrument is removed from the user interface.
	 * 
	 * @param _instrument
	 *            the instrument that is to be removed
	 */
	public void handleInstrumentRemoval(final IInstrument _instrument) {

		// The work is posted rather than run synchronously, so views may still show the instrument
		// after this returns. The lookup uses whatever window is active when the runnable runs.
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

			if (window == null) {
				return;
			}

			final IWorkbenchPage page = window.getActivePage();

			if (page == null) {
				return;
			}

			for (final IViewReference ref : page.getViewReferences()) {
				final IViewPart viewPart = ref.getView(false);

				if (viewPart instanceof LivePlotView) {

					final LivePlotView lpView = (LivePlotView) viewPart;

					// Matched by reference identity, as in dataset removal.
					if (_instrument == lpView.getInstrument()) {
						/* Hides the MicroSalinometer tab */
						if (_instrument.isMicroSalinometer()) {
							final IPerspectiveRegistry perspectiveRegistry = PlatformUI.getWorkbench().getPerspectiveRegistry();
							final IPerspectiveDescriptor[] perspectiveDescriptors = perspectiveRegistry.getPerspectives();
							final IPerspectiveDescriptor currentPerspective = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
									.getActivePage().getPerspective();
							// The Lab perspective is found by a substring of its ID. The view is
							// hidden in both perspectives because a view can be shown separately
							// in each one.
							if (currentPerspective.getId().contains("Lab")) {
								page.hideView(viewPart);
								// Already in the Lab perspective: hide the view there, then switch to the Instrument perspective
								for (final IPerspectiveDescriptor perspectiveDescriptor : perspectiveDescriptors) {
									if (perspectiveDescriptor.getId().contains(".Instrument")) {
										page.setPerspective(perspectiveDescriptor);
										break;
									}
								}
							} else {
								// Not in the Lab perspective: switch to it to hide the view there
								for (final IPerspectiveDescriptor perspectiveDescriptor : perspectiveDescriptors) {
									if (perspectiveDescriptor.getId().contains("Lab")) {
										page.setPerspective(perspectiveDescriptor);
										page.hideView(viewPart);
										// Then returns to users last perspective.
										page.setPerspective(currentPerspective);
										break;
									}
								}
							}

						}
						// Hides the view in the perspective now current. Returning here handles
						// only the first view bound to this instrument.
						page.hideView(viewPart);
						return;
					}

				} else if (viewPart instanceof ChartPart) {
					// Charts are matched through getInstrument, not the context object that
					// partActivated reports.
					if (_instrument == ((ChartPart) viewPart).getInstrument()) {
						page.hideView(viewPart);
						return;
					}
				}
			}
		});

	}

	/**
	 * Handle the event where an instrument has been removed
	 * 
	 * @param event
	 */
	@Subscribe
	public void handleInstrumentRemoved(final InstrumentRemovedEvent event) {
		handleInstrumentRemoval(event.getInstrument());
	}

	/**
	 * Brings the view showing the selected navigator element to the top, if there is one
	 */
	@Subscribe
	public void handleNavigatorChanged(final NavigatorChangedEvent event) {
		final Runnable r = () -> {
			final Object selection = event.getElement();

			final IViewPart viewPart = findViewPartContainingModel(selection);

			if (viewPart != null) {
				// This is the same page findViewPartContainingModel searched, since both are read
				// in the same step on the UI thread.
				final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

				page.bringToTop(viewPart);
			}
		};

		// Display.getCurrent() is null off the UI thread, so the work is posted to the UI thread.
		// On the UI thread it runs at once, so the view is on top before this returns.
		if (Display.getCurrent() == null) {
			Display.getDefault().asyncExec(r);
		} else {
			r.run();
		}
	}

	/**
	 * Handle the event where a new instrument is initialised for display
	 * 
	 * @param event
	 */
	@Subscribe
	public void handleTCalInstrumentAdded(final TCalInstrumentAddedEvent event) {
		handleTCalInstrumentAddition(event.getInstrument());
	}

	/**
	 * Handle the event where the instrument is added to the user interface
	 * 
	 * @param instrument
	 *            the new instrument that is to be added
	 */
	public void handleTCalInstrumentAddition(final ITCalInstrument instrument) {
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

			if (page == null) {
				return;
			}

		});
	}

	/**
	 * Handle the event where the instrument is removed from the user interface
	 * 
	 * @param _instrument
	 *            the instrument that is to be removed
	 */
	public void handleTCalInstrumentRemoval(final ITCalInstrument _instrument) {
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

			if (window == null) {
				return;
			}

			final IWorkbenchPage page = window.getActivePage();

			if (page == null) {
				return;
			}

		});
	}

	/**
	 * Handle the event where a TCal instrument has been removed
	 * 
	 * @param event
	 */
	@Subscribe
	public void handleTCalInstrumentRemoved(final TCalInstrumentRemovedEvent event) {
		handleTCalInstrumentRemoval(event.getInstrument());
	}

	@Override
	public void partActivated(final IWorkbenchPart part) {
		// Editors are ignored; only view parts announce a spotlight change.
		if (part instanceof IViewPart) {
			final Object model = getViewInternalData((IViewPart) part);

			if (model != null) {
				// Sent through a new EventManager, not this instance's own manager. Views with no
				// model, such as unknown view types, send no event.
				new EventManager().send(new SpotlightChangedEvent(part, model));
			}
		}
	}

	@Override
	public void partBroughtToTop(final IWorkbenchPart part) {
		/* we do nothing here */
	}

	@Override
	public void partClosed(final IWorkbenchPart part) {
		if (part instanceof IViewPart) {
			// Closing a view tied to an instrument drops that instrument's transport and registry
			// entry. Closing a view tied to a dataset removes the dataset.
			final Object model = getViewInternalData((IViewPart) part);

			if (model instanceof IInstrument) {
				final IInstrument instrument = (IInstrument) model;
				// The service name is the key for both the transport lookup and its removal.
				final String name = instrument.getServiceName();

				final ITransport transport = RuskinApplicationManager.getManager().getTransportByInstrumentName(name);

				// Winch instruments are removed even when no transport is registered under their
				// service name. Any failure is logged at info level and does not stop the close.
				if (transport != null || (instrument instanceof WinchClientModel)) {
					try {
						/* Remove instrument */
						RuskinApplicationManager.getManager().removeTransportByName(name);

						/* Unregister instrument from the registry */
						LocalInstrumentManager.getSingleton().getRegistry().removeInstrument(instrument);
					} catch (final Exception e) {
						LOG.info(e.getMessage());
					}
				}
			} else if (model instanceof IDataset) {
				// Closing a static plot view removes its dataset from the registry.
				DatasetRegistry.remove((IDataset) model);
			}
		}
	}

	@Override
	public void partDeactivated(final IWorkbenchPart part) {
		/* we do nothing here */
	}

	@Override
	public void partOpened(final IWorkbenchPart part) {
		/* we do nothing here */
	}
}
