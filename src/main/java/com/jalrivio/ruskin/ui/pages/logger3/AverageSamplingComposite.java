/*
 * Builds an SWT panel that edits an instrument model's averaged sampling settings: measurement
 * speed, averaging duration and averaging interval. A preference picks one of two layouts when the
 * panel is built or reverted: an advanced one with date-time fields and an optional rate
 * drop-down, or a simple one with drop-downs fed by fixed option maps. Building the panel also
 * coerces the model's period, burst count and interval to values the chosen controls can show, and
 * writes them back. User edits reach the model through the inner selection listeners, and most of
 * these end in updateDuration, which turns the duration and sampling period into a burst count.
 * Model property changes only re-run updateState, which enables or disables the controls.
 */
package com.jalrivio.ruskin.ui.pages.logger3;

import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.logger2.SamplingOptions;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.instrument.interfaces.ISamplingControl;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.widgets.builders.CheckButtonBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.ComboBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Registers itself as a listener on the model in the constructor; dispose must be called to
 * unregister it.
 */
public class AverageSamplingComposite implements ISamplingControl, IPropertyChangeListener {
  /** Class Logger. */
  private static final Logger LOG = Logger.getLogger(AverageSamplingComposite.class);
  private static final String RATE_RADIO_LABEL = Messages.TideSamplingComposite_RATE_RADIO_LABEL;
  private static final String SPEED_LABEL = Messages.ContinuousSamplingComposite_SPEED_LABEL;
  private static final String DURATION_LABEL = Messages.BurstSamplingComposite_DURATION_LABEL;
  private static final String INTERVAL_LABEL = Messages.BurstSamplingComposite_INTERVAL_LABEL;

  /** The Instrument model. **/
  protected final ClientL2Model instrument;
  /**
   * SWT style bits, applied to each composite this class creates.
   */
  private final int style;
  /** True if this composite has been disposed, false otherwise. */
  protected boolean isDisposed;

  private final Composite parent;

  private Composite mainComposite;
  /**
   * Inner composite holding every averaging control; revert disposes only this, keeping
   * mainComposite and its layout.
   */
  private Control averagingControlContainer;
  private Control averagingDurationControl;
  /**
   * Holds whichever control edits the averaging interval: a CDateTime in advanced mode and a Combo
   * in simple mode. IntervalListener reads it according to its runtime type.
   */
  private Control averagingMeasurementPeriodControl;

  private CDateTime tidalAveragingDuration;
  private Composite samplingPeriodComposite;

  /**
   * Either a CDateTime period field or a Combo of rates. The listeners and
   * SamplingRateSelectionListener test its type to decide how to read or replace it.
   */
  private Control measurementSpeedControl;
  private Button samplingRateSelectionButton;
  private Composite typeSelectionComposite;

  private final PeriodChangeListener periodChangeListener = new PeriodChangeListener();
  private final IntervalListener intervalListener = new IntervalListener();
  private final DurationListener durationListener = new DurationListener();

  private final SamplingRateSelectionListener samplingRateSelectionListener =
      new SamplingRateSelectionListener();
  private final SubSecondComboListener subSecondComboListener = new SubSecondComboListener();

  /**
   * Maps display labels to sampling periods in milliseconds. Insertion order is the drop-down
   * order, and the first entry is the fallback selection.
   */
  private final Map<String, Integer> samplingSpeedMap = new LinkedHashMap<>();
  private Map<String, Integer> durationMap = new LinkedHashMap<>();
  private Map<String, Integer> intervalMap = new LinkedHashMap<>();

  public AverageSamplingComposite(final Composite pParent, final int pStyle,
      final ClientL2Model pInstrument) {
    parent = pParent;
    style = pStyle;
    instrument = pInstrument;
    isDisposed = false;
    buildControls();
    // Registered only after the controls exist, because propertyChange leads to updateState, which
    // touches them.
    pInstrument.addPropertyChangeListener(this);
  }

