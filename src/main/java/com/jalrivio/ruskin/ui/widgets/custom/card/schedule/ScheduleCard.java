/*
 * Shows one sampling schedule of an instrument as a card. The title, serial-number subheader and
 * one-line summary are built when the card is constructed, and option groups for data collection
 * and sampling are added when the card is expanded. The card registers as a listener on its
 * schedule, so each change refreshes the summary on the UI thread and then runs an optional
 * content-change callback. A display-wide mouse-down filter selects the schedule when the card is
 * clicked, and dispose removes that filter. The card's selected state is kept in step with the
 * instrument's configuration: setSelected adds or removes the schedule, and update works the
 * selection out again from the configuration and composite schedules.
 */
package com.jalrivio.ruskin.ui.widgets.custom.card.schedule;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.schedule.BurstSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.ContinuousSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingScheduleListener;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.gen4.StoreInMemoryListener;
import com.jalrivio.ruskin.ui.gen4.StreamingGroup;
import com.jalrivio.ruskin.ui.gen4.sampling.SamplingGroup;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.swt.ImageUtils;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;
import com.jalrivio.ruskin.ui.widgets.custom.card.Card;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;

/**
 * Every lookup goes back to the instrument through scheduleLabel, so the card always reads the
 * schedule's current state rather than holding a reference to it.
 */
public class ScheduleCard extends Card implements SamplingScheduleListener {

  /**
   * Size passed to ImageUtils.resize for the four status icons, which are loaded once per class
   * and shared by all cards.
   */
  private static final int ICON_SIZE = 24;
  private static final Image STORAGE_OFF =
      ImageUtils.resize("icons/status/storage_off.png", ICON_SIZE);
  private static final Image STORAGE_ON =
      ImageUtils.resize("icons/status/storage_on.png", ICON_SIZE);
  private static final Image STREAM_OFF =
      ImageUtils.resize("icons/status/streaming_off.png", ICON_SIZE);
  private static final Image STREAM_ON =
      ImageUtils.resize("icons/status/streaming_on.png", ICON_SIZE);

  private final Gen4ClientModel instrument;
  private final String scheduleLabel;
  /**
   * The same instance must be passed to both addFilter in the constructor and removeFilter in
   * dispose, or the display keeps the filter after the card is gone.
   */
  private final ScheduleSelectionFilterListener selectionFilterListener =
      new ScheduleSelectionFilterListener(this);

  /**
   * Null until addExpandedBody builds the groups, which is why update wraps both groups in
   * Optional.
   */
  private SamplingGroup samplingGroup;
  private StreamingGroup streamingGroup;
  /**
   * Created only for instruments with streaming, so update checks it with isAccessible before
   * touching it.
   */
  private Button storeInMemoryButton;
  /**
   * Null means no callback; onChange runs it only after the new summary is set.
   */
  private Runnable onContentChange;

  public ScheduleCard(Composite parent, Gen4ClientModel instrument, String scheduleLabel) {
    // Convenience constructor for callers that have no style of their own to pass.
    this(parent, 11, instrument, scheduleLabel);
  }

  public ScheduleCard(
      Composite parent, int style, Gen4ClientModel instrument, String scheduleLabel) {
    // Title, subheader and summary come from static helpers because instance fields cannot be used
    // before super returns; a null schedule for the label would fail in createSummary at
    // getMode().
    super(
        parent,
        style,
        createTitle(instrument, scheduleLabel),
        createSubheader(instrument, scheduleLabel),
        createSummary(instrument.getSamplingSchedule(scheduleLabel)));
    this.instrument = instrument;
    this.scheduleLabel = scheduleLabel;
    // onChange still compares labels before acting, so events for other schedules are ignored.
    instrument.getSamplingSchedule(scheduleLabel).addListener(this);
    // Display.getCurrent() is non-null only on the UI thread, so the card must be built there; the
    // filter receives mouse-down events from every widget in the display.
    Display.getCurrent().addFilter(SWT.MouseDown, selectionFilterListener);
  }

