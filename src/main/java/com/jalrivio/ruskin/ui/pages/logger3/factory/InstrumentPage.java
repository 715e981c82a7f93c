/*
 * Builds the factory-setup form page for a logger: a configuration tab made by InstrumentTab, then
 * a status label above a row of action buttons. The page listens for property changes on the
 * L2FactoryModel. Each change re-runs validation (channel count and visibility, sensor selections,
 * correction channels, METS pairing, freshwater conductivity correction), which sets the label
 * colour and text and decides whether Store, Revert and Update SF are enabled. Store asks for
 * confirmation, disables every widget, orders the channels and starts FactoryWriteThread. That
 * thread writes the description, waits for SalesforceThread, may reboot, and reports the
 * instrument lost. Worker threads change the UI only through Display.asyncExec, and
 * createFormContent must run before checkDirtyStatus or update, because both use the buttons and
 * label it creates.
 */
package com.jalrivio.ruskin.ui.pages.logger3.factory;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.configuration.json.JSONFileLoadDialog;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.calibration.Equation;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelType;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;
import com.jalrivio.ruskin.ui.logger2.pages.L2FormPage;
import com.jalrivio.ruskin.ui.model.tridente.OpticalClientModel;
import com.jalrivio.ruskin.ui.pages.logger3.factory.listener.ConfigurationTableManagerListener;
import com.jalrivio.ruskin.ui.widgets.ButtonFactory;
import com.jalrivio.ruskin.ui.widgets.CompositeFactory;
import com.jalrivio.ruskin.ui.widgets.LabelFactory;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;
import com.jalrivio.ruskin.ui.widgets.builders.ButtonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Represents the factory setup page for the logger
 */
@SuppressWarnings("PMD.NcssCount")
public class InstrumentPage extends L2FormPage implements IPropertyChangeListener
{
	/**
	 * Limit that tooManyChannelsEnabled checks against: 25 enabled modules raise an error asking
	 * to remove 1, and 24 pass.
	 */
	private static final int MAXIMUM_NUMBER_OF_CHANNELS = 24;
	private static final Logger LOG = Logger.getLogger(InstrumentPage.class);

	private static final String CREATE_CERTIFICATE_BUTTON_LABEL = "Create certificate";
	private static final String CREATE_CERTIFICATE_BUTTON_TOOLTIP =
	    "Creates a personality record which reflects the current state of the logger not the UI";
	private static final String STORE_SETTINGS_BUTTON_LABEL = "Store";
	private static final String REMOVE_ALL_CHANNELS_BUTTON_LABEL = "Remove all channels";
	private static final String REVERT_SETTINGS_BUTTON_LABEL = "Revert settings";
	private static final String LOAD_CONFIGURATION_FILE_BUTTON_LABEL = "Load configuration";
	private static final String LOAD_CONFIGURATION_FILE_BUTTON_TOOLTIP =
	    "Load a configuration from a local json file in order to setup this logger as another was set";
	private static final String UPDATE_SF_BUTTON_LABEL = "Update SF";

	/**
	 * The form body assigned in createFormContent; it is the root that disableAllWidgets and
	 * resetStateOfWidets walk, and it gives the shell for the Store dialogs.
	 */
	public Composite parent;
	private InstrumentTab instrumentTab;
	/**
	 * Picks the style handed to InstrumentTab: 0 on Windows, SWT.NO_BACKGROUND on other platforms.
	 */
	protected boolean isWindows = false;
	protected Composite buttonComp;
	/**
	 * The only non-composite control that disableAllWidgets leaves enabled, so status text stays
	 * readable while the page is locked.
	 */
	public Label messageLabel;
	private Button storeButton;
	/**
	 * Created only for non-developer, non-simulated runs; updateStoreButton touches it only under
	 * the same condition.
	 */
	private Button updateSFButton;
	protected Button revertSettingsButton;
	/**
	 * Created only in developer mode; in other modes it stays null, so the equals test in
	 * resetStateOfWidets never matches.
	 */
	private Button removeAllChannelsButton;
	/**
	 * Captured from the instrument in createFormContent; while true, Revert stays disabled even
	 * when the model is dirty. A successful write clears it.
	 */
	private boolean isVirgin = false;

	protected final ClientL2Model instrument;
	private final L2FactoryModel factoryInstrument;
	private final EventManager eventManager;
	/**
	 * Set when update sees logging, so that the first later update without logging re-enables the
	 * widgets once.
	 */
	private boolean wasLogging = false;

	/**
	 * True until update first sees logging or re-enables widgets; together with wasLogging it
	 * makes update re-enable widgets only once per change of state.
	 */
	public boolean populating = true;
	/**
	 * Set by StoreListener from hasRTSerialConnection and read by FactoryWriteThread after a
	 * successful write, where it takes precedence over requiresReboot.
	 */
	protected boolean isRTRebootRequired = false;

	private final StoreListener storeListener = new StoreListener();
	private final UpdateSFListener updateSFListener = new UpdateSFListener();
	private final RevertButtonListener revertButtonListener = new RevertButtonListener();
	private final CreateCertificateListener createCertificateListener = new CreateCertificateListener();
	private final RemoveChannelListener removeChannelListener = new RemoveChannelListener();
	private final LoadJsonConfigurationFileListener loadJsonConfigurationFileListener =
	    new LoadJsonConfigurationFileListener();

	/**
	 * Validation state: the check methods write these flags and messages, and updateStoreButton
	 * reads them. checkForErrors clears both flags at the start of each pass, and within this
	 * class only the protected setters can raise the warning.
	 */
	private boolean inErrorState = false;
	private boolean inWarningState = false;
	protected String errorMessage;
	private String warningMessage;

