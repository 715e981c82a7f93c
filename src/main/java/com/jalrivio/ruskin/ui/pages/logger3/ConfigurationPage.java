package com.jalrivio.ruskin.ui.pages.logger3;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;
import com.jalrivio.ruskin.ui.instrument.interfaces.IResourcePage;
import com.jalrivio.ruskin.ui.instrument.interfaces.ISamplingControl;
import com.jalrivio.ruskin.ui.logger2.pages.L2FormPage;
import com.jalrivio.ruskin.ui.pages.logger3.uv.UVScheduleControlWidget;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Instrument configuration form page: each listener below writes a widget change straight into the
 * instrument model, and some then refresh or verify the page.
 */
public class ConfigurationPage extends L2FormPage implements IResourcePage, IPropertyChangeListener
{
    private static final String UPDATE_BUTTON_LABEL = Messages.InformationPage_UPDATE_BUTTON_LABEL;
    private static final String POWER_CONSUMPTION_COLLAPSIBLE_COMPOSITE_HEADING = Messages.ConfigurationPage_POWER_CONSUMPTION_COLLAPSIBLE_COMPOSITE_HEADING;
    private static final String POWER_CONSUMPTION_ACTIVE_POWER_LABEL = Messages.ConfigurationPage_POWER_CONSUMPTION_ACTIVE_POWER_LABEL;
    private static final String POWER_CONSUMPTION_ACTIVE_TIME_LABEL = Messages.ConfigurationPage_POWER_CONSUMPTION_ACTIVE_TIME_LABEL;
    private static final String POWER_CONSUMPTION_SLEEP_POWER_LABEL = Messages.ConfigurationPage_POWER_CONSUMPTION_SLEEP_POWER_LABEL;
    private static final String POWER_CONSUMPTION_SLEEP_POWER_NOT_AVAILABLE_LABEL = Messages.ConfigurationPage_POWER_CONSUMPTION_SLEEP_POWER_NOT_AVAILABLE_LABEL;
    /**
     * Images are fetched from the plug-in's registry when the class loads, so the activator must
     * already be running; an unknown key yields a null image rather than an error.
     */
    private static final Image BATTERY_IMAGE = Activator.getDefault().getImageRegistry().get("icons/buttons/duracell.png");//$NON-NLS-1$
    private static final String BATTERY_LABEL = Messages.ConfigurationPage_BATTERY_LABEL;
    private static final String BUTTON_LABEL_EXTENDED_BATTERY_ENDCAP = Messages.L3ConfigurationPage_BUTTON_LABEL_EXTENDED_BATTERY_ENDCAP;
    private static final String BUTTON_LABEL_CONFIGURE_SSM = Messages.L3ConfigurationPage_CONFIGURE_SSM;
    private static final String CANCEL_DOWNLOAD_LABEL = Messages.ConfigurationPage_CANCEL_DOWNLOAD_LABEL;
    private static final String CLOCK_LABEL = Messages.ConfigurationPage_CLOCK_LABEL;
    private static final String DEPLOYMENT_ALLOWED_TOOLTIP = Messages.L2SetupTab_DEPLOYMENT_ALLOWED_TOOLTIP;
    private static final String DEPLOYMENT_DENIED_TOOLTIP = Messages.L2SetupTab_DEPLOYMENT_DENIED_TOOLTIP;
    private static final String DOWNLOAD_ACCUMULATING_LABEL = Messages.ConfigurationPage_DOWNLOAD_ACCUMULATING_LABEL;
    private static final String DOWNLOAD_LABEL = Messages.InstrumentDownloadPage_DOWNLOAD;
    private static final String DOWNLOAD_REMAINING_LABEL = Messages.ConfigurationPage_DOWNLOAD_REMAINING_LABEL;
    private static final String END_LABEL = Messages.ConfigurationPage_END_LABEL;
    private static final String ENDTIME_TOOLTIP = Messages.ConfigurationPage_ENDTIME_TOOLTIP;
    private static final String EXTERNAL_LABEL = Messages.ConfigurationPage_EXTERNAL_LABEL;
    private static final String FRESH_BATTERY_LABEL = Messages.ConfigurationPage_FRESH_BATTERY_LABEL;
    private static final String FRESH_BATTERY_TOOLTIP = Messages.ConfigurationPage_FRESH_BATTERY_TOOLTIP;
    private static final String GATE_LABEL = Messages.ConfigurationPage_GATE_LABEL;
    private static final String GATED_LABEL = Messages.ConfigurationPage_GATED_LABEL;
    private static final String LOCAL_SYNC_LABEL = Messages.ConfigurationPage_LOCAL_SYNC_LABEL;
    private static final Logger LOG = Logger.getLogger(ConfigurationPage.class);
    /**
     * Like the battery icon, this is resolved once at class load and shared by every page
     * instance.
     */
    private static final Image MEMORY_IMAGE = Activator.getDefault().getImageRegistry().get("icons/buttons/hardware_chip_16.png");//$NON-NLS-1$
    private static final String MEMORY_USED_LABEL = Messages.ConfigurationPage_MEMORY_USED_LABEL;
    private static final String MOBILE_STORAGE_OPTION_LABEL = Messages.ConfigurationPage_MOBILE_STORAGE_OPTION_LABEL;
    private static final String MODE_LABEL = Messages.ConfigurationPage_MODE_LABEL;
    private static final String NO_GATING_BUTTON_LABEL = Messages.L2GatingConfigurationTabePage_NO_GATING_BUTTON_LABEL;
    private static final String NORMAL_STORAGE_OPTION_LABEL = Messages.ConfigurationPage_NORMAL_STORAGE_OPTION_LABEL;
    private static final String OPTIONS_GROUP_LABEL = Messages.ConfigurationPage_OPTIONS_GROUP_LABEL;
    private static final String POWER_GROUP_LABEL = Messages.ConfigurationPage_POWER_GROUP_LABEL;
    private static final String RANGING_GROUP_LABEL = Messages.ConfigurationPage_RANGING_PARAMETER_GROUP_LABEL;
    private static final String RANGING_SENSOR_COMBO_LABEL = Messages.L2AdvancedConfigurationTab_RANGING_SENSOR_COMBO_LABEL;
    private static final String RANGING_SENSOR_GAIN_COMBO_LABEL = Messages.L2AdvancedConfigurationTab_RANGING_SENSOR_GAIN_COMBO_LABEL;
    private static final String REALTIME_FORMAT_LABEL = Messages.ConfigurationPage_REALTIME_FORMAT_LABEL;
    private static final String REALTIME_OPTION_LABEL = Messages.ConfigurationPage_REALTIME_OPTION_LABEL;
    private static final String REVERT_SETTINGS = Messages.InstrumentSchedulePage_REVERT_SETTINGS;
    private static final String SAMPLES_LABEL = Messages.ConfigurationPage_SAMPLES_LABEL;
    private static final String SAMPLING_GROUP_LABEL = Messages.ConfigurationPage_SAMPLING_GROUP_LABEL;
    private static final String SENSOR_PARAMETER_CHANNEL_LABEL = Messages.ConfigurationPage_VOLTAGE_CHANNEL_LABEL;
    private static final String SENSOR_PARAMETER_CURRENT_DRAW_LABEL = Messages.L2AdvancedConfigurationTab_SENSOR_PARAMETER_CURRENT_DRAW_LABEL;
    private static final String SENSOR_PARAMETER_GROUP_LABEL = Messages.ConfigurationPage_VOLTAGE_PARAMETER_GROUP_LABEL;
    private static final String SERIAL_AUXILIARAY_PARAMETER_GROUP_LABEL = Messages.L3ConfigurationPage_AUXILIARY_SERIAL_PARAMERS_LABEL; 
    private static final String SENSOR_PARAMETER_LATENCY_LABEL = Messages.L2AdvancedConfigurationTab_SENSOR_PARAMETER_LATENCY_LABEL;
    private static final String SERIAL_MODE_LABEL = Messages.L2BasicConfigurationTab_SERIAL_MAODE_LABEL;
    private static final String SERIAL_MODE_TOOL_TIP = Messages.L2BasicConfigurationTab_SERIAL_MAODE_TOOL_TIP;
    private static final String SERIAL_OPTION_LABEL = Messages.ConfigurationPage_SERIAL_OPTION_LABEL;
    private static final String SERIAL_REALTIME_OPTION_LABEL = Messages.ConfigurationPage_SERIAL_REALTIME_OPTION_LABEL;
    private static final String SET_START_LOGGING_TIME_TO_NOW = Messages.InstrumentSchedulePage_START_IMMEDIATELY_TOOL_TIP;
    private static final String START_LABEL = Messages.ConfigurationPage_START_LABEL;
    private static final String START_LOGGING = Messages.InstrumentSchedulePage_START_LOGGING;
    private static final String START_NOW_LABEL = Messages.ConfigurationPage_START_NOW_LABEL;
    private static final String STATUS_LABEL = Messages.ConfigurationPage_STATUS_LABEL;
    private static final String STOP_LOGGING = Messages.InstrumentSchedulePage_STOP_LOGGING;
    private static final String STORAGE_DISABLED_LABEL = Messages.ConfigurationPage_STORAGE_DISABLED_LABEL;
    private static final String STORAGE_OPTION_LABEL = Messages.ConfigurationPage_STORAGE_OPTION_LABEL;
    private static final String TIME_SYNC_LOCAL_TOOLTIP = Messages.InstrumentSchedulePage_SYNC_CLOCK_TOOL_TIP;
    private static final String TIME_SYNC_UTC_TOOLTIP = Messages.L2ScheduleTab_TIME_SYNC_UTC_LABEL;
    private static final String TWIST_ACTIVATION_BUTTON_LABEL = Messages.L2GatingConfigurationTabePage_TWIST_ACTIVATION_BUTTON_LABEL;
    private static final String TWISTACTIVATION_STARTLOGGING_MESSAGE = Messages.L2ScheduleTab_TWISTACTIVATION_ENDLOGGING_MESSAGE;
    private static final String THRESHOLDING_STARTLOGGING_MESSAGE = Messages.L2ScheduleTab_THRESHOLDING_ENDLOGGING_MESSAGE;
    private static final String USB_REALTIME_OPTION_LABEL = Messages.ConfigurationPage_USB_REALTIME_OPTION_LABEL;
    private static final String USE_LAST_SETUP_LABEL = Messages.L2SetupTab_USE_LAST_SETUP_LABEL;
    private static final String UTC_SYNC_LABEL = Messages.ConfigurationPage_UTC_SYNC_LABEL;
    private static final String VOLTAGE_LATENCY_INPUT_LESS_THAN_MIN_LABEL = Messages.ConfigurationPage_VOLTAGE_LATENCY_INPUT_LESS_THAN_MIN_LABEL;
    private static final String VOLTAGE_LATENCY_INPUT_MORE_THAN_MAX_LABEL = Messages.ConfigurationPage_VOLTAGE_LATENCY_INPUT_MORE_THAN_MAX_LABEL;
    private static final String WET_SWITCH_BUTTON_LABEL = Messages.ConfigurationPage_WET_SWITCH_BUTTON_LABEL;
    private static final String WET_SWITCH_TOOLTIP = Messages.ConfigurationPage_WET_SWITCH_TOOLTIP;
    private static final String WETSWITCH_STARTLOGGING_MESSAGE = Messages.L3ConfigurationPage_WETSWITCH_SCHEDULE_BLOCKED_MESSAGE;
    private static final String THRESHOLDING_BUTTON_LABEL = Messages.L2GatingConfigurationTabePage_THRESHOLDING_BUTTON_LABEL;
    private static final String PAROS_CHANNEL_PARAMETERS_LABEL = Messages.L3ConfigurationPage_BPR_PARAMERS_LABEL;
    private static final String WIFI_OPTION_LABEL = Messages.ConfigurationPage_WIFI_OPTION_LABEL;
    private static final String INSTRUMENT_IS_NOT_CONFIGURED_WITH_WI_FI = Messages.ConfigurationPage_INSTRUMENT_IS_NOT_CONFIGURED_WITH_WI_FI;
    private static final String VALVE_CONTROL_GROUP_LABEL = Messages.ConfigurationPage_VALVE_CONTROL_GROUP_LABEL;
    private static final String SAMPLING_PAUSE = Messages.ConfigurationPage_PAUSE_BUTTON_LABEL;
    private static final String SAMPLING_RESUME = Messages.ConfigurationPage_RESUME_BUTTON_LABEL;
    private static final String UV_FOULING_CONTROL_GROUP_LABEL = Messages.ConfigurationPage_UV_FOULING_CONTROL_GROUP_LABEL;
    private static final String UPDATE_FW_BUTTON_TOOLTIP = Messages.UnsupportedL2PropertyPage_UPDATE_FW_BUTTON_TOOLTIP;
    private static final String UV_SCHEDULED_STARTLOGGING_MESSAGE = Messages.ConfigurationPage_UV_SCHEDULED_STARTLOGGING_MESSAGE;
    private Combo batteryChemistryCombo;
    private double batteryDays;
    /**
     * Listeners are created once per page and held in final fields, so each registration uses the
     * same instance for the page's lifetime.
     */
    private final BaudRateListener baudRateListener = new BaudRateListener();
    private Composite buttonComposite;
    private Combo calibrationConfigurationSelectionCombo;

