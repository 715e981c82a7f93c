/*
 * Editor page that runs a polling pass on the MLM model, shows the numbered responses and saves
 * them as a report. Pressing the poll button clears the output, disables the button, shows the
 * progress bar and blocks leaving the page, then starts MLMPolling on its own thread. That thread
 * waits for the model to finish, formats the results into reportContents and queues a UI task that
 * shows them and restores the button, the bar and the page-leaving flag. The two save listeners
 * write reportContents as a PDF certificate or as UTF-8 text to a file picked in a save dialog,
 * then open that file.
 */
package com.jalrivio.ruskin.ui.editors.pages.mlm;

import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.pdf.certificates.MLMPollingPDFCertificate;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.mlm.ClientMLMModel;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRForm;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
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
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Class for creating the Polling (only MLM) in the editor.
 *
 */
public class MLMPollPage extends FormPage
{
	private static final Logger LOG = Logger.getLogger(MLMPollPage.class);

	/**
	 * Listener for pressing the Poll button.
	 *
	 */
	private class StartPollingListener extends SelectionAdapter
	{
		public void widgetSelected(SelectionEvent e)
		{
			pollContentText.setText("");
			pollButton.setEnabled(false);
			progressBar.setSelection(0);
			progressBar.setVisible(true);
			// Set back to true only by the UI task at the end of MLMPolling, so canLeaveThePage
			// refuses page switches while a poll runs.
			canLeavePage = false;
			
			new Thread(new MLMPolling(), "MLM Polling Thread").start();
		}
	}
	
