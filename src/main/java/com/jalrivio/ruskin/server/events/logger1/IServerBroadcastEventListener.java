/*
 * Callbacks registered through this package's ServerEvent manager: instrument removal by serial
 * number, addition of a model with a hint map, and finished initialisation.
 */
package com.jalrivio.ruskin.server.events.logger1;

import com.jalrivio.ruskin.server.rbrinstrument.logger.L1ServerModel;

import java.util.EventListener;
import java.util.Map;

public interface IServerBroadcastEventListener extends EventListener {

	public void instrumentRemoved(final String instrumentSerialNumber);

	public void instrumentAdded(L1ServerModel instrument, Map<String, Object> hint);

	public void instrumentFinishedInitialisation(String serialNumber);

}
