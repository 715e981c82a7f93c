/*
 * A form page that places a column of controls (a sample-count spinner, a coefficient table and a
 * cell-constant field) beside a tab folder holding a LinearityTab, all sharing one ViewModel built
 * from the dataset. Spinner and text edits are written into the view model, and then both the tab
 * and the coefficient page are repopulated through updatePages. EditorUpdateEvents whose subject
 * is this page's dataset go through update and then performRequest. A chart sample selection is
 * turned into a Sample and handed to the view model, but only while the page is active.
 * updatePages relies on fields that are only assigned in createFormContent.
 */
package com.jalrivio.ruskin.ui.editors.pages.ccal;

import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

@SuppressWarnings("deprecation")
public class CcalLinearityTestPage extends FormPage {

	/**
	 * Runs on each spinner Selection event and stores the spinner's current value as the averaging
	 * count before refreshing both views.
	 */
	private class CalibrationSizeSelectionListener implements SafeSwtEventListener {

		@Override
		public void handler(Event event) {
			viewModel.setNumberOfSamplesToAverage(nstatSpinner.getSelection());
			updatePages();
		}

	}

	private class CellConstantModifyListener implements ModifyListener {

		@Override
		public void modifyText(ModifyEvent e) {
			// Text that does not parse, such as an empty field or a lone "-" typed on the way to
			// "-1", is dropped: the model keeps its previous constant and nothing is refreshed.
			try {
				// Double.parseDouble always expects '.' as the decimal point, which matches the
				// Locale.ENGLISH formatting used when the field is filled.
				final double value = Double.parseDouble(cellConstantText.getText());
				viewModel.setCellConstant(value);
				updatePages();
			} catch (final NumberFormatException e1) {
				// Non-numeric input is ignored
			}
		}

	}

	private static final String NSTAT_LABEL = "Samples";

	private static final String NSTAT_TOOLTIP = Messages.L2CalibrationTab_6;

	private Composite parent;
	private final RSKDataset dataset;

	private final ViewModel viewModel;

	private CalibrationCoefficientPage calibrationCoefficientPage;
	private Spinner nstatSpinner;
	private Text cellConstantText;
	private LinearityTab linearityTab;

	private final Listener calibrationSizeSelectionListener = new CalibrationSizeSelectionListener();

	private final ModifyListener cellConstantModifyListener = new CellConstantModifyListener();

	public CcalLinearityTestPage(FormEditor editor, String id, String title, IDataset model) {
		super(editor, id, title);

		// A model that is not an RSKDataset makes this cast throw ClassCastException at
		// construction.
		this.dataset = (RSKDataset) model;
		viewModel = new ViewModel(dataset);
	}

	private void addCellConstantSection(Composite parentComposite) {
		final Composite main = createComposite(parentComposite, 2);

		final Label label = new Label(main, SWT.NONE);
		label.setText("Cell constant: ");

		cellConstantText = new Text(main, SWT.BORDER);

		final GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		cellConstantText.setLayoutData(data);
		// The field is filled before the modify listener is attached, so this setText does not run
		// updatePages while linearityTab is still null. For example, a constant of 1.0 is shown as
		// "1.00000".
		cellConstantText.setText(String.format(Locale.ENGLISH, "%.5f", viewModel.getCellConstant()));

		cellConstantText.addModifyListener(cellConstantModifyListener);
	}

	private void addCoefficientsTable(Composite parentComposite) {
		calibrationCoefficientPage = new CalibrationCoefficientPage(parentComposite, viewModel);
	}

	/**
	 * The section is a single column, so the order of these calls sets the top-to-bottom order:
	 * sample count, coefficients, cell constant.
	 */
	private void createCoefficientsSection(Composite parentComposite) {
		final Composite mainComposite = createComposite(parentComposite, 1);

		createSampleSelctionSection(mainComposite);
		addCoefficientsTable(mainComposite);
		addCellConstantSection(mainComposite);
	}

