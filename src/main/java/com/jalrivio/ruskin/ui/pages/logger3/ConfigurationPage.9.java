package com.jalrivio.ruskin.ui.pages.logger3;

import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.data.configuration.json.JSONFileSaveDialog;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.ModuleUVAntifouling;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger3.valve.ValveParameters;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.instrument.interfaces.IResourcePage;
import com.jalrivio.ruskin.ui.logger2.pages.L2FormPage;
import com.jalrivio.ruskin.ui.pages.logger3.uv.UVPowerOptions;
import com.jalrivio.ruskin.ui.pages.logger3.uv.UVScheduleControlWidget;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * This is the logger3 configuration form page. Its listeners write each user choice straight into
 * the instrument model and refresh or verify the page afterwards.
 */
@SuppressWarnings("restriction")
public class ConfigurationPage extends L2FormPage implements IResourcePage, IPropertyChangeListener
{
    private static final Logger LOG = Logger.getLogger(ConfigurationPage.class);

    private static final String VOLTAGE_LATENCY_INPUT_MORE_THAN_MAX_LABEL = Messages.ConfigurationPage_VOLTAGE_LATENCY_INPUT_MORE_THAN_MAX_LABEL;
    private static final String VOLTAGE_LATENCY_INPUT_LESS_THAN_MIN_LABEL = Messages.ConfigurationPage_VOLTAGE_LATENCY_INPUT_LESS_THAN_MIN_LABEL;

    private static final String USB_REALTIME_OPTION_LABEL = Messages.ConfigurationPage_USB_REALTIME_OPTION_LABEL;
    private static final String SERIAL_REALTIME_OPTION_LABEL = Messages.ConfigurationPage_SERIAL_REALTIME_OPTION_LABEL;
    private static final String NORMAL_STORAGE_OPTION_LABEL = Messages.ConfigurationPage_NORMAL_STORAGE_OPTION_LABEL;
    private static final String MOBILE_STORAGE_OPTION_LABEL = Messages.ConfigurationPage_MOBILE_STORAGE_OPTION_LABEL;

    private InstrumentState state;
    private Text voltageChannelCurrentTextBox;
    private Spinner voltageChannelLatencySpinner;
    private Combo voltageChannelCombo;
    private Combo serialModeCombo;
    private Composite samplingComposite;

    private Combo storageCombo;

    private Composite parent;
    private Label clockLabel;
    private Combo realtimeLinkCombo;
    private Combo realtimeFormatCombo;
    private Combo wifiCombo;

    private int stringVerticalOffset = ScreenUtils
        .getStringVerticalOffset(3, 0, -3, 4);

