/*
 * Describes a simulated altimeter instrument as a single module holding the altitude and echo
 * channels, which is handed to the SL3Description base. The constructor then sets the firmware,
 * link and model. Calibrations are built per channel from that channel's own coefficient arrays.
 * For the altitude channel only, one entry of the order array is forced to 2 first.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.calibration.Equation;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AltimeterDescription extends SL3Description
{
    private final static L2ChannelKeyEnum[] keys = {
            L2ChannelKeyEnum.ALTIMETER_ALTITUDE,
            L2ChannelKeyEnum.ALTIMETER_ECHO
    };

    /**
     * One inner list per module. The static block fills it with exactly one module holding both
     * keys in array order.
     */
    private final static List<List<L2ChannelKeyEnum>> modules = new ArrayList<>();

    static
    {
        modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(keys)));
    }

    public AltimeterDescription()
    {
        super(modules);
        // Reports the highest firmware version supported for SENSOR_ALTI, so the simulator
        // presents the newest firmware.
        setFirmwareString(L2FirmwareType.getVersionString(L2FirmwareType.SENSOR_ALTI.getMaximumSupportedVersion()));
        setFirmwareType(FirmwareType.SENSOR_ALTI);
        setLink(Link.SERIAL.toString());
        setModel(Model.RBRALTI);
    }

    @Override
    protected IL2Calibration generateCalibration(L2ChannelKeyEnum key, int index)
    {
        Channel channel = Channel.get(key.getKey());

        double[] c = channel.getC();
        double[] x = channel.getX();
        int[] n = channel.getN();

        if(key.equals(L2ChannelKeyEnum.ALTIMETER_ALTITUDE))
        {
            // The equation's altitude-echo order picks which entry of n becomes 2. Every other
            // channel keeps n as the channel returned it.
            n[Equation.get(channel.getEquationType()).getAltitudeEchoOrder()] = 2;
        }

        // The calibration is stamped with the current time in milliseconds and keeps the caller's
        // index.
        return new L2GenericCalibration(System.currentTimeMillis(), c, x, n, channel.getEquationType(), index);
    }    
}
