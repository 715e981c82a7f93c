package com.jalrivio.ruskin.server.common.exceptions;

/**
 * Exception thrown when the instrument failed to respond in a timely fashion.
 */
public class InstrCommNoAnswerException extends InstrCommException {

	private static final long serialVersionUID = -4874618050097072472L;

	/**
	 * Uses a fixed default message and an empty code.
	 */
	public InstrCommNoAnswerException() {
		super("No answer from instrument");
	}

	public InstrCommNoAnswerException(String string) {
		super(string);
	}

}
