package com.jalrivio.ruskin.data.dataset;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.dataset.DatasetAddedEvent;
import com.jalrivio.ruskin.common.events.dataset.DatasetRemovedEvent;
import com.jalrivio.ruskin.common.events.editor.SpotlightChangedEvent;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.database.sqlite.manager.ConnectionManager;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * DatasetRegistry is a singleton used to keep track of Datasets loaded into memory.
 */
public class DatasetRegistry {
	/**
	 * Synchronized wrappers protect single calls only; iterating over these sets, as the loops
	 * below do, is not guarded by their lock.
	 */
	private final static Set<IDataset> datasets = Collections.synchronizedSet(new HashSet<IDataset>());
	private final static Set<IDataset> liveDatasets = Collections.synchronizedSet(new HashSet<IDataset>());

	private final static DatasetRegistry singleton = new DatasetRegistry();

	/**
	 * Adds a dataset to the registry.
	 * 
	 * @param dataset
	 *            the dataset to add
	 */
	public static void add(final IDataset dataset) {
		add(dataset, false);
	}

	/**
	 * Adds a dataset to the registry.
	 * 
	 * @param dataset
	 *            the dataset to add
	 * @param live
	 *            whether the dataset is live
	 */
	public static void add(final IDataset dataset, final boolean live) {
		if (dataset == null) {
			return;
		}
		// A dataset whose plain filename matches one already in the same set replaces it, so each
		// set keeps at most one dataset per filename; a null filename never matches.
		final Set<IDataset> set = live ? liveDatasets : datasets;
		final Set<IDataset> removals = new HashSet<>();
		set.stream() //
				.filter(d -> {
					return d != null //
									&& dataset.getFilenamePlain() != null //
									&& dataset.getFilenamePlain().equals(d.getFilenamePlain());
				}) //
				.forEach(d -> removals.add(d));

		removals.forEach(d -> {
			// The connection is kept for a replaced dataset because the new dataset with the same
			// filename may still use it.
			DatasetRegistry.remove(d, live, false);
		});
		final boolean added = set.add(dataset);

		// Only non-live datasets raise added and spotlight events; live additions are silent.
		if (added && !live) {
			new EventManager()
					.send(new DatasetAddedEvent(DatasetRegistry.singleton, dataset));
			new EventManager()
					.send(new SpotlightChangedEvent(DatasetRegistry.singleton, dataset));

		}
	}

	/**
	 * Adds a live dataset to the registry.
	 * 
	 * @param dataset
	 *            the dataset to add
	 */
	public static void addLiveDataset(final IDataset dataset) {
		add(dataset, true);
	}

	/**
	 * Gets all datasets in the registry.
	 * 
	 * @return all datasets in the registry
	 */
	public static Set<IDataset> getDatasets() {
		return getDatasets(false);
	}

	/**
	 * Gets all datasets of a particular type in the registry.
	 * 
	 * @param live
	 *            whether live datasets should be returned
	 * @return all datasets of a particular type in the registry
	 */
	public static Set<IDataset> getDatasets(final boolean live) {
		return Collections.unmodifiableSet(live ? liveDatasets : datasets);
	}

	/**
	 * Gets all live datasets in the registry.
	 * 
	 * @return all live datasets in the registry
	 */
	public static Set<IDataset> getLiveDatasets() {
		return getDatasets(true);
	}


	public static boolean isLiveDatasetAlreadyOpen(String path) {
		for (IDataset d : liveDatasets) {
			// Paths are made absolute and normalized on both sides so that relative or differently
			// written forms of one file still match.
			if (Paths.get(d.getFileFullPath()).toAbsolutePath().normalize().equals(Paths.get(path).toAbsolutePath().normalize())) {
				return true;
			}
		}
		return false;
	}

	public static void releaseFileIfNotOpen(String absoluteFilePath) {
		// The connection is released only when neither set holds an RSK dataset for this exact
		// path string.
		if (getDataset(absoluteFilePath)==null)
			ConnectionManager.remove(absoluteFilePath);
	}

	/**
	 * Removes a dataset from the registry.
	 * 
	 * @param dataset
	 *            the dataset to remove
	 * @return whether a dataset was removed from the registry
	 */
	public static boolean remove(final IDataset dataset) {
		return remove(dataset, false, true);
	}

	/**
	 * Removes a dataset from the registry.
	 * 
	 * @param dataset
	 *            the dataset to remove
	 * @param live
	 *            whether the dataset to remove is live
	 * @return whether the dataset was removed
	 */
	public static boolean remove(final IDataset dataset, final boolean live, boolean removeConnection) {
		if (dataset == null) {
			// A null dataset reports true, as if something was removed.
			return true;
		}
		final Set<IDataset> set = live ? liveDatasets : datasets;
		final boolean removed = set.remove(dataset);
		if (removed && !live) {
			new EventManager()
					.send(new DatasetRemovedEvent(DatasetRegistry.singleton, dataset));
		}
		if (removed) {
			// Only RSK datasets are closed on removal; other dataset types stay open.
			if(dataset instanceof RSKDataset) {
				dataset.close();
			}
			
			if (removeConnection)
				ConnectionManager.remove(dataset.getFileFullPath());
		}
		return removed;
	}

	public static void removeIfExists(final String absoluteFilePath) {
		IDataset dataset = getDataset(absoluteFilePath);

		if (dataset != null) {
			remove(dataset);
		}

	}

	/**
	 * Removes a live dataset from the registry.
	 * 
	 * @param dataset
	 *            the dataset to remove
	 * @return whether the dataset was removed
	 */
	public static boolean removeLiveDataset(final IDataset dataset) {
		return remove(dataset, true, true);
	}

	/**
	 * Live datasets are searched first, so a live dataset wins over a non-live one with the same
	 * path. The path must match exactly, with no normalization, and only RSKDataset instances are
	 * returned.
	 */
	public static RSKDataset getDataset(String file) {
		for(IDataset dataset : liveDatasets)
		{
			if(dataset instanceof RSKDataset && dataset.getFileFullPath().equals(file))
				return (RSKDataset) dataset;
		}
		
		for(IDataset dataset : datasets)
		{
			if(dataset instanceof RSKDataset && dataset.getFileFullPath().equals(file))
				return (RSKDataset) dataset;
		}
		
		return null;
	}

}
