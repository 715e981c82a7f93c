package com.jalrivio.ruskin.ui.editors.gen4.schedule;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;

import java.util.Locale;
import java.util.Objects;

import org.eclipse.swt.widgets.Composite;

/**
 * Displays information about a sampling schedule
 */
abstract class ScheduleInformationComposite {

  /**
   * The parent Composite
   */
  protected final Composite parent;

  /**
   * The schedule model
   */
  private final Schedule schedule;

  /**
   * Constructs a new schedule information composite
   *
   * @param schedule
   *          the schedule
   * @param parent
   *          the parent Composite
   */
  protected ScheduleInformationComposite(
    final Composite parent,
    final Schedule schedule
  ) {
    // Both arguments are mandatory, so subclasses may use parent and schedule without null checks.
    this.parent = Objects.requireNonNull(
      parent,
      "ScheduleInformationComposite.parent cannot be null");

    this.schedule = Objects.requireNonNull(
      schedule,
      "ScheduleInformationComposite.schedule cannot be null");
  }

  /**
   * Create the UI content
   */
  protected abstract void create();

  /**
   * Disposes the parent Composite.
   */
  public void dispose() {
    // This disposes the parent composite passed in, not only widgets created here, and so also
    // removes anything else it holds.
    this.parent.dispose();
  }

  /**
   * Formats the schedule mode period in a human friendly format
   *
   * @param duration
   *          the period value in milliseconds
   *
   * @return a formatted period
   */
  protected String formatPeriod(final long duration) {
    // Durations are in milliseconds. Below one second the value is shown as a frequency rounded to
    // a whole number, padded to width 2; for example, 250 ms gives " 4 Hz" and 40 ms gives "25
    // Hz". Locale.ENGLISH keeps the number format fixed.
    return (duration < 1000)
      ? String.format(Locale.ENGLISH, "%2.0f Hz", 1000f / duration)
      : TimeUtils.formatDuration(duration);
  }

  /**
   * @return a formatted sampling period
   */
  protected String getSamplingPeriod() {
    return this.formatPeriod(this.getSchedule().getSamplingPeriod());
  }

  /**
   * Get the model
   *
   * @return the Schedule model
   */
  protected Schedule getSchedule() {
    // Subclasses override this with a narrowed return type.
    return this.schedule;
  }
}
