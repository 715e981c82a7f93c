/*
 * Receives progress notifications one IOProgressEvent at a time through handleIOProgress.
 */
package com.jalrivio.ruskin.data.io.event;

import java.util.EventListener;

public interface IOProgressListener extends EventListener {
	
	public void handleIOProgress(IOProgressEvent event);

}
