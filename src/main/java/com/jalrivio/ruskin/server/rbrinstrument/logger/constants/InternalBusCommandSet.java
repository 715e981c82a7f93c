/*
 * Gives each internal bus command a name bound to the one byte that carries it, so callers send or
 * compare getByteVal() rather than a literal. Each constant stores its byte once, in the
 * constructor.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger.constants;

/*                                                                           */
/*   Command bytes of the internal bus.  The names will naturally produce    */
/*   less work, less chances for error, in both code comparison and          */
/*   maintenance.                                                            */
/*                                                                           */
public enum InternalBusCommandSet {
		  /**
		   * The codes fall in two runs, 0x00 to 0x0A and 0x40 to 0x53, with HEADER apart at 0x7E.
		   * Every value is below 0x80, so none of the byte casts turns negative.
		   */
		  CMND_RESET      ((byte)0x00),
		  CMND_SEND_INFO  ((byte)0x01),
		  CMND_SMPL_HOLD  ((byte)0x02),
		  CMND_SEND_DATA  ((byte)0x03),
		  CMND_SEND_EPRM  ((byte)0x04),
		  CMND_SHUT_DOWN  ((byte)0x05),
		  CMND_SEND_STS   ((byte)0x06),
		  CMND_WAKE_ENBL  ((byte)0x07),
		  CMND_VRSN_HIST  ((byte)0x08),
		  CMND_SMPL_SEND  ((byte)0x09),
		  CMND_XTND_CAPS  ((byte)0x0A),
		  CMND_LOAD_ADDR  ((byte)0x40),
		  CMND_EPRM_INDX  ((byte)0x41),
		  CMND_LOAD_EPRM  ((byte)0x42),
		  CMND_RJCT_FREQ  ((byte)0x43),
		  CMND_CHAN_PWR   ((byte)0x44),
		  CMND_CHAN_COM   ((byte)0x45),
		  CMND_SLEEP_FOR  ((byte)0x46),
		  CMND_BURST_LEN  ((byte)0x47),
		  CMND_WINDOW_LO  ((byte)0x48),
		  CMND_WINDOW_HI  ((byte)0x49),
		  CMND_WNDW_MODE  ((byte)0x4A),
		  CMND_SMPL_RATE  ((byte)0x4B),
		  CMND_EPRM_MODE  ((byte)0x4C),
		  CMND_RNGE_CTRL  ((byte)0x4D),
		  CMND_SAVE_INIT  ((byte)0x4E),
		  CMND_SAVE_DATA  ((byte)0x4F),
		  CMND_MEM_INFO   ((byte)0x50),
		  CMND_READ_INIT  ((byte)0x51),
		  CMND_READ_DATA  ((byte)0x52),
		  CMND_ACK        ((byte)0x53),
		  HEADER          ((byte)0x7E),
		;
	private final byte byteVal;
	InternalBusCommandSet(byte bvalue) {byteVal=bvalue;};
	/**
	 * Returns the stored byte unchanged; the enum has no reverse lookup from a byte to its
	 * constant.
	 */
	public byte getByteVal() {return byteVal;}
}
