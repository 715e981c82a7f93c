package com.jalrivio.ruskin.ui.pages.logger3;

import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.instrument.interfaces.IResourcePage;
import com.jalrivio.ruskin.ui.listeners.PageResizeListener;
import com.jalrivio.ruskin.ui.logger2.pages.L2FormPage;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;
import com.jalrivio.ruskin.ui.widgets.Time;
import java.text.NumberFormat;
import java.util.IllegalFormatException;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class ConfigurationPage extends L2FormPage implements IResourcePage, IPropertyChangeListener
{
    private static final Logger LOG = Logger.getLogger(ConfigurationPage.class);

    private ScrolledForm form;

    private InstrumentState state;

    /**
     * The common widget parent of all controls on the form.
     */
    private Composite parent;

    /**
     * The date widget for selecting the logging start day.
     */
    private DateTime startLoggingDate;

    /**
     * The time widget for selecting the logging start time.
     */
    private DateTime startLoggingTime;

    /**
     * The button to make the logger start now.
     */
    private Button startLoggingNowButton;

    /**
     * Label showing the start logging message.
     */
    private Label startLoggingMessage;

    /**
     * Label showing the Estimation when the logging will end
     */
    private Label endLoggingTime;
    private Canvas endTimeCanvas;
    private Combo wifiCombo;
    private Combo storageCombo;
    private String sampleEstimates = "";


    /**
     * The time used when the logger is set to start now.
     */
    private long time;


    /*
     * Power Settings widgets
     */
    private Combo batteryChemistryCombo;
    private Button freshBatteryCheckBox;
    private Combo externalChemistryCombo;
    private Button freshExternalSourceCheckBox;
    private Button extendedBatteryEndcapButton;

    /*
     * Sampling Settings widgets
     */
    private Combo samplingRegimeSelector;

    /*
     * Ranging Channel Settings widgets
     */
    private Combo rangingChannelCombo;
    private Combo rangingGainCombo;

    /**
     * Voltage Sensor Settings widgets
     */
    private Combo voltageChannelCombo;
    private Spinner voltageChannelLatencySpinner;
    private Text voltageChannelCurrentTextBox;

    /**
     * Serial mode and Baud rate combo boxes
     */
    private Combo serialBuadCombo;
    private Combo serialModeCombo;

    /**
     * Calibration configuration selection combo box.
     */
    private Combo calibrationConfigurationSelectionCombo;

    /**
     * The date widget for selecting the shipping end logging date.
     */
    private DateTime factoryEndLoggingDate;

    /**
     * The time widget for selecting the shipping end logging time.
     */
    private DateTime factoryEndLoggingTime;

    /**
     * The composite for logging start time and date widgets.
     */
    private Composite startDateTimeComposite;

    /**
     * Button to configure the instrument for shipment.
     */
    private Button configureForShipmentButton;
    private Button configureSSMButton;

    private double batteryDays = 0;
    private double memoryDays = 0;

    private final BaudRateListener baudRateListener = new BaudRateListener();
    private final RangingSensorSelectionListener rangingSensorSelectionListener = new RangingSensorSelectionListener();
    private final SerialModeListener serialModeListener = new SerialModeListener();
    private final SamplingTypeListener samplingTypeListener = new SamplingTypeListener();
    private final VoltageLatencySpinnerListener voltageLatencySpinnerListener = new VoltageLatencySpinnerListener();
    private final VoltageCurrentTextBoxListener voltageCurrentTextBoxListener = new VoltageCurrentTextBoxListener();
    private final VoltageSensorSelectionListener voltageSensorSelectionListener = new VoltageSensorSelectionListener();
    private final FactoryEndDateChangeListener factoryEndDateChangeListener = new FactoryEndDateChangeListener();

    private Composite samplingComposite;



    /**
     * Set the start logging date using milliseconds as UTC (accomodating the
     * offset from UTC so that the user sees the date in their local date
     * and time format).
     */
    private void setStartDateTime(long time)
    {
        // The instrument's UTC offset is applied so the widgets show its local date and time.
        double offset = this.instrument.getOffsetFromUtc();

        // The widgets may be absent or disposed after the start section has been rebuilt as a
        // label.
        if (this.startLoggingDateTimeWidgetsExists())
        {
            Time.setSwtDate(this.startLoggingDate, time, offset);
            Time.setSwtTime(this.startLoggingTime, time, offset);
        }
    }

    private void populateWifiWidgets()
    {
        if (!this.instrument.isWifiPossible())
        {
            return;
        }
        else
        {
            // The combo item is found by the text that State.getState returns for the current wifi
            // flag.
            wifiCombo.select(wifiCombo.indexOf(com.jalrivio.ruskin.data.logger2.commandset.State.getState(this.instrument.isWifiEnabled())));
        }
    }

    private void populatePowerWidgets()
    {
        if (this.instrument.hasInternalPower())
        {
            this.batteryChemistryCombo.select(this.batteryChemistryCombo.indexOf(this.instrument.getInstalledBatteryChemistry()));
            // The fresh box is checked only when no capacity has been used and the selection is
            // past the first entry.
            this.freshBatteryCheckBox.setSelection(this.instrument.getUsedInternalBatteryCapacity() == 0 && this.batteryChemistryCombo.getSelectionIndex() > 0);
        }

        if (this.instrument.hasExternalPower())
        {
            this.externalChemistryCombo.select(this.externalChemistryCombo.indexOf(this.instrument.getConnectedExternalSource()));
            this.freshExternalSourceCheckBox.setSelection(this.instrument.getUsedExternalCapacity() == 0 && this.externalChemistryCombo.getSelectionIndex() > 0);
            this.extendedBatteryEndcapButton.setSelection(this.instrument.isUsePoweredEndCap());
        }
    }

    private void populateSamplingWidgets()
    {
        /* Sampling Settings */
        this.samplingRegimeSelector.removeSelectionListener(this.samplingTypeListener);

        /* Scheduled UV antifouling with the current power options forces continuous sampling */
        if (this.instrument.isUVAntifoulingScheduledWithCurrentPowerOptions())
        {
            // Continuous sampling is forced into the model, and the selector is disabled so it
            // cannot be changed.
            this.instrument.setSamplingMode(SamplingMode.CONTINUOUS);
            this.samplingRegimeSelector.setEnabled(false);
        }

        // The combo index is taken from the position in the available-modes list, so the combo
        // items must follow that order.
        this.samplingRegimeSelector.select(this.instrument.getAvailableSamplingModes().indexOf(this.instrument.getSamplingMode()));
        this.samplingRegimeSelector.addSelectionListener(this.samplingTypeListener);

        createSamplingControls(this.samplingComposite);
    }

    private void populateStorageWidgets()
    {
        // Index 1 is chosen only for CALBIN00 when mobile storage is supported. Every other case
        // selects index 0.
        this.storageCombo.select(this.instrument.getNewDataFormat().equals(L2DataFormat.CALBIN00) && this.instrument.supportsMobileDataStorage() ? 1 : 0);
    }

    private void populateRangingChannels()
    {
        if (!this.instrument.hasRangingChannels())
        {
            return;
        }

        this.rangingChannelCombo.removeSelectionListener(this.rangingSensorSelectionListener);

        // Clearing both combos first keeps repeated calls from duplicating entries.
        this.rangingChannelCombo.removeAll();
        this.rangingGainCombo.removeAll();

        L2RuskinChannel[] channels = this.instrument.getRangingChannels();

        // With no channels, a single disabled "NA" entry is shown in each combo.
        if (channels == null || channels.length == 0)
        {
            this.rangingChannelCombo.add("NA");
            this.rangingChannelCombo.select(0);
            this.rangingChannelCombo.setEnabled(false);

            this.rangingGainCombo.add("NA");
            this.rangingGainCombo.select(0);
            this.rangingGainCombo.setEnabled(false);
        }
        else
        {
            for (L2RuskinChannel rangingChannel : channels)
            {
                this.rangingChannelCombo.add(rangingChannel.getName() + " (" + rangingChannel.getIndex() + ")");
            }

            this.rangingChannelCombo.select(0);
            // The listener is attached after select(0), so the initial selection does not fire it.
            // The gain combo is then filled directly.
            this.rangingChannelCombo.addSelectionListener(this.rangingSensorSelectionListener);
            populateGainCombo();
        }
    }

    private void populateVoltageChannels()
    {
        if (!this.instrument.hasVoltageChannels())
        {
            return;
        }

        this.voltageChannelCombo.removeSelectionListener(this.voltageSensorSelectionListener);

        this.voltageChannelCombo.removeAll();

        L2RuskinChannel[] channels = this.instrument.getVoltageChannels();

        if (channels == null || channels.length == 0)
        {
            this.voltageChannelCombo.add("NA");
            this.voltageChannelCombo.select(0);
            this.voltageChannelCombo.setEnabled(false);

            this.voltageChannelCurrentTextBox.setEnabled(false);
            this.voltageChannelLatencySpinner.setEnabled(false);
        }
        else
        {
            for (L2RuskinChannel voltageChannel : channels)
            {
                this.voltageChannelCombo.add(Integer.toString(voltageChannel.getIndex()));
            }

            this.voltageChannelCombo.select(0);
            this.voltageChannelCombo.addSelectionListener(this.voltageSensorSelectionListener);
            populateVoltageChannelDetails();
        }
    }

    private void populateVoltageChannelDetails()
    {
        // The listeners are detached while fields are filled from the model, so the writes below
        // are not treated as user edits.
        this.voltageChannelCurrentTextBox.removeModifyListener(this.voltageCurrentTextBoxListener);
        this.voltageChannelCurrentTextBox.removeVerifyListener(this.voltageCurrentTextBoxListener);
        this.voltageChannelLatencySpinner.removeModifyListener(this.voltageLatencySpinnerListener);

        // The combo index is used as the array index, which relies on the combo being filled in
        // the order getVoltageChannels returns.
        L2RuskinChannel voltageChannel = this.instrument.getVoltageChannels()[this.voltageChannelCombo.getSelectionIndex()];
        this.voltageChannelCurrentTextBox.setText(Double.toString(voltageChannel.getCurrentDraw(12.0)));
        this.voltageChannelLatencySpinner.setSelection(voltageChannel.getLatency());

        // reset Spinner to the default foreground colour
        this.voltageChannelLatencySpinner.setForeground(null);

        this.voltageChannelCurrentTextBox.addModifyListener(this.voltageCurrentTextBoxListener);
        this.voltageChannelCurrentTextBox.addVerifyListener(this.voltageCurrentTextBoxListener);
        this.voltageChannelLatencySpinner.addModifyListener(this.voltageLatencySpinnerListener);
    }

    private void populateSerialWidgets()
    {
        this.serialBuadCombo.removeSelectionListener(this.baudRateListener);
        // The item is matched by the decimal text of the speed, so the combo entries must be the
        // same strings.
        this.serialBuadCombo.select(this.serialBuadCombo.indexOf(Integer.toString(this.instrument.getSerialConnectionSpeed())));
        this.serialBuadCombo.addSelectionListener(this.baudRateListener);

        if (this.instrument.hasSerialMode())
        {
            this.serialModeCombo.removeSelectionListener(this.serialModeListener);
            this.serialModeCombo.select(this.serialModeCombo.indexOf(this.instrument.getSerialMode().getUIText()));
            this.serialModeCombo.addSelectionListener(this.serialModeListener);
        }
        else
        {
            // Without a serial mode, the first entry is shown and the combo is locked.
            this.serialModeCombo.select(0);
            this.serialModeCombo.setEnabled(false);
        }
    }

    private void setBackground(Control control, Color colour)
    {
        // Children are coloured before their parent.
        Objects.requireNonNull(control, "Control must not be null");

        if (control instanceof Composite)
        {
            for (Control child : ((Composite) control).getChildren())
            {
                // Do not recursively set background colour on flat buttons
                if ((child instanceof Button) && (child.getStyle() & SWT.FLAT) == SWT.FLAT)
                {
                    continue;
                }

                setBackground(child, colour);
            }
        }

        control.setBackground(colour);
    }

    /**
     * Determine whether the channel section should be created.
     * @return <code>true</code> if the instrument has any channel related settings; <code>false</code> otherwise.
     */
    private boolean shouldCreateChannelSection()
    {
        return ((this.instrument.hasVoltageChannels()
            || this.instrument.hasRangingChannels()
            || this.instrument.isUVAntifoulingModuleAvailable()
            || this.instrument.getSerialAuxiliarySettings().hasAuxilaryCommand()
            || this.instrument.hasValve()));
    }

    private boolean startLoggingDateTimeWidgetsExists()
    {
        return (this.startLoggingDate != null && !this.startLoggingDate.isDisposed());
    }

    private boolean startLoggingMessageExists()
    {
        return (this.startLoggingMessage != null && !this.startLoggingMessage.isDisposed());
    }

	/**
	 * Updates the state of controls on the Factory form.
	 */
	private void updateFactoryWidgetState()
    {
		// Only the date widget is checked. The time widget and calibration combo are assumed to
		// exist alongside it.
		if(this.factoryEndLoggingDate != null) {
			this.factoryEndLoggingDate.setEnabled(enableWidget());
			this.factoryEndLoggingTime.setEnabled(enableWidget());
			this.calibrationConfigurationSelectionCombo.setEnabled(enableWidget());
		}
		
        if (this.configureForShipmentButton != null)
        {
            // Both buttons are enabled only while the state is not enabled and no FE-module
            // interrogation is running.
            this.configureForShipmentButton.setEnabled(!this.state.isEnabled() && !this.instrument.getFactoryModel().isInterrogatingFEModules());
        }

		if (this.configureSSMButton != null)
        {
            this.configureSSMButton.setEnabled(!this.state.isEnabled() && !this.instrument.getFactoryModel().isInterrogatingFEModules());
        }

	}

    /**
     * Check if the connected instrument supports firmware updates over the current connection.
     *
     * @return <code>true</code> if the connected instrument supports the current connection interface.
     */
    private boolean supportsFirmwareUpgradeOverCurrentConnection()
    {
        // USB always qualifies; RS232 qualifies only when the instrument supports serial upgrades.
        if (instrument.isConnectedViaUSB() || (instrument.isConnectedViaRS232() && instrument.supportsFirmwareUpgradeOverSerial()))
        {
            return true;
        }

        return false;
    }
	
	/**
     * Updates the the factory end logging date and time.
     */
	private void updateFactoryEndTime() {
		// The listeners are removed so that setting the widgets from the model does not trigger a
		// change event. Unlike the start widgets, no UTC offset is passed here.
		this.factoryEndLoggingDate.removeSelectionListener(factoryEndDateChangeListener);
		this.factoryEndLoggingTime.removeSelectionListener(factoryEndDateChangeListener);
		
		long endTime = instrument.getLoggingEndTime();
		
		Time.setSwtDate(this.factoryEndLoggingDate, endTime);
		Time.setSwtTime(this.factoryEndLoggingTime, endTime);
		
		this.factoryEndLoggingDate.addSelectionListener(factoryEndDateChangeListener);
		this.factoryEndLoggingTime.addSelectionListener(factoryEndDateChangeListener);
	}

	/**
     * Updates the logging end date and time widgets.
     */
    private void updateLoggingEndTimeWidgets(long startTime, long loggingDuration)
    {
    	// If the calculated endTime would take us over the max allowable time on the logger, then set the end time to the maximum allowable date.
    	long loggingEndTime = Math.min(TimeUtils.getMaximumLoggerTime(), startTime + loggingDuration);
		// Truncate to the start of the minute
		this.endLoggingTime.setText(TimeUtils.formatInstantDateOnlyWithOffset(loggingEndTime - (loggingEndTime % 60000), instrument.getOffsetFromUtc()));
        this.endLoggingTime.setToolTipText(null);
    }

    /**
     * Updates the sample count estimate shown as the end time tool tip.
     */
    private void updateLoggingEndTimeSampleCount(double batterySamples, double capacitySamples)
    {
    	// Determine the minimum sample count according to operating state.
    	double minimumEstimatedKSamples = (batterySamples == -1) ? capacitySamples : Math.min(capacitySamples, batterySamples);
    	
    	double maximumEstimatedKSamples = (batterySamples == -1) ? capacitySamples : Math.max(capacitySamples, batterySamples);
    	
    	// When the bounds differ, the larger becomes the excess over the smaller. With capacity
    	// 500 and battery 800, the minimum is 500 and the excess is 300.
    	if(maximumEstimatedKSamples > minimumEstimatedKSamples) {
    		maximumEstimatedKSamples -= minimumEstimatedKSamples;
    	}

    	// Generate string representation of estimated samples and sample counts with correct SI units and precision.
    	String sEstimatedSamples = generateSampleCountStringWithUnits(minimumEstimatedKSamples);
    	String sExccessEstimatedSamples = generateSampleCountStringWithUnits(maximumEstimatedKSamples);

    	try {
    		// A single estimate is shown when both texts match or when the battery outlasts
    		// memory. Otherwise the message shows the minimum plus the excess.
    		boolean limitedByBatteryOnly = (sEstimatedSamples.equals(sExccessEstimatedSamples)) || (batterySamples > capacitySamples);
    		String estimatedSamples = (limitedByBatteryOnly) ? String.format(Messages.ConfigurationPage_DEPLOYMENT_SAMPLE_ESTIMATE, sEstimatedSamples) :
    			String.format(Messages.ConfigurationPage_DEPLOYMENT_SAMPLE_ESTIMATE_WITH_EXCESS, sEstimatedSamples, sExccessEstimatedSamples);
    	
        	// The tool tip is reset only when the text changed.
        	if (estimatedSamples.compareTo(sampleEstimates ) != 0)
        	{
        		this.sampleEstimates = estimatedSamples;
        		
        		// set tool tip to the long Estimate string
        		this.endTimeCanvas.setToolTipText(this.sampleEstimates);
        	}

    	}
    	catch (IllegalFormatException ex)
        {
    		LOG.error(ex.getMessage());
        }
    }

    private String generateRealtimeFormatComboToolTip()
    {
        L2OutputFormat format = this.instrument.getOutputFormat();

        String basetooltip = format.getToolTipText(this.instrument.getStreamingChannels());
        // The byte count depends on the output format and the channels currently streamed.
        String usage = String.format("Est. number of bytes / sample is %d", format.getExpectedSampleLength(this.instrument.getStreamingChannels()));

        return  basetooltip + "\r\n" + usage;
    }


    /**
     * The value is in thousands. At or below 1000 it keeps the "k" unit with no decimals: 512.7
     * gives "513k".
     */
    private String generateSampleCountStringWithUnits(double value) {
		int precision = 0;
    	String units = "k";
    	
    	// Generate SI units according to size of estimate
		if(value > 1000) {
			// Above 1000 the value is truncated, not rounded, to one decimal of millions. For
			// example, 1234.5 becomes floor(12.345) / 10 = 1.2, shown as "1.2M".
			value = Math.floor(value / 100.0) / 10.0; // generate units of 000s with one decimal place
			units = "M";
			precision = 1;// display one decimal place
		}
		
		String estimateStr;

    	try {
	    	// Generate string with suffix units and correct precision. Use locale awareness to choose decimal point separator (comma or period) 
			NumberFormat formatter = NumberFormat.getInstance();
			formatter.setMaximumFractionDigits(precision);
		  
    		estimateStr = String.format("%s%s", formatter.format(value), units);
    	}
    	catch (IllegalFormatException ex)
        {
            LOG.error(ex.getMessage());
            estimateStr = "";
        }
    	return estimateStr;
    }

    private void updateLoggingEndDateTime()
    {
        long memoryScheduleDuration = this.instrument.maximizeScheduleLengthForMemory();
        long batteryScheduleDuration = this.instrument.maximizeScheduleLengthForBattery();
        long startTimeMillis = this.instrument.getLoggingStartTime();

        // With no remaining power capacity, memory alone limits the schedule and the battery day
        // count is 0.
        long scheduleDuration = this.instrument.hasRemainingPowerCapacity() ? Math.min(memoryScheduleDuration, batteryScheduleDuration) : memoryScheduleDuration;
        this.memoryDays = TimeUtils.calculateScheduleNumberOfDays(memoryScheduleDuration);
        this.batteryDays = this.instrument.hasRemainingPowerCapacity() ? TimeUtils.calculateScheduleNumberOfDays(batteryScheduleDuration) : 0;

        // Both estimates are passed on in thousands of samples to match the "k" and "M" units.
        final double calculatedSamples = this.getEstimatedSamples() / 1000.0;

        final double calculatedBatterySamples =  calculateBatterySamplesFromDuration() / 1000.0;

        // The values are computed on the calling thread, but widget updates must run on the UI
        // thread. By the time the runnable runs, the page may be disposed or inactive, so it
        // re-checks both first.
        Display.getDefault().asyncExec(() ->
        {
            if ((this.parent != null) && !this.parent.isDisposed() && this.isActive())
            {
                updateLoggingEndTimeWidgets(startTimeMillis, scheduleDuration);
                updateLoggingEndTimeSampleCount(calculatedBatterySamples, calculatedSamples);
                this.endLoggingTime.pack();
                this.endLoggingTime.requestLayout();
                // The deployment end time is stored back into the model only outside the factory
                // runtime.
                if (!RuntimeOptions.isFactory())
                {
                    /* when the endTime is updated record this in the instrument model */
                    this.instrument.setDeploymentEndTime(this.instrument.getMaximumEndTime());
                }
            }
        });
    }


    private double calculateBatterySamplesFromDuration()
    {
        // A sentinel of -1 means the battery gives less than a day, so there is no battery-based
        // sample count.
        if (this.batteryDays < 1)
        {
            /* Do not return samples if there will be no data to be taken */
            return -1;
        }
        // One day is 86,400,000 ms.
        double batteryMilliSeconds = this.batteryDays * 24 * 60 * 60 * 1000;

        if (this.instrument.isBurstingEnabled() || this.instrument.isWavesEnabled())
        {
            /* for waves and bursting just give the number of burst/waves */
            return this.instrument.getBurstingCount() * (batteryMilliSeconds / this.instrument.getBurstingInterval());
        }

        if (this.instrument.isAveragingEnabled() || this.instrument.isTidesEnabled())
        {
            /* for averaging and tides just give the number of averages/tide readings */
            return batteryMilliSeconds / this.instrument.getBurstingInterval();
        }

        return batteryMilliSeconds / this.instrument.getLoggingSamplingPeriod();

    }

    /**
     * Recreates the start logging widgets and enables/disables them where appropriate
     */
    private void updateLoggingStartDateTime()
    {
        Display.getDefault().asyncExec(() ->
        {
            if ((this.parent != null) && !this.parent.isDisposed())
            {
                // In label mode, return before the start time or the start-now controls are
                // touched, because the date, time and start-now widgets are not recreated in this
                // branch.
                if (this.instrument.isGated() || this.instrument.isUVAntifoulingScheduledWithCurrentPowerOptions())
                {
                    createStartDateTimeLabel(this.startDateTimeComposite);
                    return;
                }
                else
                {
                    createStartDateTimeWidgets(this.startDateTimeComposite);
                }

                long newStartTime = generateStartTimeNow();

                // Write the start time into the model only when it differs from the truncated
                // value, so repeated refreshes leave an unchanged start alone.
                if(this.instrument.getLoggingStartTime() != newStartTime) {
                    this.instrument.setDeploymentStartTime(newStartTime);

                    /* Populate the widget if necessary */
                    if (this.instrument.getStartNow() && !this.state.isEnabled())
                    {
                        this.startLoggingNowButton.setSelection(true);
                        this.startLoggingDate.setEnabled(false);
                        this.startLoggingTime.setEnabled(false);
                        setStartDateTime(this.time);
                    }
                }

                this.startLoggingNowButton.setEnabled(enableWidget());
                // The date and time stay editable only while widgets may be edited and start-now
                // is off.
                boolean enable = enableWidget() && !this.instrument.getStartNow();
                this.startLoggingDate.setEnabled(enable);
                this.startLoggingTime.setEnabled(enable);
            }
        });
    }

    /**
     * @return the start time based on whether the user has checked the start now checkbox.
     */
    private long generateStartTimeNow()
    {
        long newTime= this.instrument.getStartNow() ? this.time : this.instrument.getLoggingStartTime();

        /* Truncate to seconds for the factory role, otherwise to minutes */
        return RuntimeOptions.hasFactoryRole() ? TimeUtils.truncateInstantToSeconds(newTime) : TimeUtils.truncateInstantToMinutes(newTime);
    }

    @Override
    protected void createFormContent(IManagedForm managedForm)
    {
        super.createFormContent(managedForm);

        this.form = managedForm.getForm();

        // One zero-margin layout instance is shared by the form body and its parent.
        GridLayout formGL = new GridLayout();
        formGL.marginWidth = 0;
        formGL.verticalSpacing = 0;
        formGL.marginHeight = 0;
        this.form.getBody().setLayout(formGL);
        this.form.getParent().setLayout(formGL);
        this.form.getBody().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        this.parent = new Composite(this.form.getBody(), SWT.NONE);
        this.parent.setLayout(new GridLayout(1, false));
        this.parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        this.parent.setBackground(Colours.WHITE);

        createFirmwareUpdateBanner(this.parent);

        Composite main = new Composite(this.parent, SWT.NONE);
        GridLayout mainGl = new GridLayout(3, false);
        mainGl.marginWidth = 0;
        mainGl.verticalSpacing = 0;
        mainGl.marginHeight = 0;
        main.setLayout(mainGl);
        main.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        main.setBackground(Colours.WHITE);
        // The resize listener is given the three-column composite it lays out.
        main.addListener(SWT.Resize, new PageResizeListener(main));

        createColumn1(main);
        createColumn2(main);
        createColumn3(main);

        Composite bottom = new Composite(this.parent, SWT.NONE);
        GridLayout bottomGl = new GridLayout(2, false);
        bottomGl.marginWidth = 0;
        bottomGl.verticalSpacing = 0;
        bottomGl.marginHeight = 0;
        bottom.setLayout(bottomGl);
        bottom.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
        bottom.setBackground(Colours.WHITE);

        createButtonSection(bottom);
        createFactorySection(bottom);
        createUpdateMessageSection(this.parent);

        // After all sections exist, packing and reflowing lets the scrolled form recompute its
        // extent.
        this.form.getBody().pack();
        this.form.update();
        this.form.reflow(true);
    }
}
