package com.jalrivio.ruskin.ui.pages.logger3;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.instrument.factory.CalibrationMode;
import com.jalrivio.ruskin.data.logger2.L2ParosUserSettings;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.dataset.L2BPRParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.instrument.interfaces.IResourcePage;
import com.jalrivio.ruskin.ui.logger2.pages.L2FormPage;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Form page for a logger's deployment settings: gating, power sources, memory and end-time
 * estimates, ranging gain, calibration mode and serial options. Listeners write selections
 * straight to the instrument.
 */
public class ConfigurationPage extends L2FormPage implements IResourcePage, IPropertyChangeListener {
    private static final Image BATTERY_IMAGE = Activator.getDefault().getImageRegistry().get("icons/buttons/duracell.png");
    private static final Logger LOG = Logger.getLogger(ConfigurationPage.class);
    private static final Image MEMORY_IMAGE = Activator.getDefault().getImageRegistry().get("icons/buttons/hardware_chip_16.png");
    private static final String SAMPLES_LABEL = Messages.ConfigurationPage_SAMPLES_LABEL;
    private static final String TWIST_ACTIVATION_BUTTON_LABEL = Messages.L2GatingConfigurationTabePage_TWIST_ACTIVATION_BUTTON_LABEL;
    private static final String WET_SWITCH_BUTTON_LABEL = Messages.ConfigurationPage_WET_SWITCH_BUTTON_LABEL;
    private static final String WET_SWITCH_TOOLTIP = Messages.ConfigurationPage_WET_SWITCH_TOOLTIP;
    private static final String THRESHOLDING_BUTTON_LABEL = Messages.L2GatingConfigurationTabePage_THRESHOLDING_BUTTON_LABEL;
    
    private Combo batteryChemistryCombo;
    
    private double batteryDays;
    private Combo calibrationConfigurationSelectionCombo;
    /**
     * Alternates between 0 and 1 to pace tooltip updates on non-Windows platforms.
     */
    private int canvasRedrawCalls = 0;
    
    private int stringVerticalOffset = ScreenUtils.getStringVerticalOffset(3, 0, -3, 4);
    private int imageVerticalOffset = ScreenUtils.getImageVerticalOffset(3, 4);
    private Button extendedBatteryEndcapButton;
    private Combo externalChemistryCombo;
    
    private Button configureSSMButton;
    
    private Button freshBatteryCheckBox;
    private Button freshExternalSourceCheckBox;
    private Combo gateCombo;
    private Canvas memoryCanvas;
    
    private double memoryDays;
    private int memoryEstimate;
    private String memoryText = "";
    private Combo rangingChannelCombo;
    private Combo rangingGainCombo;
    private int samplesInMemory;
    
    private Composite gatingComposite;
    private Control gatingWidget;
    private L2RuskinChannel selectedParosChannel;
    private Combo serialBuadCombo;





    private class PauseResumeButtonListener extends SelectionAdapter {
        /*
         * (non-Javadoc)
         * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt .events.SelectionEvent)
         */
        public void widgetSelected(SelectionEvent e) {
            try {
                // This toggles based on the current state; instrument errors are only logged.
                if (getInstrumentState().isPaused()) {
                    instrument.resumeSampling();
                } else {
                    instrument.pauseSampling();
                }
            } catch (RBRInstrumentException e1) {
                LOG.error(e1.getMessage(), e1);
            }
        }
    }

    private class ParosParameterSelectionListener implements BPRParameterWidget.ParameterChangeListener {

        public void parametersChanged(BPRParameterWidget.ParameterChangeEvent event) {
            BPRParameterWidget widget = (BPRParameterWidget) event.getSource();
            // Integer.parseInt throws NumberFormatException if the widget text is not a plain
            // integer; the same holds for the integration and settling values below.
            int index = Integer.parseInt(widget.getChannel());
            
            // The same channel as last time means the widget's values are edits and are written
            // into that sensor's settings. A different channel means the user switched, so that
            // channel's stored settings are loaded into the widget instead. selectedParosChannel
            // must be set before the first event.
            if (selectedParosChannel.getIndex() == index) {
                L2BPRParosSensor sensor = (L2BPRParosSensor) selectedParosChannel.getSensor();
                
                sensor.getSettings().setIntegrationTime(Integer.parseInt(widget.getIntegegrationValue()));
                sensor.getSettings().setSensorSettlingTime(Integer.parseInt(widget.getSettingValue()));
            } else {
                // The widget reports a 1-based channel number, while the channel array is 0-based,
                // so channel 3 maps to getChannels()[2].
                selectedParosChannel = instrument.getChannels()[index - 1];
                
                L2ParosUserSettings setting = ((L2BPRParosSensor) selectedParosChannel.getSensor()).getSettings();
                
                widget.setIntegrationValue(setting.getIntegrationTime());
                widget.setSettlingValue(setting.getSensorSettlingTime());
            }

            verify();
        }
    }