	/**
	 * Worker threads started by the Store and Update SF paths; SalesforceThread is polled by
	 * whichever thread started it.
	 */
	private FactoryWriteThread factoryWriteThread;
	private SalesforceThread salesforceThread;

	/**
	 * Set by StoreListener when the edited description's physical memory size differs from the
	 * hardware description's; FactoryWriteThread then reboots after the write.
	 */
	private boolean requiresReboot = false;
	/**
	 * Computed once in developer mode from whether the instrument has channels; resetStateOfWidets
	 * restores this value instead of blindly enabling the button.
	 */
	private boolean enableRemoveAllChannelsButton = false;

	/**
	 * Creates a new instance of this class.
	 *
	 * @param editor The editor to which this page will be added
	 * @param id The id of the page
	 * @param title The title of the page
	 * @param instrument The instrument which will provide the status information and on which factory setup will be
	 *                   performed
	 * @param eventManager Allows listening to and firing events
	 */
	public InstrumentPage(FormEditor editor, String id, String title, ClientL2Model instrument,
	    EventManager eventManager)
	{
		// The base page gets the same instrument; the factory model is taken from it once and
		// reused through getFactoryInstrument.
		super(editor, id, title, instrument);
		this.instrument = instrument;
		this.factoryInstrument = instrument.getFactoryModel();
		this.isWindows = RuntimeOptions.isWindows();
		// Registering here means model changes can arrive before the form exists; propertyChange
		// ignores them while the page is inactive, and dispose removes the listener.
		getFactoryInstrument().addPropertyChangeListener(this);
		this.eventManager = eventManager;
	}

	/**
	 * Checks to see if there are any unsaved changes. If so, the store button enabled
	 */
	public void checkDirtyStatus()
	{
		final boolean isDirty = getFactoryInstrument().isDirty();
		// Revert needs unsaved changes on an instrument that already has a description, so a
		// virgin instrument never offers it.
		revertSettingsButton.setEnabled(isDirty && !isVirgin);
		// Validation and Store enablement are delegated so the label and buttons stay consistent
		// with the dirty flag.
		updateStoreButton(isDirty);
	}

	/**
	 * Checks to make sure that the selected configuration is valid. Sets the registered error message
	 */
	private void checkForErrors()
	{
		// Clearing first keeps flags from a previous pass from lingering when the problem has been
		// fixed.
		setIsInWarningState(false);
		setIsInErrorState(false);

		// The detailed checks run only with at least one visible enabled channel and at most 24
		// enabled; otherwise the message set by those two checks stands. Both detailed checks
		// always run, so an error from checkValidConfiguration replaces a sensor error message.
		if (isAtLeastOneChannelEnabled()
		    && !tooManyChannelsEnabled())
		{
			checkSensorSelections();
			checkValidConfiguration();
		}
	}

	/**
	 * Ensures that all required sensors are selected for the enabled channels and that all selected
	 * correction channels are valid
	 */
	protected void checkSensorSelections()
	{
		// Developers and serials that SalesforceManager rejects skip all sensor checks, so such
		// configurations pass this stage unconditionally.
		if (RuntimeOptions.isDeveloper() || !SalesforceManager.isValidSerial(getFactoryInstrument().getSerialID()))
		{
			return;
		}

		// verify the types of sensors have been selected. Begin by going through the modules...
		for (final AbstractFEModule module : getFactoryInstrument().getConfiguredModules())
		{
			final L2ChannelType type = new L2ChannelType(module.getChannel().getChannel());
			if (module.getChannel().isEnabled())
			{
				// Only non-derived temperature or pressure channels that are not BPR need a chosen
				// sensor; the correction check below applies to every enabled channel.
				if (!type.isDerived())
				{
					if (type.isTemperatureChannel() || type.isPressureChannel())
					{
						if (!type.isBPRChannel())
						{
							final String selectedSensor = module.getChannel().getSensorProperty().getOption();
							// The default option means nothing has been picked yet; the check
							// stops at the first such channel.
							if (selectedSensor.equals(SalesforceManager.getDefaultOption()))
							{
								setIsInErrorState(true);
								errorMessage = "Must select a sensor type for channel " + module.getChannel().getIndex();
								return;
							}
							else if (type.isPressureChannel())
							{
								final String part;
								// A pressure module with a sensor serial but no sensor object
								// still needs a serial entered; the message names the part by
								// rating.
								if (module.getSensor() == null && module.hasSensorSerial())
								{
									final String rating = module.getChannel().getSensorProperty().getOption();
									// The rating is the first space-separated word of the option
									// with commas removed: "1,000 ..." gives 1000, so PA9; "2,000
									// ..." gives PA8; an empty option gives PA8. parseInt throws
									// if that word is not an integer.
									if (!rating.isEmpty()
									    && Integer.parseInt(rating.split(" ")[0].replace(",", "")) <= 1000)
									{
										part = "PA9";
									}
									else
									{
										part = "PA8";
									}
									setIsInErrorState(true);
									errorMessage =
									    String.format("Must enter a sensor serial number for the %s on channel %d", part,
									        module.getChannel().getIndex());
									return;
								}
							}
						}
					}
				}

				// ensure all correction channels are set
				if (module.getChannel().getCorrectionChannelAddress().length != 0 &&
				    !module.getChannel().getChannel().isMeasurementCountChannel())
				{
					boolean error = true;
					for (final int address : module.getChannel().getCorrectionChannelAddress())
					{
						if (address > 0)
						{
							error = false;
							break;
						}
					}
					if (error)
					{
						setIsInErrorState(true);
						errorMessage = String.format("Missing correction channels for channel %d",
						    module.getChannel().getIndex());
						return;
					}
				}
			}
		}
	}

