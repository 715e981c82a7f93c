package com.jalrivio.ruskin.server.instrument;

import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.instrument.dto.calibration.CalibrationDTO;
import com.jalrivio.ruskin.server.instrument.dto.channel.ChannelDTO;

/** DTO-based configuration capability for an instrument. */
public interface DTOConfigurableInstrument {

    /** Write a channel configuration.
     *
     * @return true if the write succeeded, false otherwise
     * @throws InstrCommException if we encounter an instrument communication issue */
    boolean updateChannel(ChannelDTO channel) throws InstrCommException;

    /** Write a calibration configuration.
     *
     * @return true if the write succeeded, false otherwise
     * @throws InstrCommException if we encounter an instrument communication issue */
    boolean updateCalibration(CalibrationDTO calibration) throws InstrCommException;
}
