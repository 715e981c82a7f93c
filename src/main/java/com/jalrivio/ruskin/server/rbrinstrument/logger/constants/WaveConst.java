package com.jalrivio.ruskin.server.rbrinstrument.logger.constants;

/*  Wave constants, used in more than one class                              */
public enum WaveConst {

		LOGGER_HEIGHT,
		WAVES_BURST_LENGTH,   // Wave program burst length (seconds)
		SAMPLING_PERIOD_WAVE, // Waves sampling period (seconds) (user value)
		SAMPLE_FREQ_TIDE_WAVE,// Samples per burst
		/**
		 * The constant WaveConst has an empty class body, so it belongs to an anonymous subclass.
		 * Its getClass() differs from that of the other constants.
		 */
		WaveConst {}
	;
}