  @Override
  public void addExpandedBody() {
    // The order of the calls sets the layout: separator, then data collection (streaming
    // instruments only), then sampling options, then the optional rate-limit warning last.
    addSeparator();
    if (instrument.hasStreaming()) {
      addDataCollectionOptions(this);
    }
    addSamplingOptions(this);
    addSamplingRateLimitingMessage(this);
  }

  private void addSamplingRateLimitingMessage(Composite parent) {
    if (instrument.isScheduleLimitedByFastestSamplingPeriod(scheduleLabel)) {
      RBRLabel.getWarning(parent, Messages.ScheduleCard_LIMITED_SAMPLING_RATE_WARNING);
    }
  }

  @Override
  public void dispose() {
    // Removing the filter first stops later clicks from reaching a disposed card.
    Display.getCurrent().removeFilter(SWT.MouseDown, selectionFilterListener);
    super.dispose();
  }

  @Override
  protected Image getIcon(int index) {
    SamplingSchedule schedule = instrument.getSamplingSchedule(scheduleLabel);
    // No icons are shown for instruments without streaming or for an unknown label; within the
    // switch, index 1 shows streaming status, index 2 shows memory storage, and any other index
    // gives null.
    if (instrument.hasStreaming() == false) {
      return null;
    }
    if (schedule == null) {
      return null;
    }
    Image image = null;
    switch (index) {
      case 1:
        image = schedule.getStream().isOff() ? STREAM_OFF : STREAM_ON;
        break;
      case 2:
        image = schedule.isStoredInMemory() ? STORAGE_ON : STORAGE_OFF;
        break;
      default:
        break;
    }
    return image;
  }

  @Override
  protected int getNumberOfIcons() {
    return 2;
  }

  @Override
  public String getScheduleLabel() {
    return this.scheduleLabel;
  }

  public boolean isScheduleSelected() {
    return instrument.isScheduleSelected(scheduleLabel);
  }

  @Override
  public void onChange(SamplingSchedule schedule, String fieldName) {
    if (schedule.getLabel().equals(scheduleLabel) == false) {
      return;
    }
    // The refresh is deferred to the UI thread; by the time it runs the card may be disposed,
    // hence the isAccessible check.
    Display.getDefault()
        .asyncExec(
            () -> {
              if (WidgetUtilities.isAccessible(this) == false) {
                return;
              }
              setSummary(createSummary(schedule));
              if (onContentChange != null) {
                onContentChange.run();
              }
            });
  }

  /**
   * Called from the mouse-down filter when a left click lands inside the card's painted bounds.
   */
  protected void selectSchedule() {
    instrument.selectSamplingSchedule(scheduleLabel);
  }

  public void setOnContentChange(Runnable callback) {
    this.onContentChange = callback;
  }

  @Override
  public void setSelected(boolean selected) {
    // Besides updating the visual state, the instrument's configuration is changed to match, so
    // selecting the card adds the schedule and deselecting removes it.
    super.setSelected(selected);
    if (selected) {
      instrument.addScheduleToConfiguration(scheduleLabel);
    } else {
      instrument.removeScheduleFromConfiguration(scheduleLabel);
    }
  }

  @Override
  public void update() {
    super.update();
    // A schedule counts as selected if its label is in the selected configuration or it belongs to
    // a composite schedule; setSelected runs only on a change, which avoids repeated add/remove
    // calls on the instrument.
    final boolean selected =
        instrument.getSelectedConfiguration().getScheduleLabels().contains(scheduleLabel)
            || instrument.isInCompositeSchedule(scheduleLabel);
    if (selected != this.isSelected()) {
      setSelected(selected);
    }
    updateSelectionButton(!instrument.isEnabled());
    Optional.ofNullable(samplingGroup).ifPresent(SamplingGroup::updateInstrumentEnabledState);
    Optional.ofNullable(streamingGroup).ifPresent(StreamingGroup::update);
    if (WidgetUtilities.isAccessible(storeInMemoryButton)) {
      // The checkbox is enabled only while the instrument is not enabled and storage is allowed,
      // the same rule applied when it is created.
      storeInMemoryButton.setEnabled(!instrument.isEnabled() && instrument.isStorageAllowed());
    }
  }

