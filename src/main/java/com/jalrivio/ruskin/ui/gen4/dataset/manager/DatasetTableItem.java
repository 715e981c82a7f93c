/*
 * Holds a Dataset's label, its deployment time parsed from that label, thumbprint, sample count
 * and status as final fields, for use as row data in the dataset table. Its natural order puts
 * names that start with a digit first, newest first by descending string order, and then the other
 * names in ascending order.
 */
package com.jalrivio.ruskin.ui.gen4.dataset.manager;

import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.gen4.DatasetStatus;

public final class DatasetTableItem implements Comparable<DatasetTableItem> {

	/**
	 * Parsed from the label by FilenameUtils when the item is constructed. It is not taken from
	 * the dataset directly.
	 */
	private final Long deploymentMillis;
	private final int deploymentThumbprint;
	private final Long sampleCount;
	private final String fileName;
	private final DatasetStatus status;

	public DatasetTableItem(Dataset dataset) {
		this.fileName = dataset.getLabel();
		this.deploymentMillis = getDeploymentMillis(dataset);
		this.deploymentThumbprint = dataset.getDeploymentThumbprint();
		this.sampleCount = dataset.getSampleCount();
		this.status = dataset.getStatus();
	}

	public String getDeploymentLabel() {
		return this.fileName;
	}

	public Long getDeploymentMillis() {
		return this.deploymentMillis;
	}

	public String getFileName() {
		return this.fileName;
	}

	public Long getSampleCount() {
		return this.sampleCount;
	}

	public boolean hasDeploymentThumbprint() {
		// A zero thumbprint counts as missing metadata and makes the page show its warning.
		if(this.deploymentThumbprint != 0)
			return true;
		else
			return false;
	}

	public boolean isStatusOpen() {
		return this.status.isOpen();
	}

	public boolean isStatusPending() {
		// Pending means the dataset is open and has no samples yet.
		if(this.status.isOpen() && this.sampleCount == 0)
			return true;
		else
			return false;
	}

	/**
	 * Derives the deployment time from the dataset's file name
	 */
	private long getDeploymentMillis(Dataset dataset) {
		return FilenameUtils.getInstantFromDatasetFileName(dataset.getLabel());
	}

	@Override
	public int compareTo(DatasetTableItem o) {
		// For example, "2_b", "log" and "1_a" sort as "2_b", "1_a", "log": digit-led names come
		// first in descending order, then the rest ascending.
		boolean leftIsDigit = Character.isDigit(this.getFileName().charAt(0));
		boolean rightIsDigit = Character.isDigit(o.getFileName().charAt(0));

		if(leftIsDigit && !rightIsDigit)
			return -1;

		if(!leftIsDigit && rightIsDigit)
			return 1;

		/*
		 * Both are filenames from a deployment
		 * Newer deployments appear first
		 */
		if(leftIsDigit && rightIsDigit)
			return o.getFileName().compareTo(this.getFileName());

		/*
		 * Neither file name starts with a digit,
		 * default comparison is enough
		 */
		return this.getFileName().compareTo(o.getFileName());
	}
}
