package com.jalrivio.ruskin.data.instruments;

import static com.jalrivio.ruskin.data.instruments.LoggerDescriptionKey.*;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

/**
 * Two-channel TWR-2050-HT description; it takes no MLM flag, so the container key stays at the
 * generic default.
 */
public class ID_TWR2050HT extends LoggerDescription {

    private final String[] channels = { ChannelKeyEnum.TEMPERATURE.getKey(), ChannelKeyEnum.DEPTH.getKey() };

    public ID_TWR2050HT(){

        super();

        // It will create a instrument with gen defaults, then we refine it with the values from the the Instrument Model
        LoggerDescription id = new CreateGenericInstrument();

        // Shares the generic instrument's map, so the stores below override defaults in place.
        this.map = id.map;

        this.store(MODEL, "TWR-2050-HT");

        this.store(CHANNELS, channels);

        this.store(AUTORANGINGINFO, new Integer[][]{{3,0,0}, {3,0,0}});

        this.store(BATTERYVOLTAGE, 12000);

        this.store(AVERAGINGMAXDURATIONINSECONDS, 16200);
        
        Object[] history = generateGeneralCalibrationHistory(channels, 3);
        this.store(CALIBRATIONHISTORY, history);

        // Waves is a global value on the instrument
        this.store(HASWAVES, true);
    }

}
