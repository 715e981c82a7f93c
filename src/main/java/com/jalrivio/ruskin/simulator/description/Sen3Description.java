/*
 * Describes a simulated third-generation realtime sensor powered over serial. The model, the baud
 * rate and the list of supported bauds are all chosen by scanning every channel key of the modules
 * for tridente, quadrante or coda types. The constructor overwrites the SL3 logger defaults with
 * external power, RS-232 streaming and no data format. Channel creation differs from the parent
 * only in the hidden temperature channel it adds for tridente or quadrante instruments.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Flavour;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.solo2.PowerScheme;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.BaudUtility;

import java.util.ArrayList;
import java.util.List;

public class Sen3Description extends SL3Description {

    public Sen3Description(List<List<L2ChannelKeyEnum>> modules) {
        super(modules);
        // Calls the private overload, which picks the model from the module keys and replaces the
        // Solo 3 model set during the parent's initialize().
        setModel(modules);
        setFlavour(L2Flavour.REALTIME);
        setDataFormat(L2DataFormat.NONE);
        setHasRS232Streaming(true);
        setIsRS232StreamingEnabled(true);
        setSerialMode(L2SerialMode.RS232);
        // Sets the simulated baud rate, for example 115200 when a tridente key is present.
        setSerialConnectionSpeed(getSimulationConnectionSpeed(modules));
        setInternalBatteryCarriage(Carriage.EXTERNAL);
        setPowerScheme(PowerScheme.MAGIC);
        setHasSerial(true);
        setLink(Link.SERIAL.toString());
        setHasRS232Streaming(true);
        setIsRS232StreamingEnabled(true);
        setHasUSBStreaming(false);
        setIsUSBStreamingEnabled(false);
        setHasInternalPower(false);
        setPowerSource(L2Power.Source.EXT);
        // Coda turbidity, chlorophyll-a or pH keys select their own baud list, and every other
        // sensor gets the default third-generation list.
        setSerialSupportedConnectionSpeeds(isCodaTu(modules) || isCodaChl_a(modules) || isCodaOpH(modules) ?
                BaudUtility.DEFAULT_SENSOR_GEN3_CHLA_TU_OPH_BAUDS : BaudUtility.DEFAULT_SENSOR_GEN3_BAUDS_ARRAY);
    }

    @Override
    protected void configurePowerDetails() {
        // Also runs once during the parent constructor, through its initialize(). After the
        // parent's setup, internal power is turned off and the external battery supplies the
        // voltage.
        super.configurePowerDetails();

        setHasInternalPower(false);
        setHasExternalPower(true);
        setExternalPower(getExternalBattery().getVoltage());
    }

    @Override
    protected L2OutputFormat[] configureSupportedOutputFormats() {
        List<L2OutputFormat> supportedFormats = L2OutputFormat.getSEN3CalibratedOutputFormats();
        // Turns the calibrated output-format list into the array form the override must return.
        return supportedFormats.toArray(new L2OutputFormat[supportedFormats.size()]);
    }

    public int getSimulationConnectionSpeed(List<List<L2ChannelKeyEnum>> modules) {
        // Returns 115200 when any key is tridente or quadrante, and 19200 otherwise.
        return isTridente(modules) || isQuadrante(modules) ?
                115200 : 19200;
    }

    private boolean isCodaChl_a(List<List<L2ChannelKeyEnum>> modules) {
        // Each helper flattens every module into one stream of keys and is true as soon as any key
        // matches.
        return modules.stream()
                .flatMap(List::stream)
                .anyMatch(L2ChannelKeyEnum::isCodaChlaChannel);
    }
    private boolean isCodaTu(List<List<L2ChannelKeyEnum>> modules) {
        return modules.stream()
                .flatMap(List::stream)
                .anyMatch(L2ChannelKeyEnum::isCodaTuChannel);
    }
    private boolean isCodaOpH(List<List<L2ChannelKeyEnum>> modules) {
        return modules.stream()
                .flatMap(List::stream)
                .anyMatch(L2ChannelKeyEnum::isCodaOpHChannel);
    }

    private boolean isQuadrante(List<List<L2ChannelKeyEnum>> modules) {
        return modules.stream()
                .flatMap(List::stream)
                .anyMatch(L2ChannelKeyEnum::isQuadranteChannel);
    }

    private boolean isTridente(List<List<L2ChannelKeyEnum>> modules) {
        return modules.stream()
                .flatMap(List::stream)
                .anyMatch(L2ChannelKeyEnum::isTridenteChannel);
    }

    private void setModel(List<List<L2ChannelKeyEnum>> modules) {
        // Tridente is checked first, then quadrante, then coda turbidity or pH. Keys for both
        // tridente and quadrante give RBRTRIDENTE, and chlorophyll-a alone falls through to
        // RBRCODA3.
        if (isTridente(modules)) {
            super.setModel(Model.RBRTRIDENTE);
        } else if (isQuadrante(modules)) {
            super.setModel(Model.RBRQUADRANTE);
        } else if (isCodaTu(modules) || isCodaOpH(modules)) {
            super.setModel(Model.RBRCODA);
        } else {
            super.setModel(Model.RBRCODA3);
        }

    }

    @Override
    protected List<L2RuskinChannel> createChannels(final List<L2RuskinChannel> channels, final List<L2ChannelKeyEnum> module,
                                                   final int moduleAddress) {
        final List<L2RuskinChannel> hidden = new ArrayList<>();
        for (L2ChannelKeyEnum key : module) {
            channels.add(createChannel(channels.size() + 1, moduleAddress, key));
            if (key.isNonBPRPressureChannel() || key.isRadiometerIrradianceChannel() || key.isRBRParChannel()) {
                // Uses the no-argument checks, not the module-list helpers above. For a tridente
                // or quadrante instrument the hidden channel is a TRIDENTE_THERMISTOR in place of
                // the main temperature channel.
                if (isTridente() || isQuadrante()) {
                    hidden.add(createChannel(1, moduleAddress, L2ChannelKeyEnum.TRIDENTE_THERMISTOR));
                } else {
                    hidden.add(createChannel(1, moduleAddress, L2ChannelKeyEnum.TEMPERATURE_SOLO2_MAIN));
                }
            }
        }
        return hidden;
    }

    @Override
    protected L2RangingInformation getRangingInformation(L2ChannelKeyEnum channel) {
        // Every channel gets non-switching ranging, whatever its key.
        return new L2RangingInformation(L2RangingInformation.RangingMode.NON_SWITCHING);
    }
}
