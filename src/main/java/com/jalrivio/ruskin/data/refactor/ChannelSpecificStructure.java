/*
 * Minimal contract for a channel-specific structure, exposing only an integer type code.
 */
package com.jalrivio.ruskin.data.refactor;

public interface ChannelSpecificStructure {
	int getChannelSpecificStructureType();
}
