/*
 * Builds the tabbed property editor for whatever the workbench selection opened: an instrument
 * client model, a winch, a dataset, or one of a few fixed tree-node strings. getModel unwraps the
 * editor input, and addPages dispatches on the model's type to one populate method, which adds
 * form pages in a fixed order depending on support, initialising, virgin, factory and simulated
 * state. Pages for an instrument that is still initialising register this editor as a property
 * listener; propertyChange then calls createContent, which removes every page and repeats
 * addPages. Subscribed editor-update events are forwarded to the calibration and analysis pages
 * found by id. partClosed tears down the subscriptions, the listeners and the registry entries.
 */
package com.jalrivio.ruskin.ui.editors;

import com.jalrivio.ruskin.calibration.radiometer.IrradianceCalibrationPage;
import com.jalrivio.ruskin.calibration.validation.CalibrationValidationType;
import com.jalrivio.ruskin.calibration.validation.pa10.Pa10CorrectionMethod;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.calibration.CalibrationErrorNotificationEvent;
import com.jalrivio.ruskin.common.events.calibration.CalibrationValidationRequestedEvent;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.actions.LoadFileAction;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.DatasetRegistry;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.glissando.GlissandoV2;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.tcal.ITCalDataset;
import com.jalrivio.ruskin.data.winch.DotOceanWinch;
import com.jalrivio.ruskin.data.winch.Winch;
import com.jalrivio.ruskin.data.winch.WinchClientModel;
import com.jalrivio.ruskin.feature.Features;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.DataSetEditorInput;
import com.jalrivio.ruskin.ui.EditorManager;
import com.jalrivio.ruskin.ui.IReloadableEditor;
import com.jalrivio.ruskin.ui.InstrumentEditorInput;
import com.jalrivio.ruskin.ui.ObjectEditorInput;
import com.jalrivio.ruskin.ui.WinchEditorInput;
import com.jalrivio.ruskin.ui.calibration.ClientTCalModel;
import com.jalrivio.ruskin.ui.calibration.TCalCalibrationModel;
import com.jalrivio.ruskin.ui.core.factory.ClientFactoryModel;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.core.logger.UILoggerModel;
import com.jalrivio.ruskin.ui.core.mlm.ClientMLMModel;
import com.jalrivio.ruskin.ui.core.mlm.MLMManager;
import com.jalrivio.ruskin.ui.core.pa10.PA10ClientModel;
import com.jalrivio.ruskin.ui.core.wifi.ClientWIFIModel;
import com.jalrivio.ruskin.ui.editors.factory.pages.FactoryCalibrationApprovalPage;
import com.jalrivio.ruskin.ui.editors.factory.pages.FactoryFeProgrammerPage;
import com.jalrivio.ruskin.ui.editors.factory.pages.FactoryInstrument2RecordPage;
import com.jalrivio.ruskin.ui.editors.factory.pages.FactoryOdoProgrammerPage;
import com.jalrivio.ruskin.ui.editors.factory.pages.FactoryUploadCalibrationCertificatePage;
import com.jalrivio.ruskin.ui.editors.factory.pages.InstrumentFactoryPage;
import com.jalrivio.ruskin.ui.editors.gen4.Gen4RSKDatasetOverviewPage;
import com.jalrivio.ruskin.ui.editors.logger3.CalibrationPage;
import com.jalrivio.ruskin.ui.editors.pages.DatasetOverviewPropertyPage;
import com.jalrivio.ruskin.ui.editors.pages.DatasetParametersPropertyPage;
import com.jalrivio.ruskin.ui.editors.pages.DownloadPage;
import com.jalrivio.ruskin.ui.editors.pages.EmptyPage;
import com.jalrivio.ruskin.ui.editors.pages.InstrumentCalibrationPage;
import com.jalrivio.ruskin.ui.editors.pages.InstrumentGenericSerialCardPage;
import com.jalrivio.ruskin.ui.editors.pages.InstrumentInformationPage;
import com.jalrivio.ruskin.ui.editors.pages.InstrumentInitialisationPage;
import com.jalrivio.ruskin.ui.editors.pages.InstrumentSetupPage;
import com.jalrivio.ruskin.ui.editors.pages.LocalServerPropertyPage;
import com.jalrivio.ruskin.ui.editors.pages.UnsupportedInstrumentPropertyPage;
import com.jalrivio.ruskin.ui.editors.pages.ccal.CcalAnalysisPage;
import com.jalrivio.ruskin.ui.editors.pages.ccal.CcalLinearityTestPage;
import com.jalrivio.ruskin.ui.editors.pages.gaincal.GainCalibrationAnalysisPage;
import com.jalrivio.ruskin.ui.editors.pages.logger2.RSKChannelsPage;
import com.jalrivio.ruskin.ui.editors.pages.logger2.RSKDataAnalysisPage;
import com.jalrivio.ruskin.ui.editors.pages.logger2.RSKDatasetOverviewPage;
import com.jalrivio.ruskin.ui.editors.pages.logger2.RSKFileOverviewPage;
import com.jalrivio.ruskin.ui.editors.pages.logger2.RSKRequiresDataProcessingPage;
import com.jalrivio.ruskin.ui.editors.pages.microsalinometer.MS310CalibrationPage;
import com.jalrivio.ruskin.ui.editors.pages.microsalinometer.MS310InformationPage;
import com.jalrivio.ruskin.ui.editors.pages.microsalinometer.MicroSalinometerStandardisationPage;
import com.jalrivio.ruskin.ui.editors.pages.microsalinometer.MicrosalinometerConfigurationPage;
import com.jalrivio.ruskin.ui.editors.pages.mlm.MLMHemPage;
import com.jalrivio.ruskin.ui.editors.pages.mlm.MLMPollPage;
import com.jalrivio.ruskin.ui.editors.pages.mlm.MLMTestPage;
import com.jalrivio.ruskin.ui.editors.pages.mlm.SSMPage;
import com.jalrivio.ruskin.ui.editors.pages.pcal.BarometerSourceDataPage;
import com.jalrivio.ruskin.ui.editors.pages.pcal.Pa10CalibrationAnalysisPage;
import com.jalrivio.ruskin.ui.editors.pages.pcal.Pa10CalibrationTablePage;
import com.jalrivio.ruskin.ui.editors.pages.pcal.Paa10CalibrationAnalysisPage;
import com.jalrivio.ruskin.ui.editors.pages.tcal.CalibrationDatasetOverviewPropertyPage;
import com.jalrivio.ruskin.ui.editors.pages.tcal.HartSavePage;
import com.jalrivio.ruskin.ui.editors.pages.tcal.TCalCalibrationPage;
import com.jalrivio.ruskin.ui.editors.pages.tcal.TCalConfigurationPage;
import com.jalrivio.ruskin.ui.editors.pages.tcal.TCalDownloadPage;
import com.jalrivio.ruskin.ui.editors.pages.tcal.TCalNodeCalibrationComparisonPage;
import com.jalrivio.ruskin.ui.editors.pages.tcal.TCalNodeDatabaseBatchCalibrationPage;
import com.jalrivio.ruskin.ui.editors.pages.tcal.TCalNodeDatabaseSearchPage;
import com.jalrivio.ruskin.ui.editors.pages.wifi.WIFIConfigurationPage;
import com.jalrivio.ruskin.ui.factory.FactoryDownloadPage;
import com.jalrivio.ruskin.ui.gen4.DeploymentPage;
import com.jalrivio.ruskin.ui.gen4.Gen4CalibrationPage;
import com.jalrivio.ruskin.ui.gen4.Gen4ConfigurationPage;
import com.jalrivio.ruskin.ui.gen4.Gen4InformationPage;
import com.jalrivio.ruskin.ui.gen4.asn.AsnCalibrationPage;
import com.jalrivio.ruskin.ui.gen4.asn.AsnConfigurationPage;
import com.jalrivio.ruskin.ui.gen4.asn.AsnProductConfigurationPage;
import com.jalrivio.ruskin.ui.gen4.dataset.manager.DatasetManagerPage;
import com.jalrivio.ruskin.ui.gen4.oph.OpHConfigurationPage;
import com.jalrivio.ruskin.ui.gen4.pa10.PA10ConfigurationPage;
import com.jalrivio.ruskin.ui.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.logger2.UnsupportedInstrumentClientModel;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryWhileLoggingPage;
import com.jalrivio.ruskin.ui.logger2.pages.L2InitialisationPage;
import com.jalrivio.ruskin.ui.logger2.pages.L2PreConfiguredFactoryPage;
import com.jalrivio.ruskin.ui.logger2.pages.UnconfiguredInstrumentPage;
import com.jalrivio.ruskin.ui.logger2.pages.UnsupportedInstrumentPage;
import com.jalrivio.ruskin.ui.logger2.revg.ClientL2revGModel;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.model.gen4.asn.AsnClientModel;
import com.jalrivio.ruskin.ui.model.gen4.oph.OpHClientModel;
import com.jalrivio.ruskin.ui.model.logger3.ClientL3Model;
import com.jalrivio.ruskin.ui.model.solo3.SL3ClientModel;
import com.jalrivio.ruskin.ui.model.solo3.SL3CodaClientModel;
import com.jalrivio.ruskin.ui.pages.glissando.GlissandoControlPage;
import com.jalrivio.ruskin.ui.pages.logger3.ConfigurationPage;
import com.jalrivio.ruskin.ui.pages.logger3.InformationPage;
import com.jalrivio.ruskin.ui.pages.logger3.ParametersConfigurationTab;
import com.jalrivio.ruskin.ui.pages.logger3.factory.InstrumentPage;
import com.jalrivio.ruskin.ui.pages.logger3.factory.ProductConfigurationPage;
import com.jalrivio.ruskin.ui.pages.logger3.factory.TerminalPage;
import com.jalrivio.ruskin.ui.pages.solo3.factory.SL3InstrumentPage;
import com.jalrivio.ruskin.ui.pages.winch.WinchControlPage;
import com.jalrivio.ruskin.ui.sensors.SensorClientModel;
import com.jalrivio.ruskin.ui.sensors.SensorFactoryPage;
import com.jalrivio.ruskin.ui.solo2.Solo2ClientModel;
import com.jalrivio.ruskin.ui.solo2.Solo2rtClientModel;
import com.jalrivio.ruskin.ui.solo2.pages.Solo2UpdateForMagicSchemePage;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.IFormPage;

/**
*
* This class forms the basis for the Properties Views in Ruskin. It is
* responsible for displaying various property pages based on the type of input
* object that is set by the selection in model tree
*
*/
public class PropertiesEditor extends FormEditor implements IReloadableEditor, IPartListener2, IPropertyChangeListener
{

	/**
	 * Shared log4j logger, used where page creation or event forwarding fails and the editor
	 * carries on.
	 */
	private static final Logger    LOG                                               = Logger
			.getLogger(PropertiesEditor.class);

	/**
	 * Used both as the page id and as the initial title of the RSK analysis page;
	 * notifyAnalysisPage finds the page again with findPage on this id, so the two uses must keep
	 * the same value.
	 */
	private static final String    ANALYSIS_PAGE_ID                                  = "Analysis";                                    //$NON-NLS-1$

	private static final String    CCAL_ANALYSIS_PAGE_ID                             = "Ccal";                                        //$NON-NLS-1$

	private static final String    CCAL_LINARITY_ANALYSIS_PAGE_ID                    = "Ccal - Linearity";                            //$NON-NLS-1$

	/**
	 * Serves as the id and title of the irradiance calibration page and as the lookup key in
	 * notifyRadiometerCalibrationPage, so renaming it without updating both changes which page
	 * receives editor updates.
	 */
	private static final String    IRRADIANCE_CALIBRATION_PAGE_ID                    = "PAR/rad calibration";