    private int canvasRedrawCalls = 0;
    
    private int stringVerticalOffset = ScreenUtils.getStringVerticalOffset(3, 0, -3, 4);
    private int imageVerticalOffset = ScreenUtils.getImageVerticalOffset(3, 4);
    private Label clockLabel;
    private Button downloadButton;
    private Button enableInstrumentButton;
    private Button pauseResumeButton;
    private Label endLoggingTime; 

    private Canvas endTimeCanvas;
    private Button extendedBatteryEndcapButton;
    private Composite powerWidgetLabelComposite;
    private Label activePowerLabel;
    private Label activeTimeLabel;
    private Label activeTimeText;
    private Label sleepPowerText;
    private Label sleepPowerLabel;
    private Combo externalChemistryCombo;
    private final FactoryEndDateChangeListener factoryEndDateChangeListener = new FactoryEndDateChangeListener();
    private final RealtimeFormatListener realtimeFormatListener = new RealtimeFormatListener();
    private Button configureSSMButton;
    private DateTime factoryEndLoggingDate;
    private DateTime factoryEndLoggingTime;
    private ScrolledForm form;
    private Button freshBatteryCheckBox;
    private Button freshExternalSourceCheckBox;
    private Combo gateCombo;
    private final SelectionAdapter gatingOptionListener = new GatingOptionListener();
    private Composite lastConfigButtonComposite;
    private final SelectionAdapter localSyncListener = new SynchroniseLocalTimeListener();
    
