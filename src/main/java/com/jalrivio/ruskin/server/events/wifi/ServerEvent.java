/*
 * Gives static access to one shared wifi broadcast listener manager, created lazily, and a
 * shortcut for registering a listener with it.
 */
package com.jalrivio.ruskin.server.events.wifi;

import com.jalrivio.ruskin.server.events.ServerEventManager;

public class ServerEvent {


	private static ServerEventManager<IServerBroadcastEventListener> listenerManager ;

	public static ServerEventManager<IServerBroadcastEventListener> getListenerManager() {
		// Created on the first call; the getter and addListenerObject then share this same
		// instance.
		if ( listenerManager == null) {
			listenerManager = new ServerEventManager<IServerBroadcastEventListener>() ;
		}
		return listenerManager;	
	}

	public static void addListenerObject(IServerBroadcastEventListener listener) {
		getListenerManager().addListenerObject(listener) ;
	}
}
