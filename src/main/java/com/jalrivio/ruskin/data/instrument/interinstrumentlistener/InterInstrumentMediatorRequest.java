/*
 * Request passed through a mediator, carrying a source, a fixed type and a list of selected
 * objects; the source and the list can be replaced after construction.
 */
package com.jalrivio.ruskin.data.instrument.interinstrumentlistener;

import java.util.ArrayList;
import java.util.List;

public class InterInstrumentMediatorRequest implements
		IInterInstrumentMediatorRequest {

	public enum InterInstrumentMediatorRequestType {
		/**
		 * DEPLOYMENTFILEUPDATED is the only request type defined.
		 */
		DEPLOYMENTFILEUPDATED
	}

	private Object source;

	private List<Object> selectionObject;

	private final InterInstrumentMediatorRequestType type;

	public InterInstrumentMediatorRequest(Object source,
			InterInstrumentMediatorRequestType type, Object selectionObject) {
		super();
		this.source = source;
		this.type = type;
		// The single selection is wrapped in a new list of one element, so a null argument still
		// gives a list of size one holding null.
		this.selectionObject = new ArrayList<Object>();
		this.selectionObject.add(selectionObject);
	}

	@Override
	public List<Object> getSelectionObject() {
		return selectionObject;
	}

	@Override
	public Object getSource() {
		return source;
	}

	@Override
	public InterInstrumentMediatorRequestType getType() {
		return type;
	}

	public void setSelectionObject(List<Object> selectionObject) {
		// The null check runs only when assertions are enabled; the whole list is then replaced.
		assert selectionObject != null;
		this.selectionObject = selectionObject;
	}

	public void setSource(Object source) {
		this.source = source;
	}

}
