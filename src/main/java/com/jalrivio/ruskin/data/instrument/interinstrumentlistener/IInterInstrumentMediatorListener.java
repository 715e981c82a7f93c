/*
 * Callback that a colleague implements to receive requests dispatched by a mediator.
 */
package com.jalrivio.ruskin.data.instrument.interinstrumentlistener;

public interface IInterInstrumentMediatorListener {
	public void performRequest(IInterInstrumentMediatorRequest request);
}
