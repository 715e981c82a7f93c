/*
 * Describes a simulated SL4 instrument on top of L4Description by overriding its configuration
 * hooks. These set the model, SL4 firmware at its highest supported version, an internal lithium
 * AA supply with external power off, and a two-hertz user period limit. They also cap the
 * description at one configuration, three groups and three schedules, and switch off wifi,
 * averaging, regimes, twist activation, wet switch and pause. configureGen4Coda turns the same
 * description into a CODA variant that streams over a serial link on external power.
 */
package com.jalrivio.ruskin.simulator.gen4.description;

import com.jalrivio.ruskin.common.instrument.StreamMode;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.logger2.SamplingFeature;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.gen4.InstrumentPower;
import com.jalrivio.ruskin.data.gen4.SerialCommunication;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.parameters.Setting;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.data.solo2.PowerScheme;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.BaudUtility;

import java.util.Arrays;
import java.util.List;

public class Sl4Description extends L4Description {


    private static final int MAX_CONFIGURATIONS = 1;
    private static final int MAX_SCHEDULES = 3;
    private static final int MAX_GROUPS = 3;
    /**
     * Setting keys registered by addInstrumentSettings, reached through
     * getDefaultInstrumentSettings so that a subclass can supply another list.
     */
    private static List<String> instrumentSettings = Arrays.asList(
            "fetchpoweroffdelay",
            "sensorpoweralwayson",
            "temperature",
            "atmosphere",
            "pressure",
            "density",
            "altitude",
            "castdetection",
            "inputtimeout"
    );

    /**
     * Twist activation is disallowed for every SL4 description; addFastFeature and
     * configureFeatures turn it off again where they apply.
     */
    public Sl4Description() {
        super();
        allowTwistActivation(false);
    }

    public Sl4Description(Sl4Description description) {
        super(description);
    }

    /**
     * Switches to continuous sampling at the feature's fastest period. The user period limit and
     * the logging period both become that period, the supported rates are the Gen4 user rates for
     * it, and twist activation is turned off.
     */
    @Override
    public void addFastFeature(SamplingFeature feature) {
        int fastestPeriod = feature.getFastestPeriod().getPeriod();

        setSamplingMode(SamplingMode.CONTINUOUS);
        setSupportedSamplingRates(SubSecondPeriod.getGen4UserRates(fastestPeriod));
        setTwistActivationInformation(new L2TwistActivationInformation(false));
        setUserPeriodLimit(fastestPeriod);
        setLoggingSamplingPeriod(fastestPeriod);
    }

    @Override
    public void connectExternalPowerSource(Battery battery) throws RBRIllegalArgumentException {
        // no external power sourcing in SL4. Do nothing.
    }

    @Override
    public Sl4Description copy() {
        return new Sl4Description(this);
    }

    /**
     * Always NONE, even after configureGen4Coda marks external power as present.
     */
    @Override
    public Battery getExternalBattery() {
        return Battery.NONE;
    }

    public void configureGen4Coda()
    {
        configureGen4Coda(SamplingFeature.NONE2);
    }

    /**
     * configureGen4 must run first, because the first schedule of the selected configuration is
     * read right after it and must already exist.
     */
    public void configureGen4Coda(SamplingFeature feature)
    {
        configureGen4(feature);

        // CODA must be serial stream
        SamplingSchedule schedule = getSelectedConfiguration().getSchedules().get(0);
        schedule.setStream(StreamMode.SERIAL);

        // CODA must be serial link
        setLink(Link.SERIAL.name());
        // CODA runs on external power only, the reverse of the defaults set in
        // configurePowerDetails.
        setHasExternalPower(true);
        setHasInternalPower(false);

        SerialCommunication serialComms = new SerialCommunication();
        serialComms.setAvailableBaudRates(BaudUtility.DEFAULT_SEN4_BAUDS);
        serialComms.setBaudRate(230400);
        serialComms.setMode(L2SerialMode.RS232);

        setSerialCommunication(serialComms);
    }

