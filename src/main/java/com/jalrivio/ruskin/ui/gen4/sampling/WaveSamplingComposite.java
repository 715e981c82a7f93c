package com.jalrivio.ruskin.ui.gen4.sampling;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.ui.gen4.ConfigurationModifiedEvent;
import com.jalrivio.ruskin.common.logger2.SamplingOptions;
import com.jalrivio.ruskin.data.schedule.WaveSamplingSchedule;
import com.jalrivio.ruskin.data.twr.Waves;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRCDateTime;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.RBRText;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import java.util.EventListener;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * A composite which allows the user to configure this instrument model's wave sampling schedule.
 *
 */
@SuppressWarnings("restriction")
public class WaveSamplingComposite extends Gen4SamplingComposite
{
    private final static int WARNING_MESSAGE_WIDTH_HINT = ScreenUtils.getWidgetScaling(225);
    private final EventManager eventManager = new EventManager(this);
    private final InstrumentAltitudeListener instrumentAltitudeListener;
    private final MeanDepthListener meanDepthListener;

    private Composite bandwidthComposite;

    /** Mapping of duration text to measurementCount value. */
    private Map<String, Integer> durationMap = new LinkedHashMap<>();

    /** Creates a new instance of the {@code WaveSamplingComposite} class with a listener on an instrument model. */
    public WaveSamplingComposite(Composite parent, Gen4ClientModel instrument, String scheduleLabel)
    {
        super(parent, instrument, scheduleLabel);

        instrumentAltitudeListener = new InstrumentAltitudeListener(instrument);
        meanDepthListener = new MeanDepthListener(instrument);

        buildControls();
    }

    @Override
    public void dispose()
    {
        eventManager.dispose();
        super.dispose();
    }

    /**
     * Updates the bandwidth controls when this instrument's configuration is modified.
     */
    @Subscribe
    public void handle(final ConfigurationModifiedEvent event)
    {
        // Events from other instruments are ignored.
        if (instrument.getSerialID().equals(event.getSerialId()))
        {
            updateBandwidthGroup();
        }
    }

    /**
     * This creates the composite which contains the wave configuration controls.
     */
    private void buildControls()
    {
        mainComposite = RBRComposite.get(parent);

        createSamplingRateControls(mainComposite);
        createMeasurementCountControls(mainComposite);
        createPeriodControls(mainComposite);

        Group bandwidthGroup = RBRGroup.get(mainComposite, "Wave bandwidth");

        createInstrumentAltitudeControls(bandwidthGroup);
        createMeanDepthOfWaterControls(bandwidthGroup);

        // The bandwidth readouts get their own child composite so they can be cleared and rebuilt
        // without touching the altitude and depth inputs.
        bandwidthComposite = RBRComposite.getWithoutMargins(bandwidthGroup);

        createBandwidthControls(bandwidthComposite);

        bandwidthGroup.requestLayout();
    }

    /**
     * Creates the bandwidth controls of this composite
     *
     * @param parent
     *            the parent composite in which to host the controls
     */
    private void createBandwidthControls(Composite parent)
    {
        // If the instrument altitude is above the mean water depth, a warning is shown instead of
        // the bandwidth values.
        if (!hasValidBandwidth())
        {
            Label warningLabel = RBRLabel.getWrapping(parent, Messages.AbstractLoggerModel_CHECK_SCHEDULE_ALTITUDE_HIGHER_THAN_WATER, WARNING_MESSAGE_WIDTH_HINT);
            warningLabel.setForeground(Colours.ORANGE_MESSAGE);
            return;
        }

        Waves.WaveBandwidth bandwidth = getWaveBandwidth();

        RBRLabel.get(parent, Messages.WaveSamplingComposite_WAVE_BANDWIDTH_MAXIMUM_LABEL, String.format("%.4f Hz", bandwidth.getMaxFrequency()));
        RBRLabel.get(parent, Messages.WaveSamplingComposite_PERIOD_MIN_RADIO_LABEL, String.format("%.2f s", bandwidth.getMinPeriod()));
    }

    /**
     * This creates the altitude controls.
     * <p>
     * There is a text control to input the altitude of the instrument.
     *
     * @param composite
     *            the parent composite
     */
    private void createInstrumentAltitudeControls(Composite composite)
    {
        RBRText.get(composite, true, Messages.WaveSamplingComposite_ALTITUDE_LABEL, Double.toString(instrument.getInstrumentAltitude()),
                Messages.TWRConfigurationPage_INSTRUMENT_HEIGHT_TOOL_TIP, instrumentAltitudeListener);
    }

