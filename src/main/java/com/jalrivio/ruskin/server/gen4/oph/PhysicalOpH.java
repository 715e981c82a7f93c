/*
 * Represents a connected OpH instrument and turns each calibration action into a one-shot
 * passthrough task. Each public calibration method builds a task, calls execute, and checks the
 * task's own output. Any failure becomes an exception carrying the cause the task recorded. The
 * class also sets storage permissions before description writes and supplies the module layout for
 * a simulated instrument.
 */
package com.jalrivio.ruskin.server.gen4.oph;

import com.jalrivio.calibration.pyroscience.CalibrationRegisters;
import com.jalrivio.calibration.pyroscience.Foil;
import com.jalrivio.calibration.pyroscience.FoilConfiguration;
import com.jalrivio.calibration.pyroscience.StabilityCriteria;
import com.jalrivio.calibration.pyroscience.StabilityListener;
import com.jalrivio.calibration.pyroscience.StabilityResult;
import com.jalrivio.ruskin.calibration.oph.FoilWriteException;
import com.jalrivio.ruskin.calibration.oph.FoilWriteFailureReason;
import com.jalrivio.ruskin.calibration.oph.OpHCalibrationException;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.gen4.PhysicalSL4;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PhysicalOpH extends PhysicalSL4 {

    public PhysicalOpH(ITransport transport, Map<String, String> id) {
        super(transport, id);
    }

    /**
     * Returns the library's stability result for the high point. The criteria and listener reach
     * the library unchanged.
     */
    public StabilityResult calibrateHighWithStability(int temperatureMilliC,
                                                      int salinityMilligramsPerLitre,
                                                      StabilityCriteria criteria,
                                                      StabilityListener listener) throws OpHCalibrationException {
        OpHCalibrateHighTask task = new OpHCalibrateHighTask(
            this, temperatureMilliC, salinityMilligramsPerLitre, criteria, listener);
        // A task can report success yet leave its result null, so both conditions are checked.
        // When no exception was recorded, the message says passthrough mode was not entered.
        if (!task.execute() || task.getResult() == null) {
            throw asCalibrationException("High-point calibration", task.getFailure());
        }
        return task.getResult();
    }

    public StabilityResult calibrateLowWithStability(int temperatureMilliC,
                                                     int salinityMilligramsPerLitre,
                                                     StabilityCriteria criteria,
                                                     StabilityListener listener) throws OpHCalibrationException {
        OpHCalibrateLowTask task = new OpHCalibrateLowTask(
            this, temperatureMilliC, salinityMilligramsPerLitre, criteria, listener);
        // Same checks as the high point, and only the step name differs, e.g. Low-point
        // calibration failed: followed by the cause's message.
        if (!task.execute() || task.getResult() == null) {
            throw asCalibrationException("Low-point calibration", task.getFailure());
        }
        return task.getResult();
    }

    public StabilityResult calibrateOffsetWithStability(int referenceMilliPH,
                                                        int temperatureMilliC,
                                                        int salinityMilligramsPerLitre,
                                                        StabilityCriteria criteria,
                                                        StabilityListener listener) throws OpHCalibrationException {
        OpHCalibrateOffsetTask task = new OpHCalibrateOffsetTask(
            this, referenceMilliPH, temperatureMilliC, salinityMilligramsPerLitre, criteria, listener);
        // Also fails when execute succeeded but the offset call threw before result was assigned.
        if (!task.execute() || task.getResult() == null) {
            throw asCalibrationException("Offset calibration", task.getFailure());
        }
        return task.getResult();
    }

    public void writeCalibration(int lowR, int lowTemperatureMilliC,
                                 int lowSalinityMilligramsPerLitre, int highR,
                                 int highTemperatureMilliC, int highSalinityMilligramsPerLitre,
                                 Integer offsetMilliPh) throws OpHCalibrationException {
        OpHWriteCalibrationTask task = new OpHWriteCalibrationTask(
            this, lowR, lowTemperatureMilliC, lowSalinityMilligramsPerLitre,
            highR, highTemperatureMilliC, highSalinityMilligramsPerLitre, offsetMilliPh);
        // Fails when execute is false or a write threw before successful was set. A null offset
        // writes only the low and high points.
        if (!task.execute() || !task.isSuccessful()) {
            throw asCalibrationException("OpH sensor calibration write", task.getFailure());
        }
    }

    @Override
    public boolean isVirgin() {
        // True only when the description has exactly the default channel count of one, e.g. one
        // channel returns true and two return false.
        if (this.getDescription().getChannels().length == getNumberOfDefaultChannels()) {
            return true;
        }
        return false;
    }

    public CalibrationRegisters verifyCalibration() throws OpHCalibrationException {
        OpHVerifyTask task = new OpHVerifyTask(this);
        // Null registers mean the read never completed, and that also counts as failure.
        if (!task.execute() || task.getRegisters() == null) {
            throw asCalibrationException("Calibration verification", task.getFailure());
        }
        return task.getRegisters();
    }

    @Override
    public boolean writeDescriptionToLogger(L2Description newDescription)
        throws InstrCommException, RBRIllegalArgumentException {
        // If setPermissions reports false, nothing is written and false goes back to the caller.
        if (!setPermissions((Gen4Description) newDescription)) {
            return false;
        }
        return super.writeDescriptionToLogger(newDescription);
    }

    /**
     * Turns on storage permission in the factory description before the base write. The argument
     * must be a Gen4Description, or the cast throws ClassCastException.
     */
    @Override
    public boolean writeFactoryDescriptionToLogger(L2Description newDescription)
        throws InstrCommException, RBRIllegalArgumentException {
        ((Gen4Description) newDescription).getPermissions().allowStorage(true);
        return super.writeFactoryDescriptionToLogger(newDescription);
    }

    public FoilConfiguration writeFoilConfiguration(Foil foil, int temperatureMilliC,
                                                    int pressureMicrobar,
                                                    int salinityMilligramsPerLitre) throws FoilWriteException {
        OpHFoilWriteTask task = new OpHFoilWriteTask(
            this, foil, temperatureMilliC, pressureMicrobar, salinityMilligramsPerLitre);
        // Foil writes use their own exception type. No recorded failure maps to CONNECTION_LOST,
        // and any recorded failure maps to UNKNOWN with its message and cause.
        if (!task.execute() || task.getWrittenConfiguration() == null) {
            Throwable cause = task.getFailure();
            if (cause == null) {
                throw new FoilWriteException(
                    FoilWriteFailureReason.CONNECTION_LOST,
                    "Failed to enter OpH passthrough mode",
                    null);
            }
            throw new FoilWriteException(
                FoilWriteFailureReason.UNKNOWN,
                String.format("Foil write failed: %s", cause.getMessage()),
                cause);
        }
        return task.getWrittenConfiguration();
    }

    @Override
    protected void generateFakeModules() {

        // Module list for a simulated OpH instrument: four OpH modules (pH, corrected pH,
        // thermistor, optical) followed by two SL4 modules.
        List<AbstractFEModule> modules = new ArrayList<>();

        modules.add(generateModule(38, ModuleType.OPH_PH, L2ChannelKeyEnum.PH_CODA_OPH));
        modules.add(generateModule(39, ModuleType.OPH_CORR_PH,
            L2ChannelKeyEnum.PH_CORRECTED_CODA_OPH));
        modules.add(generateModule(1, ModuleType.OPH_THERMISTOR,
            L2ChannelKeyEnum.TEMPERATURE_CODA_OPH));
        modules.add(generateModule(37, ModuleType.OPH_OPTICAL,
            L2ChannelKeyEnum.OPTICAL_CODA_OPH));
        modules.add(generateModule(1, ModuleType.SL4_T,
            L2ChannelKeyEnum.TEMPERATURE_MARINE_RAW_GEN4));
        modules.add(generateModule(5, ModuleType.SL4_VCODA,
            L2ChannelKeyEnum.VOLTAGE_MONITOR_GEN4));

        // Replaces the description's configured modules with these six, in this order.
        this.description.setConfiguredModules(modules.toArray(new AbstractFEModule[0]));
    }

    @Override
    protected int getNumberOfDefaultChannels() {
        // isVirgin compares the description's channel count against this value.
        return 1;
    }

    @Override
    protected boolean supportsFactoryClearConfig() {
        // Reports to the base class that factory clear config is supported for this instrument.
        return true;
    }

    private static OpHCalibrationException asCalibrationException(String step, Throwable failure) {
        // With a null failure, the message names the step and passthrough mode, and there is no
        // cause. Otherwise, e.g. step Offset calibration with cause message timeout gives Offset
        // calibration failed: timeout, keeping the cause.
        if (failure == null) {
            return new OpHCalibrationException(
                step + ": failed to enter OpH passthrough mode", null);
        }
        return new OpHCalibrationException(
            String.format("%s failed: %s", step, failure.getMessage()), failure);
    }
}
