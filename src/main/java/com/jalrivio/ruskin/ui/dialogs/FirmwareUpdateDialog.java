package com.jalrivio.ruskin.ui.dialogs;

import com.jalrivio.firmware.FirmwareException;
import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.description.FirmwareDescription;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.firmware.FirmwareUpdateProgressEvent;
import com.jalrivio.ruskin.common.events.firmware.FirmwareUpdateStatusEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentAddedEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentInitializedEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentRemovedEvent;
import com.jalrivio.ruskin.common.events.logger.LoggerInterrogationFinishedEvent;
import com.jalrivio.ruskin.common.events.transport.TransportAddedEvent;
import com.jalrivio.ruskin.common.events.transport.TransportRemovedEvent;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.arena.ArenaManager;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.database.sqlite.usage.FirmwareDao;
import com.jalrivio.ruskin.factory.product.Product;
import com.jalrivio.ruskin.factory.product.component.Family;
import com.jalrivio.ruskin.feature.Features;
import com.jalrivio.ruskin.firmware.FirmwareMeta;
import com.jalrivio.ruskin.firmware.FirmwarePcba;
import com.jalrivio.ruskin.firmware.FirmwareService;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.firmware.Rbrfw4Flash;
import com.jalrivio.ruskin.rcp.AutomaticUpdateCheck;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.server.instrument.firmware.FirmwareUpdateUtility;
import com.jalrivio.ruskin.server.instrument.firmware.McuBootFirmwareFlashUtility;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.dialogs.FirmwareDeviceSelectionPolicy.AddedDeviceAction;
import com.jalrivio.ruskin.ui.dialogs.listeners.FirmwareImportSelectionListener;
import com.jalrivio.ruskin.ui.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.ui.instrument.interfaces.IInstrumentRegistry;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;
import com.jalrivio.ruskin.ui.widgets.builders.ButtonBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.CheckButtonBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.ComboBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.GroupBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.TextBuilder;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.net.BindException;
import java.net.PortUnreachableException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

/**
 * Provides access to firmware update functionality.
 */
public class FirmwareUpdateDialog extends RBRTitleAreaDialog {
    private static final Logger LOG =
            Logger.getLogger(FirmwareUpdateDialog.class);

    /**
     * These localized strings are copied from Messages once, when the class is initialized;
     * several are format patterns filled by String.format with versions or names, so each
     * placeholder needs a matching argument where it is used.
     */
    private static final String L3_TOOLTIP =
            Messages.FirmwareUpdateDialog_L3_TOOLTIP;
    private static final String L2_103_TOOLTIP =
            Messages.FirmwareUpdateDialog_L2_103_TOOLTIP;
    private static final String L2_100_TOOLTIP =
            Messages.FirmwareUpdateDialog_L2_100_TOOLTIP;
    private static final String SL3_ANALOG_TOOLTIP =
            Messages.FirmwareUpdateDialog_SL3_ANALOG_TOOLTIP;
    private static final String SL3_SERIAL_TOOLTIP =
            Messages.FirmwareUpdateDialog_SL3_SERIAL_TOOLTIP;
    private static final String SL3_107_ANALOG_TOOLTIP =
            Messages.FirmwareUpdateDialog_SL3_107_ANALOG_TOOLTIP;
    private static final String SL3_109_SERIAL_TOOLTIP =
            Messages.FirmwareUpdateDialog_SL3_109_SERIAL_TOOLTIP;
    private static final String SL3_110_RADPAR_TOOLTIP =
            Messages.FirmwareUpdateDialog_SL3_110_RADPAR_TOOLTIP;
    private static final String SL_TOOLTIP =
            Messages.FirmwareUpdateDialog_SL_TOOLTIP;
    private static final String SL_SINGLE_TOOLTIP =
            Messages.FirmwareUpdateDialog_SL_SINGLE_TOOLTIP;
    private static final String SENSOR_ODO_TOOLTIP =
            Messages.FirmwareUpdateDialog_SENSOR_ODO_TOOLTIP;
    private static final String SENSOR_ALTI_TOOLTIP =
            Messages.FirmwareUpdateDialog_SENSOR_ALTI_TOOLTIP;
    private static final String DIALOG_FORCE_UPGRADE_MESSAGE =
            Messages.FirmwareUpdateDialog_DIALOG_FORCE_UPGRADE_MESSAGE;
    private static final String DIALOG_FORCE_UPGRADE_TITLE =
            Messages.FirmwareUpdateDialog_DIALOG_FORCE_UPGRADE_TITLE;
    private static final String ERROR_MESSAGE_INSTRUMENT_ENABLED =
            Messages.FirmwareUpdateDialog_ERROR_MESSAGE_INSTRUMENT_ENABLED;
    private static final String ERROR_MESSAGE_FW_IMAGE_INCOMPATIBLE =
            Messages.FirmwareUpdateDialog_ERROR_MESSAGE_FW_IMAGE_INCOMPATIBLE;
    private static final String ERROR_MESSAGE_FW_INCOMPATIBLE =
            Messages.FirmwareUpdateDialog_ERROR_MESSAGE_FW_INCOMPATIBLE;
    private static final String ERROR_MESSAGE_FW_LOCKED =
            Messages.FirmwareUpdateDialog_ERROR_MESSAGE_FW_LOCKED;
    private static final String ERROR_MESSAGE_SERIAL_UPGRADE_NOT_SUPPORTED =
            Messages.FirmwareUpdateDialog_ERROR_MESSAGE_SERIAL_UPGRADE_NOT_SUPPORTED;
    private static final String ERROR_MESSAGE_FAIL_TO_DOWNLOAD =
            Messages.FirmwareUpdateDialog_ERROR_MESSAGE_FAIL_TO_DOWNLOAD;
    private static final String ERROR_MESSAGE_FAIL_TO_IMPORT_FIRMWARE =
            Messages.FirmwareUpdateDialog_ERROR_MESSAGE_FAIL_TO_IMPORT_FIRMWARE;
    private static final String ERROR_NO_COMPATIBLE_FIRMWARE =
            Messages.FirmwareUpdateDialog_ERROR_NO_COMPATIBLE_FIRMWARE;
    private static final String ERROR_NO_FIRMWARE_MATCH =
            Messages.FirmwareUpdateDialog_ERROR_NO_FRIMWARE_MATCH;
    private static final String ERROR_FAILED_CREATE_FIRMWARE_VERSION =
            Messages.FirmwareUpdateDialog_ERROR_FAILED_CREATE_FIRMWARE_VERSION;
    private static final String ERROR_FAILED_TO_LOAD_RECORD =
            Messages.FirmwareUpdateDialog_ERROR_FAILED_TO_LOAD_RECORD;
    private static final String ERROR_NO_FIRMWARE_IMAGE =
            Messages.FirmwareUpdateDialog_ERROR_NO_FIRMWARE_IMAGE;
    private static final String ERROR_FW_NOT_AVAILABLE =
            Messages.FirmwareUpdateDialog_ERROR_FW_NOT_AVAILABLE;
    private static final String LABEL_BUTTON_SELECT_FILE =
            Messages.FirmwareUpdateDialog_LABEL_BUTTON_SELECT_FILE;
    private static final String LABEL_GROUP_FIRMWARE_SELECTION =
            Messages.FirmwareUpdateDialog_LABEL_GROUP_FIRMWARE_SELECTION;
    private static final String LABEL_GROUP_INSTRUMENT_SELECTION =
            Messages.FirmwareUpdateDialog_LABEL_GROUP_INSTRUMENT_SELECTION;
    private static final String LABEL_TITLE_WINDOW =
            Messages.FirmwareUpdateDialog_LABEL_TITLE_WINDOW;
    private static final String LABEL_DIALOG_MESSAGE =
            Messages.FirmwareUpdateDialog_LABEL_DIALOG_MESSAGE;
    private static final String WARNING_MESSAGE_FILE_COMPATIBILITY_NOT_CHECKED =
            Messages.FirmwareUpdateDialog_WARNING_MESSAGE_FILE_COMPATIBILITY_NOT_CHECKED;
    private static final String WARNING_MESSAGE_FW_LOCKED =
            Messages.FirmwareUpdateDialog_WARNING_MESSAGE_FW_LOCKED;
    private static final String WARNING_MESSAGE_NOT_CONFIGURED =
            Messages.FirmwareUpdateDialog_WARNING_MESSAGE_NOT_CONFIGURED;
    /**
     * Literal placeholder for the transport combo: it is both the first item's text and its data
     * key, bound to null so selectTransport yields no transport.
     */
    private static final String WARNING_MESSAGE_NOT_CONFIGURED_USB = "USB";
    /**
     * Delegates the operating-system check to RuntimeOptions.
     */
    public static boolean isWindows(){
        return RuntimeOptions.isWindows();
    };
    private static final String WARNING_CONFIRM_DOWNGRADE_TITLE =
            Messages.FirmwareUpdateDialog_WARNING_CONFIRM_DOWNGRADE_TITLE;
    private static final String WARNING_CONFIRM_DOWNGRADE_MESSAGE =
            Messages.FirmwareUpdateDialog_WARNING_CONFIRM_DOWNGRADE_MESSAGE;
    private static final String WARNING_DOWNLOAD_DATASETS_TITLE =
            Messages.FirmwareUpdateDialog_WARNING_DOWNLOAD_DATASETS_TITLE;
    private static final String WARNING_DOWNLOAD_DATASETS_MESSAGE =
            Messages.FirmwareUpdateDialog_WARNING_DOWNLOAD_DATASETS_MESSAGE;
    private static final String WARNING_DO_NOT_DISCONNECT_LOGGER =
            Messages.FirmwareUpdateDialog_WARNING_DO_NOT_DISCONNECT_LOGGER;
    private static final String WARNING_NOT_FIND_INSTRUMENT_RECORD =
            Messages.FirmwareUpdateDialog_WARNING_NOT_FIND_INSTRUMENT_RECORD;
    private static final String WARNING_NOT_FIND_PRODUCT_CODE =
            Messages.FirmwareUpdateDialog_WARNING_NOT_FIND_PRODUCT_CODE;
    private static final String WARNING_DOWNGRADE_FIRMWARE_TO =
            Messages.FirmwareUpdateDialog_WARNING_DOWNGRADE_FIRMWARE_TO;
    private static final String WARNING_UNABLE_TO_CONFIRM_COMPATIBILITY =
            Messages.FirmwareUpdateDialog_WARNING_UNABLE_TO_CONFIRM_COMPATIBILITY;
    private static final String WARNING_FIRMWARE_INCOMPATIBILITY =
            Messages.FirmwareUpdateDialog_WARNING_FIRMWARE_INCOMPATIBILITY;
    private static final String INFO_FOUND_INSTRUMENT_RECORD =
            Messages.FirmwareUpdateDialog_INFO_FOUND_INSTRUMENT_RECORD;
    private static final String INFO_LOOKING_FOR_INSTRUMENT =
            Messages.FirmwareUpdateDialog_INFO_LOOKING_FOR_INSTRUMENT;
    private static final String INFO_UPGRADE_FIRMWARE_TO =
            Messages.FirmwareUpdateDialog_INFO_UPGRADE_FIRMWARE_TO;
    private static final String INFO_REAPPLY_FIRMWARE =
            Messages.FirmwareUpdateDialog_INFO_REAPPLY_FIRMWARE;
    private static final String INFO_UPDATED_FIRMWARE_AVAILABLE =
            Messages.FirmwareUpdateDialog_INFO_UPDATED_FIRMWARE_AVAILABLE;
    private static final String INFO_NEW_FIRMWARE_AVAILABLE =
            Messages.FirmwareUpdateDialog_INFO_NEW_FIRMWARE_AVAILABLE;
    private static final String INFO_INTERROGATING_INSTRUMENT =
            Messages.FirmwareUpdateDialog_INFO_INTERROGATING_INSTRUMENT;
    private static final String TOOLTIP_MESSAGE_FW_LOCKED =
            Messages.FirmwareUpdateDialog_TOOLTIP_MESSAGE_FW_LOCKED;
    private static final String WRITE_CONFIGURATION =
            Messages.FirmwareUpdateDialog_WRITE_CONFIGURATION;
    private static final String IMPORTING_FIRMWARE =
            Messages.FirmwareUpdateDialog_IMPORTING_FIRMWARE;
    private static final String UPDATING_FIRMWARE =
            Messages.FirmwareUpdateDialog_UPDATING_FIRMWARE;
    private static final String CURRENT_VERSION_IS = Messages.FirmwareUpdateDialog_CURRENT_VERSION_IS;
    private static final String SERVICE_FIRMWARE = Messages.FirmwareUpdateDialog_SERVICE_FIRMWARE;
    private static final String PRODUCTION_FIRMWARE = Messages.FirmwareUpdateDialog_PRODUCTION_FIRMWARE;
    private static final String RELEASE_NOTES = Messages.FirmwareUpdateDialog_RELEASE_NOTES;
    private static final String MODULE_ADDRESS = Messages.FirmwareUpdateDialog_MODULE_ADDRESS;
    private static final String META_DATA = Messages.FirmwareUpdateDialog_META_DATA;
    private static final String SERIAL_NUMBER = Messages.FirmwareUpdateDialog_SERIAL_NUMBER;
    private static final String INSTRUMENT = Messages.FirmwareUpdateDialog_INSTRUMENT;
    private static final String IMPORTING = Messages.FirmwareUpdateDialog_IMPORTING;
    private static final String TRANSPORT = Messages.FirmwareUpdateDialog_CONNECTION_LABEL;
    /**
     * Group title for the development radio buttons; unlike the other labels it is not taken from
     * Messages.
     */
    private static final String DEVELOPING_INSTRUMENT_FIRMWARE = "Unreleased";
    private final static String FIRMWARE_FILTER_BUTTON_LABLE = Messages.FirmwareUpdateDialog_FIRMWARE_FILTER_BUTTON_LABLE;
    private final static String FIRMWARE_FILTER_BUTTON_TOOL_TIP = Messages.FirmwareUpdateDialog_FIRMWARE_FILTER_BUTTON_TOOL_TIP;

    private static final String EMPTY_STRING = "";

