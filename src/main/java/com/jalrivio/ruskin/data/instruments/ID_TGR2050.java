package com.jalrivio.ruskin.data.instruments;

import static com.jalrivio.ruskin.data.instruments.LoggerDescriptionKey.*;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

/**
 * Two-channel TGR-2050 description, built by overlaying model values on the generic instrument
 * defaults.
 */
public class ID_TGR2050 extends LoggerDescription  {

    private final String[] channels = { ChannelKeyEnum.TEMPERATURE.getKey(), ChannelKeyEnum.PRESSURE.getKey() };

    public ID_TGR2050(Boolean isConnectedViaMLM){

        super();

        // It will create a instrument with gen defaults, then we refine it with the values from the the Instrument Model
        LoggerDescription id = new CreateGenericInstrument();

        // Shares the generic instrument's map, so the stores below override defaults in place.
        this.map = id.map;

        this.store(MODEL, "TGR-2050");

        this.store(CHANNELS, channels);

        this.store(AUTORANGINGINFO, new Integer[][]{{3,0,0}, {3,0,0}});

        // Because the map is shared, this writes back the value id already holds.
        this.store(ISCALIBRATED, id.read(ISCALIBRATED));
        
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
