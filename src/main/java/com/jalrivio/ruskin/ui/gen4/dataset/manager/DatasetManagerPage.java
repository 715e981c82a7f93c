/*
 * Builds an editor page that lists one instrument's datasets in a checkable table, with Download
 * and Delete buttons, a progress bar with a timer label and a metadata warning label, and puts a
 * factory download options card beside them. The subscribed handlers ignore events for other
 * instruments. Otherwise they rebuild the table from the instrument's current datasets, reset the
 * buttons, or update the progress display. Button enablement comes from selection listeners on the
 * table, so after each change the page fires a synthetic SWT.Selection event to make those
 * listeners recompute. Each time the page becomes active, a new background thread runs the dataset
 * polling runnable.
 */
package com.jalrivio.ruskin.ui.gen4.dataset.manager;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.instrument.dataset.DatasetInterrogatedEvent;
import com.jalrivio.ruskin.common.events.instrument.dataset.DatasetInterrogationFinishedEvent;
import com.jalrivio.ruskin.common.events.instrument.dataset.DatasetInterrogationStartedEvent;
import com.jalrivio.ruskin.common.events.instrument.dataset.DatasetRemovedEvent;
import com.jalrivio.ruskin.common.events.instrument.dowload.DownloadCancelledEvent;
import com.jalrivio.ruskin.common.events.instrument.dowload.DownloadRequestedEvent;
import com.jalrivio.ruskin.common.events.ui.DownloadProgressUpdateEvent;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.gen4.dataset.manager.listener.DeleteDatasetSelectionListener;
import com.jalrivio.ruskin.ui.gen4.dataset.manager.listener.DownloadDatasetSelectionListener;
import com.jalrivio.ruskin.ui.gen4.dataset.table.DatasetSelectionTable;
import com.jalrivio.ruskin.ui.gen4.dataset.table.DisableDatasetDeletionListener;
import com.jalrivio.ruskin.ui.gen4.dataset.table.DisableDatasetDownloadListener;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.model.gen4.Gen4FormPage;
import com.jalrivio.ruskin.ui.swt.widgets.Label;
import com.jalrivio.ruskin.ui.table.SelectionTable;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.RBRProgressBar;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;
import com.jalrivio.ruskin.ui.widgets.custom.card.Card;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EventListener;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.forms.editor.FormEditor;

public class DatasetManagerPage extends Gen4FormPage {

	/**
	 * Stays null until createContent runs, which is why refresh and selectLatestDataset check it
	 * before use.
	 */
	private SelectionTable datasetTable;
	private Button downloadButton;
	private Button deleteButton;
	private ProgressBar downloadProgressBar;
	private Label timerLabel;
	private Label warningLabel;

	public DatasetManagerPage(final FormEditor editor, final String id, final String title, final Gen4ClientModel instrument) {
		super(editor, id, title, instrument);
	}

	/**
	 * Restores the Download label and re-runs the table selection listeners, then rebuilds the
	 * rows.
	 */
	@Subscribe
	public void handle(final DatasetInterrogationStartedEvent event) {
		if(!event.isFor(instrument))
			return;

		resetButtons();
		refresh();
	}

	@Subscribe
	public void handle(final DatasetInterrogatedEvent event) {
		if(!event.isFor(instrument))
			return;

		refresh();
	}

	@Subscribe
	public void handle(final DatasetInterrogationFinishedEvent event) {
		if(!event.isFor(instrument))
			return;

		refresh();
	}

	@Subscribe
	public void handle(final DatasetRemovedEvent event) {
		if(!event.isFor(instrument))
			return;

		refresh();
	}

	@Subscribe
	public void handle(final DownloadCancelledEvent event) {
		if(!event.isFor(instrument))
			return;

		resetButtons();
		resetProgressBar();
	}

	@Subscribe
	public void handle(final DownloadRequestedEvent event) {
		// Only Delete is disabled here. Download stays enabled, and the progress handler switches
		// its label to the cancel text once updates arrive.
		if(!event.isFor(instrument) || !WidgetUtilities.isAccessible(deleteButton) || !WidgetUtilities.isAccessible(downloadButton))
			return;

		deleteButton.setEnabled(false);
	}

