package com.jalrivio.ruskin.common.events.instrument;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.logger2.parameters.Setting;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;

/**
 * Reports a change to a single setting, with its new value as a String. The instrument is used as
 * the event source.
 */
@Topic(topic = "com/jalrivio/ruskin/events/instrument/parameter/CHANGED")
public class InstrumentParameterChangedEvent extends InstrumentEvent {

    private final String value;
    private final Setting setting;

    public InstrumentParameterChangedEvent(final IInstrument instrument,
            final Setting setting, final String value) {
        super(instrument);
        this.setting = setting;
        this.value = value;
    }

    /**
     * @return The logger key String of the setting that was changed.
     */
    public String getSettingKey() {
        // Throws if the setting passed to the constructor was null.
        return setting.getLoggerKey();
    }

    /**
     * @return The new value (in String format) of the setting that was changed.
     */
    public String getValue() {
        return value;
    }
}
