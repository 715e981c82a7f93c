/*
 * Adapts the shared L2 server model to generation-4 instruments. Most methods check the runtime
 * type of the wrapped instrument (PhysicalGen4, PhysicalOpH or SimulatedGen4Instrument) and
 * forward the call to it. When the type does not match, they fall back to a neutral result (false,
 * empty or ""), and the OpH and foil methods throw instead. State is shared through the inherited
 * fsm and description fields. instrumentFound creates and starts the state machine, and
 * setLoggingEnabled and deleteDatasets use fsm without a null check, so instrumentFound must run
 * before them.
 */
package com.jalrivio.ruskin.server.gen4;

import com.jalrivio.calibration.pyroscience.CalibrationRegisters;
import com.jalrivio.calibration.pyroscience.Foil;
import com.jalrivio.calibration.pyroscience.FoilConfiguration;
import com.jalrivio.calibration.pyroscience.StabilityCriteria;
import com.jalrivio.calibration.pyroscience.StabilityListener;
import com.jalrivio.calibration.pyroscience.StabilityResult;
import com.jalrivio.ruskin.calibration.oph.FoilWriteException;
import com.jalrivio.ruskin.calibration.oph.OpHCalibrationException;
import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.data.download.Gen4DownloadProperties;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.InstrumentOutputFormat;
import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.gen4.calibration.SensorCalibrationSession;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrMemoryEmptyException;
import com.jalrivio.ruskin.server.events.logger2.ServerEvent;
import com.jalrivio.ruskin.server.gen4.command.PollCommand;
import com.jalrivio.ruskin.server.gen4.oph.PhysicalOpH;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2FSMModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2ServerModel;
import com.jalrivio.ruskin.server.rbrinstrument.simulated.SimulatedGen4Instrument;

import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;

public class Gen4ServerModel extends L2ServerModel {
    public Gen4ServerModel(ICoreInstrument instrument) {
        super(instrument);
    }

    @Override
    public void instrumentFound() throws InstrCommException {
        // Each call builds a fresh L2FSMModel, replacing any previous one, and starts it before
        // listeners are told about the instrument.
        fsm = new L2FSMModel(this);
        ((L2FSMModel) fsm).start();
        // Only unsupported instruments have isInitialising cleared here; supported ones keep
        // whatever value the flag already had.
        if (!isSupported()) {
            this.isInitialising = false;
        }
        // Each registered listener gets this model and its own freshly built createInstrumentMap()
        // result.
        ServerEvent.getListenerManager().getListeners().forEach(listener -> listener.instrumentAdded(this, createInstrumentMap()));
    }

    /**
     * Update the external/internal battery readings on the description from the instrument.
     */
    public void updatePowerInformation() {
        // Only physical Gen4 instruments are refreshed; any other instrument type leaves the
        // readings unchanged.
        if (getInstrument() instanceof PhysicalGen4) {
            PhysicalGen4 instrument = (PhysicalGen4) getInstrument();
            // With no transport available it returns before sending anything, so earlier battery
            // readings stay in place.
            if (!instrument.isTransportAvailable()) {
                return;
            }

            // The external battery is queried only when the description reports external power,
            // but the internal battery is always queried.
            if (description.hasExternalPower()) {
                instrument.updateExternalBattery();
            }

            instrument.updateInternalBattery();
        }
    }

    @Override
    public InstrumentState getState() throws InstrCommException {
        if (getInstrument() instanceof PhysicalGen4) {
            PhysicalGen4 instrument = (PhysicalGen4) getInstrument();
            // With the transport down, the state machine's last known state is returned instead of
            // asking the instrument. If fsm is still null, the code falls through to the
            // superclass.
            if (fsm != null && !instrument.isTransportAvailable()) {
                return fsm.getInstrumentState();
            }
        }

        return super.getState();
    }

    @Override
    public Gen4Description getDescription() {
        // The cast requires the inherited description to be a Gen4Description; any other type
        // throws ClassCastException.
        return (Gen4Description) super.getDescription();
    }

    @Override
    public void setLoggingEnabled(boolean loggingEnabled) throws RBRErrorException, RBRFatalException {
        // Marks the instrument as woken up before any logging command is sent.
        instrumentWokenUp();
        try {
            // pause the state machine before stopping logging
            if (!loggingEnabled) {
                // Only stopping pauses the state machine first; starting logging leaves it
                // running.
                fsm.pause();
            }
            getInstrument().setLoggingEnabled(loggingEnabled, getDescription().getDeployment());
            // The state machine refreshes its own view, which is then overwritten with the state
            // the instrument itself reports.
            fsm.updateInstrumentState();
            fsm.setInstrumentState(getInstrument().getInstrumentState());
        } catch (InstrCommBusyException e) {
            // A busy instrument is reported without refreshing the state machine, unlike the other
            // communication failures handled below.
            throw new RBRErrorException(e.getMessage());
        } catch (InstrCommException e) {
            // For other communication failures, the state machine is refreshed before the error is
            // wrapped, so it reflects what happened to the instrument.
            fsm.updateInstrumentState();
            throw new RBRErrorException(e.getMessage());
        }

    }

