/*
 * Holds an instrument's lifecycle state, flags and error text as volatile fields, so a value
 * written through a setter on one thread is seen by other threads reading the getters. Every
 * setter just assigns its one field, with no checks and no coupling between flags, so keeping the
 * flags consistent is up to the callers.
 */
package com.jalrivio.ruskin.server.instrument.delegate;

import com.jalrivio.ruskin.common.InstrumentState;

/** Model for the lifecycle or state of the device. */
public class InstrumentLifecycle {
    /**
     * The constructor leaves this unset, so getState returns null until setState is first called.
     */
    private volatile InstrumentState state;
    private volatile boolean isErasingMemory;
    private volatile boolean isInitialising;
    private volatile boolean isShutdown;
    private volatile boolean failToInterrogate;
    private volatile String errorMessage;

    /**
     * A new instance reports initialising as true and every other flag as false, and its error
     * message starts empty rather than null.
     */
    public InstrumentLifecycle() {
        this.isErasingMemory = false;
        this.isInitialising = true;
        this.isShutdown = false;
        this.failToInterrogate = false;
        this.errorMessage = "";
    }

    public InstrumentState getState() {
        return state;
    }


    public void setState(InstrumentState state) {
        this.state = state;
    }

    public boolean isErasingMemory() {
        return isErasingMemory;
    }

    public void setErasingMemory(boolean erasingMemory) {
        isErasingMemory = erasingMemory;
    }

    public boolean isInitialising() {
        return isInitialising;
    }

    public void setInitialising(boolean initialising) {
        isInitialising = initialising;
    }

    public boolean isShutdown() {
        return isShutdown;
    }

    public void setShutdown(boolean shutdown) {
        isShutdown = shutdown;
    }

    public boolean isFailToInterrogate() {
        return failToInterrogate;
    }

    public void setFailToInterrogate(boolean failToInterrogate) {
        this.failToInterrogate = failToInterrogate;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