	private static final String    CHANNELS_PAGE_ID                                  = "Channels";                                    //$NON-NLS-1$

	private static final String    DATASET_OVERVIEW                                  = Messages.PropertiesEditor_DATASET_OVERVIEW;

	private static final String    DATASET_PARAMETERS                                = Messages.PropertiesEditor_DATASET_PARAMETERS;

	private static final String    INSTRUMENT_CALIBRATION_TAB                        = Messages.PropertiesEditor_INSTRUMENT_CALIBRATION_TAB;

	private static final String    INSTRUMENT_STANDARDISATION_TAB                    = Messages.PropertiesEditor_INSTRUMENT_STANDARDISATION_TAB;

	private static final String    INSTRUMENT_CONFIGURATION_TAB                      = Messages.PropertiesEditor_INSTRUMENT_CONFIGURATION_TAB;

	private static final String    INSTRUMENT_DOWNLOAD_TAB                           = Messages.PropertiesEditor_INSTRUMENT_DOWNLOAD_TAB;

	private static final String    INSTRUMENT_INFORMATION_TAB                        = Messages.PropertiesEditor_INSTRUMENT_INFORMATION_TAB;

	private static final String    INSTRUMENT_PROPERTIES_TAB                         = Messages.PropertiesEditor_INSTRUMENT_PROPERTIES_TAB;

	private static final String    INSTRUMENT_UNSUPPORTED_TAB                        = Messages.PropertiesEditor_UNSUPPORTED_INSTRUMENT_TAB;

	private static final String    INSTRUMENT_SCHEDULE_TAB                           = Messages.PropertiesEditor_INSTRUMENT_SCHEDULE_TAB;

	private static final String    LOCAL_SERVER_PAGE_TAB                             = "";                                           //$NON-NLS-1$

	private static final String    LOCAL_SERVER_TAB                                  = Messages.PropertiesEditor_LOCAL_SERVER_TAB;

	private static final String    ANALYSIS_OVERVIEW                                 = Messages.PropertiesEditor_BURST_OVERVIEW;

	private static final String    CHANNELS_PAGE                                     = Messages.CHANNELS;

	private static final String    FILE_OVERVIEW_PAGE                                = Messages.PropertiesEditor_FILE_OVERVIEW_PAGE;

	private static final String    REALTIME_INFORMATION_DIALOG_TITLE                 = Messages.PropertiesEditor_REALTIME_INFORMATION_DIALOG_TITLE;

	private static final String    REALTIME_INFORMATION_DIALOG_MESSAGE               = Messages.PropertiesEditor_REALTIME_INFORMATION_DIALOG_MESSAGE;

	/******************************************************
	 * 
	 * Page identifier constants
	 * 
	 */
	private static final String    PAGE_ID_CALIBRATION                               = "InstrumentCalibration";                    //$NON-NLS-1$

	/**
	 * Ids given to pages when they are built. Several pages of the same editor can share an id,
	 * and findPage returns only one match, so only the ids used for lookup above need to be
	 * unique.
	 */
	private static final String    PAGE_ID_DOWNLOAD                                  = "InstrumentDown";                           //$NON-NLS-1$

	private static final String    PAGE_ID_CONFIGURATION                             = "Configuration";                                      //$NON-NLS-1$

	private static final String    PAGE_ID_INFORMATION                               = "Information";                                        //$NON-NLS-1$

	private static final String    PAGE_ID_INSTRUMENT                                = "Instrument";                                         //$NON-NLS-1$

	private static final String    PAGE_TEXT_CONNECTION                              = "Connecting";                                         //$NON-NLS-1$

	private static final String    PAGE_ID_FACTORY                                   = "Factory";                                            //$NON-NLS-1$

	private static final String    PAGE_ID_PRODUCT                                   = "Product";                                            //$NON-NLS-1$

	private static final String    PAGE_ID_PARAMETERS                                = "Parameters";                                         //$NON-NLS-1$

	private static final String    EMPTY                                             = "";                                                         //$NON-NLS-1$

	/**
	 * Id shared by every page of the factory and calibration-facility nodes, which are never
	 * looked up by id.
	 */
	private static final String    PAGE_ID_FACTORY_NODE                              = "FactoryNode";

	private static final String    PAGE_ID_DATASET                                   = "DataSet";                                            //$NON-NLS-1$

	private static final String    PAGE_TEXT_CONNECTING                              = "Connecting...";                                      //$NON-NLS-1$

	private static final String    PAGE_ID_DEVELOPER                                 = "Developer";                                          //$NON-NLS-1$

	private static final String    PAGE_ID_DEPLOYMENT                                = "Deployment";

	private static final String    PAGE_ID_DATASET_MANAGER                           = "Datasets";

	/**
	 * *****************************************************
	 * 
	 * Tab images
	 * 
	 */
	private static final Image     BATTERY_IMAGE                                     = Activator.getDefault().getImageRegistry()
			.get("icons/buttons/duracell.png");                                                                                 //$NON-NLS-1$

	/**
	 * Tab icons taken from the plugin's image registry when the class loads; they are static and
	 * shared by every open properties editor.
	 */
	private static final Image     WARNING_IMAGE                                     = Activator.getDefault().getImageRegistry()
			.get("icons/status/warning_16.png");                                                                                     //$NON-NLS-1$

	private static final Image     CLOCK_IMAGE                                       = Activator.getDefault().getImageRegistry()
			.get("icons/download/alarm_clock.png");                                                                                    //$NON-NLS-1$

	/**
	 * Static, so one reference is shared by all editor instances; updateSourceTabContent does
	 * nothing while it is null.
	 */
	private static SimpleTextEditor textEditor;

	/**
	 * True only during partClosed, so that reloadPage ignores new inputs that arrive while the
	 * editor is being torn down.
	 */
	private boolean                isClosing;

	/**
	 * Lets other code refresh the shared text editor without holding an editor instance; the null
	 * check makes it a no-op when none is set.
	 */
	public static void updateSourceTabContent()
	{
		if (PropertiesEditor.textEditor != null)
		{
			PropertiesEditor.textEditor.updateEditor();
		}
	}

	/**
	 * Built with this editor as its owner; partOpened resubscribes the editor, partClosed disposes
	 * it, and the same instance is handed to the InstrumentPage and TerminalPage so those pages
	 * share this editor's event context.
	 */
	private EventManager eventManager = new EventManager(this);

	/**
	 * Called by FormEditor.createPages on first display and by createContent on every rebuild; in
	 * both cases the editor holds no pages yet, so the index returned by each addPage is also the
	 * page's tab position, which the populate methods rely on.
	 */
	@Override
	protected void addPages()
	{
		// Editor inputs that getModel does not recognise give null, and the editor is left with no
		// pages and no active page.
		Object model = getModel();
		if (model == null)
		{
			return;
		}

		// Read once here and passed to the populate methods, so all pages built in one pass see
		// the same factory setting.
		boolean isFactory = RuntimeOptions.isFactory();
		try
		{
			/* Add unsupported instrument tab */
			if (model instanceof UnsupportedInstrumentClientModel)
			{
				// The branches are tested in order and the first instanceof match wins, so a model
				// that implements several of these types gets only the pages of the earliest
				// branch; moving a branch changes which pages such a model shows.
				populateUnsupportedInstrumentPages((UnsupportedInstrumentClientModel) model);
			}
			/* Add OpH instrument pages */
			else if (model instanceof OpHClientModel)
			{
				populateOpHPages((OpHClientModel) model, isFactory);
			}
			/* Add Gen4 pages */
			else if (model instanceof Gen4ClientModel)
			{
				populateGen4Pages((Gen4ClientModel) model, isFactory);
			}
			/* Add ASN pages */
			else if (model instanceof AsnClientModel)
			{
				populateAsnPages((AsnClientModel) model, isFactory);
			}
			/* Add winch pages */
			else if (model instanceof Winch)
			{
				populateWinchPages((Winch) model);
			}
			/* Add winch pages */
			else if (model instanceof WinchClientModel)
			{
				populateWinchPages(((WinchClientModel) model).getWinch());
			}
			/* Add data set pages */
			else if (model instanceof IDataset)
			{
				populateDatasetPages((IDataset) model);
			}
			/* Add tcal pages */
			else if (model instanceof ClientTCalModel)
			{
				populateTcalPages((ClientTCalModel) model);
			}
			/* Add Logger1 tab */
			else if (model instanceof ClientLoggerModel)
			{
				populateL1Pages((ClientLoggerModel) model);
			}
			/* Add factory client model */
			else if (model instanceof ClientFactoryModel)
			{
				populateL1FactoryPages((ClientFactoryModel) model);
			}
			/* Add Logger3 pages */
			else if (model instanceof SL3ClientModel)
			{
				populateSL3Pages((SL3ClientModel) model, isFactory);
			}
			/* Add Solo2rt display pages */
			else if (model instanceof Solo2rtClientModel)
			{
				populateSolo2RTPages((Solo2ClientModel) model);
			}
			/* Add Logger3-Coda pages */
			else if (model instanceof SL3CodaClientModel)
			{
				populateSL3CodaPages((SL3CodaClientModel) model, isFactory);
			}
			/* Add Sensor pages */
			else if (model instanceof SensorClientModel)
			{
				populateSensorPages((SensorClientModel) model, isFactory);
			}
			/* Add Solo2 display pages */
			else if (model instanceof Solo2ClientModel)
			{
				populateSolo2Pages((Solo2ClientModel) model, isFactory);
			}
			/* Add Logger3 display pages */
			else if (model instanceof ClientL3Model)
			{
				populateL3Pages((ClientL3Model) model, isFactory);
			}
			/* Add Logger2rG display pages */
			else if (model instanceof ClientL2revGModel)
			{
				populateL2RevGPages((ClientL2revGModel) model, isFactory);
			}
			/* Add PA10 */
			else if (model instanceof PA10ClientModel)
			{
				// A PA10 sensor gets a single configuration page, and its tab is named from the
				// sensor model name plus the serial, for example the model name, a space and the
				// serial id.
				setPartName(String.format("%s %s", Model.RBRSENSOR.getName(), ((PA10ClientModel) model).getSerialID()));
				final PA10ClientModel pA10Model = (PA10ClientModel) model;
				addPage(new PA10ConfigurationPage(this, pA10Model));
			}
			/* Add Logger2 display pages */
			else if (model instanceof ClientL2Model)
			{
				populateL2Pages((ClientL2Model) model, isFactory);
			}
			/* Local instrument server */
			else if ("Local instruments".equals(model))
			{
				setPartName(LOCAL_SERVER_TAB);
				addPage(new LocalServerPropertyPage(this, LOCAL_SERVER_PAGE_TAB, EMPTY));
			}
			else if (model instanceof ClientMLMModel)
			{
				populateMLMPages((ClientMLMModel) model, isFactory);
			}
			else if (model instanceof ClientWIFIModel)
			{
				setPartName(((ClientWIFIModel) model).getIdentifier());
				final ClientWIFIModel wifiModel = (ClientWIFIModel) model;
				addPage(new WIFIConfigurationPage(this, wifiModel));
			}

			/* Factory node */

			else if ("Factory node".equals(model))
			{
				populateFactoryNodePages();
			}
			/* Calibration facility node */
			else if ("Facility node".equals(model))
			{
				populateCalibrationFacilityNodePages();
			}
			/* Empty default page if we missed the source */
			else
			{
				// Fallback for any other model: an unnamed part with one empty page, so the editor
				// never opens with no page for a non-null model.
				setPartName(EMPTY);
				addPage(new EmptyPage(this, EMPTY, EMPTY));
			}

			/*
			 * Add terminal page - only if enabled in Features
			 */
			if (Features.TERMINAL.isEnabled() && model instanceof ClientL2Model terminalInstrument)
			{
				// Applied after the type chain, so a ClientL2Model gets the terminal tab added
				// after its other pages, whichever branch built them, whenever the feature is
				// enabled.
				addPage(new TerminalPage(this, "Terminal", "Terminal", terminalInstrument, eventManager));
			}

		}
		catch (PartInitException e)
		{
			LOG.error(e.getMessage(), e);
		}

		// open the first tab, or the second one for RSK datasets
		if (getPageCount() > 1)
		{
			// Page failures are only logged, so the pages added before the failure still show and
			// one of them is still activated. For an RSK dataset with several tabs the second tab
			// opens: with a conductivity calibration file that is the Ccal page at index 1,
			// otherwise the analysis page; a dataset that still needs processing has one page and
			// opens index 0.
			setActivePage(model instanceof RSKDataset ? 1 : 0);
		}
		else if (getPageCount() == 1)
		{
			// open the single tab if any
			setActivePage(0);
		}

	}