  private void addDataCollectionOptions(Composite parent) {
    Group dataCollectionGroup =
        RBRGroup.getFillingHorizontal(parent, "Data collection");
    streamingGroup = new StreamingGroup(dataCollectionGroup, instrument, scheduleLabel);
    streamingGroup.update();
    // The flag is forced off before the checkbox reads isStoredInMemory below, so the initial
    // check state matches the forced value.
    if (instrument.isStorageAllowed() == false) {
      instrument.getSamplingSchedule(scheduleLabel).setStoreInMemory(false);
    }
    storeInMemoryButton =
        RBRButton.getCheck(
            dataCollectionGroup,
            false,
            Messages.ScheduleComposite_STORE_IN_MEMORY,
            Messages.ScheduleComposite_STORE_IN_MEMORY_TOOLTIP,
            instrument.getSamplingSchedule(scheduleLabel).isStoredInMemory(),
            new StoreInMemoryListener(instrument, scheduleLabel));
    storeInMemoryButton.setEnabled(!instrument.isEnabled() && instrument.isStorageAllowed());
  }

  private void addSamplingOptions(Composite parent) {
    Group samplingComposite =
        RBRGroup.getFillingHorizontal(parent, Messages.ConfigurationPage_SAMPLING_GROUP_LABEL);
    samplingGroup = new SamplingGroup(samplingComposite, instrument, scheduleLabel);
    samplingGroup.update();
  }

  private static String createSubheader(Gen4ClientModel instrument, String scheduleLabel) {
    // Prefers a sensor whose serial number ends the label, else the instrument's sensor for this
    // schedule if it has a type; no sensor, or the serial number "na", gives an empty subheader.
    return sensorOf(instrument, scheduleLabel)
        .or(
            () ->
                instrument
                    .getSensorForSchedule(scheduleLabel)
                    .filter(sensor -> sensor.getType() != null))
        .map(Sensor::getSerialNumber)
        .filter(Predicate.not("na"::equals))
        .orElse("");
  }

  private static String createSummary(SamplingSchedule schedule) {
    String summary = "";
    // Each branch casts to the subclass its mode implies; a mode without a case leaves the summary
    // empty.
    switch (schedule.getMode()) {
      case AVERAGE:
        {
          BurstSamplingSchedule burstSamplingSchedule = (BurstSamplingSchedule) schedule;
          summary =
              averageOrTideSummary(burstSamplingSchedule, Messages.L2ScheduleTab_AVERAGE_SAMPLING_RADIO_LABEL);
          break;
        }
      case BURST:
        {
          BurstSamplingSchedule burstSamplingSchedule = (BurstSamplingSchedule) schedule;
          summary =
              burstOrWaveSummary(burstSamplingSchedule, Messages.L2ScheduleTab_BURST_SAMPLING_RADIO_LABEL);
          break;
        }
      case CONTINUOUS:
        {
          ContinuousSamplingSchedule continuousSamplingScheudle =
              (ContinuousSamplingSchedule) schedule;
          summary =
              String.format(
                  "%s • %s",
                  Messages.L2ScheduleTab_CONTINUOUS_SAMPLING_RADIO_LABEL,
                  formatPeriodToString(continuousSamplingScheudle.getSamplingPeriod()));
          break;
        }
      case REGIMES:
        {
          RegimesSamplingSchedule regimesSamplingSchedule = (RegimesSamplingSchedule) schedule;
          StringBuilder regimeSummaryBuilder = new StringBuilder("Regimes");
          // Indexes run forward when ascending, otherwise backwards: with count 3 and descending
          // order the regimes appear as 2, 1, 0, each as " • boundary dbar/period".
          for (int i = 0; i < regimesSamplingSchedule.getCount(); i++) {
            int index =
                regimesSamplingSchedule.isAscending()
                    ? i
                    : regimesSamplingSchedule.getCount() - i - 1;
            regimeSummaryBuilder.append(
                String.format(
                    " • %d dbar/%s",
                    regimesSamplingSchedule.getRegimeBoundary(index),
                    formatPeriodToString(regimesSamplingSchedule.getRegimeSamplingPeriod(index))));
          }
          summary = regimeSummaryBuilder.toString();
          break;
        }
      case TIDE:
        {
          BurstSamplingSchedule burstSamplingSchedule = (BurstSamplingSchedule) schedule;
          summary =
              averageOrTideSummary(burstSamplingSchedule, Messages.L2ScheduleTab_TIDE_SAMPLING_RADIO_LABEL);
          break;
        }
      case WAVE:
        {
          BurstSamplingSchedule burstSamplingSchedule = (BurstSamplingSchedule) schedule;
          summary =
              burstOrWaveSummary(burstSamplingSchedule, Messages.L2ScheduleTab_WAVE_SAMPLING_RADIO_LABEL);
          break;
        }
    }
    return summary;
  }

