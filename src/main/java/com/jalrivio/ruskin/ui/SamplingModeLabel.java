package com.jalrivio.ruskin.ui;

import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.rcp.l10n.Messages;

/**
 * <p>
 * <b>Description:</b><br>
 * Convenience class for getting sampling mode labels in an acceptable format for display in the UI.
 * </p>
 */
public class SamplingModeLabel {

    /**
     * Returns a string representation of the given sampling mode.
     *
     * @param mode the sampling mode
     * @return the display label, or an empty string if the mode has none
     */
    public static String get(SamplingMode mode) {
        String value = ""; //$NON-NLS-1$
        // A mode with no case here gets the empty string, so a new SamplingMode value shows a
        // blank label until a case is added. A null mode throws NullPointerException at the
        // switch.
        switch (mode) {
        case AGGREGATE:
            value = Messages.AGGREGATE;
            break;

        case AVERAGE:
            value = Messages.L2ScheduleTab_AVERAGE_SAMPLING_RADIO_LABEL;
            break;

        case BURST:
            value = Messages.L2ScheduleTab_BURST_SAMPLING_RADIO_LABEL;
            break;

        case CONTINUOUS:
            value = Messages.L2ScheduleTab_CONTINUOUS_SAMPLING_RADIO_LABEL;
            break;

        case DDSAMPLING:
            value = Messages.ConfigurationPage_DIRECTIONAL_SAMPLING_RADIO_LABEL;
            break;

        case REGIMES:
            value = Messages.L2ScheduleTab_REGIME_SAMPLING_RADIO_LABEL;
            break;

        case TIDE:
            value = Messages.L2ScheduleTab_TIDE_SAMPLING_RADIO_LABEL;
            break;

        case WAVE:
            value = Messages.L2ScheduleTab_WAVE_SAMPLING_RADIO_LABEL;
            break;

        default:
            break;
        }

        return value;
    }

}