	/**
	 * This is the central method that triggers when a viewable page content
	 * should be re-rendered.
	 */
	private void createContent()
	{
		// Pages are removed from the last index down, so every removePage call refers to an index
		// that still exists; the rebuild then starts from an empty editor, which keeps the later
		// addPage indexes equal to tab positions.
		while (getPageCount() > 0)
		{
			removePage(getPageCount() - 1);
		}

		addPages();
	}

	/**
	 * The container is the CTabFolder of the form editor; tabs sit on top with the non-simple
	 * rendering style.
	 */
	@Override
	protected void createPages()
	{
		final CTabFolder container = (CTabFolder) getContainer();
		container.setTabPosition(SWT.TOP);
		container.setSimple(false);

		// Registering as a part listener is what makes partOpened and partClosed fire for this
		// editor; partClosed removes the registration again.
		getSite().getWorkbenchWindow().getPartService().addPartListener(this);
		// FormEditor.createPages calls addPages, so the pages are built only after the listener
		// and tab styling are in place.
		super.createPages();
	}

	@Override
	public void doSave(IProgressMonitor monitor)
	{
	}

	@Override
	public void doSaveAs()
	{
	}

	/**
	 * Each input wrapper carries a different model type: a winch, a dataset, an instrument, or an
	 * arbitrary object such as the node strings handled in addPages. Package-private so helpers in
	 * this package can read the current model.
	 */
	Object getModel()
	{
		final IEditorInput input = getEditorInput();
		if (input instanceof WinchEditorInput)
		{
			return ((WinchEditorInput) input).getWinch();
		}
		else if (input instanceof DataSetEditorInput)
		{
			return ((DataSetEditorInput) input).getDataset();
		}
		else if (input instanceof InstrumentEditorInput)
		{
			return ((InstrumentEditorInput) input).getInstrument();
		}
		else if (input instanceof ObjectEditorInput)
		{
			return ((ObjectEditorInput) input).getModel();
		}

		// Any other input type gives null.
		return null;
	}

