package com.jalrivio.ruskin.feature.wifi;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.InstrumentPermissionUpdateEvent;
import com.jalrivio.ruskin.data.logger2.L2DKey;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.util.Objects;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Base class used to share functionality between Wi-Fi job operations
 */
abstract class AbstractWifiJob extends Job {

    private final ClientL2Model instrument;

    protected AbstractWifiJob(String name, ClientL2Model instrument) {
        super(name);

        // The job cannot act without an instrument, so a null one fails at construction rather
        // than later inside run().
        this.instrument = Objects.requireNonNull(instrument, "Instrument must not be null to modify Wi-Fi feature");

        // Marked as a system job so the Eclipse job framework keeps it out of the user-visible
        // progress views.
        setSystem(true);
    }

    /**
     * Enables the Wi-Fi feature on the instrument, instrument must have already been initialized
     *
     * @param enable true to enable, false to disable
     * @return true if the operation was successful, false otherwise
     */
    protected boolean enableFeature(boolean enable) {
        InstrumentPermissionUpdateEvent event = new InstrumentPermissionUpdateEvent(instrument, L2DKey.WIFI, enable);
        // Listeners run synchronously, so the event's hardware-updated flag is final once this
        // returns.
        EventManager.sync(event);

        boolean hardwareUpdated = event.isHardwareUpdated();
        // The local model is changed only after the hardware confirms the change, so the model
        // never claims a Wi-Fi state the instrument lacks.
        if (hardwareUpdated) {
            instrument.setHasWifi(enable);
            instrument.allowWifi(enable);
        }
        return hardwareUpdated;
    }

    /**
     * Gets the part number of the instrument
     *
     * @return the instrument part number
     */
    protected String getPartNumber() {
        return instrument.getDescription().getPartNumber();
    }

    /**
     * Gets the serial ID of the instrument
     *
     * @return the instrument serial ID
     */
    protected String getSerialId() {
        return instrument.getSerialID();
    }

    /**
     * Gets whether the instrument that represents this VM is simulated
     *
     * @return returns true if the instrument associated to this VM simulated; false otherwise
     */
    protected boolean isSimulated() {
        return instrument.isSimulated();
    }

    /**
     * Determines if the instrument is titanium or custom based on the metadata from the instrument
     *
     * @return true if it is titanium or custom, false if neither
     */
    protected boolean showTitaniumMessage() {
        // Both custom and titanium products get the same dialog message.
        return instrument.isCustomProduct() || instrument.isTitanium();
    }

    /**
     * Gets whether the instrument has received firmware for the first time
     *
     * @return true if the instrument is virgin
     */
    protected boolean isVirgin() {
        return instrument.isVirgin();
    }

    /**
     * Gets if the instrument has Wi-Fi enabled
     *
     * @return true if the instrument has wifi advanced
     */
    protected boolean isWifiAllowed() {
        return instrument.isWifiAllowed();
    }

    /**
     * Gets if the instrument  can support Wi-Fi
     *
     * @return true if the instrument has the ability for wifi advanced
     */
    protected boolean isWifiPossible() {
        return instrument.isWifiPossible();
    }

    /**
     * Sets the part number of the instrument
     *
     * @param partNumber New part number
     * @return true if the operation succeeded
     */
    protected boolean setPartNumber(String partNumber) {
        return instrument.setPartNumber(partNumber);
    }

    /**
     * Blocks this thread until the represented instrument is no longer enabled
     */
    protected void waitForDisabledInstrument() {
        try {
            // Polls every 10 seconds and also stops on shutdown, so the job never waits forever on
            // an instrument that is going away.
            while (instrument.isEnabled() && !instrument.isShuttingDown()) {
                Thread.sleep(10L * 1000L);
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag and returns early, so callers continue without any
            // guarantee that the instrument is disabled.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Blocks this thread until the represented instrument has been initialized
     */
    protected void waitForInitializedInstrument() {
        try {
            // Polls once per second and also exits on shutdown; an interrupt ends the wait with
            // the instrument possibly still initialising.
            while (instrument.isInitialising() && !instrument.isShuttingDown()) {
                Thread.sleep(1000L);
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