    private long memInUse;
    private Canvas memoryCanvas;
    private long memoryCapacity;
    private double memoryDays;
    private int memoryEstimate;
    /**
     * Starts empty rather than null so the memory text exists before any estimate has been made.
     */
    private String memoryText = "";
    private Composite parent;
    private Combo rangingChannelCombo;
    private Combo rangingGainCombo;        
    
    private final GainSelectionListener rangingGainSelectionListener = new GainSelectionListener();
    private final ThresholdingSelectionListener thresholdingSelectionListener = new ThresholdingSelectionListener();
    private final AuxiliarySerialSelectionListener auxiliarySerialSelectionListener = new AuxiliarySerialSelectionListener();
    private final ParosParameterSelectionListener parosParameterSelectionListener = new ParosParameterSelectionListener();
    private final RangingSensorSelectionListener rangingSensorSelectionListener = new RangingSensorSelectionListener();
    private final ValveControlSelectionListener valveControlSelectionListener = new ValveControlSelectionListener();
    private final UVScheduleControlSelectionListener uvScheduleControlSelectionListener = new UVScheduleControlSelectionListener();
    
    private Combo realtimeFormatCombo;
    private Combo realtimeLinkCombo;
    private final SelectionAdapter realtimeOptionListener = new RealtimeOptionListener();
    private final RetrieveDeploymentListener retrieveDeploymentListener = new RetrieveDeploymentListener();
    private Button retrieveStoredConfigurationButton;
    private Button revertSettingsButton;
    /**
     * Starts empty for the same reason as the memory text.
     */
    private String sampleEstimates = "";
    private int samplesInMemory;
    private Composite samplingComposite;
    private ISamplingControl samplingControls;
    private Composite gatingComposite;
    private Control gatingWidget;
    private AuxiliarySerialWidget auxiliarySerialWidget;
    private BPRParameterWidget parosParameterWidget;
    private ValveControlWidget valveControlWidget;
    private UVScheduleControlWidget uvScheduleControlWidget;
    private L2RuskinChannel selectedParosChannel;
    private Group samplingGroup;
    private Combo samplingRegimeSelector;
    
