package com.jalrivio.ruskin.ui.core;

/**
 * Checked exception that carries only a message, with no cause.
 */
public class RBRRemoteInstrumentException extends Exception {

	/*
	 * This is required because it is implementing the Serializable interface.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * msg becomes the value returned by getMessage.
	 */
	public RBRRemoteInstrumentException( String msg ) {
		super( msg );
	}

}
