/*
 * Callbacks registered through this package's ServerEvent manager: an instrument removed by serial
 * number, or added as a model with a hint map.
 */
package com.jalrivio.ruskin.server.events.mlm;

import com.jalrivio.ruskin.server.rbrinstrument.mlm.MLMServerModel;

import java.util.EventListener;
import java.util.Map;

public interface IServerBroadcastEventListener extends EventListener {

	public void instrumentRemoved(final String instrumentSerialNumber);

	public void instrumentAdded(MLMServerModel instrument, Map<String, Object> hint);
}