    /**
     * Restores the page from the instrument's last deployment when the retrieve button is pressed.
     */
    private class RetrieveDeploymentListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent ev)
        {

            // The description must be updated from the deployment before populate(), which reads
            // it back into the widgets; the resource estimates are recomputed last so they reflect
            // the restored settings.
            instrument.updateDescriptionWithDeployment();
            LOG.info("Update description with deployment");
            populate();
            updateResourceEstimates();
        }
    };

    /**
     * Keeps the instrument's serial and USB streaming flags in step with the realtime link combo.
     */
    private class RealtimeOptionListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {

            // Both streaming flags are derived from the same combo text, so at most one can be
            // true; any other entry turns both off.
            instrument.setIsSerialStreamingEnabled(realtimeLinkCombo.getText().equals(SERIAL_REALTIME_OPTION_LABEL));
            instrument.setIsUSBStreamingEnabled(realtimeLinkCombo.getText().equals(USB_REALTIME_OPTION_LABEL));            
        }
    };

    /**
     * Applies the chosen realtime output format and refreshes the combo tooltip to describe it.
     */
    private class RealtimeFormatListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            try
            {
                // An unrecognised format string throws here, so the instrument's format and the
                // tooltip both stay as they were and only a log entry is written.
                final L2OutputFormat format = L2OutputFormat.stringToL2OuputFormat(realtimeFormatCombo.getText());
                instrument.setOutputFormat(format);
                realtimeFormatCombo.setToolTipText(generateRealtimeFormatComboToolTip());
            } 
            catch (RBRErrorException e1)
            {
                LOG.error(e1.getMessage());
            }
        }
    };

    /**
     * Reacts to a new ranging sensor choice.
     */
    private class RangingSensorSelectionListener extends SelectionAdapter
    {
		@Override
		public void widgetSelected(SelectionEvent e)
		{
			// Changing the ranging sensor rebuilds the gain list, because the available gains
			// belong to the selected channel.
			populateGainCombo();
		}        
    };
    
    /**
     * Applies the selected gain, or automatic ranging, to the selected ranging channel.
     */
    private class GainSelectionListener extends SelectionAdapter
    {
		@Override
		public void widgetSelected(SelectionEvent e)
		{
			// The ranging channel combo must list channels in the same order as
			// getRangingChannels(), since its selection index is used directly as the array index;
			// with no selection the index is -1 and the lookup throws.
			final L2RuskinChannel channel = instrument.getRangingChannels()[rangingChannelCombo.getSelectionIndex()];
			
			// the first gain entry stands for automatic ranging
			if (rangingGainCombo.getSelectionIndex() == 0)
			{
				channel.setRangingAutomatic();
			}
			else
			{
				channel.setRangingManual();
				// Gain combo entries are offset by one from the channel's gain list, because entry
				// 0 is automatic ranging; combo index 2 selects getRangingAvailableGains()[1].
				channel.setRangingGain(channel.getRangingAvailableGains()[rangingGainCombo.getSelectionIndex() - 1]);
			}
			
			// The page is refreshed after every gain change so the displayed state follows the
			// channel's new ranging mode.
			update();
		}    	
    }

    /**
     * Copies the thresholding widget's current parameters into the instrument's thresholding
     * information.
     */
    private class ThresholdingSelectionListener implements ThresholdingWidget.ParameterChangeListener
    {

        @Override
        public void parametersChanged(ThresholdingWidget.ParameterChangeEvent event)
        {
            L2ThresholdingInformation thresholding = instrument.getThresholdingInformation();
            ThresholdingWidget widget = (ThresholdingWidget)event.getSource();
            String channelText = widget.getChannel();
            // The channel text must begin with the channel index followed by a '.', as in "3.
            // Pressure", which gives 3; text without a '.' or with a non-numeric prefix throws
            // here before any thresholding field is changed.
            int index = Integer.parseInt(channelText.substring(0, channelText.indexOf('.')));
            
            // The index, interval, condition and value are written one by one into the
            // instrument's shared thresholding object, so a failure part way leaves it partly
            // updated.
            thresholding.setChannelIndex(index);
            // The interval's getTime() value is stored as is, with no unit conversion here.
            thresholding.setInterval(widget.getInterval().getTime());
            thresholding.setThresholdingCondition(widget.getCondition());
            thresholding.setValue(widget.getConditionValue());
        }
    }

    /**
     * Synchronises the instrument clock to the computer's local time.
     */
    private class SynchroniseLocalTimeListener extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent ev)
        {
            synchronizeTime(ClockSync.LOCAL);
        }
    }  
    
    /**
     * Recomputes the end logging time whenever the factory end date or time widget changes.
     */
    private class FactoryEndDateChangeListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent ev)
        {
            updateEndLoggingTimeFromWidget();
        }
    }
    
    /**
     * Sets the instrument's serial connection speed from the baud rate combo.
     */
    class BaudRateListener extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent e)
        {
            // Baud rate items must be plain decimal integers such as "9600"; with no selection the
            // index is -1 and getItem throws, leaving the instrument speed unchanged.
            int baudRate = Integer.parseInt(serialBuadCombo.getItem(serialBuadCombo.getSelectionIndex()));
            instrument.setSerialConnectionSpeed(baudRate);
        }
    } 
    
    /**
     * Stores the auxiliary serial widget's settings on the instrument and rechecks the page.
     */
    private class AuxiliarySerialSelectionListener implements AuxiliarySerialWidget.ParameterChangeListener
    {

        @Override
        public void parametersChanged(AuxiliarySerialWidget.ParameterChangeEvent event)
        {
            AuxiliarySerialWidget widget = (AuxiliarySerialWidget)event.getSource();
            // Settings are pushed to the instrument before verify(), so verification checks the
            // new auxiliary serial settings rather than the old ones.
            instrument.setSerialAuxiliarySettings(widget.getSettings());

            verify();
        }
    }
    
}
