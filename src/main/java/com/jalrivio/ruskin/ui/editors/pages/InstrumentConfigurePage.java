/*
 * Builds and drives an Eclipse form page that edits an instrument's configuration through a
 * ClientLoggerModel. createFormContent builds the SWT widget tree once and gives each widget a
 * SelectionAdapter inner class that writes the widget's value into the model. populate reads the
 * model back into the widgets on the UI thread; around those writes it detaches the two period
 * listeners and switches off the threshold value listener. controlSWT enables and disables widgets
 * from the instrument state and capabilities; it runs at the end of createFormContent and again
 * from update, which propertyChange calls for USER_CHANGE events. The auto-ranging and
 * thresholding combos share lists that map combo positions to instrument channel indices and range
 * tables, and createFormContent must have run before populate or update touch any widget.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.AutoRangingInfo.RangeGainInfo;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.editors.views.properties.instrument.listeners.ThresholdingValueListener;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Form page for configuring the instrument settings.
 *
 */
public class InstrumentConfigurePage extends RBRInstrumentFormPage implements IPropertyChangeListener {

    /**
     * Logger for this class.
     */
    private static final Logger LOG = Logger.getLogger(InstrumentConfigurePage.class);

    /**
     * Every display string and tooltip below is read from the localized message bundle when the
     * class initialises. Each constant ending in COMP_TOOLTIP is set on a row's composite only
     * when populate finds that feature unsupported and greys the row.
     */
    public static final String AVERAGING_DURATION_LABEL = Messages.InstrumentConfigurePage_AVERAGING_DURATION_LABEL;

    public static final String BAUD_RATE_COMBO_TOOL_TIP = Messages.InstrumentConfigurePage_BAUD_RATE_COMBO_TOOL_TIP;
    public static final String BAUD_RATE_LABEL = Messages.InstrumentConfigurePage_BAUD_RATE_LABEL;
    public static final String BAUD_RATE_LABEL_TOOL_TIP = Messages.InstrumentConfigurePage_BAUD_RATE_LABEL_TOOL_TIP;
    public static final String CONFIGURATION = Messages.InstrumentConfigurePage_CONFIGURATION;
    public static final String ENABLE_6HZ = Messages.InstrumentConfigurePage_ENABLE_6HZ;
    public static final String ENABLE_6HZ_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_6HZ_TOOL_TIP;
    public static final String ENABLE_AVERAGING = Messages.InstrumentConfigurePage_ENABLE_AVERAGING;
    public static final String ENABLE_AVERAGING_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_AVERAGING_TOOL_TIP;
    public static final String ENABLE_DATA_STORAGE = Messages.InstrumentConfigurePage_ENABLE_DATA_STORAGE;
    public static final String ENABLE_DATA_STORAGE_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_DATA_STORAGE_TOOL_TIP;
    public static final String ENABLE_ENG_UNITS = Messages.InstrumentConfigurePage_ENABLE_ENG_UNITS;
    public static final String ENABLE_ENG_UNITS_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_ENG_UNITS_TOOL_TIP;
    public static final String ENABLE_HYSTERESIS = Messages.InstrumentConfigurePage_ENABLE_HYSTERESIS;
    public static final String ENABLE_HYSTERESIS_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_HYSTERESIS_TOOL_TIP;
    public static final String ENABLE_LED = Messages.InstrumentConfigurePage_ENABLE_LED;
    public static final String ENABLE_LED_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_LED_TOOL_TIP;
    public static final String ENABLE_LOGONPOWERUP = Messages.InstrumentConfigurePage_ENABLE_LOGONPOWERUP;
    public static final String ENABLE_LOGONPOWERUP_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_LOGONPOWERUP_TOOL_TIP;
    public static final String ENABLE_STREAMING_DATA = Messages.InstrumentConfigurePage_ENABLE_STREAMING_DATA;
    public static final String ENABLE_STREAMING_DATA_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_STREAMING_DATA_TOOL_TIP;
    public static final String ENABLE_THRESHOLDING = Messages.InstrumentConfigurePage_ENABLE_THRESHOLDING;
    public static final String ENABLE_THRESHOLDING_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_THRESHOLDING_TOOL_TIP;
    public static final String REVERT_BUTTON = Messages.InstrumentConfigurePage_REVERT_BUTTON;
    public static final String THRESHOLDING_CHECK_INTERVAL = Messages.InstrumentConfigurePage_THRESHOLDING_CHECK_INTERVAL;
    public static final String THRESHOLDING_COMP_TOOLTIP = Messages.InstrumentConfigurePage_THRESHOLDING_COMP_TOOLTIP;
    public static final String AVERAGING_COMP_TOOLTIP = Messages.InstrumentConfigurePage_AVERAGING_COMP_TOOLTIP;
    public static final String HYSTERESIS_COMP_TOOLTIP = Messages.InstrumentConfigurePage_HYSTERESIS_COMP_TOOLTIP;
    public static final String PROFILING_COMP_TOOLTIP = Messages.InstrumentConfigurePage_PROFILING_COMP_TOOLTIP;
    public static final String AUTORANGING_COMP_TOOLTIP = Messages.InstrumentConfigurePage_AUTORANGING_COMP_TOOLTIP;

    public static final String ID = "com.jalrivio.ruskin.views.properties.instrument.properties.dataset.InstrumentConfigureTab";
    public ISelectionListener listener;

    /** Listens for edits of the thresholding value text. */
    private ThresholdingValueListener thresholdingValueListener;

    /**
     * These two listeners are kept in fields, unlike the other listeners, because populate removes
     * and re-adds these exact instances around its own setSelection calls on the averaging and
     * thresholding period controls.
     */
    private SelectionListener averagingPeriodListener;
    private SelectionListener thresholdingPeriodListener;

    /**
     * Client composite of the configuration section. populate's runnable and update test it for
     * disposal before touching any widget, since both can run after the page has gone.
     */
    private Composite parent;
    private Composite settingsComposite;
    private Composite buttonComposite;
    /**
     * Status line below the settings. DisplayDirtyStatus writes the schedule-check text and colour
     * here, and controlSWT blanks it while the instrument is busy.
     */
    private Label loggerStatusLabel;

    private Button streamingEnableButton;
    private Button engineeringUnitsEnableButton;
    private Button samplingLedEnableButton;
    private Combo baudRateDropDown;
    private Label baudRateLabel;

    private Button logOnPowerUpButton;
    private Button storeDataEnableButton;

    private Button profilingEnableButton;
    private Button averagingEnableButton;
    /**
     * Row composites that populate greys out and gives an explanatory tooltip when the instrument
     * lacks the matching feature; hysteresisSubComposite below follows the same pattern.
     */
    private Composite thresholdingSubComposite;
    private Composite averagingSubComposite;
    private Composite profilingSubComposite;
    private Composite autorangingSubComposite;
    private Button thresholdingEnableButton;
    private Combo channelCombo;
    private Combo relativeCombo;
    private Combo autorangingCombo;
    private Combo autorangingModeCombo;
    private Combo autorangingGainCombo;
    private Text thresholdingValueText;
    private Label thresholdingPeriodLabel;
    private Composite hysteresisSubComposite;
    private Button hysteresisEnableButton;
    private CDateTime hysteresisDurationCDateTime;
    private Label hysteresisDurationLabel;
    private Button revertSettingsButton;
    private Section configureSection;
    private Label avrDurationLabel;

    /**
     * Display names for the thresholding channel combo. populate replaces this list with a new
     * one, while the autoranging mode listener empties and refills the same list in place.
     */
    private ArrayList<String> thresholdingChannelNames = new ArrayList<>();
    /**
     * Instrument channel index for each thresholding combo position, so position i maps to
     * instrument channel thresholdingChannelIndices.get(i). For example, with four channels and
     * channel 1 left out, the list is [0, 2, 3] and position 1 means channel 2.
     */
    private final ArrayList<Integer> thresholdingChannelIndices = new ArrayList<>();
    /**
     * Names, instrument channel indices and range tables of auto-ranging channels. populate
     * appends one entry to each of the three lists for every auto-ranging channel it finds, and
     * the listeners read them by autoranging combo position.
     */
    private ArrayList<String> autoRangingChannelNames = new ArrayList<>();
    private final ArrayList<Integer> autoRangingChannelIndices = new ArrayList<>();
    private final ArrayList<RangeGainInfo> autoRangingGainInfo = new ArrayList<>();
    /**
     * Channel array last fetched from the instrument. populate refetches it for both the
     * auto-ranging and the thresholding scans, and the autoranging mode listener refetches it when
     * rebuilding the thresholding list.
     */
    private MeasuredChannel[] measuredchannels = null;
    /**
     * Position chosen in the autoranging channel combo. populate sets it to 0 and
     * AutorangingChannelListener updates it. It stays null until populate finds at least one
     * auto-ranging channel, and controlSWT reads it only after checking that the name list is
     * non-empty.
     */
    private Integer autorangingSelection;

    /**
     * Both period controls hold milliseconds, while the instrument side of both periods is in
     * whole seconds, so every read divides by 1000 and every write multiplies by 1000.
     */
    private CDateTime thresholdingPeriodControl;
    private CDateTime averagingPeriodControl;

    /**
     * Lower bound in seconds. It is multiplied by 1000 wherever a CDateTime is involved, so 1
     * becomes the 1000 ms averaging minimum and the 1000 ms default thresholding period that
     * ThresholdingListener applies.
     */
    private static final int MIN_AVERAGING_DURATION_IN_SECONDS = 1;

    /**
     * Set once by the constructor. While true, controlSWT keeps the engineering-units checkbox
     * disabled whatever the instrument reports about that capability.
     */
    private boolean hasGenericCard = false;

    /**
     * Create the page.
     *
     * @param editor
     *            the editor
     * @param id
     *            the id
     * @param title
     *            the title
     * @param instrument
     *            the instrument
     */
    public InstrumentConfigurePage(final FormEditor editor, final String id, final String title, final ClientLoggerModel instrument) {
        // super runs first so the instrument handed to it is in place before setHasGenericCard
        // reads that instrument's channels. The generic-card flag therefore reflects the channels
        // as they are at construction time.
        super(editor, id, title, instrument);
        this.setHasGenericCard();
    }

