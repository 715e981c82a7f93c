/*
 * Carries one progress notification from a source object: a fixed event type plus an optional text
 * payload, which stays null when the two-argument constructor is used.
 */
package com.jalrivio.ruskin.data.io.event;

import java.util.EventObject;

public class IOProgressEvent extends EventObject {
	
	private static final long serialVersionUID = 4908875470825933083L;
	private final IOProgressEventType type;
	private String data;
	
	public IOProgressEvent(Object source, IOProgressEventType type){
		super(source);
		this.type = type;
	}
	
	public IOProgressEvent(Object source, IOProgressEventType type, String data) {
		super(source);
		this.type = type;
		this.data = data;
	}
	
	public String getData(){
		return data;
	}

	public IOProgressEventType getType() {
		return type;
	}

}
