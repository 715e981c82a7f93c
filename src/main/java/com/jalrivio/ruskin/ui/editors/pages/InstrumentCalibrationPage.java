/*
 * Shows an instrument's calibration coefficients in an editor page with two tabs: an editable
 * table of the current calibration and a read-only table of past calibration episodes. Every table
 * row is an Object[] whose slot 0 holds the time (a Long on the first row of a set, an empty
 * string on the others), slot 1 the parameter name, and slots 2 onward the coefficients.
 * viewUpdate reads the instrument into the current table. Cell edits and clipboard pastes change
 * those row arrays in place and enable the store and revert buttons when they differ from the
 * calibrations array, and StoreCalibrationListener writes the rows back to the instrument. A
 * background UpdateThread polls the logging and download state once a second while the page is
 * active, and the pauseThread flag holds it off during history retrieval and expiry checks. Worker
 * threads reach widgets only through Display.asyncExec, with each such block first checking
 * parent.isDisposed.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.cal.RinkoDisolvedOxygenCalibration;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.filewriters.HistoryFileDataWriter;
import com.jalrivio.ruskin.data.io.IRBRRunnableWithProgress;
import com.jalrivio.ruskin.data.io.event.IOProgressEvent;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.IOProgressListener;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;
import com.jalrivio.ruskin.ui.actions.RequestForCalibrationQuoteDialog;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.editors.CalibrationUtil;
import com.jalrivio.ruskin.ui.editors.PropertiesEditor;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRForm;
import com.jalrivio.ruskin.ui.widgets.RBRTabFolder;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * The constructor only stores the editor, the instrument and the page index. The widgets, shell,
 * parent and formats are created in createFormContent, so every listener and worker here assumes
 * that method has already run.
 */
public class InstrumentCalibrationPage extends FormPage {

	/**
	 * Edits one coefficient column of the current table. index is the position in the row array,
	 * so 2 is C0 and 9 is C7, which is one less than the table column that shows it because of the
	 * blank leading column.
	 */
	private class CalibrationEditingSupport extends EditingSupport {

		private final CellEditor textEditor;
		private final int index;

		public CalibrationEditingSupport(TableViewer viewer, int index) {
			super(viewer);
			textEditor = new TextCellEditor(viewer.getTable());
			this.index = index;
		}

		@Override
		protected boolean canEdit(Object element) {

			Object[] row = (Object[]) element;
			// A cell is editable only when the row reaches that slot and the slot holds a value.
			// For example, a 4-coefficient row has length 6, so in an 8-coefficient layout slots 6
			// to 9 stay read-only.
			if (row.length > index && row[index] != null) {
				return true;
			}

			return false;

		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			return textEditor;
		}

		@Override
		protected Object getValue(Object element) {
			Object[] row = (Object[]) element;
			// The editor opens with the same engineering-format text that the label provider
			// displays, so the user edits what they see.
			return CalibrationUtil.getCalibrationCoefficentEngineeringFormat(row[index]);
		}

		@Override
		protected void setValue(Object element, Object value) {

			Boolean updateTable = false;
			Boolean enableButtons = false;

			try {
				Object[] row = (Object[]) element;

				// Parsing happens before any row is touched, so non-numeric text goes straight to
				// the NumberFormatException handler and leaves the table and buttons unchanged.
				Double dvalue = Double.parseDouble(value.toString());
				ArrayList<Object[]> newcalibrationList = new ArrayList<Object[]>();

				ArrayList<Object[]> calibrationList = (ArrayList<Object[]>) calibrationTableViewer
						.getInput();
				for (int i = 0; i < calibrationList.size(); i++) {
					Object[] TableRow = calibrationList.get(i);
					// Rows are matched by content with Arrays.equals, not by identity. Every row
					// whose contents equal the edited row receives the new value.
					if (Arrays.equals(row, TableRow)) {
						// Only a real change marks the table for refresh. Typing the same number
						// back leaves the viewer input alone, but the button check below still
						// runs.
						if (!dvalue.equals(TableRow[index])) {
							updateTable = true;

							// The value is written into the shared row array itself, so the
							// viewer's old input list already holds the edit before setInput is
							// called.
							TableRow[index] = dvalue;
						}
					}
					newcalibrationList.add(TableRow);
				}
				if (updateTable) {
					// Setting a fresh list makes the viewer rebuild every row, which repaints the
					// edited cell through the label provider.
					calibrationTableViewer.setInput(newcalibrationList);
				}
				/*
				 * determine whether to set button enabled. Do this by comparing
				 * the new array of coefficients with the original
				 */
				for (int i = 0; i < calibrations.length; i++) {

					double[] newCals = null;
					double[] oldCals = calibrations[i].getCoefficients();

					// Table row i is compared with calibrations[i], so the row order built by
					// viewUpdate must match the order of the calibrations array.
					row = newcalibrationList.get(i);
					/*
					 * First 2 values are date and channel
					 */
					newCals = new double[row.length - 2];
					for (int j = 0; j < newCals.length; j++) {
						// The cast requires every coefficient slot from column 2 on to hold a
						// Double.
						newCals[j] = (Double) row[j + 2];
					}

					/*
					 * Check if cals are not equal, if so break, we can enable
					 * buttons
					 */
					if (!Arrays.equals(newCals, oldCals)) {
						// Example: stored coefficients {1.0, 2.0} and edited row {1.0, 2.5}
						// differ, so the buttons are enabled. The first differing row is enough to
						// stop the scan.
						enableButtons = true;
						break;
					}
				}

				if (enableButtons) {
					// Storing stays blocked while a full history retrieval is running or the
					// instrument is logging. Reverting is allowed in either case.
					if (!isRetrieveHistoryRequested && !isLogging) {
						storeCalibrationButton.setEnabled(true);
					}
					revertCalibrationButton.setEnabled(true);
				} else {
					// When every row again matches its stored calibration, for example after the
					// user types the original value back, both buttons are switched off.
					storeCalibrationButton.setEnabled(false);
					revertCalibrationButton.setEnabled(false);
				}

			} catch (NumberFormatException e) {
				String title = NON_NUMERIC_INPUT;
				String message = CAL_COEFFS_MUST_BE_NUMERIC;
				String[] button = { OK_BUTTON };
				// A modal message with a single OK button. It uses the page shell captured in
				// createFormContent.
				Dialog dialog = new MessageDialog(shell, title, null,
						message, MessageDialog.NONE, button, 0);
				dialog.open();
			}

		}
	}

	/**
	 * Runs the instrument's calibration-expiry check and turns its stage changes into progress
	 * events. run(IProgressMonitor) maps those events onto a dialog's monitor, while run()
	 * performs the check without a monitor.
	 */
	public class CheckForCalibrationExpiryThread implements IRBRRunnableWithProgress {
		protected transient List<IOProgressListener> listeners;
		/**
		 * The model whose expiry check is started and polled. It is passed in rather than read
		 * from the page field when the runnable is constructed.
		 */
		ClientLoggerModel instrument;

		CheckForCalibrationExpiryThread(ClientLoggerModel model) {
			this.instrument = model;
			this.listeners = new ArrayList<IOProgressListener>(1);
		}

		@Override
		public void addIOProgressListener(IOProgressListener listener) {
			listeners.add(listener);
		}

		/**
		 * Create an {@link IOProgressEvent} of the specified type and notify all
		 * {@link IOProgressListener}s of that event
		 *
		 * @param type
		 *            the type of this event
		 */
		@Override
		public void fireIOProgress(IOProgressEventType type) {
			final IOProgressEvent event = new IOProgressEvent(this, type);
			notifyIOProgressListeners(event);
		}

		/**
		 * Check whether calibration is required on each channel
		 */
		public void isCalibrationRequired() {
			try {

				// Stops UpdateThread from polling the instrument while the check runs. The finally
				// block clears the flag on every exit path.
				pauseThread = true;
				instrument.startCalibrationExpiryCheck();

				// Reads the stage once right after starting the check, so listeners get the first
				// stage even if it is already the final one.
				IOProgressEventType progress = instrument
						.getCalibrationExpiryCheckProgress();
				IOProgressEventType lastProgressUpdate = progress;

				fireIOProgress(progress);
				LOG.info(progress.toString());

				// Polls the instrument every 500 ms until it reports that coefficients have been
				// read. Events fire only when the stage changes, so each listener sees each stage
				// once even though the stage is logged on every poll.
				while (!progress
						.equals(IOProgressEventType.CHECKING_CAL_EXPIRY_FINISHED_READING_COEFFS)) {
					
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						LOG.error(e.getMessage());
					}
					progress = instrument.getCalibrationExpiryCheckProgress();
					LOG.info(progress.toString());

					if (!lastProgressUpdate.equals(progress)) {
						lastProgressUpdate = progress;
						fireIOProgress(progress);
					}


				}

		
				LOG.info("Updating UI");
				
				// Once the check is done, the row highlighting and the page icon are recomputed
				// from the instrument's new per-channel flags.
				updateCalibrationRequiredUI();
			} catch (RBRInstrumentException e) {
				LOG.error(e.getMessage());
			} finally {
				pauseThread = false;
			}

		}

		public void notifyIOProgressListeners(IOProgressEvent event) {
			// Listeners are called synchronously on the thread running the check. An exception a
			// listener throws, such as the cancellation exception from the monitor listener,
			// travels back through fireIOProgress into isCalibrationRequired.
			listeners.forEach(l -> l.handleIOProgress(event));
		}

		@Override
		public void removeIOProgressListener(IOProgressListener listener) {
			listeners.remove(listener);
		}

		@Override
		public void run() {
			isCalibrationRequired();
		}

