/*
 * Pairs each reserved error code with a fixed message; each constant's code is 0xFFFF followed by
 * its own two-letter name, and the getters return those stored values unchanged. No lookup from
 * code to constant is defined here.
 */
package com.jalrivio.ruskin.data.io.event;

public enum RuskinErrors {
	F8 (0xFFFFF8,"420 front end is in ascii"),
	F9 (0xFFFFF9,"420 data field from front end was not pure hex digits"),
    FA (0xFFFFFA,"420 badly formed front end response (missing or short header)"),
    FB (0xFFFFFB,"420 timeout on front end response"),
    FC (0xFFFFFC,"aanderaa optode only -- gross overrange, too many digits in output"),
    FD (0xFFFFFD,"2050 invalid channel 'address'"),
    FE (0xFFFFFE,"general error"),
    FF (0xFFFFFF,"erased memory"),
    ;
    
    private final Integer code;
    private final String message;
    
    RuskinErrors(Integer code, String message) {
		this.code = code;
		this.message = message;
    }
    
    public Integer getCode() {
		return code;
    }
    
    public String getMessage() {
		return message;
    }
}
