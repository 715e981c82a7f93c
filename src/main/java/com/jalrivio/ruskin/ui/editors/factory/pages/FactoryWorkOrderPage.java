/*
 * Form-editor page with a work order search box that drives the shared
 * CalibrationsToPrintByWorkOrder and shows its results. Pressing Search, or Return while the
 * button is enabled, disposes the previous results area, disables the button and calls
 * setWorkOrder. The page observes the model, and when a list argument arrives while a search is
 * pending, it switches to the UI thread to build a FactoryWorkOrderCalibrationPage and enable the
 * button again. The searching flag lets only the first list notification after a search rebuild
 * the view.
 */
package com.jalrivio.ruskin.ui.editors.factory.pages;

import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class FactoryWorkOrderPage extends FormPage implements Observer {
	
	/**
	 * Runs the same search as pressing Return in the text box.
	 */
	private class Instrument2RecordSearchListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			startSearch();
		}
	}
	
	/**
	 * Taken once, when the class loads, from the default display.
	 */
	private static Color WHITE = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
	private static String SERIAL = "WorkOrder";
	private static String SEARCH = "Search";
	private static String SEARCHGROUP = "Search for a work order record";
	private static String MESSAGE = "Enter a work order number...";
	
	/**
	 * parent holds the search group and the results area; main is the results area, which is
	 * replaced on every search.
	 */
	private Composite parent;
	private Composite main;
	
	/**
	 * Set by startSearch and cleared by the next list notification from the model.
	 */
	private boolean searching = false;
	private final CalibrationsToPrintByWorkOrder calibrations;
	
	// Searching Interactions
	private final Instrument2RecordSearchListener instrument2RecordSearchListener = new Instrument2RecordSearchListener();
	
	//Display Elements
	private Text workOrderTextBox;
	private Label statusMessageLabel;
	private Button searchRecordButton;
	
	// Display Pages
	private FactoryWorkOrderCalibrationPage calibrationPage;
	
	private final String statusMessage = MESSAGE;
	
	/**
	 * Registers with the shared model at construction; dispose removes the registration.
	 */
	public FactoryWorkOrderPage(FormEditor editor, String id, String title) {
		super(editor, id, title);
		calibrations = CalibrationsToPrintByWorkOrder.getInstance();
		calibrations.addObserver(this);
	}
	
	/**
	 * Disposes the old results area depth first before making a new one, and detaches the old
	 * calibration page from the model so it stops getting updates.
	 */
	private void createDisplayComposite() {
		if(main != null) {
			disposeControls(main);
		}
		
		main = new Composite(parent, SWT.NONE);
		main.setLayout(new GridLayout(1,false));
		GridData mainGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		main.setLayoutData(mainGD);
		main.setVisible(true);
		main.setBackground(WHITE);
		
		if(calibrationPage != null) {
			calibrations.deleteObserver(calibrationPage);
		}
	}
	
	/**
	 * Builds a white parent composite that fills the form body and puts the search group in it;
	 * the results area is only created once a search starts.
	 */
	@Override
	protected void createFormContent(IManagedForm managedForm) {
		final ScrolledForm form = managedForm.getForm();
		form.getBody().setLayout(new GridLayout(1, true));
		form.getBody().setLayoutData(new GridData());

		parent = new Composite(form.getBody(), SWT.NONE);
		parent.setLayout(new GridLayout(1, true));
		final GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		parent.setLayoutData(data);
		parent.setBackground(WHITE);

		createSearchGroup();
	}
	
	private void createSearchGroup() {
		Group searchGroup = new Group(parent, SWT.NONE);
		// Three columns: label, text box 80 pixels wide, and button; the status label spans all
		// three columns on the next row.
		searchGroup.setLayout(new GridLayout(3,false));
		
		GridData searchGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		searchGroup.setLayoutData(searchGroupGD);
		
		searchGroup.setText(SEARCHGROUP);
		
		Label serialNumberLabel = new Label(searchGroup, SWT.NONE);
		serialNumberLabel.setText(SERIAL);
		
		workOrderTextBox = new Text(searchGroup, SWT.BORDER);
		
		final GridData serialNumberTextBoxGD = new GridData(SWT.LEFT,SWT.CENTER,false,false);
		serialNumberTextBoxGD.widthHint = 80;
		workOrderTextBox.setLayoutData(serialNumberTextBoxGD);
		workOrderTextBox.addListener(SWT.Traverse, (SafeSwtEventListener) event -> {

			// Checking the button state means Return cannot start a second search while one is
			// still running.
			if(event.detail == SWT.TRAVERSE_RETURN && searchRecordButton.isEnabled()) {
				startSearch();
			}
		});
		
		searchRecordButton = new Button(searchGroup, SWT.PUSH);
		searchRecordButton.setText(SEARCH);
		searchRecordButton.addSelectionListener(instrument2RecordSearchListener);
		
		statusMessageLabel = new Label(searchGroup, SWT.NONE);
		GridData statusMessageGD = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		statusMessageLabel.setLayoutData(statusMessageGD);
		statusMessageLabel.setText(statusMessage);
		
	}
	
	/**
	 * Called from update on the UI thread. A null or empty instrument list only shows a failure
	 * message and leaves the results area empty; otherwise the calibration page is built inside
	 * main and the page is laid out again.
	 */
	public void createSelectedWorkOrderGroup() {
		if(calibrations.getInstrumentsList() == null || calibrations.getInstrumentsList().isEmpty()) {
			updateStatusMessage("Could not load work order");
			return;
		}
		calibrationPage = new FactoryWorkOrderCalibrationPage(calibrations, main, SWT.NONE);
		this.layout();
		updateStatusMessage("Displaying results for WO-"+calibrations.getWorkOrder());
	}
	
	private void disposeControls(Control control) {
		// Nothing to dispose
		if(control == null || control.isDisposed()) return;
		
		if(control instanceof Composite) {
			// Dispose all of its children
			for(Control child : ((Composite)control).getChildren()) {
				disposeControls(child);
			}
		}
		//Now Dispose the top.
		control.dispose();
	}
	
	/**
	 * Passing true makes the layout recompute cached sizes, which picks up the newly added results
	 * area.
	 */
	public void layout() {
		parent.layout(true);
	}
	
	private void startSearch() {
		// The flag is set before setWorkOrder starts the background thread, so a quick
		// notification from that thread is not ignored.
		searching = true;
		createDisplayComposite();
		searchRecordButton.setEnabled(false);
		statusMessageLabel.setText("Searching for work order record...");
		// The text is passed exactly as typed; the model adds the "WO-" prefix, e.g. 1234 is
		// queried as WO-1234.
		calibrations.setWorkOrder(workOrderTextBox.getText());
	}
	
	/**
	 * Called on the model's background threads. Only list arguments count, so the null-argument
	 * notification after a calibration pass is ignored. The widget work is posted with asyncExec
	 * because SWT widgets may only be touched on the display thread.
	 */
	@Override
	public void update(Observable observable, Object arg) {
		if( arg != null && arg instanceof ArrayList<?>) {
			if(searching) {
				Display.getDefault().asyncExec(() -> {
					createSelectedWorkOrderGroup(); 
					searchRecordButton.setEnabled(true);
				});
			}
			// Cleared for any list argument, so the view is rebuilt and the button enabled again
			// at most once per search.
			searching = false;
		}
	}
	
	/**
	 * Must run on the UI thread, since it sets an SWT label.
	 */
	public void updateStatusMessage(String message) {
		statusMessageLabel.setText(message);
	}
	
	/**
	 * Detaches this page and the current calibration page from the shared model, which is a
	 * singleton and outlives the editor.
	 */
	@Override
	public void dispose() {
		calibrations.deleteObserver(this);
		if(calibrationPage != null) {
			calibrations.deleteObserver(calibrationPage);
		}
		super.dispose();
	}
}