    /**
     * Enables or disables the controls according to the instrument state and capabilities.
     *
     * @param state
     *            the instrument state
     */
    private void controlSWT(final RBRInstrumentState state) {

        // Each instrument query below can throw RBRInstrumentException. One failure logs the
        // message and skips the rest of the method, including the revert-button update at the end,
        // so widgets keep whatever state the earlier steps gave them.
        try {

            // The four busy states are logging, not yet logging, erasing memory and logging a
            // profile. They lock every editable widget on the form; any other state falls through
            // to the capability checks in the else branch.
            if (state == RBRInstrumentState.STATE_LOGGING || state == RBRInstrumentState.STATE_NOT_YET_LOGGING
                    || state == RBRInstrumentState.STATE_ERASING_MEMORY || state == RBRInstrumentState.STATE_LOGGING_PROFILE) {

                /* Logging */
                WidgetUtilities.deactivate(this.streamingEnableButton);
                WidgetUtilities.deactivate(this.storeDataEnableButton);
                WidgetUtilities.deactivate(this.engineeringUnitsEnableButton);
                WidgetUtilities.deactivate(this.profilingEnableButton);
                WidgetUtilities.deactivate(this.samplingLedEnableButton);
                WidgetUtilities.deactivate(this.thresholdingEnableButton);
                WidgetUtilities.deactivate(this.channelCombo);
                WidgetUtilities.deactivate(this.relativeCombo);
                WidgetUtilities.deactivate(this.thresholdingValueText);
                WidgetUtilities.deactivate(this.thresholdingPeriodControl);
                WidgetUtilities.deactivate(this.thresholdingPeriodLabel);
                WidgetUtilities.deactivate(this.hysteresisEnableButton);
                WidgetUtilities.deactivate(this.hysteresisDurationLabel);
                WidgetUtilities.deactivate(this.hysteresisDurationCDateTime);
                WidgetUtilities.deactivate(this.profilingEnableButton);
                WidgetUtilities.deactivate(this.averagingEnableButton);
                WidgetUtilities.deactivate(this.averagingPeriodControl);
                WidgetUtilities.deactivate(this.avrDurationLabel);
                WidgetUtilities.deactivate(this.baudRateDropDown);
                WidgetUtilities.deactivate(this.baudRateLabel);
                WidgetUtilities.deactivate(this.autorangingCombo);
                WidgetUtilities.deactivate(this.autorangingModeCombo);
                WidgetUtilities.deactivate(this.autorangingGainCombo);
                // The schedule-check message is blanked while busy. DisplayDirtyStatus refreshes
                // it only in the not-busy branch, and populate likewise skips it for these states.
                this.loggerStatusLabel.setText("");

            } else {

                /* Not logging */
                WidgetUtilities.activate(this.baudRateDropDown);
                WidgetUtilities.activate(this.baudRateLabel);

                // The store-data checkbox is tied to streaming. It is enabled only when streaming
                // is supported, streaming is currently enabled and the instrument offers the
                // inhibit-data-storage option; every other combination disables it.
                if (this.instrument.hasStreaming()) {

                    this.streamingEnableButton.setEnabled(true);

                    if (this.instrument.isStreamingEnabled()) {

                        this.storeDataEnableButton.setEnabled(this.instrument.hasInhibitDataStorage());

                    } else {

                        this.storeDataEnableButton.setEnabled(false);
                    }

                } else {

                    this.streamingEnableButton.setEnabled(false);
                    this.storeDataEnableButton.setEnabled(false);
                }

                // A generic card, detected once in the constructor, overrides whatever the
                // instrument reports about engineering-units output.
                if (this.hasGenericCard) {
                    this.engineeringUnitsEnableButton.setEnabled(false);

                } else {
                    this.engineeringUnitsEnableButton.setEnabled(this.instrument.hasEngineeringUnitsOutput());

                }

                this.samplingLedEnableButton.setEnabled(this.instrument.hasSamplingLED());

                // The four branches cover each combination of the profiling and averaging
                // capabilities. When both are supported, profiling is tested first: enabled
                // profiling disables averaging, and enabled averaging disables the profiling
                // checkbox and the whole thresholding group. The UI never offers both modes at
                // once, and if both flags were set, the profiling layout would win.
                if ((!this.instrument.has6HzProfiling()) && (!this.instrument.hasAveraging())) {

                    // if neither profiling nor averaging is available:
                    WidgetUtilities.deactivate(this.profilingEnableButton);
                    WidgetUtilities.deactivate(this.averagingEnableButton);
                    WidgetUtilities.deactivate(this.averagingPeriodControl);
                    WidgetUtilities.deactivate(this.avrDurationLabel);
                }

                else if (this.instrument.has6HzProfiling() && this.instrument.hasAveraging()) {

                    /* This is for instruments that have BOTH profiling and averaging */

                    if (this.instrument.is6HzProfilingEnabled()) {

                        /* Profiling is enabled: */
                        this.profilingEnableButton.setEnabled(true);
                        this.averagingEnableButton.setEnabled(false);
                        WidgetUtilities.deactivate(this.averagingPeriodControl);
                        WidgetUtilities.deactivate(this.avrDurationLabel);

                    } else if (this.instrument.isAveragingEnabled()) {
                        /* Averaging is enabled: */
                        WidgetUtilities.activate(this.averagingEnableButton);
                        WidgetUtilities.activate(this.averagingPeriodControl);
                        WidgetUtilities.activate(this.avrDurationLabel);
                        WidgetUtilities.deactivate(this.profilingEnableButton);
                        WidgetUtilities.deactivate(this.thresholdingEnableButton);
                        WidgetUtilities.deactivate(this.channelCombo);
                        WidgetUtilities.deactivate(this.relativeCombo);
                        WidgetUtilities.deactivate(this.thresholdingValueText);
                        WidgetUtilities.deactivate(this.thresholdingPeriodControl);
                        WidgetUtilities.deactivate(this.thresholdingPeriodLabel);
                        WidgetUtilities.deactivate(this.hysteresisEnableButton);
                        WidgetUtilities.deactivate(this.hysteresisDurationCDateTime);
                        WidgetUtilities.deactivate(this.hysteresisDurationLabel);

                    } else if (!this.instrument.is6HzProfilingEnabled() && !this.instrument.isAveragingEnabled()) {
                        /* Neither profiling nor averaging is enabled: */
                        WidgetUtilities.activate(this.profilingEnableButton);
                        WidgetUtilities.activate(this.averagingEnableButton);
                        WidgetUtilities.deactivate(this.averagingPeriodControl);
                        WidgetUtilities.deactivate(this.avrDurationLabel);

                    }

                } else if (this.instrument.has6HzProfiling() && !this.instrument.hasAveraging()) {

                    /*
                     * This is for instruments that have profiling, but not averaging.
                     */

                    WidgetUtilities.activate(this.profilingEnableButton);
                    WidgetUtilities.deactivate(this.averagingPeriodControl);
                    WidgetUtilities.deactivate(this.averagingEnableButton);
                    WidgetUtilities.deactivate(this.avrDurationLabel);

                } else if (!this.instrument.has6HzProfiling() && this.instrument.hasAveraging()) {
                    /*
                     * This is for instruments that have averaging, but not profiling.
                     */

                    WidgetUtilities.deactivate(this.profilingEnableButton);
                    WidgetUtilities.activate(this.averagingEnableButton);

                    if (this.instrument.isAveragingEnabled()) {

                        WidgetUtilities.activate(this.averagingPeriodControl);
                        WidgetUtilities.activate(this.avrDurationLabel);

                    } else {

                        WidgetUtilities.deactivate(this.averagingPeriodControl);
                        WidgetUtilities.deactivate(this.avrDurationLabel);

                    }
                }

                // Because this block runs after the averaging block, enabled thresholding
                // deactivates the averaging checkbox, period and label even where the averaging
                // block has just activated them. Thresholding and averaging are therefore never
                // offered together, and enabled averaging keeps the whole thresholding group off.
                if (this.instrument.hasThresholding() && !this.instrument.isAveragingEnabled()) {

                    WidgetUtilities.activate(this.thresholdingEnableButton);

                    /*
                     * Threshold is enabled: Following components shall be available for user to activate
                     */
                    if (this.instrument.isThresholdingEnabled()) {

                        WidgetUtilities.activate(this.channelCombo);
                        WidgetUtilities.activate(this.relativeCombo);
                        WidgetUtilities.activate(this.thresholdingValueText);
                        WidgetUtilities.activate(this.thresholdingPeriodControl);
                        WidgetUtilities.activate(this.thresholdingPeriodLabel);
                        WidgetUtilities.deactivate(this.averagingEnableButton);
                        WidgetUtilities.deactivate(this.averagingPeriodControl);
                        WidgetUtilities.deactivate(this.avrDurationLabel);

                        // The hysteresis checkbox is reached only when thresholding is enabled.
                        // Its duration widgets also need hysteresis itself enabled; without
                        // hysteresis support, all three stay off.
                        if (this.instrument.hasThresholdingHysteresis()) {

                            WidgetUtilities.activate(this.hysteresisEnableButton);

                            if (this.instrument.isThresholdingHysteresisEnabled()) {
                                /*
                                 * Hysteresis is enabled: duration components shall be available for user to activate
                                 */
                                WidgetUtilities.activate(this.hysteresisDurationLabel);
                                WidgetUtilities.activate(this.hysteresisDurationCDateTime);

                            } else {
                                /*
                                 * Hysteresis is disabled:
                                 */
                                WidgetUtilities.deactivate(this.hysteresisDurationCDateTime);
                                WidgetUtilities.deactivate(this.hysteresisDurationLabel);
                            }

                        } else {
                            /*
                             * If device doesn't support thresholding-hysteresis: disable button, duration text, and label.
                             */
                            WidgetUtilities.deactivate(this.hysteresisEnableButton);
                            WidgetUtilities.deactivate(this.hysteresisDurationCDateTime);
                            WidgetUtilities.deactivate(this.hysteresisDurationLabel);
                        }

                    } else {
                        /*
                         * Thresholding is disabled: put every gadget to disabled state, except the enable-thresholding-button
                         */

                        WidgetUtilities.deactivate(this.channelCombo);
                        WidgetUtilities.deactivate(this.relativeCombo);
                        WidgetUtilities.deactivate(this.thresholdingValueText);
                        WidgetUtilities.deactivate(this.thresholdingPeriodControl);
                        WidgetUtilities.deactivate(this.thresholdingPeriodLabel);
                        WidgetUtilities.deactivate(this.hysteresisEnableButton);
                        WidgetUtilities.deactivate(this.hysteresisDurationCDateTime);
                        WidgetUtilities.deactivate(this.hysteresisDurationLabel);
                    }

                } else {
                    /*
                     * If device doesn't support thresholding: deactivate the whole tree.
                     */
                    WidgetUtilities.deactivate(this.thresholdingEnableButton);
                    WidgetUtilities.deactivate(this.channelCombo);
                    WidgetUtilities.deactivate(this.relativeCombo);
                    WidgetUtilities.deactivate(this.thresholdingValueText);
                    WidgetUtilities.deactivate(this.thresholdingPeriodControl);
                    WidgetUtilities.deactivate(this.thresholdingPeriodLabel);
                    WidgetUtilities.deactivate(this.hysteresisEnableButton);
                    WidgetUtilities.deactivate(this.hysteresisDurationCDateTime);
                    WidgetUtilities.deactivate(this.hysteresisDurationLabel);
                }

                /* If there are AR channels available, set AR */
                if (this.autoRangingChannelNames.size() != 0) {

                    // In this branch controlSWT only ever activates the auto-ranging controls. The
                    // gain combo also needs the mode combo on Fixed gain (position 1) and a
                    // nonzero switching mode for the chosen channel, which agrees with populate
                    // disabling the gain combo for mode 0.
                    WidgetUtilities.activate(this.autorangingCombo);

                    if (this.autorangingModeCombo.getSelectionIndex() == 1
                            && this.instrument.getAutoRangingGainSwitchingMode(this.autoRangingChannelIndices.get(this.autorangingSelection)) != 0) {
                        WidgetUtilities.activate(this.autorangingGainCombo);
                    }
                }

                // The schedule message is refreshed after the enablement pass and only in the
                // not-busy branch.
                this.DisplayDirtyStatus();

            }

            /* Set the state of the revert button */
            if (this.instrument.isDirty()) {
                // Revert availability is set for busy and idle states alike, so it follows the
                // model's dirty flag even while the rest of the form is locked.
                WidgetUtilities.activate(this.revertSettingsButton);
            } else {
                WidgetUtilities.deactivate(this.revertSettingsButton);
            }

        } catch (final RBRInstrumentException e) {
            LOG.error(e.getMessage());
        }
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.forms.editor.FormPage#createFormContent(org.eclipse.ui.forms.IManagedForm)
     */
    @Override
    protected void createFormContent(final IManagedForm managedForm) {

        /* Background Colour for the top composite. */
        final Color bgColor = Colours.WHITE;

        // The widget tree is built once. It is a section whose client composite holds a bordered
        // first column of check boxes and the baud rate, a bordered second column with averaging,
        // profiling, thresholding, hysteresis and auto-ranging rows, and a bottom row with the
        // revert button and status label.
        final ScrolledForm form = managedForm.getForm();

        form.getBody().setLayout(new GridLayout());
        form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));
        final FormToolkit formToolkit = managedForm.getToolkit();
        Font unicodeFont = FontConstants.getDefaultUnicodeFont();

