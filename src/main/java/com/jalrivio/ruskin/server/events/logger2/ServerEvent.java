package com.jalrivio.ruskin.server.events.logger2;

import com.jalrivio.ruskin.server.events.ServerEventManager;

/**
 * A class to manage server events and their listeners
 *
 */
public class ServerEvent {
	
	private static ServerEventManager<IServerBroadcastEventListener> listenerManager;
	
	/**
	 * Gets the event manager
	 * @return the listener manager
	 */
	public static ServerEventManager<IServerBroadcastEventListener> getListenerManager() {
		if (listenerManager == null) {
			listenerManager = new ServerEventManager<IServerBroadcastEventListener>();
		}
		return listenerManager;
	}

}