    /**
     * Plug-in identifier placed in the error and cancel Status objects the flash jobs build.
     */
    private static final String RUSKIN_UI_PACKAGE = "com.jalrivio.ruskin.ui";
    /**
     * Module address 0 stands for the main CPU: installingFeFirmware treats any other address as a
     * front-end module, and the image flash job calls updateCPUFirmware only when the address is
     * not above 0.
     */
    private static final int CPU_ADDRESS = 0;
    /**
     * Address given by the module combo's "Not configured" entry; isBootloaderAddressSelected
     * tests for it to relax the front-end compatibility check and to skip the downgrade prompt.
     */
    private static final int BOOTLOADER_ADDRESS = 4;

    /**
     * Registry of connected instruments, read when the instrument combo is filled, when a default
     * instrument is picked and when an instrument is looked up by serial ID.
     */
    private final IInstrumentRegistry instrumentregistry =
            LocalInstrumentManager.getSingleton().getRegistry();
    private final EventManager eventManager = new EventManager(this);

    /* ui components */
    private Browser releaseNotes;
    /**
     * Metadata browser, created only for developer or factory runs; updateFirmwareAndMetaInfo
     * writes to it under the same runtime check, so it is never written while null.
     */
    private Browser metadata;
    private Combo instrumentCombo;
    private Combo selectFirmwareCombo;
    private Combo moduleAddressCombo;
    private Button okButton;
    private Button closeButton;
    private Button importButton;
    /**
     * Type-filter check box, created only for factory or developer runs; every use checks it for
     * null first.
     */
    private Button fwTypeFilterButton;

    /* Firmware Selection Buttons */
    private Button useCurrentDuoFW;
    /**
     * Factory radio buttons, built only by createFirmwareSelectionGroup for developer or factory
     * runs and null otherwise; setFirmwareSelections returns early when they were not built.
     */
    private Button useCurrentSolo_integrated_TFW;
    private Button useCurrentL2revGFW;
    private Button useCurrentSoloPlusFW;
    private Button optodeFWButton;
    private Button altimeterFWButton;
    private Button tridenteFWButton;
    private Button quadranteFWButton;
    private Button codaChlaFWButton;
    private Button codaOphFwButton;
    private Button codaTuFWButton;
    private Button l3_5FwButton;
    private Button l3FWButton;
    private Button sl3FWButton;
    private Button sl3NewMemFWButton;
    private Button sl3SerialFWButton;
    private Button sl3NewMemSerialFWButton;
    private Button sl3RadParFWButton;
    private Button sl4FwButton;
    private Button sl4_131_Button;
    private Button l4Button;

    // Bits and Pieces
    private ProgressBar progressBar;
    /**
     * Status label beneath the progress bar, hidden until okPressed; each
     * FirmwareUpdateStatusEvent sets its text.
     */
    private Label updateStatus;
    /**
     * True when the instrument was passed in. Automatic mode builds no selection widgets, so many
     * methods return early or skip widget access while it is set.
     */
    private boolean isAutomatic = false;

    /** the firmware being used in the update */
    private FirmwareMeta firmwareMeta = null;
    /**
     * selectedFirmware follows the firmware combo, while firmwareMeta is the candidate whose notes
     * are shown and whose name okPressed uses to find the image. The two often hold the same entry
     * but are set on different paths, and okPressed falls back from one to the other.
     */
    private FirmwareMeta selectedFirmware = null;

    /** the object where the firmware update occurs */
    private ClientL2Model instrument;

    /** the address of the module for a firmware update */
    private int moduleAddress = CPU_ADDRESS;

    /** the object where the firmware update occurs */
    private ITransport transport;

    /**
     * Root of the dialog area; okPressed and resetDialog enable or disable everything under it.
     */
    private Composite mainComposite;
    /**
     * Holder that stays in place while its child, mainSuplimentaryInstrumentWidgetComposite, is
     * disposed and rebuilt on each instrument change.
     */
    private Composite suplimentaryInstrumentWidgetComposite;
    private Composite mainSuplimentaryInstrumentWidgetComposite;
    private final FactoryFirmwareSelection factoryFirmwareSelection =
            new FactoryFirmwareSelection();
    private final InstrumentSelectionListener instrumentSelectionListener =
            new InstrumentSelectionListener();
    private final ModuleAddressSelectionListener moduleAddressSelectionListener =
            new ModuleAddressSelectionListener();
    private final SerialNumberSelectionListener serialNumberSelectionListener =
            new SerialNumberSelectionListener();
    private final TransportSelectionListener transportSelectionListener =
            new TransportSelectionListener();
    /**
     * Background lookup started by pressing Return in the serial field; isSfSearchThreadRunning
     * keeps a second one from starting while it is alive.
     */
    private SearchSFThread sfSearchThread;
    private Text serialNumberText;
    /**
     * Serial number typed by the user; 0 means none, which getAvailableFirmware and updateUiOkay
     * treat as no typed serial.
     */
    private int serialNumber;
    private Combo transportCombo;
    /**
     * Integer firmware type that drives the list; -1 means unknown, and getAvailableFirmware then
     * skips the type-specific name sources.
     */
    private int firmwareType = -1;
    /**
     * Firmware type string of the selected front-end module; it is empty when the bootloader entry
     * is chosen or before any module is picked.
     */
    private String feFirmwareType = EMPTY_STRING;
    /**
     * Entries shown in selectFirmwareCombo, in the same order, so a combo index is also an index
     * into this list.
     */
    private List<FirmwareMeta> availableFirmware = new ArrayList<>();
    /**
     * When set, the list is narrowed to the known type or module; populateInstrumentCombo,
     * updateInstrumentSelection, the module handlers, the lookup thread and the check box all
     * rewrite it.
     */
    private boolean fwTypeFilter = false;
    /**
     * Set by selectInstrument: true when the instrument's version is not older than the latest
     * supported one, which sends checkFirmwareCompatibility to its information branch.
     */
    private boolean hasLatest;
    /**
     * Read by updateFirmwareSelectCombo only when no instrument is selected: false there stops the
     * first list entry from being chosen automatically.
     */
    private boolean updateHid = false;
    /**
     * Set when the firmware type lookup for a serial number fails but the product family is small;
     * later list rebuilds with type -1 then use the installed SL3 firmware names.
     */
    private boolean isSL3 = false;
    /**
     * True from okPressed until a flash job finishes or the dialog resets; the device
     * auto-selection and removal handlers consult it.
     */
    private boolean isFlashing;
    /** whether the selected instrument is still being interrogated */
    private boolean awaitingInterrogation;
    /**
     * Container of the factory radio groups, or null when they are not built; setEnabledRecursive
     * accepts null.
     */
    private Composite firmwareSelectionArea;

    /** Constructor for a dialog where the instrument is selected by the user. */
    public FirmwareUpdateDialog(final Shell parentShell) {
        // Contents are built later, when JFace creates the dialog contents, so fields set after
        // this call, such as instrument in the automatic constructor, are in place by then.
        super(parentShell, LABEL_TITLE_WINDOW, LABEL_DIALOG_MESSAGE,
                715, 720);
        isAutomatic = false;

        // Starts a firmware update check each time a dialog is constructed, including from the
        // automatic constructor, which chains here.
        new AutomaticUpdateCheck().checkForFirmwareUpdates();
    }
    /** Constructor for an automatic update of the given instrument. */
    public FirmwareUpdateDialog(final Shell parentShell, final ClientL2Model instrument) {
        // Chaining first means the isAutomatic and instrument values set here overwrite the
        // defaults the manual constructor left.
        this(parentShell);
        isAutomatic = true;
        this.instrument = instrument;
    }

    /**
     * Recomputes the banner message and the Proceed state from the current fields. The else-if
     * chain stops at the first matching case, so its order sets priority; ok starts true, each
     * error branch clears it, and the two checks after the chain can still change it.
     */
    private void checkFirmwareCompatibility() {
        resetMessages();

        boolean ok = true;

        // Without an instrument there is nothing to compare against, so only a warning is shown
        // and ok stays true.
        if(instrument == null){
            setMessage(WARNING_MESSAGE_FILE_COMPATIBILITY_NOT_CHECKED, IMessageProvider.WARNING);
        }else if (instrument.isLoggingEnabled()) {
            // An instrument with logging enabled is refused before any other case is considered.
            setErrorMessage(ERROR_MESSAGE_INSTRUMENT_ENABLED);
            ok = false;
        }else if (instrument.isInDiscovery()) {
            // Interrogation still running only warns; ok stays true.
            setMessage(Messages.FirmwareUpdateDialog_WARNING_MESSAGE_INSTRUMENT_STILL_INTERROGATING,
                    IMessageProvider.WARNING);
        }else if (!installingFeFirmware() && Link.SERIAL.equals(instrument.getLink())
                && !instrument.supportsFirmwareUpgradeOverSerial()) {
                // Reached only for CPU firmware over a serial link that the instrument cannot
                // update over; front-end installs skip this test.
                setErrorMessage(ERROR_MESSAGE_SERIAL_UPGRADE_NOT_SUPPORTED);
                ok =false;
            }else if(installingFeFirmware()) {
            // Front-end installs take their own validation, which sets its own messages.
            ok = isFeFirmwareSelectionValid();
        }else if(!instrument.isFirmwareUpdateAllowed()) {
            // Developer and factory runs may still flash a locked instrument and only see a
            // warning; other runs get an error and Proceed is blocked.
            if(!RuntimeOptions.isDeveloper() && !RuntimeOptions.isFactory()) {
                setErrorMessage(String.format(ERROR_MESSAGE_FW_LOCKED,
                        instrument.getFirmwareVersion()));
                // Automatic mode creates no import button or firmware combo, so the list is
                // emptied and import disabled, with an explanatory tooltip on the import row, only
                // in manual mode.
                if (!isAutomatic) {
                    selectFirmwareType(-1);
                    importButton.getParent().setToolTipText(TOOLTIP_MESSAGE_FW_LOCKED);
                    importButton.setEnabled(false);
                }
                ok = false;
            }else {
                setMessage(String.format(WARNING_MESSAGE_FW_LOCKED,
                        instrument.getFirmwareVersion()), IMessageProvider.WARNING);
            }
        }else if (hasLatest) {
            // This comes before the null checks, so with hasLatest set ok stays true even when no
            // firmware is chosen, unless the empty-combo check below clears it.
            setMessage(String.format(INFO_UPDATED_FIRMWARE_AVAILABLE,
                    instrument.getFirmwareVersion()), IMessageProvider.INFORMATION);
        }else if(firmwareMeta == null && selectedFirmware ==null) {
            // Neither a candidate nor a combo choice exists.
            setErrorMessage(ERROR_NO_COMPATIBLE_FIRMWARE);
            ok = false;
        }else if(firmwareMeta == null) {
            // Only the combo choice exists: it must pass isCompatible and carry a version before
            // the version message is shown.
            final FirmwareVersion firmwareVersion = selectedFirmware.getVersion();

            if (isCompatible(selectedFirmware) && firmwareVersion != null) {
                updateFirmwareVersionWarningMessage(null, firmwareVersion, false);
            }else{
                setErrorMessage(ERROR_MESSAGE_FW_INCOMPATIBLE);
                ok=false;
            }
        }else if (firmwareMeta != null && isCompatible(firmwareMeta))  {
            // A compatible candidate: the message states a downgrade, a reapply or an upgrade.
            updateFirmwareVersionWarningMessage(firmwareMeta, null, false);
        }else {
            setErrorMessage(ERROR_MESSAGE_FW_INCOMPATIBLE);
            ok = false;
        }
        // An empty firmware combo blocks Proceed whatever the chain decided; in automatic mode the
        // combo is null and this check is skipped.
        if (selectFirmwareCombo != null && selectFirmwareCombo.getText().isEmpty()) {
            ok = false;
        }
        // Applied last, so it overrides both the chain and the empty-combo check. Example: no
        // instrument, the filter off and an imported image in firmwareMeta give ok true even if
        // the combo shows nothing.
        if ((instrument == null || !instrument.isEnabled()) && !fwTypeFilter
                && firmwareMeta != null) {
            // Disabled Button should be enabled if not dialog opened from instrument
            ok = true;
        }
        if(okButton != null) {
            okButton.setEnabled(ok);
        }
    }

    /**
     * True only for a user with the factory role loading firmware whose metadata is flagged
     * front-end; handleImportedFirmware then routes it to the module flow.
     */
    private boolean isFactoryLoadingFeFw(FirmwareMeta metadata) {
        if(RuntimeOptions.hasFactoryRole() && metadata.isFeFw()) {
            return true;
        }
        return false;
    }

    /**
     * Validates a front-end install. An empty list is an error; otherwise the combo choice or the
     * candidate must be compatible with the selected module's type. On the bootloader entry, a
     * candidate that FirmwareService accepts for its own front-end type is allowed with a warning
     * that compatibility was not checked.
     */
    private boolean isFeFirmwareSelectionValid() {
        if(availableFirmware.isEmpty()) {
            setErrorMessage(ERROR_NO_FIRMWARE_MATCH);
            return false;
        }
        if(firmwareMeta == null) {
            FirmwareVersion firmwareVersion = selectedFirmware.getVersion();
            if (isCompatible(selectedFirmware) && firmwareVersion != null) {
                updateFirmwareVersionWarningMessage(null, firmwareVersion, true);
            }else{
                setErrorMessage(ERROR_MESSAGE_FW_INCOMPATIBLE);
                return false;
            }
        }else if(isCompatible(firmwareMeta)) {
            updateFirmwareVersionWarningMessage(firmwareMeta, null, true);
        }else if(isBootloaderAddressSelected() && FirmwareService.isCompatible(
                firmwareMeta, firmwareMeta.getFeFwType(), instrument.getFirmwareType())) {
                setMessage(WARNING_MESSAGE_FILE_COMPATIBILITY_NOT_CHECKED, IMessageProvider.WARNING);
        }else{
            setErrorMessage(ERROR_MESSAGE_FW_INCOMPATIBLE);
            return false;
        }
        return true;
    }

