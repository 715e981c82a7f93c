/*
 * Builds the simulated description of a third-generation logger. The constructor hands the channel
 * modules to the parent, then initialize() sets the model, picks the firmware type from the
 * channels and sets power, memory and the default 2 Hz continuous sampling. The add*Feature
 * methods switch the sampling mode and periods, and the wave feature builds on the tide setup.
 * createChannels numbers channels in sequence and returns a separate list of hidden temperature
 * channels for pressure, irradiance and PAR keys. Subclasses override the settings list, the power
 * details and the channel creation.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.common.logger2.SamplingFeature;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.L2MemorySizeOptions;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.solo2.PowerScheme;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SL3Description extends GenericL3Description {

    /**
     * A static list shared by every instance and returned as-is by getDefaultInstrumentSettings.
     */
    private static List<String> instrumentSettings = Arrays.asList(
            "fetchpoweroffdelay", "sensorpoweralwayson", "temperature", "atmosphere",
            "pressure", "density", "altitude", "castdetection", "inputtimeout");

    public SL3Description(final List<List<L2ChannelKeyEnum>> modules) {
        super(modules);
        // Runs after the parent constructor has finished, so initialize() can read what the parent
        // has already set up, such as the channel list used by updateFirmwareType().
        initialize();
    }

    @Override
    public void addFastFeature(SamplingFeature feature) {
        setSamplingMode(SamplingMode.CONTINUOUS);
        // The feature's fastest period becomes the user limit and the logging period, and it is
        // also the base for the list of rates shown to the user.
        int fastestPeriod = feature.getFastestPeriod().getPeriod();
        setUserPeriodLimit(fastestPeriod);
        setUIPeriods(SubSecondPeriod.getUserRates(fastestPeriod));
        setLoggingSamplingPeriod(fastestPeriod);
    }

    @Override
    public void addTideFeature(SamplingFeature feature) {
        setHasTides(true);
        setHasFastTide(true);
        setSamplingMode(SamplingMode.TIDE);
        SubSecondPeriod fastestPeriod = feature.getFastestPeriod();
        setUIPeriods(SubSecondPeriod.getFastRates(fastestPeriod));
        setUserPeriodLimit(fastestPeriod.getPeriod());
        setBurstingInterval(5000);
        // The count reads getLoggingSamplingPeriod() before the next line changes it, so it takes
        // the samples per second of the period already in place, for example the 2 Hz default set
        // by initialize().
        setBurstingCount(SubSecondPeriod.getRate(getLoggingSamplingPeriod()).getSamplesPerSecond());
        setLoggingSamplingPeriod(fastestPeriod.getPeriod());
    }

    @Override
    public void addWaveFeature(SamplingFeature feature) {
        // Wave sampling starts from the full tide setup and then overrides the mode, the burst
        // count and interval, and the logging period. The tide flags stay true.
        addTideFeature(feature);

        setHasWaves(true);
        setHasFastWave(true);
        setHasInstrumentAltitude(true);
        setInstrumentAltitude(1.0);
        setSamplingMode(SamplingMode.WAVE);
        setBurstingCount(1024);
        setBurstingInterval(1800000);
        setLoggingSamplingPeriod(250);
    }

    @Override
    protected void configureFeatures() {
        setHasFastContinuous(true);
    }

    @Override
    protected void configurePowerDetails() {
        // The parent's power setup runs first. External power is then switched off and the
        // internal voltage is taken from the internal battery.
        super.configurePowerDetails();

        setHasExternalPower(false);
        setInternalPower(getInternalBattery().getVoltage());
    }

    @Override
    protected void configureSamplingDetails() {
        // Resets to 2 Hz continuous sampling with thresholding, twist activation, regimes and
        // directional schedules all disabled.
        setLoggingSamplingPeriod(SubSecondPeriod.TWO_HZ.getPeriod());
        setSamplingMode(SamplingMode.CONTINUOUS);
        setStartNow(false);
        setThresholdingInformation(new L2ThresholdingInformation(false));
        setTwistActivationInformation(new L2TwistActivationInformation(false));
        setRegimesSamplingSchedule(new RegimesSamplingSchedule(false));
        setDirectionalSamplingSchedule(new DirectionalSamplingSchedule(false));
        setSupportedSamplingRates(SubSecondPeriod.getL3NormalRates());
        setUserPeriodLimit(SubSecondPeriod.TWO_HZ.getPeriod());
    }

    @Override
    protected void generateDerivedChannels() {

    }

    @Override
    protected List<String> getDefaultInstrumentSettings() {
        return instrumentSettings;
    }

    private void initialize() {
        //These values are configured to represent a Solo 3 Logger.
        setModel(Model.RBRSOLO3);
        // Must come before setFirmwareString, because the string is taken from the chosen firmware
        // type's maximum supported version.
        updateFirmwareType();
        setFirmwareString(getFirmwareType().getMaximumSupportedVersion().toString());
        setPowerCapacity(L2Power.Capacity.capSolo);
        setInternalPower(3.6);
        setHasExternalPower(false);
        setUsedInternalCapacity(0.0);
        setRemainingBatteryCapacity(33696000);
        setMemoryCapacity(L2MemorySizeOptions.option_4Gb.getSizeInBytes());
        setHasFastContinuous(true);
        setUserPeriodLimit(SubSecondPeriod.TWO_HZ.getPeriod());
        // The logging period and the UI periods are both derived from the 2 Hz limit just set, so
        // all three agree.
        setLoggingSamplingPeriod(getUserPeriodLimit());
        setUIPeriods(SubSecondPeriod.getUserRates(getUserPeriodLimit()));
        setHasAveraging(false);
        setThresholdingInformation(new L2ThresholdingInformation(false));
        setTwistActivationInformation(new L2TwistActivationInformation(false));
        setSerialAux1(new StreamSerialAuxilarySettings(false));
        // This is a virtual call, so a subclass override such as Sen3Description's runs here,
        // before that subclass's own constructor body.
        configurePowerDetails();
        setPowerScheme(PowerScheme.MAGIC);
        setHasWifi(false);
        setHasRS232Streaming(false);
        setSupportedDataFormats(new L2DataFormat[]{L2DataFormat.RAWBIN00});
        setHasSerial(false);
    }

    /**
     * The first channel that matches any of the four checks decides the firmware type, and the
     * checks are tried in this order for each channel. A channel that is both quadrante and
     * radiometer therefore counts as quadrante. When no channel matches, or there are no channels,
     * the Winbond type is used.
     */
    protected void updateFirmwareType() {
        for (L2RuskinChannel channel : this.getChannels()) {
            if (channel.isQuadranteChannel()) {
                setFirmwareType(FirmwareType.QUADRANTE_SENSOR);
                return;
            } else if (channel.isRadiometerChannel()) {
                setFirmwareType(FirmwareType.SL3_WB_RADIOMETER);
                return;
            } else if (channel.isSL3ODOConcentrationChannel()) {
                setFirmwareType(FirmwareType.SL3_WINBONDMEMORY_SERIAL);
                return;
            } else if (channel.isTridenteChannel()) {
                setFirmwareType(FirmwareType.TRIDENTE_SENSOR);
                return;
            }
        }
        setFirmwareType(FirmwareType.SL3_WINBONDMEMORY); //Otherwise Winbond-based SL3 expected
    }

    @Override
    protected Carriage getCarriage() {
        return Carriage.SL3;
    }

    @Override
    protected List<L2RuskinChannel> createChannels(final List<L2RuskinChannel> channels, final List<L2ChannelKeyEnum> module,
                                                   final int moduleAddress) {
        final List<L2RuskinChannel> hidden = new ArrayList<>();
        for (L2ChannelKeyEnum key : module) {
            // The index is the running size plus one, and the same list grows across modules, so
            // channels are numbered 1, 2, 3 and so on across all modules.
            channels.add(createChannel(channels.size() + 1, moduleAddress, key));
            // Each matching key adds its own temperature channel, always with index 1. These
            // hidden channels go only into the returned list and never into channels.
            if (key.isNonBPRPressureChannel() || key.isRadiometerIrradianceChannel() || key.isRBRParChannel()) {
                hidden.add(createChannel(1, moduleAddress, L2ChannelKeyEnum.TEMPERATURE_SOLO2_MAIN));
            }
        }
        return hidden;
    }
}