    public Map<String, Object> getConfigurationStructure() {
        return ((Gen4Description) description).getConfigurationStructure();
    }

    public void deleteDatasets(List<String> datasetLabels) throws InstrCommException {
        getInstrument().deleteDatasets(datasetLabels);
        // The memory-used figure is reset only after the delete returns; if the delete throws, the
        // figure is not reset.
        fsm.resetMemoryUsed();
    }

    public void downloadDataset(final Gen4DownloadProperties downloadThreadProperties) throws InstrCommException, InstrMemoryEmptyException {
        // No type check is made, so any instrument's own startDownload handles the properties.
        getInstrument().startDownload(downloadThreadProperties);
    }

    public Dataset readDataset(String label) throws InstrCommException {
        // The cast is unconditional, so the instrument must be a PhysicalGen4 or this throws
        // ClassCastException.
        return ((PhysicalGen4) getInstrument()).readDataset(label);
    }

    public boolean storePa10Registers(){
        if(getInstrument() instanceof PhysicalGen4){      //Non-Gen4 instruments: nothing to store, treated as success
            PhysicalGen4 instrument = (PhysicalGen4) getInstrument();
            return instrument.storePa10Registers();
        }
        return true;
    }

    /**
     * Refresh a dataset's sample count from the instrument.
     *
     * @param dataset The dataset whose count to refresh.
     */
    public void updateDatasetSampleCount(Dataset dataset) {
        // This cast is also unconditional, so it has the same PhysicalGen4 precondition as
        // readDataset.
        PhysicalGen4 instrument = (PhysicalGen4) getInstrument();
        instrument.updateDatasetSampleCount(dataset);
    }

    public boolean writeChannelSensorCode(String channelLabel, String code) throws InstrCommException {
        if (getInstrument() instanceof PhysicalGen4) {
            PhysicalGen4 instrument = (PhysicalGen4) getInstrument();
            return instrument.setChannelSensorCode(channelLabel, code);
        }

        // Non-Gen4 instruments return false, the same value as a write the instrument refused.
        return false;
    }

    public OptionalDouble pollChannelReading(String channelLabel) throws InstrCommException {
        if (getInstrument() instanceof PhysicalGen4) {
            PhysicalGen4 instrument = (PhysicalGen4) getInstrument();
            // Polls just the one requested channel and keeps only the last token of the response
            // as the reading.
            String response = PollCommand.pollChannels(instrument, List.of(channelLabel));
            return parseTrailingReading(response);
        }
        return OptionalDouble.empty();
    }

    private static OptionalDouble parseTrailingReading(String reading) {   //Returns the trailing numeric reading from a poll, or empty if none
        // A null or whitespace-only response yields empty without trying to parse it.
        if(reading == null || reading.isBlank()) return OptionalDouble.empty();
        // Splits on runs of whitespace, so "ch1   12.5 7.25" gives the tokens
        // ["ch1","12.5","7.25"] and a reading of 7.25.
        String[] tokens = reading.trim().split("\\s+");
        try {
            double value = Double.parseDouble(tokens[tokens.length - 1]);
            // Double.parseDouble accepts "NaN" and "Infinity", so those reach this line and are
            // turned into empty by the isFinite check.
            return !Double.isFinite(value) ? OptionalDouble.empty() : OptionalDouble.of(value);
        } catch(NumberFormatException e) {
            // A last token such as "ok" fails to parse and gives empty rather than an exception.
            return OptionalDouble.empty();
        }
    }

    public void readSensorCalibrations(Sensor sensor) {
        // For any other instrument type, nothing is read and nothing is reported.
        if (getInstrument() instanceof PhysicalGen4) {
            PhysicalGen4 instrument = (PhysicalGen4) getInstrument();
            instrument.readSensorCalibrations(sensor);
        }
    }

    public void syncTimeToNow() throws InstrCommException {
        if (getInstrument() instanceof PhysicalGen4) {
            PhysicalGen4 instrument = (PhysicalGen4) getInstrument();
            instrument.syncTimeToNow();
        }
    }

    public boolean writeSensorCalibrations(SensorCalibrationSession newSession) {
        if (getInstrument() instanceof PhysicalGen4) {
            PhysicalGen4 instrument = (PhysicalGen4) getInstrument();
            return instrument.writeSensorCalibrations(newSession);
        }

        return false;
    }

    public String discoverSensors() throws InstrCommException {
        // Physical and simulated Gen4 instruments both update their sensor list; any other type
        // returns "".
        if (getInstrument() instanceof PhysicalGen4) {
            PhysicalGen4 instrument = (PhysicalGen4) getInstrument();
            return instrument.updateSensors();
        }

        if (getInstrument() instanceof SimulatedGen4Instrument) {
            SimulatedGen4Instrument instrument = (SimulatedGen4Instrument) getInstrument();
            return instrument.updateSensors();
        }

        return "";
    }

