/*
 * Builds one SWT tab of a calibration editor: three numeric fields (Patm, head, temperature) above
 * a checkable table of calibration points, all read from and written to either the core or the
 * correction values of a PCalModel, as chosen by isCoreTab. Field edits are written to the model
 * and trigger coefficient recalculation on the owning page. Checking rows enables points, and
 * chart sample selections move the selected enabled row to a new sample and recompute its averaged
 * statistics. fillTab must run before updateTable or performRequest, since those dereference the
 * widgets it creates.
 */
package com.jalrivio.ruskin.ui.editors.pages.pcal;

import static com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent.UpdateRequest.CHART_SAMPLE_SELECTION;
import static com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent.UpdateRequest.CURSOR;
import static com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent.UpdateRequest.RELOAD;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent.UpdateRequest;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.Statistics;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.pcal.CalibrationSampleStore;
import com.jalrivio.ruskin.data.pcal.PCalDataPoint;
import com.jalrivio.ruskin.data.pcal.PCalModel;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;
import com.jalrivio.ruskin.ui.core.Colours;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class PcalCoreCalibrationTab {

	/**
	 * On mouse-up over the table, remembers the selected row and posts a CURSOR event so the chart
	 * moves to that row's stored sample; a click outside any row leaves the selection index
	 * unchanged.
	 */
	private class CalibrationTableEditorClickListener implements SafeSwtEventListener {

		@Override
		public void handler(Event event) {
			if (calibrationTable.getSelectionIndex() >= 0) {
				selectionIndex = calibrationTable.getSelectionIndex();
				// Table rows and calibrationData share one order, because the content provider
				// returns the list as given, so the row index selects the matching point.
				int storedIdx = calibrationData.get(calibrationTable.getSelectionIndex()).getIndex();
				LOG.info("Tabel Selection " + calibrationTable.getSelectionIndex());
				Object cursorData = cursorDataForIndex(storedIdx);
				if (cursorData != null) {
					// The listener itself is passed as the event source, not the tab.
					new EventManager().post(new EditorUpdateEvent(this, dataset, CURSOR, cursorData));
				}
			}
		}

	}

	/**
	 * Handles all three parameter fields: the verify step keeps each field empty or parseable as a
	 * double, and the modify step writes the parsed value to the core or correction setting and
	 * turns off its automatic mode.
	 */
	private class ParameterEditorListener implements ModifyListener, VerifyListener {

		@Override
		public void modifyText(ModifyEvent event) {
			if (event.widget.equals(atmPressureText)) {
				if (!atmPressureText.getText().isEmpty()) {
					// The verifier only lets through text that Double parses, so a non-empty field
					// converts here.
					setPatmValue(Double.valueOf(atmPressureText.getText()));
				}
				// Automatic Patm and head are switched off even when the field was just emptied;
				// automatic temperature is switched off only once a value is entered.
				pcalModel.setUseAutomaticPatm(false);
			} else if (event.widget.equals(heightText)) {
				if (!heightText.getText().isEmpty()) {
					setHeadValue(Double.parseDouble(heightText.getText()));
				}
				pcalModel.setUseAutomaticHead(false);
			} else if (event.widget.equals(calTemperatureText)) {
				if (!calTemperatureText.getText().isEmpty()) {
					setTemperatureValue(Double.parseDouble(calTemperatureText.getText()));
					pcalModel.setUseAutomaticTemperature(false);
				}
			}
			// Runs after every accepted edit, including one that empties a field and leaves the
			// model value as it was.
			pcalCorePage.calculateCoefficients();
		}

		private void setPatmValue(double value) {
			if (isCoreTab) {
				pcalModel.setPatmCore(value);
			} else {
				pcalModel.setPatmCorrection(value);
			}

		}

		private void setHeadValue(double value) {
			if (isCoreTab) {
				pcalModel.setCoreHeadInCentimeters(value);
			} else {
				pcalModel.setCorrectionHeadInCentimeters(value);
			}
		}

		private void setTemperatureValue(double value) {
			if (isCoreTab) {
				pcalModel.setCoreTemperature(value);
			} else {
				pcalModel.setCorrectionTemperature(value);
			}
		}

		/**
		 * Rebuilds the text the edit would produce by putting the typed character between the
		 * parts before and after the replaced range, then accepts it only if it is empty or parses
		 * as a double. Example: "12.5" plus a typed "." gives "12.5.", which fails to parse and is
		 * rejected. The modify listener is detached during the check and attached again
		 * afterwards, so the modify event that follows an accepted edit still reaches it.
		 */
		@Override
		public void verifyText(VerifyEvent event) {
			((Text) event.widget).removeModifyListener(this);
			event.doit = false;
			char newchar = event.character;
			String string = ((Text) event.widget).getText();
			String end = string.substring(event.end);
			String start = string.substring(0, event.start);
			String newString = start + newchar + end;
			// For backspace and delete the replaced range already covers the removed character, so
			// the result is just the text around it.
			if (newchar == '\b' || newchar == 0x007f) {
				newString = start + end;
			}
			// Letters are rejected outright, which also blocks exponents and the NaN and Infinity
			// spellings that Double would otherwise parse.
			if (newchar >= 'a' && newchar <= 'z' || newchar >= 'A' && newchar <= 'Z') {
				event.doit = false;
			} else {
				if (newString.isEmpty()) {
					event.doit = true;
				} else {
					try {
						Double.parseDouble(newString);
						event.doit = true;
					} catch (NumberFormatException nfe) {
						event.doit = false;
					}
				}
			}
			((Text) event.widget).addModifyListener(this);
		}
	}

	private static final Logger LOG = Logger.getLogger(PcalCoreCalibrationTab.class);

	/**
	 * Column captions double as keys in the label provider's switch, so each caption must stay
	 * distinct.
	 */
	protected static final String COLUMN_PREF = "Papp (dbar)";
	protected static final String COLUMN_TEMPERATURE = "Temp";
	protected static final String COLUMN_VR = "DUT VR";
	protected static final String COLUMN_VR_STD = "VR Std Dev";
	protected static final String COLUMN_CALCULATED = "Pcalc (dbar)";
	protected static final String COLUMN_ERROR_DBAR_UNCORRECTED = "ucError(dbar)";
	protected static final String COLUMN_ERROR_FS_UNCORRECTED = "ucError(%FS)";
	protected static final String COLUMN_ERROR_DBAR_CORRECTED = "cError(dbar)";
	protected static final String COLUMN_ERROR_FS_CORRECTED = "cError(%FS)";

	/**
	 * Order here is the column order; the label provider picks the formatting for column i by
	 * looking up HEADINGS[i], so reordering this array reorders the columns.
	 */
	static final String[] HEADINGS = new String[] { COLUMN_VR, COLUMN_VR_STD, COLUMN_PREF, COLUMN_CALCULATED,
			COLUMN_ERROR_DBAR_CORRECTED, COLUMN_ERROR_FS_CORRECTED };
	/**
	 * Text given to the tab item in fillTab.
	 */
	protected String tabTitle = "Core";

	protected TabFolder folder;
	/**
	 * Passed to both the tab item and its composite.
	 */
	protected Integer style;
	protected PcalCalibrationTab pcalCorePage;
	protected RSKDataset dataset;

	protected Composite tabComp;
	protected TabItem tab;
	protected Table calibrationTable;
	protected TableViewer calibrationTableViewer;
	protected Text atmPressureText;
	protected Text heightText;
	protected Text calTemperatureText;

	/**
	 * Backing list of the table viewer, one point per row in the same order; reloaded from the
	 * model by initializeCalibrationInformation and written back with setDataPoints.
	 */
	protected List<PCalDataPoint> calibrationData = new ArrayList<>();
	protected PCalModel pcalModel;
	/**
	 * Chooses between the core and correction values in every model read and write of this class.
	 */
	protected boolean isCoreTab = true;

	protected final PcalCoreCalibrationTab.CalibrationTableEditorClickListener calibrationTableEditorClickListener = new CalibrationTableEditorClickListener();
	protected final PcalCoreCalibrationTab.ParameterEditorListener parameterEditorListener = new ParameterEditorListener();

	/**
	 * Index of the row whose point receives chart selections; -1 means none, and selecting -1 on
	 * the table is ignored by SWT.
	 */
	protected int selectionIndex = -1;

	/**
	 * Only stores references and takes the model from the dataset; widgets are created later by
	 * fillTab.
	 */
	public PcalCoreCalibrationTab(PcalCalibrationTab analysisPage, RSKDataset dataset, TabFolder folder, int style) {
		this.folder = folder;
		this.style = Integer.valueOf(style);
		pcalCorePage = analysisPage;
		this.dataset = dataset;
		pcalModel = dataset.getPCalCalibrationPageInformation();
	}

	/**
	 * Accepts either a List or an array as input; a List is converted in its own order, keeping
	 * row i equal to element i.
	 */
	private void attachContentProvider(TableViewer viewer) {
		viewer.setContentProvider(new IStructuredContentProvider() {

			@Override
			public void dispose() {
			}

			@Override
			public Object[] getElements(Object inputElement) {
				if (inputElement instanceof List) {
					return ((List<?>) inputElement).toArray(new Object[((List<?>) inputElement).size()]);
				} else {
					return (Object[]) inputElement;
				}
			}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}

		});
	}

	private void attachLabelProvider(TableViewer viewer) {
		viewer.setLabelProvider(new ITableLabelProvider() {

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

			// NaN values display as blank cells; other values use the default locale, unlike the
			// parameter fields, which always use a dot. Example: a reference pressure of 10.5
			// shows as 10.5000 in an English locale.
			@Override
			public String getColumnText(Object element, int columnIndex) {
				if (element == null) {
					return "";
				}

				PCalDataPoint data = (PCalDataPoint) element;

				switch (HEADINGS[columnIndex]) {
				case COLUMN_PREF:
					return Double.isNaN(data.getReferencePressureInDbar()) ? ""
							: String.format("%.4f", data.getReferencePressureInDbar());
				case COLUMN_TEMPERATURE:
					return Double.isNaN(data.getTemperature()) ? "" : String.format("%.3f", data.getTemperature());
				case COLUMN_VR:
					return Double.isNaN(data.getRawValue()) ? ""
							: String.format("%.7f", Double.valueOf(data.getRawValue()));
				case COLUMN_VR_STD:
					return Double.isNaN(data.getRawStandardDeviation()) ? ""
							: String.format("%.7f", Double.valueOf(data.getRawStandardDeviation()));
				case COLUMN_CALCULATED:
					return Double.isNaN(data.getCalculatedValue()) ? ""
							: String.format("%.4f", data.getCalculatedValue());
				case COLUMN_ERROR_FS_UNCORRECTED:
					return Double.isNaN(data.getErrorInPercentFullScaleUnCorrected()) ? ""
							: String.format("%.6f", data.getErrorInPercentFullScaleUnCorrected());
				case COLUMN_ERROR_FS_CORRECTED:
					return Double.isNaN(data.getErrorInPercentFullScaleCorrected()) ? ""
							: String.format("%.6f", data.getErrorInPercentFullScaleCorrected());
				case COLUMN_ERROR_DBAR_CORRECTED:
					return Double.isNaN(data.getErrorInDbarCorrected()) ? ""
							: String.format("%.6f", data.getErrorInDbarCorrected());
				case COLUMN_ERROR_DBAR_UNCORRECTED:
					return Double.isNaN(data.getErrorInDbarUnCorrected()) ? ""
							: String.format("%.6f", data.getErrorInDbarUnCorrected());
				// Reached only if HEADINGS holds a caption that this switch does not handle.
				default:
					return "Invalid column: " + columnIndex;
				}
			}

			@Override
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			@Override
			public void removeListener(ILabelProviderListener lpl) {
			}

		});
	}

	/**
	 * Columns are added to the calibrationTable field rather than to the argument, so the argument
	 * must be that same table; createTable assigns the field first. The layout data set here
	 * replaces the one createTable set.
	 */
	private TableViewer buildAndLayoutTableViwer(Table table) {
		TableViewer tableViewer = new TableViewer(table);
		GridData tableGD = new GridData(SWT.LEFT, SWT.FILL, false, true);
		tableGD.heightHint = 180;
		table.setLayoutData(tableGD);
		for (String header : HEADINGS) {
			TableColumn column = new TableColumn(calibrationTable, SWT.CENTER);
			column.setText(header);
			column.setWidth(100);
		}
		calibrationTable.setHeaderVisible(true);
		calibrationTable.setLinesVisible(true);
		return tableViewer;
	}

	/**
	 * Looks up the position of the corrected %FS error column by caption, so it follows any
	 * reordering of HEADINGS.
	 */
	protected int getResidualColumnIndex() {
		return Arrays.asList(HEADINGS).indexOf(COLUMN_ERROR_FS_CORRECTED);
	}

	/**
	 * Colours only the corrected %FS error cell of each row and sets the point's error flag to
	 * match. Example: a residual of -0.07 has magnitude above 0.05 but within 0.1, so the cell
	 * turns orange and the point is not flagged; 0.2 turns red and is flagged. Item data holds the
	 * PCalDataPoint placed there by the viewer, so this must run after the viewer has input.
	 */
	public void updateColumnColours() {
		for (TableItem item : calibrationTable.getItems()) {
			double residuals = ((PCalDataPoint) item.getData()).getErrorInPercentFullScaleCorrected();
			PCalDataPoint data = (PCalDataPoint) item.getData();
			// A missing residual clears the colour but still counts as an error.
			if (Double.isNaN(residuals)) {
				item.setBackground(getResidualColumnIndex(), null);
				data.setError(true);
			} else {
				if (Math.abs(residuals) <= 0.05) {
					item.setBackground(getResidualColumnIndex(), Colours.GREEN);
					data.setError(false);
				} else {
					if (Math.abs(residuals) <= 0.1) {
						item.setBackground(getResidualColumnIndex(), Colours.ORANGE);
						data.setError(false);
					} else {
						item.setBackground(getResidualColumnIndex(), Colours.RED);
						data.setError(true);
					}
				}
			}
		}
	}

	private void createTable(Composite composite) {
		// SWT.CHECK gives each row a checkbox, which the selection listener below handles; plain
		// row clicks go to the mouse-up listener.
		calibrationTable = new Table(composite, SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.CHECK);
		GridData tablegd = new GridData(SWT.LEFT, SWT.FILL, false, true);
		calibrationTable.setLayoutData(tablegd);
		calibrationTableViewer = buildAndLayoutTableViwer(calibrationTable);
		attachContentProvider(calibrationTableViewer);
		attachLabelProvider(calibrationTableViewer);
		updateCheckedStateOfTableItems();
		calibrationTable.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
			// Only checkbox toggles are handled here; ordinary selection changes fall through.
			if (event.detail == SWT.CHECK) {
				calibrationTable.forceFocus();
				TableItem tableItem = (TableItem) event.item;
				// Toggling a box also makes that row the target of chart selections.
				selectionIndex = calibrationTable.indexOf(tableItem);
				calibrationTable.select(selectionIndex);
				calibrationTable.showSelection();
				PCalDataPoint data = (PCalDataPoint) event.item.getData();
				data.setEnabled(tableItem.getChecked());

				// If the last row has just been enabled, add another row
				if (calibrationData.stream().allMatch(p -> p.isEnabled())) {
					// The new blank row appears once the viewer is next refreshed, for example by
					// updateTable.
					calibrationData.add(new PCalDataPoint());
				}

				// The model is given the updated list before the coefficients are recalculated, so
				// the recalculation sees the toggle.
				setDataPoints();
				calibrationTable.setSelection(tableItem);
				calibrationTable.showSelection();
				pcalCorePage.updateAutomaticPlateauState(false);
				pcalCorePage.calculateCoefficients();
			}
		});
		calibrationTable.addListener(SWT.MouseUp, calibrationTableEditorClickListener);
	}

	/**
	 * Hands the model a fresh array of the current list; needed after any change to the list's
	 * contents so the model's core or correction points match the table.
	 */
	protected void setDataPoints() {
		if (isCoreTab) {
			pcalModel.setCoreSelectionPoints(calibrationData.toArray(new PCalDataPoint[calibrationData.size()]));
		} else {
			pcalModel.setCorrectionSelectionPoints(calibrationData.toArray(new PCalDataPoint[calibrationData.size()]));
		}
	}

	/**
	 * Assumes the table has no more items than calibrationData; a surplus item would index past
	 * the end of the list.
	 */
	private void updateCheckedStateOfTableItems() {
		TableItem[] itemArray = calibrationTable.getItems();
		for (int i = 0; i < itemArray.length; i++) {
			TableItem item = itemArray[i];
			item.setChecked(calibrationData.get(i).isEnabled());
		}
	}

	/**
	 * A single-column composite stacks the parameter fields above the table, in the order they are
	 * added.
	 */
	protected void fillMainSection() {
		Composite mainComposite = new Composite(tabComp, SWT.None);
		GridLayout mainCompositeGL = new GridLayout();
		mainCompositeGL.numColumns = 1;
		mainCompositeGL.verticalSpacing = 0;
		mainCompositeGL.horizontalSpacing = 0;
		GridData rightCompositeGD = new GridData(SWT.LEFT, SWT.FILL, false, false);
		mainComposite.setLayout(mainCompositeGL);
		mainComposite.setLayoutData(rightCompositeGD);
		addParameters(mainComposite);
		createTable(mainComposite);
		tabComp.layout(true);
	}

	/**
	 * Shared helper for the bordered parameter row and each label/field pair.
	 */
	protected Composite setupComposite(Composite parent, int options, int columns) {
		Composite composite = new Composite(parent, options);
		GridLayout compositeGL = new GridLayout();
		compositeGL.numColumns = columns;
		composite.setLayout(compositeGL);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		return composite;
	}

	private void addPatmWidgets(Composite composite) {
		Composite mainComposite = setupComposite(composite, SWT.None, 2);
		new Label(mainComposite, SWT.None).setText("Patm (dbar)");
		atmPressureText = new Text(mainComposite, SWT.BORDER);
		GridData atmPressureTextGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		atmPressureTextGD.minimumWidth = 60;
		atmPressureTextGD.widthHint = 60;
		atmPressureText.setLayoutData(atmPressureTextGD);
		// English formatting keeps a dot as the decimal separator, which Double.parseDouble in the
		// modify listener requires; the text is set before the listeners are attached, so this
		// initial value is not written back to the model.
		atmPressureText.setText(String.format(Locale.ENGLISH, "%.4f", getPatmValue()));
		atmPressureText.addModifyListener(parameterEditorListener);
		atmPressureText.addVerifyListener(parameterEditorListener);
	}

	private void addHeadWidgets(Composite composite) {
		Composite mainComposite = setupComposite(composite, SWT.None, 2);
		new Label(mainComposite, SWT.None).setText("Head (cm)");
		heightText = new Text(mainComposite, SWT.BORDER);
		GridData atmPressureTextGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		atmPressureTextGD.minimumWidth = 60;
		atmPressureTextGD.widthHint = 60;
		heightText.setLayoutData(atmPressureTextGD);
		// Head is shown with three decimals here, while updateHeadWidgets later writes four.
		heightText.setText(String.format(Locale.ENGLISH, "%.3f", getHeadInCentieters()));
		heightText.addModifyListener(parameterEditorListener);
		heightText.addVerifyListener(parameterEditorListener);
	}

	private void addTemperatureWidgets(Composite composite) {
		Composite mainComposite = setupComposite(composite, SWT.None, 2);
		new Label(mainComposite, SWT.None).setText("Temp (C)");
		calTemperatureText = new Text(mainComposite, SWT.BORDER);
		GridData atmPressureTextGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		atmPressureTextGD.minimumWidth = 60;
		atmPressureTextGD.widthHint = 60;
		calTemperatureText.setLayoutData(atmPressureTextGD);
		// Temperature is shown with one decimal, matching updateTemperatureWidgets.
		calTemperatureText.setText(String.format(Locale.ENGLISH, "%.1f", getTemperature()));
		calTemperatureText.addModifyListener(parameterEditorListener);
		calTemperatureText.addVerifyListener(parameterEditorListener);
	}

	private double getPatmValue() {
		if (isCoreTab) {
			return pcalModel.getCorePatm();
		} else {
			return pcalModel.getCorrectionPatm();
		}
	}

	private double getHeadInCentieters() {
		if (isCoreTab) {
			return pcalModel.getCoreHeadInCentieters();
		} else {
			return pcalModel.getCorrectionHeadInCentimeters();
		}
	}

	private double getTemperature() {
		if (isCoreTab) {
			return pcalModel.getCoreTemperature();
		} else {
			return pcalModel.getCorrectionTemperature();
		}
	}

	/**
	 * The three label/field pairs sit side by side in a three-column bordered row.
	 */
	protected void addParameters(Composite parent) {
		Composite composite = setupComposite(parent, SWT.BORDER, 3);
		addPatmWidgets(composite);
		addHeadWidgets(composite);
		addTemperatureWidgets(composite);
	}

	/**
	 * Creates the tab item and its composite, then loads the points and builds the widgets.
	 * Because initializeCalibrationInformation runs before the table viewer exists, it stops after
	 * loading the list; the viewer receives its input on a later updateTable.
	 */
	public void fillTab() {
		tab = new TabItem(folder, style);
		tab.setText(tabTitle);
		tabComp = new Composite(folder, style);
		GridData tabCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		GridLayout tabCompGL = new GridLayout();
		tabCompGL.numColumns = 2;
		tabCompGL.makeColumnsEqualWidth = false;
		tabComp.setLayoutData(tabCompGD);
		tabComp.setLayout(tabCompGL);
		tab.setControl(tabComp);
		initializeCalibrationInformation();
		fillMainSection();
		tabComp.pack();
	}

	/**
	 * Reloads the points from the model; if none is disabled, a blank point is appended and
	 * written back so one empty row is always there to fill. Example: three enabled points gain a
	 * fourth blank one; an empty list gains a single blank point. The previous row index is then
	 * reselected.
	 */
	protected void initializeCalibrationInformation() {
		calibrationData = getSelectionPoints();
		if (calibrationTableViewer == null) {
			return;
		}
		if (!calibrationData.stream().anyMatch(p -> !p.isEnabled())) {
			calibrationData.add(new PCalDataPoint());
			setDataPoints();
		}
		calibrationTableViewer.setInput(calibrationData);
		calibrationTableViewer.getTable().select(selectionIndex);
		calibrationTableViewer.getTable().showSelection();
	}

	protected List<PCalDataPoint> getSelectionPoints() {
		return (isCoreTab) ? pcalModel.getCoreSelectionPointsAsList() : pcalModel.getCorrectionSelectionPointsAsList();
	}

	/**
	 * Lets only chart sample selections and reloads through; performRequest acts only on the
	 * former.
	 */
	protected boolean isIntrestedRequest(UpdateRequest request) {
		if (!(request.equals(CHART_SAMPLE_SELECTION)) && !request.equals(RELOAD)) {
			return false;
		}
		return true;
	}

	/**
	 * Applies a chart sample selection to the selected row, but only when this tab is the one
	 * showing and that row is checked. Index-based datasets send the sample index directly;
	 * otherwise a Sample's timestamp is looked up in the calibration sample store.
	 */
	public void performRequest(UpdateRequest request, Object data) {
		if (!isIntrestedRequest(request)) {
			return;
		}
		TabItem tabitem = folder.getItems()[folder.getSelectionIndex()];
		if (!tabitem.equals(tab)) {
			return;
		}
		if (request.equals(CHART_SAMPLE_SELECTION)) {
			if (calibrationTable.getSelectionIndex() >= 0)
				if (calibrationTable.getSelection()[0].getChecked()) {
					if (dataset.isIndexBased() && data instanceof Integer) {
						updateCalbrationPoints((Integer) data);
					} else if (data instanceof Sample) {
						int sampleIndex = dataset.getCalibrationSampleStore()
								.positionOf(((Sample) data).getTimestamp());
						int row = calibrationTable.getSelectionIndex();
						// A negative position means the timestamp is not in the store and the
						// selection is ignored; the same index as the row already holds is also
						// skipped, avoiding a needless recalculation.
						if (sampleIndex >= 0) {
							if (sampleIndex != calibrationData.get(row).getIndex()) {
								updateCalbrationPoints(sampleIndex);
							}
						}
					}
				}
		}
	}

	/**
	 * Recomputes every point, blank rows included; points whose index is below the averaging count
	 * are left unchanged by updateStatsForPoint.
	 */
	public void updateAllCalibrationPoints() {
		for (PCalDataPoint data : calibrationData) {
			updateStatsForPoint(data);
		}
	}

	/**
	 * Disabled rows ignore chart selections; a negative index clears the point's values but keeps
	 * it enabled.
	 */
	private void updateSelectedPoint(int sampleIndex) {
		if (selectionIndex < 0) {
			return;
		}
		PCalDataPoint calibrationPoint = calibrationData.get(selectionIndex);
		if (!calibrationPoint.isEnabled()) {
			return;
		}
		if (sampleIndex < 0) {
			calibrationPoint.reset(calibrationPoint.isEnabled());
			return;
		}
		calibrationPoint.setIndex(sampleIndex);
		updateStatsForPoint(calibrationPoint);
	}

	/**
	 * Averages the N samples ending at the point's index, walking backwards. Example: N = 5 and
	 * index 20 use samples 20 down to 16; the reference window runs from the time of sample 16 to
	 * that of sample 20. Indices below N leave the point unchanged, and any NaN raw reading clears
	 * the point and stops. Errors are only logged, so the point may keep partly updated values.
	 */
	protected void updateStatsForPoint(PCalDataPoint dataPoint) {
		try {
			int sampleIndex = dataPoint.getIndex();
			IRuskinChannel channel = dataset.getRawChannel(pcalModel.getChannelIndex());
			IRuskinChannel temperatureChannel = dataset.getPcalTemperatureChannel();
			CalibrationSampleStore store = dataset.getCalibrationSampleStore();
			long referenceStartTime = 0;
			long referenceEndTime = 0;
			if (sampleIndex < pcalModel.getNumberOfSamplesToAverage()) {
				return;
			}
			List<Double> selection = new ArrayList<>();
			List<Double> temperatureSelection = new ArrayList<>();
			for (int j = 0; j < pcalModel.getNumberOfSamplesToAverage(); j++) {
				double value = store.reading(sampleIndex - j, channel);
				if (Double.isNaN(value)) {
					dataPoint.reset(dataPoint.isEnabled());
					return;
				}
				selection.add(value);
				if (temperatureChannel != null)
					temperatureSelection.add(store.reading(sampleIndex - j, temperatureChannel));
				// The first pass records the newest sample's time as the end; every later pass
				// overwrites the start, which ends at the oldest sample's time. With N = 1 the
				// start stays 0.
				if (referenceEndTime == 0) {
					referenceEndTime = store.timeAt(sampleIndex - j);
				} else {
					referenceStartTime = store.timeAt(sampleIndex - j);
				}
			}
			if (temperatureChannel != null) {
				Statistics temperatureStats = new Statistics(temperatureSelection);
				dataPoint.setTemperature(temperatureStats.getMean());
			}
			Statistics results = new Statistics(selection);
			double avg = results.getMean();
			double std = results.getStandardDeviation();
			double reference = getReference(referenceStartTime, referenceEndTime);
			dataPoint.setRawValue(avg);
			dataPoint.setRawStandardDeviation(std);
			// References below 11 dbar mark the point as being in the atmospheric region; a NaN
			// reference compares false and is not marked.
			dataPoint.setPressureAtmRegion(reference < 11);
			dataPoint.setReferencePressureInDbar(reference);
		} catch (Exception e) {
			LOG.error(e.getMessage());
		}
	}

	/**
	 * Unlike the checkbox path, this schedules the recalculation rather than running it at once.
	 */
	protected void updateCalbrationPoints(int sampleIndex) {
		updateSelectedPoint(sampleIndex);
		pcalCorePage.updateAutomaticPlateauState(false);
		pcalCorePage.scheduleCalculateCoefficients();
	}

	/**
	 * Returns the mean of the finite reference values whose timestamps fall inside the inclusive
	 * window, or NaN when the model has no reference data.
	 */
	protected double getReference(long startTime, long endTime) {
		List<ReferenceData> referenceData = pcalModel.getReferenceData();
		if ((referenceData == null) || referenceData.isEmpty()) {
			return Double.NaN;
		}
		List<Double> samples = new ArrayList<>();
		for (ReferenceData data : referenceData) {
			if (Double.isFinite(data.getValue())) {
				if ((data.getTstamp() >= startTime) && (data.getTstamp() <= endTime)) {
					samples.add(data.getValue());
				}
			}
		}
		Statistics referenceStats = new Statistics(samples);
		return referenceStats.getMean();
	}

	/**
	 * Only swaps the model; the list and fields show the new model after the next updateTable.
	 */
	public void setPcalCalibrationInformation(PCalModel calibrationInformation) {
		this.pcalModel = calibrationInformation;
	}

	/**
	 * Converts a stored sample index into what a CURSOR event carries: the index itself for
	 * index-based datasets, otherwise the sample's timestamp. An index outside the store yields
	 * null, and the click then posts nothing.
	 */
	protected Object cursorDataForIndex(int storedIdx) {
		if (dataset.isIndexBased()) {
			return Integer.valueOf(storedIdx);
		} else {
			CalibrationSampleStore store = dataset.getCalibrationSampleStore();
			if (storedIdx < 0 || storedIdx >= store.size()) {
				return null;
			}
			return Long.valueOf(store.timeAt(storedIdx));
		}
	}

	/**
	 * Reloads the list and sets the viewer input first, because the checkbox and colour passes
	 * read the table items that input creates; the fields are then synced to the model and the
	 * labels re-read.
	 */
	public void updateTable() {
		initializeCalibrationInformation();
		updateCheckedStateOfTableItems();
		updateColumnColours();
		updateHeadWidgets();
		updatePatmWidets();
		updateTemperatureWidgets();
		calibrationTableViewer.refresh();
	}

	/**
	 * The text is replaced only when its numeric value differs from the model, so values that are
	 * equal but formatted differently are not rewritten. Listeners are detached around setText so
	 * that a programmatic update does not turn off the automatic value or trigger a recalculation.
	 * Here the value is written with four decimals, unlike the three used when the field is first
	 * created. An empty field is an edit in progress, as in the modify listener, and is left alone.
	 */
	protected void updateHeadWidgets() {
		String newHead = String.format(Locale.ENGLISH, "%.4f", getHeadInCentieters());
		if (heightText != null && !heightText.getText().isEmpty()
				&& Double.parseDouble(heightText.getText()) != Double.parseDouble(newHead)) {
			heightText.removeModifyListener(parameterEditorListener);
			heightText.removeVerifyListener(parameterEditorListener);
			heightText.setText(newHead);
			heightText.addModifyListener(parameterEditorListener);
			heightText.addVerifyListener(parameterEditorListener);
		}
	}

	/**
	 * Same guarded rewrite as updateHeadWidgets, with the four decimals used when the field is
	 * created.
	 */
	private void updatePatmWidets() {
		String newPatm = String.format(Locale.ENGLISH, "%.4f", getPatmValue());
		if (atmPressureText != null && !atmPressureText.getText().isEmpty()
				&& Double.parseDouble(atmPressureText.getText()) != Double.parseDouble(newPatm)) {
			atmPressureText.removeModifyListener(parameterEditorListener);
			atmPressureText.removeVerifyListener(parameterEditorListener);
			atmPressureText.setText(newPatm);
			atmPressureText.addModifyListener(parameterEditorListener);
			atmPressureText.addVerifyListener(parameterEditorListener);
		}
	}

	/**
	 * With one decimal, model values that differ only after it leave the field untouched. Example:
	 * a model value of 20.04 formats as 20.0, equal to a field showing 20.0, so nothing is
	 * rewritten.
	 */
	protected void updateTemperatureWidgets() {
		String newTemperature = String.format(Locale.ENGLISH, "%.1f", getTemperature());
		if (calTemperatureText != null && !calTemperatureText.getText().isEmpty()
				&& Double.parseDouble(calTemperatureText.getText()) != Double.parseDouble(newTemperature)) {
			calTemperatureText.removeModifyListener(parameterEditorListener);
			calTemperatureText.removeVerifyListener(parameterEditorListener);
			calTemperatureText.setText(newTemperature);
			calTemperatureText.addModifyListener(parameterEditorListener);
			calTemperatureText.addVerifyListener(parameterEditorListener);
		}
	}

}
