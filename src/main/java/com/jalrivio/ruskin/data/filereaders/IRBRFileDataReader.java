/*
 * Declares file readers that expose a RuskinDataset, a readData step that may throw
 * RBRFileException, progress reporting and close.
 */
package com.jalrivio.ruskin.data.filereaders;

import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.io.IRBRRunnableWithProgress;

public interface IRBRFileDataReader extends IRBRRunnableWithProgress, AutoCloseable {
	
	RuskinDataset getDataset();

	public void readData() throws RBRFileException;
	
}
