package com.jalrivio.ruskin.common.events.old.chart;

import com.jalrivio.ruskin.common.events.Topic;

/**
 * Editor events that require some form of update.
 * 
 *
 */
@Topic(topic = "com/jalrivio/ruskin/events/editor/UPDATED")
public final class EditorUpdateEvent extends EditorEvent {

	private final UpdateRequest	request;

	/**
	 * Listeners switch on these values, so renaming or removing a constant breaks them; appending
	 * is the least disruptive change.
	 */
	public enum UpdateRequest {
		CHART_SAMPLE_SELECTION, RELOAD, STATSCHANGE, CALSTATSCHANGE, CALIBRATIONSTATE, RAWCHANNELDISPLAY, CHANNELDISPLAY, UPDATE_PLOT, UPDATEANNOTATIONS, ANNOTATIONSELECTION, REFRESHDATA, CURSOR,
		CALIBRATIONCHANGE
	};

	public EditorUpdateEvent(Object source, Object subject, UpdateRequest request) {
		// Supplies an empty array as data rather than null, so getData is non-null for this
		// constructor.
		this(source, subject, request, new Object[] {});
	}

	/**
	 * Constructor allowing users to set {@link UpdateRequest}. The
	 * subject specifies the component to update.
	 * 
	 * @param source
	 *            the object of event origin
	 * @param subject
	 *            the subject needing to be updated
	 * @param request
	 *            the request type required of subject
	 * @param data
	 *            any data associated with subject
	 */
	public EditorUpdateEvent(Object source, Object subject, UpdateRequest request, Object data) {
		// data may be null when this constructor is called directly, unlike the three-argument
		// form.
		super(source, subject, data);
		this.request = request;
	}

	public UpdateRequest getRequest() {
		return request;
	}

	@Override
	public String toString() {
		// Includes source, subject and data so logged events show which component was asked to
		// update.
		return String
		        .format(
				        "EditorUpdateEvent [request=%s, getSource()=%s, getSubject()=%s, getData()=%s]",
				        request, getSource(), getSubject(), getData());
	}

}