		@Override
		public void run(IProgressMonitor monitor)
				throws InvocationTargetException, InterruptedException {
			// The task has 100 units, split across the three stages below as 20 + 60 + 20.
			monitor.beginTask("Reading calibration episodes...", 100);
			try {
				addIOProgressListener(event -> {
					// Cancellation is checked on every progress event and signalled by throwing
					// OperationCanceledException out of the listener.
					if (monitor.isCanceled()) {
						throw new OperationCanceledException();
					}

					// Example: CHECKING_CAL_EXPIRY adds 20 units, FINISHED_READING_TIMES adds 60
					// and FINISHED_READING_COEFFS adds 20, which brings the monitor to its full
					// 100.
					if (event.getType().equals(
							IOProgressEventType.CHECKING_CAL_EXPIRY)) {
						monitor.subTask("Reading episode dates");

						monitor.worked(20);
					} else if (event
							.getType()
							.equals(IOProgressEventType.CHECKING_CAL_EXPIRY_FINISHED_READING_TIMES)) {
						monitor.subTask("Reading coefficients");

						monitor.worked(60);

					} else if (event
							.getType()
							.equals(IOProgressEventType.CHECKING_CAL_EXPIRY_FINISHED_READING_COEFFS)) {
						monitor.subTask("Finished");

						monitor.worked(20);

					}

				});
			} catch (OperationCanceledException e) {
				LOG.warn("Check cancelled by the user");
				throw new java.lang.InterruptedException("cancel");
			}
			// The check runs inside the runnable, so with the non-forking dialog created by the
			// expiry checkbox it runs on the UI thread while the dialog is shown.
			isCalibrationRequired();

			monitor.done();

		}
	}

	/**
	 * Copies every row of the episode that contains the selected history row. An episode starts at
	 * a row with a non-empty time slot and runs on through the following rows whose time slot is
	 * empty.
	 */
	private class CopySelectedHistoryEpisodeButtonListener implements
	SelectionListener {

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {

		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			Integer startIndex = 0;
			Integer endIndex = 0;

			ArrayList<Object[]> calibrationList = (ArrayList<Object[]>) calibrationHistoryTableViewer
					.getInput();
			// getSelectionIndex returns -1 when nothing is selected. The popup menu disables this
			// item in that case, so the list lookup below assumes a real row.
			Integer selection = calibrationHistoryTable.getSelectionIndex();

			Object[] calibrationEntry = calibrationList.get(selection);
			endIndex = selection;
			startIndex = selection;
			// Walks back to the episode's first row. Example: for rows [T1, "", "", T2, ""],
			// selecting index 2 moves startIndex 2 → 1 → 0 and stops at T1.
			while (calibrationEntry[0].equals("") && startIndex > 0) {
				startIndex--;
				calibrationEntry = calibrationList.get(startIndex);
			}
			calibrationEntry = calibrationList.get(endIndex);
			// When the selected row is itself an episode head, its next row is taken in if that
			// row has an empty time slot. The loop below then extends the range further.
			if (!calibrationEntry[0].equals("")) {
				if (calibrationList.size() > endIndex + 1) {

					calibrationEntry = calibrationList.get(endIndex + 1);
					if (calibrationEntry[0].equals("")) {
						endIndex++;
					}
				}
			}
			// Extends the range across the following rows with empty time slots. In the example
			// above, selecting index 0 or 2 gives endIndex 2, because index 3 starts episode T2.
			while (calibrationList.size() > endIndex + 1) {

				calibrationEntry = calibrationList.get(endIndex + 1);
				if (calibrationEntry[0].equals("")) {

					endIndex++;

				} else {
					break;
				}
			}

			StringBuilder copyString = new StringBuilder();
			// Each copied row contributes its coefficients (slots 2 onward) joined by tabs, and
			// time and parameter are left out. A CRLF follows each row unless that row is the last
			// one in the whole history list.
			for (int j = startIndex; j <= endIndex; j++) {

				calibrationEntry = calibrationList.get(j);

				for (int i = 2; i < calibrationEntry.length; i++) {

					copyString.append(calibrationEntry[i]);
					if (i < calibrationEntry.length - 1) {
						copyString.append("\t");
					}
				}
				if (j < calibrationList.size() - 1) {
					copyString.append("\r\n");
				}
			}

			TextTransfer textTransfer = TextTransfer.getInstance();

			// The clipboard gets plain text only, in the tab-separated form that the paste actions
			// and spreadsheets read.
			cbCalibrationTable.setContents(new Object[] { copyString.toString() },
					new Transfer[] { textTransfer });
		}
	}

	/**
	 * Copies only the selected history row's coefficients as one tab-separated line with no line
	 * ending.
	 */
	private class CopySelectedHistoryRowButtonListener implements
	SelectionListener {

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {

		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			ArrayList<Object[]> calibrationList = (ArrayList<Object[]>) calibrationHistoryTableViewer
					.getInput();
			Integer selection = calibrationHistoryTable.getSelectionIndex();

			StringBuilder copyString = new StringBuilder();
			Object[] calibrationEntry = calibrationList.get(selection);
			for (int i = 2; i < calibrationEntry.length; i++) {

				copyString.append(calibrationEntry[i]);
				if (i < calibrationEntry.length - 1) {
					copyString.append("\t");
				}
			}
			TextTransfer textTransfer = TextTransfer.getInstance();
			cbCalibrationTable.setContents(new Object[] { copyString.toString() },
					new Transfer[] { textTransfer });
		}
	}

	/**
	 * Copies the selected current-table row's coefficients as one tab-separated line. This is the
	 * row form that PasteSelectedRowButtonListener accepts.
	 */
	private class CopySelectedRowButtonListener implements SelectionListener {

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {

		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			ArrayList<Object[]> calibrationList = (ArrayList<Object[]>) calibrationTableViewer
					.getInput();
			Integer selection = calibrationTable.getSelectionIndex();

			StringBuilder copyString = new StringBuilder();
			Object[] calibrationEntry = calibrationList.get(selection);
			for (int i = 2; i < calibrationEntry.length; i++) {

				copyString.append(calibrationEntry[i]);
				if (i < calibrationEntry.length - 1) {
					copyString.append("\t");
				}
			}
			TextTransfer textTransfer = TextTransfer.getInstance();
			cbCalibrationTable.setContents(new Object[] { copyString.toString() },
					new Transfer[] { textTransfer });
		}
	}

	/**
	 * Provides a popup menu action to copy the entire contents of the Cal table
	 * into a clipboard.
	 */
	private class CopyTableButtonListener implements SelectionListener {

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			// Example: rows [t, "Cond", 1.0, 2.0] and ["", "Temp", 3.0] give
			// "1.0\t2.0\r\n3.0\r\n". Splitting on "\n" later leaves a trailing "\r" on each line,
			// which Double.parseDouble accepts because it trims whitespace. String.split also
			// drops the final empty piece, so the line count equals the row count.
			StringBuilder copyString = new StringBuilder();
			List<Object[]> gcCurrent = (List<Object[]>) calibrationTableViewer
					.getInput();
			for (int n = 0; n < gcCurrent.size(); n++) {

				Object[] row = gcCurrent.get(n);
				for (int z = 2; z < row.length; z++) {
					copyString.append(row[z]);
					if (z < row.length - 1) {
						copyString.append("\t");
					}
				}

				copyString.append("\r\n");
			}

			TextTransfer textTransfer = TextTransfer.getInstance();
			cbCalibrationTable.setContents(new Object[] { copyString.toString() },
					new Transfer[] { textTransfer });
		}
	}

	/**
	 * Provides a popup menu action to add the contents of the clip board into
	 * the selected row.
	 */
	private class PasteSelectedRowButtonListener implements SelectionListener {

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		@Override
		public void widgetSelected(SelectionEvent e) {

			List<Object[]> newCalibrationList = new ArrayList<Object[]>();
			List<Object[]> currentTableList = (List<Object[]>) calibrationTableViewer
					.getInput();				

			// The target row is the current selection. The menu item is enabled only when
			// isPasteStringValidForChannel approved the clipboard for this index.
			Integer index = calibrationTable.getSelectionIndex();

			TextTransfer transfer = TextTransfer.getInstance();

			String pasteString = (String) cbCalibrationTable.getContents(transfer);
			for (int n = 0; n < currentTableList.size(); n++) {
				if (index == n) {

					// Two clipboard shapes are accepted: one coefficient per line, or one
					// tab-separated line. Example for a 4-coefficient row: "1\n2\n3\n4" gives 4
					// pieces and is used as is, while "1\t2\t3\t4" gives 1 piece, so it is
					// re-split on tabs into 4.
					String[] coeffs = pasteString.split("\n");
					if (coeffs.length != calibrations[index].getCoefficients().length) {
						coeffs = pasteString.split("\t");
					}

					Double[] copiedCoefficients = new Double[coeffs.length];
					for (int i = 0; i < coeffs.length; i++) {
						double d = Double.parseDouble(coeffs[i]);
						copiedCoefficients[i] = d;
						// Any pasted value that differs from the stored coefficient enables
						// revert, and also store unless the instrument is logging. This listener
						// only ever enables the buttons and never disables them.
						if (d - calibrations[n].getCoef(i) != 0) {
							if (!isLogging) {
								storeCalibrationButton.setEnabled(true);
							}
							revertCalibrationButton.setEnabled(true);


						}

					}
					Object[] oneRow = currentTableList.get(n);

					// The pasted values overwrite slots 2 onward of the existing row array. The
					// count must not exceed the row's coefficient slots, or System.arraycopy
					// throws ArrayIndexOutOfBoundsException.
					System.arraycopy(copiedCoefficients, 0, oneRow, 2,
							copiedCoefficients.length);

					newCalibrationList.add(oneRow);

				} else {
					newCalibrationList.add(currentTableList.get(n));
				}
			}
			// A new list is set so that the viewer redraws the modified row.
			calibrationTableViewer.setInput(newCalibrationList);
		}
	}

	/**
	 * Provides a popup menu action to add the contents of the clip board into
	 * the calibration table
	 */
	private class PasteTableButtonListener implements SelectionListener {

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		@Override
		public void widgetSelected(SelectionEvent e) {

			List<Object[]> newCalibrationList = new ArrayList<Object[]>();
			List<Object[]> currentTableList = (List<Object[]>) calibrationTableViewer
					.getInput();

			TextTransfer transfer = TextTransfer.getInstance();
			String pasteString = (String) cbCalibrationTable.getContents(transfer);
			// Clipboard line n fills table row n. The menu item is enabled only when
			// isPasteStringValidForEntireTable found exactly one valid line per calibration row.
			String[] line = pasteString.split("\n");
			for (int n = 0; n < currentTableList.size(); n++) {

				String[] tab = line[n].split("\t");

				Double[] copiedCoefficients = new Double[tab.length];

				for (int i = 0; i < tab.length; i++) {
					double d = Double.parseDouble(tab[i]);
					copiedCoefficients[i] = d;
					if (d - calibrations[n].getCoef(i) != 0) {
						// Unlike the single-row paste, this also keeps store disabled while a
						// history retrieval is running.
						if (!isRetrieveHistoryRequested && !isLogging) {
							storeCalibrationButton.setEnabled(true);
						}
						revertCalibrationButton.setEnabled(true);
					}
				}
				Object[] oneRow = currentTableList.get(n);

				System.arraycopy(copiedCoefficients, 0, oneRow, 2,
						copiedCoefficients.length);

				newCalibrationList.add(oneRow);

			}
			calibrationTableViewer.setInput(newCalibrationList);
		}
	}

	private class RetrieveAllCalibrationEntryButtonListener implements
	SelectionListener {

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {

		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			// The same button starts and cancels. Cancelling only clears the flag, which the
			// worker loop checks before each episode. The button stays disabled until the worker's
			// final UI update re-enables it and restores its label.
			if (isRetrieveHistoryRequested) {
				retrieveAllCalibrationEntryButton.setEnabled(false);
				retrieveAllCalibrationEntryLabel.setText("Cancelling the retrieve process...");
				isRetrieveHistoryRequested = false;
			} else {
				// The model's cached episodes and the history table are cleared before a fresh
				// retrieval. Store is disabled for the duration, since the flag set here also
				// blocks it in the edit handlers.
				instrument.clearRetrievedCalibrationEpisodes();
				isRetrieveHistoryRequested = true;
				retrieveAllCalibrationEntryButton.setText("Cancel retrieve");
				retrieveAllCalibrationEntryLabel.setText("Retrieve process in progress....");
				retrievePreviousCalibrationEntryButton.setEnabled(false);
				storeCalibrationButton.setEnabled(false);
				resetCalibrationHistoryTable();
				Thread thread = new RetrieveAllCalibrationEntryThread();
				thread.start();
			}

		}
	}

	private class RetrieveAllCalibrationEntryThread extends Thread {

		@Override
		public void run() {
			// Runs on its own thread. allCalibrationEntry is replaced with a new list that
			// collects the raw episodes for the history file, while historyRows collects the
			// display rows.
			if (parent.isDisposed()) {
				return;
			}
			// Holds off UpdateThread's instrument polling until the retrieval ends. The flag is
			// cleared again after the final UI update is posted.
			pauseThread = true;
			allCalibrationEntry = new ArrayList<Object[]>();

			MeasuredChannel[] channels = null;
			final ArrayList<Object[]> historyRows = new ArrayList<Object[]>();

			try {
				if (instrument.isCalibrated()) {
					channels = instrument.getInstrumentChannels();


					// Episodes are numbered from 1 and fetched one by one until an empty episode
					// arrives, the user cancels, or the instrument throws.
					int x = 1;
					Object[] episode;
					while (isRetrieveHistoryRequested) {


						LOG.trace("Calibration history: retrieve-all, fetching episode " + x);

						episode = instrument.getCalibrationEpisode(x);


						// The raw episode is kept even when it is empty, and the history file
						// writer receives this list unchanged.
						allCalibrationEntry.add(episode);

						// An episode holds the time in element 0 followed by one ICalibration per
						// channel. The first pass builds a row from elements 0 and 1, then j++
						// skips element 1, so element j pairs with channel j-1. Example: [t, calA,
						// calB] gives [t, ch0, A...] and ["", ch1, B...].
						if (episode.length > 0) {
							Object[] oneRow;
							for (int j = 0; j < episode.length; j++) {

								if (j == 0) {
									oneRow = new Object[((ICalibration) episode[1])
											.getCoefficients().length + 2];
									oneRow[0] = episode[0];

									String channelName = channels[0].getType()
											.getCalibrationName();

									oneRow[1] = channelName;

									double[] c = ((ICalibration) episode[1])
											.getCoefficients();
									for (int i = 0; i < c.length; i++) {

										oneRow[i + 2] = c[i];
									}
									j++;
								} else {

									oneRow = new Object[((ICalibration) episode[j])
											.getCoefficients().length + 2];
									oneRow[0] = "";

									String channelName = channels[j - 1].getType()
											.getCalibrationName();

									oneRow[1] = channelName;

									double[] c = ((ICalibration) episode[j])
											.getCoefficients();
									for (int i = 0; i < c.length; i++) {

										oneRow[i + 2] = c[i];
									}
								}

								historyRows.add(oneRow);

							}

						} else {
							break;
						}						
						// The loop counter is copied into a local that does not change, so the
						// lambda can capture it. The progress label is then updated asynchronously
						// on the UI thread.
						int temp_episode = x;
						Display.getDefault().asyncExec(() -> {
							if (parent.isDisposed()) {
								return;
							}
							retrieveAllCalibrationEntryLabel.setText("Number of episodes retrieved " + (temp_episode + 1) + ". Retrieve process in progress....");
							});

						x++;


					}
				}
			} catch (RBRInstrumentException e1) {
				LOG.warn(e1.getMessage());
			}

			// The file is written whether the loop finished, was cancelled or hit an instrument
			// error. It contains every raw episode collected, uses the log-file directory and the
			// df2 number format, and execute's returned text is shown in the label.
			HistoryFileDataWriter historyFileWriter = new HistoryFileDataWriter(
					instrument.getInstrumentNameSerialNumberIdentifier(),
					instrument.getSerialID(), instrument.getFirmwareVersion()
					.toString(), allCalibrationEntry,
					RBRPreferences.getLogFileDirectory(), df2);
			String writeResults = historyFileWriter.execute();


			// All widget changes run on the UI thread. The history table is filled, the button
			// label and state are restored, get-previous is re-enabled with its episode counter
			// back at 1, and the retrieval flag is cleared.
			Display.getDefault().asyncExec(() -> {
				if (parent.isDisposed()) {
					return;
				}
					calibrationHistoryTableViewer.setInput(historyRows);
					retrieveAllCalibrationEntryButton.setText(UPDATE_CALIBRATION_HISTORY);
					retrieveAllCalibrationEntryButton.setEnabled(true);
					enableGetPreviousCalibrationEntry();
					calibrationEpisodeNumberForPreviousRetrieve = 1;
					// Store comes back only if revert is enabled, which means unsaved edits are
					// still pending in the current table.
					storeCalibrationButton.setEnabled(revertCalibrationButton.isEnabled());
					retrieveAllCalibrationEntryLabel.setText(writeResults);
					isRetrieveHistoryRequested = false;
				});

			LOG.debug("Finished calibration history retrieval");
			pauseThread = false;

		}
	}

	private class RetrievePreviousCalibrationEntryButtonListener implements
	SelectionListener {

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {

		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			// BusyIndicator.showWhile runs the runnable on the calling UI thread with a busy
			// cursor, so the instrument read blocks the UI until it returns.
			instrument.clearRetrievedCalibrationEpisodes();
			BusyIndicator.showWhile(PlatformUI.getWorkbench().getDisplay(),
					new RetrievePreviousCalibrationEntryThread());
		}
	}

	/**
	 * Each run fetches the next episode number, starting at 1, and appends its rows to
	 * previousCalibrationEntries, so repeated clicks show episodes 1 to n together. When the
	 * instrument throws, the get-previous controls are disabled and the rows gathered so far stay
	 * shown.
	 */
	private class RetrievePreviousCalibrationEntryThread 
	implements Runnable {

		public RetrievePreviousCalibrationEntryThread() {

		}

		@Override
		public void run() {
			if (parent.isDisposed()) {
				return;
			}
			keepAwake = false;
			MeasuredChannel[] channels;
			// Clears the history table and resets its label before the accumulated list is set
			// again as input.
			resetCalibrationHistoryTable();
			channels = null;
			try {
				if (instrument.isCalibrated()) {
					channels = instrument.getInstrumentChannels();

					Object[] episode = instrument
							.getCalibrationEpisode(calibrationEpisodeNumberForPreviousRetrieve);
					// The counter advances before the rows are built, so a failure while building
					// still moves on to the next episode number.
					calibrationEpisodeNumberForPreviousRetrieve++;
					createInputRowList(episode, channels,
							previousCalibrationEntries);

				}
				calibrationHistoryTableViewer.setInput(previousCalibrationEntries);
			} catch (RBRInstrumentException e1) {
				LOG.warn(e1.getMessage());
				disableGetPreviousCalibrationEntry();
				calibrationHistoryTableViewer.setInput(previousCalibrationEntries);
			}
			keepAwake = true;
		}
	}

	private class RevertCalibrationListener implements SelectionListener {

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		@Override
		public void widgetSelected(SelectionEvent e) {

			// Rebuilds the current table from the calibrations array, which edits and pastes never
			// change, so this drops every unsaved change.
			keepAwake = false;
			ArrayList<Object[]> calList = new ArrayList<Object[]>();

			for (int j = 0; j < calibrations.length; j++) {
				Object[] oneRow = new Object[calibrations[j].getCoefficients().length + 2];
				if (j == 0) {
					try {
						// The time is reread from the instrument for the first row. If the read
						// fails, the error is logged and the cell stays null.
						oneRow[0] = instrument.getMostRecentCalibrationTime();
					} catch (RBRInstrumentException e1) {
						LOG.error(e1.getMessage());
					}
				} else {
					oneRow[0] = "";
				}

				// The names are the ones viewUpdate assigned, including the conductivity
				// correction name on the appended last row.
				String channelName = calibrations[j].getName();

				oneRow[1] = channelName;
				// Box each primitive coefficient into the row
				double[] coefficients = calibrations[j].getCoefficients();
				for (int i = 0; i < coefficients.length; i++) {
					oneRow[i + 2] = coefficients[i];
				}

				calList.add(oneRow);
			}

			calibrationTableViewer.setInput(calList);


			storeCalibrationButton.setEnabled(false);
			revertCalibrationButton.setEnabled(false);
			// With the edits gone, the row colours and page icon are recomputed from the
			// instrument's expiry flags.
			updateCalibrationRequiredUI();
			keepAwake = true;

		}

	}

	private class StoreCalibrationListener implements SelectionListener {

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		@Override
		public void widgetSelected(SelectionEvent e) {

			keepAwake = false;
			ArrayList<Object[]> calibrationList = (ArrayList<Object[]>) calibrationTableViewer
					.getInput();

			// The table's last row decides the split. If its name is the conductivity correction
			// label, that row is sent separately through setCondCorrCoefficients and the channel
			// calibrations take the rows before it.
			int numberOfCalibrations = calibrationList.size();

			Object[] row = calibrationList.get(numberOfCalibrations - 1);

			String channelNameOfLastIndex = (String) row[1];
			Double[] conductivityCorrectionCoefficients = null;
			ICalibration[] calibrations;
			if (channelNameOfLastIndex.equals(CONDUCTIVITY_CORRECTION)) {

				calibrations = new ICalibration[numberOfCalibrations - 1];
				conductivityCorrectionCoefficients = new Double[row.length - 2];

				for (int i = 0; i < conductivityCorrectionCoefficients.length; i++) {
					conductivityCorrectionCoefficients[i] = (Double) row[i + 2];
				}
			} else {

				calibrations = new ICalibration[numberOfCalibrations];
			}

			for (int i = 0; i < calibrations.length; i++) {

				row = calibrationList.get(i);

				double[] coefficients = new double[row.length - 2];
				for (int j = 0; j < coefficients.length; j++) {

					coefficients[j] = (Double) row[j + 2];

				}
				ICalibration calibration;
				// The coefficient count decides the calibration type. Example: 4 coefficients
				// build a GenericCalibration, and 8 build a RinkoDisolvedOxygenCalibration.
				if (coefficients.length < 8) {
					calibration = new GenericCalibration(coefficients);
				} else {
					calibration = new RinkoDisolvedOxygenCalibration(coefficients);
				}

				calibrations[i] = calibration;

			}
			try {

				// Channel calibrations are written first and the conductivity correction second.
				// An exception from either skips the button and table updates below, so the edits
				// stay pending.
				instrument.setCalibrationCoefficients(calibrations);
				if (conductivityCorrectionCoefficients != null) {
					instrument
					.setCondCorrCoefficients(conductivityCorrectionCoefficients);
				}
				storeCalibrationButton.setEnabled(false);
				revertCalibrationButton.setEnabled(false);

				// After a successful store, the first row's time is replaced with the instrument's
				// new most recent calibration time.
				row = calibrationList.get(0);

				row[0] = instrument.getMostRecentCalibrationTime();

				ArrayList<Object[]> newDateCalList = new ArrayList<Object[]>();
				newDateCalList.add(row);
				for (int i = 1; i < calibrationList.size(); i++) {

					newDateCalList.add(calibrationList.get(i));
				}
				calibrationTableViewer.setInput(newDateCalList);

				// Cached history rows are dropped and the previous-entry counter restarts at 1.
				// viewUpdate then rereads everything, so the table and the calibrations array
				// match what the instrument now holds.
				resetCalibrationHistoryTable();
				enableAllPreviousCalibrationEntry();
				enableGetPreviousCalibrationEntry();
				previousCalibrationEntries = new ArrayList<Object[]>();
				calibrationEpisodeNumberForPreviousRetrieve = 1;
				viewUpdate();
			} catch (RBRFatalException e1) {
				LOG.error(e1.getMessage());
				MessageDialog.openError(shell, STORE_CALIBRATION, e1.getMessage());
			} catch (RBRWarningException e1) {
				LOG.warn(e1.getMessage());
				MessageDialog.openWarning(shell, STORE_CALIBRATION, e1.getMessage());
			} catch (RBRErrorException e1) {
				LOG.warn(e1.getMessage());
				MessageDialog.openError(shell, STORE_CALIBRATION, e1.getMessage());
			}

			keepAwake = true;
			updateCalibrationRequiredUI();
		}
	}

	/**
	 * Background poller. While refreshvalues is set and pauseThread is clear, it reads the logging
	 * state and download progress each second and posts the matching UI changes.
	 */
	private class UpdateThread extends Thread {

		public UpdateThread() {

		}

		@Override
		public void run() {
			if (parent.isDisposed()) {
				return;
			}
			// The loop ends once runthreads is cleared by dispose or widgetDisposed, or once the
			// default display is disposed, so it stops within about one sleep period.
			while (runthreads && !Display.getDefault().isDisposed()) {
				if (refreshvalues && instrument != null
						&& !pauseThread) {
					try {					

						// isLogging is written here and read by the edit and paste handlers on the
						// UI thread to decide whether store may be enabled.
						isLogging = instrument.isLoggingEnabled();
						// A non-zero download progress disables full history retrieval and
						// explains why in the retrieve label.
						if (instrument.getDownloadProgress() != 0.0) {
							Display.getDefault().asyncExec(() -> {
								if (parent.isDisposed()) {
									return;
								}
								disableGetAllCalibrationEntry();
								retrieveAllCalibrationEntryLabel.setText(UNABLE_TO_RETRIEVE_WHILE_DOWNLOADING);
							});
						}
						Display.getDefault().asyncExec(() -> {
							if (parent.isDisposed()) {
								return;
							}
							// While the instrument is logging, the current table is disabled,
							// store is switched off and an orange hint is shown. When logging
							// stops, only the table and hint are restored, and store stays off
							// until the next edit.
							if (isLogging) {

								calibrationTable.setEnabled(false);
								storeCalibrationButton.setEnabled(false);
								stopLoggingToStoreCalWarningLabel.setForeground(Colours.ORANGE);
								
								stopLoggingToStoreCalWarningLabel.setText(STORE_CALIBRATION_FEEDBACK);

							} else {
								stopLoggingToStoreCalWarningLabel.setText("");
								calibrationTable.setEnabled(true);
							}

						});


					} catch (RBRInstrumentException e) {
						// Fail silently!
					}
				}
				// Logged once per second for as long as another task holds the pause.
				if (pauseThread) {
					LOG.error("THREAD paused");
				}

				try {
					sleep(1000);
				} catch (InterruptedException e) {
					// Do nothing
				}
			}// while loop 


			LOG.warn("THREAD NO LONGER RUNNING");

		}// run

	}

	private static final Logger LOG = Logger.getLogger(InstrumentCalibrationPage.class);
	private static final String CONDUCTIVITY_CORRECTION = Messages.ConductivityCorrection;
	private static final String CAL_COEFFS_MUST_BE_NUMERIC = Messages.InstrumentCalibrationPage_CAL_COEFFS_MUST_BE_NUMERIC;
	private static final String CALIBRATION_HISTORY_LABEL = Messages.InstrumentCalibrationPage_CALIBRATION_HISTORY_LABEL;
	private static final String COPY_CAL_TABLE = Messages.InstrumentCalibrationPage_COPY_CAL_TABLE;
	private static final String COPY_FROM_SELECTED_ROW = Messages.InstrumentCalibrationPage_COPY_FROM_SELECTED_ROW;
	private static final String COPY_FROM_SELECTED_EPISODE = Messages.InstrumentCalibrationPage_COPY_FROM_SELECTED_EPISODE;
	private static final String NON_NUMERIC_INPUT = Messages.InstrumentCalibrationPage_NON_NUMERIC_INPUT;
	private static final String OK_BUTTON = Messages.InstrumentCalibrationPage_OK_BUTTON;
	private static final String PASTE_CAL_TABLE = Messages.InstrumentCalibrationPage_PASTE_CAL_TABLE;
	private static final String PASTE_TO_SELECTED_ROW = Messages.InstrumentCalibrationPage_PASTE_TO_SELECTED_ROW;
	private static final String REVERT_CALIBRATION = Messages.InstrumentCalibrationPage_REVERT_CALIBRATION;
	private static final String STORE_CALIBRATION = Messages.InstrumentCalibrationPage_STORE_CALIBRATION;
	private static final String UNABLE_TO_RETRIEVE_WHILE_DOWNLOADING = Messages.InstrumentCalibrationPage_UNABLE_TO_RETRIEVE_WHILE_DOWNLOADING;
	private static final String UPDATE_CALIBRATION_HISTORY = Messages.InstrumentCalibrationPage_UPDATE_CALIBRATION_HISTORY;

	private static final String RETRIEVE_ALL_CALIBRATION_ENTRY_LABEL = Messages.InstrumentCalibrationPage_RETRIEVE_ALL_CALIBRATION_ENTRY_LABEL;
	private static final String RETRIEVE_ALL_CALIBRATION_ENTRY_BUTTON = Messages.InstrumentCalibrationPage_RETRIEVE_ALL_CALIBRATION_ENTRY_BUTTON;

	private static final String STORE_CALIBRATION_FEEDBACK = Messages.InstrumentCalibrationPage_STORE_CALIBRATION_FEEDBACK;
	private static final String SENSOR_REQUIRES_CALIBRATION_WARNING_TOOLTIP = Messages.InstrumentCalibrationPage_SENSOR_REQUIRES_CALIBRATION_WARNING_TOOLTIP;
	private static final String SENSOR_CALIBRATION_INFO_TOOLTIP = Messages.InstrumentCalibrationPage_SENSOR_CALIBRATION_INFO_TOOLTIP;
	private static final String SENSOR_CALIBRATION_OK_TOOLTIP = Messages.InstrumentCalibrationPage_SENSOR_CALIBRATION_OK_TOOLTIP;
	private static final String REQUEST_FOR_QUOTE_LABEL = Messages.InstrumentCalibrationPage_REQUEST_FOR_QUOTE_LABEL;
	private static final String INSTRUMENT_CALIBRATION_TAB = Messages.PropertiesEditor_INSTRUMENT_CALIBRATION_TAB;
	private static final String CURRENT_CALIBRATION_TAB_LABEL = Messages.InstrumentCalibrationPage_CURRENT_CALIBRATION_TAB_LABEL;
	private static final String HISTORICAL_CALIBRATION_TAB_LABEL = Messages.InstrumentCalibrationPage_HISTORICAL_CALIBRATION_TAB_LABEL;
	private static final String CHECK_CALIBRATION_EXPIRY_BUTTON_LABEL = Messages.InstrumentCalibrationPage_CHECK_CALIBRATION_EXPIRY_BUTTON_LABEL;

	protected static final String TIME_LABEL = "Time";
	protected static final Integer TIME_WIDTH = 150;

	private static final String CHANNEL_LABEL = "Parameter";

	private static final Integer CHANNEL_WIDTH = 200;
	protected static final Integer COEFFICIENT_WIDTH = 122;

	protected static final String COEFFICIENT1_LABEL = "C0";
	protected static final String COEFFICIENT2_LABEL = "C1";
	protected static final String COEFFICIENT3_LABEL = "C2";
	protected static final String COEFFICIENT4_LABEL = "C3";
	protected static final String COEFFICIENT5_LABEL = "C4";
	protected static final String COEFFICIENT6_LABEL = "C5";
	protected static final String COEFFICIENT7_LABEL = "C6";
	protected static final String COEFFICIENT8_LABEL = "C7";
	/**
	 * Page tab icons: updateCalibrationRequiredUI shows the warning image when any channel needs
	 * calibration and the battery image otherwise.
	 */
	private static Image warningImage = Activator.getDefault().getImageRegistry().get("icons/status/warning_16.png");
	private static Image batteryImage = Activator.getDefault().getImageRegistry().get("icons/buttons/duracell.png");

	protected final Color BLACK = Display.getDefault().getSystemColor(
			SWT.COLOR_BLACK);

	private static final String EMPTY_STRING = "";
	/**
	 * Boxed and volatile, so the poller thread sees changes made by setActive and dispose.
	 * update() sets both refreshvalues and runthreads before starting UpdateThread, which unboxes
	 * them.
	 */
	private volatile Boolean refreshvalues;
	private volatile Boolean runthreads;
	/**
	 * Set by expiry checks and history retrieval to keep UpdateThread from polling the instrument
	 * at the same time.
	 */
	private volatile Boolean pauseThread = false;

	protected FormToolkit toolKit;

	private Label stopLoggingToStoreCalWarningLabel;
	private Table calibrationTable;
	private Table calibrationHistoryTable;
	private TableViewer calibrationHistoryTableViewer;
	private Button retrieveAllCalibrationEntryButton;
	private Button retrievePreviousCalibrationEntryButton;
	private Button revertCalibrationButton;
	private Button storeCalibrationButton;
	private Locale locale;
	/**
	 * df and df2 are both locale-specific formats with a fixed 16 decimal places. df2 is handed to
	 * the history file writer.
	 */
	private DecimalFormat df;
	private DecimalFormat df2;
	private Composite parent;
	private Shell shell;

	private Button requestForCalibrationQuoteButton;

	/**
	 * Toggled by the retrieve-all button, checked by the worker loop before each episode, and
	 * cleared by the worker's final UI update. While it is set, the edit and paste handlers keep
	 * store disabled.
	 */
	private boolean isRetrieveHistoryRequested = false;

	protected String fullFilename;
	private Thread updateThread;
	private TableViewer calibrationTableViewer;
	private Clipboard cbCalibrationTable;
	protected ClientLoggerModel instrument;
	private Label retrieveAllCalibrationEntryLabel;
	private Label retrievePreviousCalibrationEntryLabel;
	/**
	 * The stored calibrations, in table-row order, that edits are compared against.
	 * containsExtendedCalibration fills it on first use, and viewUpdate replaces it, appending the
	 * conductivity correction when supported.
	 */
	private ICalibration[] calibrations;
	/**
	 * null means not yet determined. The value is cached by containsExtendedCalibration.
	 */
	private Boolean containsExtendedCalibration = null;
	/**
	 * One slot longer than the channel list. viewUpdate puts the conductivity correction name in
	 * the last slot when that is supported.
	 */
	private String[] channelNames;
	/**
	 * A fixed pattern with 16 digits after the decimal point, applied to both number formats.
	 */
	private static final String NORMAL_FORMAT = "0.0000000000000000";

	/**
	 * The next episode number to fetch with the get-previous button. It resets to 1 after a store
	 * or a full retrieval.
	 */
	private int calibrationEpisodeNumberForPreviousRetrieve = 1;
	private ArrayList<Object[]> previousCalibrationEntries = new ArrayList<Object[]>();
	/**
	 * Starts as history rows built from cached episodes, and is replaced by the raw episode list
	 * during a full retrieval.
	 */
	private ArrayList<Object[]> allCalibrationEntry = new ArrayList<Object[]>();
	protected Boolean isLogging = false;
	protected Boolean keepAwake = true;
	protected TabFolder folder;

	private Button checkCalibrationExpiry;


	/**
	 * Per-row expiry flags from the instrument. The tooltip handler fills it once if it is still
	 * null, and updateCalibrationRequiredUI refreshes it whenever it runs with the check enabled.
	 */
	private boolean[] channelRecalibration;

	private final FormEditor editor;
	/**
	 * The editor page index used to set this page's tab icon and name.
	 */
	private final Integer calPageIndex;
	/**
	 * Constructor
	 *
	 * @param editor
	 * @param id
	 * @param title
	 * @param instrument
	 * @param pageIndex
	 */
	public InstrumentCalibrationPage(FormEditor editor, String id,
			String title, ClientLoggerModel instrument, Integer pageIndex) {

		super(editor, id, title);

		this.instrument = instrument;
		this.editor = editor;
		this.calPageIndex = pageIndex;
	}

	protected void applicationIsCalibratedUpdate() throws RBRFatalException,
	RBRErrorException, RBRWarningException {
		// Full history retrieval is disabled while a download is in progress, but it is first
		// enabled again below. Only the get-previous controls are reset in every case.
		if (instrument.getDownloadProgress() != 0.0) {
			disableGetAllCalibrationEntry();
		}
		enableAllPreviousCalibrationEntry();
		enableGetPreviousCalibrationEntry();
	}

	/**
	 * Returns true if the contains any extended calibration, which will require
	 * 8 coefficients
	 *
	 * @return
	 */
	private boolean containsExtendedCalibration() {

		try {
			// The result is cached after the first call, and calibrations is filled as a side
			// effect. If the read fails, false is returned and nothing is cached.
			if (containsExtendedCalibration == null) {

				this.calibrations = instrument.getCalibrationCoefficients();
				for (ICalibration calibration : this.calibrations) {
					// A single extended calibration is enough, because both tables then need 8
					// coefficient columns for every row.
					if (calibration instanceof RinkoDisolvedOxygenCalibration) {
						containsExtendedCalibration = true;
						return containsExtendedCalibration;
					}
				}
				containsExtendedCalibration = false;
			}
		} catch (RBRInstrumentException e) {
			LOG.error(e.getMessage());
			return false;
		}
		return containsExtendedCalibration;
	}

	private void createCalibrationSection(Composite parent_composite) {

		Composite tableComp = new Composite(parent_composite, SWT.NONE);

		GridData tableCompGD = new GridData();
		// The table size comes from CalibrationUtil for both the hint and the minimum, so the
		// composite keeps that size.
		tableCompGD.heightHint = CalibrationUtil.getTableHeight();
		tableCompGD.widthHint = CalibrationUtil.getTableWidth();
		tableCompGD.minimumHeight = CalibrationUtil.getTableHeight();
		tableCompGD.minimumWidth = CalibrationUtil.getTableWidth();
		GridLayout tableCompGL = new GridLayout();
		tableCompGL.numColumns = 1;
		tableCompGL.makeColumnsEqualWidth = false;
		tableCompGL.marginWidth = 0;
		tableComp.setLayout(tableCompGL);
		tableComp.setLayoutData(tableCompGD);
		int SWT_Style = SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL;

		calibrationTable = new Table(tableComp, SWT_Style);
		GridData tableGD = new GridData(GridData.FILL, GridData.FILL, true,
				true);
		calibrationTable.setLayoutData(tableGD);

		calibrationTableViewer = new TableViewer(calibrationTable);
		calibrationTableViewer.setContentProvider(new ArrayContentProvider());
		calibrationTable.setFont(FontConstants.getDefaultUnicodeFont());
		// A single clipboard serves both tables' copy and paste menus.
		cbCalibrationTable = new Clipboard(calibrationTable.getDisplay());
		// The columns are laid out after the viewer exists, because the coefficient columns are
		// created as TableViewerColumns bound to it.
		layoutCalibrationTable(calibrationTable);

		calibrationTableViewer.setLabelProvider(new ITableLabelProvider() {

			@Override
			public void addListener(ILabelProviderListener listener) {

			}

			@Override
			public void dispose() {

			}

			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}

			/**
			 * For the Cell at the given columnIndex and element of the viewer,
			 * get the text that is to be displayed.
			 */
			@Override
			public String getColumnText(Object element, int columnIndex) {
				// Table column 0 is a blank leading column, so column k shows row slot k-1.
				// Example: column 1 shows the time in slot 0, and column 3 shows C0 in slot 2.
				if (element instanceof Object[] && columnIndex > 0) {
					Object[] row = (Object[]) element;
					// Rows with fewer coefficients than the layout show blanks. Example: a 6-slot
					// row asked for column 7 needs slot 6, and since 6 < 7 it returns "".
					if (row.length < columnIndex) {
						return "";
					}

					Object obj = row[columnIndex - 1];

					if (obj instanceof Long) {

						return TimeUtils.formatInstantForUTC(((Long) obj));
					} else if (obj instanceof Double || obj instanceof Integer) {
						// Double.equals treats NaN as equal to NaN, unlike ==, so this test
						// catches coefficients read as NaN.
						if (obj instanceof Double && obj.equals(Double.NaN)) {

							return "Invalid";
						}
						return CalibrationUtil
								.getCalibrationCoefficentEngineeringFormat(obj);

					} else if (columnIndex - 1 > 1) {
						return "Invalid";
					}
					return obj.toString();
				}


				return "";
			}

			@Override
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			@Override
			public void removeListener(ILabelProviderListener listener) {

			}

		});

		calibrationTable.setHeaderVisible(true);
		calibrationTable.setLinesVisible(true);


		//Set up the Tool tips displayed for the table.
		calibrationTable.addListener(SWT.MouseMove, (SafeSwtEventListener) (event -> {
			Point pt = new Point(event.x, event.y);
			TableItem item = calibrationTable.getItem(pt);
			if (item == null) {
				calibrationTable.setToolTipText(null);
				return;
			}

			if (calibrationTableViewer.getCell(pt) != null) {

				try {
					MeasuredChannel[] channels = instrument.getInstrumentChannels();
					if(RBRPreferences.isCalibrationExpiryCheckEnabled()) {
						// The flags are fetched from the instrument only when nothing is cached
						// yet, so mouse moves do not trigger a read each time.
						if(channelRecalibration == null) {
							channelRecalibration = instrument.isCalibrationRequired();
						}
						if (channelRecalibration.length > item.getParent().indexOf(item) && channelRecalibration[item.getParent().indexOf(item)]) {
							calibrationTable.setToolTipText(channels[item.getParent().indexOf(item)].getType().getCalibrationName()  + " "+String.format(Locale.ENGLISH, SENSOR_REQUIRES_CALIBRATION_WARNING_TOOLTIP, channels[item.getParent().indexOf(item)].getType().getCalibrationInterval()));
						} else {
							if(channels.length  > item.getParent().indexOf(item) && channels[item.getParent().indexOf(item)].getType().getCalibrationInterval() != 0) {
								calibrationTable.setToolTipText(channels[item.getParent().indexOf(item)].getType().getCalibrationName() + " "+String.format(Locale.ENGLISH, SENSOR_CALIBRATION_OK_TOOLTIP, channels[item.getParent().indexOf(item)].getType().getCalibrationInterval()));
							} else {
								calibrationTable.setToolTipText(calibrationTableViewer.getCell(pt).getText());
							}
						}
					} else {
						// With the check off, channels with a calibration interval get an
						// information tooltip, and the others show the cell text.
						calibrationTable.setToolTipText(calibrationTableViewer.getCell(pt).getText());
						if(channels[item.getParent().indexOf(item)].getType().getCalibrationInterval() == 0) {
							calibrationTable.setToolTipText(calibrationTableViewer.getCell(pt).getText());	
						} else{
							calibrationTable.setToolTipText(channels[item.getParent().indexOf(item)].getType().getCalibrationName() + " "+String.format(Locale.ENGLISH, SENSOR_CALIBRATION_INFO_TOOLTIP, channels[item.getParent().indexOf(item)].getType().getCalibrationInterval()));
						}

					} 
				} catch (RBRInstrumentException e) {
					LOG.error(e.getMessage());
				}
			}
		}));

		Composite compositeButtons = new Composite(parent_composite, SWT.NONE);

		GridData compositeButtonsGD = new GridData(GridData.FILL,
				GridData.FILL, false, false);
		compositeButtonsGD.widthHint = CalibrationUtil.getTableWidth();
		compositeButtonsGD.minimumWidth = CalibrationUtil.getTableWidth();

		GridLayout compositeButtonsGL = new GridLayout();
		compositeButtonsGL.numColumns = 4;
		compositeButtonsGL.marginHeight = 0;
		compositeButtons.setLayout(new RowLayout());
		compositeButtons.setLayoutData(compositeButtonsGD);
		compositeButtons.setLayout(compositeButtonsGL);

		storeCalibrationButton = new Button(compositeButtons, SWT.PUSH);
		storeCalibrationButton.setText(STORE_CALIBRATION);
		storeCalibrationButton.addSelectionListener(new StoreCalibrationListener());
		// Both buttons start disabled, and only an edit or paste that differs from the stored
		// coefficients enables them.
		storeCalibrationButton.setEnabled(false);
		GridData buttonGD = new GridData(GridData.FILL, GridData.FILL, false, false);
		storeCalibrationButton.setLayoutData(buttonGD);

		revertCalibrationButton = new Button(compositeButtons, SWT.PUSH);
		revertCalibrationButton.setText(REVERT_CALIBRATION);
		revertCalibrationButton.addSelectionListener(new RevertCalibrationListener());
		revertCalibrationButton.setEnabled(false);
		revertCalibrationButton.setLayoutData(buttonGD);

		checkCalibrationExpiry = new Button(compositeButtons, SWT.CHECK);
		GridData checkCalibrationExpiryButtonGD = new GridData(SWT.RIGHT,
				GridData.FILL, true, false);
		checkCalibrationExpiryButtonGD.horizontalAlignment = SWT.RIGHT;
		checkCalibrationExpiry.setLayoutData(checkCalibrationExpiryButtonGD);
		checkCalibrationExpiry.setText(CHECK_CALIBRATION_EXPIRY_BUTTON_LABEL);
		//set check box based on value from preferences
		checkCalibrationExpiry.setSelection(RBRPreferences.isCalibrationExpiryCheckEnabled());
		checkCalibrationExpiry.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				RBRPreferences.setCalibrationExpiryCheckEnabled(checkCalibrationExpiry.getSelection());
				// The preference is saved first. Turning the check on runs it in a modal dialog
				// that is neither forked nor cancelable, so it runs on the UI thread. Turning it
				// off only clears the orange highlights.
				if (checkCalibrationExpiry.getSelection()) {
					ProgressMonitorDialog updateCalibrationProgressMonitor = new ProgressMonitorDialog(
							PlatformUI.getWorkbench().getDisplay()
							.getActiveShell());
					try {
						updateCalibrationProgressMonitor.run(false, false,
								new CheckForCalibrationExpiryThread(instrument));

					} catch (InvocationTargetException e1) {
						LOG.error(e1.getMessage());
					} catch (InterruptedException e1) {
						LOG.error(e1.getMessage());
					}
				} else {
					updateCalibrationRequiredUI();
				}
			}
		});

		requestForCalibrationQuoteButton = new Button(compositeButtons, SWT.PUSH);
		requestForCalibrationQuoteButton.setText(REQUEST_FOR_QUOTE_LABEL);
		GridData requestButtonGD = new GridData(SWT.RIGHT, GridData.FILL, false, false);
		requestForCalibrationQuoteButton.setLayoutData(requestButtonGD);
		requestForCalibrationQuoteButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// The quote dialog gets a new child shell of the active workbench shell.
				Shell shell = new Shell(PlatformUI.getWorkbench().getDisplay()
						.getActiveShell());
				RequestForCalibrationQuoteDialog request = new RequestForCalibrationQuoteDialog(
						shell, instrument);
				request.open();

			}


		});

		stopLoggingToStoreCalWarningLabel = new Label(parent_composite, SWT.NONE);
		stopLoggingToStoreCalWarningLabel.setText("");
		GridData calibrationOutOfDateWarningLabelGD = new GridData(SWT.NONE,
				SWT.NONE, false, false);
		calibrationOutOfDateWarningLabelGD.minimumWidth = 400;
		calibrationOutOfDateWarningLabelGD.widthHint = 400;
		stopLoggingToStoreCalWarningLabel
		.setLayoutData(calibrationOutOfDateWarningLabelGD);

		// The popup menu is rebuilt on every mouse press, so each item's enabled state reflects
		// the current selection and clipboard. The previous menu is disposed before the new one is
		// attached.
		calibrationTable.addListener(SWT.MouseDown, (SafeSwtEventListener) (event -> {
			Menu menu = new Menu(shell, SWT.POP_UP);

			MenuItem copyTable = new MenuItem(menu, SWT.PUSH);
			copyTable.setText(COPY_CAL_TABLE);
			copyTable.addSelectionListener(new CopyTableButtonListener());

			MenuItem copyRow = new MenuItem(menu, SWT.PUSH);
			copyRow.setText(COPY_FROM_SELECTED_ROW);
			Integer index = calibrationTable.getSelectionIndex();
			if (index<0) {
				copyRow.setEnabled(false);
			}
			copyRow.addSelectionListener(new CopySelectedRowButtonListener());

			MenuItem pasteTable = new MenuItem(menu, SWT.PUSH);
			pasteTable.setText(PASTE_CAL_TABLE);
			pasteTable.addSelectionListener(new PasteTableButtonListener());		

			TextTransfer transfer = TextTransfer.getInstance();
			String pasteString = (String) cbCalibrationTable.getContents(transfer);
			// Whole-table paste needs one clipboard line per calibration row, checked from row 0.
			pasteTable.setEnabled(isPasteStringValidForEntireTable(pasteString,calibrations.length,0));

			MenuItem pasteRow = new MenuItem(menu, SWT.PUSH);
			pasteRow.setText(PASTE_TO_SELECTED_ROW);
			pasteRow.addSelectionListener(new PasteSelectedRowButtonListener());	

			index = calibrationTable.getSelectionIndex();
			transfer = TextTransfer.getInstance();
			pasteString = (String) cbCalibrationTable.getContents(transfer);
			// Single-row paste is checked against the selected row with an expected line count of
			// 1, which lets the validator tell a tab-separated row from a one-per-line column.
			pasteRow.setEnabled(isPasteStringValidForChannel(pasteString,1,index));

			Menu oldMenu = calibrationTable.getMenu();
			if (oldMenu != null && !oldMenu.isDisposed()) {
				oldMenu.dispose();
			}
			calibrationTable.setMenu(menu);
		}));
	}

	private void createCurrentTab() {
		final Composite currentTabComp = RBRComposite.get(folder);
		createCalibrationSection(currentTabComp);
		RBRTabItem.get(folder, CURRENT_CALIBRATION_TAB_LABEL, currentTabComp);
	}

	/**
	 * Derived classes may override to create tabs required for a device
	 * @param folder - a {@link TabFolder} that will contain the derived tab
	 */
	protected void createExtraTab(TabFolder folder) {

	}

	/**
	 * Initialize the UI.
	 * @param managedForm dictated by EFP
	 */
	@Override
	protected void createFormContent(IManagedForm managedForm) {

		// Toolkit for GUI
		toolKit = managedForm.getToolkit();
		// Both number formats follow the application locale rather than the system default.
		locale = RuskinApplicationManager.getLocale();
		df = (DecimalFormat) NumberFormat.getInstance(locale);
		df.applyPattern(NORMAL_FORMAT);

		df2 = (DecimalFormat) NumberFormat.getInstance(locale);
		df2.applyPattern(NORMAL_FORMAT);
		ScrolledForm form = RBRForm.getPageForm(managedForm);
		parent = RBRComposite.get(form.getBody());
		shell = parent.getShell();
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));

		folder = RBRTabFolder.get(parent);

		// The tabs and widgets must exist before update, because update starts the poller and
		// posts UI work that touches them.
		createTabs();
		update(instrument);


		// The current-calibration tab is selected because createTabs adds it first.
		folder.setSelection(0);

	}

	private void createHistoricalTab() {
		final Composite historyTabComp = RBRComposite.get(folder);
		createSecondSection(historyTabComp);
		RBRTabItem.get(folder, HISTORICAL_CALIBRATION_TAB_LABEL, historyTabComp);

	}

	/**
	 * Creates row model for backing the View and inserts them into rowList
	 *
	 * @param episode
	 * @param channels
	 * @param rowList
	 *            location to insert the resulting row models
	 */
		private void createInputRowList(Object[] episode, MeasuredChannel[] channels,
			ArrayList<Object[]> rowList) {
		// Same row building as the retrieve-all worker: element 0 is the time and element 1 the
		// first calibration, and the extra j++ pairs each later element j with channel j-1.
		// Example: [t, calA, calB] gives two rows, and only the first has a time.
		for (int j = 0; j < episode.length; j++) {
			Object[] oneRow;
			if (j == 0) {
				oneRow = new Object[((ICalibration) episode[1])
				                    .getCoefficients().length + 2];
				oneRow[0] = episode[0];

				String channelName = channels[0].getType()
						.getCalibrationName();

				oneRow[1] = channelName;

				double[] c = ((ICalibration) episode[1]).getCoefficients();
				for (int i = 0; i < c.length; i++) {

					oneRow[i + 2] = c[i];
				}
				j++;
			} else {

				oneRow = new Object[((ICalibration) episode[j])
				                    .getCoefficients().length + 2];
				oneRow[0] = "";

				String channelName = channels[j - 1].getType()
						.getCalibrationName();

				oneRow[1] = channelName;

				double[] c = ((ICalibration) episode[j]).getCoefficients();
				for (int i = 0; i < c.length; i++) {

					oneRow[i + 2] = c[i];
				}
			}

			rowList.add(oneRow);

		}
	}

	protected void createSecondSection(Composite parent_composite) {
		Composite tableComp;
		tableComp = new Composite(parent_composite, SWT.NONE);

		GridData tableCompGD = new GridData();
		tableCompGD.heightHint = CalibrationUtil.getTableHeight();
		tableCompGD.widthHint = CalibrationUtil.getTableWidth();
		tableCompGD.minimumHeight = CalibrationUtil.getTableHeight();
		tableCompGD.minimumWidth = CalibrationUtil.getTableWidth();
		GridLayout tableCompGL = new GridLayout();
		tableCompGL.numColumns = 1;
		tableCompGL.makeColumnsEqualWidth = false;
		tableCompGL.marginWidth = 0;
		tableComp.setLayout(tableCompGL);
		tableComp.setLayoutData(tableCompGD);
		int SWT_Style = SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL;

		// Unlike the current table, the history table comes from the form toolkit and gets no cell
		// editors, so it is read-only.
		calibrationHistoryTable = toolKit.createTable(tableComp, SWT_Style);
		GridData tableGD = new GridData(GridData.FILL, GridData.FILL, true,
				true);
		calibrationHistoryTable.setLayoutData(tableGD);

		calibrationHistoryTableViewer = new TableViewer(calibrationHistoryTable);

		layoutCalibrationHistoryTable(calibrationHistoryTable);

		calibrationHistoryTableViewer
		.setContentProvider(new ArrayContentProvider());
		calibrationHistoryTableViewer
		.setLabelProvider(new ITableLabelProvider() {

			@Override
			public void addListener(ILabelProviderListener listener) {

			}

			@Override
			public void dispose() {

			}

			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}

			/**
			 * For the Cell at the given columnIndex and element of the viewer,
			 * get the text that is to be displayed.
			 */
			@Override
			public String getColumnText(Object element, int columnIndex) {
				// Same one-column shift as the current table. Here a non-numeric value in a
				// coefficient slot shows "NaN".
				if (element instanceof Object[] && columnIndex > 0) {
					Object[] row = (Object[]) element;
					if (row.length < columnIndex) {
						return "";
					}
					Object obj = row[columnIndex - 1];

					if (obj instanceof Long) {

						return TimeUtils.formatInstantForUTC(((Long) obj));

					} else if (obj instanceof Double || obj instanceof Integer) {

						return CalibrationUtil
								.getCalibrationCoefficentEngineeringFormat(obj);
					} else if(columnIndex - 1 > 1) {
						return "NaN";						
					}
					return obj.toString();

				}
				return "";
			}

			@Override
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			@Override
			public void removeListener(ILabelProviderListener listener) {

			}

		});
		calibrationHistoryTable.addListener(SWT.MouseMove, (SafeSwtEventListener) (event -> {
			Point pt = new Point(event.x, event.y);
			TableItem item = calibrationHistoryTable.getItem(pt);
			if (item == null) {
				calibrationHistoryTable.setToolTipText(null);
				return;
			}
			if (calibrationHistoryTableViewer.getCell(pt) != null) {
				// History tooltips always show the hovered cell's text in full, which helps with
				// columns too narrow for 16-digit values.
				calibrationHistoryTable.setToolTipText(calibrationHistoryTableViewer.getCell(pt).getText());
			}
		}));
		Composite compositeButtons = new Composite(parent_composite, SWT.NONE);

		GridData compositeButtonsGD = new GridData(GridData.FILL,
				GridData.FILL, false, false);
		compositeButtonsGD.widthHint = CalibrationUtil.getTableWidth();
		compositeButtonsGD.minimumWidth = CalibrationUtil.getTableWidth();

		GridLayout compositeButtonsGL = new GridLayout();
		compositeButtonsGL.numColumns = 2;
		compositeButtonsGL.marginHeight = 0;
		compositeButtons.setLayout(new RowLayout());
		compositeButtons.setLayoutData(compositeButtonsGD);
		compositeButtons.setLayout(compositeButtonsGL);

		retrievePreviousCalibrationEntryButton = new Button(compositeButtons,
				SWT.PUSH);
		retrievePreviousCalibrationEntryButton
		.setText(RETRIEVE_ALL_CALIBRATION_ENTRY_BUTTON);
		retrievePreviousCalibrationEntryButton
		.addSelectionListener(new RetrievePreviousCalibrationEntryButtonListener());
		GridData retrievePreviousCalibrationEntryButtonGD = new GridData(
				GridData.FILL, GridData.FILL, false, false);
		retrievePreviousCalibrationEntryButton
		.setLayoutData(retrievePreviousCalibrationEntryButtonGD);

		retrieveAllCalibrationEntryButton = new Button(compositeButtons,
				SWT.PUSH);
		retrieveAllCalibrationEntryButton
		.setText(UPDATE_CALIBRATION_HISTORY);
		retrieveAllCalibrationEntryButton
		.addSelectionListener(new RetrieveAllCalibrationEntryButtonListener());
		GridData retrieveAllCalibrationEntryButtonGD = new GridData(
				GridData.FILL, GridData.FILL, false, false);
		retrieveAllCalibrationEntryButton
		.setLayoutData(retrieveAllCalibrationEntryButtonGD);

		retrievePreviousCalibrationEntryLabel = new Label(parent_composite, SWT.NONE);
		retrievePreviousCalibrationEntryLabel.setLayoutData(new GridData(
				GridData.FILL, GridData.FILL, false, false));

		retrieveAllCalibrationEntryLabel = new Label(parent_composite, SWT.NONE);
		retrieveAllCalibrationEntryLabel.setText(CALIBRATION_HISTORY_LABEL);
		retrieveAllCalibrationEntryLabel.setLayoutData(new GridData(
				GridData.FILL, SWT.CENTER, true, false));

		calibrationHistoryTable.addListener(SWT.MouseDown, (SafeSwtEventListener) (event -> {
			Menu menu = new Menu(shell, SWT.POP_UP);

			// The copy items are disabled when no row is selected, because both copy handlers
			// index the list with the selection.
			Integer index = calibrationHistoryTable.getSelectionIndex();

			MenuItem copyRow = new MenuItem(menu, SWT.PUSH);
			copyRow.setText(COPY_FROM_SELECTED_ROW);
			copyRow.addSelectionListener(new CopySelectedHistoryRowButtonListener());
			if (index<0) {
				copyRow.setEnabled(false);
			}

			MenuItem copyEpisode = new MenuItem(menu, SWT.PUSH);
			copyEpisode.setText(COPY_FROM_SELECTED_EPISODE);
			copyEpisode.addSelectionListener(new CopySelectedHistoryEpisodeButtonListener());
			if (index<0) {
				copyEpisode.setEnabled(false);
			}
			Menu oldMenu = calibrationHistoryTable.getMenu();
			if (oldMenu != null && !oldMenu.isDisposed()) {
				oldMenu.dispose();
			}
			calibrationHistoryTable.setMenu(menu);
		}));
		// The retrieve controls are enabled, then the table is filled from episodes the model
		// already cached, so earlier results show without another read from the instrument.
		enableAllPreviousCalibrationEntry();
		enableGetPreviousCalibrationEntry();
		initCalibrationHistoryTable();
	}
	/**
	 * The call order sets the tab indexes: 0 is the current calibration, 1 is the history, and
	 * subclass tabs come after.
	 */
	protected void createTabs() {
		createCurrentTab();
		createHistoricalTab();
		createExtraTab(folder);
	}

	protected void disableGetAllCalibrationEntry() {

		retrieveAllCalibrationEntryLabel.setEnabled(false);
		retrieveAllCalibrationEntryButton.setEnabled(false);
	}

	private void disableGetPreviousCalibrationEntry() {

		// The label then points the user to full retrieval as the way to see more history.
		retrievePreviousCalibrationEntryLabel
		.setText(RETRIEVE_ALL_CALIBRATION_ENTRY_LABEL);
		retrievePreviousCalibrationEntryLabel.setEnabled(false);
		retrievePreviousCalibrationEntryButton.setEnabled(false);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.ui.forms.editor.FormPage#dispose()
	 */
	@Override
	public void dispose() {
		super.dispose();
		// Clearing both flags lets the poller loop end on its next check.
		refreshvalues = false;
		runthreads = false;
	}

	protected void enableAllPreviousCalibrationEntry() {

		retrieveAllCalibrationEntryLabel.setEnabled(true);
		retrieveAllCalibrationEntryButton.setEnabled(true);

	}

	protected void enableGetPreviousCalibrationEntry() {
		retrievePreviousCalibrationEntryLabel.setText(EMPTY_STRING);
		retrievePreviousCalibrationEntryLabel.setEnabled(true);
		retrievePreviousCalibrationEntryButton.setEnabled(true);
		// Clearing the accumulated list means the next get-previous click starts from an empty
		// table.
		previousCalibrationEntries.clear();
	}

	protected Composite getHistoryTableControlComposite(Composite parent) {
		GridData tempCompositeData = new GridData(SWT.FILL,
				SWT.FILL, true, true);
		// A shared child composite for subclass tabs, with one equal-width column that fills its
		// parent. Its height hint is 100, and the table variant below adds a 150 minimum.
		tempCompositeData.heightHint = 100;
		Composite tempComposite = new Composite(parent, SWT.NONE);
		tempComposite.setLayout(new GridLayout(1, true));
		tempComposite.setLayoutData(tempCompositeData);
		return tempComposite;
	}

	/**
	 * Creates a composite with a one-column GridLayout that fills its parent.
	 *
	 * @return a new composite with GridLayout
	 */
	protected Composite getTableControlComposite(Composite parent) {
		GridData tempCompositeData = new GridData(SWT.FILL,
				SWT.FILL, true, true);
		tempCompositeData.heightHint = 100;
		tempCompositeData.minimumHeight = 150;
		Composite tempComposite = new Composite(parent, SWT.NONE);
		tempComposite.setLayout(new GridLayout(1, true));
		tempComposite.setLayoutData(tempCompositeData);
		return tempComposite;
	}

	private void initCalibrationHistoryTable() {

		MeasuredChannel[] channels = null;
		try {
			if (instrument.isCalibrated()) {
				channels = instrument.getInstrumentChannels();

				// Only episodes the model already holds are shown. Their order is the order of the
				// map's values.
				Map<Integer, Object[]> retrievedEpisodesMap = instrument
						.getRetrievedCalibrationEpisodes();

				Collection<Object[]> episodes = retrievedEpisodesMap.values();

				for (Object[] episode : episodes) {
					createInputRowList(episode, channels, allCalibrationEntry);
				}
			}
			calibrationHistoryTableViewer.setInput(allCalibrationEntry);
		} catch (RBRInstrumentException e1) {
			LOG.warn(e1.getMessage());
			// If an instrument call fails, whatever rows were built before the failure are still
			// shown.
			calibrationHistoryTableViewer.setInput(allCalibrationEntry);
		}

	}

	/**
	 * Indicates whether the user can perform a Paste of an entry.
	 *
	 * @param pasteString
	 * @param totalRowsStandard
	 * @param startRowNumber
	 * @return true if the paste can be performed
	 */
	private boolean isPasteStringValidForChannel(String pasteString,
			int totalRowsStandard, int startRowNumber) {
		Boolean isColumnBased= false;

		if (pasteString == null) {
			return false;
		}
		// The null check comes first because getContents returns null when the clipboard has no
		// text.
		String[] line = pasteString.split("\n");

		// A negative index means no row is selected, and the paste is refused.
		if (startRowNumber < 0) {
			return false;
		} else if (line.length != totalRowsStandard) {
			/*
			 * See if the string is vertically deliminated by carriage return,
			 * in which case we need to treat the data differently
			 */
			isColumnBased = true;
		}

		// Row form: each line must split into exactly the target row's coefficient count and parse
		// as numbers. Example: "1\t2\t3\t4" for a 4-coefficient row passes.
		if (!isColumnBased) {
			for (String element : line) {
				String[] tab = element.split("\t");
				if (tab.length != calibrations[startRowNumber]
						.getCoefficients().length) {
					return false;
				}
				for (String field : tab) {
					try {
						Double.parseDouble(field);
					} catch (NumberFormatException e) {
						return false;
					}
				}
				startRowNumber++;
			}
		} else {
			// Column form: the line count must equal the target row's coefficient count. Example:
			// "1\n2\n3\n4" gives 4 lines, which differs from the expected 1, so it is judged here
			// and passes for a 4-coefficient row.
			if (line.length != calibrations[startRowNumber].getCoefficients().length) {
				return false;
			}

		}
		return true;
	}

	/**
	 * Indicates whether the user can perform a Paste of an entry.
	 *
	 * @param pasteString
	 * @param totalRowsStandard
	 * @param startRowNumber
	 * @return true if the paste can be performed
	 */
	private boolean isPasteStringValidForEntireTable(String pasteString,
			int totalRowsStandard, int startRowNumber) {
		if (pasteString == null) {
			return false;
		}
		String[] line = pasteString.split("\n");
		// The line count must equal the expected row count exactly, and a negative start row is
		// refused.
		if (line.length != totalRowsStandard) {

			return false;
		} else if (startRowNumber < 0) {
			return false;
		}

		// Line i is checked against the coefficient count of calibrations[start + i]. Example: for
		// rows with 4 and 3 coefficients, "a\tb\tc\td\nx\ty\tz" needs all seven fields to parse.
		for (String element : line) {
			String[] tab = element.split("\t");
			if (tab.length != calibrations[startRowNumber].getCoefficients().length) {
				return false;
			}
			for (String field : tab) {
				try {
					Double.parseDouble(field);
				} catch (NumberFormatException e) {
					return false;
				}
			}
				startRowNumber++;
	}
		return true;
	}

	private void layoutCalibrationHistoryTable(Table table) {

		table.setFont(FontConstants.getDefaultUnicodeFont());
		// The first column gets no text and serves as the blank leading column that the label
		// provider skips by subtracting one from the column index.
		TableColumn column = new TableColumn(table, SWT.LEFT);
		column = new TableColumn(table, SWT.LEFT);
		column.setText(TIME_LABEL);
		column.setWidth(TIME_WIDTH);

		column = new TableColumn(table, SWT.LEFT);
		column.setText(CHANNEL_LABEL);
		column.setWidth(CHANNEL_WIDTH);

		column = new TableColumn(table, SWT.RIGHT);
		column.setText(COEFFICIENT1_LABEL);
		column.setWidth(COEFFICIENT_WIDTH);

		column = new TableColumn(table, SWT.RIGHT);
		column.setText(COEFFICIENT2_LABEL);
		column.setWidth(COEFFICIENT_WIDTH);

		column = new TableColumn(table, SWT.RIGHT);
		column.setText(COEFFICIENT3_LABEL);
		column.setWidth(COEFFICIENT_WIDTH);
		column = new TableColumn(table, SWT.RIGHT);
		column.setText(COEFFICIENT4_LABEL);
		column.setWidth(COEFFICIENT_WIDTH);
		// Four coefficient columns are always present, and C4 to C7 are added only when some
		// calibration needs 8 coefficients.
		if (containsExtendedCalibration()) {
			column = new TableColumn(table, SWT.RIGHT);
			column.setText(COEFFICIENT5_LABEL);
			column.setWidth(COEFFICIENT_WIDTH);

			column = new TableColumn(table, SWT.RIGHT);
			column.setText(COEFFICIENT6_LABEL);
			column.setWidth(COEFFICIENT_WIDTH);

			column = new TableColumn(table, SWT.RIGHT);
			column.setText(COEFFICIENT7_LABEL);
			column.setWidth(COEFFICIENT_WIDTH);
			column = new TableColumn(table, SWT.RIGHT);
			column.setText(COEFFICIENT8_LABEL);
			column.setWidth(COEFFICIENT_WIDTH);
		}
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

	}

	private void layoutCalibrationTable(Table table) {

		table.setFont(FontConstants.getDefaultUnicodeFont());
		TableColumn column = new TableColumn(table, SWT.LEFT);
		column = new TableColumn(table, SWT.LEFT);
		column.setText(TIME_LABEL);
		column.setWidth(TIME_WIDTH);

		column = new TableColumn(table, SWT.LEFT);
		column.setText(CHANNEL_LABEL);
		column.setWidth(CHANNEL_WIDTH);
		// Each coefficient column gets editing support whose index equals the row slot it shows,
		// from 2 for C0 up to 9 for C7.
		TableViewerColumn tableViewerColumn = new TableViewerColumn(
				calibrationTableViewer, SWT.RIGHT);
		tableViewerColumn.setEditingSupport(new CalibrationEditingSupport(
				calibrationTableViewer, 2));
		tableViewerColumn.getColumn().setText(COEFFICIENT1_LABEL);
		tableViewerColumn.getColumn().setWidth(COEFFICIENT_WIDTH);

		tableViewerColumn = new TableViewerColumn(calibrationTableViewer,
				SWT.RIGHT);
		tableViewerColumn.setEditingSupport(new CalibrationEditingSupport(
				calibrationTableViewer, 3));
		tableViewerColumn.getColumn().setText(COEFFICIENT2_LABEL);
		tableViewerColumn.getColumn().setWidth(COEFFICIENT_WIDTH);

		tableViewerColumn = new TableViewerColumn(calibrationTableViewer,
				SWT.RIGHT);
		tableViewerColumn.setEditingSupport(new CalibrationEditingSupport(
				calibrationTableViewer, 4));
		tableViewerColumn.getColumn().setText(COEFFICIENT3_LABEL);
		tableViewerColumn.getColumn().setWidth(COEFFICIENT_WIDTH);
		tableViewerColumn = new TableViewerColumn(calibrationTableViewer,
				SWT.RIGHT);
		tableViewerColumn.setEditingSupport(new CalibrationEditingSupport(
				calibrationTableViewer, 5));
		tableViewerColumn.getColumn().setText(COEFFICIENT4_LABEL);
		tableViewerColumn.getColumn().setWidth(COEFFICIENT_WIDTH);
		if (containsExtendedCalibration()) {
			tableViewerColumn = new TableViewerColumn(calibrationTableViewer,
					SWT.RIGHT);
			tableViewerColumn.setEditingSupport(new CalibrationEditingSupport(
					calibrationTableViewer, 6));
			tableViewerColumn.getColumn().setText(COEFFICIENT5_LABEL);
			tableViewerColumn.getColumn().setWidth(COEFFICIENT_WIDTH);

			tableViewerColumn = new TableViewerColumn(calibrationTableViewer,
					SWT.RIGHT);
			tableViewerColumn.setEditingSupport(new CalibrationEditingSupport(
					calibrationTableViewer, 7));
			tableViewerColumn.getColumn().setText(COEFFICIENT6_LABEL);
			tableViewerColumn.getColumn().setWidth(COEFFICIENT_WIDTH);

			tableViewerColumn = new TableViewerColumn(calibrationTableViewer,
					SWT.RIGHT);
			tableViewerColumn.setEditingSupport(new CalibrationEditingSupport(
					calibrationTableViewer, 8));
			tableViewerColumn.getColumn().setText(COEFFICIENT7_LABEL);
			tableViewerColumn.getColumn().setWidth(COEFFICIENT_WIDTH);

			tableViewerColumn = new TableViewerColumn(calibrationTableViewer,
					SWT.RIGHT);
			tableViewerColumn.setEditingSupport(new CalibrationEditingSupport(
					calibrationTableViewer, 9));
			tableViewerColumn.getColumn().setText(COEFFICIENT8_LABEL);
			tableViewerColumn.getColumn().setWidth(COEFFICIENT_WIDTH);
		}

		table.setHeaderVisible(true);
		table.setLinesVisible(true);

	}

	public void propertyChange(PropertyChangeEvent event) {

	}

	private void resetCalibrationHistoryTable() {
		// A null input empties the table, and the label returns to its default text.
		calibrationHistoryTableViewer.setInput(null);
		retrieveAllCalibrationEntryLabel.setText(CALIBRATION_HISTORY_LABEL);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.ui.forms.editor.FormPage#setActive(boolean)
	 */
	@Override
	public void setActive(boolean active) {
		super.setActive(active);

		if (active) {
			LOG.info("Calibration page active");
			// Each activation restarts polling and rereads the instrument, so unsaved edits in the
			// current table are replaced by the stored values.
			refreshvalues = true;

			viewUpdate();

		} else {
			refreshvalues = false;
		}
	}

	/**
	 * Assigns the local instrument, starts the refresh thread and updates the
	 * calibration warning state of the UI.
	 */
	public void update(IInstrument ins) {

		// Each call starts another UpdateThread. Polling stays off until setActive(true) sets
		// refreshvalues.
		instrument = (ClientLoggerModel) ins;
		refreshvalues = false;
		runthreads = true;
		updateThread = new UpdateThread();
		updateThread.start();
		updateCalibrationRequiredUI();

	}

	private void updateCalibrationRequiredUI() {
		// Runs later on the UI thread, so it can be called from any thread, and it returns early
		// once the page is disposed.
		Display.getDefault().asyncExec(() -> {
			Boolean warning = false;
			if (parent.isDisposed()) {
				return;
			}
			if(RBRPreferences.isCalibrationExpiryCheckEnabled()) {
				try {
					channelRecalibration = instrument.isCalibrationRequired();

				} catch (RBRInstrumentException e) {
					LOG.error(e.getMessage());
				}

				// Flag i colours table row i orange, so the table must have at least as many rows
				// as there are flags. Any flagged row switches the page icon to the warning image.
				for (int i = 0; i < channelRecalibration.length; i++) {
					if (channelRecalibration[i]) {
						warning = true;
						calibrationTable.getItem(i).
						setBackground(Colours.ORANGE);
					}  else {
						calibrationTable.getItem(i).setBackground(null);
					}
				}
			} else {
				// With the check off, only rows coloured orange are reset, and other backgrounds
				// are left alone.
				for (int i = 0; i < calibrationTable.getItemCount(); i++) {
					if (calibrationTable.getItem(i).getBackground().equals(Colours.ORANGE)) 
						calibrationTable.getItem(i).setBackground(null);

				}

			}
			// The page icon is recomputed on every run, and the page name is then reset to the
			// calibration tab label.
			if (warning) {
				((PropertiesEditor) editor).setPageImageWarning(calPageIndex, warningImage);
			} else {
				((PropertiesEditor) editor).setPageImageWarning(calPageIndex, batteryImage);

			}
			((PropertiesEditor) editor).setPageName(calPageIndex, INSTRUMENT_CALIBRATION_TAB);
		});
	}
	/**
	 * Reads the calibration coefficients from the instrument and refreshes the
	 * calibration table.
	 */
	protected void viewUpdate() {

		try {
			ICalibration[] calibrationsCoefficients = instrument
					.getCalibrationCoefficients();
			MeasuredChannel[] channels = instrument.getInstrumentChannels();
			// The extra slot is reserved for the conductivity correction name.
			this.channelNames = new String[channels.length + 1];
			for (int j = 0; j < channels.length; j++) {
				this.channelNames[j] = channels[j].getType().getCalibrationName();
				// Calibration j is named after channel j, so the instrument's coefficient order
				// must follow its channel order.
				calibrationsCoefficients[j].setName(channelNames[j]);
			}

			boolean supportsCC = instrument.supportsCondCorr();
			if (supportsCC) {
				boolean hasCC = instrument.hasCondCorrCoefficients();
				Double[] condCorr = null;
				// When the instrument supports conductivity correction but has none stored, four
				// zero coefficients are written to it before they are shown.
				if (!hasCC) {
					condCorr = new Double[] { 0.0, 0.0, 0.0, 0.0 };
					instrument.setCondCorrCoefficients(condCorr);
				} else {
					condCorr = instrument.getCondCorrCoefficients();
				}
				Object[] tmp = { condCorr };
				ICalibration[] cc = GenericCalibration
						.convertObjectToCalibration(tmp);
				cc[0].setName(CONDUCTIVITY_CORRECTION);
				this.channelNames[this.channelNames.length - 1] = CONDUCTIVITY_CORRECTION;

				// The conductivity correction is placed after all channel calibrations.
				// StoreCalibrationListener depends on finding it as the last row.
				int totalLength = calibrationsCoefficients.length + cc.length;
				this.calibrations = new ICalibration[totalLength];
				for (int i = 0; i < calibrationsCoefficients.length; i++) {
					ICalibration calib = calibrationsCoefficients[i];
					this.calibrations[i] = calib;
				}
				int index = calibrationsCoefficients.length;
				for (ICalibration calibration : cc) {
					ICalibration cc0 = cc[0];
					this.calibrations[index] = cc0;
					index++;
				}

			} else {
				this.calibrations = calibrationsCoefficients;

			}
			ArrayList<Object[]> calList = new ArrayList<Object[]>();

			for (int j = 0; j < this.calibrations.length; j++) {

				Object[] oneRow = new Object[this.calibrations[j]
				                                               .getCoefficients().length + 2];

				// Set most recent calibration on first row
				if (j == 0) {
					oneRow[0] = instrument.getMostRecentCalibrationTime();
				} else {
					oneRow[0] = EMPTY_STRING;
				}

				String channelName = this.calibrations[j].getName();
				oneRow[1] = channelName;

				for (int i = 2; i < oneRow.length; i++) {
					oneRow[i] = this.calibrations[j].getCoef(i - 2);
				}

				calList.add(oneRow);
			}

			// The new row list replaces any edited rows, and the calibrations array now matches it
			// for the edit comparisons.
			calibrationTableViewer.setInput(calList);
		} catch (RBRInstrumentException e) {
			LOG.error(e.getMessage());
		}
		updateCalibrationRequiredUI();
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	public void widgetDisposed(DisposeEvent e) {
		// Clears the same flags as dispose, so the poller also stops when the widget is disposed.
		refreshvalues = false;
		runthreads = false;
	}

	public void widgetSelected(SelectionEvent e) {
	}
}
