/*
 * Callbacks registered through this package's ServerEvent manager: instrument removal by serial
 * number, addition with a hint map, and finished initialisation with a success flag.
 */
package com.jalrivio.ruskin.server.events.logger2;

import com.jalrivio.ruskin.server.rbrinstrument.logger2.IL2ServerModel;

import java.util.EventListener;
import java.util.Map;

public interface IServerBroadcastEventListener extends EventListener {

	public void instrumentRemoved(final String instrumentSerialNumber);

	public void instrumentAdded(IL2ServerModel instrument, Map<String, Object> hint);

	public void instrumentFinishedInitialisation(String serialNumber, boolean success);
}
