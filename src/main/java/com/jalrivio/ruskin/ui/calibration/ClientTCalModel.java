package com.jalrivio.ruskin.ui.calibration;

import com.jalrivio.ruskin.server.rbrinstrument.tcal.ReferenceSample;
import com.jalrivio.ruskin.server.rbrinstrument.tcal.Schedule;
import com.jalrivio.ruskin.server.rbrinstrument.tcal.TCalModel;

/**
 * The Class ClientTCalModel.
 *
 * Used with the UI
 *
 */
public class ClientTCalModel implements ITCalInstrument {
    /**
     * Every call except the setpoint limits is passed straight to this server model; the limits
     * are held here in the UI.
     */
    private final TCalModel model;

    /**
     * Fixed limits of 110.0 and -45.0; setSetPoint does not check against them, so callers must.
     */
    protected double maxSetpoint = 110.0;
    protected double minSetpoint = -45.0;

    /**
     * Instantiates a new ClientTCalModel.
     *
     * @param model the server model
     */
    public ClientTCalModel(TCalModel model) {
        this.model = model;
    }

    /**
     * Start schedule.
     */
    public void startSchedule() {
        model.startSchedule();
    }

    /**
     * Stop schedule.
     */
    public void stopSchedule() {
        model.stopSchedule();
    }

    public Schedule getSchedule() {
        return model.getSchedule();
    }

    public TCalModel.HoldStatus getHoldStatus() {
        return model.getHoldStatus();
    }

    public String getBathID() {
        return model.getBathName();
    }

    public double getMaxSetPoint() {
        return maxSetpoint;
    }

    public double getMinSetPoint() {
        return minSetpoint;
    }

    @Override
    public String getServiceName() {
        return model.getServiceName();
    }

    public void setSetPoint(double set) {
        model.setSetPoint(set);
    }

    public ReferenceSample getSample() {
        return model.getCurrentSample();
    }

    /**
     * Called after removal from the registry, so the server model's threads stop only once the UI
     * no longer lists it.
     */
    @Override
    public void instrumentLost() {
        model.killThreads();
    }
}