	protected class MLMPolling implements Runnable
	{
		public void run()
		{
			Object[] results = null;
			
			try
			{
				model.startPolling();
				
				while( !model.isPollingFinished())
				{
					// Completion is checked once per second; the polling work itself happens in
					// the model.
					Thread.sleep(1000);
				}
				
				results = model.getPollingResults();
			}
			catch(RBRFatalException | RBRErrorException | RBRWarningException e)
			{
				// A model error gives an empty array, so the report and the text box end up empty
				// instead of keeping earlier output.
				results = new Object[0];
			}
			catch(InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			
			StringBuilder builder = new StringBuilder();
			int responseIndex = 1;
			
			for(Object o : results)
			{
				String response = (String)o;
				
				// Each response gets its 1-based index and a tab, with no separator between
				// entries; responses "A" and "B" give "1\tA2\tB".
				builder.append(String.format("%d\t%s", responseIndex++, response));
			}
			
			String result = builder.toString();

			// Written on the polling thread and read later by the save listeners on the UI thread.
			reportContents = result;
			
			// Widgets may only be touched on the UI thread, so the updates are queued to the
			// display; the disposal check covers the page being closed while polling ran.
			PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
				if(result == null || pollContentText.isDisposed()) {
					return;
				}

				pollContentText.setText(result);
				progressBar.setVisible(false);
				progressBar.setSelection(0);
				pollButton.setEnabled(true);
				canLeavePage = true;
			});
		}
	}
	
	private class SaveReportListener extends SelectionAdapter
	{
		private RBRFileTypeID fileType;
		
		public SaveReportListener(RBRFileTypeID fileType)
		{
			this.fileType = fileType;
		}

		public void widgetSelected(SelectionEvent e)
		{
			// The certificate is built from the current report for both formats, even when text is
			// chosen.
			MLMPollingPDFCertificate certificate = new MLMPollingPDFCertificate(reportContents);
			// For serial ID "12345" the dialog suggests "Polling Test HEM 12345".
			String suggestedFileName = String.format("Polling Test HEM %s", model.getSerialID());
			
			String fileName = FileUtilities.saveAsDialog(fileType, suggestedFileName, RBRPreferences.getDataStoreDirectory());
			
			// A null name means the dialog was cancelled, and nothing is written.
			if(fileName == null)
			{
				return;
			}
			
			try
			{
				File pollingReport = new File(fileName);

				// try-with-resources closes the stream before the file is opened below.
				try(FileOutputStream fos = new FileOutputStream(pollingReport))
				{
					switch(fileType)
					{
						case PDF:
							fos.write(certificate.getBytes());
							break;
						case TXT:
							// Before any poll has run, reportContents is null, so an empty text
							// file is written.
							fos.write((reportContents == null ? "" : reportContents).getBytes(StandardCharsets.UTF_8));
							break;
						default:
							throw new IllegalArgumentException("Unsupported format");
					}
				}
				
				// Opens the written file with openPDF for both the PDF and the text choice.
				FileUtilities.openPDF(pollingReport);
			}
			catch(IOException | PartInitException ex)
			{
				// Failures to write or open the file are only logged; the user sees no message.
				LOG.error(ex.getMessage(), ex);
			}
		}
	}
	
	/**
	 * White background color
	 */
	private final Color colorWhite = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);

	private final ClientMLMModel model;
	
	private boolean canLeavePage = true;
	private Button pollButton;
	private Button saveReportPdfButton;
	private Button saveReportTextButton;
	private Text pollContentText;
	private ProgressBar progressBar; 
	
	private String reportContents;
	
	public MLMPollPage(FormEditor editor, ClientMLMModel model)
	{
		super(editor, "Poll", Messages.MLMPollPageTitle);
		
		this.model = model;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.forms.editor.FormPage#canLeaveThePage()
	 */
	public boolean canLeaveThePage()
	{
		// While a poll is running the page always refuses to be left, whatever the superclass
		// would allow.
		if( canLeavePage )
		{
			return super.canLeaveThePage();
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Creates the page with the polling output, the progress bar and the buttons.
	 */
	protected void createFormContent(IManagedForm managedForm)
	{
		ScrolledForm form = RBRForm.getPageForm(managedForm);
		
		Composite parentComposite = new Composite(form.getBody(), SWT.NONE);
		parentComposite.setLayout(new GridLayout(1, false));
		parentComposite.setLayoutData(new GridData( GridData.FILL, GridData.FILL, true, true));
		parentComposite.setBackground(colorWhite);
		
		form.setContent(parentComposite);
		
		// add label
		Label pollingLabel = RBRLabel.get(parentComposite, null, Messages.MLMPollingOutput);
		
		// add text box for polling results
		pollContentText = new Text(parentComposite, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.WRAP);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		pollContentText.setEditable( false );
		pollContentText.setBackground( colorWhite );
		data.grabExcessVerticalSpace = true;
		data.grabExcessHorizontalSpace = true;
		pollContentText.setLayoutData( data );
		pollContentText.setText("");
		
		// add pollButton do telmetry polling
		createProgressBar(parentComposite);
		Composite buttonBar = RBRComposite.getColumned(parentComposite, 3);
		pollButton = RBRButton.getPush(buttonBar, false, Messages.MLMPollNow, "", new StartPollingListener());
		saveReportPdfButton = RBRButton.getPush(buttonBar, false, "Save as PDF", "", new SaveReportListener(RBRFileTypeID.PDF));
		saveReportTextButton = RBRButton.getPush(buttonBar, false, "Save as text", "", new SaveReportListener(RBRFileTypeID.TXT));
		
		// background color white for all the above items
		buttonBar.setBackground(colorWhite);
		pollingLabel.getParent().setBackground(colorWhite);
		pollButton.getParent().setBackground(colorWhite);
		saveReportPdfButton.getParent().setBackground(colorWhite);
		saveReportTextButton.getParent().setBackground(colorWhite);
	}
	
	private void createProgressBar(Composite parent)
	{
		// Created hidden; the poll listener shows it and the end-of-poll UI task hides it again.
		progressBar = new ProgressBar( parent, SWT.SMOOTH | SWT.INDETERMINATE);
		GridData data = new GridData( GridData.FILL_HORIZONTAL );
		data.horizontalSpan = 1;
		data.grabExcessHorizontalSpace = true;
		data.heightHint = 10;
		progressBar.setLayoutData( data );
		progressBar.setVisible( false );
	}
}
