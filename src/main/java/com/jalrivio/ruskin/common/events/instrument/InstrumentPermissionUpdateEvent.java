package com.jalrivio.ruskin.common.events.instrument;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.logger2.L2DKey;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.util.Objects;

/**
 * Reports a permission change for one command. The command must not be null.
 */
@Topic(topic = "com/jalrivio/ruskin/events/instrument/permission/UPDATED")
public class InstrumentPermissionUpdateEvent extends InstrumentEvent {

    private final L2DKey command;
    private final boolean permission;
    /**
     * Starts as false. This is the only mutable field, so subscribers can mark that the hardware
     * controls have been handled while the event is passed along.
     */
    private boolean hardwareUpdated = false;

    public InstrumentPermissionUpdateEvent(final ClientL2Model instrument,
            final L2DKey command, final boolean permission) {
        super(instrument);
        this.command = Objects.requireNonNull(
                command, 
                "InstrumentPermissionUpdateEvent.command must not be null"
        );
        this.permission = permission;
    }

    /**
     * Get the command whose permission was updated.
     * @return The command
     */
    public L2DKey getCommand() {
        return command;
    }

    /**
     * Test whether the hardware controls for this command have been updated.
     * 
     * @return TRUE if the hardware controls (e.g. button) have been updated, FALSE if not
     */
    public boolean isHardwareUpdated() {
        return hardwareUpdated;
    }

    public boolean getPermission() {
        return permission;
    }

    /**
     * Set the 'hardware updated' flag.
     * 
     * @param updated whether the hardware controls have been updated
     */
    public void setHardwareUpdated(boolean updated) {
        this.hardwareUpdated = updated;
    }
}
