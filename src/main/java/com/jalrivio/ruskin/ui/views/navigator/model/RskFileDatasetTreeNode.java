/*
 * Tree node for one named dataset inside an RSK file. At construction it looks up that dataset's
 * id through the file's dataset DAO. When the dataset is read, it moves the shared dataset object
 * to that id and tells editors to redraw.
 */
package com.jalrivio.ruskin.ui.views.navigator.model;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.ui.views.navigator.view.NavigatorColumn;

import java.util.Objects;

import org.eclipse.jface.viewers.StructuredViewer;

public class RskFileDatasetTreeNode extends DatasetTreeNode {

	private final String datasetName;
	private final int datasetId;

	public RskFileDatasetTreeNode(IDataset dataset, StructuredViewer viewer,
			String datasetName) {
		super(dataset, viewer);
		this.datasetName = datasetName;
		this.datasetId = getDatasetId(dataset, datasetName);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		RskFileDatasetTreeNode other = (RskFileDatasetTreeNode) obj;
		// Equal nodes share name and id, so hashCode, which uses only these two, agrees with this
		// test.
		return super.equals(obj) && Objects.equals(this.datasetName, other.datasetName) &&
				Objects.equals(this.datasetId, other.datasetId);
	}

	@Override
	public String getColumnText(int columnIndex) {
		if (columnIndex == NavigatorColumn.NODE.getIndex()) {
			return datasetName;
		}

		return "";
	}

	@Override
	public IDataset getDataset() {
		RSKDataset dataset = ((RSKDataset) getOriginalObject());
		// The RSK dataset object is shared, so its id is moved to this node's id and an editor
		// plot update is sent synchronously; a repeated call with the same id sends no event.
		if (dataset.getId() != datasetId) {
			dataset.setId(datasetId);
			EventManager.sync(
					new EditorUpdateEvent(this, dataset, EditorUpdateEvent.UpdateRequest.UPDATE_PLOT));
		}
		return dataset;
	}

	public int getDatasetId(IDataset dataset, String datasetName) {
		// Queries the DAO of the file that owns the dataset, so the id comes from that file and
		// not from the dataset object.
		return dataset.getRskFile().getDaoManager().getDatasetDao().getDatasetId(datasetName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.datasetName, this.datasetId);
	}

}
