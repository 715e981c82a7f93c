/*
 * Wraps a dataset as an editor input by keeping only its file path, and looks the dataset up again
 * in DatasetRegistry whenever it is needed. equals and getAdapter go through that lookup,
 * getContent opens the file at the path, and name, tooltip and hash come from the path string.
 * After dispose clears the path, lookups find no dataset and getContent returns null.
 */
package com.jalrivio.ruskin.ui;

import com.jalrivio.ruskin.data.dataset.DatasetRegistry;
import com.jalrivio.ruskin.data.dataset.IDataset;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;

public class DataSetEditorInput implements IInputStreamEditorInput {
	/**
	 * The path is the only state held, so a dataset removed from the registry is no longer found
	 * by this input.
	 */
	private String model;
	
	public DataSetEditorInput(IDataset dataSet) {
		this.model = dataSet.getFileFullPath();
	}

	public void dispose() {
		this.model = null;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DataSetEditorInput) {
			// Equality is dataset equality only when this input resolves to a registered dataset;
			// otherwise it falls back to identity.
			if (this.model != null && this.getDataset() != null)
				return this.getDataset().equals(((DataSetEditorInput) obj).getDataset());
		}
		return super.equals(obj);
	}

	@Override
	public boolean exists() {
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// The dataset is checked first, so asking for IDataset or one of its supertypes returns
		// the registered dataset; other types go to the platform adapter manager.
		if (adapter.isInstance(this.getDataset())) {
            return adapter.cast(this.getDataset());
        }

        return (T) Platform.getAdapterManager().getAdapter(this, adapter);

	}

	@Override
	public InputStream getContent() throws IOException {
		if (this.model != null) {
			return new FileInputStream(this.model);
		}
		return null;
	}

	public IDataset getDataset() {
		// Linear scan comparing paths without regard to case, so "C:\Data\a.rsk" matches
		// "c:\data\A.RSK"; the first match wins, and null is returned when none matches.
		for (IDataset ds : DatasetRegistry.getDatasets())
			if (ds.getFileFullPath().equalsIgnoreCase(this.model))
				return ds;
		return null;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		return this.model;
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return this.getName();
	}

	@Override
	public int hashCode() {
		return this.model.hashCode();
	}
}
