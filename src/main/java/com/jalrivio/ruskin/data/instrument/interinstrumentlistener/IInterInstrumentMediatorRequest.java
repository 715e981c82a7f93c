/*
 * Read-only view of a mediator request: its source, its type and the selected objects it carries.
 */
package com.jalrivio.ruskin.data.instrument.interinstrumentlistener;

import java.util.List;

public interface IInterInstrumentMediatorRequest {
	public List<Object> getSelectionObject();

	public Object getSource();

	public InterInstrumentMediatorRequest.InterInstrumentMediatorRequestType getType();
}
