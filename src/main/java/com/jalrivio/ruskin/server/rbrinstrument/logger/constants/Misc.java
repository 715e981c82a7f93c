package com.jalrivio.ruskin.server.rbrinstrument.logger.constants;

/*  Miscellaneous constants used by the instrument classes.                    */

public class Misc {
	/*   Maximum number of samples that can be averaged                       */
	public static final int MAX_NUM_AVERAGE_SAMPLES        = 65535;

	/*  The instrument handler classes respond to unknown commands with       */
	/*  different messages, e.g. " ? Unknown command \r\n" or " unknown command\r\n" */
	public static final  String INSTR_UNKNOWN_COMMAND_STRING = " ? Unknown command \r\n";
	/**
	 * These strings are compared as exact text, including the leading space and the trailing CR
	 * LF, so trimming them would break any match.
	 */
	public static final  String INSTR_BUSY_STRING            = "Busy\r\n";
	public static final  String MLM_UNKNOWN_COMMAND_STRING   =" unknown command\r\n";
	/**
	 * This is a regular expression, not a literal. Group 1 holds the text between the first S and
	 * the last E, because the quantifier is greedy.
	 */
	public static final  String FE_PACKET_STRING             ="S(.*)E"; //a packet of data is bounded by S...E

}
