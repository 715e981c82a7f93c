/*
 * Lazily created singleton that keeps one mediator per source object in a HashMap, so keys match
 * by equals and hashCode. getMediator creates and registers a mediator on first lookup.
 * removeMedator and dispose clear a mediator's colleagues before dropping it from the map.
 */
package com.jalrivio.ruskin.data.instrument.interinstrumentlistener;

import java.util.HashMap;
import java.util.Map;

public class InterInstrumentMediatorListenerManager {

	private static InterInstrumentMediatorListenerManager instance;

	public static InterInstrumentMediatorListenerManager getInstance() {
		if (instance == null) {
			instance = new InterInstrumentMediatorListenerManager();
		}

		return instance;
	}

	private final Map<Object, InterInstrumentMediatorListener> mediatorMap;

	private InterInstrumentMediatorListenerManager() {
		mediatorMap = new HashMap<Object, InterInstrumentMediatorListener>();
	}

	private InterInstrumentMediatorListener createMediator(Object sourceObject) {
		InterInstrumentMediatorListener mediator = new InterInstrumentMediatorListener();
		mediatorMap.put(sourceObject, mediator);

		return mediator;
	}

	public void dispose() {
		// Each mediator's colleague list is cleared first, so anyone still holding a mediator
		// finds it empty.
		for (InterInstrumentMediatorListener mediator : mediatorMap.values()) {
			disposeMediator(mediator);
		}

		mediatorMap.clear();
	}

	private void disposeMediator(InterInstrumentMediatorListener mediator) {
		if (mediator != null) {
			mediator.dispose();
		}
	}

	/**
	 * Never returns null: an unknown source gets a new mediator, which later calls with the same
	 * key reuse.
	 */
	public InterInstrumentMediatorListener getMediator(Object sourceObject) {
		InterInstrumentMediatorListener mediator = mediatorMap
				.get(sourceObject);
		if (mediator == null) {
			mediator = createMediator(sourceObject);
		}

		return mediator;
	}

	public void registryUpdated() {
	}

	/**
	 * For an unknown source, the lookup yields null, disposeMediator ignores it, and remove does
	 * nothing.
	 */
	public void removeMedator(Object sourceObject) {
		InterInstrumentMediatorListener mediator = mediatorMap.get(sourceObject);
		disposeMediator(mediator);

		mediatorMap.remove(sourceObject);
	}

}
