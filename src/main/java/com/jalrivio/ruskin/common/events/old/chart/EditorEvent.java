package com.jalrivio.ruskin.common.events.old.chart;

import com.jalrivio.ruskin.common.events.EventObject;

/**
* Editor events base class.
* 
*
*/
abstract class EditorEvent extends EventObject {

	/**
	 * Both fields may be null; subclasses and listeners interpret them per request.
	 */
	private final Object	subject;
	private final Object	data;

	/**
	 * 
	 * @param source
	 *            the object of event origin
	 * @param subject
	 *            the subject being operated on
	 * @param data
	 *            any additional data the observers may need
	 */
	public EditorEvent(Object source, Object subject, Object data) {
		// Subject and data are stored without checks or copies.
		super(source);
		this.subject = subject;
		this.data = data;
	}

	/**
	 * Gets additional data the subject may need.
	 * 
	 * @return the additional data
	 */
	public Object getData() {
		return data;
	}

	/**
	 * Subject currently being operated on.
	 * 
	 * @return the subject
	 */
	public Object getSubject() {
		return subject;
	}

}