    public void writeOutputFormatToLogger(InstrumentOutputFormat gen4OutputFormat) throws InstrCommException {
        if (getInstrument() instanceof PhysicalGen4) {
            // Only physical Gen4 instruments receive the format; for any other type the call does
            // nothing.
            getInstrument().setOutputFormat(gen4OutputFormat);
        }
    }

    public boolean writeCalibrationCoefficients(IL2Calibration calibration) throws InstrCommException {
        if (getInstrument() instanceof PhysicalGen4) {
            PhysicalGen4 instrument = (PhysicalGen4) getInstrument();
            return instrument.setCalibrationCoefficients(calibration);
        }

        return false;
    }

    public CalibrationRegisters verifyCalibration() throws OpHCalibrationException {
        // Unlike the Gen4 methods, the OpH methods throw for a non-OpH instrument instead of
        // returning a neutral value.
        if (getInstrument() instanceof PhysicalOpH) {
            PhysicalOpH instrument = (PhysicalOpH) getInstrument();
            return instrument.verifyCalibration();
        }
        // The exception is created with a null cause because no underlying error exists.
        throw new OpHCalibrationException("OpH calibration verification is only supported on OpH instruments", null);
    }

    public StabilityResult calibrateLowWithStability(int temperatureMilliC, int salinityMilligramsPerLitre,
                                                     StabilityCriteria criteria, StabilityListener listener) throws OpHCalibrationException {
        if (getInstrument() instanceof PhysicalOpH) {
            PhysicalOpH instrument = (PhysicalOpH) getInstrument();
            // Stability criteria and the listener are passed straight through, so progress
            // callbacks come from the instrument.
            return instrument.calibrateLowWithStability(temperatureMilliC, salinityMilligramsPerLitre,
                    criteria, listener);
        }
        throw new OpHCalibrationException("OpH calibration is only supported on OpH instruments", null);
    }

    public StabilityResult calibrateHighWithStability(int temperatureMilliC, int salinityMilligramsPerLitre,
                                                      StabilityCriteria criteria, StabilityListener listener) throws OpHCalibrationException {
        if (getInstrument() instanceof PhysicalOpH) {
            PhysicalOpH instrument = (PhysicalOpH) getInstrument();
            // Same forwarding as the low point, but for the high calibration point.
            return instrument.calibrateHighWithStability(temperatureMilliC, salinityMilligramsPerLitre,
                    criteria, listener);
        }
        throw new OpHCalibrationException("OpH calibration is only supported on OpH instruments", null);
    }

    public StabilityResult calibrateOffsetWithStability(int referenceMilliPH, int temperatureMilliC,
                                                        int salinityMilligramsPerLitre,
                                                        StabilityCriteria criteria, StabilityListener listener)
            throws OpHCalibrationException {
        if (getInstrument() instanceof PhysicalOpH) {
            PhysicalOpH instrument = (PhysicalOpH) getInstrument();
            // The reference pH is given in milli-pH units, so a reference of 7.000 pH is passed as
            // 7000.
            return instrument.calibrateOffsetWithStability(referenceMilliPH, temperatureMilliC,
                    salinityMilligramsPerLitre, criteria, listener);
        }
        throw new OpHCalibrationException("OpH calibration is only supported on OpH instruments", null);
    }

    // Writes the low, high and optional offset points in one call.
    public void writeOpHCalibration(int lowR, int lowTemperatureMilliC, int lowSalinityMilligramsPerLitre,
                                    int highR, int highTemperatureMilliC, int highSalinityMilligramsPerLitre, Integer offsetMilliPh)
            throws OpHCalibrationException {
        // offsetMilliPh is a nullable Integer and is passed on unchanged; the return after the
        // write means only non-OpH instruments reach the throw.
        if (getInstrument() instanceof PhysicalOpH) {
            PhysicalOpH instrument = (PhysicalOpH) getInstrument();
            instrument.writeCalibration(lowR, lowTemperatureMilliC, lowSalinityMilligramsPerLitre,
                    highR, highTemperatureMilliC, highSalinityMilligramsPerLitre, offsetMilliPh);
            return;
        }
        throw new OpHCalibrationException("OpH calibration is only supported on OpH instruments", null);
    }

    public FoilConfiguration writeFoilConfiguration(Foil foil, int temperatureMilliC, int pressureMicrobar, int salinityMilligramsPerLitre)
            throws FoilWriteException {
        if (getInstrument() instanceof PhysicalOpH) {
            PhysicalOpH instrument = (PhysicalOpH) getInstrument();
            // Returns the configuration the OpH instrument reports after writing the foil with the
            // given temperature, pressure and salinity.
            return instrument.writeFoilConfiguration(foil, temperatureMilliC, pressureMicrobar, salinityMilligramsPerLitre);
        }
        // Foil failures use FoilWriteException rather than OpHCalibrationException.
        throw new FoilWriteException("Foil configuration is only supported on OpH instruments", null);
    }

    public String readInstrumentDump() throws InstrCommException {
        // No type check is made here; the dump comes from whatever instrument is wrapped.
        return getInstrument().readInstrumentDump();
    }
}