	/**
	 * Makes sure that no invalid configurations are selected for installation on the logger
	 */
	private void checkValidConfiguration()
	{
		// One pass over the enabled modules checks hidden-channel ordering and notes which METS
		// channels are present.
		boolean containsMetsMeth = false;
		boolean containsMetsTemp = false;
		boolean foundHiddenChannel = false;

		for (final AbstractFEModule module : getFactoryInstrument().getConfiguredModules())
		{
			if (module.getChannel().isEnabled())
			{
				// Once an enabled concealed channel is seen, any later enabled visible one is an
				// error. For enabled channels visible, hidden, visible, the error comes at the
				// third. Disabled modules are ignored.
				if (module.getChannel().isStatusConcealed())
				{
					foundHiddenChannel = true;
				}
				if (foundHiddenChannel)
				{
					if (module.getChannel().isStatusVisible())
					{
						setIsInErrorState(true);
						errorMessage = "Hidden channels must be placed at the end of the channel list";
						return;
					}
				}
				if (module.getChannel().getChannel().equals(L2ChannelKeyEnum.METS_METHANE))
				{
					containsMetsMeth = true;
					// The scan stops as soon as both METS channels have been found.
					if (containsMetsTemp)
						break;
				}
				else if (module.getChannel().getChannel().equals(L2ChannelKeyEnum.TEMPERATURE_METS))
				{
					containsMetsTemp = true;
					if (containsMetsMeth)
						break;
				}
			}
		}

		// Exactly one of the two METS channels is an error; both or neither pass.
		if ((containsMetsMeth && !containsMetsTemp)
		    || (containsMetsTemp && !containsMetsMeth))
		{
			setIsInErrorState(true);
			errorMessage =
			    "There is only one METS sensor chosen. You need to select both temperature and methane";
			return;
		}

		// Each enabled freshwater inductive conductivity channel must use 6 or 7 as the correction
		// address at the equation's temperature order. Any other value, including 0, sets the
		// error, and the loop goes on without returning.
		for (final AbstractFEModule module : getFactoryInstrument().getConfiguredModules())
		{
			final L2ChannelType type = new L2ChannelType(module.getChannel().getChannel());
			if (type.isConductivityChannel())
			{
				if ((module.getChannel().isEnabled()) &&
				    module.getChannel().getChannel().equals(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE_FW))
				{
					final Equation e = Equation.get(module.getChannel().getChannel().getCalibrationEquation());
					final int[] addresses = module.getChannel().getCorrectionChannelAddress();
					final int temperatureCorrectionModuleAddress = addresses[e.getTemperatureOrder()];
					if ((temperatureCorrectionModuleAddress != 6) && (temperatureCorrectionModuleAddress != 7))
					{
						setIsInErrorState(true);
						errorMessage = "Freshwater conductivity requires an internal " +
						    "thermistor be enabled for correction";
					}
				}
			}
		}
	}

	/**
	 * Creates the message label and the row of action buttons below the logger section
	 */
	protected void createButtonDisplay(Composite parent)
	{
		// Store and Revert are created disabled; checkDirtyStatus enables them once there are
		// valid unsaved changes.
		buttonComp = CompositeFactory.getComposite(parent, 8, 0, 0);
		buttonComp.setBackground(Colours.WHITE);

		messageLabel = LabelFactory.getLabel(buttonComp, "", 400, true, false, 8, 1);
		messageLabel.setBackground(Colours.WHITE);

		storeButton = ButtonFactory.getPushButton(buttonComp, STORE_SETTINGS_BUTTON_LABEL, storeListener, false);
		final GridData storeButtonGD = new GridData();
		storeButtonGD.horizontalAlignment = SWT.LEFT;
		storeButton.setLayoutData(storeButtonGD);

		revertSettingsButton =
		    ButtonFactory.getPushButton(buttonComp, REVERT_SETTINGS_BUTTON_LABEL, revertButtonListener, false);
		ButtonFactory.getPushButton(buttonComp, LOAD_CONFIGURATION_FILE_BUTTON_LABEL,
		    LOAD_CONFIGURATION_FILE_BUTTON_TOOLTIP, loadJsonConfigurationFileListener);
		ButtonFactory.getPushButton(buttonComp, CREATE_CERTIFICATE_BUTTON_LABEL, CREATE_CERTIFICATE_BUTTON_TOOLTIP,
		    createCertificateListener);
		// Developers get Remove all channels and non-developers on a real instrument get Update
		// SF, so a simulated instrument in non-developer mode gets neither.
		if (RuntimeOptions.isDeveloper())
		{
			enableRemoveAllChannelsButton = (instrument.getChannels().length > 0);
			removeAllChannelsButton = ButtonFactory.getPushButton(buttonComp, REMOVE_ALL_CHANNELS_BUTTON_LABEL,
			    removeChannelListener, enableRemoveAllChannelsButton);
		}
		else if (!RuntimeOptions.isDeveloper() && !instrument.isSimulated())
		{
			updateSFButton =
			    ButtonFactory.getPushButton(buttonComp, UPDATE_SF_BUTTON_LABEL, updateSFListener, false);
		}

		// Restore configuration is offered only for optical instruments, which
		// RestoreConfigurationListener relies on when it casts.
		if (instrument instanceof OpticalClientModel)
			ButtonBuilder.getBuilder(buttonComp, SWT.PUSH).withText("Restore configuration")
			    .withSelectionListener(new RestoreConfigurationListener()).withBackground(null).build();

		RBRButton.getPush(buttonComp, "Configuration", new ConfigurationTableManagerListener(instrument, eventManager));
	}

