package com.jalrivio.ruskin.data.schedule;

/**
 * This interface can be implemented to get notified when someone modifies a
 * SamplingSchedule. Listeners are sent the instance that sent them an update,
 * along with the name of the field which has been changed.
 * <p>
 * To add and remove listeners use:
 * <ul>
 * <li>{@link SamplingSchedule#addListener(SamplingScheduleListener listener)}</li>
 * <li>{@link SamplingSchedule#removeListener(SamplingScheduleListener listener)}
 * </ul>
 *
 * @see SamplingSchedule
 */
@FunctionalInterface
public interface SamplingScheduleListener {

    /**
     * Returns the label of the SamplingSchedule this listener targets.
     * Defaults to null.
     *
     * @return      the target SamplingSchedule label.
     */
    default String getScheduleLabel() {
        // Null means this listener targets no particular schedule label.
        return null;
    }

    /**
     * Called when a schedule is modified.
     *
     * @param schedule  the SamplingSchedule that was modified.
     * @param propertyName  the field that was updated.
     *
     */
    void onChange(SamplingSchedule schedule, String propertyName);
}
