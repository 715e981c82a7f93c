/*
 * Describes the TWR-2050 as a temperature and pressure logger. It starts from the generic
 * instrument defaults and stores its model, two channels with matching ranging rows, a container
 * key and a calibration history, followed by fixed sampling, averaging and wave settings.
 */
package com.jalrivio.ruskin.data.instruments;

import static com.jalrivio.ruskin.data.instruments.LoggerDescriptionKey.*;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

public class ID_TWR2050 extends LoggerDescription  {

    private final String[] channels = { ChannelKeyEnum.TEMPERATURE.getKey(), ChannelKeyEnum.PRESSURE.getKey() };

    public ID_TWR2050(Boolean isConnectedViaMLM){

        super();

        // It will create a instrument with gen defaults, then we refine it with the values from the the Instrument Model
        LoggerDescription id = new CreateGenericInstrument();

        this.map = id.map;

        this.store(MODEL, "TWR-2050");

        this.store(CHANNELS, channels);
        
        // One {3,0,0} row for each of the two channels, in the same order as channels.
        this.store(AUTORANGINGINFO, new Integer[][]{{3,0,0}, {3,0,0}});

        String containerKey = "NO_CONTAINER";
        // A null isConnectedViaMLM fails on unboxing here; true selects the MLM container.
        if(isConnectedViaMLM){
            containerKey = "MLM";
        }
        this.store(LoggerDescriptionKey.CONTAINERKEY, containerKey);

        Object[] history = generateGeneralCalibrationHistory(channels, 3);
        this.store(CALIBRATIONHISTORY, history);

        // These values are the same for every instance, whatever argument is passed.
        this.store(LOGGINGSAMPLINGPERIOD, 600);

        this.store(HASAVERAGING, true);
        this.store(AVERAGINGDURATIONINSECONDS, 60);
        this.store(AVERAGINGMAXDURATIONINSECONDS, 16200);

        // Default values for waves
        this.store(HASWAVES, true);
        this.store(ISWAVESENABLED, true);
    }

}
