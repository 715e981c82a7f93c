/*
 * Simulates a Solo 2 logger. The constructor fixes the model, firmware, battery, memory and 2 Hz
 * continuous defaults. Callers can then apply one of three public setups, fast, tide or wave, and
 * each of them rewrites the period, rate list and mode flags. Fast clears the tide and wave flags,
 * tide clears only the wave flags, and wave sets both, so applying one setup after another leaves
 * the flags of the last one.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.L2MemorySizeOptions;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.List;

public class Solo2Description extends GenericL2Description {

    public Solo2Description(final List<List<L2ChannelKeyEnum>> modules) {
        super(modules);
        // Runs after the parent constructor, so subclasses that set their own model or power in
        // their constructors overwrite these defaults.
        initialize();
    }

    @Override
    protected void generateDerivedChannels() {}

    private void initialize() {
        //These values are configured to represent a Solo 2 Logger.
        setModel(Model.RBRSOLO);
        setFirmwareType(FirmwareType.SOLO_2);
        // Depends on the firmware type set on the line above.
        setFirmwareString(getFirmwareType().getMaximumSupportedVersion().toString());
        setPowerCapacity(L2Power.Capacity.capSolo);
        setPowerSupply("none");
        setInternalPower(3.6);
        setRemainingBatteryCapacity(33696000);
        setInternalBatteryCarriage(Carriage.SL2);
        setSupportedSamplingRates(SubSecondPeriod.getSoloRates());
        setMemoryCapacity(L2MemorySizeOptions.option_4Gb.getSizeInBytes());
        setHasFastContinuous(true);
        setUserPeriodLimit(SubSecondPeriod.TWO_HZ.getPeriod());
        setLoggingSamplingPeriod(getUserPeriodLimit());
        // Replaces the Solo rate list set earlier with the user rates derived from the 2 Hz limit.
        setSupportedSamplingRates(SubSecondPeriod.getUserRates(getUserPeriodLimit()));
        setHasAveraging(false);
        setHasSerial(false);
        setHasExternalPower(false);
        setThresholdingInformation(new L2ThresholdingInformation(false));
        setTwistActivationInformation(new L2TwistActivationInformation(false));
    }

    public void setupFastOption() {
        // Sets 16 Hz continuous sampling and clears every tide and wave flag, so no earlier tide
        // or wave setup survives.
        setSamplingMode(SamplingMode.CONTINUOUS);
        setUserPeriodLimit(SubSecondPeriod.SIXTEEN_HZ.getPeriod());
        setSupportedSamplingRates(SubSecondPeriod.getFast16Rates());
        setLoggingSamplingPeriod(SubSecondPeriod.SIXTEEN_HZ.getPeriod());
        setHasFastContinuous(true);

        setHasTides(false);
        setHasFastTide(false);
        setHasWaves(false);
        setHasFastWave(false);
    }

    public void setupTideOption() {
        setUserPeriodLimit(SubSecondPeriod.SIXTEEN_HZ.getPeriod());
        setSupportedSamplingRates(SubSecondPeriod.getFast16Rates());
        setLoggingSamplingPeriod(SubSecondPeriod.SIXTEEN_HZ.getPeriod());
        setHasTides(true);
        setHasFastTide(true);
        setSamplingMode(SamplingMode.TIDE);
        setBurstingInterval(5000);
        // The logging period is set to 16 Hz before this line, so the burst count equals the
        // samples per second of that rate: one second of samples in each burst.
        setBurstingCount(SubSecondPeriod.getRate(getLoggingSamplingPeriod()).getSamplesPerSecond());
        setHasFastContinuous(true);

        setHasWaves(false);
        setHasFastWave(false);
    }

    public void setupWaveOption() {
        // Unlike the other two setups, this one never sets the fast-continuous flag and leaves it
        // as it was. It also sets an instrument altitude of 10.0.
        setUserPeriodLimit(SubSecondPeriod.SIXTEEN_HZ.getPeriod());
        setSupportedSamplingRates(SubSecondPeriod.getFast16Rates());
        setLoggingSamplingPeriod(SubSecondPeriod.SIXTEEN_HZ.getPeriod());
        setHasTides(true);
        setHasFastTide(true);
        setHasWaves(true);
        setHasFastWave(true);
        setSamplingMode(SamplingMode.WAVE);
        setBurstingCount(512);
        setBurstingInterval(3600000);
        setHasInstrumentAltitude(true);
        setInstrumentAltitude(10.0);
    }
}
