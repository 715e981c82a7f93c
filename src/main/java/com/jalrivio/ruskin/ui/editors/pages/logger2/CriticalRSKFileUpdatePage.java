/*
 * Builds the overview page for a dataset whose stored database version is older than the current
 * one, reusing the parent page's file location, general and progress sections and replacing its
 * update section. The update section describes what the upgrade changes, then checks the segment
 * gap and size consistency to decide whether to offer the upgrade with a time estimate or to list
 * blocking errors. When errors block the upgrade, the page offers a feedback dialog with a
 * generated report, and an Ignore button that opens the file as it is instead.
 */
package com.jalrivio.ruskin.ui.editors.pages.logger2;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.actions.LoadFileAction;
import com.jalrivio.ruskin.data.dataset.DatasetRegistry;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.feedback.UserFeedbackDialog;
import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.editor.FormEditor;

/**
 * {@link RSKFileOverviewPage} variant shown when the given dataset requires an RSK update
 * before it can be opened.
 */
public class CriticalRSKFileUpdatePage extends RSKFileOverviewPage
{
	/**
	 * Records only the message of a failed open from the Ignore path.
	 */
	private static final Logger LOG = Logger.getLogger ( CriticalRSKFileUpdatePage.class);
	private static final String ID = "CriticalRSKFileUpdatePageID";
	private static final String TITLE = "RSK update required";


	/**
	 * Handles 'Ignore' button to open file.
	 */
	private class IgnoreListener extends SelectionAdapter
	{
		/* (non-Javadoc)
		 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
		 */
		@Override
		public void widgetSelected(SelectionEvent e)
		{
			// Enables the plot view for this file path before the open is queued, so the
			// preference is in place when the file loads.
			RBRPreferences.setLoadPlotViewEnabled(dataset.getFileFullPath(), true);
			
			// Deferred to the display thread, so the open runs after the current selection event
			// has returned.
			Display.getDefault().asyncExec(() -> {
				LoadFileAction action = new LoadFileAction();
				try
				{
					action.openFile(dataset.getFileFullPath(), true);
					// Reached only when openFile does not throw; on failure the error is logged
					// and the dataset stays registered.
					DatasetRegistry.remove(dataset);
				} 
				catch (RBRFileException e1) 
				{
					LOG.error(e1.getMessage());
				}
			});
			
		}
	}

	/**
	 * Creates the page with a fixed id and title; the given id and title are ignored.
	 * @param editor
	 * @param id
	 * @param title
	 * @param model
	 */
	public CriticalRSKFileUpdatePage ( final FormEditor editor, final String id, final String title,
		final IDataset model)
	{
		// The id and title arguments are discarded in favour of the fixed constants, so every
		// instance shares one page id.
		super(editor, ID , TITLE, model);
	}

	@Override
	protected void createSections()
	{
		// Sections are added to the parent composite from top to bottom in this order, with
		// progress last.
		createFileLocationSection(parentComposite);
		createGeneralSection(parentComposite);
		createUpdateSection(parentComposite);
		
		createProgressSection(parentComposite);
	}
	