    /**
     * This creates the mean depth of water controls.
     * <p>
     * There is a text control to input the mean depth of water.
     *
     * @param composite
     *            the container within which to add the controls
     */
    private void createMeanDepthOfWaterControls(Composite composite)
    {
        RBRText.get(composite, true, Messages.WaveSamplingComposite_MEAN_DEPTH_LABEL, Double.toString(instrument.getBurstMeanDepth()),
                Messages.TWRConfigurationPage_EXPECTED_WATER_DEPTH_TOOL_TIP, meanDepthListener);
    }

    /**
     * This creates the measurement count controls.
     * <p>
     * There is a combo option to select the measurement count from a list of burst length options.
     *
     * @param parent
     *            the container within which to create the controls
     */
    private void createMeasurementCountControls(Composite parent)
    {
        durationMap = SamplingOptions.getBurstLengthOptions();
        Combo measurements = RBRCombo.get(parent, Messages.MEASUREMENT_COUNT, durationMap.keySet().toArray(new String[durationMap.keySet().size()]),
                new MeasurementCountSelectionListener(instrument, scheduleLabel));
        long measurementCount = getSchedule().getMeasurementCount();
        // If no burst length option matches the schedule's measurement count, the combo is left
        // unselected.
        durationMap.entrySet().stream().filter(e -> e.getValue().longValue() == measurementCount)
                .map(Map.Entry::getKey).findFirst().ifPresent(measurements::select);
    }

    private void createPeriodControls(Composite parent)
    {
        final CDateTime time = RBRCDateTime.get(parent, true, Messages.ContinuousSamplingComposite_PERIOD_RADIO_LABEL, new PeriodSelectionListener(instrument, scheduleLabel));
        Long period = getSchedule().getSamplingPeriod();

        // A missing or sub-second period is shown as 1000 ms and also pushed to the model.
        if ((period == null) || (period < 1000))
        {
            time.setSelection(1000);
            instrument.setPeriod(1000);
        }
        else
        {
            time.setSelection(period);
        }
    }

    private void createSamplingRateControls(Composite parent)
    {
        Composite samplingRateComposite = RBRComposite.getColumnedWithoutMargins(parent, 2);

        Composite speedRate = RBRComposite.getColumnedWithoutMargins(samplingRateComposite, 2);

        RBRLabel.getTitle(speedRate, Messages.MEASUREMENT_PERIOD);

        Button fastSampling = RBRButton.getCheck(speedRate, false, Messages.ContinuousSamplingComposite_RATE_RADIO_LABEL, "", instrument.supportsFastSampling(), new EventListener[0]);
        fastSampling.addSelectionListener(new SamplingRateToggleListener(RBRComposite.getWithoutMargins(samplingRateComposite), instrument, scheduleLabel));

        // Periods of 1000 ms or less start in rate mode. This means exactly 1 s is shown as a
        // rate, not as a period.
        fastSampling.setSelection(getSchedule().getMeasurementPeriod() <= 1000);

        // A synthetic selection event runs the toggle listener so that the initial rate or period
        // control is built. This also fires a ConfigurationModifiedEvent.
        fastSampling.notifyListeners(SWT.Selection, new Event());
    }

    @Override
    protected WaveSamplingSchedule getSchedule()
    {
        return (WaveSamplingSchedule) super.getSchedule();
    }

    private Waves.WaveBandwidth getWaveBandwidth()
    {
        return getSchedule().getBandwidth(instrument.getBurstMeanDepth(), instrument.getInstrumentAltitude());
    }

    /**
     * Has a valid bandwidth when:<br>
     * <pre>
     * mean water depth >= instrument altitude
     * </pre>
     *
     * @return whether the wave bandwidth is valid with the set sampling schedule parameters
     */
    private boolean hasValidBandwidth()
    {
        // Depth equal to altitude counts as valid.
        if (instrument.getBurstMeanDepth() >= instrument.getInstrumentAltitude())
        {
            return true;
        }

        return false;
    }

    /**
     * Recreates the wave bandwidth controls.
     */
    private void updateBandwidthGroup()
    {
        // Events arrive asynchronously and may come after this composite has been disposed.
        if (!WidgetUtilities.isAccessible(bandwidthComposite))
        {
            return;
        }

        WidgetUtilities.disposeChildren(bandwidthComposite);

        createBandwidthControls(bandwidthComposite);

        bandwidthComposite.requestLayout();
    }
}
