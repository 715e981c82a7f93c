package com.jalrivio.ruskin.calibration.validation.pa10;

/**
 * Which of a PA10 run's pipe-off connections, at its start or at its end, a
 * {@link com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType#MENSORPIPEOFF}
 * region belongs to.
 */
public enum Pa10PipeOffPair {
    /**
     * Pipe-off connection made as the run begins.
     */
    START_OF_RUN,
    /**
     * Pipe-off connection made as the run ends.
     */
    END_OF_RUN
}
