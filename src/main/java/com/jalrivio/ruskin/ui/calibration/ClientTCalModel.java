package com.jalrivio.ruskin.ui.calibration;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.server.rbrinstrument.tcal.ReferenceSample;
import com.jalrivio.ruskin.server.rbrinstrument.tcal.Schedule;
import com.jalrivio.ruskin.server.rbrinstrument.tcal.SchedulePlateau;
import com.jalrivio.ruskin.server.rbrinstrument.tcal.TCalModel;

import java.util.List;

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
     * Offset between the bath and the SPRT readings, held here in the UI like the setpoint limits;
     * 0.0 while no offset is used.
     */
    private boolean usingOffset = false;
    private Double offset = 0.0;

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
     * @return true while the schedule is running
     */
    public boolean getStarted() {
        return model.getStarted();
    }

    /**
     * @return the loop of the schedule being run, starting at 1
     */
    public Integer getIteration() {
        return model.getSchedule().getIteration();
    }

    /**
     * @return the dwell time remaining on the current plateau as hh:mm:ss, or "--" when the
     *         plateau is not dwelling
     */
    public String getFormattedTimeRemainingString() {
        final long remaining = model.getSchedule().getPlateauTimeRemaing();
        return remaining <= 0 ? "--" : TimeUtils.formatDuration(remaining);
    }

    /**
     * @return the number of enabled set points of the schedule
     */
    public Integer getNumberOfSetPoints() {
        return model.getSchedule().getNumberOfEnabledPlateaus();
    }

    /**
     * @return the set point of every plateau of the schedule, in schedule order
     */
    public double[] getCachedSetPoints() {
        final List<SchedulePlateau> plateaus = model.getSchedule().getAllPlateaus();
        final double[] setPoints = new double[plateaus.size()];
        for (int i = 0; i < setPoints.length; i++) {
            setPoints[i] = plateaus.get(i).getSetPoint();
        }
        return setPoints;
    }

    /**
     * @return the dwell time of every plateau of the schedule in seconds, in schedule order
     */
    public Long[] getTimeOuts() {
        final List<SchedulePlateau> plateaus = model.getSchedule().getAllPlateaus();
        final Long[] timeOuts = new Long[plateaus.size()];
        for (int i = 0; i < timeOuts.length; i++) {
            timeOuts[i] = plateaus.get(i).getDwellTime() / 1000L;
        }
        return timeOuts;
    }

    /**
     * @return true when the schedule starts again after its last set point
     */
    public boolean getLoopEnabled() {
        return model.getSchedule().isLoopEnabled();
    }

    /**
     * @return the bath state of the current sample: heater on high, cooler on, expansion valve
     *         open and back pressure on, in that order
     */
    public boolean[] getBathParameters() {
        final ReferenceSample sample = model.getCurrentSample();
        return new boolean[] { sample.isHeaterOnHigh(), sample.isCoolerEnabled(), sample.isExpansionValveOpen(),
                sample.isBackPressureEnabled() };
    }

    /**
     * @return the heater duty cycle of the bath in percent
     */
    public Integer getCurrentDutyCycle() {
        return model.getCurrentSample().getDutyCycle();
    }

    /**
     * @return the set point the bath reports; NaN when it has none
     * @throws RBRInstrumentException
     *             when no sample has been read from the bath
     */
    public Double getCurrentSetPoint() throws RBRInstrumentException {
        return getReadSample().getBathSetpoint();
    }

    /**
     * @return the bath and SPRT temperatures of the current sample, in that order; NaN where a
     *         reading failed
     * @throws RBRInstrumentException
     *             when no sample has been read from the bath
     */
    public Double[] getCurrentTemperatures() throws RBRInstrumentException {
        final ReferenceSample sample = getReadSample();
        return new Double[] { sample.getBathTemperature(), sample.getThermometerTemperature() };
    }

    private ReferenceSample getReadSample() throws RBRInstrumentException {
        final ReferenceSample sample = model.getCurrentSample();
        if (sample == null) {
            throw new RBRErrorException("No sample has been read from bath " + model.getBathName());
        }
        return sample;
    }

    public boolean isUsingOffset() {
        return usingOffset;
    }

    public void setisUsingOffset(boolean usingOffset) {
        this.usingOffset = usingOffset;
    }

    public Double getOffset() {
        return offset;
    }

    public void setOffset(Double offset) {
        this.offset = offset;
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
