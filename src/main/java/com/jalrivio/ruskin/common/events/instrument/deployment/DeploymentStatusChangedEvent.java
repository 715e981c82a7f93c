/*
 * Event carrying an instrument serial identifier and its new deployment Status, tied by the Topic
 * annotation to the deployment status CHANGED topic. It has the same shape as the configuration
 * event, whose topic string adds a configuration segment.
 */
package com.jalrivio.ruskin.common.events.instrument.deployment;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.common.validation.Status;

import java.util.Objects;

@Topic(topic = "com/jalrivio/ruskin/events/instrument/deployment/status/CHANGED")
public class DeploymentStatusChangedEvent extends EventObject {
	private final String serialId;
	private final Status status;

	public DeploymentStatusChangedEvent(Object source, String serialId, Status status) {
		super(source);
		// A null serial identifier or a null status fails here with NullPointerException, so the
		// getters never return null.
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