    private class StoreTemplateListener extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent e)
        {
            // The hardware modules are set up first so the factory descriptions passed to the
            // dialog include them.
            if (!instrument.getFactoryModel().hasSetupHWModules())
            {
                instrument.getFactoryModel().setupInterrogatedModules();
            }

            L2Description description = instrument.getDescription();
            Shell shell = new Shell(Display.getDefault().getActiveShell());
            JSONFileSaveDialog dialog = new JSONFileSaveDialog(shell, description,
                        instrument.getFactoryModel().getDescription(),
                        instrument.getFactoryModel().getSFDescription());
            dialog.open();
        }
    }

    private class StorageComboListener extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent e)
        {
            // Any text other than the two storage labels leaves the data format unchanged.
            if (storageCombo.getText().equals(NORMAL_STORAGE_OPTION_LABEL))
            {
                instrument.setNewDataFormat(L2DataFormat.RAWBIN00);
            }
            else if (storageCombo.getText().equals(MOBILE_STORAGE_OPTION_LABEL))
            {
                instrument.setNewDataFormat(L2DataFormat.CALBIN00);
            }
        }
    }

    private class WIFIComboListener extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent e)
        {
            instrument.enableWifi(State.isEnabled(wifiCombo.getText()));
        }
    }

    private class RealtimeOptionListener extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent e)
        {
            // Both flags come from the same text, so at most one stream is enabled. Any other
            // option disables both.
            instrument.setIsSerialStreamingEnabled(realtimeLinkCombo.getText()
                        .equals(SERIAL_REALTIME_OPTION_LABEL));
            instrument.setIsUSBStreamingEnabled(realtimeLinkCombo.getText()
                        .equals(USB_REALTIME_OPTION_LABEL));
        }
    }

    private class RealtimeFormatListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            try
            {
                L2OutputFormat format = L2OutputFormat
                            .stringToL2OuputFormat(realtimeFormatCombo.getText());
                instrument.setOutputFormat(format);
                realtimeFormatCombo.setToolTipText(generateRealtimeFormatComboToolTip());
            }
            catch (RBRErrorException e1)
            {
                LOG.error(e1.getMessage());
            }
        }
    }

    private class RetrieveDeploymentListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent ev)
        {
            // The description is replaced before populate() so the widgets show the retrieved
            // deployment.
            instrument.updateDescriptionWithDeployment();
            LOG.info("Update description with deployment");
            populate();
            updateResourceEstimates();
        }
    }

    private class RevertListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent ev)
        {
            LOG.info("Reverting HW to UI");
            instrument.revertSettings();
            updateResourceEstimates();
            populate();
        }
    }

    class StatusPaintListener implements PaintListener
    {
        @Override
        public void paintControl(PaintEvent e)
        {
            // SWT colours hold OS resources, so one is created for each paint and disposed
            // straight after drawing.
            Color fillColor = new Color(e.gc.getDevice(), state.getColorIndicator());
            drawStatusBar(e, state.getMessage(), fillColor);
            fillColor.dispose();
        }

        private void drawStatusBar(PaintEvent e, String status, Color colour)
        {
            Canvas canvas = (Canvas) e.widget;
            // One pixel is taken off each size so the rounded bar stays within the canvas bounds.
            int maxX = canvas.getSize().x - 1;
            int maxY = canvas.getSize().y - 1;
            e.gc.setForeground(Colours.BLACK);
            e.gc.setLineWidth(1);
            e.gc.setBackground(colour);
            e.gc.fillRoundRectangle(0, 0, maxX, maxY, 10, 10);
            e.gc.setForeground(Colours.BLACK);
            // Transparent drawing lets the status fill show behind the text.
            e.gc.drawString(status, 5, stringVerticalOffset, true);
        }
    }

    private class SynchroniseLocalTimeListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent ev)
        {
            synchronizeTime(ClockSync.LOCAL);
        }
    }

    /**
     * This runs off the UI thread so syncing with the instrument does not block the display.
     * Widget changes are therefore posted back with asyncExec.
     */
    class UpdateTimeThread extends Thread
    {
        ClockSync syncType;

        UpdateTimeThread(ClockSync syncType)
        {
            this.syncType = syncType;
        }

        @Override
        public void run()
        {
            try
            {
                // The steps run in order: sync, check server time, then read back the time to
                // show. If syncTime throws, the clock label keeps its old text.
                instrument.syncTime(syncType);
                checkServerTime();
                updateInstrumentTime();
                update();
            }
            catch (RBRInstrumentException e)
            {
                LOG.error(e.getMessage());
            }
        }

        private void updateInstrumentTime()
        {
            Display.getDefault().asyncExec(() -> {
                // The page may have been closed while the sync was running, so the labels are only
                // touched if the parent still exists.
                if (!parent.isDisposed())
                {
                    clockLabel.setText(getTimeString());
                    clockLabel.setToolTipText(getTimeOffsetString());
                }
            });
        }
    }

    private class SynchroniseUTCListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent event)
        {
            synchronizeTime(ClockSync.UTC);
        }
    }

    private class StartLoggingNowListener extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent e)
        {
            // This flips the stored value on every click instead of reading the widget. The widget
            // and the instrument must therefore start in agreement.
            instrument.setStartNow(!instrument.getStartNow());
            update();
        }
    }

    private class VoltageSensorSelectionListener extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent e)
        {
            populateVoltageChannelDetails();
            update();
        }
    }

    private class VoltageCurrentTextBoxListener implements ModifyListener, VerifyListener
    {
        @Override
        public void modifyText(ModifyEvent event)
        {
            double current = 0;
            // An empty box counts as zero current draw rather than a parse failure.
            if (voltageChannelCurrentTextBox.getText().length() == 0)
            {
                current = 0;
            }
            else
            {
                current = Double.parseDouble(voltageChannelCurrentTextBox.getText());
            }


            // The combo entries must be in the same order as getVoltageChannels(). With no
            // selection the index is -1 and the array lookup throws.
            L2RuskinChannel channel = instrument.getVoltageChannels()[voltageChannelCombo
                        .getSelectionIndex()];

            channel.setCurrentDraw(current);
            update();
        }

        /**
         * Only a single digit or a backspace ('\b') or delete (0x7F) key is accepted. Every other
         * character, including '.', is rejected because doit starts as false. A digit passes only
         * if the text with it spliced in at start..end still parses as a double. For example, "12"
         * with '5' typed at position 1 gives "152".
         */
        @Override
        public void verifyText(VerifyEvent event)
        {
            ((Text) event.widget).removeModifyListener(this);
            event.doit = false;
            char newchar = event.character;
            String text = ((Text) event.widget).getText();
            if (Character.isDigit(newchar))
            {
                String newStringStart = text.substring(0, event.start);
                String newStringEnd = text.substring(event.end);
                String newString = newStringStart + newchar + newStringEnd;
                try
                {
                    Double.parseDouble(newString);
                    event.doit = true;
                }
                catch (NumberFormatException e)
                {
                    event.doit = false;
                }

            }
            if (newchar == '\b' || newchar == 0x7F)
                event.doit = true;
            ((Text) event.widget).addModifyListener(this);
        }
    }

    private class VoltageLatencySpinnerListener implements ModifyListener
    {
        @Override
        public void modifyText(ModifyEvent event)
        {
            String message = null;
            String text = voltageChannelLatencySpinner.getText();
            int latency = 0;
            try
            {
                latency = Integer.parseInt(voltageChannelLatencySpinner.getText());
                // The exception will be caught here if the input is not numeric.
                latency = Integer.parseInt(text);
                int maximum = voltageChannelLatencySpinner.getMaximum();
                int minimum = voltageChannelLatencySpinner.getMinimum();
                if (latency > maximum)
                {
                    message = VOLTAGE_LATENCY_INPUT_MORE_THAN_MAX_LABEL + "(" + maximum + ")";
                }
                else if (latency < minimum)
                {
                    message = VOLTAGE_LATENCY_INPUT_LESS_THAN_MIN_LABEL + "(" + minimum + ")";
                }

                if (latency > voltageChannelLatencySpinner.getMaximum())
                {
                    voltageChannelLatencySpinner.setForeground(null);
                }
            }
            catch (NumberFormatException e)
            {
                message = "Current input is not numeric";
            }

            // Any message means the value is out of range or not a number. It is shown in red with
            // the reason as tooltip, and the channel keeps its previous latency. For example, a
            // maximum of 100 and an input of 150 gives the over-maximum label followed by "(100)".
            if (message != null)
            {
                voltageChannelLatencySpinner.setForeground(Display.getDefault()
                            .getSystemColor(SWT.COLOR_RED));
                voltageChannelLatencySpinner.setToolTipText(message);

            }
            else
            {
                voltageChannelLatencySpinner.setToolTipText("");
                voltageChannelLatencySpinner.setForeground(null);
                L2RuskinChannel channel = instrument.getVoltageChannels()[voltageChannelCombo
                            .getSelectionIndex()];
                channel.setLatency(latency);
                update();
            }
        }
    }

    private class SamplingTypeListener extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent e)
        {
            // The combo index must match the order of getAvailableSamplingModes(). The sampling
            // controls are rebuilt because they depend on the chosen mode.
            instrument.setSamplingMode(
                        (SamplingMode) instrument.getAvailableSamplingModes()
                                    .get(((Combo) (e.getSource())).getSelectionIndex()));

            createSamplingControls(samplingComposite);
            populateGateOptions();
        }
    }

    private class RangingSensorSelectionListener extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent e)
        {
            populateGainCombo();
        }
    }

    class SerialModeListener extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent e)
        {
            instrument.setSerialMode(L2SerialMode.getMode(serialModeCombo.getText()));
        }
    }

    private class ValveControlSelectionListener
            implements ValveControlWidget.ParameterChangeListener, ValveControlWidget.MoveListener
    {
        @Override
        public void parametersChanged(ValveControlWidget.ParameterChangeEvent event)
        {
            ValveControlWidget widget = (ValveControlWidget) event.getSource();
            ValveParameters parameters = instrument.getValveParameters();

            // The widget's values are copied into the instrument's parameters first, so the time
            // and status read back reflect the new settings.
            parameters.update(widget.getValveParameters());

            widget.setTimeToEpisode(parameters.getTimeUntilNextMovement());
            widget.setStatus(parameters.getStatus());

            verify();
        }

        @Override
        public void move(ValveControlWidget.MoveEvent event)
        {
            ValveControlWidget widget = (ValveControlWidget) event.getSource();
            ValveParameters parameters = instrument.getValveParameters();
            // A move is sent only when the selected position differs in a way requiresMove
            // reports. Reselecting the current position sends nothing.
            if (parameters.requiresMove(widget.getSelectedPosition()))
            {
                moveValvePosition(widget.getSelectedPosition());
            }

            verify();
        }

    }

    private class UVScheduleControlSelectionListener
            implements UVScheduleControlWidget.ParameterChangeListener,
            UVScheduleControlWidget.ActivationListener
    {
        @Override
        public void parametersChanged(UVScheduleControlWidget.ParameterChangeEvent event)
        {
            ModuleUVAntifouling parameters = instrument.getUVAntifoulingParameters();
            UVScheduleControlWidget widget = (UVScheduleControlWidget) event.getSource();

            // A custom selection sets interval, duration and PWM one by one. Otherwise a preset
            // from UVPowerOptions sets them all together.
            if (widget.isCustomSelection())
            {
                parameters.setInterval(widget.getInterval());
                parameters.setDuration(widget.getDuration());
                parameters.setPwm(widget.getPwm());
            }
            else
            {
                UVPowerOptions selection = UVPowerOptions.get(widget.getUserPowerSelection());
                parameters.configure(selection);
            }
            populateSamplingWidgets();
            verify();
            // Listeners are told of the user change only after the instrument parameters and page
            // widgets are updated.
            instrument.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
        }

        @Override
        public void activate(UVScheduleControlWidget.ActivationEvent event)
        {
            UVScheduleControlWidget widget = (UVScheduleControlWidget) event.getSource();
            activateUVAntifouling(widget.getManualActivationState());
            verify();
        }
    }

    private class ThresholdingSelectionListener implements ThresholdingWidget.ParameterChangeListener
    {
        @Override
        public void parametersChanged(ThresholdingWidget.ParameterChangeEvent event)
        {
            L2ThresholdingInformation thresholding = instrument.getThresholdingInformation();
            ThresholdingWidget widget = (ThresholdingWidget) event.getSource();
            String channelText = widget.getChannel();
            // The channel text must begin with its integer index followed by '.', so "3.
            // Temperature" gives 3. Text without a '.' makes substring throw, and a non-numeric
            // prefix throws NumberFormatException.
            int index = Integer.parseInt(channelText.substring(0, channelText.indexOf('.')));
            thresholding.setChannelIndex(index);
            thresholding.setInterval(widget.getInterval().getTime());
            thresholding.setThresholdingCondition(widget.getCondition());
            thresholding.setValue(widget.getConditionValue());
        }
    }
}
