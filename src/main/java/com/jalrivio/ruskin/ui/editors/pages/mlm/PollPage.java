package com.jalrivio.ruskin.ui.editors.pages.mlm;

import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.mlm.ClientMLMModel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * This page is displayed when the MLM document is opened.
 * 
 * 
 */
public class PollPage extends FormPage
{
	
	private final Color colorWhite;
	private final ClientMLMModel model;
	private boolean canLeavePage = true;

	protected Button pollButton;	// MLM polling button
	protected Text pollContentText; // MLM polling output
	protected ProgressBar progressBar; // For displaying progress

	/**
	 * Responsible for asynchronously polling the model.
	 * Once completed, it displays the output on the screen.
	 * It should be executed on its own thread so 
	 * that the UI remains responsive. 
	 * 
	 * If polling should fail for whatever reason, 
	 * the output area is left empty.
	 */
	protected class PollThread extends Thread
	{
		@Override
		public void run()
		{
			// Any exception, including an interrupt while sleeping, leaves results empty, so the
			// output area is cleared.
			Object[] results = null;
			try
			{
				model.startPolling();
				
				// Poll the model
				while(true)
				{
					// Checks once a second with no timeout. If the model never reports finished,
					// this thread never ends and the page stays locked.
					if(model.isPollingFinished())
						break;
					Thread.sleep(1000); // Wait one sec
				}
				
				// Get the polling result
				results = model.getPollingResults();
			}
			catch (Exception e)
			{
				results = new Object[0];
			}

			// The result strings are joined with no separator, so any line breaks must already be
			// in the strings. A non-String element fails the cast and ends the thread before the
			// UI is reset.
			StringBuffer buff = new StringBuffer();
			buff.append("");

			for (Object obj : results)
			{
				String string = (String) obj;
				buff.append(string);	// Append lines of strings
			}
			
			final String result = buff.toString();
			
			// The widgets may only be changed on the UI thread, so the update is posted there.
			final Display display = PlatformUI.getWorkbench().getDisplay();
	        display.asyncExec(() -> {
	        	// If the page was disposed during polling, the UI reset is skipped, including
	        	// re-enabling the button.
	        	if(pollContentText.isDisposed()) return;
				if(result == null) return;
				pollContentText.setText(result);	// Display results
	        	progressBar.setVisible(false);// Hide progress bar
				progressBar.setSelection(0);
				pollButton.setEnabled(true); 	// Enable poll button
				// Set back to true only here on the UI thread, which unlocks page switching that
				// pollButtonSelected locked.
				canLeavePage = true;
	        });
		}
	}

	/**
	 * Creates the generic MLM Document Page with a given FormEditor.
	 * @param editor A FormEditor instance for this {@link PollPage} to be added to.
	 */
	public PollPage(FormEditor editor, ClientMLMModel model)
	{
		super(editor, "Poll", Messages.MLMPollPageTitle);
		this.colorWhite = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
		this.model = model;
	}
	


	/**
	 * While a poll is running the user cannot switch away from this page.
	 */
	@Override
	public boolean canLeaveThePage()
	{
		if(canLeavePage)
			return super.canLeaveThePage();
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.forms.editor.FormPage#createFormContent(org.eclipse.ui.forms.IManagedForm)
	 */
	@Override
	protected void createFormContent(final IManagedForm managedForm)
	{
		// Setup the page
		final ScrolledForm form = managedForm.getForm();
		form.getBody().setLayout(new GridLayout());
		form.getBody().setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_BOTH));
		
		final Composite parentComposite = new Composite(form.getBody(), SWT.NONE);
		final GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		parentComposite.setLayout(gl);
		final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		parentComposite.setLayoutData(gd);
		parentComposite.setBackground(colorWhite);
		form.setContent(parentComposite);
	    
	    // Creates label for polling output
	    Label label = new Label(parentComposite, SWT.NONE);
	    label.setText(Messages.MLMPollingOutput);
	    label.setBackground(colorWhite);

		// Creates output area for polling results
		pollContentText = new Text(parentComposite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.MULTI
				| SWT.WRAP);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		pollContentText.setEditable(false);
		pollContentText.setBackground(colorWhite);
		data.grabExcessVerticalSpace = true;
		data.grabExcessHorizontalSpace = true;
		pollContentText.setLayoutData(data);
		pollContentText.setText("");	// Start with no output

		createProgressBar(parentComposite);
		
		// Polling button
		pollButton = new Button(parentComposite, SWT.PUSH);
		// The padding spaces widen the button around its label.
		pollButton.setText("        " + Messages.MLMPollNow + "        ");
		pollButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				pollButtonSelected();
			}
		});
	}
	
	/**
	 * Creates progress bar
	 */
	private void createProgressBar(Composite parent)
	{
		// The bar is indeterminate, so the setSelection calls do not show progress. The bar stays
		// hidden until a poll starts.
		progressBar = new ProgressBar(parent,  SWT.SMOOTH | SWT.INDETERMINATE);
		GridData data = new GridData( GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 1;
		data.grabExcessHorizontalSpace = true;
		data.heightHint = 10;
		progressBar.setLayoutData(data);
		progressBar.setVisible(false);
	}
	
	/**
	 * Handles the case when the polling button is pressed.
	 * Resets progress bar, disables MLM polling button and spawns a PollThread instance.
	 */
	private void pollButtonSelected()
	{
		pollContentText.setText(""); // Empty MLM polling output area
		// Disabling the button prevents a second PollThread from starting while one is running.
		pollButton.setEnabled(false);// Disable button
		progressBar.setSelection(0);
		progressBar.setVisible(true);
		// Cleared before the thread starts, so the page is locked as soon as polling begins.
		canLeavePage = false;
		
		final Thread pollThread = new PollThread();
		pollThread.start();
	}
}