	/**
	 * @see org.eclipse.ui.forms.editor.FormPage#createFormContent(org.eclipse.ui.forms.IManagedForm)
	 */
	@Override
	protected void createFormContent(IManagedForm managedForm)
	{
		super.createFormContent(managedForm);
		final ScrolledForm form = managedForm.getForm();
		// Zero margins and spacing are applied to both the body and its parent, so the logger
		// section and the button row sit flush.
		final GridLayout formGL = new GridLayout();
		formGL.marginWidth = 0;
		formGL.verticalSpacing = 0;
		formGL.marginHeight = 0;
		form.getBody().setLayout(formGL);
		form.getParent().setLayout(formGL);
		form.getBody().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		parent = form.getBody();

		// isVirgin is read before the sections are built, so the first checkDirtyStatus already
		// sees it.
		isVirgin = instrument.isVirgin();
		createLoggerSection(parent);
		createButtonDisplay(parent);
		// Runs last so the initial logging or interrogation state immediately disables or
		// re-enables the widgets just created.
		update();
	}

	/**
	 * Creates the logger section. Can be overridden to provide an alternative interface
	 */
	protected void createLoggerSection(Composite parent)
	{
		// Stored through the setter so subclasses overriding this method can install a different
		// tab the rest of the page still uses.
		setInstrumentTab(new InstrumentTab(this, getFactoryInstrument(), instrument, parent,
		    isWindows ? 0 : SWT.NO_BACKGROUND));
	}

	/**
	 * Intentionally does nothing
	 */
	@Override
	protected void populate()
	{
	}

	/**
	 * Recursively disables all widgets within this page
	 *
	 * @param control The widget to recursively disable
	 */
	public void disableAllWidgets(Control control)
	{
		// Runnables queued with asyncExec can run after the page has closed, and SWT throws on
		// access to disposed widgets, so disposed controls are skipped.
		if (control.isDisposed() || control.getParent().isDisposed())
		{
			return;
		}

		// Composites are disabled and then walked; among leaf controls only messageLabel stays
		// enabled.
		if (control instanceof Composite)
		{
			control.setEnabled(false);
			for (final Control child : ((Composite) control).getChildren())
			{
				disableAllWidgets(child);
			}
		}
		else
		{
			if (control.equals(messageLabel))
			{
				control.setEnabled(true);
			}
			else
			{
				control.setEnabled(false);
			}
		}
	}

