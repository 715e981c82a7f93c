package com.jalrivio.ruskin.data.instruments;

import static com.jalrivio.ruskin.data.instruments.LoggerDescriptionKey.*;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

/**
 * Two-channel TDO-2050 description; it takes no MLM flag, so the container key stays at the
 * generic default.
 */
public class ID_TDO2050 extends LoggerDescription {

    private final String[] channels = { ChannelKeyEnum.TEMPERATURE.getKey(), ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey() };

    public ID_TDO2050() {

        super();
        
        // It will create a instrument with gen defaults, then we refine it with the values from the the Instrument Model
        LoggerDescription id = new CreateGenericInstrument();

        // Shares the generic instrument's map, so the stores below override defaults in place.
        this.map = id.map;

        this.store(MODEL, "TDO-2050");

        this.store(CHANNELS, channels);

        // One ranging row per channel, in the same order as the channels array.
        this.store(AUTORANGINGINFO, new Integer[][]{{3,0,0}, {3,0,0}});

        Object[] history = generateGeneralCalibrationHistory(channels, 3);
        this.store(CALIBRATIONHISTORY, history);

    }
}
