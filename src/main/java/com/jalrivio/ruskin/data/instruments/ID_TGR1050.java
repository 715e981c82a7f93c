package com.jalrivio.ruskin.data.instruments;

import static com.jalrivio.ruskin.data.instruments.LoggerDescriptionKey.*;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

/**
 * Single-channel TGR-1050 description; it takes no MLM flag, so the container key stays at the
 * generic default.
 */
public class ID_TGR1050 extends LoggerDescription {
    
    private final String[] channels = { ChannelKeyEnum.PRESSURE.getKey() };

    public ID_TGR1050(){

        super();

        // It will create a instrument with gen defaults, then we refine it with the values from the the Instrument Model
        LoggerDescription id = new CreateGenericInstrument();

        // Shares the generic instrument's map, so the stores below override defaults in place.
        this.map = id.map;

        this.store(MODEL, "TGR-1050");

        this.store(CHANNELS, channels);
       
        this.store(AUTORANGINGINFO, new Integer[][]{{3,0,0}});

        Object[] history = generateGeneralCalibrationHistory(channels, 3);
        this.store(CALIBRATIONHISTORY, history);

    }

}