	/**
	 * Displays a message advising the user that the instrument will need to be rebooted
	 */
	private void displayRebootMessage()
	{
		// Queued to the UI thread because reboot is called from FactoryWriteThread; asyncExec does
		// not wait, so the reboot command is sent without waiting for the user to close the
		// dialog.
		Display.getDefault().asyncExec(
		    () -> MessageDialog.openInformation(Display.getDefault().getActiveShell(), "Instrument reboot required",
		        "If the instrument does not re-appear please disconnect and reconnect your USB connection to the instrument"));
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.forms.editor.IFormPage#dispose()
	 */
	@Override
	public void dispose()
	{
		// Unregisters first so the model stops calling checkDirtyStatus on widgets being disposed.
		getFactoryInstrument().removePropertyChangeListener(this);
		if (getInstrumentTab() != null)
		{
			getInstrumentTab().dispose();
		}
		super.dispose();
	}

	/**
	 * Determines if there is at least one channel selected to be part of this instrument's configuration
	 *
	 * @return True if there is at least one channel selected
	 */
	private boolean isAtLeastOneChannelEnabled()
	{
		// Returns true at the first enabled visible module and clears any error set by modules
		// before it. With no configured modules it returns false without raising the error state.
		for (final AbstractFEModule module : getFactoryInstrument().getConfiguredModules())
		{
			if (module.getChannel().isEnabled() && module.getChannel().isStatusVisible())
			{
				setIsInErrorState(false);
				return true;
			}
			else
			{
				setIsInErrorState(true);
				errorMessage = "At least one channel must be enabled and visible";
			}
		}
		return false;
	}

	private boolean isInErrorState()
	{
		return inErrorState;
	}

	private boolean isInWarningState()
	{
		return inWarningState;
	}

	/**
	 * @return true if the attached instrument is currently logging data
	 */
	public boolean isLoggingEnabled()
	{
		return instrument.isLoggingEnabled();
	}

	public boolean isVirgin()
	{
		return isVirgin;
	}

	/**
	 * Orders the configured modules and updates the latency and read times
	 */
	protected void orderChannels()
	{
		// Called just before the write so the description is stored in order, with latency and
		// read times matching that order.
		getFactoryInstrument().orderConfiguredModules();
		getFactoryInstrument().updateLatencyAndReadTimes();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		// Inactive pages ignore changes; the revert, load and store paths call checkDirtyStatus
		// themselves when needed.
		if (!isActive())
		{
			// do not trigger updates if this page is not active
			return;
		}
		checkDirtyStatus();
	}

	/**
	 * Shows the reboot message and reboots the instrument.
	 */
	public void reboot()
	{
		// Communication failures are only logged; the message dialog has already been queued by
		// then.
		try
		{
			displayRebootMessage();
			getFactoryInstrument().reboot();
		}
		catch(final InstrCommException e)
		{
			LOG.error(e.getMessage());
		}
	}

	/**
	 * Shows the reboot message and reboots the instrument through the RT serial connection.
	 */
	private void rebootRT()
	{
		try
		{
			displayRebootMessage();
			getFactoryInstrument().rebootRT();
		}
		catch(final InstrCommException e)
		{
			LOG.error(e.getMessage());
		}
	}

	/**
	 * Recursively enables all widgets within this page
	 *
	 * @param control The widget to recursively enable
	 */
	private void resetStateOfWidets(Control control)
	{
		// Mirror of disableAllWidgets: everything is enabled except Remove all channels, which
		// goes back to the state computed when it was created.
		if (control.isDisposed()) return;

		if (control instanceof Composite)
		{
			control.setEnabled(true);
			for (final Control child : ((Composite) control).getChildren())
			{
				resetStateOfWidets(child);
			}
		}
		else
		{
			if (control.equals(removeAllChannelsButton))
			{
				control.setEnabled(enableRemoveAllChannelsButton);
			}
			else
			{
				control.setEnabled(true);
			}
		}
	}

	/**
	 * Recursively enables all widgets
	 */
	public void resetStateOfWidets(Control control, boolean checkDirtyStatus)
	{
		// After the blanket enable, InstrumentTab reapplies its own control rules; the optional
		// dirty check may then disable Store and Revert, and update disables everything again if
		// the logger is logging.
		resetStateOfWidets(control);
		getInstrumentTab().finishPopulate();
		getInstrumentTab().updateTableControls();

		if (checkDirtyStatus)
		{
			checkDirtyStatus();
		}

		update();
	}

	/**
	 * Checks to see if the reboot should go through the RT serial connection.
	 *
	 * @return true if serial streaming is allowed by the description
	 */
	protected boolean hasRTSerialConnection()
	{
		// True when the description allows serial streaming; StoreListener then requests a reboot
		// through the RT serial connection.
		return getFactoryInstrument().getDescription().isSerialStreamingAllowed();
	}

	protected void setErrorMessage(String message)
	{
		this.errorMessage = message;
	}

	protected void setIsInErrorState(boolean error)
	{
		this.inErrorState = error;
	}

	protected void setIsInWarningState(boolean warning)
	{
		this.inWarningState = warning;
	}

	protected void setWarningMessage(String message)
	{
		this.warningMessage = message;
	}

	/**
	 * Determines if the user has requested that more than MAXIMUM_NUMBER_OF_CHANNELS are operable
	 *
	 * @return True if more than 24 channels are requested
	 */
	private boolean tooManyChannelsEnabled()
	{
		// Every enabled module counts, visible or not. The message is rewritten on each module
		// past the limit, so it reflects the final count: 26 enabled gives "remove 2".
		int count = 0;
		for (final AbstractFEModule module : getFactoryInstrument().getConfiguredModules())
		{
			if (module.getChannel().isEnabled())
			{
				count++;
			}
			if (count > MAXIMUM_NUMBER_OF_CHANNELS)
			{
				setIsInErrorState(true);
				errorMessage =
				    String.format("The logger can only have %d channels installed. You must remove %d channels",
				        MAXIMUM_NUMBER_OF_CHANNELS, count - MAXIMUM_NUMBER_OF_CHANNELS);
			}
		}
		return count > MAXIMUM_NUMBER_OF_CHANNELS;
	}

	/*
	 * (non-Javadoc)
	 * @see com.jalrivio.ruskin.ui.logger2.pages.L2FormPage#update()
	 */
	@Override
	protected void update()
	{
		// Three cases: logging disables everything with an orange notice; interrogation of the
		// front-end modules disables everything; otherwise widgets are re-enabled once, but only
		// after the first populate or after logging stops, and only when the product code is
		// known.
		final boolean logging = isLoggingEnabled();
		if (logging)
		{
			populating = false;
			wasLogging = true;
			Display.getDefault().asyncExec(() -> {
				disableAllWidgets(parent);
				messageLabel.setForeground(Colours.ORANGE);
				messageLabel.setText("Logger must be stopped before using factory setup");
			});
		}
		else if (getFactoryInstrument().isInterrogatingFEModules())
		{
			Display.getDefault().asyncExec(() -> {
				disableAllWidgets(parent);
			});
		}
		else
		{
			// check for instruments which do not have configuration descriptions
			if (!logging &&
			    (populating ||
			        wasLogging) &&
			    /*
				 * the first time this method is executed for the old instrument models, the product code (and thus the
				 * rtCaptureBoard) are not known
				 */ instrument.getProductCode() != null)
			{
				// Flags are cleared before queuing, so repeated update calls before the runnable
				// runs do not queue a second re-enable.
				populating = false;
				wasLogging = false;
				Display.getDefault().asyncExec(() -> {
					// The page may have closed before this runnable runs.
					if (messageLabel.isDisposed()) return;
					messageLabel.setText("");
					resetStateOfWidets(parent, true);
				});
			}
		}
	}

	/**
	 * Updates the state of the store button given that there are unsaved changes
	 */
	public void updateStoreButton(boolean isDirty)
	{
		// Validation runs first so the flags read below match the current model.
		checkForErrors();
		if (!RuntimeOptions.isDeveloper() && !instrument.isSimulated())
		{
			// Update SF is allowed only when there are no unsaved changes, so the record is built
			// from what the logger already holds.
			updateSFButton.setEnabled(!isDirty);
		}
		// An error shows red and blocks Store; a warning shows orange and allows Store even
		// without changes; otherwise the text is black and Store follows the dirty flag.
		if (isInErrorState())
		{
			messageLabel.setForeground(Colours.RED);
			messageLabel.setText(errorMessage);
			storeButton.setEnabled(false);
		}
		else if (isInWarningState())
		{
			messageLabel.setForeground(Colours.ORANGE);
			messageLabel.setText(warningMessage);
			storeButton.setEnabled(true);
		}
		else
		{
			messageLabel.setForeground(Colours.BLACK);
			messageLabel.setText("Configuration values are valid");
			storeButton.setEnabled(isDirty);
		}
	}

	/**
	 * Writes the description changes via the {@link L2FactoryModel}
	 */
	public class FactoryWriteThread extends Thread
	{
		/**
		 * Shared with the asyncExec lambdas below, which read it when they run on the UI thread.
		 */
		String message;

		@Override
		public void run()
		{
			boolean success = false;

			try
			{
				// Runs before the write so optical calibrations are part of the description sent
				// to the logger.
				persistCalibration();
				success = getFactoryInstrument().writeDescriptionToLogger();

				if (success)
				{
					message = "Successfully wrote description to logger";
					LOG.info(message);

					// Cleared only after a confirmed write, which lets Revert become available on
					// later edits.
					isVirgin = false;
					Display.getDefault().asyncExec(() -> {
						if (WidgetUtilities.isAccessible(messageLabel))
							messageLabel.setText(message);
					});
					// The Salesforce update is polled every 50 ms until it finishes, so any reboot
					// happens only afterwards; an interrupt is logged and polling continues.
					salesforceThread = new SalesforceThread();
					salesforceThread.start();
					while (salesforceThread.isAlive())
					{
						try
						{
							Thread.sleep(50);
						}
						catch(final InterruptedException e)
						{
							LOG.error(e.getMessage());
						}
					}
					// An RT reboot takes precedence; a memory-size reboot runs only when no RT
					// reboot is needed.
					if (isRTRebootRequired)
					{
						rebootRT();
					}
					else if (requiresReboot)
					{
						reboot();
					}
					// Reported whether or not a reboot was sent; the success path leaves the
					// page's widgets disabled.
					getFactoryInstrument().instrumentLost();
				}
				else
				{
					message = "Failed to write description to logger!";
					LOG.fatal(message);
					Display.getDefault().asyncExec(() -> {
						if (messageLabel != null && !messageLabel.isDisposed())
						{
							// Widgets are re-enabled without the dirty check, and the red text is
							// set afterwards so the reset does not replace the failure message.
							resetStateOfWidets(parent, false);
							messageLabel.setForeground(Colours.RED);
							messageLabel.setText(message);
						}
					});
				}
			}
			catch(final RBRInstrumentException e)
			{
				// Same recovery as a false return, with the exception text added to the label.
				message = String.format("Failed to write description to logger! %s", e.getMessage());
				LOG.fatal(String.format("%s : %s", message, e.getMessage()));
				success = false;
				Display.getDefault().asyncExec(() -> {
					if (messageLabel != null && !messageLabel.isDisposed())
					{
						resetStateOfWidets(parent, false);
						messageLabel.setForeground(Colours.RED);
						messageLabel.setText(message);
					}
				});
			}
		}

		/**
		 * For optical instruments, copies the calibration of each of the instrument's current channels onto the
		 * matching factory channel of the description.
		 */
		private void persistCalibration()
		{
			// Only optical instruments carry calibrations over; for others the description is
			// written unchanged.
			if (!(instrument instanceof OpticalClientModel)) return;
			L2Description description = instrument.getFactoryModel().getDescription();

			final AbstractFEModule[] modules = description.getConfiguredModules();
			// A copy, so removing matched channels leaves the instrument's own list intact and
			// each original channel feeds at most one factory channel. Two factory channels of the
			// same type take the first and second matching originals in order.
			final List<L2RuskinChannel> originalChannels =
			    new ArrayList<L2RuskinChannel>(instrument.getChannelList());

			for (final AbstractFEModule module : modules)
			{
				final L2FactoryChannel factoryChannel = module.getChannel();
				final Optional<L2RuskinChannel> originalChannel =
				    originalChannels.stream().filter(c -> c.getTypeKey().equals(factoryChannel.getTypeKey())).findFirst();

				if (originalChannel.isPresent())
				{
					// A copy, so the description does not share calibration objects with the live
					// channels.
					factoryChannel.setCalibration(originalChannel.get().getCalibration().copy());
					originalChannels.remove(originalChannel.get());
				}
			}
		}
	}

	/**
	 * Prompts the user with a dialog asking whether it is okay to delete the existing memory map prior to writing the
	 * configuration information to the instrument
	 */
	public class StoreListener extends SelectionAdapter
	{
		/*
		 * (non-Javadoc)
		 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
		 */
		@Override
		public void widgetSelected(SelectionEvent e)
		{
			// The serial typed in the tab is pushed into the model before it is compared below.
			instrumentTab.updateSerialNumber();
			// determine if the entered serial number already exists in SF
			if (!getFactoryInstrument().getSerialID().equals(getFactoryInstrument().getHWDescription().getSerialID()) &&
			    !RuntimeOptions.isDeveloper())
			{
				try
				{
					SFInstrument sfInstrument;
					final String serial = getFactoryInstrument().getSerialID();
					if (SalesforceManager.instrumentExists(serial))
					{
						// The overwrite prompt appears only when a record exists and the factory
						// model's Salesforce description has a non-zero manufacture date.
						if (getFactoryInstrument().getSFDescription().getManufactureDate() != 0)
						{
							sfInstrument = SalesforceManager.getSFDescription(serial);
							final String[] dialogButtonLabels = { "Yes", "No" };
							final String message =
							    String.format(
							        "This instrument already exists in Salesforce:%n" +
							            "%n" +
							            "%s %s%n" +
							            "%s%n" +
							            "Manfuactured: %s%n" +
							            "%n" +
							            "Would you like to overwrite this record?",
							        serial,
							        sfInstrument.getMarketingName(),
							        sfInstrument.getOwner() == null ? "" : sfInstrument.getOwner(),
							        TimeUtils.formatInstantForUTC(sfInstrument.getManufactureDate()));
							final MessageDialog msgDialog = new MessageDialog(parent.getShell(), "Overwrite existing record",
							    null, message, MessageDialog.WARNING, dialogButtonLabels, 0);
							// Anything other than the first button, Yes, cancels the whole store.
							if (msgDialog.open() != 0)
							{
								LOG.info("cancelled");
								return;
							}
						}
					}
				}
				catch(final SalesforceException e1)
				{
					LOG.error(e1.getMessage());
				}
			}
			final String[] dialogButtonLabels = { "Erase", "Cancel" };
			final MessageDialog msgDialog = new MessageDialog(parent.getShell(), "Erase memory contents", null,
			    "The contents of memory will be erased to ensure that there is no confusion between the configuration " +
			        "of the logger in the retrieved data and the current configuration of the logger",
			    MessageDialog.NONE, dialogButtonLabels, 0);
			// The erase confirmation is always required; anything other than Erase stops before
			// any widget is disabled.
			if (msgDialog.open() != 0)
			{
				LOG.info("cancelled");
				return;
			}

			// Widgets stay disabled until FactoryWriteThread re-enables them on failure or the
			// instrument is reported lost on success.
			disableAllWidgets(parent);
			if ((getFactoryInstrument().getDescription().getMemoryPhysicalSize() != getFactoryInstrument()
			    .getHWDescription()
			    .getMemoryPhysicalSize()))
			{
				requiresReboot = true;
			}
			isRTRebootRequired = hasRTSerialConnection();

			orderChannels();
			factoryWriteThread = new FactoryWriteThread();
			factoryWriteThread.start();
			// This handler runs on the UI thread, so runnables queued by the new thread run after
			// it returns and this text appears first.
			messageLabel.setText("Writing description to logger...");
		}
	}

	/**
	 * Updates the salesforce instrument. This will overwrite any existing salesforce information.
	 */
	public class UpdateSFListener extends SelectionAdapter
	{
		/*
		 * (non-Javadoc)
		 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
		 */
		@Override
		public void widgetSelected(SelectionEvent e)
		{
			// The Update SF path repeats the ordering and timing steps of a store, but writes only
			// to Salesforce.
			disableAllWidgets(parent);

			final AbstractFEModule[] modules = getFactoryInstrument().getConfiguredModules();
			int latency = 0;
			int readTime = 0;
			// move each enabled module to the position given by its channel index
			for (int i = 0; i < modules.length; i++)
			{
				if (modules[i].getChannel().isEnabled())
				{
					latency = Math.max(latency, modules[i].getChannel().getLatency());
					readTime = Math.max(readTime, modules[i].getChannel().getReadTime());
					if ((i + 1) != modules[i].getChannel().getIndex())
					{
						final AbstractFEModule placeHolder = modules[i];
						modules[i] = modules[modules[i].getChannel().getIndex() - 1];
						modules[placeHolder.getChannel().getIndex() - 1] = placeHolder;
					}
				}
			}

			// move hidden enabled channels behind the visible enabled ones
			for (int i = 0; i < modules.length; i++)
				for (int j = 0; j < modules.length - 1; j++)
					if (modules[j].getChannel().isEnabled() &&
					    modules[j + 1].getChannel().isEnabled() &&
					    modules[j].getChannel().isStatusConcealed())
					{
						final AbstractFEModule placeHolder = modules[j];
						modules[j] = modules[j + 1];
						modules[j + 1] = placeHolder;
					}

			getFactoryInstrument().setConfiguredModules(modules);
			getFactoryInstrument().setSystemLatency(latency);
			getFactoryInstrument().setSystemReadTime(readTime);
			new UpdateSFWriteThread().start();
			// Cleared so the text SalesforceThread prefixes to its progress messages starts empty.
			messageLabel.setText("");
		}
	}

	/**
	 * Thread for updating the salesforce instrument
	 */
	public class UpdateSFWriteThread extends Thread
	{
		@Override
		public void run()
		{
			// Waits for the Salesforce update in the background so the UI thread stays free, then
			// re-enables widgets and revalidates on the UI thread.
			salesforceThread = new SalesforceThread();
			salesforceThread.start();
			while (salesforceThread.isAlive())
			{
				try
				{
					Thread.sleep(50);
				}
				catch(final InterruptedException e)
				{
					LOG.error(e.getMessage());
				}
			}
			Display.getDefault().asyncExec(() -> {
				resetStateOfWidets(parent, true);
			});
		}
	}

	/**
	 * Updates the instrument record in salesforce, creating it if it doesn't exist
	 */
	public class SalesforceThread extends Thread
	{
		/**
		 * Label text captured on the UI thread, used as the prefix of the error message if the
		 * update fails.
		 */
		String message;
		boolean instrumentExists = false;

		@Override
		public void run()
		{
			SFInstrument sfInstrument;
			try
			{
				// Invalid serials, developer mode and simulated instruments return at once;
				// callers polling isAlive then proceed immediately.
				if (!SalesforceManager.isValidSerial(getFactoryInstrument().getSerialID()) ||
				    RuntimeOptions.isDeveloper() ||
				    instrument.isSimulated())
				{
					LOG.info("Not going to update SF.");
					return;
				}
				// A failed existence check is treated as not found, so the record is created
				// rather than updated.
				try
				{
					final String serial = getFactoryInstrument().getSerialID();
					instrumentExists = SalesforceManager.instrumentExists(serial);
				}
				catch(final SalesforceException e)
				{
					// instrument doens't exist
					instrumentExists = false;
				}
				// Built from the factory description and Salesforce description as they stand when
				// this thread runs.
				sfInstrument =
				    new SFInstrument(getFactoryInstrument().getDescription(), getFactoryInstrument().getSFDescription());

				// Progress is appended to the existing label text on the UI thread, so earlier
				// status stays visible.
				Display.getDefault().asyncExec(() -> {
					if (messageLabel != null && !messageLabel.isDisposed())
					{
						message = messageLabel.getText();
						if (instrumentExists)
						{
							messageLabel.setText(String.format("%s - Updating instrument record in salesforce", message));
						}
						else
						{
							messageLabel.setText(String.format("%s - Adding instrument to salesforce", message));
						}
					}
				});

				if (instrumentExists)
				{
					SalesforceManager.updateInstrument(sfInstrument);
				}
				else
				{
					SalesforceManager.createInstrument(sfInstrument);
				}

				// The text before "Finished" is captured so a later error could still use it as a
				// prefix.
				Display.getDefault().asyncExec(() -> {
					if (messageLabel != null && !messageLabel.isDisposed())
					{
						message = messageLabel.getText();
						messageLabel.setText("Finished salesforce modifications");
					}
				});
			}
			catch(final SalesforceException e)
			{
				LOG.error(e.getMessage());
				// On failure the widgets are re-enabled and revalidated first; the error text is
				// set last so validation does not overwrite it.
				Display.getDefault().asyncExec(() -> {
					if (messageLabel != null && !messageLabel.isDisposed())
					{
						resetStateOfWidets(parent, false);
						checkDirtyStatus();
						messageLabel.setText(String.format("%s - %s", message, e.getMessage()));
					}
				});
			}
		}
	}

	/**
	 * Reverts the model first, then the tab redraws from it, and validation resets the buttons and
	 * label.
	 */
	public class RevertButtonListener extends SelectionAdapter
	{
		/*
		 * (non-Javadoc)
		 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
		 */
		@Override
		public void widgetSelected(SelectionEvent e)
		{
			getFactoryInstrument().revertSettings();
			getInstrumentTab().revert();
			checkDirtyStatus();
		}
	}

	/**
	 * Stores the instrument's personality record on disk
	 */
	public class CreateCertificateListener extends SelectionAdapter
	{
		@Override
		public void widgetSelected(SelectionEvent e)
		{
			// Writes what the instrument model holds rather than the page's edits, as the button
			// tooltip says.
			instrument.storePersonalityRecordOnDisk();
		}
	}

	/**
	 * Deletes all channels of the instrument
	 */
	public class RemoveChannelListener extends SelectionAdapter
	{
		@Override
		public void widgetSelected(SelectionEvent e)
		{
			try
			{
				// After deleting the channels, the instrument is reported lost; a failure only
				// shows its message in the label.
				getFactoryInstrument().deleteAllChannels();
				getFactoryInstrument().instrumentLost();
			}
			catch(final RBRErrorException e2)
			{
				messageLabel.setText(String.format("Failed to delete channels : %s", e2.getMessage()));
			}
		}
	}

	/**
	 * Prompts the user for a json configuration file at the specified location.
	 */
	private class LoadJsonConfigurationFileListener extends SelectionAdapter
	{
		@Override
		public void widgetSelected(SelectionEvent e)
		{
			// The dialog gets the factory description and the Salesforce description; after open
			// returns, the tab is refreshed and validation rerun so any changes it made show up.
			JSONFileLoadDialog dialog = new JSONFileLoadDialog(
			    PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
			    getFactoryInstrument().getDescription(), getFactoryInstrument().getSFDescription());
			dialog.open();
			getInstrumentTab().finishPopulate();
			checkDirtyStatus();
		}
	}

	/**
	 * Restores the configuration of the optical instrument.
	 */
	public class RestoreConfigurationListener extends SelectionAdapter
	{
		/**
		 * Only attached when the instrument is an OpticalClientModel, which the cast depends on.
		 */
		@Override
		public void widgetSelected(SelectionEvent e)
		{
			((OpticalClientModel) instrument).restoreConfiguration(true);
		}
	}

	/**
	 * Returns the model captured in the constructor; every check and thread in the page goes
	 * through it.
	 */
	public L2FactoryModel getFactoryInstrument()
	{
		return factoryInstrument;
	}

	public InstrumentTab getInstrumentTab()
	{
		return instrumentTab;
	}

	/**
	 * Called from createLoggerSection; overrides of that method use it to install their own tab.
	 */
	public void setInstrumentTab(InstrumentTab instrumentTab)
	{
		this.instrumentTab = instrumentTab;
	}

}