    /**
     * True when moduleAddress equals BOOTLOADER_ADDRESS, the value the module combo's "Not
     * configured" entry sets.
     */
    private boolean isBootloaderAddressSelected() {
        if(moduleAddress == BOOTLOADER_ADDRESS) {
            return true;
        }
      return false;
    }
    /**
     * Reports fwVersion when given, otherwise the meta's version, so one of the two must be
     * non-null. Front-end firmware is compared with the module at moduleAddress, not the CPU.
     * Example: 1.2.0 against an installed 1.3.0 gives the downgrade warning, 1.3.0 against 1.3.0
     * the reapply message, anything else the upgrade message.
     */
    private void updateFirmwareVersionWarningMessage(FirmwareMeta meta,
            FirmwareVersion fwVersion, boolean isFeFirmware) {
        final FirmwareVersion firmwareVersion = fwVersion == null
                ? meta.getVersion() : fwVersion;
        final FirmwareVersion instrumentVersion = isFeFirmware
                ? instrument
                        .getPhysicalModuleAtBaseAddress(moduleAddress)
                        .getFirmwareVersion()
                : instrument.getFirmwareVersion();
        if (firmwareVersion.isOlderThan(instrumentVersion)) {
            setMessage(String.format(WARNING_DOWNGRADE_FIRMWARE_TO,
                    firmwareVersion, instrumentVersion),
                    IMessageProvider.WARNING);
        } else if (instrumentVersion.equals(firmwareVersion)) {
            setMessage(String.format(INFO_REAPPLY_FIRMWARE, firmwareVersion),
                    IMessageProvider.INFORMATION);
        } else {
            setMessage(String.format(INFO_UPGRADE_FIRMWARE_TO, firmwareVersion,
                    instrumentVersion), IMessageProvider.INFORMATION);
        }
    }
    /**
     * Any non-CPU address, the bootloader entry included, counts as a front-end install.
     */
    private boolean installingFeFirmware() {
        if(moduleAddress != CPU_ADDRESS) {
            return true;
        }
        return false;
    }
    /**
     * JFace calls this after createDialogArea, so the combos already exist here. Automatic mode
     * only checks compatibility; manual mode starts with Proceed disabled and then picks a default
     * instrument.
     */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.PROCEED_LABEL, true);
        closeButton = createButton(parent, IDialogConstants.CANCEL_ID,
                IDialogConstants.CLOSE_LABEL, false);
        closeButton.setEnabled(true);
        if(isAutomatic) {
            checkFirmwareCompatibility();
        }else {
            okButton.setEnabled(false);
            selectAttachedInstrument();
        }
        // Simulated instruments are dropped, matching populateInstrumentCombo, before deciding
        // whether a default should be picked.
        Set<IInstrument> instruments =
                instrumentregistry.getInstruments();
        instruments.removeIf(i -> i.isSimulated());
        if(!isAutomatic && !instruments.isEmpty()) {
            // Don't select default instrument in combo
            instrumentCombo.select(1);
            // Index 0 is the not-configured placeholder, so index 1 is the first listed
            // instrument. Combo.select does not fire the selection listener, so the instrument and
            // its widgets are set up directly here.
            instrument = (ClientL2Model) instrumentCombo.getData(
                    instrumentCombo.getText());
            createSupplementaryInstrumentWidgets();
        }
        if(!isAutomatic) {
            // The instrument's type, when known, seeds the firmware list; otherwise firmwareType
            // keeps its value, -1 at first.
            if(instrument != null && instrument.getFirmwareType()!=null) {
                firmwareType = instrument.getFirmwareType().getTypeInteger();
            }
            selectFirmwareType(firmwareType);
        }
    }

    /**
     * Runs the first compatibility check once both the dialog area and the button bar exist.
     */
    @Override
    protected Control createContents (final Composite parent) {
        final Control control = super.createContents(parent);

        checkFirmwareCompatibility();

        return control;
    }

    @Override
    public boolean close() {
        eventManager.dispose();

        return super.close();
    }

    /**
     * Automatic mode shows only the notes, the optional metadata and the progress area; manual
     * mode adds instrument selection, the firmware combo, and for developer or factory runs the
     * metadata browser and radio groups.
     */
    @Override
    protected Control createDialogArea(final Composite parent) {
        mainComposite = (Composite) super.createDialogArea(parent);

        final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.minimumHeight = 400;
        gd.minimumWidth = 700;
        mainComposite.setLayoutData(gd);

        final GridLayout gridLayout = new GridLayout(1, false);
        mainComposite.setLayout(gridLayout);

        if (isAutomatic) {
            // FirmwareService chooses the image from the instrument's serial, type, PCB version,
            // OEM flag and product code; a null result shows an error, and the notes stay blank.
            firmwareMeta = FirmwareService.getAutomaticUpdateFirmware(
                instrument.getSerialID(),
                instrument.getFirmwareType().getTypeInteger(),
                instrument.getPCBVersion(),
                instrument.isOem(),
                instrument.getProductCode());

            if (firmwareMeta == null) {
                setErrorMessage(ERROR_NO_COMPATIBLE_FIRMWARE);
            }

            // The browsers must exist before updateFirmwareAndMetaInfo writes to them below.
            createNotesArea(mainComposite);
            if(RuntimeOptions.isDeveloper() || RuntimeOptions.isFactory()) {
                createMetaDataArea(mainComposite);
            }
            if (firmwareMeta != null) {
                updateFirmwareAndMetaInfo(firmwareMeta.getNotes(),
                        FirmwareService.getFirmwareMetaDataAsHTML(
                                firmwareMeta.getDescription()));
            }
            }else {
                createInstrumentSelectionArea(mainComposite);

                createImageSelectionArea(mainComposite);

                final Composite notesComposite = CompositeBuilder.getBuilder(mainComposite)
                        .withGD(new GridData(SWT.FILL, SWT.FILL, true, true)).withMinimumHeight(200)
                        .withGL(new GridLayout(2, false)).withMarginHeight(0).withMarginWidth(0)
                        .withBackground(null).build();

                createNotesArea(notesComposite);
                if(RuntimeOptions.isDeveloper() || RuntimeOptions.isFactory()) {
                    createMetaDataArea(notesComposite);
                    // Radio groups are built only for developer or factory runs, so
                    // firmwareSelectionArea and the radio buttons stay null otherwise.
                    firmwareSelectionArea =
                            createFirmwareSelectionGroup(mainComposite);
                }
                // Clears both browsers until something is selected.
                updateFirmwareAndMetaInfo(EMPTY_STRING, EMPTY_STRING);
            }
        // Built in both modes, so okPressed and resetDialog can show and hide it.
        createProgressBarArea(mainComposite);

        mainComposite.layout(true);
        mainComposite.update();
        return mainComposite;
    }

    /**
     * Lays out the firmware combo, the import button and, for factory or developer runs, the
     * filter check box in three columns.
     */
    private Group createImageSelectionArea(final Composite area) {
        final Group group = GroupBuilder.getBuilder(area).withNumColumns(1).withText(LABEL_GROUP_FIRMWARE_SELECTION)
                .withGrabExcessHorizontalSpace(true).withBackground(null).build();
        final Composite composite = CompositeBuilder.getBuilder(group).withNumColumns(3)
                .withMarginHeight(0).withMarginWidth(0).withBackground(null).build();

        selectFirmwareCombo = ComboBuilder.getBuilder(composite).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY)
                .withGD(new GridData(SWT.LEFT, SWT.FILL, false, false)).withMinimumWidth(200)
                .withSelectionListener(new SelectFirmwareComboListener()).build();

        importButton = ButtonBuilder.getBuilder(composite, SWT.PUSH).withText(IMPORTING)
                .withSelectionListener(new FirmwareImportSelectionListener(this)).build();
        if(RuntimeOptions.isFactory() || RuntimeOptions.isDeveloper()) {
          fwTypeFilterButton = CheckButtonBuilder.getBuilder(composite).withText(FIRMWARE_FILTER_BUTTON_LABLE)
                  .withToolTip(FIRMWARE_FILTER_BUTTON_TOOL_TIP).withSelectionListener(new FWTypeFilterButtonSelectionListener()).withSelection(fwTypeFilter)
                  .build();
        }
        // The group is packed and its current height becomes its minimum, so later layouts cannot
        // shrink it; the cast relies on GroupBuilder having given it GridData.
        group.pack(true);
        final GridData gd = (GridData) group.getLayoutData();
        gd.minimumHeight = group.getSize().y;
        group.setLayoutData(gd);

        return group;
    }

    /**
     * Sets only the button; its one caller runs checkFirmwareCompatibility right after.
     */
    private void enableProceed(final boolean enabled) {
        okButton.setEnabled(enabled);
    }

    /**
     * Three columns hold the production, service and development groups, left to right.
     */
    private Composite createFirmwareSelectionGroup(final Composite composite) {
        final Composite currentFWoptions = CompositeBuilder.getBuilder(composite).withNumColumns(3).withBackground(null)
                .withHorizontalAlignment(SWT.FILL).build();

        createProductionLoggerGroup(currentFWoptions);
        createServiceLoggerGroup(currentFWoptions);
        createDevelopmentLoggerGroup(currentFWoptions);

        currentFWoptions.pack(true);

        return currentFWoptions;
    }

    /**
     * Handles every factory radio button. The button's label is the key passed to
     * FirmwareService.getFirmwareNameByKey, so renaming a button changes which firmware it finds.
     */
    private class FactoryFirmwareSelection extends SelectionAdapter {

        @Override
        public void widgetSelected(final SelectionEvent event) {
            final String buttonText = ((Button) event.widget).getText();
            final String firmwareName = FirmwareService
                    .getFirmwareNameByKey(buttonText);
            int fwType;
            // Both SL4 labels are matched by literal text and pinned to a type, so their lookup
            // also compares type; other labels match by name alone and take the first hit.
            // Example: "SL4 - serial sensors" searches for SL4_1MB entries with the matching name.
            if ("SL4 - T, D, T.D".equals(buttonText)) {
                fwType = FirmwareType.SL4.getTypeInteger();
            } else if ("SL4 - serial sensors".equals(buttonText)) {
                fwType = FirmwareType.SL4_1MB.getTypeInteger();
            } else {
                fwType = -1;
            }

            FirmwareType firmwareTypeFromSelection =
                    FirmwareType.getFirmwareType(fwType);
            if (fwType != -1) {
                firmwareMeta = availableFirmware
                        .stream().filter(
                                f -> f.getName().equals(firmwareName)
                                        && f.getFwType()
                                                .equals(firmwareTypeFromSelection))
                        .findFirst().orElse(null);
            } else {
                firmwareMeta = availableFirmware
                        .stream().filter(f -> f.getName().equals(firmwareName))
                        .findFirst().orElse(null);
            }

            if (firmwareMeta != null) {
            updateFirmwareAndMetaInfo(firmwareMeta.getNotes(),
                        firmwareMeta.getDescription());
                // Once an entry is found its own type replaces fwType, so the rebuilt list follows
                // it; if none is found fwType stays as chosen above, -1 for the unpinned labels.
                fwType = firmwareMeta.getFwType().getTypeInteger();
            } else {
                updateFirmwareAndMetaInfo(EMPTY_STRING, EMPTY_STRING);
            }

            // Rebuilding with firmwareMeta as the selection preselects it when the new list
            // contains it.
            updateFirmwareSelectCombo(fwType, null, firmwareMeta);
            checkFirmwareCompatibility();
            // The radios sit in three different groups and SWT only makes radios under one parent
            // mutually exclusive, so the others are cleared by hand.
            setFirmwareSelections(event.widget);
        }
        }

    /**
     * Applies the user's choice from the firmware combo.
     */
    private class SelectFirmwareComboListener extends SelectionAdapter {

        @Override
        public void widgetSelected(final SelectionEvent event) {
            int index = selectFirmwareCombo.getSelectionIndex();
            // An out-of-range index, such as -1 with nothing selected, falls back to the first
            // entry; the list must then still hold at least one entry.
            if ((index < 0) || index >= availableFirmware.size()) {
                index = 0;
            }
            selectedFirmware = Optional.ofNullable(availableFirmware.get(index))
                    .orElse(null);
            // Both fields take the choice, so later checks and okPressed see the same entry.
            firmwareMeta = selectedFirmware;

            // Firmware whose name FirmwareDao.firmwareExists does not report is not offered: an
            // error names it and the list is rebuilt for the current type, which clears the
            // selection.
            if(selectedFirmware != null && FirmwareDao.firmwareExists(selectedFirmware.getName())) {
                updateFirmwareAndMetaInfo(selectedFirmware);
                enableProceed(true);
                checkFirmwareCompatibility();
            }else {
                setErrorMessage(String.format(ERROR_FW_NOT_AVAILABLE,
                        (selectedFirmware == null) ? EMPTY_STRING : selectedFirmware.getName()));
                selectFirmwareType(firmwareType);
            }
            // Passing the combo matches no radio button, so every factory radio is cleared.
            setFirmwareSelections(event.widget);
        }
    }

    private class FWTypeFilterButtonSelectionListener extends SelectionAdapter {
        @Override
        public void widgetSelected(final SelectionEvent event) {
            // Toggles the filter and syncs the check box. Turning it on drops the current choice
            // so the rebuilt list picks its own default; turning it off keeps the choice.
            setFwFilterButtonSelection(!fwTypeFilter);
            final FirmwareMeta selectedFirmwareImage = fwTypeFilter ? null : selectedFirmware;
            updateFirmwareSelectCombo(firmwareType, feFirmwareType, selectedFirmwareImage);
            checkFirmwareCompatibility();
        }
    }

    /**
     * Reads the chosen entry's bound instrument and applies it.
     */
    private class InstrumentSelectionListener extends SelectionAdapter {

        @Override
        public void widgetSelected(final SelectionEvent event) {
            selectInstrument();
            }
        }

        /**
         * Guards the serial-number field: only digits may be entered, and Return starts the record
         * lookup.
         */
        private class SerialNumberSelectionListener implements TraverseListener, VerifyListener {

            @Override
            public void verifyText(final VerifyEvent event) {
                // Inserted text holding any non-digit is rejected as a whole, so pasting "12a4"
                // inserts nothing; deletions carry empty text and pass.
                for (final char i : event.text.toCharArray()) {
                    if (i < '0' || i > '9') {
                        event.doit = false;
                        return;
                    }
                }
            }

            @Override
            public void keyTraversed(final TraverseEvent event) {
              // Blank text never starts a lookup.
              if (serialNumberText.getText().isBlank()) {
                    return;
                }
              if (event.detail == SWT.TRAVERSE_RETURN) {
                    // While a lookup is still running, Return is ignored rather than starting a
                    // second thread.
                    if (!isSfSearchThreadRunning()) {
                        // The list and notes are cleared before the thread starts, so no earlier
                        // choice stays visible while the new record loads.
                        selectFirmwareType(-1);
                        updateFirmwareAndMetaInfo(EMPTY_STRING, EMPTY_STRING);
                        serialNumber = Integer.parseInt(serialNumberText.getText());
                        sfSearchThread = new SearchSFThread();
                        sfSearchThread.start();
                    }
                }
            }
        }
        /**
         * True while a lookup thread exists and has not finished.
         */
        private boolean isSfSearchThreadRunning() {
            if(sfSearchThread != null && sfSearchThread.isAlive()) {
                return true;
            }
            return false;
        }

        /**
         * Transport combo changes only record the transport; they do not rebuild the firmware
         * list.
         */
        private class TransportSelectionListener extends SelectionAdapter {

            @Override
            public void widgetSelected(final SelectionEvent event) {
                selectTransport();
            }
        }
        /**
         * Handles a module choice; index 0 is the "Not configured" entry that
         * getPhysicalModuleNames inserts.
         */
        private class ModuleAddressSelectionListener extends SelectionAdapter {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                int moduleSelected = moduleAddressCombo.getSelectionIndex();
                // The placeholder selects the bootloader address; other entries sit one past their
                // module's index, so entry 2 maps to module 1.
                if(moduleAddressCombo.getItem(moduleSelected).equals("Not configured")) {
                    selectBootloaderModule();
                }else {
                    selectModule(moduleSelected - 1);
                }
                // After the module changes, the notes are cleared, the list is rebuilt for the
                // module type without a choice, and the radio area is enabled only for the CPU.
                updateFirmwareAndMetaInfo(EMPTY_STRING, EMPTY_STRING);
                updateFirmwareSelectCombo(firmwareType, feFirmwareType, null);
                enableFirmwareSelectionArea(moduleAddress == CPU_ADDRESS);
                checkFirmwareCompatibility();
            }

            private void selectBootloaderModule() {
                // The bootloader has no module type, so the type string is cleared and filtering
                // turned off, which makes getAvailableFirmware list all installed front-end
                // firmware.
                moduleAddress = BOOTLOADER_ADDRESS;
                feFirmwareType = EMPTY_STRING;
                setFwFilterButtonSelection(false);
            }

          private void selectModule(int moduleSelected) {
            // Looks the module up by position in the factory model's physical module list, whose
            // order must match the names getPhysicalModuleNames shows.
            AbstractFEModule module = (AbstractFEModule) instrument
              .getFactoryModel().getPhysicalModuleList().get(moduleSelected);
            if (module==null) {
              LOG.error("Unable to find selected module: " + moduleSelected);
              return;
            }
            // Choosing the CPU module returns to CPU flashing and rebuilds the list for the
            // instrument's own type.
            if (module.isCPUModule()) {
              moduleAddress = CPU_ADDRESS;
              selectAttachedInstrument();
            } else {
              moduleAddress = module.getAddress();
            }
            // The module's type string then narrows the list, so filtering is switched on.
            feFirmwareType = module.getFirmwareTypeString();
            setFwFilterButtonSelection(true);
          }
        }
        /**
         * Runs the serial-number lookup off the UI thread; every widget change goes through the
         * Display.asyncExec helpers below, while firmwareType is written directly from this
         * thread.
         */
        private class SearchSFThread extends Thread {

            private final Logger LOG = Logger.getLogger(SearchSFThread.class);

            @Override
            public void run() {
                clearErrorMessage();
                boolean instrumentExists = false;
                // Three cases end early: no record gives a warning with the type unknown, an
                // invalid product code gives an error, and a custom product is settled entirely
                // inside its own branch.
                updateMessage(INFO_LOOKING_FOR_INSTRUMENT,IMessageProvider.INFORMATION);
                try {
                    instrumentExists = SalesforceManager.instrumentExists(
                            Integer.toString(serialNumber));
                    // Without a record compatibility cannot be confirmed, so the type goes back to
                    // -1 and the list is left as it is.
                    if (!instrumentExists) {
                        updateMessage(
                                WARNING_UNABLE_TO_CONFIRM_COMPATIBILITY
                                        + " " +
                                        WARNING_NOT_FIND_INSTRUMENT_RECORD,
                                IMessageProvider.WARNING);
                        firmwareType = -1;
                        return;
                    }
                    updateMessage(INFO_FOUND_INSTRUMENT_RECORD,
                            IMessageProvider.INFORMATION);

                    final SFInstrument sfInstrument = SalesforceManager
                            .getSFDescription(Integer.toString(serialNumber));
                    final String productCode = sfInstrument.getPartNumber();
                    final Product product = new Product(productCode);
                    // A product code must have a valid format, and a custom code must also pass
                    // ArenaManager.isValid; either failure is reported and ends the lookup.
                    if(!product.hasValidFormat() ||
                            (product.isCustomProduct() && !ArenaManager.isValid(productCode))) {
                        updateUiNotOkay(
                                String.format(
                                        "%s: %s",
                                        WARNING_NOT_FIND_PRODUCT_CODE,
                                        productCode));
                        return;
                    }
                    // Firmware-locked custom products that are not development kits are allowed
                    // only for developer or factory runs, with a lock warning; all other custom
                    // products proceed as a found instrument.
                    if(product.isCustomProduct()) {
                        if(product.hasFirmwareLock() && !product.isDevelopmentKit()) {
                            String firmwareVersion = sfInstrument.getFirmwareVersion();
                            // When the record carries no firmware version, the version for the
                            // product code comes from FirmwareService for the message.
                            if(firmwareVersion == null) {
                                firmwareVersion = FirmwareService.getFirmwareVersionForOemInstrument(productCode);
                            }
                            if(RuntimeOptions.isDeveloper() || RuntimeOptions.isFactory()) {
                            updateUiOkay(
                                    String.format(ERROR_MESSAGE_FW_LOCKED,
                                            firmwareVersion), IMessageProvider.WARNING);
                            selectFirmware(sfInstrument, productCode);
                        }else{
                            updateUiNotOkay(
                                        String.format(ERROR_MESSAGE_FW_LOCKED,
                                                firmwareVersion));
                            return;
                        }
                    } else {
                            updateUiOkay(getFoundInstrumentString(sfInstrument),
                                    IMessageProvider.INFORMATION);
                            selectFirmware(sfInstrument, productCode);
                    }
                            return;
                }
                String message = getFoundInstrumentString(sfInstrument);
                int messageStatus = IMessageProvider.INFORMATION;
                LOG.info(String.format("Product Code: %s", productCode));
                // A non-custom product with a non-empty code selects firmware; an empty or null
                // code only warns, with the type unknown.
                if (productCode != null && !productCode.isEmpty()) {
                    updateUiOkay(message, messageStatus);
                    selectFirmware(sfInstrument, productCode);
                } else {
                    updateMessage(
                            WARNING_UNABLE_TO_CONFIRM_COMPATIBILITY + " " +
                                    WARNING_NOT_FIND_PRODUCT_CODE,
                            IMessageProvider.WARNING);
                    firmwareType = -1;
                }
            } catch (final IOException | SalesforceException e) {
                // Record-loading failures show an error, disable import and empty the list through
                // updateUiNotOkay.
                updateUiNotOkay(ERROR_FAILED_TO_LOAD_RECORD);
                LOG.error(String.format("%s: %s",
                        ERROR_FAILED_TO_LOAD_RECORD, e.getMessage()));
            } catch (final RuntimeException e) {
                // Other runtime failures only warn, appending the exception message when there is
                // one, and reset the type.
                LOG.error(String.format(
                        "Unable to choose the firmware for instrument %d: %s",
                        serialNumber, e.getMessage()), e);
                updateMessage(
                        String.format(
                                "%s%s",
                                WARNING_UNABLE_TO_CONFIRM_COMPATIBILITY,
                                (e.getMessage() == null) ? EMPTY_STRING
                                        : " " + e.getMessage()),
                        IMessageProvider.WARNING);
                firmwareType = -1;
            }
        }
            /**
             * The helpers below post to the display because this class runs on the lookup thread
             * and the dialog's message methods touch widgets.
             */
            private void clearErrorMessage() {
                PlatformUI.getWorkbench().getDisplay().asyncExec(
                        () -> setErrorMessage(null));
            }

        private void selectFirmware(final SFInstrument sfInstrument,
                final String productCode) {
            // Finding the type and rebuilding the list run on the UI thread. If FirmwareService
            // cannot give a type, the type goes to -1, isSL3 records whether the product's family
            // is small for later list rebuilds, and a warning is shown; the list is not rebuilt on
            // that path.
            PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
                int instrumentFwType;
                try {
                    instrumentFwType = FirmwareService
                            .getFwTypeForInstrument(sfInstrument);
                } catch (FirmwareException | RuntimeException e) {

                    LOG.warn(String.format(
                            "Unable to confirm the firmware type of instrument %d: %s",
                            serialNumber, e.getMessage()), e);
                    firmwareType = -1;
                    final Family family = Product.getNamedFamily(productCode);
                    isSL3 = family != null && family.isSmall();
                    updateUiOkay(
                            String.format(
                                    "%s%s",
                                    WARNING_UNABLE_TO_CONFIRM_COMPATIBILITY,
                                    (e.getMessage() == null) ? EMPTY_STRING
                                            : " " + e.getMessage()),
                            IMessageProvider.WARNING);
                    return;
                }
                // A known type rebuilds the firmware list for it.
                selectFirmwareType(instrumentFwType);
            });
        }

        private void updateMessage(final String message,
                final int level) {
            PlatformUI.getWorkbench().getDisplay().asyncExec(
                    () -> setMessage(message, level));
        }

        /**
         * Marks a successful lookup. With a non-zero serial the type filter is forced on and both
         * the filter box and the radio area are disabled, tying the list to the record; a serial
         * of 0 does the reverse. updateHid true lets the list preselect its first entry when no
         * instrument is selected and the type is known.
         */
        private void updateUiOkay(final String message, final int messageLevel) {
            PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
                setMessage(message, messageLevel);
                updateHid = true;
                setFwFilterButtonSelection(serialNumber != 0);
                enableFwFilterButton(serialNumber == 0);
                enableFirmwareSelectionArea(serialNumber == 0);
            });
        }

        private void updateUiNotOkay(final String message) {
            // Shows the error, blocks import and empties the list by selecting type -1.
            PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
                setErrorMessage(message);
                importButton.setEnabled(false);
                selectFirmwareType(-1);
            });
        }
    }

    private void createInstrumentSelectionArea(final Composite area) {
        final Group group = GroupBuilder.getBuilder(area).withNumColumns(2).withText(LABEL_GROUP_INSTRUMENT_SELECTION)
                .withBackground(null).build();
        createInstrumentSelectionWidgets(group);
        createSupplementaryInstrumentComposite(group);
    }

    /**
     * Creates the holder once; the widgets inside it are rebuilt by
     * createSupplementaryInstrumentWidgets.
     */
    private void createSupplementaryInstrumentComposite(final Composite composite) {
        suplimentaryInstrumentWidgetComposite = CompositeBuilder.getBuilder(composite).withNumColumns(1)
                .withBackground(null).build();
        createSupplementaryInstrumentWidgets();
    }
    /**
     * Disposes children depth-first, then the control itself; null or already disposed controls
     * are skipped.
     */
    private void disposeControls(Control control) {
        if(control != null && !control.isDisposed()) {
            if(control instanceof Composite) {
                for(Control child: ((Composite)control).getChildren()) {
                    disposeControls(child);
                }
            }
            control.dispose();
        }
    }

    /**
     * Rebuilds the per-instrument widgets after each selection change: the old composite is
     * disposed, and the module, serial and transport builders each decide from the current
     * instrument whether to add anything. The enclosing group is then packed and its minimum
     * height reset so the dialog resizes to the new content.
     */
    private void createSupplementaryInstrumentWidgets() {
        disposeControls(mainSuplimentaryInstrumentWidgetComposite);
        mainSuplimentaryInstrumentWidgetComposite =
                CompositeBuilder.getBuilder(suplimentaryInstrumentWidgetComposite).withNumColumns(2)
                        .withMarginHeight(0).withMarginWidth(0).withBackground(null).build();
        Composite secondarySuplimentaryInstrumentWidgetComposite =
                CompositeBuilder.getBuilder(mainSuplimentaryInstrumentWidgetComposite).withNumColumns(2)
                        .withMarginHeight(0).withMarginWidth(0).withVerticalSpacing(1).withBackground(null)
                        .build();
        createModuleWidgets(secondarySuplimentaryInstrumentWidgetComposite);
        createSerialNumberWidgets(secondarySuplimentaryInstrumentWidgetComposite);
        createTransportWidgets(secondarySuplimentaryInstrumentWidgetComposite);
        mainSuplimentaryInstrumentWidgetComposite.layout(true);
        mainSuplimentaryInstrumentWidgetComposite.requestLayout();
        suplimentaryInstrumentWidgetComposite.layout(true);
        suplimentaryInstrumentWidgetComposite.requestLayout();
        Composite parent = suplimentaryInstrumentWidgetComposite.getParent();
        parent.pack(true);
        // The cast assumes GroupBuilder gave the group GridData.
        GridData gd = (GridData) parent.getLayoutData();
        gd.minimumHeight = parent.getSize().y;
        parent.setLayoutData(gd);
        // Layout is requested from the dialog area's parent so the whole dialog reflows.
        mainComposite.getParent().requestLayout();
    }
    /**
     * Transport selection exists only with no instrument. Each rebuild replaces transportCombo
     * with a new combo; with an instrument selected the field keeps the old, disposed one, which
     * autoSelectTransport and repopulateCombos check for.
     */
    private void createTransportWidgets(final Composite composite) {
        if(instrument != null ) {
            return;
        }
        LabelBuilder.getBuilder(composite).withText(TRANSPORT).withBackground(null).build();
        transportCombo = ComboBuilder.getBuilder(composite).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY).build();
        populateTransportCombo();
    }

    /**
     * With an instrument selected any typed serial is dropped and no field is shown;
     * serialNumberText may then refer to a disposed field, which hasTypedSerial checks for.
     */
    private void createSerialNumberWidgets(final Composite composite) {
        if(instrument != null) {
            resetSerialnumber();
            return;
        }
        LabelBuilder.getBuilder(composite).withText(SERIAL_NUMBER).withBackground(null).build();
        // The same listener object both filters keystrokes and handles Return.
        serialNumberText = TextBuilder.getBuilder(composite).withWidthHint(50)
                .withVerifyListener(serialNumberSelectionListener)
                .withTraverseListener(serialNumberSelectionListener).build();
    }
    private void createInstrumentSelectionWidgets(final Composite parent) {
        final Composite composite =
                CompositeBuilder.getBuilder(parent).withNumColumns(2).withMarginWidth(0).withBackground(null)
                        .withGrabExcessHorizontalSpace(false).withGrabExcessVerticalSpace(true).build();
        LabelBuilder.getBuilder(composite).withText(INSTRUMENT).withBackground(null).build();
        instrumentCombo = ComboBuilder.getBuilder(composite).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY).build();
        populateInstrumentCombo();
    }

    private void createMetaDataArea(final Composite composite) {
        final Group group = GroupBuilder.getBuilder(composite).withNumColumns(1).withText(META_DATA).withMinimumHeight(100)
                .withBackground(null).withGD(new GridData(SWT.FILL, SWT.FILL, true, true)).build();
        metadata = new Browser(group, SWT.BORDER);
        metadata.setLayoutData(new GridData(GridData.FILL_BOTH));

        setErrorMessage(null);

    }

    /**
     * No module combo is built for no instrument, one still initialising, a small logger or a
     * generation-4 instrument; those go back to the CPU address. Otherwise entry 1, the first real
     * module, is preselected without firing the listener, so moduleAddress is not changed by it.
     */
    private void createModuleWidgets(final Composite composite) {
        if (instrument == null ||
                instrument.isInitialising() ||
                instrument.isSmallLogger() ||
                instrument.isGeneration4()) {

            resetModuleAddress();
            return;
        }

        moduleAddressCombo = RBRCombo.get(composite, MODULE_ADDRESS, getPhysicalModuleNames(),
                moduleAddressSelectionListener);
        if (moduleAddressCombo.getItemCount() > 1) {
          moduleAddressCombo.select(1);
        }
    }

    /**
     * Prepends the "Not configured" placeholder to the instrument's module names, and the listener
     * subtracts one from the index to undo this offset. Example: modules [A, B] give ["Not
     * configured", A, B].
     */
    private String[] getPhysicalModuleNames() {
        final List<String> moduleNames = instrument.getPhysicalModuleNames();
        moduleNames.add(0, "Not configured");
        return moduleNames.toArray(String[]::new);
    }

    /**
     * Does nothing when no module combo was built; setItems replaces the items, so callers restore
     * the selection themselves.
     */
    private void updateModuleAddressCombo() {
      if (moduleAddressCombo==null) {
        return;
      }
      moduleAddressCombo.setItems(getPhysicalModuleNames());
    }

    private void createNotesArea(final Composite composite) {
        final Group group = GroupBuilder.getBuilder(composite).withNumColumns(1).withText(RELEASE_NOTES)
        .withMinimumHeight(100).withBackground(null).withGD(new GridData(SWT.FILL, SWT.FILL, true, true))
        .build();
        releaseNotes = new Browser(group, SWT.BORDER);
        releaseNotes.setLayoutData(new GridData(GridData.FILL_BOTH));
        setErrorMessage(null);
    }

    /**
     * Development radios; both SL4 labels are compared literally in FactoryFirmwareSelection, so
     * their text must stay in step with it.
     */
    private void createDevelopmentLoggerGroup(final Composite parent) {
        final Group group = RBRGroup.getFillingHorizontal(parent, DEVELOPING_INSTRUMENT_FIRMWARE);
        sl4FwButton = RBRButton.getRadio(group, "SL4 - T, D, T.D", Messages.FirmwareUpdateDialog_SL4_130_ANALOG_TOOLTIP, factoryFirmwareSelection);
        sl4_131_Button = RBRButton.getRadio(group, "SL4 - serial sensors", Messages.FirmwareUpdateDialog_SL4_131_ANALOG_TOOLTIP,
                factoryFirmwareSelection);
        l4Button = RBRButton.getRadio(group, "L4", Messages.FirmwareUpdateDialog_L4_150_TOOLTIP, factoryFirmwareSelection);
        group.pack(true);
    }

    /**
     * Production radios; each label doubles as a lookup key, and the "SL3 - RAD and PAR sensors"
     * name is also removed in getAvailableFirmware unless radiometer support applies.
     */
    private void createProductionLoggerGroup(final Composite parent) {
      final Group group = RBRGroup.getFillingHorizontal(parent, PRODUCTION_FIRMWARE);
      l3_5FwButton =
              RBRButton.getRadio(group, "L3.5", Messages.FirmwareUpdateDialog_L3_5_TOOLTIP, factoryFirmwareSelection);
      l3FWButton = RBRButton.getRadio(group, "L3", L3_TOOLTIP, factoryFirmwareSelection);
      sl3NewMemFWButton = RBRButton.getRadio(group, "SL3 - (new memory) - T, D, DO, T.D, V, Tu", SL3_107_ANALOG_TOOLTIP,
              factoryFirmwareSelection);
      sl3NewMemSerialFWButton = RBRButton.getRadio(group, "SL3 - (new memory) - T.ODO", SL3_109_SERIAL_TOOLTIP,
              factoryFirmwareSelection);
      sl3RadParFWButton = RBRButton.getRadio(group, "SL3 - RAD and PAR sensors", SL3_110_RADPAR_TOOLTIP,
              factoryFirmwareSelection);
      optodeFWButton = RBRButton.getRadio(group, "RBRcoda ODO", SENSOR_ODO_TOOLTIP, factoryFirmwareSelection);
      codaChlaFWButton = RBRButton.getRadio(group, "RBRcoda Chl-a", Messages.FirmwareUpdateDialog_SENSOR_CHLA_TOOLTIP,
              factoryFirmwareSelection);
      codaOphFwButton = RBRButton.getRadio(group, "RBRcoda OpH", Messages.FirmwareUpdateDialog_SENSOR_OPH_TOOLTIP,
              factoryFirmwareSelection);
      codaTuFWButton = RBRButton.getRadio(group, "RBRcoda Tu", Messages.FirmwareUpdateDialog_SENSOR_TU_TOOLTIP, factoryFirmwareSelection);
      altimeterFWButton = RBRButton.getRadio(group, "Altimeter", SENSOR_ALTI_TOOLTIP, factoryFirmwareSelection);
      tridenteFWButton = RBRButton.getRadio(group, "Tridente", Messages.FirmwareUpdateDialog_SENSOR_TRIDENTE_TOOLTIP,
              factoryFirmwareSelection);
      quadranteFWButton = RBRButton.getRadio(group, "Quadrante", Messages.FirmwareUpdateDialog_SENSOR_QUADRANTE_TOOLTIP,
              factoryFirmwareSelection);
      group.pack(true);
  }

    /**
     * Progress is shown against a maximum of 100; the bar and status label start hidden and are
     * shown only while flashing.
     */
    private void createProgressBarArea(final Composite area){

        progressBar = new ProgressBar(area, SWT.SMOOTH);
        progressBar.setMaximum(100);
        progressBar.setVisible(false);
        final GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        progressBar.setLayoutData(data);

        updateStatus = LabelBuilder.getBuilder(area).withGD(new GridData(SWT.FILL, SWT.CENTER, true, false)).withVisible(false)
        .withBackground(null).build();
    }


    /**
     * Service radios; like the other groups they share the factoryFirmwareSelection listener.
     */
    private void createServiceLoggerGroup(final Composite parent) {
        final Group main = RBRGroup.getFillingHorizontal(parent, SERVICE_FIRMWARE);
        sl3FWButton = RBRButton.getRadio(main, "SL3 - T, D, DO, T.D, V, Tu", SL3_ANALOG_TOOLTIP,
                factoryFirmwareSelection);
        sl3SerialFWButton= RBRButton.getRadio(main, "SL3 - T.ODO", SL3_SERIAL_TOOLTIP, factoryFirmwareSelection);
        useCurrentL2revGFW = RBRButton.getRadio(main, "L2 - Gen2", L2_103_TOOLTIP,
                factoryFirmwareSelection);
        useCurrentDuoFW = RBRButton.getRadio(main, "L2", L2_100_TOOLTIP, factoryFirmwareSelection);
        useCurrentSoloPlusFW = RBRButton.getRadio(main, "SL", SL_TOOLTIP, factoryFirmwareSelection);
        useCurrentSolo_integrated_TFW = RBRButton.getRadio(main, "SL - Single board (T)", SL_SINGLE_TOOLTIP,
                factoryFirmwareSelection);

        main.pack(true);
    }
    /**
     * Enables or disables the control and every descendant; a disposed parent stops the walk.
     */
    private void setAllWidgetsEnabled(final Control control, final boolean enabled) {
        if (control.getParent().isDisposed()) {
            return;
        }
        control.setEnabled(enabled);
        if (control instanceof Composite) {
            for (final Control control2 : ((Composite) control).getChildren()) {

                setAllWidgetsEnabled(control2, enabled);

            }

        }
    }
  /**
   * Flashes a FirmwareImage in a Job so the UI thread stays free. Without an instrument the
   * transport's update utility does the flash; with one, a positive module address updates that
   * module and address 0 updates the CPU.
   */
  private void flashFirmware(FirmwareImage firmwareImage) throws RuntimeException {

    final Job job = new Job(WRITE_CONFIGURATION) {

      @Override
      protected IStatus run(final IProgressMonitor monitor) {
        // A null image, as after a failed download, becomes an error status that the listener
        // shows in the banner.
        if (firmwareImage == null) {
          return new Status(IStatus.ERROR, RUSKIN_UI_PACKAGE, ERROR_NO_FIRMWARE_IMAGE);
        }

        // The specific catches precede IOException because BindException, PortUnreachableException
        // and InvalidObjectException are all IOException subclasses; placed after it they would be
        // unreachable and not compile.
        try {
          if (instrument == null) {
            FirmwareUpdateUtility.getUpdateUtility(transport, firmwareImage).flash();
          } else {
            if (moduleAddress > 0) {
              instrument.updateModuleFirmware(moduleAddress, firmwareImage);
            } else {
              instrument.updateCPUFirmware(firmwareImage);
            }
          }
        } catch (final BindException e) {
          // After the notification control falls through to OK status, so the listener clears the
          // banner and resets the dialog.
          LOG.error(e);
          UserNotification.errorWithConfirmation(Messages.FirmwareUpdateDialog_PORT_IN_USE,
                  Messages.FirmwareUpdateDialog_ERROR_PORT_IN_USE);

        } catch (final PortUnreachableException e) {
          // If the user agrees to power-cycle, run is called again with the same monitor,
          // repeating the whole attempt and possibly asking again; declining resets the dialog and
          // returns CANCEL, which the listener answers only by clearing isFlashing and enabling
          // Close.
          if (UserNotification.confirmationWithCancel(
                  Messages.STM32FirmwareFlashUtility_INSTRUMENT_REQUIRES_POWER_CYCLE, e.getMessage())) {
            return run(monitor);
          }
          final Display display = Display.getDefault();
          display.asyncExec(() -> resetDialog());
          return new Status(IStatus.CANCEL, RUSKIN_UI_PACKAGE, EMPTY_STRING);

        } catch (final InvalidObjectException e) {
          // Invalid firmware is reported and, as with the port in use, ends with OK status.
          LOG.error(e);
          UserNotification.errorWithConfirmation(Messages.FirmwareUpdateDialog_INVALID_FIRMWARE, e.getMessage());
        } catch (final InterruptedException e) {
          LOG.error(e.getMessage(), e);
          // The interrupt flag is restored before returning an error status.
          Thread.currentThread().interrupt();
          return new Status(IStatus.ERROR, RUSKIN_UI_PACKAGE, e.getMessage(), e);

        } catch (final IOException e) {
          LOG.error(e.getMessage(), e);
          return new Status(IStatus.ERROR, RUSKIN_UI_PACKAGE, e.getMessage(), e);
        }
          return Status.OK_STATUS;
      }
    };
    // done runs on the job's thread, so its UI work is posted to the display.
    job.addJobChangeListener(new JobChangeAdapter() {

      @Override
      public void done(final IJobChangeEvent event) {
        Display.getDefault().asyncExec(() -> {
            isFlashing = false;
            // Only ERROR results reset the dialog and show their message here; a CANCEL has
            // already reset it from the job.
            if (!event.getResult().isOK()) {
                if (event.getResult().getSeverity() == IStatus.ERROR) {
                    resetDialog();
                    setErrorMessage(event.getResult().getMessage());
                }
            } else {
                setErrorMessage(null);
                resetDialog();
            }
            if (closeButton != null && !closeButton.isDisposed()) {
                closeButton.setEnabled(true);
            }
        });
      }

    });
    // A system job is kept out of the standard progress views; the dialog's own bar shows progress
    // instead.
    job.setSystem(true);
    job.schedule();
   }

  /**
   * Gen4 path: flashes raw bytes over the port named in the transport combo when there is no
   * instrument. An empty image is reported to the user and not flashed.
   */
  private void flashFirmware(byte[] firmwareImage) {
    // The empty check runs on the UI thread before any job exists, so the dialog resets at once.
    if (firmwareImage.length == 0) {
      UserNotification.error("Firmware update failed", "No data found in the firmware file " + selectedFirmware);
      resetDialog();
      return;
    }
    // The port name is read here, on the UI thread, because SWT widgets cannot be read from the
    // job's thread; when the combo is not accessible an empty name is passed.
    final String port = WidgetUtilities.isAccessible(transportCombo) ? transportCombo.getItem(transportCombo.getSelectionIndex()) : "";

    final Job job = new Job(WRITE_CONFIGURATION) {

      @Override
      protected IStatus run(final IProgressMonitor monitor) {
        if (firmwareImage == null) {
          return new Status(IStatus.ERROR, RUSKIN_UI_PACKAGE, ERROR_NO_FIRMWARE_IMAGE);
        }
        try {
          // Without an instrument the McuBoot utility writes to the named port; otherwise the
          // instrument flashes its CPU.
          if (instrument == null) {
            new McuBootFirmwareFlashUtility(firmwareImage, port).flash();
          } else {
            instrument.updateCpuFirmware(firmwareImage);
          }
          return Status.OK_STATUS;
        } catch (InterruptedException | IOException e) {
          LOG.error(e.getMessage(), e);
          Thread.currentThread().interrupt();
          return new Status(IStatus.ERROR, RUSKIN_UI_PACKAGE, e.getMessage(), e);
        }
      }
    };
    job.addJobChangeListener(new JobChangeAdapter() {

      @Override
      public void done(final IJobChangeEvent event) {
        Display.getDefault().asyncExec(() -> {
            isFlashing = false;
            // Unlike the image path, a failed result resets only when it carries an exception, and
            // its message is not put in the banner.
            if (!event.getResult().isOK()) {
                if (event.getResult().getException() != null) {
                    resetDialog();
                }
            } else {
                setErrorMessage(null);
                resetDialog();
            }
            if (closeButton != null && !closeButton.isDisposed()) {
                closeButton.setEnabled(true);
            }
        });
      }

    });
    job.setSystem(true);
    job.schedule();
  }

