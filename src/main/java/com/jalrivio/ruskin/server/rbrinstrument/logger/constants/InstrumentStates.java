/*
 * Pairs each logger state with a 16-bit code that getSuffix returns.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger.constants;

/**
 * The possible states of a Data Logger.
 */
public enum InstrumentStates {
    
    STATE_NOT_ENABLED((short) 0x0000),
    STATE_NOT_YET_LOGGING((short) 0x0100),
    STATE_LOGGING((short) 0x0200),
    /**
     * The stopped states share the high byte 0x04 and differ only in the low byte, 01 to 05.
     */
    STATE_LOGGING_STOPPED_AFTER_END_TIME((short) 0x0401),
    STATE_LOGGING_STOPPED_STOP_COMMAND((short) 0x0402),
    STATE_LOGGING_STOPPED_MEMORY_FULL((short) 0x0403),
    STATE_LOGGING_STOPPED_CONFIG_ERROR((short) 0x0405),
    STATE_LOGGING_SUSPENDED((short) 0x0500),
    STATE_LOGGING_PROFILE((short) 0x0600),
    STATE_ERASING_MEMORY((short) 0x7F00),
    /**
     * 0x800 equals 0x0800. Every code here is below 0x8000, so the short cast keeps its value.
     */
    STATE_MEMORY_ERROR((short) 0x800),
    ;
    
    private short suffix;
    
    InstrumentStates (short suffix) {
        this.suffix = suffix;
    }
    
    public short getSuffix() {
        return suffix;
    }
}