        // The CONFIGURATION title is only temporary; near the end of this method it is replaced
        // with the instrument's name and serial identifier.
        this.configureSection = formToolkit.createSection(form.getBody(), 4096);
        this.configureSection.setText(CONFIGURATION);
        GridData gd_configureSection = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd_configureSection.widthHint = 632;
        this.configureSection.setLayoutData(gd_configureSection);

        // parent is the section's client. populate and update test its disposal to decide whether
        // any widget may still be touched.
        parent = formToolkit.createComposite(this.configureSection);
        this.configureSection.setClient(parent);

        final GridLayout overallGridLayout = new GridLayout();

        overallGridLayout.makeColumnsEqualWidth = true;
        overallGridLayout.numColumns = 1;
        overallGridLayout.verticalSpacing = 5;

        parent.setLayout(overallGridLayout);

        /* Top Composite. */
        this.settingsComposite = new Composite(parent, SWT.NONE);

        final GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        this.settingsComposite.setLayout(gridLayout);
        // The settings composite stretches horizontally but keeps its natural height, so the form
        // body does not grow it vertically.
        final GridData gd_settingsComposite = new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1);
        this.settingsComposite.setLayoutData(gd_settingsComposite);

        this.settingsComposite.setBackground(bgColor);

        /* FIRST COLUMN: Middle Left Composite, using 2 Grid Columns. */
        final Composite c = new Composite(this.settingsComposite, SWT.BORDER);
        final GridData gd_c = new GridData(GridData.FILL, GridData.FILL, true, false);
        c.setLayoutData(gd_c);
        // Two equal-width columns mean the check boxes below fill cells left to right, two per
        // row, in creation order. Moving a widget's creation line therefore moves it in the grid.
        final GridLayout glayout = new GridLayout();
        glayout.makeColumnsEqualWidth = true;
        glayout.verticalSpacing = 2;
        glayout.numColumns = 2;
        c.setLayout(glayout);

        c.setBackground(bgColor);

        /* Check boxes: */
        /* ENABLE_STREAMING_DATA */
        this.streamingEnableButton = new Button(c, SWT.CHECK);
        this.streamingEnableButton.setText(ENABLE_STREAMING_DATA);
        this.streamingEnableButton.setToolTipText(ENABLE_STREAMING_DATA_TOOL_TIP);
        this.streamingEnableButton.addSelectionListener(new StreamingListener());

        this.streamingEnableButton.setBackground(bgColor);

        /* ENABLE_ENG_UNITS */
        this.engineeringUnitsEnableButton = new Button(c, SWT.CHECK);
        this.engineeringUnitsEnableButton.setText(ENABLE_ENG_UNITS);
        this.engineeringUnitsEnableButton.setToolTipText(ENABLE_ENG_UNITS_TOOL_TIP);
        this.engineeringUnitsEnableButton.addSelectionListener(new EngineeringUnitsListener());
        this.engineeringUnitsEnableButton.setBackground(bgColor);

        /* ENABLE_DATA_STORAGE */
        this.storeDataEnableButton = new Button(c, SWT.CHECK);
        this.storeDataEnableButton.setText(ENABLE_DATA_STORAGE);
        this.storeDataEnableButton.setToolTipText(ENABLE_DATA_STORAGE_TOOL_TIP);
        this.storeDataEnableButton.addSelectionListener(new StoreDataListener());
        this.storeDataEnableButton.setBackground(bgColor);

        /* ENABLE_LED */
        this.samplingLedEnableButton = new Button(c, SWT.CHECK);
        this.samplingLedEnableButton.setText(ENABLE_LED);
        this.samplingLedEnableButton.setToolTipText(ENABLE_LED_TOOL_TIP);
        this.samplingLedEnableButton.addSelectionListener(new SamplingLedListener());
        this.samplingLedEnableButton.setBackground(bgColor);

        /* Baud rate Composite */
        final Composite baudRatecomp = new Composite(c, SWT.NONE);
        final GridLayout baudRateGridLayout = new GridLayout();
        baudRateGridLayout.numColumns = 2;
        baudRatecomp.setLayout(baudRateGridLayout);
        // The baud-rate composite takes one column and spans two rows of the first column's grid,
        // so the check box created after it lands in the remaining cell.
        final GridData gd_baudRateComposite = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 2);
        baudRatecomp.setLayoutData(gd_baudRateComposite);
        baudRatecomp.setBackground(bgColor);

        /* Combo Box */
        this.baudRateDropDown = new Combo(baudRatecomp, SWT.DROP_DOWN | SWT.READ_ONLY);
        // Rates are kept as decimal text. BaudRateListener parses the selected item back into an
        // Integer, so every entry here must stay a plain integer string.
        final String[] items = {
                "1200", "2400", "4800", "9600", "19200"
        };
        this.baudRateDropDown.setItems(items);
        this.baudRateDropDown.pack();
        this.baudRateDropDown.setToolTipText(BAUD_RATE_COMBO_TOOL_TIP);
        this.baudRateDropDown.addSelectionListener(new BaudRateListener());
        this.baudRateDropDown.setBackground(bgColor);

        /* Label */
        this.baudRateLabel = new Label(baudRatecomp, SWT.NONE);
        this.baudRateLabel.setText(BAUD_RATE_LABEL);
        this.baudRateLabel.setToolTipText(BAUD_RATE_LABEL_TOOL_TIP);
        this.baudRateLabel.setBackground(bgColor);

        /* ENABLE_LOGONPOWERUP */
        this.logOnPowerUpButton = new Button(c, SWT.CHECK);
        this.logOnPowerUpButton.setText(ENABLE_LOGONPOWERUP);
        this.logOnPowerUpButton.setToolTipText(ENABLE_LOGONPOWERUP_TOOL_TIP);
        this.logOnPowerUpButton.addSelectionListener(new PowerOnLogListener());
        this.logOnPowerUpButton.setBackground(bgColor);

        /*------------------------------------------------------------------------------------------------------------------------------------*/

        // Now create and fill a second column:
        // AVERAGING_AND_DURATION_COMPOSITE:

        final Composite secondc = new Composite(this.settingsComposite, SWT.BORDER);

        final GridData gd_secondc = new GridData(GridData.FILL, GridData.FILL, true, false);
        secondc.setLayoutData(gd_secondc);

        final GridLayout glayoutC2 = new GridLayout();
        glayoutC2.makeColumnsEqualWidth = false;
        glayoutC2.verticalSpacing = 2;
        secondc.setLayout(glayoutC2);
        secondc.setBackground(bgColor);

        /* averagingSubComposite */
        this.averagingSubComposite = new Composite(secondc, SWT.NONE);
        final GridData gd_averagingSubComposite = new GridData(GridData.FILL, SWT.CENTER, true, false);

        gd_averagingSubComposite.heightHint = 30;
        gd_averagingSubComposite.grabExcessHorizontalSpace = true;
        this.averagingSubComposite.setLayoutData(gd_averagingSubComposite);
        final GridLayout gridLayout_averagingSubComposite = new GridLayout();
        gridLayout_averagingSubComposite.numColumns = 3;
        this.averagingSubComposite.setLayout(gridLayout_averagingSubComposite);
        this.averagingSubComposite.setBackground(bgColor);

        /* Check Button */
        this.averagingEnableButton = new Button(this.averagingSubComposite, SWT.CHECK);
        this.averagingEnableButton.setText(ENABLE_AVERAGING);
        this.averagingEnableButton.setToolTipText(ENABLE_AVERAGING_TOOL_TIP);
        this.averagingEnableButton.addSelectionListener(new AveragingListener());
        this.averagingEnableButton.setBackground(bgColor);

        /* Averaging Period */
        this.averagingPeriodControl = new CDateTime(this.averagingSubComposite, 67108865);
        final GridData gld_averagingPeriodControl = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gld_averagingPeriodControl.widthHint = 75;
        this.averagingPeriodControl.setLayoutData(gld_averagingPeriodControl);
        // A minimum of 1000 ms keeps the averaging duration at one second or more. This matters
        // because AveragingPeriodListener truncates to whole seconds and would otherwise be able
        // to send 0.
        this.averagingPeriodControl.setMinimum(MIN_AVERAGING_DURATION_IN_SECONDS * 1000L);
        this.averagingPeriodControl.setBackground(bgColor);
        this.averagingPeriodListener = new AveragingPeriodListener();
        this.averagingPeriodControl.addSelectionListener(this.averagingPeriodListener);
        this.averagingPeriodControl.pack();

        /* label */
        this.avrDurationLabel = new Label(this.averagingSubComposite, SWT.NONE);
        this.avrDurationLabel.setText(AVERAGING_DURATION_LABEL);
        this.avrDurationLabel.setBackground(bgColor);

        /* A Seperator between the Composites. */
        final Label label = formToolkit.createSeparator(secondc, SWT.HORIZONTAL);
        final GridData labelGrid = new GridData(GridData.FILL, SWT.CENTER, true, false);
        label.setLayoutData(labelGrid);

        /* ProfilingCheckButton */
        profilingSubComposite = new Composite(secondc, SWT.NONE);
        profilingSubComposite.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
        profilingSubComposite.setLayout(new GridLayout());
        formToolkit.adapt(profilingSubComposite);

        profilingSubComposite.setBackground(bgColor);

        // profilingEnableButton
        profilingEnableButton = new Button(profilingSubComposite, SWT.CHECK);
        profilingEnableButton.setText(ENABLE_6HZ);
        profilingEnableButton.setToolTipText(ENABLE_6HZ_TOOL_TIP);
        profilingEnableButton.addSelectionListener(new ProfilingListener());
        profilingEnableButton.setBackground(bgColor);

        /* Thresholding Subcomposite */
        this.thresholdingSubComposite = new Composite(secondc, SWT.NONE);
        final GridLayout gridLayout_1 = new GridLayout();
        gridLayout_1.numColumns = 3;
        this.thresholdingSubComposite.setLayout(gridLayout_1);
        final GridData thresholdingSubCompositeGridData = new GridData(GridData.FILL, GridData.FILL, true, false);
        this.thresholdingSubComposite.setLayoutData(thresholdingSubCompositeGridData);
        this.thresholdingSubComposite.setBackground(bgColor);

        /* Thresholdin Enable Button */
        this.thresholdingEnableButton = new Button(this.thresholdingSubComposite, SWT.CHECK);
        this.thresholdingEnableButton.setText(ENABLE_THRESHOLDING);
        this.thresholdingEnableButton.setToolTipText(ENABLE_THRESHOLDING_TOOL_TIP);
        this.thresholdingEnableButton.addSelectionListener(new ThresholdingListener());
        this.thresholdingEnableButton.setBackground(bgColor);

        /* Thresholding Interval */
        this.thresholdingPeriodLabel = formToolkit.createLabel(this.thresholdingSubComposite, THRESHOLDING_CHECK_INTERVAL, SWT.NONE);
        this.thresholdingPeriodLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        this.thresholdingPeriodLabel.setBackground(bgColor);

        /* Thresholding Period Control */
        this.thresholdingPeriodControl = new CDateTime(this.thresholdingSubComposite, 67108865);
        final GridData gld_thresholdingPeriodControl = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gld_thresholdingPeriodControl.widthHint = 75;
        this.thresholdingPeriodControl.setLayoutData(gld_thresholdingPeriodControl);
        // The thresholding period starts with no lower bound. ThresholdingListener raises the
        // minimum to one second when thresholding is switched on while the instrument's stored
        // period is 0.
        this.thresholdingPeriodControl.setMinimum(0L);
        this.thresholdingPeriodListener = new ThresholdingPeriodListener();
        this.thresholdingPeriodControl.addSelectionListener(this.thresholdingPeriodListener);

        this.thresholdingPeriodControl.setBackground(bgColor);

        /* Channel Combo */
        this.channelCombo = new Combo(this.thresholdingSubComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        final GridData gdCC = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        gdCC.widthHint = 200;
        this.channelCombo.setLayoutData(gdCC);
        // A single blank placeholder item stays until populate sets the real thresholding channel
        // names.
        this.channelCombo.setItems(new String[] {
            "           "
        });

        this.channelCombo.addSelectionListener(new ChannelListener());
        this.channelCombo.setFont(unicodeFont);
        this.channelCombo.setBackground(bgColor);

        /*
         * Relative Combo
         */
        this.relativeCombo = new Combo(this.thresholdingSubComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        // Item order is relied on elsewhere: RelativeListener treats position 0 as greater-than
        // and anything else as less-than, and populate selects 0 or 1 from
        // getThresholdingWhenGreaterThan.
        this.relativeCombo.setItems(new String[] {
                ">", "<"
        });
        this.relativeCombo.addSelectionListener(new RelativeListener());
        this.relativeCombo.setFont(unicodeFont);
        this.relativeCombo.setBackground(bgColor);
        this.relativeCombo.pack();

        /*
         * Threshold Text Box
         */
        this.thresholdingValueText = new Text(this.thresholdingSubComposite, SWT.SINGLE | SWT.BORDER);
        final GridData gd_thresholdingValueText = new GridData(GridData.FILL, GridData.FILL, false, true);
        gd_thresholdingValueText.widthHint = 100;
        this.thresholdingValueText.setLayoutData(gd_thresholdingValueText);
        // The spaces are only initial text. populate overwrites it with the formatted threshold or
        // with an empty string.
        this.thresholdingValueText.setText("                 ");
        this.thresholdingValueText.setBackground(bgColor);
        this.thresholdingValueText.pack();

        // The value listener is bound to this text box and the instrument. populate calls disable
        // before and enable after its own writes into the box.
        this.thresholdingValueListener = new ThresholdingValueListener(this.instrument, this.thresholdingValueText);

        /* Dummy Label */
        new Label(this.averagingSubComposite, SWT.NONE);

        /*
         * Hysteresis Sub-composite
         */
        this.hysteresisSubComposite = new Composite(secondc, SWT.NONE);
        final GridLayout hysteresisSubCompositeGridLayout = new GridLayout();
        hysteresisSubCompositeGridLayout.numColumns = 5;
        this.hysteresisSubComposite.setLayout(hysteresisSubCompositeGridLayout);
        final GridData hysteresisSubCompositeGridData = new GridData(GridData.FILL, GridData.FILL, true, false);
        hysteresisSubCompositeGridData.grabExcessHorizontalSpace = true;
        this.hysteresisSubComposite.setLayoutData(hysteresisSubCompositeGridData);
        this.hysteresisSubComposite.setBackground(bgColor);

        /* Hysteresis Button */
        this.hysteresisEnableButton = new Button(this.hysteresisSubComposite, SWT.CHECK);
        this.hysteresisEnableButton.setText(ENABLE_HYSTERESIS);
        this.hysteresisEnableButton.setToolTipText(ENABLE_HYSTERESIS_TOOL_TIP);
        this.hysteresisEnableButton.addSelectionListener(new HysteresisListener());
        this.hysteresisEnableButton.setBackground(bgColor);

        /* Hysteresis Duration Value */
        this.hysteresisDurationCDateTime = new CDateTime(this.hysteresisSubComposite, 67117057);
        this.hysteresisDurationCDateTime.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        // The initial selection of 1000 ms is replaced by populate with the instrument's
        // hysteresis sample count converted to a duration.
        this.hysteresisDurationCDateTime.setSelection(1000L);
        this.hysteresisDurationCDateTime.addSelectionListener(new HysteresisDurationListener());
        
        /* A Seperator between the Composites. */
        final Label divider2 = formToolkit.createSeparator(secondc, SWT.HORIZONTAL);
        final GridData divider2Grid = new GridData(GridData.FILL, SWT.CENTER, true, false);
        divider2.setLayoutData(divider2Grid);

        // The auto-ranging row holds three combos: the channel, the mode and the fixed gain. The
        // gain combo's items are replaced by the chosen channel's range table.
        this.autorangingSubComposite = new Composite(secondc, SWT.NONE);
        final GridLayout autorangingSubCompositeGridLayout = new GridLayout();
        autorangingSubCompositeGridLayout.numColumns = 5;
        this.autorangingSubComposite.setLayout(autorangingSubCompositeGridLayout);
        final GridData autorangingSubCompositeGridData = new GridData(GridData.FILL, GridData.FILL, true, false);
        autorangingSubCompositeGridData.grabExcessHorizontalSpace = true;
        this.autorangingSubComposite.setLayoutData(autorangingSubCompositeGridData);
        this.autorangingSubComposite.setBackground(bgColor);

        /* autoranging Chanll Comobo */
        this.autorangingCombo = new Combo(this.autorangingSubComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        final GridData gdAC = new GridData(SWT.FILL, SWT.CENTER, false, false);
        gdAC.widthHint = 200;
        this.autorangingCombo.setLayoutData(gdAC);
        this.autorangingCombo.setItems(new String[] {
            "           "
        });
        this.autorangingCombo.addSelectionListener(new AutorangingChannelListener());
        this.autorangingCombo.setFont(unicodeFont);
        this.autorangingCombo.setBackground(bgColor);

        /* auto-ranging mode */
        this.autorangingModeCombo = new Combo(this.autorangingSubComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        final GridData autorangingModeComboGD = new GridData(SWT.FILL, SWT.CENTER, false, false);
        this.autorangingModeCombo.setLayoutData(autorangingModeComboGD);
        // Order is relied on: position 0 is Auto-ranging, written as switching mode 3, and
        // position 1 is Fixed gain, written as mode 2. populate, controlSWT and both autoranging
        // listeners index these positions directly.
        this.autorangingModeCombo.setItems(new String[] {
                "Auto-ranging", "Fixed gain"
        });
        this.autorangingModeCombo.addSelectionListener(new AutorangingModeListener());
        this.autorangingModeCombo.setFont(unicodeFont);
        this.autorangingModeCombo.setBackground(bgColor);
        this.autorangingModeCombo.pack();

        /* fixed gains */
        this.autorangingGainCombo = new Combo(this.autorangingSubComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        final GridData autorangingGainComboGD = new GridData(SWT.FILL, SWT.CENTER, false, false);
        autorangingGainComboGD.widthHint = 100;
        this.autorangingGainCombo.setLayoutData(autorangingGainComboGD);
        // The blank placeholder is replaced with getRangesForDisplay of the chosen channel's range
        // table once populate finds an auto-ranging channel.
        this.autorangingGainCombo.setItems(new String[] {
            "          "
        });
        this.autorangingGainCombo.addSelectionListener(new AutorangingGainListener());
        this.autorangingGainCombo.setFont(unicodeFont);
        this.autorangingGainCombo.setBackground(bgColor);

        ///////////////////////////////////////////////////////////////////////////
        /* buttons Layout! */
        final GridLayout buttonsGridLayout = new GridLayout();
        buttonsGridLayout.numColumns = 3;
        buttonsGridLayout.verticalSpacing = 5;

        // The button row is added to parent rather than the settings composite, so in parent's
        // one-column grid it sits below both bordered columns.
        this.buttonComposite = new Composite(parent, SWT.NONE);
        this.buttonComposite.setLayout(buttonsGridLayout);
        final GridData gd_buttonComposite = new GridData(GridData.FILL, GridData.FILL, false, false);

        this.buttonComposite.setLayoutData(gd_buttonComposite);
        this.buttonComposite.setBackground(bgColor);

        /* Revert Settings Button */
        this.revertSettingsButton = new Button(this.buttonComposite, SWT.NONE);

        this.revertSettingsButton.setText(REVERT_BUTTON);
        this.revertSettingsButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        this.revertSettingsButton.addSelectionListener(new SetupRevertListener());
        // Revert starts inactive. Several setting listeners activate it directly, and controlSWT
        // sets it from the model's dirty flag.
        WidgetUtilities.deactivate(this.revertSettingsButton);

        // The status label wraps and fills the row horizontally, so long schedule-check messages
        // stay readable.
        this.loggerStatusLabel = new Label(this.buttonComposite, SWT.BORDER | SWT.WRAP);
        this.loggerStatusLabel.setBackground(bgColor);
        this.loggerStatusLabel.setText("");
        final GridData loggerStatusLabelGridData = new GridData(GridData.FILL_HORIZONTAL);
        this.loggerStatusLabel.setLayoutData(loggerStatusLabelGridData);

        /* Show the instrument identifier as section title and listen to instrument property changes. */
        this.configureSection.setText(this.instrument.getInstrumentNameSerialNumberIdentifier());

        // The section title switches to the instrument identifier. The property listener is
        // registered only after every widget exists, because a USER_CHANGE event leads through
        // update to controlSWT, which touches all of them.
        this.instrument.addPropertyChangeListener(this);

        try {
            // This first pass only sets enablement; the widget values are filled in later by
            // populate.
            controlSWT(this.instrument.getInstrumentState());

        } catch (final RBRInstrumentException e) {
            LOG.error(e.getMessage());
        }

    }

    /**
     * Display dirty status.
     */
    private void DisplayDirtyStatus() {

        // The schedule check runs on the model first, so the text and value read next reflect the
        // current settings. If the check throws, the failure is only logged and the text and value
        // are still read and shown.
        String userfeedbackText = null;
        Color userfeedbackColor = null;
        try {
            instrument.checkSchedule();
        } catch (RBRInstrumentException e) {
            LOG.error(e.getMessage());

        }

        userfeedbackText = instrument.getScheduleCheckText();

        // Colour mapping: ERROR and FORBIDDEN give red, WARNING orange and OKAY green. UNKNOWN and
        // any other value leave the colour null, which SWT treats as the default foreground.
        switch (instrument.getScheduleCheckValue()) {
            case ERROR:
            case FORBIDDEN: {
                userfeedbackColor = Colours.RED;
                break;
            }
            case WARNING: {
                userfeedbackColor = Colours.ORANGE;
                break;
            }
            case OKAY: {
                userfeedbackColor = Colours.GREEN;
                break;
            }
            case UNKNOWN: {
                // default foreground
                break;
            }
            default: {
                break;
            }
        }
        this.loggerStatusLabel.setText(userfeedbackText);
        this.loggerStatusLabel.setForeground(userfeedbackColor);
    }

    @Override
    public void dispose() {

        // After super.dispose, both inherited flags are cleared. propertyChange stops refreshing
        // once refreshvalues is false, and removing the listener stops model events from reaching
        // the disposed page.
        super.dispose();

        this.runthreads = false;

        this.refreshvalues = false;

        this.instrument.removePropertyChangeListener(this);
    }

    /*
     * (non-Javadoc)
     * @see com.jalrivio.ruskin.ui.editors.pages.RBRInstrumentFormPage#populate()
     */
    @Override
    protected void populate() {

        // The property listener is detached here and attached again on the last line of this
        // method. That line runs right after the runnable is queued, not after the runnable
        // finishes.
        this.instrument.removePropertyChangeListener(this);

        // All widget work is deferred to the UI thread. The runnable returns early if the section
        // client was disposed before it ran.
        Display.getDefault().asyncExec(() -> {

            if (parent.isDisposed()) {
                return;
            }

            // Both name lists are replaced with new ones and the thresholding indices are cleared,
            // so a repeated populate sets the combos from fresh names instead of appending to the
            // old ones.
            thresholdingChannelNames = new ArrayList<>();
            thresholdingChannelIndices.clear();
            autoRangingChannelNames = new ArrayList<>();

            /* Removing selection listeners so we don't loop. The selection listeners set the values in the HW, and don't want to the HW to write
             * them back and vise versa */
            averagingPeriodControl.removeSelectionListener(averagingPeriodListener);
            thresholdingPeriodControl.removeSelectionListener(thresholdingPeriodListener);
            thresholdingValueListener.disable();

            try {
                /* Set state of the status label */
                final RBRInstrumentState state = instrument.getInstrumentState();

                // Busy states leave the status label alone, which matches controlSWT blanking it
                // for the same four states.
                if ((state == RBRInstrumentState.STATE_LOGGING) || (state == RBRInstrumentState.STATE_NOT_YET_LOGGING)
                        || (state == RBRInstrumentState.STATE_ERASING_MEMORY) || (state == RBRInstrumentState.STATE_LOGGING_PROFILE)) {

                    // do nothing if it is logging/not-yet-logging/erasing-memory

                } else {

                    this.DisplayDirtyStatus();
                }

                this.instrument.isHardwareConnected();

                this.baudRateDropDown.setText(this.instrument.getConnectionSpeed().toString());

                /* Check boxes: */

                /* ENABLE_STREAMING_DATA */
                if (this.instrument.hasStreaming()) {

                    // The store-data checkbox shows the inverse of the inhibit flag, so checked
                    // means data is stored. With streaming it is set only if inhibit is also
                    // supported, and instruments with neither feature always show it checked.
                    this.streamingEnableButton.setSelection(this.instrument.isStreamingEnabled());

                    if (instrument.hasInhibitDataStorage()) {
                        this.storeDataEnableButton.setSelection(!instrument.isInhibitDataStorageEnabled());
                    }

                } else if (instrument.hasInhibitDataStorage()) {
                    /* InhibitDataStorage-only instruments */
                    this.storeDataEnableButton.setSelection(!instrument.isInhibitDataStorageEnabled());
                } else {
                    /* Instruments with neither streaming nor inhibit data storage */
                    this.storeDataEnableButton.setSelection(true);
                }

                /* ENABLE_ENG_UNITS */
                if (this.instrument.hasEngineeringUnitsOutput()) {
                    this.engineeringUnitsEnableButton.setSelection(this.instrument.isEngineeringUnitsOutputEnabled());
                }

                /* ENABLE_LED */
                if (this.instrument.hasSamplingLED()) {
                    this.samplingLedEnableButton.setSelection(this.instrument.isSamplingLEDEnabled());
                }

                /* ENABLE_LOGONPOWERUP */
                if (this.instrument.hasExternalPowerConnector()) {
                    // Log-on-power-up availability is decided only here, by the external power
                    // connector, and controlSWT never changes it. Without the connector the
                    // checkbox is disabled and its selection is left unchanged.
                    this.logOnPowerUpButton.setEnabled(true);
                    this.logOnPowerUpButton.setSelection(this.instrument.isAutoRunEnabled());
                } else {
                    this.logOnPowerUpButton.setEnabled(false);
                }

                /* ENABLE_6HZ */
                if (this.instrument.has6HzProfiling()) {
                    this.profilingEnableButton.setSelection(this.instrument.is6HzProfilingEnabled());
                } else {
                    // Unsupported features are greyed and given a tooltip instead of a value; the
                    // same pattern repeats below for averaging, auto-ranging, thresholding and
                    // hysteresis.
                    this.profilingSubComposite.setBackground(Colours.GRAY);
                    this.profilingSubComposite.setToolTipText(PROFILING_COMP_TOOLTIP);
                    this.profilingEnableButton.setBackground(Colours.GRAY);
                }

                /* ENABLE_AVR */
                /* AVR Period */
                if (this.instrument.hasAveraging()) {
                    this.averagingEnableButton.setSelection(this.instrument.isAveragingEnabled());
                    // The instrument stores whole seconds and the control milliseconds, so 30 s
                    // shows as 30000 ms. The averaging listener is detached at this point, so the
                    // value is not written back.
                    this.averagingPeriodControl.setSelection(this.instrument.getAveragingDurationInSeconds() * 1000L);

                } else {

                    this.averagingSubComposite.setBackground(Colours.GRAY);
                    this.averagingSubComposite.setToolTipText(AVERAGING_COMP_TOOLTIP);
                    this.averagingEnableButton.setBackground(Colours.GRAY);
                    this.averagingPeriodControl.setBackground(Colours.GRAY);
                    this.avrDurationLabel.setBackground(Colours.GRAY);
                }

                /** Get AR channels */
                try {

                    // Channels are scanned for auto-ranging types. Each match appends its display
                    // name as calibration name plus unit in parentheses, its instrument channel
                    // index, and a range table chosen by channel key. Phycocyanin and
                    // phycoerythrin share one table, and any key not listed falls back to the
                    // generic Seapoint fluorometry table.
                    measuredchannels = this.instrument.getInstrumentChannels();

                    for (int n1 = 0; n1 < measuredchannels.length; n1++) {
                        if (measuredchannels[n1].getType().isAutoRanging()) {

                            IChannelType ctype1 = measuredchannels[n1].getType();

                            this.autoRangingChannelNames.add(ctype1.getCalibrationName() + " (" + ctype1.getUnit() + ")");
                            this.autoRangingChannelIndices.add(n1);

                            if (measuredchannels[n1].getType().getKey().equals(ChannelKeyEnum.TURNER_TURBIDITY.getKey())) {
                                autoRangingGainInfo.add(RangeGainInfo.TURNER_TURBIDITY_RANGES);
                            } else if (measuredchannels[n1].getType().getKey().equals(ChannelKeyEnum.TURBIDITY.getKey())) {
                                autoRangingGainInfo.add(RangeGainInfo.SEAPOINT_TURBIDITY_RANGES);
                            } else if (measuredchannels[n1].getType().getKey().equals(ChannelKeyEnum.FLUOROMETRY_UV.getKey())) {
                                autoRangingGainInfo.add(RangeGainInfo.SEAPOINT_FLUOROMETRY_UV_RANGES);
                            } else if (measuredchannels[n1].getType().getKey().equals(ChannelKeyEnum.TURNER_CHLOROPHYLL_A.getKey())) {
                                autoRangingGainInfo.add(RangeGainInfo.TURNER_CHLOROPHYLL_RANGES);
                            } else if (measuredchannels[n1].getType().getKey().equals(ChannelKeyEnum.TURNER_PHYCOCYANIN.getKey())
                                    || measuredchannels[n1].getType().getKey().equals(ChannelKeyEnum.TURNER_PHYCOERYTHRIN.getKey())) {
                                autoRangingGainInfo.add(RangeGainInfo.TURNER_PHYCO_RANGES);
                            } else if (measuredchannels[n1].getType().getKey().equals(ChannelKeyEnum.TURNER_CRUDE_OIL.getKey())) {
                                autoRangingGainInfo.add(RangeGainInfo.TURNER_CRUDE_OIL_RANGES);
                            } else if (measuredchannels[n1].getType().getKey().equals(ChannelKeyEnum.TURNER_BTEX.getKey())) {
                                autoRangingGainInfo.add(RangeGainInfo.TURNER_BTEX_RANGES);
                            } else if (measuredchannels[n1].getType().getKey().equals(ChannelKeyEnum.TURNER_CDOM.getKey())) {
                                autoRangingGainInfo.add(RangeGainInfo.TURNER_CDOM_RANGES);
                            } else if (measuredchannels[n1].getType().getKey().equals(ChannelKeyEnum.TURNER_CYANOBACTERIA.getKey())) {
                                autoRangingGainInfo.add(RangeGainInfo.TURNER_CYANOBATERIA_RANGES);
                            } else if (measuredchannels[n1].getType().getKey().equals(ChannelKeyEnum.TURNER_FLUOROESCEIN_DYE.getKey())) {
                                autoRangingGainInfo.add(RangeGainInfo.TURNER_FLUORESCEIN_RANGES);
                            } else if (measuredchannels[n1].getType().getKey().equals(ChannelKeyEnum.TURNER_OPTICAL_BRIGHTENERS.getKey())) {
                                autoRangingGainInfo.add(RangeGainInfo.TURNER_OPTICAL_BRIGHTENERS_RANGES);
                            } else if (measuredchannels[n1].getType().getKey().equals(ChannelKeyEnum.TURNER_REFINED_FUELS.getKey())) {
                                autoRangingGainInfo.add(RangeGainInfo.TURNER_REFINED_FUELS_RANGES);
                            } else if (measuredchannels[n1].getType().getKey().equals(ChannelKeyEnum.TURNER_RHODAMINE_DYE.getKey())) {
                                autoRangingGainInfo.add(RangeGainInfo.TURNER_RHODAMINE_RANGES);
                            } else if (measuredchannels[n1].getType().getKey().equals(ChannelKeyEnum.TURNER_GENERIC.getKey())) {
                                autoRangingGainInfo.add(RangeGainInfo.TURNER_GENERIC_RANGES);
                            } else {
                                autoRangingGainInfo.add(RangeGainInfo.SEAPOINT_FLUOROMETRY_GENERIC_RANGES);
                            }

                            LOG.debug("Using channel for thresholding combo: " + ctype1.getCalibrationName());
                        } else {
                            LOG.debug("Not using channel for autoranging combo: " + measuredchannels[n1].getType().getCalibrationName());
                        }

                    }
                    // With at least one auto-ranging channel, the first is selected and
                    // autorangingSelection becomes 0. That channel's range table fills the gain
                    // combo, and its switching mode decides the mode item and the enablement of
                    // both combos.
                    if (autoRangingChannelNames.size() != 0) {

                        this.autorangingCombo.setItems(this.autoRangingChannelNames.toArray(new String[this.autoRangingChannelNames.size()]));
                        this.autorangingCombo.select(0);
                        this.autorangingCombo.setText(autoRangingChannelNames.get(0));
                        autorangingSelection = this.autorangingCombo.getSelectionIndex();

                        this.instrument.getAutoRangingSensorType(autoRangingChannelIndices.get(autorangingSelection));
                        this.autorangingGainCombo.setItems(autoRangingGainInfo.get(autorangingSelection).getRangesForDisplay());

                        final Integer autorangingMode = this.instrument
                                .getAutoRangingGainSwitchingMode(autoRangingChannelIndices.get(autorangingSelection));
                        Integer gain = this.instrument.getAutoRangingFixedGains(autoRangingChannelIndices.get(autorangingSelection));

                        // Modes 0, 1 and 2 all display Fixed gain and differ only in enablement: 0
                        // disables both combos, 1 locks the mode combo but allows picking a gain,
                        // and 2 allows both. The raw gain read from the instrument is turned into
                        // a combo position by getGainsIndexFromGainValue before its item text is
                        // shown.
                        if (autorangingMode < 3) {

                            this.autorangingModeCombo.select(1);
                            this.autorangingModeCombo.setText(this.autorangingModeCombo.getItem(1));

                            if (autorangingMode == 0) {
                                this.autorangingModeCombo.setEnabled(false);
                                this.autorangingGainCombo.setEnabled(false);
                                gain = this.autoRangingGainInfo.get(autorangingSelection).getGainsIndexFromGainValue(gain);
                                this.autorangingGainCombo.setText(this.autorangingGainCombo.getItem(gain));
                            } else if (autorangingMode == 1) {
                                this.autorangingModeCombo.setEnabled(false);
                                this.autorangingGainCombo.setEnabled(true);

                                gain = this.autoRangingGainInfo.get(autorangingSelection).getGainsIndexFromGainValue(gain);
                                this.autorangingGainCombo.setText(this.autorangingGainCombo.getItem(gain));
                            } else if (autorangingMode == 2) {
                                this.autorangingModeCombo.setEnabled(true);
                                this.autorangingGainCombo.setEnabled(true);

                                gain = this.autoRangingGainInfo.get(autorangingSelection).getGainsIndexFromGainValue(gain);
                                this.autorangingGainCombo.setText(this.autorangingGainCombo.getItem(gain));
                            }

                            this.autorangingSubComposite.update();
                        } else if (autorangingMode == 3) {
                            this.autorangingModeCombo.select(0);
                            this.autorangingModeCombo.setText(this.autorangingModeCombo.getItem(autorangingSelection));
                            this.autorangingModeCombo.setEnabled(true);

                            this.autorangingGainCombo.select(gain);
                            this.autorangingGainCombo.setText(this.autorangingGainCombo.getItem(gain));
                            this.autorangingGainCombo.setEnabled(false);
                        }
                    } else {
                        // With no auto-ranging channel, placeholder entries are appended to all
                        // three combos, all three are disabled, the row is greyed and
                        // autorangingSelection stays unset.
                        this.autorangingSubComposite.setBackground(Colours.GRAY);
                        this.autorangingCombo.add("No Auto-ranging instrument");
                        this.autorangingCombo.setText("No Auto-ranging instrument");
                        this.autorangingCombo.setEnabled(false);

                        this.autorangingModeCombo.add("n/a");
                        this.autorangingModeCombo.setText("n/a");
                        this.autorangingModeCombo.setEnabled(false);

                        this.autorangingGainCombo.add("n/a");
                        this.autorangingGainCombo.setText("n/a");
                        this.autorangingGainCombo.setEnabled(false);

                        this.autorangingSubComposite.setToolTipText(AUTORANGING_COMP_TOOLTIP);

                    }

                } catch (final RBRInstrumentException e) {
                    LOG.error(e.getMessage());

                }

                // Thresholding is filled only when supported. The checkbox follows the model flag,
                // and the channel list, comparison, value, period and hysteresis are then loaded
                // in that order.
                if (this.instrument.hasThresholding()) {

                    this.thresholdingEnableButton.setSelection(this.instrument.isThresholdingEnabled());

                    // Get thresholding channels

                    try {
                        // Every channel is listed for thresholding except auto-ranging channels
                        // currently in switching mode 3 and the RINKO dissolved-oxygen type.
                        // thresholdingChannelIndices records the instrument index of each listed
                        // channel.
                        measuredchannels = this.instrument.getInstrumentChannels();

                        for (int n2 = 0; n2 < measuredchannels.length; n2++) {

                            // Don't add the channel to the thresholding channel list if it is auto-ranging AND in auto-ranging mode:
                            if (measuredchannels[n2].getType().isAutoRanging()
                                    && this.instrument.getAutoRangingGainSwitchingMode(n2) == 3) {

                                LOG.debug("Not using autoranging channel for thresholding combo: "
                                        + measuredchannels[n2].getType().getCalibrationName());

                            } else {

                                IChannelType ctype2 = measuredchannels[n2].getType();

                                if (!ctype2.getKey().equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
                                    this.thresholdingChannelNames.add(ctype2.getCalibrationName() + " (" + ctype2.getUnit() + ")");
                                    this.thresholdingChannelIndices.add(n2);

                                    LOG.debug("Using channel for thresholding combo: " + ctype2.getCalibrationName());
                                }
                            }
                        }
                    } catch (final RBRInstrumentException e) {
                        LOG.error(e.getMessage());

                    }

                    this.channelCombo.setItems(this.thresholdingChannelNames.toArray(new String[this.thresholdingChannelNames.size()]));
                    final Integer ndx = this.instrument.getThresholdingChannelIndex();
                    // The stored instrument channel index is turned back into a combo position
                    // with indexOf. An index missing from the list gives -1, which SWT's
                    // Combo.select ignores, so the previous selection stays.
                    this.channelCombo.select(this.thresholdingChannelIndices.indexOf(ndx));

                    this.relativeCombo.select(this.instrument.getThresholdingWhenGreaterThan() ? 0 : 1);

                    // The threshold is shown with four decimals in the application locale, for
                    // example 12.5 as 12.5000, or as 12,5000 where the locale uses a decimal
                    // comma. A null or NaN value leaves the box empty.
                    if ((this.instrument.getThresholdingValue() != null) && (!this.instrument.getThresholdingValue().isNaN())) {
                        Locale locale = RuskinApplicationManager.getLocale();
                        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(locale);

                        df.applyPattern("0.0000");

                        this.thresholdingValueText.setText(df.format(this.instrument.getThresholdingValue()));
                    } else {
                        this.thresholdingValueText.setText("");
                    }

                    // The stored period is converted from seconds to milliseconds, for example 60
                    // s to 60000 ms. The period listener is detached at this point, so this write
                    // does not go back to the instrument.
                    this.thresholdingPeriodControl.setSelection(this.instrument.getThresholdingSamplingPeriod() * 1000L);

                    /* Hysteresis components */
                    if (this.instrument.hasThresholdingHysteresis()) {

                        this.hysteresisEnableButton.setSelection(this.instrument.isThresholdingHysteresisEnabled());

                        // The instrument keeps hysteresis as a sample count; below it is converted
                        // to a duration whose scale depends on whether 6 Hz profiling is on.
                        final long hystSamples = this.instrument.getThresholdingHysteresisDurationInSamples();

                        if (this.instrument.is6HzProfilingEnabled()) {

                            // At 6 Hz, six samples make one second, so 12 samples show 2000 ms.
                            // Integer division makes 7 samples show 1000 ms, and the minimum is
                            // one second.
                            hysteresisDurationCDateTime.setMinimum(1000L);
                            hysteresisDurationCDateTime.setSelection((hystSamples / 6) * 1000);

                        } else {
                            // Otherwise the duration is the sample count times the logging
                            // sampling period in milliseconds, capped at a day's worth of whole
                            // samples. For example, sp = 250 gives 86,400,000 / 250 = 345,600
                            // samples and a maximum of 86,400,000 ms, and 40 samples show 10000
                            // ms.
                            final Long sp = this.instrument.getLoggingSamplingPeriod();
                            int maximumNumberOfSamples = (int) (24 * 60 * 60 * 1000 / sp);

                            // A sampling period longer than a day gives 0 samples after integer
                            // division. Clamping to 1 sets the maximum to one sampling period,
                            // equal to the minimum set just below.
                            if (maximumNumberOfSamples <= 0) {
                                maximumNumberOfSamples = 1;
                            }

                            final long maxHysteresisSamplingPeriodInMilis = maximumNumberOfSamples * sp;

                            hysteresisDurationCDateTime.setMinimum(this.instrument.getLoggingSamplingPeriod());
                            hysteresisDurationCDateTime.setMaximum(maxHysteresisSamplingPeriodInMilis);
                            hysteresisDurationCDateTime.setSelection(hystSamples * sp);
                        }

                    } else {

                        // Thresholding is supported but hysteresis is not, so only the hysteresis
                        // row is greyed and given its tooltip.
                        this.hysteresisSubComposite.setBackground(Colours.GRAY);
                        this.hysteresisSubComposite.setToolTipText(HYSTERESIS_COMP_TOOLTIP);
                        this.hysteresisDurationCDateTime.setBackground(Colours.GRAY);
                        this.hysteresisEnableButton.setBackground(Colours.GRAY);
                    }

                } else {
                    // Without thresholding, both the thresholding and the hysteresis rows are
                    // greyed and given their tooltips.
                    this.thresholdingSubComposite.setBackground(Colours.GRAY);
                    this.thresholdingSubComposite.setToolTipText(THRESHOLDING_COMP_TOOLTIP);
                    this.thresholdingEnableButton.setBackground(Colours.GRAY);
                    this.thresholdingPeriodLabel.setBackground(Colours.GRAY);
                    this.thresholdingPeriodControl.setBackground(Colours.GRAY);

                    this.hysteresisSubComposite.setBackground(Colours.GRAY);
                    this.hysteresisSubComposite.setToolTipText(HYSTERESIS_COMP_TOOLTIP);
                    this.hysteresisDurationCDateTime.setBackground(Colours.GRAY);
                    this.hysteresisEnableButton.setBackground(Colours.GRAY);

                }

            } catch (final RBRInstrumentException e) {
                LOG.error(e.getMessage());
            }

            /* Register selection listeners again. */
            this.averagingPeriodControl.addSelectionListener(this.averagingPeriodListener);
            this.thresholdingPeriodControl.addSelectionListener(this.thresholdingPeriodListener);
            thresholdingValueListener.enable();
        });

        this.instrument.addPropertyChangeListener(this);
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {

        // Only USER_CHANGE events refresh the enablement, and only while refreshvalues is set;
        // dispose clears it. Events with any other property name are ignored.
        if ((InstrumentOperation.USER_CHANGE.toString().equals(event.getProperty())) && this.refreshvalues) {
            this.update();
        }
    }

    /**
     * Determines whether one of the channels has a generic card attached.
     */

    protected void setHasGenericCard() {

        // Any exception while reading channels leaves hasGenericCard false. Otherwise the loop
        // stops at the first channel whose key matches GENERIC.
        MeasuredChannel[] measuredChannels = null;

        try {
            measuredChannels = this.instrument.getInstrumentChannels();
        } catch (final Exception e) {
            return;
        }

        for (final MeasuredChannel measuredChannel : measuredChannels) {

            if (measuredChannel.getType().getKey().equals(ChannelKeyEnum.GENERIC.getKey())) {
                this.hasGenericCard = true;
                break;
            }
        }
    }

    /**
     * Converts the duration chosen in the hysteresis CDateTime into a sample count and writes it
     * to the instrument. HysteresisListener calls it after enabling hysteresis, and
     * HysteresisDurationListener calls it on every duration change.
     */
    private void setHyteresisValue() {
        try {
            /*
             * Set the value based on Profiling or NOT Profiling. The selected time (in milli seconds) is converted into seconds.
             */
            final Long durationInSeconds = this.hysteresisDurationCDateTime.getSelection() / 1000L;
            LOG.info("got duration: " + durationInSeconds);

            final Boolean isprofiling = this.instrument.is6HzProfilingEnabled();
            // hysteresis sample check
            if ((durationInSeconds >= 1) && (durationInSeconds <= 86400)) {

                // Only durations from 1 s to 86400 s (one day) reach this point. Anything outside
                // that range is dropped without writing to the instrument or telling the user.
                long samples;

                // With profiling, each second holds six samples, so 10 s gives 60. Otherwise the
                // count is seconds times 1000 over the sampling period in ms, truncated: 10 s at
                // 250 ms gives 40 samples, and 10 s at 3000 ms gives 3.
                if (isprofiling) {
                    samples = durationInSeconds * 6L;
                } else {
                    // since duration is in seconds and sampling period is in milli seconds we convert:
                    samples = durationInSeconds * 1000L / this.instrument.getLoggingSamplingPeriod();
                }

                LOG.info("Number of threholing sapmples: " + samples);

                this.instrument.setThresholdingHysteresisDurationInSamples(samples);
            }

        } catch (final RBRInstrumentException e1) {
            LOG.error(e1.getMessage());
        }
    }

    /*
     * (non-Javadoc)
     * @see com.jalrivio.ruskin.ui.editors.pages.AbstractInstrumentCustomEditor#update()
     */
    @Override
    protected void update() {
        // Returns at once when the widgets are gone. Otherwise, and only while the page is active,
        // the state is read on the calling thread and controlSWT is queued on the UI thread with
        // that state.
        if (this.parent.isDisposed()) {
            return;
        }

        try {
            if (this.isActive()) {
                this.instrument.isHardwareConnected();

                final RBRInstrumentState state = this.instrument.getInstrumentState();

                Display.getDefault().asyncExec(() -> {

                    // Disposal is checked again inside the runnable, because the page can be
                    // disposed between queueing and running.
                    if (this.parent.isDisposed()) {
                        return;
                    }

                    this.controlSWT(state);

                });

            }

        } catch (final RBRInstrumentException e11) {

            // Both the severity and the message are logged; no widget changes on this path.
            LOG.error(e11.getSeverity() + ":" + e11.getMessage());

            LOG.error("Should this close down something???");
        }
    }

    /** Implementation of the listeners. */

    class ThresholdingPeriodListener extends SelectionAdapter {
        @Override
        public void widgetSelected(final SelectionEvent e) {
            try {
                // CDateTime milliseconds become instrument seconds with truncation, so 90500 ms is
                // written as 90 s, after which revert becomes available.
                InstrumentConfigurePage.this.instrument
                        .setThresholdingSamplingPeriod(InstrumentConfigurePage.this.thresholdingPeriodControl.getSelection() / 1000L);
                WidgetUtilities.activate(InstrumentConfigurePage.this.revertSettingsButton);
            } catch (final RBRInstrumentException ex) {
                LOG.error(ex.getSeverity() + ":" + ex.getMessage());
            }
        }
    }

    class ThresholdingListener extends SelectionAdapter {

        @Override
        public void widgetSelected(final SelectionEvent e) {
            try {
                // Turning thresholding on while the stored period is 0 first raises the control's
                // minimum and selection to 1000 ms and writes 1 s to the instrument, so an enabled
                // threshold does not keep a zero period. A nonzero stored period is left as it is.
                if (InstrumentConfigurePage.this.thresholdingEnableButton.getSelection()) {

                    // reset thresholding sampling period if not user set and enabled:
                    if (InstrumentConfigurePage.this.instrument.getThresholdingSamplingPeriod() == 0) {
                        InstrumentConfigurePage.this.thresholdingPeriodControl.setMinimum(InstrumentConfigurePage.MIN_AVERAGING_DURATION_IN_SECONDS
                                * 1000L);
                        InstrumentConfigurePage.this.thresholdingPeriodControl
                                .setSelection(InstrumentConfigurePage.MIN_AVERAGING_DURATION_IN_SECONDS * 1000L);

                        InstrumentConfigurePage.this.instrument.setThresholdingSamplingPeriod(
                                InstrumentConfigurePage.this.thresholdingPeriodControl.getSelection() / 1000L);
                    }

                    InstrumentConfigurePage.this.instrument.setThresholdingEnabled(true);

                } else {
                    InstrumentConfigurePage.this.instrument.setThresholdingEnabled(false);
                }

            } catch (final RBRInstrumentException e1) {
                LOG.error(e1.getMessage());
            }

        }
    }

    class StreamingListener extends SelectionAdapter {
        @Override
        public void widgetSelected(final SelectionEvent e) {
            try {
                // The checkbox state is written first. Unchecking streaming also clears
                // inhibit-data-storage and sets the store-data checkbox to the inverse of the flag
                // the model then reports.
                InstrumentConfigurePage.this.instrument.setStreamingEnabled(InstrumentConfigurePage.this.streamingEnableButton.getSelection());

                if (!InstrumentConfigurePage.this.streamingEnableButton.getSelection()) {
                    InstrumentConfigurePage.this.instrument.setInhibitDataStorageEnabled(false);
                    InstrumentConfigurePage.this.storeDataEnableButton.setSelection(!InstrumentConfigurePage.this.instrument.isInhibitDataStorageEnabled());
                }

            } catch (final RBRInstrumentException e1) {
                LOG.error(e1.getMessage());
            }

        }
    }

    class StoreDataListener extends SelectionAdapter {

        @Override
        public void widgetSelected(final SelectionEvent e) {
            try {
                // Checked means store data, so the inhibit flag written is the inverse of the
                // checkbox.
                InstrumentConfigurePage.this.instrument
                        .setInhibitDataStorageEnabled(!InstrumentConfigurePage.this.storeDataEnableButton.getSelection());

            } catch (final RBRInstrumentException e1) {
                LOG.error(e1.getMessage());
            }

        }
    }

    /**
     * The Class SetupRevertListener. Reverts the UI settings to the values held by the hardware.
     */
    private class SetupRevertListener extends SelectionAdapter {

        /*
         * (non-Javadoc)
         * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
         */
        @Override
        public void widgetSelected(final SelectionEvent ev) {

            LOG.info("Reverting HW to UI");

            // mirrorHWToUI is called on the model before anything is read back, so the period, the
            // auto-ranging resets and the populate that follow all work from its result.
            InstrumentConfigurePage.this.instrument.mirrorHWToUI();

            try {
                // The period control is refreshed only when thresholding is enabled, scaling the
                // stored seconds to milliseconds.
                if (InstrumentConfigurePage.this.instrument.isThresholdingEnabled()
                        && (InstrumentConfigurePage.this.thresholdingPeriodControl != null)) {

                    InstrumentConfigurePage.this.thresholdingPeriodControl
                            .setSelection(InstrumentConfigurePage.this.instrument.getThresholdingSamplingPeriod() * 1000L);
                }

                // Each auto-ranging channel listed in the name list gets null for both its fixed
                // gain and its switching mode.
                for (int i = 0; i < InstrumentConfigurePage.this.autoRangingChannelNames.size(); i++) {
                    InstrumentConfigurePage.this.instrument
                            .setAutoRangingFixedGain(InstrumentConfigurePage.this.autoRangingChannelIndices.get(i), null);
                    InstrumentConfigurePage.this.instrument.setAutoRangingGainSwitchingMode(
                            InstrumentConfigurePage.this.autoRangingChannelIndices.get(i), null);
                }
                // populate only queues its widget refresh, and this listener itself runs on the UI
                // thread. The schedule check below therefore runs before the widgets are refilled.
                InstrumentConfigurePage.this.populate();

                InstrumentConfigurePage.this.instrument.checkSchedule();

            } catch (final RBRInstrumentException e1) {
                LOG.error(e1.getMessage());
            }

            // Revert is deactivated even when a call above threw.
            WidgetUtilities.deactivate(InstrumentConfigurePage.this.revertSettingsButton);

        }

    }

    class SamplingLedListener extends SelectionAdapter {

        @Override
        public void widgetSelected(final SelectionEvent e) {
            try {
                InstrumentConfigurePage.this.instrument.setSamplingLEDEnabled(InstrumentConfigurePage.this.samplingLedEnableButton.getSelection());
            } catch (final RBRInstrumentException e1) {
                LOG.error(e1.getMessage());
            }
        }
    }

    class PowerOnLogListener extends SelectionAdapter {

        @Override
        public void widgetSelected(final SelectionEvent e) {
            try {
                InstrumentConfigurePage.this.instrument.setAutoRun(InstrumentConfigurePage.this.logOnPowerUpButton.getSelection());
            } catch (final RBRInstrumentException e1) {
                LOG.error(e1.getMessage());
            }
        }
    }

    class RelativeListener extends SelectionAdapter {

        @Override
        public void widgetSelected(final SelectionEvent e) {
            try {
                // Position 0 is the '>' item and any other position is '<', matching the item
                // order set in createFormContent.
                if (InstrumentConfigurePage.this.relativeCombo.getSelectionIndex() == 0) {
                    InstrumentConfigurePage.this.instrument.setThresholdingWhenGreaterThan(true);
                } else {
                    InstrumentConfigurePage.this.instrument.setThresholdingWhenGreaterThan(false);
                }

            } catch (final RBRInstrumentException e1) {
                LOG.error(e1.getMessage());
            }
        }
    }

    class ProfilingListener extends SelectionAdapter {
        @Override
        public void widgetSelected(final SelectionEvent e) {
            try {
                // Enabling profiling resets hysteresis to 6 samples, one second at 6 Hz, and shows
                // 1000 ms with a one-second minimum. Disabling resets it to 1 sample and shows one
                // logging sampling period, for example 250 ms, which also becomes the control's
                // minimum. In both paths the sample count is written before the profiling flag
                // changes.
                if (InstrumentConfigurePage.this.profilingEnableButton.getSelection()) {
                    /* profiling enabled */
                    LOG.info("Profiling enabled");

                    final Long hyst_samples = 6L;
                    InstrumentConfigurePage.this.instrument.setThresholdingHysteresisDurationInSamples(hyst_samples);

                    InstrumentConfigurePage.this.hysteresisDurationCDateTime.setMinimum(1000L);
                    InstrumentConfigurePage.this.instrument.set6HzProfilingEnabled(true);
                    InstrumentConfigurePage.this.hysteresisDurationCDateTime.setSelection((hyst_samples / 6) * 1000);
                    LOG.warn("Adjusting hysteresis for profiling");

                } else {
                    /* profiling disabled */
                    LOG.info("Profiling disabled");

                    final Long hyst_samples = 1L;
                    InstrumentConfigurePage.this.instrument.setThresholdingHysteresisDurationInSamples(hyst_samples);

                    InstrumentConfigurePage.this.instrument.set6HzProfilingEnabled(false);

                    final Long sp = InstrumentConfigurePage.this.instrument.getLoggingSamplingPeriod();
                    InstrumentConfigurePage.this.hysteresisDurationCDateTime.setSelection(hyst_samples * sp);
                    InstrumentConfigurePage.this.hysteresisDurationCDateTime
                            .setMinimum(InstrumentConfigurePage.this.instrument.getLoggingSamplingPeriod());
                }

            } catch (final RBRInstrumentException e1) {
                LOG.error(e1.getMessage());
            }
        }
    }

    class HysteresisListener extends SelectionAdapter {

        @Override
        public void widgetSelected(final SelectionEvent e) {
            try {
                // Enabling hysteresis also pushes the current duration as a sample count through
                // setHyteresisValue. Disabling writes only the flag and leaves the stored count
                // untouched.
                if (InstrumentConfigurePage.this.hysteresisEnableButton.getSelection()) {
                    InstrumentConfigurePage.this.instrument.setThresholdingHysteresisEnabled(true);

                    setHyteresisValue();

                } else {
                    InstrumentConfigurePage.this.instrument.setThresholdingHysteresisEnabled(false);
                }
            } catch (final RBRInstrumentException e1) {
                LOG.error(e1.getMessage());
            }

        }
    }

    class HysteresisDurationListener extends SelectionAdapter {
        @Override
        public void widgetSelected(final SelectionEvent e) {

            // Every duration change is converted and written, whether or not hysteresis is
            // enabled.
            setHyteresisValue();
        }
    }

    class EngineeringUnitsListener extends SelectionAdapter {

        @Override
        public void widgetSelected(final SelectionEvent e) {
            try {
                InstrumentConfigurePage.this.instrument
                        .setEngineeringUnitsOutputEnabled(InstrumentConfigurePage.this.engineeringUnitsEnableButton.getSelection());
            } catch (final RBRInstrumentException e1) {
                LOG.error(e1.getMessage());
            }
        }
    }

    class ChannelListener extends SelectionAdapter {
        @Override
        public void widgetSelected(final SelectionEvent e) {
            try {
                // The combo position is mapped to the instrument channel through
                // thresholdingChannelIndices. For example, position 1 with indices [0, 2, 3]
                // selects instrument channel 2.
                final Integer selectedIndex = InstrumentConfigurePage.this.channelCombo.getSelectionIndex();
                final Integer realIndex = InstrumentConfigurePage.this.thresholdingChannelIndices.get(selectedIndex);
                InstrumentConfigurePage.this.instrument.setThresholdingChannelIndex(realIndex);

            } catch (final RBRInstrumentException e1) {
                LOG.error(e1.getMessage());
            }
        }
    }

    class BaudRateListener extends SelectionAdapter {

        @Override
        public void widgetSelected(final SelectionEvent e) {

            // Parsing happens before the try and relies on the combo items being integer strings.
            // A failed speed change is logged at info level only.
            final Integer baudRate = Integer
                    .parseInt(InstrumentConfigurePage.this.baudRateDropDown.getItem(InstrumentConfigurePage.this.baudRateDropDown.getSelectionIndex()));
            try {
                InstrumentConfigurePage.this.instrument.setConnectionSpeed(baudRate);
            } catch (final RBRInstrumentException e1) {
                LOG.info(e1.getMessage());
            }
        }
    }

    /**
     * Sends the selected averaging duration to the instrument.
     */
    class AveragingPeriodListener extends SelectionAdapter {

        @Override
        public void widgetSelected(final SelectionEvent e) {
            try {
                // The cast applies to the millisecond selection before the division, so 5999 ms
                // becomes 5 s. The 1000 ms minimum keeps the result at one second or more.
                LOG.info("averaging: " + (int) InstrumentConfigurePage.this.averagingPeriodControl.getSelection() / 1000);
                InstrumentConfigurePage.this.instrument
                        .setAveragingDurationInSeconds((int) InstrumentConfigurePage.this.averagingPeriodControl.getSelection() / 1000);
                WidgetUtilities.activate(InstrumentConfigurePage.this.revertSettingsButton);
            } catch (final RBRInstrumentException ex) {
                LOG.error(ex.getSeverity() + ":" + ex.getMessage());
            }

        }
    }

    class AveragingListener extends SelectionAdapter {
        @Override
        public void widgetSelected(final SelectionEvent e) {

            try {

                // Only the model flag is written. This listener changes no other widget's
                // enablement itself.
                InstrumentConfigurePage.this.instrument.setAveragingEnabled(InstrumentConfigurePage.this.averagingEnableButton.getSelection());

            } catch (final RBRInstrumentException e1) {
                LOG.error(e1.getMessage());
            }

        }
    }

    class AutorangingModeListener extends SelectionAdapter {
        @Override
        public void widgetSelected(final SelectionEvent e) {
            try {

                // Acts only while the mode combo is enabled. Position 1 writes switching mode 2,
                // enables the gain combo and shows the channel's current fixed gain mapped to a
                // combo position. Position 0 writes mode 3 and disables the gain combo.
                if (InstrumentConfigurePage.this.autorangingModeCombo.getEnabled()) {
                    Integer index = InstrumentConfigurePage.this.autorangingModeCombo.getSelectionIndex();

                    if (index == 1) { // "fixed-gain mode"
                        InstrumentConfigurePage.this.autorangingGainCombo.setEnabled(true);
                        InstrumentConfigurePage.this.instrument
                                .setAutoRangingGainSwitchingMode(InstrumentConfigurePage.this.autoRangingChannelIndices
                                        .get(InstrumentConfigurePage.this.autorangingSelection), 2);
                        // The fixed gain read from the instrument is mapped to a combo position
                        // using the selected channel's range table.
                        InstrumentConfigurePage.this.autorangingGainCombo
                                .setText(InstrumentConfigurePage.this.autorangingGainCombo.getItem(InstrumentConfigurePage.this.autoRangingGainInfo
                                        .get(InstrumentConfigurePage.this.autorangingSelection)
                                        .getGainsIndexFromGainValue(InstrumentConfigurePage.this.instrument
                                        .getAutoRangingFixedGains(InstrumentConfigurePage.this.autoRangingChannelIndices.get(InstrumentConfigurePage.this.autorangingSelection)))));

                    } else if (index == 0) {// "auto-ranging mode"
                        InstrumentConfigurePage.this.autorangingGainCombo.setEnabled(false);
                        InstrumentConfigurePage.this.instrument
                                .setAutoRangingGainSwitchingMode(InstrumentConfigurePage.this.autoRangingChannelIndices
                                        .get(InstrumentConfigurePage.this.autorangingSelection), 3);
                    }

                }

            } catch (final RBRInstrumentException e1) {
                LOG.error(e1.getMessage());
            }

            // rebuild the channel comobox and select index
            try {
                // clear all threshold channel names list from last capture
                while (!InstrumentConfigurePage.this.thresholdingChannelNames.isEmpty()) {
                    // The thresholding channel list is rebuilt after every mode choice, because
                    // channels in mode 3 are left out and the choice above may have moved the
                    // selected channel into or out of that mode. Removing the head until empty
                    // keeps the same list object for the refill.
                    InstrumentConfigurePage.this.thresholdingChannelNames.remove(0);
                }
                InstrumentConfigurePage.this.thresholdingChannelIndices.clear();

                // Get a new list from instrument:
                InstrumentConfigurePage.this.measuredchannels = InstrumentConfigurePage.this.instrument.getInstrumentChannels();

                for (int n = 0; n < InstrumentConfigurePage.this.measuredchannels.length; n++) {

                    // Don't add the channel to the thresholding channel list if it is auto-ranging AND in auto-ranging mode:
                    if (InstrumentConfigurePage.this.measuredchannels[n].getType().isAutoRanging()
                            && InstrumentConfigurePage.this.instrument.getAutoRangingGainSwitchingMode(n) == 3) {

                        LOG.debug("Not using autoranging channel for thresholding combo: "
                                + InstrumentConfigurePage.this.measuredchannels[n].getType().getCalibrationName());

                    } else {

                        IChannelType ctype = InstrumentConfigurePage.this.measuredchannels[n].getType();
                        InstrumentConfigurePage.this.thresholdingChannelNames.add(ctype.getCalibrationName() + " (" + ctype.getUnit() + ")");
                        InstrumentConfigurePage.this.thresholdingChannelIndices.add(n);

                        LOG.debug("Using channel for thresholding combo: " + ctype.getCalibrationName());
                    }
                }
            } catch (final RBRInstrumentException e1) {
                LOG.error(e1.getMessage());
            }

            // The current text is captured before setItems, so the same channel name can be
            // reselected in the rebuilt list.
            final String selection = InstrumentConfigurePage.this.channelCombo.getText();

            InstrumentConfigurePage.this.channelCombo.setItems(InstrumentConfigurePage.this.thresholdingChannelNames
                    .toArray(new String[InstrumentConfigurePage.this.thresholdingChannelNames.size()]));

            // Make index selection
            for (int i = 0; i < InstrumentConfigurePage.this.channelCombo.getItemCount(); i++) {
                if (InstrumentConfigurePage.this.channelCombo.getItem(i).equals(selection)) {
                    InstrumentConfigurePage.this.channelCombo.select(i);
                }
            }

            // select the first index, if invalid index:
            if (InstrumentConfigurePage.this.channelCombo.getSelectionIndex() == -1) {
                // If the previous name is no longer listed, for example because its channel just
                // entered mode 3, the first channel is selected.
                InstrumentConfigurePage.this.channelCombo.select(0);
            }

            // Revert becomes available even when a write above failed or the mode combo was
            // disabled.
            WidgetUtilities.activate(InstrumentConfigurePage.this.revertSettingsButton);
        }
    }

    class AutorangingGainListener extends SelectionAdapter {
        @Override
        public void widgetSelected(final SelectionEvent e) {
            try {

                // The gain combo position is converted into the instrument's gain value with the
                // channel's range table, which is the reverse of getGainsIndexFromGainValue used
                // when the combo is filled.
                Integer gain = InstrumentConfigurePage.this.autorangingGainCombo.getSelectionIndex();

                gain = InstrumentConfigurePage.this.autoRangingGainInfo.get(InstrumentConfigurePage.this.autorangingCombo.getSelectionIndex())
                        .getGainValueFromGainsIndex(gain);

                // The gain is written only while the gain combo is enabled, which happens in modes
                // 1 and 2 or after Fixed gain is picked.
                if (InstrumentConfigurePage.this.autorangingGainCombo.isEnabled()) {
                    InstrumentConfigurePage.this.instrument
                            .setAutoRangingFixedGain(InstrumentConfigurePage.this.autoRangingChannelIndices
                                    .get(InstrumentConfigurePage.this.autorangingSelection), gain);
                }

            } catch (final RBRInstrumentException e1) {
                LOG.error(e1.getMessage());
            }

            WidgetUtilities.activate(InstrumentConfigurePage.this.revertSettingsButton);
        }
    }

    class AutorangingChannelListener extends SelectionAdapter {

        @Override
        public void widgetSelected(final SelectionEvent e) {

            try {

                // Repeats populate's auto-ranging display for the newly chosen channel. It refills
                // the gain combo from the channel's range table, reads its switching mode and
                // fixed gain, and sets the mode item and the enablement of both combos.
                InstrumentConfigurePage.this.autorangingSelection = InstrumentConfigurePage.this.autorangingCombo.getSelectionIndex();

                InstrumentConfigurePage.this.instrument
                        .getAutoRangingSensorType(InstrumentConfigurePage.this.autoRangingChannelIndices
                                .get(InstrumentConfigurePage.this.autorangingSelection));
                InstrumentConfigurePage.this.autorangingGainCombo.setItems(
                        InstrumentConfigurePage.this.autoRangingGainInfo.get(InstrumentConfigurePage.this.autorangingSelection).getRangesForDisplay());

                final Integer autorangingMode = InstrumentConfigurePage.this.instrument
                        .getAutoRangingGainSwitchingMode(InstrumentConfigurePage.this.autoRangingChannelIndices
                                .get(InstrumentConfigurePage.this.autorangingSelection));
                Integer gain = InstrumentConfigurePage.this.instrument
                        .getAutoRangingFixedGains(InstrumentConfigurePage.this.autoRangingChannelIndices.get(InstrumentConfigurePage.this.autorangingSelection));

                // Modes 0 to 2 show Fixed gain, with the same per-mode enablement as populate. The
                // instrument's gain value is mapped to a combo position before its text is shown.
                if (autorangingMode < 3) {

                    InstrumentConfigurePage.this.autorangingModeCombo.select(1);
                    InstrumentConfigurePage.this.autorangingModeCombo
                            .setText(InstrumentConfigurePage.this.autorangingModeCombo.getItem(1));

                    if (autorangingMode == 0) {
                        InstrumentConfigurePage.this.autorangingModeCombo.setEnabled(false);
                        InstrumentConfigurePage.this.autorangingGainCombo.setEnabled(false);
                        gain = InstrumentConfigurePage.this.autoRangingGainInfo.get(InstrumentConfigurePage.this.autorangingSelection)
                                .getGainsIndexFromGainValue(gain);
                        InstrumentConfigurePage.this.autorangingGainCombo.setText(
                                InstrumentConfigurePage.this.autorangingGainCombo.getItem(gain));

                    } else if (autorangingMode == 1) {
                        InstrumentConfigurePage.this.autorangingModeCombo.setEnabled(false);
                        InstrumentConfigurePage.this.autorangingGainCombo.setEnabled(true);
                        gain = InstrumentConfigurePage.this.autoRangingGainInfo.get(InstrumentConfigurePage.this.autorangingSelection)
                                .getGainsIndexFromGainValue(gain);

                        InstrumentConfigurePage.this.autorangingGainCombo.setText(
                                InstrumentConfigurePage.this.autorangingGainCombo.getItem(gain));

                    } else if (autorangingMode == 2) {
                        InstrumentConfigurePage.this.autorangingModeCombo.setEnabled(true);
                        InstrumentConfigurePage.this.autorangingGainCombo.setEnabled(true);

                        gain = InstrumentConfigurePage.this.autoRangingGainInfo.get(InstrumentConfigurePage.this.autorangingSelection)
                                .getGainsIndexFromGainValue(gain);

                        InstrumentConfigurePage.this.autorangingGainCombo.setText(
                                InstrumentConfigurePage.this.autorangingGainCombo.getItem(gain));

                    }

                } else if (autorangingMode == 3) {
                    // Mode 3 shows Auto-ranging, with the mode combo enabled and the gain combo
                    // disabled.
                    InstrumentConfigurePage.this.autorangingModeCombo.select(0);
                    InstrumentConfigurePage.this.autorangingModeCombo
                            .setText(InstrumentConfigurePage.this.autorangingModeCombo.getItem(0));
                    InstrumentConfigurePage.this.autorangingModeCombo.setEnabled(true);

                    InstrumentConfigurePage.this.autorangingGainCombo.select(gain);
                    InstrumentConfigurePage.this.autorangingGainCombo.setText(
                            InstrumentConfigurePage.this.autorangingGainCombo.getItem(gain));
                    InstrumentConfigurePage.this.autorangingGainCombo.setEnabled(false);

                }

            } catch (final RBRInstrumentException e1) {
                LOG.error(e1.getMessage());
            }

            WidgetUtilities.activate(InstrumentConfigurePage.this.revertSettingsButton);
        }
    }

}