	/**
	 * Forwards one editor-update event to the four kinds of page that listen for it; each notify
	 * method looks up its page by id and returns false without acting when that page is not open.
	 */
	@Subscribe
	public void handleEditorUpdateRequested(EditorUpdateEvent event)
	{
		try
		{
			// All four calls share one try block, so an exception thrown by an earlier call is
			// logged and the remaining pages get no update for that event.
			notifyCcalPage(event);
			notifyCcalLineaerityPage(event);
			notifyRadiometerCalibrationPage(event);
			notifyAnalysisPage(event);
		}
		catch (Exception e)
		{
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * Overrides the form editor's init without calling the superclass: it only stores the site and
	 * input and installs a selection provider bound to this editor.
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException
	{
		setSite(site);
		setInput(input);

		site.setSelectionProvider(new PropertiesEditorSelectionProvider(this));
	}

	@Override
	public boolean isSaveAsAllowed()
	{
		return false;
	}

	/**
	 * Returns true only when an analysis page exists. The page is cast to RSKDataAnalysisPage,
	 * which holds because only populateRSKDatasetPages adds a page with ANALYSIS_PAGE_ID. When the
	 * event's subject is an RSK dataset flagged for reload, the file is also reopened.
	 */
	private boolean notifyAnalysisPage(EditorUpdateEvent event)
	{
		final IFormPage page = findPage(ANALYSIS_PAGE_ID);
		if (page == null)
		{
			return false;
		}

		/* Update the page */
		((RSKDataAnalysisPage) page).updateAnalysisTabs(event.getRequest(), event.getData(), event.getSubject());

		/*
		 * If reload request was made, we should also reload the dataset for
		 * views
		 */
		if (event.getSubject() instanceof RSKDataset)
		{

			final RSKDataset dataset = (RSKDataset) event.getSubject();
			// The reload runs only when the dataset asks for it, so routine analysis updates do
			// not reopen the file.
			if (dataset.getRequiresReload())
			{
				// remove the current dataset from registry before it is
				// reloaded.
				DatasetRegistry.remove(dataset);

				// reload dataset
				final LoadFileAction loadAction = new LoadFileAction();
				// The file is reopened asynchronously from its full path, so this handler returns
				// before the new dataset is loaded.
				loadAction.openFileAsync(dataset.getFileFullPath(), true);
			}

		}

		return true;
	}

	/**
	 * Shows each calibration error event to the user as an error notification, using the event's
	 * message as the text.
	 */
	@Subscribe
	public void notifyCalibrationErrorMessage(CalibrationErrorNotificationEvent event)
	{
		UserNotification.error("Calibration error", event.getMessage());
	}

	/**
	 * Returns whether a Ccal analysis page is open and was updated; the page receives the whole
	 * event.
	 */
	private boolean notifyCcalPage(EditorUpdateEvent event)
	{
		final IFormPage page = findPage(CCAL_ANALYSIS_PAGE_ID);
		if (page == null)
		{
			return false;
		}
		((CcalAnalysisPage) page).update(event);
		return true;
	}

	private boolean notifyCcalLineaerityPage(EditorUpdateEvent event)
	{
		final IFormPage page = findPage(CCAL_LINARITY_ANALYSIS_PAGE_ID);
		if (page == null)
		{
			return false;
		}
		((CcalLinearityTestPage) page).update(event);
		return true;
	}

	private boolean notifyRadiometerCalibrationPage(EditorUpdateEvent event)
	{
		final IFormPage page = findPage(IRRADIANCE_CALIBRATION_PAGE_ID);
		if (page == null)
		{
			return false;
		}
		((IrradianceCalibrationPage) page).update(event);
		return true;
	}

	@Override
	public void partActivated(IWorkbenchPartReference partRef)
	{
	}

	@Override
	public void partBroughtToTop(IWorkbenchPartReference partRef)
	{
	}

	/**
	 * The part service reports the closing of every part in the window, so the identity check
	 * makes the cleanup run only for this editor.
	 */
	@Override
	public void partClosed(IWorkbenchPartReference partRef)
	{
		if (partRef.getPart(false) == this)
		{
			// Set before the cleanup and cleared after close, so any reloadPage call arriving
			// during teardown is ignored.
			isClosing = true;
			eventManager.dispose();
			getSite().getWorkbenchWindow().getPartService().removePartListener(this);
			// The editor is unregistered under this fixed id string, which must match the id it
			// was registered with.
			EditorManager.getManager().removeEditor("com.jalrivio.ruskin.ui.editors.editors.PropertiesEditor");

			final Object model = getModel();
			if (model instanceof ClientL2Model)
			{
				((ClientL2Model) model).removePropertyChangeListener(this);
			}
			if (model instanceof IInstrument)
			{
				// remove from the MLM registry if it is known there, otherwise
				// from the local instruments registry
				final IInstrument instrument = (IInstrument) model;
				// An instrument is removed from the MLM registry when that registry knows its
				// name/serial identifier, and otherwise from the local instruments registry, so it
				// leaves exactly one of the two.
				if (MLMManager.getSingleton().getRegistry()
						.getInstrument(instrument.getInstrumentNameSerialNumberIdentifier()) != null)
				{
					MLMManager.getSingleton().getRegistry().removeInstrument((IInstrument) model);
				}
				else
				{
					LocalInstrumentManager.getSingleton().getRegistry().removeInstrument((IInstrument) model);
				}

			}
			else if (model instanceof DotOceanWinch)
			{
				((DotOceanWinch) model).disconnect();
			}
			else if (model instanceof WinchClientModel)
			{
				LocalInstrumentManager.getSingleton().getRegistry().removeInstrument((IInstrument) model);
			}
			else if (model instanceof IDataset)
			{
				// remove the current dataset from registry
				DatasetRegistry.remove((IDataset) model);
			}

			// Closes without saving; doSave and doSaveAs do nothing in this editor in any case.
			close(false);
			isClosing = false;

		}
	}

	@Override
	public void partDeactivated(IWorkbenchPartReference partRef)
	{
	}

	@Override
	public void partHidden(IWorkbenchPartReference partRef)
	{
	}

	@Override
	public void partInputChanged(IWorkbenchPartReference partRef)
	{
	}

	@Override
	public void partOpened(IWorkbenchPartReference partRef)
	{
		/* Ensure event manager is active */
		eventManager.resubscribe(this);
	}

	@Override
	public void partVisible(IWorkbenchPartReference partRef)
	{
	}

	/**
	 * Builds the calibration facility node. With calibration authorisation the editor gets six
	 * pages: three TCal database pages, certificate upload, barometer data, and approval; without
	 * it only the approval page remains.
	 */
	private void populateCalibrationFacilityNodePages() throws PartInitException
	{
		// set the name of the editor
		setPartName("Calibration facility");

		// populate the facility pages
		if (RuntimeOptions.isCalibrationAuthorized())
		{
			// The search page and the comparison page each get a new TCalCalibrationModel of their
			// own.
			addPage(new TCalNodeDatabaseSearchPage(this, PAGE_ID_INSTRUMENT, "Search TCal Database",
					new TCalCalibrationModel())); //$NON-NLS-1$
			addPage(new TCalNodeDatabaseBatchCalibrationPage(this, PAGE_ID_INSTRUMENT, "Batch Calibration")); //$NON-NLS-1$
			addPage(new TCalNodeCalibrationComparisonPage(this, PAGE_ID_INSTRUMENT, "Calibration comparison",
					new TCalCalibrationModel())); //$NON-NLS-1$
			addPage(new FactoryUploadCalibrationCertificatePage(this, PAGE_ID_FACTORY_NODE, "Upload calibration")); //$NON-NLS-1$
			addPage(new BarometerSourceDataPage(this, PAGE_ID_FACTORY_NODE, "Barometer"));
		}
		addPage(new FactoryCalibrationApprovalPage(this, PAGE_ID_FACTORY_NODE, "Approve calibration")); //$NON-NLS-1$

	}

	/**
	 * The tab takes the dataset's file name. TCal datasets get one overview page, RSK files get
	 * their own page set, and other datasets get overview and parameter pages.
	 */
	private void populateDatasetPages(IDataset dataset) throws PartInitException
	{
		setPartName(dataset.getFilename());

		/* TCal nodes */
		if (dataset instanceof ITCalDataset)
		{
			addPage(new CalibrationDatasetOverviewPropertyPage(this, PAGE_ID_DATASET, DATASET_OVERVIEW, dataset));
		}
		/* RSK file */
		else if (dataset instanceof RSKDataset)
		{
			populateRSKDatasetPages((RSKDataset) dataset);
		}
		else
		{
			addPage(new DatasetOverviewPropertyPage(this, PAGE_ID_DATASET, DATASET_OVERVIEW, dataset));
			addPage(new DatasetParametersPropertyPage(this, "DatasetParameters", DATASET_PARAMETERS, dataset)); //$NON-NLS-1$
		}
	}

	/**
	 * The factory node always shows the same three programmer and record pages.
	 */
	private void populateFactoryNodePages() throws PartInitException
	{
		setPartName("Factory");
		addPage(new FactoryInstrument2RecordPage(this, PAGE_ID_FACTORY_NODE, "Instrument2"));
		addPage(new FactoryFeProgrammerPage(this, PAGE_ID_FACTORY_NODE, "FE Programmer"));
		addPage(new FactoryOdoProgrammerPage(this, PAGE_ID_FACTORY_NODE, "ODO Programmer"));
	}

	/**
	 * Factory-mode Logger1 model: one factory page with its id also used as the title.
	 */
	private void populateL1FactoryPages(ClientFactoryModel cfm) throws PartInitException
	{
		setPartName(cfm.getInstrumentNameSerialNumberIdentifier());
		addPage(new InstrumentFactoryPage(this, PAGE_ID_FACTORY, PAGE_ID_FACTORY, cfm));
	}

	/**
	 * Builds the Logger1 pages. Each page is created with an empty title and named afterwards with
	 * setPageText, using the index that addPage returns. TCal and TCal-server runs use the TCal
	 * variants of the download and calibration pages.
	 */
	private void populateL1Pages(ClientLoggerModel clm) throws PartInitException
	{
		setPartName(clm.getInstrumentNameSerialNumberIdentifier());

		/* Check if Tcal */
		final boolean isTCalApplication = RuntimeOptions.isTcal() || RuntimeOptions.isTcalServer();

		try
		{
			/* Check if supported */
			if (clm.isSupported())
			{
				// While the logger initialises, this editor listens to it, so propertyChange can
				// rebuild the pages once initialising ends; the other branch removes the listener
				// again.
				if (clm.isInitialising())
				{
					clm.addPropertyChangeListener(this);
					int index = addPage(new InstrumentInitialisationPage(this, PAGE_ID_INSTRUMENT, EMPTY, clm));
					setPageText(index, PAGE_TEXT_CONNECTION);
				}
				else
				{
					clm.removePropertyChangeListener(this);
					/* Check if instrument is MicroSalinometer */
					if (clm.isMicroSalinometer())
					{
						int index = addPage(new MS310InformationPage(this, "Information", EMPTY, clm));
						setPageText(index, INSTRUMENT_INFORMATION_TAB);

						/* Standardisation tab */
						index = addPage(new MicroSalinometerStandardisationPage(this, "InstrumentStandardisation", EMPTY, clm));
						setPageText(index, INSTRUMENT_STANDARDISATION_TAB);

						/* Calibration tab */
						index = addPage(new MS310CalibrationPage(this, PAGE_ID_CALIBRATION, EMPTY, clm));
						setPageText(index, INSTRUMENT_CALIBRATION_TAB);

						/* Configuration tab */
						index = addPage(new MicrosalinometerConfigurationPage(this, PAGE_ID_CONFIGURATION, EMPTY, clm));
						setPageText(index, INSTRUMENT_CONFIGURATION_TAB);

					}
					else
					{
						/* Full pages */
						/* Information */
						int index = addPage(new InstrumentInformationPage(this, PAGE_ID_INSTRUMENT, EMPTY, clm));
						// The setup, download and calibration pages are each given index + 1,
						// which equals the index they then receive because pages are appended to
						// an editor that started empty.
						setPageText(index, INSTRUMENT_INFORMATION_TAB);

						/* Configuration tab */
						index = addPage(new InstrumentSetupPage(this, PAGE_ID_CONFIGURATION, EMPTY, clm, index + 1));
						setPageText(index, INSTRUMENT_SCHEDULE_TAB);
						setPageImage(index, BATTERY_IMAGE);

						/*
						 * Check if table needs to be inserted for generic
						 * serial within standard configuration
						 */
						MeasuredChannel[] channels = clm.getInstrumentChannels();
						// The loop stops at the first channel whose key matches the generic type,
						// so at most one generic serial page is added, however many generic
						// channels there are.
						for (MeasuredChannel channel : channels)
						{

							if (channel.getType().getKey().equals(ChannelKeyEnum.GENERIC.getKey()))
							{
								index = addPage(new InstrumentGenericSerialCardPage(this, "InstrumentMetaTable", EMPTY, clm));
								setPageText(index, "Generic Serial");
								setPageImage(index, BATTERY_IMAGE);
								break;
							}
						}

						/* Make Tcal version of download page */
						if (isTCalApplication)
						{
							// Worked case without a generic channel: information 0, setup 1,
							// download built with 2 and placed at 2, calibration at 3; with a
							// generic channel each of the last two moves up by one.
							index = addPage(new TCalDownloadPage(this, PAGE_ID_DOWNLOAD, EMPTY, clm, index + 1));
						}
						else
						{
							index = addPage(new DownloadPage(this, PAGE_ID_DOWNLOAD, EMPTY, clm, index + 1));
						}

						setPageText(index, INSTRUMENT_DOWNLOAD_TAB);
						// The download tab shows the clock icon when a download schedule is
						// enabled and the battery icon otherwise.
						if (clm.isDownloadScheduleEnabled())
						{
							setPageImage(index, CLOCK_IMAGE);
						}
						else
						{
							setPageImage(index, BATTERY_IMAGE);
						}

						/* Show calibration certificate tab */
						if (isTCalApplication)
						{
							index = addPage(new TCalCalibrationPage(this, PAGE_ID_CALIBRATION, EMPTY, clm, index + 1));
						}
						else
						{
							index = addPage(new InstrumentCalibrationPage(this, PAGE_ID_CALIBRATION, EMPTY, clm, index + 1));

						}

						/* Include warning if expiring */
						if (RBRPreferences.isCalibrationExpiryCheckEnabled())
						{
							/* Check if any warnings are required */
							if (showCalibrationWarning(clm.isCalibrationRequired()))
							{
								// Here isCalibrationRequired gives an array of flags, and
								// showCalibrationWarning returns true when any of them is set:
								// {false, true} shows the warning icon, and an empty array shows
								// the battery icon.
								setPageImage(index, WARNING_IMAGE);
							}
							else
							{
								setPageImage(index, BATTERY_IMAGE);
							}

							setPageText(index, INSTRUMENT_CALIBRATION_TAB);
						}
						else
						{
							setPageText(index, INSTRUMENT_CALIBRATION_TAB);
							setPageImage(index, BATTERY_IMAGE);
						}
					}
				}
			}
			else
			{
				int index = addPage(new UnsupportedInstrumentPropertyPage(this, PAGE_ID_INSTRUMENT, EMPTY, clm));
				setPageText(index, INSTRUMENT_PROPERTIES_TAB);
			}

		}
		catch (RBRInstrumentException e)
		{
		}
	}

	/**
	 * Builds the Logger2 pages, testing in order: unsupported, initialising or auto-deploying,
	 * Solo model type, virgin, then the configured state. Each early return leaves only the pages
	 * added so far.
	 */
	private void populateL2Pages(ClientL2Model clm, boolean isFactory) throws PartInitException
	{
		setPartName(clm.getInstrumentNameSerialNumberIdentifier());

		/* Check if supported */
		if (!clm.isSupported())
		{
			// An unsupported instrument shows only this page.
			addPage(new UnsupportedInstrumentPage(this, PAGE_ID_INSTRUMENT, INSTRUMENT_UNSUPPORTED_TAB, clm));
			return;
		}

		/* If initializing */
		if (clm.isInitialising() || clm.isAutoDeploying())
		{
			// Auto-deploying also counts as initialising, so the editor listens and rebuilds once
			// propertyChange sees initialising finished.
			clm.addPropertyChangeListener(this);
			addPage(new L2InitialisationPage(this, PAGE_ID_INSTRUMENT, PAGE_TEXT_CONNECTING, clm));
			return;
		}

		// Solo loggers are handled by populateSoloPages; the support and initialising checks above
		// have already passed for them.
		if (clm.getModelType().equals(Model.RBRSOLO))
		{
			populateSoloPages(clm, isFactory);
			return;
		}

		/* Check if factory and virgin */
		if (clm.isVirgin())
		{
			// A virgin instrument on real factory hardware gets one factory page chosen by how the
			// instrument answered: front-end communication first, then whether it was logging when
			// interrogated, else the pre-configured page. Simulated or non-factory runs get the
			// unconfigured page.
			if (isFactory && !clm.isSimulated())
			{
				if (clm.getFactoryModel().hasFrontEndCommunication())
				{
					addPage(new InstrumentPage(this, PAGE_ID_FACTORY, PAGE_ID_FACTORY, clm, eventManager));
				}
				else if (clm.wasLoggingWhenInterrogated())
				{
					addPage(new L2FactoryWhileLoggingPage(this, PAGE_ID_FACTORY, PAGE_ID_FACTORY, clm));
				}
				else
				{
					addPage(new L2PreConfiguredFactoryPage(this, PAGE_ID_FACTORY, PAGE_ID_FACTORY, clm));
				}
			}
			else
			{
				addPage(new UnconfiguredInstrumentPage(this, PAGE_ID_INSTRUMENT, INSTRUMENT_PROPERTIES_TAB, clm));
			}
			/* Return here so we don't get another tab pages */
			return;
		}

		/* Remove existing propertyListener */
		clm.removePropertyChangeListener(this);

		/* Configuration page */
		addPage(new ConfigurationPage(this, INSTRUMENT_CONFIGURATION_TAB, INSTRUMENT_CONFIGURATION_TAB, clm));

		/* Information Page */
		int index = addPage(new InformationPage(this, PAGE_ID_INSTRUMENT, EMPTY, clm));
		setPageText(index, INSTRUMENT_INFORMATION_TAB);

		/* Download page */
		if (RuntimeOptions.isCalibrationAuthorized())
		{
			index = addPage(new FactoryDownloadPage(this, PAGE_ID_DOWNLOAD, EMPTY, clm));
			setPageText(index, INSTRUMENT_DOWNLOAD_TAB);
		}

		/* Calibration page */
		index = !clm.isVirgin() ? index + 1 : index;
		// isVirgin was rejected above, so the index is always advanced: with information at 1 and
		// no download page the calibration page is built with 2, and with a download page at 2 it
		// is built with 3, matching its tab position.
		index = addPage(new CalibrationPage(this, PAGE_ID_CALIBRATION, INSTRUMENT_CALIBRATION_TAB, clm, index));

		/* Include warning if expiring */
		if (RBRPreferences.isCalibrationExpiryCheckEnabled())
		{
			/* Check if any warnings are required */
			if (clm.isCalibrationRequired())
			{
				setPageImage(index, WARNING_IMAGE);
			}
		}

		// The parameters tab is added only when the instrument reports at least one setting.
		if (!clm.getParameters().getInstrumentSettings().isEmpty())
		{
			/* Parameters page */
			addPage(new ParametersConfigurationTab(this, PAGE_ID_PARAMETERS, DATASET_PARAMETERS, clm));
		}

		/* Check if factory and not virgin */
		if (isFactory && !clm.isSimulated())
		{
			// Configured instruments on real factory hardware get the same three-way choice of
			// factory page as virgin ones, added after the user pages.
			if (clm.getFactoryModel().hasFrontEndCommunication())
			{
				addPage(new InstrumentPage(this, PAGE_ID_FACTORY, PAGE_ID_FACTORY, clm, eventManager));
			}
			else if (clm.wasLoggingWhenInterrogated())
			{
				addPage(new L2FactoryWhileLoggingPage(this, PAGE_ID_FACTORY, PAGE_ID_FACTORY, clm));
			}
			else
			{
				addPage(new L2PreConfiguredFactoryPage(this, PAGE_ID_FACTORY, PAGE_ID_FACTORY, clm));
			}
		}
	}

	/**
	 * Logger2 revision G follows the Logger2 flow, but without the Solo branch, and the factory
	 * page is always an InstrumentPage whose title is set after adding it.
	 */
	private void populateL2RevGPages(ClientL2revGModel clm, boolean isFactory) throws PartInitException
	{
		setPartName(clm.getInstrumentNameSerialNumberIdentifier());

		/* Check if supported */
		if (!clm.isSupported())
		{
			addPage(new UnsupportedInstrumentPage(this, PAGE_ID_INSTRUMENT, INSTRUMENT_UNSUPPORTED_TAB, clm));
			return;
		}

		/* If initializing */
		if (clm.isInitialising() || clm.isAutoDeploying())
		{
			clm.addPropertyChangeListener(this);
			int index = addPage(new L2InitialisationPage(this, PAGE_ID_INSTRUMENT, EMPTY, clm));
			setPageText(index, PAGE_TEXT_CONNECTION);
			return;
		}

		/* Check if factory and virgin */
		if (clm.isVirgin())
		{
			if (isFactory && !clm.isSimulated())
			{

				// The page is built with an empty title and named with the factory id through its
				// returned index.
				int index = addPage(new InstrumentPage(this, PAGE_ID_FACTORY, EMPTY, clm, eventManager));
				setPageText(index, PAGE_ID_FACTORY);

			}
			else
			{
				int index = addPage(new UnconfiguredInstrumentPage(this, PAGE_ID_INSTRUMENT, EMPTY, clm));
				setPageText(index, INSTRUMENT_PROPERTIES_TAB);
			}
			/*
			 * Return here so we don't get another tab pages
			 */
			return;
		}

		/* Remove existing propertyListener */
		clm.removePropertyChangeListener(this);

		/* Configuration page */
		addPage(new ConfigurationPage(this, INSTRUMENT_CONFIGURATION_TAB, INSTRUMENT_CONFIGURATION_TAB, clm));

		/* Information Page */
		int index = addPage(new InformationPage(this, PAGE_ID_INSTRUMENT, EMPTY, clm));
		setPageText(index, INSTRUMENT_INFORMATION_TAB);

		/* Download page */
		if (RuntimeOptions.isCalibrationAuthorized())
		{
			index = addPage(new FactoryDownloadPage(this, PAGE_ID_DOWNLOAD, EMPTY, clm));
			setPageText(index, INSTRUMENT_DOWNLOAD_TAB);
		}

		/* Calibration page */
		index = !clm.isVirgin() ? index + 1 : index;
		// Calibration index as in populateL2Pages: information at 1 gives 2 without a download
		// page and 3 with one.
		index = addPage(new CalibrationPage(this, PAGE_ID_CALIBRATION, INSTRUMENT_CALIBRATION_TAB, clm, index));

		/* Include warning if expiring */
		if (RBRPreferences.isCalibrationExpiryCheckEnabled())
		{
			/* Check if any warnings are required */
			if (clm.isCalibrationRequired())
			{
				setPageImage(index, WARNING_IMAGE);
			}
		}

		if (!clm.getParameters().getInstrumentSettings().isEmpty())
		{
			/* Parameters page */
			addPage(new ParametersConfigurationTab(this, PAGE_ID_PARAMETERS, DATASET_PARAMETERS, clm));
		}

		/* Check if factory and not virgin */
		if (isFactory && !clm.isSimulated())
		{
			// Here index is reassigned to the factory page, only to set its tab text.
			index = addPage(new InstrumentPage(this, PAGE_ID_FACTORY, EMPTY, clm, eventManager));
			setPageText(index, PAGE_ID_FACTORY);
		}

	}

	/**
	 * Builds the Logger3 pages in the same order of checks as Logger2. A virgin factory instrument
	 * gets the product configuration and developer pages; a configured one always gets a
	 * parameters page, without checking the instrument settings.
	 */
	private void populateL3Pages(ClientL3Model clm, boolean isFactory) throws PartInitException
	{
		setPartName(clm.getInstrumentNameSerialNumberIdentifier());

		/* Check if supported */
		if (!clm.isSupported())
		{
			addPage(new UnsupportedInstrumentPage(this, PAGE_ID_INSTRUMENT, INSTRUMENT_UNSUPPORTED_TAB, clm));
			return;
		}

		/* If initializing */
		if (clm.isInitialising() || clm.isAutoDeploying())
		{
			clm.addPropertyChangeListener(this);
			addPage(new L2InitialisationPage(this, PAGE_ID_INSTRUMENT, PAGE_TEXT_CONNECTING, clm));
			return;
		}

		/* If factory and virgin */
		if (clm.isVirgin())
		{
			if (isFactory && !clm.isSimulated())
			{
				addPage(new ProductConfigurationPage(this, PAGE_ID_PRODUCT, PAGE_ID_PRODUCT, clm));
				addPage(new InstrumentPage(this, PAGE_ID_DEVELOPER, PAGE_ID_DEVELOPER, clm, eventManager));
			}
			else
			{
				addPage(new UnconfiguredInstrumentPage(this, PAGE_ID_INSTRUMENT, INSTRUMENT_PROPERTIES_TAB, clm));
			}
			/* Return here so we don't get another tab pages */
			return;
		}

		// The starting value is never used, because the information page overwrites index before
		// the calibration page reads it.
		int index = 0;

		/* Remove existing propertyListener */
		clm.removePropertyChangeListener(this);

		/* Config page */
		addPage(new ConfigurationPage(this, INSTRUMENT_CONFIGURATION_TAB, INSTRUMENT_CONFIGURATION_TAB, clm));

		/* Information page */
		index = addPage(new InformationPage(this, PAGE_ID_INFORMATION, INSTRUMENT_INFORMATION_TAB, clm));

		/* Download page */
		if (RuntimeOptions.isCalibrationAuthorized())
		{
			index = addPage(new FactoryDownloadPage(this, PAGE_ID_DOWNLOAD, INSTRUMENT_DOWNLOAD_TAB, clm));
		}

		/* Calibration page */
		index = !clm.isVirgin() ? index + 1 : index;
		// With configuration at 0 and information at 1, the calibration page is built with 2, or
		// with 3 when the download page took 2.
		index = addPage(new CalibrationPage(this, PAGE_ID_CALIBRATION, INSTRUMENT_CALIBRATION_TAB, clm, index));

		/* Include warning if expiring */
		if (RBRPreferences.isCalibrationExpiryCheckEnabled())
		{
			if (clm.isCalibrationRequired())
			{
				setPageImage(index, WARNING_IMAGE);
			}
		}

		/* Parameters page */
		addPage(new ParametersConfigurationTab(this, PAGE_ID_PARAMETERS, DATASET_PARAMETERS, clm));

		/* If factory and not virgin */
		if (isFactory && !clm.isSimulated())
		{
			// Factory runs on real hardware add both product and developer pages after the user
			// pages.
			addPage(new ProductConfigurationPage(this, PAGE_ID_PRODUCT, PAGE_ID_PRODUCT, clm));
			addPage(new InstrumentPage(this, PAGE_ID_DEVELOPER, PAGE_ID_DEVELOPER, clm, eventManager));
		}
	}

	/**
	 * The MLM view always has the three MLM pages under a fixed localized title; the test page is
	 * added only in factory mode, with no simulation check.
	 */
	private void populateMLMPages(ClientMLMModel model, boolean isFactory) throws PartInitException
	{
		setPartName(Messages.PropertiesEditorMLMLabel);

		addPage(new MLMHemPage(this, model));
		addPage(new SSMPage(this, model));
		addPage(new MLMPollPage(this, model));

		if (isFactory)
		{
			addPage(new MLMTestPage(this, model));
		}

	}

	/**
	 * Builds the RSK dataset pages. Files marked for the plot view get an overview, at most one
	 * calibration-analysis page chosen by file type, then analysis, channels and, for
	 * single-schedule files, a file overview. Other files get only the processing page.
	 */
	private void populateRSKDatasetPages(RSKDataset dataset) throws PartInitException
	{

		// The parameter is already an RSKDataset, so this test fails only for null, which ends the
		// method before any page is added.
		if (!(dataset instanceof RSKDataset))
		{
			return;
		}

		/*
		 * check if the file is marked as a plot view, otherwise show the
		 * processing page
		 */
		if (dataset.loadPlotView())
		{

			/* Override the plot view, with the special overview page */
			if (dataset.hasMultiScheduleSchema())
			{
				// Multi-schedule files use the Gen4 overview, and they also skip the file overview
				// tab further down.
				addPage(new Gen4RSKDatasetOverviewPage(this, dataset));
			}
			else
			{
				addPage(new RSKDatasetOverviewPage(this, dataset));
			}

			/* Check if Ccal file, and add overview page */
			if (dataset.isConductivityCalibrationFile())
			{
				// The file-type checks are exclusive and tested in this order, so a file flagged
				// as several kinds gets only the first matching analysis page.
				addPage(new CcalAnalysisPage(this, CCAL_ANALYSIS_PAGE_ID, CCAL_ANALYSIS_PAGE_ID, dataset));
			}
			/* Check if Ccal linearity test file, and add its page */
			else if (dataset.isConductivityLinearityTestFile())
			{
				addPage(new CcalLinearityTestPage(this, CCAL_LINARITY_ANALYSIS_PAGE_ID, CCAL_LINARITY_ANALYSIS_PAGE_ID,
						dataset));
			}
			else if (dataset.isRadiometerCalibrationFile())
			{
				addPage(new IrradianceCalibrationPage(this, IRRADIANCE_CALIBRATION_PAGE_ID, IRRADIANCE_CALIBRATION_PAGE_ID,
						dataset));
			}
			else if (dataset.isGainCalibrationFile())
			{
				addPage(new GainCalibrationAnalysisPage(this, EMPTY, "Gain Cal", dataset));
			}
			else if (dataset.isPaa10CalibrationFile())
			{
				addPage(new Paa10CalibrationAnalysisPage(this, dataset));
				// The validation request is posted asynchronously after the page exists, so the
				// page can be present when the validation results are reported.
				EventManager.async(new CalibrationValidationRequestedEvent(dataset, CalibrationValidationType.PAA10));
			}
			else if (dataset.isPa10CalibrationFile())
			{
				addPage(new Pa10CalibrationAnalysisPage(this, dataset));
				// PA10 files get the analysis page, a table page using the offset correction
				// method with its own id and title, and a second table page built with that
				// class's default arguments.
				addPage(new Pa10CalibrationTablePage(this, dataset, "PA10-Offset", "PA10 offset", Pa10CorrectionMethod.OFFSET));
				addPage(new Pa10CalibrationTablePage(this, dataset));
				EventManager.async(new CalibrationValidationRequestedEvent(dataset, CalibrationValidationType.PA10));
			}

			/* Add analysis overview page */
			int analysisPageIndex = addPage(new RSKDataAnalysisPage(this, ANALYSIS_PAGE_ID, ANALYSIS_PAGE_ID, dataset));
			// The page is built with ANALYSIS_PAGE_ID as title so notifyAnalysisPage can find it,
			// and is then given the localized overview text through its index.
			setPageText(analysisPageIndex, ANALYSIS_OVERVIEW);

			int channelsPageIndex = addPage(new RSKChannelsPage(this, CHANNELS_PAGE_ID, CHANNELS_PAGE_ID, dataset));
			setPageText(channelsPageIndex, CHANNELS_PAGE);
			
			
			if (!dataset.hasMultiScheduleSchema())
			{
				/* Add file overview tab page */
				addPage(new RSKFileOverviewPage(this, "RSKDetails", FILE_OVERVIEW_PAGE, dataset));
			}
		}
		else
		{
			// Files not marked for the plot view show only this processing page, so addPages opens
			// index 0.
			addPage(new RSKRequiresDataProcessingPage(this, "RSKProcessing", "RSK Processing Page", dataset));
		}

	}

	/**
	 * Sensor pages use nested branches instead of early returns. A virgin sensor outside real
	 * factory mode gets no page at all, so addPages leaves the editor empty with no active page.
	 */
	private void populateSensorPages(SensorClientModel clm, boolean isFactory) throws PartInitException
	{
		setPartName(clm.getInstrumentNameSerialNumberIdentifier());

		/* Check if supported */
		if (!clm.isSupported())
		{
			addPage(new UnsupportedInstrumentPage(this, PAGE_ID_INSTRUMENT, INSTRUMENT_UNSUPPORTED_TAB, clm));
			return;
		}
		/* If initializing */
		if (clm.isInitialising() || clm.isAutoDeploying())
		{
			clm.addPropertyChangeListener(this);
			// Listening here lets propertyChange rebuild the pages once the sensor stops
			// initialising.
			addPage(new L2InitialisationPage(this, PAGE_ID_INSTRUMENT, PAGE_TEXT_CONNECTION, clm));
		}
		else
		{
			/* If factory and virgin */
			if (clm.isVirgin())
			{
				/* If factory page is required */
				if (isFactory && !clm.isSimulated())
				{

					// The product configuration page is added only when the model's isCodaTODO
					// check is true; the sensor factory page is always added in this branch.
					if (clm.isCodaTODO())
					{
						addPage(new ProductConfigurationPage(this, PAGE_ID_PRODUCT, PAGE_ID_PRODUCT, clm));
					}

					/* Sensor factory dev */
					addPage(new SensorFactoryPage(this, PAGE_ID_FACTORY, PAGE_ID_FACTORY, clm));

				}

			}
			else
			{
				/* Remove existing propertyListener */
				clm.removePropertyChangeListener(this);

				/* Config page */
				addPage(new com.jalrivio.ruskin.ui.pages.solo3.coda.ConfigurationPage(this, "Configuration", INSTRUMENT_CONFIGURATION_TAB, clm));

				/* Information Page */
				addPage(new InformationPage(this, "Information", INSTRUMENT_INFORMATION_TAB, clm));

				/* Download page */
				if (RuntimeOptions.isCalibrationAuthorized())
				{
					// The calibration page below is built with getPageCount(), which is its own
					// upcoming index: with configuration 0, information 1 and no download page it
					// gets 2, and 3 when this download page is present.
					addPage(new FactoryDownloadPage(this, PAGE_ID_DOWNLOAD, INSTRUMENT_DOWNLOAD_TAB, clm));
				}

				/* Calibration page */
				addPage(new CalibrationPage(this, PAGE_ID_CALIBRATION, INSTRUMENT_CALIBRATION_TAB, clm, getPageCount()));

				/* Parameters page */
				addPage(new ParametersConfigurationTab(this, PAGE_ID_CALIBRATION, DATASET_PARAMETERS, clm));

				/* If factory and not virgin */
				if (isFactory && !clm.isSimulated())
				{

					if (clm.isCodaTODO())
					{
						addPage(new ProductConfigurationPage(this, PAGE_ID_PRODUCT, PAGE_ID_PRODUCT, clm));
					}

					/* Sensor factory dev */
					addPage(new SensorFactoryPage(this, PAGE_ID_FACTORY, PAGE_ID_FACTORY, clm));
				}
			}

		}
	}

	/**
	 * Shows only the unsupported page, named after the instrument's name/serial identifier.
	 */
	private void populateUnsupportedInstrumentPages(UnsupportedInstrumentClientModel model) throws PartInitException
	{

		setPartName(model.getInstrumentNameSerialNumberIdentifier());
		addPage(new UnsupportedInstrumentPage(this, PAGE_ID_INSTRUMENT, INSTRUMENT_UNSUPPORTED_TAB, model));
	}

	/**
	 * ASN instruments have no virgin or auto-deploying check: once initialising ends they always
	 * get configuration and calibration pages, plus a product page on real factory hardware.
	 */
	private void populateAsnPages(AsnClientModel model, boolean isFactory) throws PartInitException
	{

		/* Add name to page */
		setPartName(model.getInstrumentNameSerialNumberIdentifier());

		/* Check if supported */
		if (!model.isSupported())
		{
			addPage(new UnsupportedInstrumentPage(this, PAGE_ID_INSTRUMENT, INSTRUMENT_UNSUPPORTED_TAB, model));
			return;
		}

		/* If initializing */
		if (model.isInitialising())
		{
			// The listener lets propertyChange rebuild the pages when initialising ends.
			model.addPropertyChangeListener(this);
			addPage(new L2InitialisationPage(this, PAGE_ID_INSTRUMENT, PAGE_TEXT_CONNECTING, model));
			return;
		}
		/* Remove existing propertyListener */
		model.removePropertyChangeListener(this);

		/* Configuration page */
		addPage(new AsnConfigurationPage(this, INSTRUMENT_CONFIGURATION_TAB, INSTRUMENT_CONFIGURATION_TAB, model));

		/* Calibration page */
		int index = addPage(new AsnCalibrationPage(this, PAGE_ID_CALIBRATION, INSTRUMENT_CALIBRATION_TAB, model));
		/* Include warning if expiring */
		if (RBRPreferences.isCalibrationExpiryCheckEnabled())
		{
			if (model.isCalibrationRequired())
			{
				// The warning icon depends both on the expiry-check preference and on the model
				// reporting that calibration is required.
				setPageImage(index, WARNING_IMAGE);
			}
		}

		/* If factory */
		if (isFactory && !model.isSimulated())
		{
			addPage(new AsnProductConfigurationPage(this, PAGE_ID_PRODUCT, PAGE_ID_PRODUCT, model));
		}
	}

	private void populateOpHPages(OpHClientModel model, boolean isFactory) throws PartInitException
	{

		setPartName(model.getInstrumentNameSerialNumberIdentifier());

		/* Check if supported */
		if (!model.isSupported())
		{
			addPage(new UnsupportedInstrumentPage(this, PAGE_ID_INSTRUMENT, INSTRUMENT_UNSUPPORTED_TAB, model));
			return;
		}

		/* If initializing */
		if (model.isInitialising() || model.isAutoDeploying())
		{
			model.addPropertyChangeListener(this);
			addPage(new L2InitialisationPage(this, "Connecting", PAGE_TEXT_CONNECTING, model));
			return;
		}

		/* Remove existing propertyListener */
		model.removePropertyChangeListener(this);

		// Stays 0 for a virgin instrument, whose configured-state pages are skipped.
		int index = 0;

		/* Check if not virgin */
		if (!model.isVirgin())
		{
			/* Configuration page */
			addPage(new OpHConfigurationPage(this, PAGE_ID_CONFIGURATION, INSTRUMENT_CONFIGURATION_TAB, model));

			/* Information Page */
			index = addPage(new InformationPage(this, PAGE_ID_INFORMATION, INSTRUMENT_INFORMATION_TAB, model));

			/* Dataset manager page */
			if (isFactory && model.isStorageAllowed())
			{
				// The dataset manager page exists only in factory mode for instruments that allow
				// storage, and it moves the calibration index on by one.
				index = addPage(new DatasetManagerPage(this, PAGE_ID_DATASET_MANAGER, Messages.DatasetGroupNode_DATASETS, model));
			}

			/* Calibration page */
			index = addPage(new CalibrationPage(this, PAGE_ID_CALIBRATION, INSTRUMENT_CALIBRATION_TAB, model, index + 1));

			/* Include warning if expiring */
			if (RBRPreferences.isCalibrationExpiryCheckEnabled())
			{
				if (model.isCalibrationRequired())
				{
					setPageImage(index, WARNING_IMAGE);
				}
			}

			// Parameters are added only when the instrument reports settings.
			if (!model.getParameters().getInstrumentSettings().isEmpty())
			{
				/* Parameters page */
				addPage(new ParametersConfigurationTab(this, PAGE_ID_PARAMETERS, DATASET_PARAMETERS, model));
			}
		}

		/* If factory */
		if (isFactory && !model.isSimulated())
		{
			// Unlike most populate methods, the factory pages are added for virgin and configured
			// OpH instruments alike; a virgin instrument outside factory mode ends with no pages.
			addPage(new ProductConfigurationPage(this, PAGE_ID_PRODUCT, PAGE_ID_PRODUCT, model));
			addPage(new SL3InstrumentPage(this, PAGE_ID_DEVELOPER, PAGE_ID_DEVELOPER, model));
		}

	}

	/**
	 * Gen4 pages depend on two flags: hasHierarchicalBus picks which ProductConfigurationPage
	 * class is used, and isGeneration3_5 picks the developer page and whether configuration and
	 * information pages appear.
	 */
	private void populateGen4Pages(Gen4ClientModel model, boolean isFactory) throws PartInitException
	{

		setPartName(model.getInstrumentNameSerialNumberIdentifier());

		/* Check if supported */
		if (!model.isSupported())
		{
			addPage(new UnsupportedInstrumentPage(this, PAGE_ID_INSTRUMENT, INSTRUMENT_UNSUPPORTED_TAB, model));
			return;
		}

		/* If initializing */
		if (model.isInitialising() || model.isAutoDeploying())
		{
			model.addPropertyChangeListener(this);
			addPage(new L2InitialisationPage(this, "Connecting", PAGE_TEXT_CONNECTING, model));
			return;
		}

		int index = 0;

		/* Check if factory and virgin */
		if (model.isVirgin())
		{
			if (isFactory && !model.isSimulated())
			{
				// A hierarchical bus selects the gen4 ProductConfigurationPage; other models use
				// the logger3 factory version.
				if (model.hasHierarchicalBus())
				{
					addPage(new com.jalrivio.ruskin.ui.gen4.ProductConfigurationPage(this, PAGE_ID_PRODUCT, PAGE_ID_PRODUCT, model));
				}
				else
				{
					addPage(new ProductConfigurationPage(this, PAGE_ID_PRODUCT, PAGE_ID_PRODUCT, model));
				}

				/* Add developer page */
				if (model.isGeneration3_5())
				{
					// Generation 3.5 instruments get the InstrumentPage sharing the editor's event
					// manager; the others get the SL3 instrument page.
					addPage(new InstrumentPage(this, PAGE_ID_DEVELOPER, PAGE_ID_DEVELOPER, model, eventManager));
				}
				else
				{
					addPage(new SL3InstrumentPage(this, PAGE_ID_DEVELOPER, PAGE_ID_DEVELOPER, model));
				}
			}
			else
			{
				addPage(new UnconfiguredInstrumentPage(this, PAGE_ID_INSTRUMENT, INSTRUMENT_PROPERTIES_TAB, model));
			}
			/* Return here so we don't get another tab pages */
			return;
		}

		/* Remove existing propertyListener */
		model.removePropertyChangeListener(this);

		/* Deployment page */
		addPage(new DeploymentPage(this, PAGE_ID_DEPLOYMENT, Messages.DatasetSelectionTable_DEPLOYMENT, model));

		/* Configuration page */
		if (model.isGeneration3_5())
		{
			addPage(new Gen4ConfigurationPage(this, PAGE_ID_CONFIGURATION, INSTRUMENT_CONFIGURATION_TAB, model));
		}

		/* Dataset manager page */
		addPage(new DatasetManagerPage(this, PAGE_ID_DATASET_MANAGER, Messages.DatasetGroupNode_DATASETS, model));

		/* Information Page */
		if (model.isGeneration3_5())
		{
			// index is assigned here but then overwritten by the calibration page on the next
			// step.
			index = addPage(new Gen4InformationPage(this, PAGE_ID_INFORMATION, INSTRUMENT_INFORMATION_TAB, model));
		}

		/* Calibration page */
		index = addPage(new Gen4CalibrationPage(this, PAGE_ID_CALIBRATION, INSTRUMENT_CALIBRATION_TAB, model));

		/* Include warning if expiring */
		if (model.isCalibrationRequired())
		{
			// Here the warning icon follows isCalibrationRequired alone, regardless of the
			// expiry-check preference used by the other populate methods.
			setPageImage(index, WARNING_IMAGE);
		}

		/* If factory and not virgin */
		if (isFactory && !model.isSimulated())
		{
			/* Add product info page */
			if (model.hasHierarchicalBus())
			{
				addPage(new com.jalrivio.ruskin.ui.gen4.ProductConfigurationPage(this, PAGE_ID_PRODUCT, PAGE_ID_PRODUCT, model));
			}
			else
			{
				addPage(new ProductConfigurationPage(this, PAGE_ID_PRODUCT, PAGE_ID_PRODUCT, model));
			}
			/* Add developer page */
			if (model.isGeneration3_5())
			{
				addPage(new InstrumentPage(this, PAGE_ID_DEVELOPER, PAGE_ID_DEVELOPER, model, eventManager));
			}
			else
			{
				addPage(new SL3InstrumentPage(this, PAGE_ID_DEVELOPER, PAGE_ID_DEVELOPER, model));
			}
		}
	}

	/**
	 * Coda SL3 pages: a virgin instrument outside real factory mode gets no pages, while a
	 * configured one gets the Coda configuration page followed by the usual information, download,
	 * calibration, parameters and factory pages.
	 */
	private void populateSL3CodaPages(SL3CodaClientModel clm, boolean isFactory) throws PartInitException
	{
		setPartName(clm.getInstrumentNameSerialNumberIdentifier());

		/* Check if supported */
		if (!clm.isSupported())
		{
			addPage(new UnsupportedInstrumentPage(this, PAGE_ID_INSTRUMENT, INSTRUMENT_UNSUPPORTED_TAB, clm));
			return;
		}

		/* If initializing */
		if (clm.isInitialising() || clm.isAutoDeploying())
		{
			clm.addPropertyChangeListener(this);
			addPage(new L2InitialisationPage(this, "Connecting", PAGE_TEXT_CONNECTING, clm));
			return;
		}

		// Assigned by the information page before it is used for the calibration index.
		int index = 0;

		/* If factory and virgin */
		if (clm.isVirgin())
		{
			/* If factory page is required */
			if (isFactory && !clm.isSimulated())
			{
				/* Configuration page */
				addPage(new ProductConfigurationPage(this, PAGE_ID_PRODUCT, PAGE_ID_PRODUCT, clm));

				/* Factory page */
				addPage(new SL3InstrumentPage(this, PAGE_ID_DEVELOPER, PAGE_ID_DEVELOPER, clm));

			}

		}
		else
		{
			/* Remove existing propertyListener */
			clm.removePropertyChangeListener(this);

			/* Config page */

			addPage(new com.jalrivio.ruskin.ui.pages.solo3.coda.ConfigurationPage(this, PAGE_ID_CONFIGURATION, INSTRUMENT_CONFIGURATION_TAB, clm));

			/* Information Page */
			index = addPage(new InformationPage(this, PAGE_ID_INFORMATION, INSTRUMENT_INFORMATION_TAB, clm));

			/* Download page */
			if (RuntimeOptions.isCalibrationAuthorized())
			{
				index = addPage(new FactoryDownloadPage(this, PAGE_ID_DOWNLOAD, INSTRUMENT_DOWNLOAD_TAB, clm));
			}

			/* Calibration page */
			index = !clm.isVirgin() ? index + 1 : index;
			// Inside this branch the instrument is not virgin, so the information index is always
			// advanced by one: information 1 gives calibration 2, or 3 after a download page.
			index = addPage(new CalibrationPage(this, PAGE_ID_CALIBRATION, INSTRUMENT_CALIBRATION_TAB, clm, index));

			/* Include warning if expiring */
			if (RBRPreferences.isCalibrationExpiryCheckEnabled())
			{
				/* Check if any warnings are required */
				if (clm.isCalibrationRequired())
				{
					setPageImage(index, WARNING_IMAGE);
				}
			}

			if (!clm.getParameters().getInstrumentSettings().isEmpty())
			{
				/* Parameters page */
				addPage(new ParametersConfigurationTab(this, PAGE_ID_PARAMETERS, DATASET_PARAMETERS, clm));
			}

			/* If factory and not virgin */
			if (isFactory && !clm.isSimulated())
			{
				/* Configuration page */
				addPage(new ProductConfigurationPage(this, PAGE_ID_PRODUCT, PAGE_ID_PRODUCT, clm));

				/* Factory page */
				addPage(new SL3InstrumentPage(this, PAGE_ID_DEVELOPER, PAGE_ID_DEVELOPER, clm));
			}
		}
	}

	/**
	 * SL3 pages follow the Logger3 order, but use the SL3 developer page and add parameters only
	 * when settings exist.
	 */
	private void populateSL3Pages(SL3ClientModel clm, boolean isFactory) throws PartInitException
	{

		/* Add name to page */
		setPartName(clm.getInstrumentNameSerialNumberIdentifier());

		/* Check if supported */
		if (!clm.isSupported())
		{
			addPage(new UnsupportedInstrumentPage(this, PAGE_ID_INSTRUMENT, INSTRUMENT_UNSUPPORTED_TAB, clm));
			return;
		}

		/* If initializing */
		if (clm.isInitialising() || clm.isAutoDeploying())
		{
			clm.addPropertyChangeListener(this);
			// The connecting page's title is given as a literal here, not through the shared
			// constant.
			addPage(new L2InitialisationPage(this, PAGE_ID_INSTRUMENT, "Connecting", clm));
			return;
		}

		/* If factory and virgin */
		if (clm.isVirgin())
		{
			if (isFactory && !clm.isSimulated())
			{
				/* Product configuration page */
				addPage(new ProductConfigurationPage(this, PAGE_ID_PRODUCT, PAGE_ID_PRODUCT, clm));

				/* Factory page */
				addPage(new SL3InstrumentPage(this, PAGE_ID_DEVELOPER, PAGE_ID_DEVELOPER, clm));
			}
			else
			{
				addPage(new UnconfiguredInstrumentPage(this, PAGE_ID_INSTRUMENT, INSTRUMENT_PROPERTIES_TAB, clm));
			}
			/* Return here so we don't get another tab page */
			return;
		}

		/* Remove existing propertyListener */
		clm.removePropertyChangeListener(this);

		/* Configuration page */
		addPage(new ConfigurationPage(this, PAGE_ID_CONFIGURATION, INSTRUMENT_CONFIGURATION_TAB, clm));

		/* Information page */
		int index = addPage(new InformationPage(this, PAGE_ID_INFORMATION, INSTRUMENT_INFORMATION_TAB, clm));

		/* Download page */
		if (RuntimeOptions.isCalibrationAuthorized())
		{
			index = addPage(new FactoryDownloadPage(this, PAGE_ID_DOWNLOAD, INSTRUMENT_DOWNLOAD_TAB, clm));
		}

		/* Calibration page */
		index = !clm.isVirgin() ? index + 1 : index;
		// Information at 1 gives calibration index 2, or 3 when the download page was added at 2.
		index = addPage(new CalibrationPage(this, PAGE_ID_CALIBRATION, INSTRUMENT_CALIBRATION_TAB, clm, index));

		/* Include warning if expiring */
		if (RBRPreferences.isCalibrationExpiryCheckEnabled())
		{
			/* Check if any warnings are required */
			if (clm.isCalibrationRequired())
			{
				setPageImage(index, WARNING_IMAGE);
			}
		}

		if (!clm.getParameters().getInstrumentSettings().isEmpty())
		{
			/* Parameters page */
			addPage(new ParametersConfigurationTab(this, PAGE_ID_PARAMETERS, DATASET_PARAMETERS, clm));
		}

		/* If factory and not virgin */
		if (isFactory && !clm.isSimulated())
		{
			/* Product configuration page */
			addPage(new ProductConfigurationPage(this, PAGE_ID_PRODUCT, PAGE_ID_PRODUCT, clm));

			/* Factory page */
			addPage(new SL3InstrumentPage(this, PAGE_ID_DEVELOPER, PAGE_ID_DEVELOPER, clm));
		}
	}

	/**
	 * Solo2 pages add a firmware-upgrade step before the virgin check. The download page also
	 * needs a non-simulated instrument, and the parameters page is always added.
	 */
	private void populateSolo2Pages(Solo2ClientModel clm, boolean isFactory) throws PartInitException
	{

		/* Add name to page */
		setPartName(clm.getInstrumentNameSerialNumberIdentifier());

		/* Check if supported */
		if (!clm.isSupported())
		{
			addPage(new UnsupportedInstrumentPage(this, PAGE_ID_INSTRUMENT, INSTRUMENT_UNSUPPORTED_TAB, clm));
			return;
		}

		/* If initializing */
		if (clm.isInitialising() || clm.isAutoDeploying())
		{
			clm.addPropertyChangeListener(this);
			addPage(new L2InitialisationPage(this, "Instrument", "Connecting", clm));
			return;
		}

		// When the model asks for the firmware update page, the editor shows only that page, plus
		// the factory page in factory mode, and returns.
		if (clm.showMagicFirmwareUpdatePage())
		{
			addPage(new Solo2UpdateForMagicSchemePage(this, PAGE_ID_INSTRUMENT, "Firmware upgrade", clm));

			// Outside factory mode the editor listens to the model, so a later property change can
			// make propertyChange rebuild the pages.
			if (isFactory && !clm.isSimulated())
			{
				addPage(new SL3InstrumentPage(this, PAGE_ID_FACTORY, PAGE_ID_FACTORY, clm));
			}
			else
			{
				// add listener that triggers the page to change.
				clm.addPropertyChangeListener(this);
			}
			return;
		}

		/* If factory and virgin */
		if (clm.isVirgin())
		{
			if (isFactory && !clm.isSimulated())
			{
				/* Factory page */
				addPage(new SL3InstrumentPage(this, PAGE_ID_FACTORY, PAGE_ID_FACTORY, clm));
			}
			else
			{
				addPage(new UnconfiguredInstrumentPage(this, PAGE_ID_INSTRUMENT, INSTRUMENT_PROPERTIES_TAB, clm));
			}
			/* Return here so we don't get another tab page */
			return;
		}

		/* Remove existing propertyListener */
		clm.removePropertyChangeListener(this);

		/* Configuration page */
		addPage(new ConfigurationPage(this, PAGE_ID_CONFIGURATION, INSTRUMENT_CONFIGURATION_TAB, clm));

		/* Information page */
		int index = addPage(new InformationPage(this, PAGE_ID_INFORMATION, INSTRUMENT_INFORMATION_TAB, clm));

		/* Download page */
		if (RuntimeOptions.isCalibrationAuthorized() && !clm.isSimulated())
		{
			// Simulated instruments never get the download page, even with calibration
			// authorisation.
			index = addPage(new FactoryDownloadPage(this, PAGE_ID_DOWNLOAD, INSTRUMENT_DOWNLOAD_TAB, clm));
		}

		/* Calibration page */
		index = !clm.isVirgin() ? index + 1 : index;
		index = addPage(new CalibrationPage(this, PAGE_ID_CALIBRATION, INSTRUMENT_CALIBRATION_TAB, clm, index));

		/* Include warning if expiring */
		if (RBRPreferences.isCalibrationExpiryCheckEnabled())
		{
			/* Check if any warnings are required */
			if (clm.isCalibrationRequired())
			{
				setPageImage(index, WARNING_IMAGE);
			}
		}

		/* Parameters page */
		addPage(new ParametersConfigurationTab(this, PAGE_ID_PARAMETERS, DATASET_PARAMETERS, clm));

		/* If factory and not virgin */
		if (isFactory && !clm.isSimulated())
		{
			/* Factory page */
			addPage(new SL3InstrumentPage(this, PAGE_ID_FACTORY, PAGE_ID_FACTORY, clm));
		}
	}

	/**
	 * Realtime Solo2 models show a single page: connecting while initialising, the unconfigured
	 * page when virgin, otherwise the Coda configuration page titled as the schedule tab.
	 */
	private void populateSolo2RTPages(Solo2ClientModel clm) throws PartInitException
	{

		setPartName(clm.getInstrumentNameSerialNumberIdentifier());

		if (!clm.isSupported())
		{
			addPage(new UnsupportedInstrumentPage(this, PAGE_ID_INSTRUMENT, INSTRUMENT_UNSUPPORTED_TAB, clm));
			return;
		}

		if (clm.isInitialising() || clm.isAutoDeploying())
		{
			clm.addPropertyChangeListener(this);
			// The page is created with an empty title and named through its returned index.
			final int index = addPage(new L2InitialisationPage(this, PAGE_ID_INSTRUMENT, EMPTY, clm));
			setPageText(index, PAGE_TEXT_CONNECTION);
		}
		else
		{
			/* Remove existing propertyListener */
			clm.removePropertyChangeListener(this);

			int index = 0;

			if (clm.isVirgin())
			{
				index = addPage(new UnconfiguredInstrumentPage(this, PAGE_ID_INSTRUMENT, EMPTY, clm));
				setPageText(index, INSTRUMENT_PROPERTIES_TAB);
			}
			else
			{
				index = addPage(new com.jalrivio.ruskin.ui.pages.solo3.coda.ConfigurationPage(this, PAGE_ID_INSTRUMENT, EMPTY, clm));
				setPageText(index, INSTRUMENT_SCHEDULE_TAB);
			}

			// The information dialog appears only on the first realtime connection recorded in
			// preferences; the flag is set before the dialog is queued, so later rebuilds do not
			// show it again.
			if (!RBRPreferences.isPreviouslyConnectedRealtimeLogger())
			{
				RBRPreferences.setPreviouslyConnectedRealtimeLogger(true);
				final String realtimeDirectory = RBRPreferences.getRealtimeDirectory();
				// The dialog is queued on the UI thread instead of opening while pages are being
				// built; its message ends with the realtime directory read just above.
				PlatformUI.getWorkbench().getDisplay()
						.asyncExec(() -> MessageDialog
								.openInformation(new Shell(Display.getDefault().getActiveShell(), SWT.NONE),
										REALTIME_INFORMATION_DIALOG_TITLE,
										REALTIME_INFORMATION_DIALOG_MESSAGE + realtimeDirectory));
			}
		}
	}

	/**
	 * Reached only from populateL2Pages for Solo models, after the same support and initialising
	 * checks have passed there. Factory page selection uses the same three-way choice as Logger2,
	 * with the SL3 instrument page for front-end communication.
	 */
	private void populateSoloPages(ClientL2Model clm, boolean isFactory) throws PartInitException
	{
		setPartName(clm.getInstrumentNameSerialNumberIdentifier());

		/* Check if supported */
		if (!clm.isSupported())
		{
			addPage(new UnsupportedInstrumentPage(this, PAGE_ID_INSTRUMENT, INSTRUMENT_UNSUPPORTED_TAB, clm));
			return;
		}

		/* If initializing */
		if (clm.isInitialising() || clm.isAutoDeploying())
		{
			clm.addPropertyChangeListener(this);
			final int index = addPage(new L2InitialisationPage(this, PAGE_ID_INSTRUMENT, EMPTY, clm));
			setPageText(index, PAGE_TEXT_CONNECTION);
			return;
		}

		/* Check if factory and virgin */
		if (clm.isVirgin())
		{
			if (isFactory && !clm.isSimulated())
			{
				if (clm.getFactoryModel().hasFrontEndCommunication())
				{
					addPage(new SL3InstrumentPage(this, PAGE_ID_FACTORY, PAGE_ID_FACTORY, clm));
				}
				else if (clm.wasLoggingWhenInterrogated())
				{
					addPage(new L2FactoryWhileLoggingPage(this, PAGE_ID_FACTORY, PAGE_ID_FACTORY, clm));
				}
				else
				{
					addPage(new L2PreConfiguredFactoryPage(this, PAGE_ID_FACTORY, PAGE_ID_FACTORY, clm));
				}

			}
			else
			{
				addPage(new UnconfiguredInstrumentPage(this, PAGE_ID_INSTRUMENT, INSTRUMENT_PROPERTIES_TAB, clm));
			}
			/* Return here so we don't get another tab pages */
			return;
		}

		/* Remove existing propertyListener */
		clm.removePropertyChangeListener(this);

		/* Configuration page */
		addPage(new ConfigurationPage(this, PAGE_ID_CONFIGURATION, INSTRUMENT_CONFIGURATION_TAB, clm));

		/* Information Page */
		int index = addPage(new InformationPage(this, PAGE_ID_INFORMATION, INSTRUMENT_INFORMATION_TAB, clm));

		/* Download page */
		if (RuntimeOptions.isCalibrationAuthorized() && !clm.isSimulated())
		{
			index = addPage(new FactoryDownloadPage(this, PAGE_ID_DOWNLOAD, EMPTY, clm));
			setPageText(index, INSTRUMENT_DOWNLOAD_TAB);
		}

		/* Calibration page */
		index = !clm.isVirgin() ? index + 1 : index;
		index = addPage(new CalibrationPage(this, PAGE_ID_CALIBRATION, INSTRUMENT_CALIBRATION_TAB, clm, index));

		/* Include warning if expiring */
		if (RBRPreferences.isCalibrationExpiryCheckEnabled())
		{
			/* Check if any warnings are required */
			if (clm.isCalibrationRequired())
			{
				setPageImage(index, WARNING_IMAGE);
			}
		}
		// The calibration tab text is set again after adding, overriding the title the page was
		// built with.
		setPageText(index, INSTRUMENT_CALIBRATION_TAB);

		/* If factory and not virgin */
		if (RuntimeOptions.isFactory() && !clm.isSimulated())
		{
			// This block reads RuntimeOptions.isFactory directly and does not use the isFactory
			// argument; the chosen page is then titled through its returned index.
			if (clm.getFactoryModel().hasFrontEndCommunication())
			{
				index = addPage(new SL3InstrumentPage(this, PAGE_ID_FACTORY, PAGE_ID_FACTORY, clm));
			}
			else if (clm.wasLoggingWhenInterrogated())
			{
				index = addPage(new L2FactoryWhileLoggingPage(this, PAGE_ID_FACTORY, EMPTY, clm));
			}
			else
			{
				index = addPage(new L2PreConfiguredFactoryPage(this, PAGE_ID_FACTORY, EMPTY, clm));
			}

			setPageText(index, PAGE_ID_FACTORY);
		}
	}

	/**
	 * TCal service pages are named after the service. The set-point configuration page appears
	 * only in TCal-server mode, and the Hart export page is always added.
	 */
	private void populateTcalPages(ClientTCalModel ctm) throws PartInitException
	{

		setPartName(ctm.getServiceName());

		/* Check if the application ran in server mode */
		if (RuntimeOptions.isTcalServer())
		{
			addPage(new TCalConfigurationPage(this, "Instrument", "Set point configuration", ctm));
		}

		/* Add hart file export page */
		addPage(new HartSavePage(this, "Instrument", "Hart file export", ctm));
	}

	/**
	 * Handles its own page failure instead of passing it to addPages, so a failing winch page only
	 * logs the message and leaves the editor with no page.
	 */
	private void populateWinchPages(Winch winch)
	{

		try
		{

			// Glissando V2 winches are named by serial number and other winches by display
			// address; the part name is the winch model, a space, then this identifier.
			final String identifier = winch instanceof GlissandoV2 ? winch.getSerialNumber() : winch.getDisplayAddress();

			setPartName(winch.getModel() + " " + identifier);
			addPage(winch instanceof GlissandoV2 ? new GlissandoControlPage(this, "Winch", "Control", winch)
					: new WinchControlPage(this, "Winch", "Control", winch));
		}
		catch (PartInitException e)
		{
			LOG.error("Failed to create winch pages: " + e.getMessage());
		}
	}

	/**
	 * Listens to models registered during initialising. A rebuild is requested when an instrument
	 * or UI logger model reports that it is no longer initialising, and on any event from a winch.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		// Events from other sources, or from models that are still initialising, leave this false
		// and change nothing.
		boolean initialisingFinished = false;

		/* Listen for initialisation changes */
		if (event.getSource() instanceof IInstrument)
		{
			final IInstrument instrument = (IInstrument) event.getSource();
			if (!instrument.isInitialising())
			{
				/* Update page */
				initialisingFinished = true;
			}
		}
		else if (event.getSource() instanceof UILoggerModel)
		{
			final UILoggerModel logger = (UILoggerModel) event.getSource();
			if (!logger.isInitialising())
			{
				initialisingFinished = true;
			}
		}
		else if (event.getSource() instanceof Winch)
		{
			initialisingFinished = true;
		}

		/* Update page if required */
		if (initialisingFinished)
		{
			// The rebuild is posted to the display thread, so it runs after the current event has
			// been delivered and removes every page before adding the new set.
			PlatformUI.getWorkbench().getDisplay().asyncExec(() -> createContent());
		}
	}

	/**
	 * Reuses this editor for a new selection: the input is replaced and every page rebuilt, unless
	 * the editor is closing or the new input equals the current one, in which case the pages stay
	 * as they are.
	 */
	@Override
	public void reloadPage(IEditorInput input)
	{

		/* If page equals, nothing is required */
		if (isClosing || input.equals(getEditorInput()))
		{
			return;
		}

		/* Update input */
		setInput(input);
		createContent();

	}

	private static boolean runInDemoMode()
	{
		return RBRPreferences.loadDeveloperDemoUI();
	}

	/**
	 * Public entry point for pages to change a tab icon, passing the index and image to the form
	 * editor's setPageImage.
	 */
	public void setPageImageWarning(int index, Image image)
	{
		setPageImage(index, image);
	}

	/**
	 * The Integer index is unboxed before setPageText is called with it and the new tab text.
	 */
	@Override
	public void setPageName(Integer index, String name)
	{
		setPageText(index, name);
	}

	/**
	 * Returns true as soon as any flag is set: {false, false, true} gives true, and an empty array
	 * gives false.
	 */
	private boolean showCalibrationWarning(boolean[] requirements)
	{

		for (boolean required : requirements)
		{
			if (required)
			{
				return true;
			}
		}

		return false;
	}
}