  private void buildControls() {
    mainComposite =
        CompositeBuilder.getBuilder(parent).withStyle(style).withGL(new GridLayout(2, false))
            .withMarginHeight(0).withMarginWidth(0).withGD(new GridData(SWT.FILL, SWT.TOP,
                false, false)).build();

    populate();
  }

  /**
   * Creates the advanced averaging controls.
   */
  private void createAdvancedAveragingControls() {
    final Composite averagingComposite =
        CompositeBuilder.getBuilder(mainComposite).withStyle(style).withGL(new GridLayout(2, false))
            .withMarginHeight(0).withMarginWidth(0).withGD(new GridData(SWT.FILL, SWT.TOP,
                false, false)).build();
    averagingControlContainer = averagingComposite;

    LabelBuilder.getBuilder(averagingComposite).withText(String.format("%s:", SPEED_LABEL)).build();
    typeSelectionComposite = CompositeBuilder.getBuilder(averagingComposite).withStyle(style)
        .withGL(new GridLayout(2, false)).withMarginHeight(0).withMarginWidth(0)
        .withGD(new GridData(SWT.FILL, SWT.CENTER, false, false)).build();
    samplingRateSelectionButton = CheckButtonBuilder.getBuilder(typeSelectionComposite)
        .withText(RATE_RADIO_LABEL).withSelectionListener(samplingRateSelectionListener).build();
    samplingPeriodComposite =
        CompositeBuilder.getBuilder(typeSelectionComposite).withStyle(style).withGL(
            new GridLayout(1, false)).withGD(new GridData(SWT.LEFT, SWT.CENTER, false,
                false)).withHorizontalSpacing(1).withMarginWidth(0)
                    .withMarginHeight(0).build();

    // && binds tighter than ||, so the rate drop-down is used either when the period is under one
    // second and the model has fast averaging, or when the period is at most one second and rate
    // selection is turned on. Example: a period of 1000 with rate selection on picks the rate
    // drop-down, and createRateControl then replaces the 1000 with the first supported rate.
    if (instrument.getLoggingSamplingPeriod() < 1000 && isFast()
        || instrument.getLoggingSamplingPeriod() <= 1000 && instrument.isUseRateSelection()) {
      createRateControl();
      samplingRateSelectionButton.setSelection(true);
    } else {
      createPeriodControl();
      samplingRateSelectionButton.setSelection(false);
    }
    LabelBuilder.getBuilder(averagingComposite).withText(String.format("%s:", DURATION_LABEL))
        .build();
    tidalAveragingDuration = new CDateTime(averagingComposite, 67108865);
    tidalAveragingDuration.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    tidalAveragingDuration.setSelection(1000L);
    tidalAveragingDuration.addSelectionListener(durationListener);
    // Without a sub-second rate, the duration is simply burst count times period, e.g. 30 samples
    // at 2000 ms gives 60000 ms.
    long samplingPeriod = instrument.getLoggingSamplingPeriod();
    long duration = instrument.getBurstingCount() * samplingPeriod;
    if (samplingPeriod < 1000) {
      SubSecondPeriod period = SubSecondPeriod.getRate(samplingPeriod);
      // With sub-second rates the duration must be whole seconds. Example: at 8 samples per second
      // a count of 18 is raised to 24, giving 24 * 1000 / 8 = 3000 ms. A count below one second's
      // worth is set to exactly one second.
      if (instrument.getBurstingCount() >= period.getSamplesPerSecond()) {
        // Round the burst count up to whole seconds, e.g. 2.2 seconds becomes 3 seconds
        while (instrument.getBurstingCount() % period.getSamplesPerSecond() != 0) {
          instrument.setBurstingCount(instrument.getBurstingCount() + 1);
        }
        duration = instrument.getBurstingCount() * 1000 / period.getSamplesPerSecond();
        instrument.setBurstingCount(duration / 1000 * period.getSamplesPerSecond());
      } else {
        instrument.setBurstingCount(period.getSamplesPerSecond());
        duration = 1000;
      }
    }
    tidalAveragingDuration.setSelection(duration);
    // Writes the derived duration back so that the model matches the field.
    instrument.setAveragingDuration(duration);
    averagingDurationControl = tidalAveragingDuration;

    LabelBuilder.getBuilder(averagingComposite).withText(String.format("%s:", INTERVAL_LABEL))
        .build();
    createAveragingMeasurementPeriodControl(averagingComposite);
  }

