/*
 * Contract for reading, setting and stepping a selected channel index.
 */
package com.jalrivio.ruskin.ui.editors.pages.logger2;

public interface ChannelSelection
{
	int getSelectedChannelIndex();


	void incrementSelectedChannelIndex();


	void setSelectedChannelIndex(int index);
}
