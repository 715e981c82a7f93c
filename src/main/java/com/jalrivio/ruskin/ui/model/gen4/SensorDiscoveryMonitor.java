/*
 * Tracks whether a sensor discovery is running and the status shown for it. start sets both at
 * once, and stop clears them five seconds later on a single background scheduler thread. Both
 * fields are volatile so readers on other threads see the scheduler's writes.
 */
package com.jalrivio.ruskin.ui.model.gen4;

import com.jalrivio.ruskin.common.Severity;
import com.jalrivio.ruskin.common.validation.Status;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SensorDiscoveryMonitor {

    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private volatile boolean isDiscovering = false;
    private volatile Status status;

    public Status getStatus() {
        return status;
    }

    public boolean isDiscovering() {
        return isDiscovering;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void start() {
        isDiscovering = true;
        status = new Status(Messages.DiscoverSensorsListener_DISCOVERING, Severity.NONE);
    }

    public void stop() {
        // The reset is queued and not cancelled by a later start, so when it fires it clears
        // whatever state exists then.
        scheduler.schedule(
                () -> {
                    isDiscovering = false;
                    status = null;
                }, 5,
                TimeUnit.SECONDS);
    }
}