  /**
   * An interval under one second is raised to 1000 ms in both the field and the model, so the
   * field never shows a value the model does not hold.
   */
  private void createAveragingMeasurementPeriodControl(final Composite parent) {
    CDateTime averagingMeasurementPeriod = new CDateTime(parent, 67108865);
    averagingMeasurementPeriod.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

    long tidalMeasurementPeriod = instrument.getBurstingInterval();
    if (tidalMeasurementPeriod < 1000) {
      averagingMeasurementPeriod.setSelection(1000L);
      instrument.setBurstingInterval(1000L);
    } else {
      averagingMeasurementPeriod.setSelection(tidalMeasurementPeriod);
    }
    averagingMeasurementPeriod.addSelectionListener(intervalListener);
    averagingMeasurementPeriodControl = averagingMeasurementPeriod;
  }

  /**
   * Update the burst count and averaging duration from the selected duration.
   */
  private void updateDuration() {
    long duration = 0;
    if (averagingDurationControl instanceof CDateTime) {
      duration = ((CDateTime) averagingDurationControl).getSelection();
    } else {
      String selection =
          ((Combo) averagingDurationControl).getItem(
              ((Combo) averagingDurationControl).getSelectionIndex());
      duration = durationMap.get(selection);
    }
    // Sub-second rates count whole seconds only: a duration of 2500 ms at 4 samples per second
    // gives (2500 / 1000) * 4 = 8 samples, and the extra half second is dropped.
    if (instrument.getLoggingSamplingPeriod() < 1000) {
      SubSecondPeriod period = SubSecondPeriod.getRate(instrument.getLoggingSamplingPeriod());
      instrument.setBurstingCount((duration / 1000) * period.getSamplesPerSecond());
    } else {
      // A non-zero duration shorter than one period still records one sample: 500 ms at a 1000 ms
      // period gives 1. Otherwise integer division applies, so 5000 ms at 2000 ms gives 2, and a
      // zero duration gives 0.
      if (duration != 0 && duration < instrument.getLoggingSamplingPeriod()) {
        instrument.setBurstingCount(1);
      } else {
        instrument.setBurstingCount(duration / instrument.getLoggingSamplingPeriod());
      }
    }
    instrument.setAveragingDuration(duration);
  }

  /**
   * A period under one second left over from rate mode becomes 1000 ms in both the field and the
   * model, because this field handles whole seconds.
   */
  private void createPeriodControl() {
    CDateTime samplingPeriodControl = new CDateTime(samplingPeriodComposite, 67108865);

    GridData periodCompGD =
        new GridData(SWT.LEFT, SWT.CENTER, false, true);
    periodCompGD.minimumHeight = 22;
    periodCompGD.heightHint = 22;

    samplingPeriodControl.setLayoutData(periodCompGD);
    measurementSpeedControl = samplingPeriodControl;

    long measurementPeriod = instrument.getLoggingSamplingPeriod();
    if (measurementPeriod < 1000) {
      samplingPeriodControl.setSelection(1000L);
      instrument.setLoggingSamplingPeriod(1000L);
    } else {
      samplingPeriodControl.setSelection(measurementPeriod);
    }
    samplingPeriodControl.addSelectionListener(periodChangeListener);
  }

  private void createRateControl() {
    // The labels keep the order of getSupportedRates(), so a combo index maps straight back to an
    // array index; SubSecondComboListener and the else branch below both rely on this.
    final String[] supportedPeriodsStrings =
        Arrays.stream(instrument.getSupportedRates()).map(SubSecondPeriod::getName).collect(
            Collectors.toList()).toArray(String[]::new);

    Combo subSecondSamplingCombo =
        ComboBuilder
            .getBuilder(samplingPeriodComposite).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY).withGD(
                new GridData(SWT.LEFT, SWT.CENTER, false, true)).withMinimumHeight(22)
            .withMinimumWidth(22).withItems(
                        supportedPeriodsStrings).withSelectionListener(subSecondComboListener)
            .build();

