/*
 * Holds a mutable error list: addErrors appends, setErrors replaces the contents, and getErrors
 * returns the internal list itself, so callers' changes to it show up here.
 */
package com.jalrivio.ruskin.data.logger2;

import java.util.ArrayList;
import java.util.List;

public class L2Errors{
	private final List<IL2Error> errors = new ArrayList<IL2Error>();
	public L2Errors(){ }


	public void addErrors(final List<IL2Error> _errors){
		errors.addAll(_errors);
	}

	public List<IL2Error> getErrors()
	{
		return errors;
	}

	public void setErrors(final List<IL2Error> _errors){
		this.errors.clear();
		this.errors.addAll(_errors);
	}

}