	private Composite createComposite(Composite parentComposite, int columns) {
		final Composite composite = new Composite(parentComposite, SWT.NONE);
		GridData compositeGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		GridLayout compositeGL = new GridLayout(columns, false);

		compositeGL.verticalSpacing = 1;
		compositeGL.horizontalSpacing = 1;

		composite.setLayout(compositeGL);
		composite.setLayoutData(compositeGD);

		return composite;
	}

	private TabFolder createFolder(Composite parentComposite) {
		final TabFolder folder = new TabFolder(parentComposite, SWT.NONE);
		GridData folderGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		folder.setBackground(null);
		folder.setLayoutData(folderGD);
		return folder;
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {

		setupParentComposite(managedForm);

		// Two columns: the controls on the left and the tab folder on the right.
		final Composite mainComposite = createComposite(parent, 2);

		createCoefficientsSection(mainComposite);
		createTabbedPages(createFolder(mainComposite));
	}

	private void createSampleSelctionSection(Composite parentComposite) {
		final Composite main = createComposite(parentComposite, 2);

		final Label label = new Label(main, SWT.NONE);
		label.setText(NSTAT_LABEL);

		nstatSpinner = new Spinner(main, SWT.BORDER);
		nstatSpinner.setToolTipText(NSTAT_TOOLTIP);
		// SWT's Spinner keeps its selection within 1..1000, so a stored count outside that range
		// is shown clamped.
		nstatSpinner.setMinimum(1);
		nstatSpinner.setMaximum(1000);

		nstatSpinner.addListener(SWT.Selection, calibrationSizeSelectionListener);

		// A programmatic setSelection does not send an SWT Selection event, so registering the
		// listener first does not trigger updatePages here.
		nstatSpinner.setSelection(viewModel.getNumberOfSamplesToAverage());
	}

	protected void createTabbedPages(TabFolder folder) {

		linearityTab = new LinearityTab(viewModel, folder, SWT.NONE);
		linearityTab.fillTab();

		folder.setSelection(0);
	}

	public void performRequest(EditorUpdateEvent.UpdateRequest request, Object data) {
		// Requests that arrive while the page is inactive are dropped, not queued.
		if (!isActive()) {
			return;
		}

		if (request.equals(EditorUpdateEvent.UpdateRequest.CHART_SAMPLE_SELECTION)) {
			// On an index-based dataset an Integer payload is read as a sample index. Any other
			// payload is cast directly to Sample, and null passes through unchanged.
			final Sample selectedSample = (dataset.isIndexBased() && data instanceof Integer) ? dataset.getSample(((Integer) data).intValue()) : (Sample) data;
			viewModel.updateSampleSelction(selectedSample);
			
			updatePages();
		}

	}

	@Override
	public void setActive(boolean active) {
		super.setActive(active);
		if (active) {
			// The view model's calibration state is reset each time the page becomes active, not
			// when it is deactivated.
			viewModel.setCalibrationState();
		}
	}

	private void setupParentComposite(IManagedForm managedForm) {
		final ScrolledForm form = managedForm.getForm();
		final GridLayout formGL = new GridLayout();

		formGL.marginWidth = 0;
		formGL.marginTop = 5;
		formGL.marginLeft = 0;
		formGL.verticalSpacing = 0;
		formGL.marginHeight = 0;
		form.getBody().setLayout(formGL);
		// One GridLayout instance is shared by the form body and the body's parent.
		form.getParent().setLayout(formGL);

		form.getBody().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		parent = form.getBody();

	}

	public void update(EditorUpdateEvent event) {
		// Identity comparison: events about any other dataset object are ignored.
		if (event.getSubject() == dataset) {
			performRequest(event.getRequest(), event.getData());
		}

	}

	private void updatePages() {

		linearityTab.populate();
		calibrationCoefficientPage.populate();

	}

}
