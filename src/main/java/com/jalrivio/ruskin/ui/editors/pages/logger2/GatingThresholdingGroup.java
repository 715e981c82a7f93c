/*
 * Builds a read-only SWT group showing a dataset's gate condition and, when thresholding is
 * enabled, its channel, condition, value and interval. create makes the group inside the given
 * parent; update disposes that group and rebuilds it from the dataset's current state. The parent
 * and dataset are fixed at construction and checked for null there.
 */
package com.jalrivio.ruskin.ui.editors.pages.logger2;

import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRText;

import java.util.Objects;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class GatingThresholdingGroup
{
	/**
	 * Null until create runs, so update must not be called before create.
	 */
	private Group gatingThresholdGroup;
	private final Composite parent;
	private final RSKDataset dataset;


	public GatingThresholdingGroup(Composite parent, RSKDataset dataset)
	{
		this.parent = Objects.requireNonNull(parent);
		this.dataset = Objects.requireNonNull(dataset);
	}


	public void create()
	{
		gatingThresholdGroup = RBRGroup.get(parent, Messages.RSKDatasetOverviewPage_GATE_GROUP_LABEL);
		createGating(gatingThresholdGroup);
		createThresholdingComposite(gatingThresholdGroup);
		// Asks the parent's layout to account for the new group and its rows.
		gatingThresholdGroup.requestLayout();
	}


	public void update()
	{
		gatingThresholdGroup.dispose();
		create();
	}


	private void createGating(Composite parent)
	{
		RBRText.getReadOnly(parent, Messages.RSKDatasetOverviewPage_GATE_LABEL, dataset.getGateCondition().getName());
	}


	private void createThresholdingComposite(Composite parent)
	{
		// With thresholding disabled only the gate row is shown.
		if (!dataset.getThresholdingInformation().isEnabled())
		{
			return;
		}

		RBRText.getReadOnly(parent, Messages.RSKDatasetOverviewPage_THRESHOLDING_CHANNEL_LABEL, getThresholdingChannel());
		RBRText.getReadOnly(parent, Messages.RSKDatasetOverviewPage_THRESHOLDING_CONDITION_LABEL, getThresholdingCondition());
		RBRText.getReadOnly(parent, Messages.RSKDatasetOverviewPage_THRESHOLDING_VALUE_LABEL, getThresholdingValue());
		RBRText.getReadOnly(parent, Messages.RSKDatasetOverviewPage_THRESHOLDING_INTERVAL_LABEL, getThresholdingInterval());
	}


	private String getThresholdingChannel()
	{
		// Subtracts one before the lookup, so a thresholding channel index of 1 selects measured
		// channel 0.
		return dataset.getMeasuredChannel(dataset.getThresholdingInformation().getChannelIndex() - 1).getKey().toString();
	}


	private String getThresholdingCondition()
	{
		return dataset.getThresholdingInformation().getThresholdingCondition().getName();
	}


	private String getThresholdingInterval()
	{
		return String.valueOf(dataset.getThresholdingInformation().getInterval());
	}


	private String getThresholdingValue()
	{
		return String.valueOf(dataset.getThresholdingInformation().getValue());
	}
}