	@Override
	protected void createUpdateSection(Composite parent)
	{
		// No need to prompt update if know its not needed.
		if(!dataset.getDBVersion().isEarlierVersion(DBVersion.CURRENTVERSION))
		{
			// Returning here creates no labels and no update or ignore button, which leaves the
			// page with only the other sections.
			return;
		}
		
		String labelText = Messages.RSKFileOverviewPage_UPGRADE_TEXT;
		labelText += "\n\nThis update includes:\n";
		
		// A mismatch between the downloaded and stored part counts means some binary segments were
		// not stored.
		if(dataset.getNumberOfStoredParts() != dataset.getNumberOfDownloadedParts())
		{
			labelText += "   * A fix to the data timestamps to accomodate for missing binary segments.\n";
		}
		
		// Wave and tide modes get the statistics line, and every other mode gets the timezone line
		// instead.
		if(dataset.getSamplingMode().equals(L2SamplingMode.WAVE) || dataset.getSamplingMode().equals(L2SamplingMode.TIDE))
		{
			labelText += "   * An improvement to the loading time of tide and wave statistics\n";
		}
		else
		{
			labelText += "   * A fix to the data timestamps to accomodate timezones and daylight savings changes.\n";
		}
		
		String errorlabelText = null;
		String erroContactlabelText = null;
		// The upgrade is offered when the largest gap is at most one part, the part sizes are
		// similar, or factory mode is on; the error branch is taken only when all four tests fail.
		if(dataset.getLargestPartGap() == 0 
				|| dataset.getLargestPartGap() <= 1 
				|| dataset.arePartSizesSimilar()
				|| RuntimeOptions.isFactory())
		{
			// Estimate of 100 ms per stored part, at least one second
			final long estimatedTime = Math.max(1000L, dataset.getNumberOfStoredParts() * 100L);
			// Splits milliseconds into clock fields; for example, 50 stored parts give 5000 ms,
			// shown as 00:00:05, while 2 parts give 200 ms, raised to 1000 and shown as 00:00:01.
			// Hours wrap at 24.
			final long second = estimatedTime / 1000L % 60;
			final long minute = estimatedTime / 60000L % 60;
			final long hour = estimatedTime / 3600000L % 24;
			final String time = String.format("%02d:%02d:%02d", hour, minute, second);
			labelText += "\n" + Messages.RSKFileOverviewPage_UPGRADE_DURATION_TEXT +  " " + time;
		}
		else
		{
			errorlabelText = "\nRuskin is unable to update this file automatically.\n";
			errorlabelText += "Errors:\n";
			// Reaching this branch already implies a gap above one and dissimilar sizes, so both
			// error lines are always added here.
			if(dataset.getLargestPartGap() > 1)
			{
				errorlabelText += "   * Missing too many consecutive binary segments\n";
			}
			
			if(!dataset.arePartSizesSimilar())
			{
				errorlabelText += "   * Binary segments are not of a consistant size\n";
			}

			erroContactlabelText = "\nPlease contact RBR for assistance.\n";
			erroContactlabelText += "support@vendor.example\n";
			erroContactlabelText += "+1.555.010.0000\n";
		}
		
		// Add the label describing update details
		Label infoLabel = new Label(parent, SWT.NONE);
		infoLabel.setText(labelText);
		infoLabel.setBackground(Colours.WHITE);;
		
		// Show error info if exists.
		if(errorlabelText != null)
		{
			// Shown in red beneath the info label, followed by the contact label and the feedback
			// button.
			Label errorlabel = new Label(parent, SWT.NONE);
			errorlabel.setText(errorlabelText);
			errorlabel.setForeground(Colours.RED);
			errorlabel.setBackground(Colours.WHITE);

			Label errorlabel2 = new Label(parent, SWT.NONE);
			errorlabel2.setText(erroContactlabelText);
			errorlabel2.setBackground(Colours.WHITE);
			
			// Add comment on Ruskin button
			Button commentOnRuskinButton = new Button(parent, SWT.NONE);
			commentOnRuskinButton.setText("Comment on Ruskin");
			commentOnRuskinButton.setBackground(Colours.WHITE);
			commentOnRuskinButton.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(final SelectionEvent e)
				{
					// The dialog gets a fresh shell parented to the workbench's active shell.
					final Shell shell = new Shell(PlatformUI.getWorkbench().getDisplay().getActiveShell());
					// The report is built when the button is pressed, from the dataset's values at
					// that moment.
					String errorReport = "Trying to upgrade RSK version " + dataset.getDBVersion().toString() + " to " + DBVersion.CURRENTVERSION.toString() + "\n";
					errorReport += "Errors:\n";
					if(dataset.getLargestPartGap() > 1)
					{
						errorReport += "   * Missing too many consecutive binary segments (max " + dataset.getLargestPartGap() + ")\n";
					}
					
					if(!dataset.arePartSizesSimilar())
					{
						errorReport += "   * Binary segments are not of a consistant size\n";
					}
					// The missing count is downloaded minus stored; with 40 downloaded and 35
					// stored it reads Missing 5 out of 40.
					errorReport += "   * Missing " + (dataset.getNumberOfDownloadedParts() - dataset.getNumberOfStoredParts()) + " out of " + 
														dataset.getNumberOfDownloadedParts() + " binary segments";
					
					final UserFeedbackDialog upd = new UserFeedbackDialog(shell,  "Unable to update RSK file",  errorReport, dataset.getFileFullPath());
					upd.open();
				}
			});
		}
		
		// Add the update button, or the ignore button if errors block the update
		updateComposite = new Composite(parent, SWT.NONE);
		updateComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Two columns with no margins, though only one button is ever added to it.
		GridLayout updateCompositeGL = new GridLayout (2, false);
		updateCompositeGL.marginHeight = 0;
		updateCompositeGL.marginWidth = 0;
		updateComposite.setLayout(updateCompositeGL);
		updateComposite.setBackground(Colours.WHITE);
		
		// Must match the test that built the labels above, so the update button appears exactly
		// when no errors are listed and the Ignore button exactly when they are.
		if(dataset.getLargestPartGap() == 0 
				|| dataset.getLargestPartGap() <= 1 
				|| dataset.arePartSizesSimilar()
				|| RuntimeOptions.isFactory())
		{
			final Button updateButton = new Button(updateComposite, SWT.PUSH);
			updateButton.setText(Messages.RSKFileOverviewPage_UPGRADE_LABEL);
			updateButton.addSelectionListener(new UpdateListener());
			updateButton.setBackground(Colours.WHITE);
		}
		else
		{
			// Add ignore button
			final Button ignoreButton = new Button(updateComposite, SWT.PUSH);
			ignoreButton.setText(Messages.RSKFileOverviewPage_IGNORE_LABEL);
			// Lets the user open the file without upgrading when automatic update is refused.
			ignoreButton.addSelectionListener(new IgnoreListener());
			ignoreButton.setBackground(Colours.WHITE);
		}
	}
}