    class MemoryPaintListener implements PaintListener {
        /*
         * (non-Javadoc)
         * @see org.eclipse.swt.events.PaintListener#paintControl(org.eclipse.swt.events.PaintEvent)
         */
        public void paintControl(PaintEvent e) {
            drawBar(e, memoryEstimate, memoryEstimate > 100 ? Colours.RED : Colours.GREEN);
        }

        private void drawBar(PaintEvent e, final int amount, Color color) {
            Canvas canvas = (Canvas)e.widget;
            int maxX = canvas.getSize().x - 1;
            int maxY = canvas.getSize().y - 1;
            int X = 0;
            if (amount > 0.0 && amount <= 100.0) {
                // Integer arithmetic truncates. With a 201-pixel canvas, maxX is 200, so 37
                // percent gives X = 74. Zero or negative amounts leave X at 0.
                X = (maxX * amount) / 100;
            }
            if (amount > 100.0) {
                // Over 100 percent fills the full width, one pixel past the outline.
                X = maxX + 1;
            }

            e.gc.setForeground(color);
            e.gc.setLineWidth(1);
            e.gc.drawRoundRectangle(0, 0, maxX, maxY, 10, 10);
            e.gc.setBackground(color);

            // Bars up to 10 pixels wide are not filled, matching the size of the corner arcs.
            if (X > 10) {
                e.gc.fillRoundRectangle(0, 0, X, maxY, 10, 10);
            }
            e.gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
            e.gc.drawString(memoryText, 5, stringVerticalOffset, true);

            if (isWindows()) {
                memoryCanvas.setToolTipText("~" + samplesInMemory + " " + SAMPLES_LABEL);
            } else {
                // Set the tooltip only on every other repaint
            	if (canvasRedrawCalls == 0) {
                    memoryCanvas.setToolTipText("~" + samplesInMemory + " " + SAMPLES_LABEL);
                } else if (canvasRedrawCalls == 1) {
                    canvasRedrawCalls = -1;
                }
                canvasRedrawCalls++;
            }
            
            // No tooltip while downloading
            if (instrument.isDownloading()) {
                memoryCanvas.setToolTipText(null);
            }
        }
    }

    private class GatingOptionListener extends SelectionAdapter {
        
        public void widgetSelected(SelectionEvent e) {
            gateCombo.setToolTipText(null);
            boolean isThreasholdingSelected = gateCombo.getText().equals(THRESHOLDING_BUTTON_LABEL);
            boolean isTwistActivationSelected = gateCombo.getText().equals(TWIST_ACTIVATION_BUTTON_LABEL);
            boolean isWetSwitchSelected = gateCombo.getText().equals(WET_SWITCH_BUTTON_LABEL);
            
            // Reselecting thresholding while it is already enabled only repacks the widget and
            // keeps the existing thresholding settings.
            if (instrument.isThresholdingEnabled() && isThreasholdingSelected) {
                gatingWidget.pack(true);
                return;
            }

            instrument.getTwistActivationInformation().setIsEnabled(isTwistActivationSelected);
            // Wet switch is carried by the thresholding information, so choosing it also enables
            // thresholding.
            instrument.getThresholdingInformation().setIsEnabled(isThreasholdingSelected || isWetSwitchSelected);
            
            if (isWetSwitchSelected) {
                // Wet switch always applies this fixed preset, replacing any earlier thresholding
                // values.
                instrument.getThresholdingInformation().setChannelIndex(1);
                instrument.getThresholdingInformation().setInterval(15000);
                instrument.getThresholdingInformation().setThresholdingCondition(L2ThresholdingInformation.ThresholdingCondition.ABOVE);
                instrument.getThresholdingInformation().setValue(1.0D);

                gateCombo.setToolTipText(WET_SWITCH_TOOLTIP);
            }
            
            // The controls are rebuilt first, and then the same information object is passed back
            // through the setter.
            createGatingControls(gatingComposite);
            instrument.setThresholdingInformation(instrument.getThresholdingInformation());
        }
    }

