package com.jalrivio.ruskin.data.instruments;

import static com.jalrivio.ruskin.data.instruments.LoggerDescriptionKey.*;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

/**
 * Single-channel TGR-1050-HT description; unlike the plain model it sets battery voltage and
 * averaging.
 */
public class ID_TGR1050HT extends LoggerDescription {

    private final String[] channels = { ChannelKeyEnum.PRESSURE.getKey() };

    public ID_TGR1050HT(Boolean isConnectedViaMLM){

        super();

        // It will create a instrument with gen defaults, then we refine it with the values from the the Instrument Model
        LoggerDescription id = new CreateGenericInstrument();

        // Shares the generic instrument's map, so the stores below override defaults in place.
        this.map = id.map;

        this.store(MODEL, "TGR-1050-HT");

        this.store(CHANNELS, channels);

        this.store(AUTORANGINGINFO, new Integer[][]{{3,0,0}});

        this.store(BATTERYVOLTAGE, 12000);

        String containerKey = "NO_CONTAINER";
        // Unboxing a null isConnectedViaMLM throws a NullPointerException here.
        if(isConnectedViaMLM){
            containerKey = "MLM";
        }
        this.store(LoggerDescriptionKey.CONTAINERKEY, containerKey);

        Object[] history = generateGeneralCalibrationHistory(channels, 3);
        this.store(CALIBRATIONHISTORY, history);

        // Has Averaging is a global value on the instrument
        this.store(HASAVERAGING, true);
    }

}