	@Subscribe
	public void handle(final DownloadProgressUpdateEvent event) {
		// Updates that arrive after a cancel or a failure are dropped, so they cannot make the bar
		// and timer visible again after the cancel handler hid them.
		if(!event.isFor(instrument) || !WidgetUtilities.isAccessible(downloadProgressBar) || !WidgetUtilities.isAccessible(timerLabel)
			|| instrument.wasDownloadCanceled() || instrument.didDownloadFail()) {
			return;
		}

		// The text check means the label is set and laid out only on the first update of a
		// download, not on every tick.
		if(instrument.isDownloading() && !downloadButton.getText().equals(Messages.L2EnableListener_CANCEL_LABEL)) {
			downloadButton.setText(Messages.L2EnableListener_CANCEL_LABEL);
			downloadButton.requestLayout();
		}

		if(!downloadProgressBar.isVisible()) {
			downloadProgressBar.setVisible(true);
			timerLabel.setVisible(true);
		}

		downloadProgressBar.setSelection(event.getProgress());

		String additionalInfo = "";

		// Developer builds append rate and remaining size, for example 2.34 and 10.0 give " : 2.3
		// MB/s : 10.0 MB". One negative value still prints, as -1.0, when the other is
		// non-negative.
		if(RuntimeOptions.isDeveloper() && (event.getTransferRateInMb() >= 0 || event.getSizeRemainingInMb() >= 0))
			additionalInfo += String.format(" : %.1f MB/s : %.1f MB", event.getTransferRateInMb(), event.getSizeRemainingInMb());

		String timerText = TimeUtils.formatDuration(event.getTimeRemainingEstimateMillis()) + additionalInfo;

		if(!StringUtilities.isNullOrEmpty(event.getMessage())) {
			// With progress 0 and remaining size -1, the label shows only the message. Otherwise,
			// for example at progress 40, it shows the message, a space and then the duration.
			if(event.getProgress() == 0 && event.getSizeRemainingInMb() == -1)
				timerText = event.getMessage();
			else
				timerText = event.getMessage() + " " + timerText;
		}

		timerLabel.setText(timerText);
		timerLabel.requestLayout();
	}

	@Override
	protected void createContent(Composite parent) {
		// Two columns: the dataset card on the left and the factory download card on the right.
		Composite panel = RBRComposite.getColumned(parent, 2);

		createDatasetManager(panel);
		createFactoryDownloadComposite(panel);
		// This must come after createDatasetManager, because the listeners are built with the
		// button references created there.
		addListeners(datasetTable.getTable());
		// The initial check also fires SWT.Selection, so the listeners set the first enabled state
		// of the buttons.
		selectLatestDataset();
	}

	@Override
	public void setActive(boolean active) {
		super.setActive(active);
		if(!active)
			return;

		// Every activation starts another polling thread. Deactivation only returns early and
		// starts nothing.
		startOpenDatasetSizePolling();
	}

	private void addListeners(Table table) {
		table.addSelectionListener(new DisableDatasetDeletionListener(deleteButton, this));
		table.addSelectionListener(new DisableDatasetDownloadListener(downloadButton, this));
	}

	private void createButtonBar(Composite parent) {
		Composite buttonBar = RBRComposite.getColumned(parent, 4);

		// Each button's listener gets the dataset table and the instrument. This is why the table
		// must exist before createButtonBar runs.
		downloadButton = RBRButton.getPush(buttonBar, false, Messages.L2InformationPage_DOWNLOAD, new EventListener[] {new DownloadDatasetSelectionListener(datasetTable, getInstrument())});
		deleteButton = RBRButton.getPush(buttonBar, false, Messages.DatasetManagerPage_DELETE, new EventListener[] {new DeleteDatasetSelectionListener(datasetTable, getInstrument())});

		// Both buttons start disabled with the interrogating tooltip until a selection event lets
		// the table listeners decide.
		downloadButton.setEnabled(false);
		deleteButton.setEnabled(false);
		downloadButton.setToolTipText(Messages.DisableDatasetDownloadListener_DATASETS_INTERROGATING_TOOLTIP);
		deleteButton.setToolTipText(Messages.DisableDatasetDownloadListener_DATASETS_INTERROGATING_TOOLTIP);

		createProgressBar(buttonBar);
		createWarningLabel(parent);
	}

	private void createDatasetManager(Composite parent) {
		createDatasetManagementTable(parent);
	}

	private void createDatasetManagementTable(Composite parent) {
		Composite tableComposite = new Card(parent);

		// The table has to be assigned before createButtonBar, because the download and delete
		// listeners are constructed with it.
		datasetTable = new DatasetSelectionTable(tableComposite, getDatasets());
		createButtonBar(tableComposite);
	}

	private void createFactoryDownloadComposite(Composite parent) {
		Card card = new Card(parent);

		// The composite builds itself into the card and is not kept. It hides the card when the
		// factory role is absent.
		new FactoryDownloadComposite(card, (Gen4ClientModel)instrument);
	}

	private void createProgressBar(Composite parent) {
		Composite progressArea = RBRComposite.get(parent);

		// The maximum of 100 means each event's progress is read as a percentage. The bar stays
		// hidden until the first progress update.
		downloadProgressBar = RBRProgressBar.get(progressArea, 100);
		downloadProgressBar.setVisible(false);

		timerLabel = RBRLabel.getDescription(progressArea, "");
	}

	private void createWarningLabel(Composite parent) {
		warningLabel = RBRLabel.getWarning(RBRComposite.get(parent));
	}

	/**
	 * Each dataset is wrapped and sorted by DatasetTableItem order: names starting with a digit
	 * come first in descending order, then the other names in ascending order.
	 */
	private Object[] getDatasets() {
		return getInstrument().getDatasets().stream()
			.map(DatasetTableItem::new)
			.sorted()
			.toArray();
	}

