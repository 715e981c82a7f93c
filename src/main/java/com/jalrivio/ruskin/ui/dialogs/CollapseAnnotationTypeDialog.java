package com.jalrivio.ruskin.ui.dialogs;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelAnnotationTypeChangedEvent;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the progress of an annotation type collapse and closes itself once progress reaches the
 * total.
 */
public class CollapseAnnotationTypeDialog extends RBRTitleAreaDialog {
	
	//IMPLEMENTATION NOTES
	//This dialog is not a "progress" dialog, but it contains a progress bar for its UI
	//It closes itself once the collapse reports full progress
	private ProgressBar progressBar;
	private EventManager eventManager;
	
	public CollapseAnnotationTypeDialog(Shell parentShell, String title, String message) {
		super(parentShell, title, message, 200, 100);
		eventManager = new EventManager(this);
		// The subscription is made during construction, so progress events can arrive before open
		// is called. The controls are built when the dialog area is created.
		eventManager.subscribe(this);
	}
	
	@Override
	protected Composite createDialogArea(Composite parent) {
		createControls(parent);
		return progressBar.getParent();
	}
	
	public void createControls(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.minimumHeight = 400;
		gd.minimumWidth = 700;
		composite.setLayoutData(gd);
		GridLayout gridLayout = new GridLayout(1, false);
		composite.setLayout(gridLayout);
		
		progressBar = new ProgressBar(composite, SWT.SMOOTH);
        progressBar.setMaximum(100);
        // Fixed bounds have no effect here because the grid layout data set below decides the
        // size.
        progressBar.setBounds(100,10,200,20);
        progressBar.setVisible(true);
        progressBar.setEnabled(true);
        progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}
	
	@Override
	public void create() {
		super.create();
		// Hide the buttons so the operation cannot be interrupted
		getButton(OK).setVisible(false);
		getButton(CANCEL).setVisible(false);
	}
	
	@Subscribe
	public void handleExportProgressEvent(DatasetChartingModelAnnotationTypeChangedEvent event) {
		if(progressBar != null && !progressBar.isDisposed()) {
			this.progressBar.setSelection(percentComplete(event.getTotal(), event.getProgress()));
			setMessage(String.format(event.getProgressText(), event.getProgress(), event.getTotal()), IMessageProvider.NONE);
		}
		
		// This check runs even when the bar is already disposed, so the completion event always
		// attempts the close.
		if(event.getProgress() == event.getTotal())
			this.close();
	}
	
	/**
	 * Integer percentage with a floor of 2, so some progress is visible right away. For example, 1
	 * of 200 gives 0, which is shown as 2, and 150 of 200 gives 75. A total of 0 throws
	 * ArithmeticException.
	 */
	private static int percentComplete(int total, int complete) {
		int percentComplete = Math.toIntExact(100 * complete / total);
		return (percentComplete < 2) ? 2 : percentComplete;
	}
}