  private static String averageOrTideSummary(
      BurstSamplingSchedule burstSamplingSchedule, String label) {
    // Order is label, measurement period, measurement duration, then the repeat period.
    return String.format(
        "%s • %s • %s • %s",
        label,
        formatPeriodToString(burstSamplingSchedule.getMeasurementPeriod()),
        formatPeriodToString(burstSamplingSchedule.getMeasurementDuration()),
        formatPeriodToString(burstSamplingSchedule.getPeriod()));
  }

  private static String burstOrWaveSummary(
      BurstSamplingSchedule burstSamplingSchedule, String label) {
    // Same layout as averageOrTideSummary, except that the third field is the measurement count as
    // a plain integer instead of a duration.
    return String.format(
        "%s • %s • %d • %s",
        label,
        formatPeriodToString(burstSamplingSchedule.getMeasurementPeriod()),
        burstSamplingSchedule.getMeasurementCount(),
        formatPeriodToString(burstSamplingSchedule.getPeriod()));
  }

  private static String createTitle(Gen4ClientModel instrument, String scheduleLabel) {
    // The serial number of a matching sensor is stripped first, so it never appears in the title.
    String withoutSerialNumber =
        sensorOf(instrument, scheduleLabel)
            .map(sensor -> sensor.withoutSerialNumber(scheduleLabel))
            .orElse(scheduleLabel);
    String[] title = withoutSerialNumber.split("_");
    // One part is just capitalised; e.g. "temp" gives the capitalised "temp". For "a_default" the
    // first channel name is used ("Unknown" if there are no channels). For "a_b_c" the parts after
    // the first, minus any "default", are joined as "b c" and passed to getFormatted.
    switch (title.length) {
      case 1:
        return StringUtilities.capitalize(title[0]);
      default:
        if ("default".equals(title[1])) {
          return instrument.getSamplingSchedule(scheduleLabel).getChannels().stream()
              .map(L2RuskinChannel::getName)
              .findFirst()
              .orElse("Unknown");
        }
        String result =
            Arrays.stream(title)
                .skip(1)
                .filter(Predicate.not("default"::equals))
                .collect(Collectors.joining(" "));
        return getFormatted(result, scheduleLabel, instrument);
    }
  }

  private static Optional<Sensor> sensorOf(Gen4ClientModel instrument, String scheduleLabel) {
    // Takes the first sensor in description order whose serial number ends the label; an empty
    // Optional means none matched.
    return instrument.getDescription().getSensors().stream()
        .filter(sensor -> sensor.hasSerialNumberAtEndOf(scheduleLabel))
        .findFirst();
  }

