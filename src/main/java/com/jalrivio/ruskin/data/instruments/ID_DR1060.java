package com.jalrivio.ruskin.data.instruments;

import static com.jalrivio.ruskin.data.instruments.LoggerDescriptionKey.*;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

/**
 * Fixed description of the single-channel DR-1060 logger, built by overlaying model values on the
 * generic instrument defaults.
 */
public class ID_DR1060 extends LoggerDescription {
    
    private final String[] channels = { ChannelKeyEnum.PRESSURE.getKey() };

    public ID_DR1060(Boolean isConnectedViaMLM){

        super();

        // It will create a instrument with gen defaults, then we refine it with the values from the the Instrument Model
        LoggerDescription id = new CreateGenericInstrument();

        // Shares the generic instrument's map, so every store below overrides a default in place;
        // anything not stored keeps the generic value.
        this.map = id.map;

        this.store(MODEL, "DR-1060");

        this.store(CHANNELS, channels);

        this.store(AUTORANGINGINFO, new Integer[][]{{3,0,0}});
        
        String containerKey = "NO_CONTAINER";
        // Unboxing a null isConnectedViaMLM throws a NullPointerException here.
        if(isConnectedViaMLM){
            containerKey = "MLM";
        }
        this.store(LoggerDescriptionKey.CONTAINERKEY, containerKey);

        // The history is generated per channel, so it must match the channels array stored above.
        Object[] history = generateGeneralCalibrationHistory(channels, 3);
        this.store(CALIBRATIONHISTORY, history);

    }

}
