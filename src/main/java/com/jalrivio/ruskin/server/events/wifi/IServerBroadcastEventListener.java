/*
 * Listener for wifi instrument broadcasts: given the added instrument's protocol model with a
 * property map, or the removed instrument's id.
 */
package com.jalrivio.ruskin.server.events.wifi;

import com.jalrivio.ruskin.server.common.ServerProtocolModel;

import java.util.EventListener;
import java.util.Map;

public interface IServerBroadcastEventListener extends EventListener {
	public void instrumentAdded(ServerProtocolModel instrument, Map<String, Object> properties);
	public void instrumentRemoved(String id);
}
