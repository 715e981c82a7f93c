package com.jalrivio.ruskin.data.instruments;

import static com.jalrivio.ruskin.data.instruments.LoggerDescriptionKey.*;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

/**
 * Two-channel TDR-2050 description, built by overlaying model values on the generic instrument
 * defaults.
 */
public class ID_TDR2050 extends LoggerDescription {

    private final String[] channels = { ChannelKeyEnum.TEMPERATURE.getKey(), ChannelKeyEnum.PRESSURE.getKey() };

    public ID_TDR2050(Boolean isConnectedViaMLM) {

        super();

        // It will create a instrument with gen defaults, then we refine it with the values from the the Instrument Model
        LoggerDescription id = new CreateGenericInstrument();

        // Shares the generic instrument's map, so the stores below override defaults in place.
        this.map = id.map;

        this.store(MODEL, "TDR-2050");

        this.store(CHANNELS, channels);

        // One ranging row per channel, in the same order as the channels array.
        this.store(AUTORANGINGINFO, new Integer[][]{{3,0,0}, {3,0,0}});

        String containerKey = "NO_CONTAINER";
        // Unboxing a null isConnectedViaMLM throws a NullPointerException here.
        if(isConnectedViaMLM){
            containerKey = "MLM";
        }
        this.store(LoggerDescriptionKey.CONTAINERKEY, containerKey);

        Object[] history = generateGeneralCalibrationHistory(channels, 3);
        this.store(CALIBRATIONHISTORY, history);

    }
}
