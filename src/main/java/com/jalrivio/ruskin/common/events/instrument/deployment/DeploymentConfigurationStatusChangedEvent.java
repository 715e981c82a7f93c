/*
 * Event carrying an instrument serial identifier and its new deployment configuration Status, tied
 * by the Topic annotation to the configuration status CHANGED topic. Both values sit in final
 * fields and are read back through the getters.
 */
package com.jalrivio.ruskin.common.events.instrument.deployment;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.common.validation.Status;

import java.util.Objects;

@Topic(topic = "com/jalrivio/ruskin/events/instrument/deployment/configuration/status/CHANGED")
public class DeploymentConfigurationStatusChangedEvent extends EventObject {
	private final String serialId;
	private final Status status;

	public DeploymentConfigurationStatusChangedEvent(Object source, String serialId, Status status) {
		super(source);
		// Both checks run before either field is set, so a null identifier or a null status throws
		// NullPointerException and no event is built.
		Objects.requireNonNull(serialId);
		Objects.requireNonNull(status);
		this.serialId = serialId;
		this.status = status;
	}

	public String getSerialId() {
		return serialId;
	}

	public Status getStatus() {
		return status;
	}
}