    @Override
    protected void addInstrumentSettings() {
        // Keys come from getDefaultInstrumentSettings, so an overriding list changes which
        // settings are registered.
        for (String settingString : getDefaultInstrumentSettings()) {
            Setting s = Setting.get(settingString);
            // Each setting is registered with its current value read as a String, so any non-string
            // parameter value would fail with a ClassCastException.
            getParameters().addInstrumentSetting(s, getParameters().getAllParameters().get(s));
        }
    }

    @Override
    protected void configureConnectionDetails() {
        super.configureConnectionDetails();
        setHasWifi(false);
    }

    @Override
    protected void configureFeatures() {
        // The parent's features are set first, so the values below are applied after them.
        super.configureFeatures();

        setHasAveraging(false);
        getSchedules().setHasRegimesSampling(false);
        setCapableTwistActivation(false);

        // Hide all the features that Gen4 does not have
        allowWifi(false);
        allowWetSwitch(false);
        allowPause(false);
    }

    @Override
    protected void configureFirmwareDetails() {
        super.configureFirmwareDetails();

        setFirmwareType(FirmwareType.SL4);
        // The reported firmware string is the highest version the SL4 firmware type supports, not
        // a fixed number.
        setFirmwareString(getFirmwareType().getMaximumSupportedVersion().toString());
    }

    @Override
    protected void configureGenericDetails() {
        super.configureGenericDetails();


        setMaxDatasetCount(20);
        setModel(Model.RBRSOLO4);
    }

    @Override
    protected void configurePowerDetails() {
        // Unlike the other hooks, this does not call super, so power is set up only here. The
        // internal supply is USB-sourced in the SL4 carriage, with the first supported battery
        // inserted and marked present. The external 12.0 supply is defined but marked absent.
        InstrumentPower internalPower = new InstrumentPower(
                3.6,
                Battery.LITHIUM_IRON_AA.getChemistry(),
                Battery.LITHIUM_IRON_AA.getDeratedCapacity(),
                0.0,
                1,
                Battery.LITHIUM_IRON_AA.getFormFactor().toString()
        );
        internalPower.setSource(L2Power.Source.USB);
        internalPower.setCarriage(Carriage.SL4);
        setPowerInternal(internalPower);
        insertInternalBattery(getFirstSupportedBattery());
        setHasInternalPower(true);
        setInternalBatteryCarriage(Carriage.SL4);

        InstrumentPower externalPower = new InstrumentPower(
                12.0,
                "",
                Battery.NONE_EXTERNAL.getDeratedCapacity(),
                0.0,
                1,
                Battery.NONE_EXTERNAL.getFormFactor().toString()
        );
        externalPower.setSource(L2Power.Source.EXT);
        externalPower.setCarriage(Carriage.EXTERNAL);
        setPowerExternal(externalPower);
        setHasExternalPower(false);
        setExternalBatteryCarriage(Carriage.EXTERNAL);

        setPowerScheme(PowerScheme.REGULAR);
    }

    @Override
    protected void configureSamplingDetails() {
        super.configureSamplingDetails();

        // The user period limit and the logging period both start at the two-hertz period. The
        // supported rates come from getUserRates, not from the Gen4 list that addFastFeature
        // installs.
        setUserPeriodLimit(SubSecondPeriod.TWO_HZ.getPeriod());
        setLoggingSamplingPeriod(getUserPeriodLimit());
        setSupportedSamplingRates(SubSecondPeriod.getUserRates(getUserPeriodLimit()));
        // Only one configuration is allowed, while groups and schedules may each reach three.
        getConfigs().setMaxCount(MAX_CONFIGURATIONS);
        getGroups().setMaxCount(MAX_GROUPS);
        getSchedules().setMaxCount(MAX_SCHEDULES);
    }

    @Override
    protected List<String> getDefaultInstrumentSettings() {
        return instrumentSettings;
    }
}
