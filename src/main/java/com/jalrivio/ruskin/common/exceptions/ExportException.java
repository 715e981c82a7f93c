package com.jalrivio.ruskin.common.exceptions;

import java.io.IOException;

/**
 * <p>
 * The {@code ExportException} class should be used to wrap any exceptions thrown in the RBR
 * Export Manager.
 * </p>
 */

public class ExportException extends IOException {

	/**
	 * UID of the class among all classes
	 */
	private static final long serialVersionUID = 5965988514252759467L;

	public ExportException(final String message) {
		// Being an IOException, this is caught by existing I/O error handling.
		super(message);
	}
}