	private void refresh() {
		// Events can arrive before the table exists or after it is disposed. In both cases nothing
		// is rebuilt.
		if(Objects.isNull(datasetTable) || !WidgetUtilities.isAccessible(datasetTable.getTable()))
			return;

		// Checked states are captured by dataset name before the input is replaced and are reapplied
		// to the rows holding the same datasets afterwards.
		boolean[] previousSelections = datasetTable.getTableSelections();
		Set<String> checkedDatasets = datasetTable.getTableItems().stream()
			.filter(item -> item.getChecked() && item.getData() instanceof DatasetTableItem)
			.map(item -> ((DatasetTableItem)item.getData()).getFileName())
			.collect(Collectors.toSet());

		TableViewer viewer = datasetTable.getViewer();
		viewer.setInput(getDatasets());

		datasetTable.refresh();
		// An empty flag array is passed through unchanged, so selectDatasets falls back to
		// checking the latest dataset. Otherwise the flags are rebuilt by name so they follow the
		// new row order.
		if(previousSelections.length > 0)
			previousSelections = getSelectionsFor(checkedDatasets);
		selectDatasets(previousSelections);
		updateWarningLabel();
	}

	/**
	 * Returns one flag per current row. For example, checked names {"A"} over rows [B, A] give
	 * [false, true]. Rows without DatasetTableItem data get false.
	 */
	private boolean[] getSelectionsFor(Set<String> checkedDatasets) {
		List<TableItem> items = datasetTable.getTableItems();
		boolean[] selections = new boolean[items.size()];
		for(int i = 0; i < selections.length; i++) {
			Object data = items.get(i).getData();
			selections[i] = data instanceof DatasetTableItem && checkedDatasets.contains(((DatasetTableItem)data).getFileName());
		}
		return selections;
	}

	private void resetButtons() {
		if(!WidgetUtilities.isAccessible(deleteButton) || !WidgetUtilities.isAccessible(downloadButton))
			return;

		downloadButton.setText(Messages.L2InformationPage_DOWNLOAD);
		downloadButton.requestLayout();

		// The synthetic selection makes the disable listeners recompute both buttons' enabled
		// state after the label reset.
		datasetTable.getTable().notifyListeners(SWT.Selection, new Event());
	}

	private void resetProgressBar() {
		if(!WidgetUtilities.isAccessible(downloadProgressBar) || !WidgetUtilities.isAccessible(timerLabel))
			return;

		downloadProgressBar.setSelection(0);
		downloadProgressBar.setVisible(false);
		timerLabel.setVisible(false);
	}

	private void selectDatasets(boolean[] previousSelections) {
		List<TableItem> items = datasetTable.getTableItems();

		// An empty table still notifies the listeners, so they can update the buttons when no rows
		// remain.
		if(items.isEmpty()) {
			datasetTable.getTable().notifyListeners(SWT.Selection, new Event());
			return;
		}

		if(previousSelections.length == 0) {
			selectLatestDataset();
			return;
		}

		// Restoring stops at the shorter length; for example 3 saved flags and 5 rows set only the
		// first 3 rows.
		for(int i = 0; i < previousSelections.length && i < items.size(); i++) {
			TableItem item = items.get(i);
			item.setChecked(previousSelections[i]);
		}

		// The listeners are notified only after every restored check state is applied.
		datasetTable.refresh();
		datasetTable.getTable().notifyListeners(SWT.Selection, new Event());
	}

	private void selectLatestDataset() {
		if(Objects.isNull(datasetTable))
			return;

		List<TableItem> items = datasetTable.getTableItems();
		if(items.isEmpty())
			return;

		// All checks are cleared first, so only the row with the greatest deployment time ends up
		// checked.
		datasetTable.setAllChecked(false);
		items.stream()
			.filter(item -> item.getData() instanceof DatasetTableItem)
			.max(Comparator.comparingLong(item -> ((DatasetTableItem)item.getData()).getDeploymentMillis()))
			.ifPresent(item -> item.setChecked(true));

		datasetTable.refresh();
		datasetTable.getTable().notifyListeners(SWT.Selection, new Event());
	}

	private void startOpenDatasetSizePolling() {
		// The thread is named with the instrument serial ID, started, and not kept by the page.
		new Thread(
			new PollDatasetRunnable(getInstrument(), this),
			String.format("%s dataset polling thread", getInstrument().getSerialID())
		).start();
	}

	private void updateWarningLabel() {
		if(!WidgetUtilities.isAccessible(warningLabel))
			return;

		// The warning appears if any row has a zero thumbprint. An empty table passes allMatch and
		// clears the label.
		boolean areAllDeploymentThumbprintsValid = Arrays.stream(datasetTable.getTable().getItems())
			.map(Widget::getData)
			.filter(DatasetTableItem.class::isInstance)
			.map(DatasetTableItem.class::cast)
			.allMatch(DatasetTableItem::hasDeploymentThumbprint);

		warningLabel.setText(areAllDeploymentThumbprintsValid ? "" : Messages.DatasetManagerPage_MISSING_DATASET_METADATA_WARNING);
		warningLabel.requestLayout();
	}
}
