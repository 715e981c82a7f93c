/*
 * Listener for tcal instrument broadcasts: told when an instrument is added, with its model, or
 * removed, by id.
 */
package com.jalrivio.ruskin.server.events.tcal;

import com.jalrivio.ruskin.server.rbrinstrument.tcal.TCalModel;

import java.util.EventListener;

public interface IServerBroadcastEventListener extends EventListener {
	public void instrumentAdded(TCalModel instrument);
	public void instrumentRemoved(String id);
}
