/*
 * Checked exception with no message or cause; callers must catch or declare it.
 */
package com.jalrivio.ruskin.data.instruments;

public class InvalidDescriptionException extends Exception{
	public InvalidDescriptionException(){
		
	}

	private static final long serialVersionUID = 1L;
}
