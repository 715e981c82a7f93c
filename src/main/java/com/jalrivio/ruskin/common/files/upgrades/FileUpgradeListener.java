package com.jalrivio.ruskin.common.files.upgrades;

/**
 * <p>
 * A listener for the progress of the file upgrade process.
 * </p>
 */
public interface FileUpgradeListener {

	/**
	 * Clean any allocated resources.
	 */
	void dispose();

	/**
	 * Update the size for the file upgrade progression.
	 * 
	 * @param numberOfChunks
	 *            the new size of the progression
	 */
	void updateNumberOfChunksSize(int numberOfChunks);

	/**
	 * Update the progress for the current file being upgraded.
	 */
	void updateProgress();

}