  private static String formatPeriodToString(Long periodMillis) {
    // A null period is shown as the 1 Hz name; up to 1000 ms, SubSecondPeriod names the value, and
    // above that TimeUtils.formatDuration does. For example, 1000 takes the sub-second branch and
    // 1001 the duration branch.
    if (periodMillis == null) {
      return SubSecondPeriod.ONE_HZ.getName();
    }
    if (periodMillis <= 1000) {
      return SubSecondPeriod.getName(periodMillis);
    } else {
      return TimeUtils.formatDuration(periodMillis);
    }
  }

  private static String getFormatted(
      String string, String scheduleLabel, Gen4ClientModel instrument) {
    final boolean isXSeriesInstrument = instrument.isXseriesInstrument();
    // Applies the Gen4 command-form conversion before any replacement, so the replacements see the
    // converted text.
    final String updatedLabel =
        StringUtilities.fromGen4SafeCommand(string)
            .replace("TODO", "ODO");
    // X-series instruments fall back to updatedLabel when no sensor is found, use a sensor-derived
    // name when simulated, and otherwise apply the coda superscript rule; other instruments get
    // channel names expanded and then capitalised.
    if (isXSeriesInstrument) {
      Optional<Sensor> sensor = instrument.getSensorForSchedule(scheduleLabel);
      if (!sensor.isPresent()) {
        return updatedLabel;
      }

      if (instrument.isSimulated()) {
        return ScheduleCard.getSimulatedSensorScheduleName(sensor.get());
      }
      return ScheduleCard.getSensorScheduleName(updatedLabel);
    }
    return StringUtilities.capitalize(
        updatedLabel
            .replace("oxygenconcentration", "Oxygen, Temperature")
            .replace("chlorophyll", "Chlorophyll-a"));
  }

  /**
   * If the name contains "coda" and refers to a PAR or radiance channel, a superscripted 'three'
   * is inserted after the first "coda".
   *
   * @param scheduleLabel the schedule name to format
   * @return the formatted string, or the original if nothing has to be inserted.
   */
  private static String getSensorScheduleName(String scheduleLabel) {
    // The contains checks are case-sensitive but the replacement matches "coda" in any case and
    // changes only the first match, with $0 keeping the matched text; e.g. "coda PAR" becomes
    // "coda³ PAR".
    if (scheduleLabel.contains("coda") && (scheduleLabel.contains("PAR") || scheduleLabel.contains("rad"))) {
      return scheduleLabel.replaceFirst("(?i)coda", "$0\u00B3"); // 0xB3
    }
    return scheduleLabel;
  }

  /**
   * Builds the schedule name of a simulated sensor from its label and channel labels.
   *
   * @param sensor the sensor object of the schedule
   * @return the simulated schedule name
   */
  private static String getSimulatedSensorScheduleName(Sensor sensor) {
    // Begins with the label text before the first underscore. Suffixes are added only when the
    // label contains "coda", and the first matching channel in the listed order wins; e.g. label
    // "coda_x" with a "par" channel gives "coda³ PAR".
    StringBuilder scheduleName = new StringBuilder(sensor.getLabel().split("_")[0]);
    if (sensor.getLabel().contains("coda")) {
      if (sensor.getChannelLabels().contains("oxygenconcentration")) {
        scheduleName.append(" ODO");
      } else if (sensor.getChannelLabels().contains("par")) {
        scheduleName.append("\u00B3 PAR");
      } else if (sensor.getChannelLabels().contains("irradiance")) {
        scheduleName.append("\u00B3 rad");
      } else if (sensor.getChannelLabels().contains("chlorophyll")) {
        scheduleName.append(" chl-a");
      } else if (sensor.getChannelLabels().contains("turbidity")) {
        scheduleName.append(" Tu");
      }
    }
    return scheduleName.toString();
  }

}