    measurementSpeedControl = subSecondSamplingCombo;
    long measurementPeriod = instrument.getLoggingSamplingPeriod();
    if (measurementPeriod < 1000) {
      SubSecondPeriod period = SubSecondPeriod.getRate(measurementPeriod);
      // Selects the entry whose label matches the model's current sub-second rate.
      subSecondSamplingCombo.select(subSecondSamplingCombo.indexOf(period.getName()));
    } else {
      // A period of one second or more has no entry here, so the fastest-listed rate is selected
      // and written to the model.
      subSecondSamplingCombo.select(0);
      instrument.setLoggingSamplingPeriod(instrument.getSupportedRates()[subSecondSamplingCombo
          .getSelectionIndex()].getPeriod());
    }
  }

  private void createSimpleAveragingControls() {
    final Composite averagingComposite =
        CompositeBuilder.getBuilder(mainComposite).withStyle(style).withGL(new GridLayout(2, false))
            .withMarginHeight(0).withMarginWidth(0).withGD(new GridData(SWT.FILL, SWT.TOP,
                false, false)).build();
    averagingControlContainer = averagingComposite;
    long samplingPeriod = instrument.getLoggingSamplingPeriod();
    long duration = instrument.getBurstingCount() * samplingPeriod;
    long interval = instrument.getBurstingInterval();
    // Same whole-second rounding of the burst count as in the advanced layout, so the derived
    // duration can match an entry in durationMap.
    if (samplingPeriod < 1000) {
      SubSecondPeriod period = SubSecondPeriod.getRate(samplingPeriod);
      if (instrument.getBurstingCount() >= period.getSamplesPerSecond()) {
        // Round the burst count up to whole seconds, e.g. 2.2 seconds becomes 3 seconds
        while (instrument.getBurstingCount() % period.getSamplesPerSecond() != 0) {
          instrument.setBurstingCount(instrument.getBurstingCount() + 1);
        }
        duration = instrument.getBurstingCount() * 1000 / period.getSamplesPerSecond();
        instrument.setBurstingCount(duration / 1000 * period.getSamplesPerSecond());
      } else {
        instrument.setBurstingCount(period.getSamplesPerSecond());
        duration = 1000;
      }
    }

    populateSamplingSpeedMap();

    LabelBuilder.getBuilder(averagingComposite).withText(String.format("%s:", SPEED_LABEL)).build();
    Combo measurementPeriodCombo =
        ComboBuilder
            .getBuilder(averagingComposite)
            .withStyle(SWT.DROP_DOWN | SWT.READ_ONLY)
            .withGD(new GridData(SWT.LEFT, SWT.CENTER, false, false))
            .withItems(
                samplingSpeedMap.keySet().toArray(new String[samplingSpeedMap.keySet().size()]))
            .withSelectionListener(periodChangeListener).build();

    for (Map.Entry<String, Integer> entry : samplingSpeedMap.entrySet()) {
      // Compares the Integer from the map with the long period by unboxing and widening. The loop
      // has no break, so the last matching label wins.
      if (entry.getValue() == samplingPeriod) {
        measurementPeriodCombo.setText(entry.getKey());
      }
    }
    // If the period matches no option, nothing is selected, so the first entry is shown and its
    // period is written to the model.
    if (measurementPeriodCombo.getSelectionIndex() == -1) {
      Map.Entry<String, Integer> entry = samplingSpeedMap.entrySet().iterator().next();
      measurementPeriodCombo.setText(entry.getKey());
      instrument.setLoggingSamplingPeriod(entry.getValue());
    }

    LabelBuilder.getBuilder(averagingComposite).withText(String.format("%s:", DURATION_LABEL))
        .build();
    durationMap = SamplingOptions.getDurationOptions();
    Combo averagingDurationCombo =
        ComboBuilder.getBuilder(averagingComposite).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY)
            .withItems(durationMap.keySet().toArray(new String[durationMap.keySet().size()]))
            .withSelectionListener(durationListener).build();
    for (Map.Entry<String, Integer> entry : durationMap.entrySet()) {
      if (entry.getValue() == duration) {
        averagingDurationCombo.setText(entry.getKey());
        break;
      }
    }
    if (averagingDurationCombo.getSelectionIndex() == -1) {
      averagingDurationCombo.select(0);
    }

    String averageDurationComboSelection =
        averagingDurationCombo.getItem(averagingDurationCombo.getSelectionIndex());
    long samplingRate = instrument.getLoggingSamplingPeriod();
    if (samplingRate < 1000) {
      SubSecondPeriod period = SubSecondPeriod.getRate(samplingRate);
      instrument.setBurstingCount((durationMap.get(averageDurationComboSelection) / 1000L)
          * period.getSamplesPerSecond());
      instrument.setAveragingDuration(durationMap.get(averageDurationComboSelection));
    }
    // The burst count stored here is the selected duration divided by the logging period, and the
    // duration itself is stored as the averaging duration.
    instrument.setBurstingCount(durationMap.get(averageDurationComboSelection)
        / instrument.getLoggingSamplingPeriod());
    instrument.setAveragingDuration(durationMap.get(averageDurationComboSelection));

    intervalMap = SamplingOptions.getIntervalOptions();
    LabelBuilder.getBuilder(averagingComposite).withText(String.format("%s:", INTERVAL_LABEL))
        .build();
    Combo averagingIntervalCombo =
        ComboBuilder.getBuilder(averagingComposite).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY)
            .withGD(new GridData(SWT.LEFT, SWT.CENTER, false, false))
            .withItems(intervalMap.keySet().toArray(new String[intervalMap.keySet().size()]))
            .withSelectionListener(intervalListener).build();

    // Shows the model's interval when it is one of the options; otherwise the first option is
    // selected and the model's interval is replaced by that option's value.
    for (Map.Entry<String, Integer> entry : intervalMap.entrySet()) {
      if (entry.getValue() == interval) {
        averagingIntervalCombo.setText(entry.getKey());
      }
    }
    if (averagingIntervalCombo.getSelectionIndex() == -1) {
      averagingIntervalCombo.select(0);
    }
    String selection =
        averagingIntervalCombo.getItem(averagingIntervalCombo.getSelectionIndex());
    instrument.setBurstingInterval(intervalMap.get(selection));

    // Kept so the listeners and updateDuration can read the simple controls later, through the
    // same fields the advanced layout uses.
    measurementSpeedControl = measurementPeriodCombo;
    averagingDurationControl = averagingDurationCombo;
    averagingMeasurementPeriodControl = averagingIntervalCombo;
  }

  @Override
  public void dispose() {
    // Set before anything else, so that updateState calls already queued on the display become
    // no-ops.
    isDisposed = true;
    instrument.removePropertyChangeListener(this);
    disposeControls(mainComposite);
  }

  /**
   * Disposes depth-first, children before their parent. Null or already disposed controls are
   * skipped, so a second call is harmless.
   */
  private void disposeControls(final Control pControl) {
    if (pControl != null && !pControl.isDisposed()) {
      if (pControl instanceof Composite) {
        for (final Control child : ((Composite) pControl).getChildren()) {
          disposeControls(child);
        }
      }
      pControl.dispose();
    }
  }

  protected boolean isFast() {
    return instrument.hasFastAveraging();
  }

  /**
   * Chooses the layout from the preference each time it runs, so revert picks up a preference
   * change. updateDuration then aligns the burst count with whatever the controls now show.
   */
  private void populate() {
    if (RBRPreferences.isAdvancedSamplingControlsEnabled()) {
      createAdvancedAveragingControls();
    } else {
      createSimpleAveragingControls();
    }
    updateState();
    updateDuration();
  }

  /**
   * Sub-one-Hz rates go first, in supported-rate order, then the fixed options follow. putAll
   * overwrites the value of a label already present but keeps its original position.
   */
  private void populateSamplingSpeedMap() {
    samplingSpeedMap.clear();
    for (SubSecondPeriod rate : instrument.getSupportedRates(true)) {
      if (rate.getPeriod() < SubSecondPeriod.ONE_HZ.getPeriod()) {
        samplingSpeedMap.put(rate.getName(), rate.getPeriod());
      }
    }
    samplingSpeedMap.putAll(SamplingOptions.getSamplingSpeedOptions());
  }

  @Override
  public void propertyChange(final PropertyChangeEvent pEvent) {
    // Defers updateState to the display thread so that it can touch widgets whatever thread fired
    // the event.
    Display.getDefault().asyncExec(() -> updateState());
  }

  /**
   * Rebuilds the averaging controls from the model's current values, discarding unsaved control
   * state, and then relayouts the parent chain.
   */
  @Override
  public void revert() {
    disposeControls(averagingControlContainer);
    populate();
    updateLayouts();
  }

  /**
   * Only valid after the advanced layout is built; samplingPeriodComposite is null in simple mode,
   * so updateLayouts calls this only under the same preference.
   */
  private void updateAdvancedLayouts() {
    samplingPeriodComposite.update();
    samplingPeriodComposite.layout();

    averagingControlContainer.update();
    ((Composite) averagingControlContainer).layout();
  }

  private void updateLayouts() {
    if (RBRPreferences.isAdvancedSamplingControlsEnabled()) {
      updateAdvancedLayouts();
    }
    mainComposite.update();
    mainComposite.layout();
    parent.update();
    parent.layout();
    parent.requestLayout();
  }

  @Override
  public void updateState() {
    if (isDisposed) {
      return;
    }
    try {
      // Every control is locked while the instrument is logging, writing parameters, erasing or
      // downloading.
      final boolean disable =
          instrument.isLoggingEnabled() || instrument.isWritingParameters()
              || instrument.getInstrumentState().isErasing() || instrument.isDownloading();
      enableControls(mainComposite, !disable);
      // When the panel is otherwise enabled, the rate check button is enabled only if the model
      // reports fast averaging. In simple mode the button was never created and is skipped.
      if (!disable && samplingRateSelectionButton != null && !samplingRateSelectionButton.isDisposed()) {
        samplingRateSelectionButton.setEnabled(isFast());
      }
    } catch (final RBRInstrumentException ex) {
      // A failed state query is only logged; the controls keep their previous enabled state and
      // the relayout still runs.
      LOG.error(ex.getMessage());
    }
    parent.layout();
    parent.getParent().layout();
  }

  /**
   * Recurses through children before setting the parent, so a whole subtree shares one enabled
   * state.
   */
  private void enableControls(final Control pControl, final boolean pEnabled) {
    if (pControl != null && !pControl.isDisposed()) {
      if (pControl instanceof Composite) {
        for (final Control child : ((Composite) pControl).getChildren()) {
          enableControls(child, pEnabled);
        }
      }
      pControl.setEnabled(pEnabled);
    }
  }

  /**
   * Shared by the advanced period field and the simple speed drop-down; it reads according to the
   * type of measurementSpeedControl.
   */
  private class PeriodChangeListener extends SelectionAdapter {
    @Override
    public void widgetSelected(final SelectionEvent pEvent) {
      // The period update is bracketed by suppressNotifications(true) and (false); updateDuration
      // runs after notifications are turned back on.
      instrument.suppressNotifications(true);
      if (measurementSpeedControl instanceof CDateTime) {
        // Truncates to whole seconds, e.g. 2750 ms becomes 2000 ms.
        instrument.setLoggingSamplingPeriod(((CDateTime) measurementSpeedControl).getSelection()
            / 1000 * 1000);
      } else {
        String selection = ((Combo) pEvent.widget).getText();
        // Looks up by the combo's shown text; the entries were filled from samplingSpeedMap's
        // keys, so each label is present in the map.
        instrument.setLoggingSamplingPeriod(samplingSpeedMap.get(selection).longValue());
      }
      instrument.suppressNotifications(false);
      updateDuration();
    }

  }

  private class IntervalListener extends SelectionAdapter {

    @Override
    public void widgetSelected(SelectionEvent pEvent) {
      if (averagingMeasurementPeriodControl instanceof CDateTime) {
        // Truncated to whole seconds in the same way as the sampling period.
        instrument.setBurstingInterval(((CDateTime) averagingMeasurementPeriodControl)
            .getSelection() / 1000 * 1000);
      } else {
        String selection =
            ((Combo) averagingMeasurementPeriodControl)
                .getItem(((Combo) averagingMeasurementPeriodControl).getSelectionIndex());
        // Changing the interval leaves the burst count untouched, so updateDuration is not called
        // here.
        instrument.setBurstingInterval(intervalMap.get(selection));
      }
    }
  }

  private class DurationListener extends SelectionAdapter {
    @Override
    public void widgetSelected(SelectionEvent pEvent) {
      updateDuration();
    }
  }

  private class SubSecondComboListener extends SelectionAdapter {
    @Override
    public void widgetSelected(SelectionEvent pEvent) {
      // The combo index doubles as the index into getSupportedRates(), in line with how
      // createRateControl built the items.
      instrument.setLoggingSamplingPeriod(instrument.getSupportedRates()[((Combo) measurementSpeedControl)
          .getSelectionIndex()].getPeriod());
      updateDuration();
    }
  }

  private class SamplingRateSelectionListener extends SelectionAdapter {
    @Override
    public void widgetSelected(SelectionEvent pEvent) {
      // Switching mode swaps the current and previous periods, so toggling back restores each
      // mode's last value. Example: current 2000 and previous 250; checking the button makes 250
      // the period and stores 2000 as previous. The new control may still coerce the value
      // further.
      if (samplingRateSelectionButton.getSelection()) {
        // The type checks make a repeated event in the same mode do nothing except recompute the
        // duration.
        if (measurementSpeedControl instanceof CDateTime) {
          long currentPeriod = instrument.getLoggingSamplingPeriod();
          long previousPeriod = instrument.getPreviousSamplingPeriod();
          instrument.setLoggingSamplingPeriod(previousPeriod);
          instrument.setPreviousSamplingPeriod(currentPeriod);
          disposeControls(measurementSpeedControl);
          createRateControl();
          updateLayouts();
        }
      } else {
        if (measurementSpeedControl instanceof Combo) {
          long currentPeriod = instrument.getLoggingSamplingPeriod();
          long previousPeriod = instrument.getPreviousSamplingPeriod();
          instrument.setLoggingSamplingPeriod(previousPeriod);
          instrument.setPreviousSamplingPeriod(currentPeriod);
          disposeControls(measurementSpeedControl);
          createPeriodControl();
          updateLayouts();
        }
      }
      updateDuration();
    }

  }

  /**
   * Asks the model for the interval it computes for battery usage and clamps it to at least 1000
   * ms. The cast assumes the advanced CDateTime interval field is showing.
   */
  protected class BatterySamplingButtonListener extends SelectionAdapter {

    @Override
    public void widgetSelected(SelectionEvent ev) {
      long samplingPeriodMS = instrument.minimizeBurstIntervalForBatteryUsage();
      long duration = samplingPeriodMS;
      if (duration < 1000) {
        duration = 1000;
      }
      instrument.setBurstingInterval(duration);
      ((CDateTime) averagingMeasurementPeriodControl).setSelection(duration);
    }
  }

  /**
   * Applies the model's memory-based interval as it is, without the one-second floor, to both the
   * model and the advanced interval field.
   */
  protected class MinimiseSamplingPeriodListener extends SelectionAdapter {

    @Override
    public void widgetSelected(final SelectionEvent ev) {
      long samplingPeriodMS = instrument.minimizeBurstIntervalForMemoryUsage();
      instrument.setBurstingInterval(samplingPeriodMS);
      ((CDateTime) averagingMeasurementPeriodControl).setSelection(samplingPeriodMS);
    }
  }
}