@Subscribe
public void handleInterrogationFinishedEvent (final LoggerInterrogationFinishedEvent event){
    // Completes any pending selection first, then refreshes the module names, which interrogation
    // may change, keeping the chosen module by name and rechecking compatibility.
    completeSelectionOnInterrogation(event);
    // No module combo was built, or a rebuild disposed it.
    if (moduleAddressCombo==null || moduleAddressCombo.isDisposed()) {
        return;
    }
    final String currentlySelected =
            moduleAddressCombo.getItem(moduleAddressCombo.getSelectionIndex());
    updateModuleAddressCombo();
    checkFirmwareCompatibility();
    // Selecting by name restores the module after setItems; if the name is gone, indexOf gives -1.
    moduleAddressCombo.select(moduleAddressCombo.indexOf(currentlySelected));
}

@Subscribe
public void handleFirmwareUpdateProgressEvent (
        final FirmwareUpdateProgressEvent event) {
    // Events arriving before the bar exists or after it is disposed are ignored.
    if (progressBar == null || progressBar.isDisposed()) {
        return;
    }
        progressBar.setSelection(event.getProgress());
    }

@Subscribe
public void handleFirmwareUpdateStatusEvent (
        final FirmwareUpdateStatusEvent event) {

    // Each status event replaces any error with the do-not-disconnect warning, even when the label
    // is gone.
    setErrorMessage(null);

    setMessage(WARNING_DO_NOT_DISCONNECT_LOGGER,
            IMessageProvider.WARNING);

    if (updateStatus == null || updateStatus.isDisposed()) {
        return;
    }
        updateStatus.setText(event.getStatus());
    }

    /**
     * Listens for instrument added events.
     */
    @Subscribe
    public void handleInstrumentAddedEvent(final InstrumentAddedEvent event) {
        autoSelectInstrument(event.getInstrument());
    }

    /**
     * Completes a deferred instrument selection once the awaited instrument
     * has been initialised.
     */
    @Subscribe
    public void handleInstrumentInitializedEvent(
            final InstrumentInitializedEvent event) {
        // Ignored unless a manual selection is pending; the policy decides from
        // awaitingInterrogation and whether the initialised serial matches the selected
        // instrument's.
        if (isAutomatic || dialogClosing() || instrument == null) {
            return;
        }
        final String eventSerialId =
                (event.getInstrument() == null) ? null : event.getInstrument().getSerialID();
        if (!FirmwareDeviceSelectionPolicy.shouldCompleteDeferredSelection(
                awaitingInterrogation, eventSerialId, instrument.getSerialID())) {
            return;
        }
        // The registry's current object for that serial is applied, which also clears
        // awaitingInterrogation.
        final ClientL2Model finalised = findConnectedInstrument(eventSerialId);
        if (finalised != null) {
            selectInstrument(finalised);
        }
    }

    /**
     * Listens for instrument removed events.
     */
    @Subscribe
    public void handleInstrumentRemovedEvent(final InstrumentRemovedEvent event) {
        // Whether the removed instrument is the selected one is decided now, by serial ID, and
        // carried to the deferred handler.
        deferDeviceRemoved(instrument != null && event.isInstrument(instrument.getSerialID()));
    }

    /**
     * Listens for transport added events.
     */
    @Subscribe
    public void handleTransportAddedEvent(final TransportAddedEvent event) {
        autoSelectTransport(event.getTransport());
    }

    /**
     * Listens for transport removed events.
     */
    @Subscribe
    public void handleTransportRemovedEvent(final TransportRemovedEvent event) {
        // Transports are compared by identity, not by name.
        deferDeviceRemoved(transport != null && transport == event.getTransport());
    }

    /**
     * Updates the dialog with the imported firmware's information.
     * @param firmwareName
     *              the name of firmware
     * @param metadata
     *              the metadata of firmware
     */
    public void handleImportedFirmware(final String firmwareName, FirmwareMeta metadata) {

        // The imported metadata becomes the candidate before the checks, so
        // checkFirmwareCompatibility judges it.
        firmwareMeta = metadata;
        setMessage(Messages.FirmwareUpdateDialog_INFO_SUCCESS_IMPORT_FIRMWARE, IMessageProvider.INFORMATION);

        checkFirmwareCompatibility();

        // Branches in order: factory front-end firmware waits for a module choice; a type mismatch
        // with a known firmwareType warns; a name the instrument rejects warns; otherwise the
        // notes are shown and the list is rebuilt with the import preselected.
        if(isFactoryLoadingFeFw(metadata)) {
            if(moduleAddressCombo == null || moduleAddressCombo.getText().isEmpty()) {
                setMessage(Messages.FirmwareUpdateDialog_INFO_FE_FW_IMPORT,IMessageProvider.INFORMATION);
            }else {
                updateFirmwareAndMetaInfo(metadata.getNotes(), metadata.getDescription());
                updateFirmwareSelectCombo(firmwareType, feFirmwareType, firmwareMeta);
            }
        }else if(firmwareType != -1 &&
                !firmwareMatchesType(metadata, firmwareType)) {
                // Any error the compatibility check set is cleared so only the warning remains.
                setErrorMessage(null);
                setMessage(String.format(WARNING_FIRMWARE_INCOMPATIBILITY, firmwareMeta),
                        IMessageProvider.WARNING);
        }else if(!isCompatible(firmwareName) && instrument != null) {
            setMessage(String.format(WARNING_FIRMWARE_INCOMPATIBILITY, firmwareName),
                    IMessageProvider.WARNING);
        }else{
            updateFirmwareAndMetaInfo(metadata.getNotes(), metadata.getDescription());
            updateFirmwareSelectCombo(firmwareType, feFirmwareType, firmwareMeta);
        }
        // Runs on every path. Where the import was taken above, selectedFirmware already holds it;
        // on the warning paths the older selection stays.
        updateFirmwareSelectCombo(firmwareType, feFirmwareType, selectedFirmware);
    }

    /**
     * With no instrument any image passes. Front-end installs compare against the module type; CPU
     * installs use the instrument's type, serial, version and PCB version, the serial being parsed
     * with Integer.parseInt, so it must be a decimal number.
     */
    private boolean isCompatible(FirmwareMeta image) {
        if(instrument == null) {
            return true;
        }
        if(installingFeFirmware()) {
            return FirmwareService.isCompatible(image,
                    feFirmwareType, instrument.getFirmwareType());
        }
        return FirmwareService.isCompatible(
                image,
                instrument.getFirmwareType(),
                Integer.parseInt(instrument.getSerialID()),
                instrument.getFirmwareVersion(),
                instrument.getPCBVersion());

    }

    /**
     * Name-based variant; unlike the meta overload it rejects every name when no instrument is
     * selected. For front-end installs the named firmware's front-end type must equal
     * feFirmwareType, and a missing type fails.
     */
    private boolean isCompatible(final String firmwareName) {
        if(instrument == null || firmwareName == null) {
            return false;
        }
        if(installingFeFirmware()) {
            if(FirmwareService.getFirmwareMetaByName(firmwareName).getFeFwType() == null) {
                return false;
            }
            return FirmwareService.getFirmwareMetaByName(firmwareName).getFeFwType()
                    .equals(feFirmwareType);
        }
        return FirmwareService.isCompatible(
                FirmwareService.getMetadata(firmwareName),
                Integer.parseInt(instrument.getSerialID()),
                instrument.getFirmwareType().getTypeInteger(),
                instrument.getPCBVersion());
    }

    /**
     * Checks if a firmware name is of a developer firmware type.
     */
    protected static boolean isDeveloperFirmware(final String firmwareName) {
        // Examine for #x####-#
        return Pattern.compile("\\d[Xx]\\d{1,4}-\\d").matcher(firmwareName)
                .find();
    }

  /**
   * Validate the product code entered into the dialog.
   *
   * @param productCode - the product code to validate.
   *
   * @return true if productCode is valid, false otherwise.
   *
   * @throws IOException if there are problems validating with Arena.
   */
    protected static boolean isValid(final String productCode) throws IOException {
        // Both checks must pass: a custom product code also needs ArenaManager.isValid, which may
        // throw IOException. Example: a custom code with a valid format that ArenaManager rejects
        // gives false.
        boolean isValid = Product.isValid(productCode);

        if(Product.isCustomProduct(productCode)) {
            isValid &= ArenaManager.isValid(productCode);
        }

        return isValid;
    }

    @Override
    public void okPressed() {
        // Checks run in order and any refusal returns before widgets are locked: downgrade
        // confirmation, forced upgrade of a locked instrument, a firmware choice, and, for
        // generation-4 firmware on a connected instrument, dataset deletion.
        if(!userConfirmIfDowngrade(getSelectedVersion())) {
            return;
        }
        if(instrument != null && instrument.getFirmwareLock()) {
            setMessage(
                    String.format(WARNING_MESSAGE_FW_LOCKED, instrument.getFirmwareVersion()),
                        IMessageProvider.WARNING);
            if(!upgradeLockedFw()) {
                return;
            }
            setErrorMessage(null);
        }
        // An imported or automatic candidate with a name stands in when nothing was picked in the
        // combo.
        if (selectedFirmware == null && firmwareMeta != null && firmwareMeta.getName() != null) {
            selectedFirmware = firmwareMeta;
        }
        if(selectedFirmware == null) {
            return;
        }
        // The type comes from the chosen entry, not the instrument, so a target with no instrument
        // can still take the generation-4 path.
        final FirmwareType firmwareType = FirmwareType.getFirmwareType(selectedFirmware.getFwTypeInteger());
        if (firmwareType.isGeneration4() && instrument != null && !userConfirmDatasetDeletion()) {
            return;
        }

        isFlashing = true;
        // Everything is locked during the flash; resetDialog, reached from the job listener,
        // undoes each step.
        setAllWidgetsEnabled(mainComposite, false);
        okButton.setEnabled(false);
        closeButton.setEnabled(false);
        releaseNotes.setEnabled(false);
        progressBar.setVisible(true);
        updateStatus.setVisible(true);
        progressBar.setEnabled(true);
        updateStatus.setEnabled(true);
         if (firmwareType.isGeneration4()) {
        // Generation-4 firmware is resolved to PCBA data from the instrument's PCBAs, the type
        // number as text, its serial (empty when none) and the file name; no data resets the
        // dialog without flashing.
        Optional<FirmwarePcba> pcba = Rbrfw4Flash.getBytes(
                 Optional.ofNullable(instrument).map(IInstrument::getPcbas).orElse(null),
                 String.valueOf(firmwareType.getTypeInteger()),
                 Optional.ofNullable(instrument).map(ClientL2Model::getSerialID).orElse(EMPTY_STRING),
                 selectedFirmware.getName());
           pcba.map(FirmwarePcba::getData).ifPresentOrElse(this::flashFirmware, this::resetDialog);

        } else {
          // Other firmware is looked up locally by the candidate's name and downloaded by the
          // combo choice's name when missing; a failed download leaves null, which the job turns
          // into an error.
          FirmwareImage firmwareImage = FirmwareService.getFirmwareImageByName(
              firmwareMeta.getName());

          if (firmwareImage == null && selectedFirmware != null) {
              firmwareImage =
                      downloadRemoteFirmware(selectedFirmware.getName());

          }
          flashFirmware(firmwareImage);
        }
    }

  /**
   * Undoes okPressed's locking; the compatibility check restores Proceed, since the button bar
   * lies outside mainComposite.
   */
  private void resetDialog() {
    isFlashing = false;
    setAllWidgetsEnabled(mainComposite, true);
    checkFirmwareCompatibility();
    closeButton.setEnabled(true);
    releaseNotes.setEnabled(true);
    progressBar.setVisible(false);
    updateStatus.setVisible(false);
    progressBar.setEnabled(false);
    updateStatus.setEnabled(false);
  }

    /**
     * Builds the list in three stages: a name source chosen by the first matching case (module
     * with filter, module without, typed serial with known type, unknown type on SL3, filtered
     * known type, else all installed), then removals, then metadata filters and sorting. Example:
     * CPU address, no serial, type -1 and isSL3 false give all installed names.
     */
    private List<FirmwareMeta> getAvailableFirmware(final int fwType, final String feFwType) {
        List<String> firmwareNames;
        if(moduleAddress > 0 && fwTypeFilter) {
            firmwareNames = FirmwareService.getFeFirmwareNames(feFwType, instrument.getFirmwareType().getTypeInteger());
        }else if( moduleAddress > 0) {
            firmwareNames = FirmwareService.getInstalledFeFirmwareNames();
        }else if(serialNumber > 0 && fwType != -1) {
            firmwareNames = FirmwareService.getFirmwareNames(fwType);
        }else if(fwType == -1 && isSL3) {
            firmwareNames = FirmwareService.getInstalledSL3FirmwareNames();
        }else if(fwType != -1 && fwTypeFilter) {
            firmwareNames = FirmwareService.getFirmwareNames(fwType);
        }else {
            firmwareNames = FirmwareService.getInstalledFirmwareNames();
        }
        // The radiometer firmware is hidden unless the requested type is the radiometer type or
        // the feature is enabled.
        if(fwType != FirmwareType.SL3_WB_RADIOMETER.getTypeInteger() && !Features.SL3_RADIOMETER.isEnabled())
            firmwareNames.remove(FirmwareService.getFirmwareNameByKey("SL3 - RAD and PAR sensors"));
        // Without the factory role, L3.5 firmware is hidden for other types, except the entry
        // already selected, which is kept so the combo can still show it.
        if(!RuntimeOptions.hasFactoryRole() && fwType != FirmwareType.L3_5.getTypeInteger() && selectedFirmware != null) {
          firmwareNames.removeAll(FirmwareService.getFirmwareNames(FirmwareType.L3_5.getTypeInteger()).stream().filter(n -> !n.equals(selectedFirmware.getName())).collect(Collectors.toList()));
        }
        // Only for CPU installs with no typed serial and filtering on, names that
        // isCompatible(String) rejects are dropped.
        if(moduleAddress == CPU_ADDRESS && serialNumber == 0 && fwTypeFilter) {
            firmwareNames.removeIf(f -> !isCompatible(f));
        }
        List<FirmwareMeta> firmwareMeta = firmwareNames.stream().map(FirmwareService::getFirmwareMetaByName).collect(Collectors.toList());
        // FirmwareService.getRbrFw4Files adds entries derived from the list, then entries whose
        // notes insufficientRuskinVersion flags are dropped.
        firmwareMeta.addAll(FirmwareService.getRbrFw4Files(firmwareMeta));
        firmwareMeta.removeIf(f -> FirmwareService.insufficientRuskinVersion(f.getNotes()));
        // Exact type matching applies only with filtering on a known type and either no instrument
        // or one newer than Gen3.5; the no-instrument test comes first, so isGen4Instrument never
        // runs with a null instrument.
        if (isFilteringFirmware(fwType) && (isVirginInstrument() || isGen4Instrument())) {
          firmwareMeta.removeIf(f -> f.getFwTypeInteger() != fwType);
        }
        return FirmwareService.getSorted(firmwareMeta);
  }

    /**
     * Prefers the candidate's version through FirmwareService, falling back to the combo choice.
     */
    private FirmwareVersion getSelectedVersion() {
        if(firmwareMeta != null) {
            return FirmwareService.getVersion(firmwareMeta);
        }
        return selectedFirmware.getVersion();
    }

  /**
   * Formats the found-instrument message from the record's marketing name and serial number.
   */
  private static String getFoundInstrumentString(final SFInstrument sfInstrument) {
        return String.format("%s: %s (%s)", INSTRUMENT,
                sfInstrument.getMarketingName(), sfInstrument.getSerialNumber());
    }

  /**
   * No prompt without an instrument or on the bootloader entry. Otherwise the chosen version is
   * compared with the module's version for front-end installs or the CPU's; an older one asks the
   * user, and Cancel stops okPressed.
   */
  private boolean userConfirmIfDowngrade(FirmwareVersion downgradeVersion) {
    if (instrument == null || isBootloaderAddressSelected()) {
      return true;
    }
    FirmwareVersion currentFwVersion = installingFeFirmware()
            ? instrument
            .getPhysicalModuleAtBaseAddress(moduleAddress)
            .getFirmwareVersion() : instrument.getFirmwareVersion();
    if (downgradeVersion.isOlderThan(currentFwVersion)) {
      return MessageDialog.openConfirm(getShell(),
          WARNING_CONFIRM_DOWNGRADE_TITLE,
          String.format(WARNING_CONFIRM_DOWNGRADE_MESSAGE,
              currentFwVersion, downgradeVersion));
    }
    return true;
  }

  private boolean userConfirmDatasetDeletion() {
    return MessageDialog.openConfirm(getShell(),
        WARNING_DOWNLOAD_DATASETS_TITLE,
        WARNING_DOWNLOAD_DATASETS_MESSAGE);
  }

    /**
     * Any exception during retrieval is logged, Proceed is disabled and null is returned, so the
     * flash job reports that no image exists.
     */
    private FirmwareImage downloadRemoteFirmware(final String selectedFirmware) {
        FirmwareImage firmwareImage;
        try {
            firmwareImage = FirmwareService
                    .retrieveRemote(selectedFirmware);
        }catch(final Exception e) {
            LOG.error(ERROR_MESSAGE_FAIL_TO_DOWNLOAD + selectedFirmware);
            //Cannot continue without remote connection
            okButton.setEnabled(false);
            firmwareImage = null;
        }
        return firmwareImage;
    }

    /**
     * Compares the integer type codes.
     */
    private boolean firmwareMatchesType(final FirmwareMeta metadata, final int firmwareType) {
        if(metadata.getFwTypeInteger() == firmwareType) {
            return true;
        }
        return false;
    }


    /**
     * Filtering needs both a known type and the filter switched on.
     */
    private boolean isFilteringFirmware(final int fwType) {
        if(fwType == -1 || !fwTypeFilter) {
            return false;
        }
        return true;
    }

    /**
     * Requires a selected instrument; its caller tests isVirginInstrument first.
     */
    private boolean isGen4Instrument() {
        return instrument.getFirmwareType().isNewerThanGen3_5();
    }

    private boolean isVirginInstrument() {
        return instrument == null;
    }

    /**
     * Rebuilds the instrument combo: the placeholder first, bound to null, then every
     * non-simulated ClientL2Model keyed by service name. The listener is removed before it is
     * added so repeated rebuilds keep one registration, and the filter is turned on whenever any
     * non-simulated instrument is registered.
     */
    private void populateInstrumentCombo() {
        if (isAutomatic || instrumentCombo == null) {
            return;
        }
        instrumentCombo.removeSelectionListener(instrumentSelectionListener);
        instrumentCombo.removeAll();
        instrumentCombo.add(WARNING_MESSAGE_NOT_CONFIGURED);
        instrumentCombo.setData(WARNING_MESSAGE_NOT_CONFIGURED, null);
        instrumentCombo.addSelectionListener(instrumentSelectionListener);
        final Set<IInstrument> instruments =
                instrumentregistry.getInstruments();
        instruments.removeIf(i -> i.isSimulated());
        fwTypeFilter = instruments.isEmpty() ? false : true;
        for (final IInstrument instrument : instruments) {
            if (!(instrument instanceof ClientL2Model)) {
                continue;
            }
            instrumentCombo.add(instrument.getServiceName());
            instrumentCombo.setData(instrument.getServiceName(), instrument);
        }
        // Callers that want the previous entry reselect it afterwards, as
        // repopulateInstrumentCombo does.
        instrumentCombo.select(0);
    }
    /**
     * Lists only transports with no instrument attached, after the "USB" placeholder bound to
     * null; the combo is enabled only when at least one real transport is listed.
     */
    private void populateTransportCombo() {
        if(isAutomatic || transportCombo == null) {
            return;
        }
        final Set<ITransport> transports =
                RBRManager.getInstance().getTransports();
        transportCombo.removeSelectionListener(transportSelectionListener);
        transportCombo.removeAll();
        transportCombo.add(WARNING_MESSAGE_NOT_CONFIGURED_USB);
        transportCombo.setData(WARNING_MESSAGE_NOT_CONFIGURED_USB, null);
        transportCombo.select(0);
        transportCombo.addSelectionListener(transportSelectionListener);
        for (final ITransport t : transports) {
            if (t.getInstrument() == null) {
                transportCombo.add(t.getName());
                transportCombo.setData(t.getName(), t);
            }
        }
        transportCombo.setEnabled(transportCombo.getItemCount()>1);
    }

    private void resetMessages() {
        setErrorMessage(null);
        setMessage(null);
    }

    /**
     * Back at the CPU the filter check box may be used again.
     */
    private void resetModuleAddress() {
        moduleAddress = CPU_ADDRESS;
        enableFwFilterButton(moduleAddress == CPU_ADDRESS);
    }

    private void resetSerialnumber() {
        serialNumber = 0;
    }
    /**
     * A null selection area, as outside factory or developer runs, is ignored.
     */
    public void enableFirmwareSelectionArea(final boolean enable) {
        setEnabledRecursive(firmwareSelectionArea, enable);
    }
    public void enableFwFilterButton(final boolean enabled) {
        if(fwTypeFilterButton != null && !fwTypeFilterButton.isDisposed()) {
        fwTypeFilterButton.setEnabled(enabled);
        }
    }
    /**
     * Updates the field even when the check box was never built.
     */
    public void setFwFilterButtonSelection(final boolean selection) {
        fwTypeFilter = selection;
        if(fwTypeFilterButton != null) {
        fwTypeFilterButton.setSelection(fwTypeFilter);
    }
    }

    /**
     * Builds the combo text: developer names and names without a description are shown unchanged
     * (the latter also logged); others become "Module (front-end type) v version" or "logger
     * designation (type number) v version". Example: a non-front-end image of type 12 at version
     * 2.1.0 reads as its designation followed by "(12) v2.1.0".
     */
    protected static String getReformattedFirmwareName(final FirmwareMeta meta) {
        final String firmwareName = meta.getName();
        if(FirmwareService.isDeveloperFirmware(firmwareName)) {
            return firmwareName;
        }
        final FirmwareDescription description = meta.getDescription();
        if(description == null) {
            LOG.error(String.format("The name %s is not a known firmware name.", firmwareName));
            return firmwareName;
        }
        else {
            return String.format("%s (%s) v%s",
                    description.isFeFw() == true ? "Module" : FirmwareMeta.getLoggerDesignation(meta.getFwTypeInteger()),
                            description.isFeFw() == true ? meta.getFeFwType() :meta.getFwTypeInteger(), description.getFirmwareVersion());
        }
    }

    /**
     * Adds a newly connected instrument to the instrument combo box and, where
     * the selection policy allows, selects it. Nothing is done during an
     * automatic update or once the dialog is closing.
     */
    private void autoSelectInstrument(final IInstrument added) {
        // Returns at once in automatic mode, while closing, or when the combo is missing or
        // disposed.
        if (isAutomatic || dialogClosing() || instrumentCombo == null
                || instrumentCombo.isDisposed()) {
            return;
        }
        final boolean addedIsInstrument =
                (added instanceof ClientL2Model) && !added.isSimulated();
        // The policy answers IGNORE, REFRESH to rebuild while keeping the current entry, or a
        // selection; the selection path casts to ClientL2Model, so it depends on the policy
        // selecting only when addedIsInstrument is true.
        final AddedDeviceAction action = FirmwareDeviceSelectionPolicy.addedDeviceAction(
                isAutomatic, addedIsInstrument, canAutoSelectInstrument());
        if (action == AddedDeviceAction.IGNORE) {
            return;
        }
        if (action == AddedDeviceAction.REFRESH) {
            repopulateInstrumentCombo();
            return;
        }
        final ClientL2Model model = (ClientL2Model) added;
        // The combo is rebuilt so the new instrument is listed before it is selected in the combo
        // and applied.
        populateInstrumentCombo();
        selectInstrumentInCombo(model);
        selectInstrument(model);
    }

    /**
     * Adds a newly attached transport to the transport combo box and, where
     * the selection policy allows, selects it. Nothing is done during an
     * automatic update or once the dialog is closing.
     */
    private void autoSelectTransport(final ITransport added) {
        if (isAutomatic || dialogClosing() || transportCombo == null
                || transportCombo.isDisposed()) {
            return;
        }
        final AddedDeviceAction action = FirmwareDeviceSelectionPolicy.addedDeviceAction(
                isAutomatic, added != null, canAutoSelectTransport());
        if (action == AddedDeviceAction.IGNORE) {
            return;
        }
        if (action == AddedDeviceAction.REFRESH) {
            repopulateTransportCombo();
            return;
        }
        // A transport with an instrument attached is not listed by populateTransportCombo, so
        // indexOf finds nothing and no selection is made.
        populateTransportCombo();
        final int index = transportCombo.indexOf(added.getName());
        if (index < 0) {
            return;
        }
        transportCombo.select(index);
        selectTransport();
    }

    /**
     * The policy is given whether a flash is running, whether an instrument is already chosen and
     * whether a serial has been typed; the transport variant also gets whether a transport is
     * chosen.
     */
    private boolean canAutoSelectInstrument() {
        return FirmwareDeviceSelectionPolicy.canAutoSelectInstrument(isFlashing,
                instrument != null, hasTypedSerial());
    }

    private boolean canAutoSelectTransport() {
        return FirmwareDeviceSelectionPolicy.canAutoSelectTransport(isFlashing,
                instrument != null, transport != null, hasTypedSerial());
    }

    /**
     * Completes an instrument selection once its interrogation has finished.
     * If the interrogated instrument is the one already selected, it is
     * selected again directly; otherwise it goes through the automatic
     * selection.
     */
    private void completeSelectionOnInterrogation(
            final LoggerInterrogationFinishedEvent event) {
        if (isAutomatic || dialogClosing()) {
            return;
        }
        final String serialId = (event.getInstrument() == null) ? null
                : event.getInstrument().getSerialID();
        final ClientL2Model finalised = findConnectedInstrument(serialId);
        if (finalised == null) {
            return;
        }
        // serialId is non-null here, since findConnectedInstrument returns null for a null serial.
        if (instrument != null && serialId.equals(instrument.getSerialID())) {
            selectInstrument(finalised);
        } else {
            autoSelectInstrument(finalised);
        }
    }

    /**
     * Queues handling of a device removal onto the UI thread. Skipped during
     * a flash, during an automatic update or once the dialog is closing.
     */
    private void deferDeviceRemoved(final boolean removedWasSelected) {
        if (isAutomatic || isFlashing || dialogClosing()) {
            return;
        }
        Display.getDefault().asyncExec(() -> onDeviceRemoved(removedWasSelected));
    }

    /**
     * Returns the connected instrument with the given serial, or {@code null}
     * if none is connected.
     */
    private ClientL2Model findConnectedInstrument(final String serialId) {
        if (serialId == null) {
            return null;
        }
        for (final IInstrument candidate : instrumentregistry.getInstruments()) {
            if (candidate instanceof ClientL2Model && serialId.equals(candidate.getSerialID())) {
                return (ClientL2Model) candidate;
            }
        }
        return null;
    }

    private boolean hasTypedSerial() {
        return (serialNumber > 0) || isSfSearchThreadRunning()
                || (serialNumberText != null && !serialNumberText.isDisposed()
                        && !serialNumberText.getText().isBlank());
    }

    /**
     * Applies a device removal: if the selection policy calls for it the
     * selection is reset, otherwise the combos are refreshed.
     */
    private void onDeviceRemoved(final boolean removedWasSelected) {
        // The conditions are checked again because a flash may have started or the dialog closed
        // between posting and running.
        if (isAutomatic || isFlashing || dialogClosing()) {
            return;
        }
        if (FirmwareDeviceSelectionPolicy.shouldResetSelectionOnRemoval(isFlashing,
                removedWasSelected)) {
            resetSelectionToEmpty();
        } else {
            repopulateCombos();
        }
    }

    /**
     * Rebuilds the instrument and transport combos. The instrument selection
     * is kept by name where it still exists.
     */
    private void repopulateCombos() {
        repopulateInstrumentCombo();
        if (transportCombo != null && !transportCombo.isDisposed()) {
            populateTransportCombo();
        }
    }

    /**
     * Keeps the previous entry by its text, falling back to the placeholder when it is gone; the
     * instrument field is not changed.
     */
    private void repopulateInstrumentCombo() {
        if (instrumentCombo == null || instrumentCombo.isDisposed()) {
            return;
        }
        final String previous = instrumentCombo.getText();
        populateInstrumentCombo();
        final int index = instrumentCombo.indexOf(previous);
        instrumentCombo.select(index < 0 ? 0 : index);
    }

    /**
     * Same as the instrument variant: the previous transport is kept by text, else the
     * placeholder, and the transport field is not changed.
     */
    private void repopulateTransportCombo() {
        if (transportCombo == null || transportCombo.isDisposed()) {
            return;
        }
        final String previous = transportCombo.getText();
        populateTransportCombo();
        final int index = transportCombo.indexOf(previous);
        transportCombo.select(index < 0 ? 0 : index);
    }

    /** Resets to the empty selection by selecting the instrument combo's first entry. */
    private void resetSelectionToEmpty() {
        if (instrumentCombo == null || instrumentCombo.isDisposed()) {
            return;
        }
        instrumentCombo.select(0);
        selectInstrument();
    }

    /** Reads the instrument combo's selection and applies it. */
    private void selectInstrument() {
        // The placeholder and any unknown text map to null, which clears the selection.
        final Object selected = instrumentCombo.getData(instrumentCombo.getText());
        selectInstrument((selected instanceof ClientL2Model) ? (ClientL2Model) selected : null);
    }

    /** Applies an instrument selection, resetting dependent selections and widgets. */
    private void selectInstrument(final ClientL2Model model) {
        // Resets the candidate, messages, notes and Proceed before anything else, so an early
        // return leaves a clean state. An instrument still initialising is parked:
        // awaitingInterrogation is set and the selection finishes when the initialised or
        // interrogation-finished event arrives.
        instrument = model;
        awaitingInterrogation = false;
        firmwareMeta = null;
        resetMessages();
        updateFirmwareAndMetaInfo(EMPTY_STRING, EMPTY_STRING);
        okButton.setEnabled(false);
        updateInstrumentSelection();
        firmwareType = -1;
        // updateHid starts true and is cleared here only for a ready instrument, so without one
        // the rebuilt list may preselect its first entry when a type is known.
        updateHid = true;
        if (instrument != null && instrument.isInitialising()) {
            // An instrument has been selected but has not finished
            // interrogation, so wait and complete the selection later.
            awaitingInterrogation = true;
            transport = null;
            resetSerialnumber();
            setMessage(INFO_INTERROGATING_INSTRUMENT, IMessageProvider.INFORMATION);
            createSupplementaryInstrumentWidgets();
            return;
        }
        if (instrument != null) {
            // OEM instruments start from FirmwareService's OEM firmware; the try block then
            // replaces firmwareMeta with the latest supported version's metadata unless an
            // IllegalArgumentException is thrown first.
            if (instrument.isOem()) {
                firmwareMeta = FirmwareService
                        .getFirmwareForOemInstrument(instrument.getProductCode());
            }
            try {
                updateHid = false;
                final FirmwareVersion current = instrument.getFirmwareVersion();
                final FirmwareVersion latest =
                        FirmwareService.getLatestSupportedFirmwareVersion(instrument.getFirmwareType());
                firmwareType = instrument.getFirmwareType().getTypeInteger();
                firmwareMeta =
                        FirmwareService.getFirmwareMeta(instrument.getFirmwareType(), latest);
                // Example: current 1.0.0 and latest 1.2.0 give compareTo below 0, the new-firmware
                // message and hasLatest false; current 1.2.0 gives the current-version message and
                // hasLatest true.
                if (current.compareTo(latest) < 0) {
                    setMessage(String.format(INFO_NEW_FIRMWARE_AVAILABLE,
                            latest.toString(), instrument.getFirmwareVersion()),
                            IMessageProvider.INFORMATION);
                    hasLatest = false;
                } else {
                    setMessage(String.format(CURRENT_VERSION_IS, instrument.getFirmwareVersion()));
                    hasLatest = true;
                }
            } catch (final IllegalArgumentException e) {
                LOG.error(ERROR_FAILED_CREATE_FIRMWARE_VERSION, e);
            }
        }
        // The list is rebuilt for the recorded type, then again below: with type -1 when there is
        // no instrument, with the instrument's type when there is one.
        selectFirmwareType(firmwareType);
        if(firmwareMeta == null) {
            updateFirmwareAndMetaInfo(EMPTY_STRING, EMPTY_STRING);
        }else {
            updateFirmwareAndMetaInfo(firmwareMeta.getNotes(), firmwareMeta.getDescription());
        }
        if (instrument == null) {
             resetModuleAddress();
            selectFirmwareType(-1);
            okButton.setEnabled(false);
        } else {
            transport = null;
            resetSerialnumber();
            final int fwType = instrument.getFirmwareType().getTypeInteger();
            selectFirmwareType(fwType);
        }
        if(importButton != null && !importButton.isDisposed()) {
            importButton.setEnabled(true);
        }
        enableFirmwareSelectionArea(true);
        checkFirmwareCompatibility();
        // Passing the combo matches no radio, so all factory radios are cleared.
        setFirmwareSelections(instrumentCombo);

        // Rebuilt last because which module, serial and transport widgets appear depends on the
        // instrument just set.
        createSupplementaryInstrumentWidgets();
    }

    /**
     * Programmatically selects a combo entry bound to the given instrument,
     * without firing {@link #instrumentCombo} selection listener re-entry.
     */
    private void selectInstrumentInCombo(final ClientL2Model model) {
        for (int index = 0; index < instrumentCombo.getItemCount(); index++) {
            if (instrumentCombo.getData(instrumentCombo.getItem(index)) == model) {
                instrumentCombo.select(index);
                return;
            }
        }
    }

    /**
     * The placeholder's null data yields no transport.
     */
    private void selectTransport() {
        transport = (transportCombo.getData(transportCombo.getText()) == null) ? null
                : (ITransport)transportCombo.getData(transportCombo.getText());
    }

    /**
     * The filter is on exactly when an instrument is selected.
     */
    private void updateInstrumentSelection() {
        fwTypeFilter = (instrument != null);
        if(fwTypeFilterButton != null) {
            fwTypeFilterButton.setSelection(fwTypeFilter);
        }
    }

    /**
     * Also true before the shell is created, so handlers ignore events that arrive that early.
     */
    private boolean dialogClosing() {
        if(getShell() != null && !getShell().isDisposed()) {
            return false;
        }
        return true;
    }

    private void selectAttachedInstrument() {
        if(instrument != null) {
            selectFirmwareType(instrument.getFirmwareType().getTypeInteger());
        }
    }

  /**
   * Children are handled before the composite itself; null is ignored.
   */
  private void setEnabledRecursive(Composite composite, boolean enabled) {
    if (composite==null) {
      return;
    }
    for (Control control : composite.getChildren()) {
      if (control instanceof Composite) {
        setEnabledRecursive((Composite) control, enabled);
      } else {
        control.setEnabled(enabled);
      }
    }
    composite.setEnabled(enabled);
  }

    /**
     * Turns on only the radio that equals widget; any other widget clears them all. The SL4 and L4
     * radios are updated only for developer runs.
     */
    private void setFirmwareSelections(Widget widget) {
        if(useCurrentDuoFW == null) {
            return;
        }
        useCurrentDuoFW.setSelection(widget.equals(useCurrentDuoFW));
        useCurrentL2revGFW.setSelection(widget.equals(useCurrentL2revGFW));
        useCurrentSolo_integrated_TFW.setSelection(widget.equals(useCurrentSolo_integrated_TFW));
        useCurrentSoloPlusFW.setSelection(widget.equals(useCurrentSoloPlusFW));
        optodeFWButton.setSelection(widget.equals(optodeFWButton));
        altimeterFWButton.setSelection(widget.equals(altimeterFWButton));
        l3_5FwButton.setSelection(widget.equals(l3_5FwButton));
        l3FWButton.setSelection(widget.equals(l3FWButton));
        sl3FWButton.setSelection(widget.equals(sl3FWButton));
        sl3SerialFWButton.setSelection(widget.equals(sl3SerialFWButton));
        sl3NewMemFWButton.setSelection(widget.equals(sl3NewMemFWButton));
        sl3RadParFWButton.setSelection(widget.equals(sl3RadParFWButton));
        sl3NewMemSerialFWButton.setSelection(widget.equals(sl3NewMemSerialFWButton));
        tridenteFWButton.setSelection(widget.equals(tridenteFWButton));
        quadranteFWButton.setSelection(widget.equals(quadranteFWButton));
        codaTuFWButton.setSelection(widget.equals(codaTuFWButton));
        codaChlaFWButton.setSelection(widget.equals(codaChlaFWButton));
        codaOphFwButton.setSelection(widget.equals(codaOphFwButton));
        if(RuntimeOptions.isDeveloper()) {
            sl4FwButton.setSelection(widget.equals(sl4FwButton));
            sl4_131_Button.setSelection(widget.equals(sl4_131_Button));
            l4Button.setSelection(widget.equals(l4Button));
        }
    }

    /**
     * A null meta gives empty notes and a null description, which are passed on to the HTML
     * conversion.
     */
    private void updateFirmwareAndMetaInfo (final FirmwareMeta meta) {
        updateFirmwareAndMetaInfo(Optional.ofNullable(meta)
                .map(FirmwareMeta::getNotes)
                .orElse(EMPTY_STRING),
                Optional.ofNullable(meta)
                .map(FirmwareMeta::getDescription)
                .orElse(null));
    }

    private void updateFirmwareAndMetaInfo (final String notes, final FirmwareDescription description) {
        updateFirmwareAndMetaInfo(notes, FirmwareService.getFirmwareMetaDataAsHTML(description));
    }

    /**
     * The metadata browser exists only for developer or factory runs, so it is written under the
     * same check.
     */
    private void updateFirmwareAndMetaInfo (final String notes, final String firmwareMetadata) {
        releaseNotes.setText(FirmwareService.getFirmwareNotesAsHTML(notes));
        if(RuntimeOptions.isDeveloper() || RuntimeOptions.isFactory()) {
            metadata.setText(firmwareMetadata);
        }
    }

    /**
     * Rebuilds the list with no front-end type and no preselection, then records the type.
     */
    private void selectFirmwareType(final int fwType) {
        updateFirmwareSelectCombo(fwType, null, null);
        firmwareType = fwType;
    }
    /**
     * Sets selectedFirmware to the given entry, rebuilds availableFirmware and the combo in the
     * same order, then decides what is selected and whether Proceed is enabled.
     */
    public void updateFirmwareSelectCombo(final int fwType, final String feFwType,
            final FirmwareMeta selected) {
        selectedFirmware = selected;

        availableFirmware = getAvailableFirmware(fwType, feFwType);
        selectFirmwareCombo.removeAll();

        for (final FirmwareMeta meta : availableFirmware) {
            final String displayName = getReformattedFirmwareName(meta);
            selectFirmwareCombo.add(displayName);
            // Data is keyed by display text, but selection handling uses indexes into
            // availableFirmware.
            selectFirmwareCombo.setData(displayName, meta);
        }

        // A given entry is selected and made the candidate only when the new list contains it; if
        // not, nothing is selected and Proceed is left as it was.
        if (selected != null) {
            if(availableFirmware.contains(selected)) {
                selectFirmwareCombo
                    .select(availableFirmware.indexOf(selected));
                firmwareMeta = selected;
                if (firmwareMeta != null) {
                    updateFirmwareAndMetaInfo(firmwareMeta.getNotes(),
                            FirmwareService.getFirmwareMetaDataAsHTML(
                                    firmwareMeta.getDescription()));
                    okButton.setEnabled(true);
                }
            }
        } else if ((instrument==null)
                && (!updateHid || fwType == -1)
                || availableFirmware.isEmpty()) {
            // && binds tighter than ||: Proceed is disabled for an empty list, or with no
            // instrument when updateHid is false or the type is -1. Example: no instrument,
            // updateHid true, type 12 and a non-empty list fall to the else branch and take the
            // first entry.
            if(okButton != null) {
                okButton.setEnabled(false);
            }
        } else {
            // The list is non-empty here, so entry 0 exists; it becomes both the combo choice and
            // the candidate.
            selectFirmwareCombo.select(0);
            selectedFirmware = Optional
                    .ofNullable(availableFirmware.get(0)).orElse(null);
            firmwareMeta = Optional
                    .ofNullable(availableFirmware.get(0)).orElse(null);
            if(firmwareMeta != null) {
                updateFirmwareAndMetaInfo(firmwareMeta);
            }else {
                updateFirmwareAndMetaInfo(selectedFirmware);
            }
            okButton.setEnabled(true);
        }

        selectFirmwareCombo.pack(true);
        selectFirmwareCombo.requestLayout();
    }

    /**
     * Proceed is button 0 and the default; open returns the pressed button's index and
     * MessageDialog.OK is 0, so only Proceed returns true.
     */
    private boolean upgradeLockedFw() {
        final String[] dialogButtonLabels = {
                IDialogConstants.PROCEED_LABEL,
                IDialogConstants.CANCEL_LABEL };
        final MessageDialog msgDialog = new MessageDialog(getShell(),
                DIALOG_FORCE_UPGRADE_TITLE, null,
                DIALOG_FORCE_UPGRADE_MESSAGE, MessageDialog.QUESTION, dialogButtonLabels, 0);

        if(msgDialog.open() == MessageDialog.OK) {
            return true;
        }
        return false;

    }
}