    private class GainSelectionListener extends SelectionAdapter {
        /*
         * (non-Javadoc)
         * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse .swt.events.SelectionEvent)
         */
        public void widgetSelected(SelectionEvent e) {
            // The ranging channel combo order must match getRangingChannels().
            L2RuskinChannel channel = instrument.getRangingChannels()[rangingChannelCombo.getSelectionIndex()];
            // Gain entry 0 is automatic ranging. Later entries are offset by one into the
            // available gains, so selection 2 picks gains[1].
            if (rangingGainCombo.getSelectionIndex() == 0) {
                channel.setRangingAutomatic();
            } else {
                channel.setRangingManual();
                channel.setRangingGain(channel.getRangingAvailableGains()[rangingGainCombo.getSelectionIndex() - 1]);
            }

            update();
        }
    }

    private class FreshExternalSourceCheckBoxListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            if (freshExternalSourceCheckBox.getSelection()) {
                // Combo data is keyed by the displayed text, so each entry's text must map to its
                // Battery.
                Battery selection = (Battery) externalChemistryCombo.getData(externalChemistryCombo.getText());
                instrument.connectFreshExternalSource(selection);
            } else {
                instrument.connectExistingExternalSource();
            }
        }
    }

    private class FreshBatteryCheckBoxListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            if (freshBatteryCheckBox.getSelection()) {
                Battery battery = (Battery) batteryChemistryCombo.getData(batteryChemistryCombo.getText());
                instrument.insertNewBattery(battery);
            } else {
                instrument.insertUsedBattery();
            }
        }
    }

    private class FactoryEndDateChangeListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent ev) {
            updateEndLoggingTimeFromWidget();
        }
    }

    private class ExternalChemistryComboListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            Battery selection = (Battery) externalChemistryCombo.getData(externalChemistryCombo.getText());
            instrument.connectFreshExternalSource(selection);
            
            // This follows the same rule as the internal battery: connect first, then tick only
            // for zero used capacity and an entry past the first.
            freshExternalSourceCheckBox.setSelection(instrument.getUsedExternalCapacity() == 0.0D && externalChemistryCombo.getSelectionIndex() > 0);
            freshExternalSourceCheckBox.setEnabled(instrument.isUsedExternalSource());
        }
    }

    private class ExtendedBatteryEndcapButtonListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            instrument.setUsePoweredEndCap(extendedBatteryEndcapButton.getSelection());
        }
    }

    class EndTimePaintListener implements PaintListener {
        
        public void paintControl(PaintEvent e) {
            drawEndTimeBar(e, memoryDays, batteryDays);
        }

        private void drawEndTimeBar(PaintEvent e, double memory, double batteryValue) {
            Canvas canvas = (Canvas) e.widget;
            int maxX = canvas.getSize().x - 1;
            int maxY = canvas.getSize().y - 1;
            double battery = batteryValue;
            // The split is always at half the width, whatever the day counts are.
            int X = (int) (maxX * 0.5);

            e.gc.setForeground(Colours.BLACK);
            e.gc.setLineWidth(1);
            // The right half is red when memory runs out before the battery, and orange otherwise.
            e.gc.setBackground(memory < battery ? Colours.RED : Colours.ORANGE);
            e.gc.fillRoundRectangle(0, 0, maxX, maxY, 10, 10);
            e.gc.setBackground(Colours.GREEN);

            if (X > 10) {
                e.gc.fillRoundRectangle(0, 0, X, maxY, 10, 10);
            }

            e.gc.setForeground(Colours.BLACK);

            // When the battery is known and memory lasts at least as long, the battery is shown
            // first as the limit. Otherwise, including a zero battery value, memory comes first.
            if (!(battery == 0.0 || memory < battery)) {
                drawDays(e, BATTERY_IMAGE, MEMORY_IMAGE, battery, memory, 0, X, 5);
            } else {
                drawDays(e, MEMORY_IMAGE, BATTERY_IMAGE, memory, battery, 0, X, 5);
            }
        }

        private void drawDays(PaintEvent e, Image firstImage, Image secondImage, double firstValue, double secondValue, int firstOffset, int secondOffset, int spacing) {
            int position = firstOffset;

            String firstTag = TimeUtils.formatDaysForDeploymentEstimates(firstValue, false);
            // The second label shows the extra days beyond the first. With memory at 30 and
            // battery at 12, the battery label is built from 12 and the memory label is "+"
            // followed by 18.
            String secondTag = TimeUtils.formatDaysForDeploymentEstimates(secondValue - firstValue, true);
            
            position += spacing;
            e.gc.drawImage(firstImage, position, imageVerticalOffset);
            position += firstImage.getBounds().width + spacing;
            e.gc.drawString(firstTag, position, stringVerticalOffset, true);

            position = secondOffset + spacing;

            e.gc.drawImage(secondImage, position, imageVerticalOffset);

            // A second value under one day is shown as "NA" instead of a difference.
            if (secondValue < 1.0) {
                position += secondImage.getBounds().width + spacing;
                e.gc.drawString("NA", position, stringVerticalOffset, true);
            } else {
                position += secondImage.getBounds().width + spacing;
                e.gc.drawString("+" + secondTag, position, stringVerticalOffset, true);
            }
        }
    }

    private class DownloadButtonListener extends SelectionAdapter {
        /*
         * (non-Javadoc)
         * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse .swt.events.SelectionEvent)
         */
        public void widgetSelected(SelectionEvent e) {
            
            // One button both starts a download and cancels a running one.
            if (instrument.isDownloading()) {
                cancelDownloadSelected();
            } else {
                downloadSelected();
            }
        }
    }

    private class DateChangeListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent ev) {
            updateStartLoggingTimeFromWidget();
        }
    }


    private class ConfigureSSMButtonListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            instrument.setConfigureForSSMConnection(configureSSMButton.getSelection());
        }
    }

    private class ConfigureForShipmentListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            instrument.configureForShipment();
        }
    }

    private class CalibrationConfigurationComboListener extends SelectionAdapter {
        
        public void widgetSelected(SelectionEvent e) {
            // valueOf throws IllegalArgumentException if the combo text is not a CalibrationMode
            // constant name.
            switch (CalibrationMode.valueOf(calibrationConfigurationSelectionCombo.getText())) {
            case TCAL:
            case PCAL:
            case CCAL:
                // For these modes the clock is synced to local time before configuring. Any
                // failure is logged and configuration continues.
                try {
                    instrument.syncTime(ClockSync.LOCAL);
                    checkServerTime();
                } catch (Throwable t) {
                    LOG.error(t.getMessage(), t);
                }
                break;
            default:
                break;
            }

            // Steps run in order: set the mode, configure, refresh the end time, reset the start
            // time from the instrument, then repopulate.
            instrument.setCalibrationMode(CalibrationMode.valueOf(calibrationConfigurationSelectionCombo.getText()));
            instrument.configureForCalibration();
            updateFactoryEndTime();
            setStartDateTime(instrument.getLoggingStartTime());
            populate();
        }
    }


    class BaudRateListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            // With no selection the index is -1 and getItem throws. Items must be decimal
            // integers.
            int baudRate = Integer.parseInt(serialBuadCombo.getItem(serialBuadCombo.getSelectionIndex()));
            instrument.setSerialConnectionSpeed(baudRate);
        }
    }

    private class BatteryChemistryComboListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            Battery selection = (Battery) batteryChemistryCombo.getData(batteryChemistryCombo.getText());
            instrument.insertNewBattery(selection);
            
            // The battery is inserted before the used capacity is read. The box is ticked only
            // when nothing is used and an entry past the first is chosen.
            freshBatteryCheckBox.setSelection(instrument.getUsedInternalBatteryCapacity() == 0.0D && batteryChemistryCombo.getSelectionIndex() > 0);
            freshBatteryCheckBox.setEnabled(instrument.isUsedInternalSource());
        }
    }

    private class AuxiliarySerialSelectionListener implements AuxiliarySerialWidget.ParameterChangeListener {
        
        public void parametersChanged(AuxiliarySerialWidget.ParameterChangeEvent event) {
            AuxiliarySerialWidget widget = (AuxiliarySerialWidget) event.getSource();

            instrument.setSerialAuxiliarySettings(widget.getSettings());
            verify();
        }
    }
}
