package com.jalrivio.ruskin.common.events.ui.gen4;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;

import java.util.Objects;

/**
 * An event, fired when a configuration is modified in the configuration editor.
 */
@Topic(topic = "com/rbrglobal/ruskin/events/ui/gen4/configuration/UPDATED")
public class ConfigurationModifiedEvent extends EventObject {

	private final String serialId;

	public ConfigurationModifiedEvent(final Object source, final String serialId) {
		super(source);
		// A null serial id fails here at construction with a NullPointerException, so getSerialId
		// never returns null.
		this.serialId = Objects.requireNonNull(serialId);
	}

	public String getSerialId() {
		return serialId;
	}
}
