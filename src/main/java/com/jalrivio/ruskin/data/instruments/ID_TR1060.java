/*
 * Describes the TR-1060 as a logger with one temperature channel. It starts from the generic
 * instrument defaults, then stores its model, channel, one ranging row, a false battery-voltage
 * flag, a container key and a calibration history built from its channels.
 */
package com.jalrivio.ruskin.data.instruments;

import static com.jalrivio.ruskin.data.instruments.LoggerDescriptionKey.*;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

public class ID_TR1060 extends LoggerDescription {
    
    private final String[] channels = { ChannelKeyEnum.TEMPERATURE.getKey() };

    public ID_TR1060(Boolean isConnectedViaMLM){
        
        
        super();

        // It will create a instrument with gen defaults, then we refine it with the values from the the Instrument Model
        LoggerDescription id = new CreateGenericInstrument();

        this.map = id.map;

        this.store(MODEL, "TR-1060");

        this.store(CHANNELS, channels);
       
        this.store(AUTORANGINGINFO, new Integer[][]{{3,0,0}});

        this.store(HASBATTERYVOLTAGE, false);

        // isConnectedViaMLM is unboxed by the if below, so a null argument throws
        // NullPointerException; false keeps NO_CONTAINER.
        String containerKey = "NO_CONTAINER";
        if(isConnectedViaMLM){
            containerKey = "MLM";
        }
        this.store(LoggerDescriptionKey.CONTAINERKEY, containerKey);

        Object[] history = generateGeneralCalibrationHistory(channels, 3);
        this.store(CALIBRATIONHISTORY, history);
    }
}
