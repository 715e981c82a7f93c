/*
 * Builds the overview tab of an RSK dataset editor: file facts, an optional factory upload of
 * pressure reference data, and an upgrade section for files whose database schema is older than
 * the target version. createFormContent leads to createMainSection, which lays out the body and
 * calls createSections; each section appears only if the dataset state and runtime options allow
 * it. An upgrade writes to a new file the user picks, while a background thread polls the dataset
 * once a second and posts remaining time and progress to the UI thread. The reference upload runs
 * on its own thread and reports progress through a listener that also posts to the UI thread.
 * Sections and listeners share the widget fields, so the progress widgets must exist before any
 * progress is shown.
 */
package com.jalrivio.ruskin.ui.editors.pages.logger2;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.files.upgrades.FileUpgradeListener;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.files.upgrades.UploadReferenceDataRunnable;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.pcal.MensorDatabaseManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.pcal.PcalReferenceSource;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.DbTypeLabel;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.feedback.UserFeedbackDialog;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRForm;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.RBRProgressBar;

import java.io.File;
import java.util.EventListener;
import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class RSKFileOverviewPage extends FormPage {

	protected final RSKDataset dataset;
	protected Composite parentComposite;
	protected Composite updateComposite;
	protected Composite progressComposite;
	private Group updateGroup;
	private Button updateButton;
	private Label fileLocationText;
	private Label remainingTime;
	protected ProgressBar progressBar;

	/**
	 * The schema version an upgrade aims for; schemaUpdateAvailable offers an upgrade only to
	 * files whose version is earlier than this one.
	 */
	private static final DBVersion UPGRADE_TARGET_VERSION = DBVersion.V_2_18_2;	
	private final UploadReferenceData uploadReferenceData;

	private Button uploadCalibrationDataButton;
	/**
	 * Set by createFactoryOptions to the first channel that is both a BPR and a pressure channel;
	 * the upload listener does nothing while it is null.
	 */
	private L2RuskinChannel pressureChannel = null;
	/**
	 * Set for the factory reference logger, so that createProgressSection builds its widgets even
	 * when no schema upgrade is offered.
	 */
	private boolean isReference = false;

	private static final String ID = "RSKFileOverviewPageID";
	private static final String TIME_PATTERN = "mm:ss";
	private static final String NEWLINE = "\n";

	public RSKFileOverviewPage(FormEditor editor, String id, String title, IDataset model) {
		// The id argument is ignored; the page is always registered under the constant ID.
		super(editor, RSKFileOverviewPage.ID, title);
		dataset = (RSKDataset) model;
		uploadReferenceData = new UploadReferenceData();
	}

	/**
	 * Used if we are unable to update the dataset.
	 */
	private void createErrorSection(Composite parent) {
		// The error section is shown only when isUnableToUpdateDataset is true, that is, when the
		// part gap exceeds 1, part sizes differ and the factory option is off.
		if(!isUnableToUpdateDataset()){
			return;
		}
		Label errorLabel = RBRLabel.get(parent, "", getErrorMessage());
		errorLabel.setForeground(Colours.RED);

		RBRLabel.get(parent, "", getContactDetails());

		Composite inLineComposite = RBRComposite.getBackground(parent);
		RBRButton.getPush(inLineComposite, Messages.RSKFileOverviewPage_Comment_On_Ruskin,
				Messages.RSKFileOverviewPage_Comment_On_Ruskin_Tooltip, new EventListener[] {
						new CommentOnRuskinListener() });
	}

	protected void createFactoryOptions(Composite parent) {
		//Create the upload option
		pressureChannel = dataset.getChannels().stream()
				.filter(IRuskinChannel::isBPRChannel)
				.filter(IRuskinChannel::isPressureChannel)
				.findFirst()
				.orElse(null);
		// Datasets with no BPR pressure channel get no factory group.
		if(pressureChannel == null){
			return;
		}
		
		Composite alignmentComposite = RBRComposite.getBackground(parent);
		Group factoryGroup = RBRGroup.get(alignmentComposite, "Factory");
		uploadCalibrationDataButton = RBRButton.getPush(factoryGroup, "Upload pressure data as calibration reference", "",
				new EventListener[] { uploadReferenceData });
		
		//disable if the table contains pressure calibration data
		MensorDatabaseManager manager = MensorDatabaseManager.get();
		// With no database connection, the button stays disabled and a warning replaces the
		// duplicate check.
		if(!manager.isConnectionOpen()){
			uploadCalibrationDataButton.setEnabled(false);
			Label label = RBRLabel.get(factoryGroup, "", "Unable to create db connection");
			label.setForeground(Colours.ORANGE);
			return;
		}
		
		// Reference rows are filtered by the source id looked up from the PAROS source name.
		int sourceID = manager.getSourceID(PcalReferenceSource.PAROS.getName());
		// The query range runs from the channel's first x value to its last, as longs, so it
		// covers the whole recording.
		List<ReferenceData> mensorData = manager.getData(pressureChannel.getX(0).longValue(), pressureChannel.getX(pressureChannel.getItemCount()-1).longValue(), sourceID);
		// Any matching row disables the upload, so the same span is not stored twice.
		if(mensorData != null && !mensorData.isEmpty()){
			uploadCalibrationDataButton.setEnabled(false);
			Label duplicateDataLabel = RBRLabel.get(factoryGroup, "", "The database already contains data for this dataset");
			duplicateDataLabel.setForeground(Colours.ORANGE);
		}
	}

	protected void createFileLocationSection(Composite parent){
		Composite fileLocationComposite = RBRComposite.getBackground(parent);
		fileLocationText = RBRLabel.get(fileLocationComposite, Messages.DatasetOverviewPropertyPage_FILELOCATION, dataset.getFileFullPath());
		fileLocationText.setForeground(Colours.BLUE);
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		super.createFormContent(managedForm);
		createMainSection(managedForm);
	}

	protected void createGeneralSection(Composite parent) {
		Composite alignmentComposite = RBRComposite.getBackground(parent);
		Group infoGroup = RBRGroup.get(alignmentComposite, Messages.RSKFileOverviewPage_About);
		fileLocationText = RBRLabel.get(infoGroup, Messages.DatasetOverviewPropertyPage_FILELOCATION, dataset.getFileFullPath());
		RBRLabel.get(infoGroup, Messages.RSKFileOverviewPage_Ruskin_Version, dataset.getVersion());
		RBRLabel.get(infoGroup, Messages.RSKFileOverviewPage_Version, dataset.getDBVersion().toString());
		RBRLabel.get(infoGroup, Messages.RSKFileOverviewPage_Size, FileUtilities.toDisplayFileSize(dataset.getFileSize()));
	}

	protected void createMainSection(IManagedForm managedForm) {
		ScrolledForm form = RBRForm.getPageForm(managedForm);
		parentComposite = RBRComposite.getBackground(form.getBody());
		parentComposite.setBackground(Colours.WHITE);
		form.setContent(parentComposite);
		createSections();
		// If an upgrade is already running when the page opens, the progress view comes back and
		// polling resumes. This relies on createSections having built both the update and progress
		// composites.
		if (dataset.isUpgrading()) {
			updateComposite.setVisible(false);
			progressComposite.setVisible(true);
			progressBar.setMaximum(dataset.getNumberOfDownloadedParts());
			// Kick off the update thread
			new Thread(new UpdateRunnable(), "File Update Thread").start();
		}
	}

	/**
	 * Creates the progress display with remaining time, progress bar and cancel button.
	 *
	 * @param parent Parent composite to add the section to
	 */
	protected void createProgressSection(Composite parent) {
		// Progress widgets are built only for a pending schema upgrade or for the reference
		// upload.
		if(!schemaUpdateAvailable() && !isReference){
			return;
		}
		progressComposite = RBRComposite.getColumned(parent, 1);
		remainingTime = RBRLabel.get(progressComposite, Messages.RSKFileOverviewPage_Upgrade_Time_Remaining, "--:--:--"); //$NON-NLS-1$
		// The bar goes in the label's parent, so it sits with the remaining-time label.
		progressBar = RBRProgressBar.get(remainingTime.getParent(), 100);
		RBRButton.getPush(progressComposite, Messages.RSKFileOverviewPage_Cancel_Upgrade,
				Messages.RSKFileOverviewPage_Cancel_Tooltip, new EventListener[] { new CancelUpgradeListener() });
		parentComposite.pack();
	}

	protected void createSections() {
		//GENERAL INFORMATION
		createGeneralSection(parentComposite);
		//if Factory and serial number 52566 only
		if(RuntimeOptions.isFactory() && dataset.getLoggerSerial() != null && dataset.getLoggerSerial() == 52566){
			// The flag is set before any progress section is built, so a later upload can create
			// one.
			isReference = true;
			createFactoryOptions(parentComposite);
		}
		// The upgrade section is only available for files for which we have a complete ruskin db file. 
		if (dataset.getDbType().isFull() && dataset.hasDataInDownloadsTable()) {
			createUpdateSection(parentComposite);
			if(schemaUpdateAvailable()){
				createProgressSection(parentComposite);
				// Kept hidden until an upgrade starts; UpdateListener or createMainSection makes
				// it visible.
				progressComposite.setVisible(false);
			}
		}
	}

	protected void createUpdateSection(Composite parent) {
		if(!schemaUpdateAvailable()) {
			return;
		}
		updateComposite = RBRComposite.getBackground(parent);
		
		updateGroup = RBRGroup.get(updateComposite, "Update");
		// Files older than V_1_7_5 get the longer vintage message. If they cannot be updated, the
		// method returns before adding the upgrade button, and only the error and feedback
		// controls remain.
		if (dataset.getDBVersion().isEarlierThan(DBVersion.V_1_7_5)) {
			RBRLabel.get(updateGroup, "", getVintageUpdateMessage());
			
			if(isUnableToUpdateDataset()){
				createErrorSection(updateGroup);
				return;
			}
		} else {
			RBRLabel.get(updateGroup, null, Messages.RSKFileOverviewPage_UPGRADE_TEXT);
			RBRLabel.get(updateGroup, Messages.RSKFileOverviewPage_UPGRADE_DURATION_TEXT, TimeUtils.formatInstant(TIME_PATTERN, dataset.getAnticipatedUpgradeTime()));
		}

		updateButton = RBRButton.getPush(updateGroup, Messages.RSKFileOverviewPage_UPGRADE_LABEL,
				Messages.RSKFileOverviewPage_Upgrade_TOOLTIP, new EventListener[] { new UpdateListener() });
	}

	private String getContactDetails() {
		StringBuilder contactDetailsBuilder = new StringBuilder();
		contactDetailsBuilder.append(Messages.RSKFileOverviewPage_Contact_Assistance).append(NEWLINE);
		contactDetailsBuilder.append("support@company.example").append(NEWLINE); //$NON-NLS-1$
		contactDetailsBuilder.append("+1.555.010.0000").append(NEWLINE); //$NON-NLS-1$

		return contactDetailsBuilder.toString();
	}

	/**
	 * Lists the reasons behind isUnableToUpdateDataset; each line is added only when its condition
	 * holds.
	 */
	private String getErrorMessage() {
		StringBuilder errorLabelBuilder = new StringBuilder();
		errorLabelBuilder.append(Messages.RSKFileOverviewPage_Unable_To_Upgrade).append(NEWLINE);
		errorLabelBuilder.append(Messages.RSKFileOverviewPage_Errors_Header).append(NEWLINE);
		// Errors should be reported to the user here

		if (dataset.getLargestPartGap() > 1) {
			errorLabelBuilder.append(String.format(Messages.RSKFileOverviewPage_Missing_Consecutive_Segments, dataset.getLargestPartGap())).append(NEWLINE);
		}

		if (!dataset.arePartSizesSimilar()) {
			errorLabelBuilder.append(Messages.RSKFileOverviewPage_Inconsistent_Segments).append(NEWLINE);
		}
		return errorLabelBuilder.toString();
	}

	private String getVintageUpdateMessage() {
		StringBuilder updateMessageBuilder = new StringBuilder();
		updateMessageBuilder.append(Messages.RSKFileOverviewPage_UPGRADE_TEXT).append(NEWLINE);
		updateMessageBuilder.append(Messages.RSKFileOverviewPage_Update_Includes_Header).append(NEWLINE);
		// When fewer parts were stored than downloaded, the timeline can have holes, so the
		// timestamp fix is listed.
		if (dataset.getNumberOfStoredParts() != dataset.getNumberOfDownloadedParts()) {
			// Can have data missing in the timeline
			updateMessageBuilder.append(Messages.RSKFileOverviewPage_Missing_Segments_Timestamp_Fix).append(NEWLINE);
		}
		updateMessageBuilder.append(Messages.RSKFileOverviewPage_Daylight_Savings_Fix).append(NEWLINE);

		// The duration estimate is left out when the update cannot go ahead.
		if (!isUnableToUpdateDataset()) {
			updateMessageBuilder.append(NEWLINE);
			updateMessageBuilder.append(Messages.RSKFileOverviewPage_UPGRADE_DURATION_TEXT)
			.append(" ")
			.append(TimeUtils.formatInstant(TIME_PATTERN,
					(dataset.getNumberOfStoredParts() * 100L))); // * 100ms
		}

		return updateMessageBuilder.toString();
	}

	private boolean isUnableToUpdateDataset(){
		// Returns true only when the largest gap is above 1, the part sizes are not similar, and
		// the factory option is off. Any one of those failing makes it false.
		if (dataset.getLargestPartGap() == 0  || 
				(dataset.getLargestPartGap() <= 1 || 
						dataset.arePartSizesSimilar()) ||
						RuntimeOptions.isFactory()){
			return false;
		} else {
			return true;
		}
	}

	private boolean schemaUpdateAvailable(){
		// The second test alone decides the result, since an equal version is never earlier; for
		// example, a file at V_1_7_5 is earlier than the target, so it returns true.
		if (dataset.getDBVersion().equals(UPGRADE_TARGET_VERSION) || !dataset.getDBVersion().isEarlierThan(UPGRADE_TARGET_VERSION)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * A listener that cancels a running upgrade and restores the update section.
	 */
	private class CancelUpgradeListener extends SelectionAdapter {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Cancelling is requested only while an upgrade runs; the display is restored either
			// way.
			if (dataset.isUpgrading()) {
				dataset.cancelUpdate();
			}

			progressComposite.setVisible(false);
			// The update section may not exist, for example on a reference-only page.
			if (updateComposite != null) {
				updateComposite.setVisible(true);
			}
		}

	}

	/**
	 * A listener that allows the user to attach a file to the feedback.
	 */
	private class CommentOnRuskinListener extends SelectionAdapter {

		/**
		 *
		 * @return Report detailing errors with file
		 */
		private String getErrorReport() {
			StringBuilder errorReportBuilder = new StringBuilder();
			errorReportBuilder.append(String.format(Messages.RSKFileOverviewPage_Attempting_Upgrade, dataset.getDBVersion().toString(), UPGRADE_TARGET_VERSION.toString()))
			.append(NEWLINE);
			// The errors header is written only when at least one of the following error lines
			// will be.
			if( (dataset.getLargestPartGap() > 1)|| (!dataset.arePartSizesSimilar())) {
				errorReportBuilder.append(Messages.RSKFileOverviewPage_Errors_Header).append(NEWLINE);
			}

			if (dataset.getLargestPartGap() > 1) {
				errorReportBuilder.append(String.format(Messages.RSKFileOverviewPage_Missing_Consecutive_Segments, dataset.getLargestPartGap())).append(NEWLINE);
			}

			if (!dataset.arePartSizesSimilar()) {
				errorReportBuilder.append(Messages.RSKFileOverviewPage_Inconsistent_Segments).append(NEWLINE);
			}

			// Missing segments are downloaded minus stored parts; with 120 downloaded and 115
			// stored the report says 5 of 120.
			errorReportBuilder.append(String.format(Messages.RSKFileOverviewPage_Missing_Segments, 
					dataset.getNumberOfDownloadedParts()-dataset.getNumberOfStoredParts(), dataset.getNumberOfDownloadedParts()));
			return errorReportBuilder.toString();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {
			// A new shell under the active workbench shell hosts the feedback dialog, which
			// carries the error report and file path.
			Shell shell = new Shell(PlatformUI.getWorkbench().getDisplay().getActiveShell());
			new UserFeedbackDialog(shell, Messages.RSKFileOverviewPage_Unable_To_Update_Warning, getErrorReport(),
					dataset.getFileFullPath()).open();
		}
	}

	/**
	 * A listener that upgrades the file into a new file chosen by the user.
	 */
	protected class UpdateListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {

			final String filePath = dataset.getFileFullPath();
			// Takes the name after the last separator, then drops its last four characters; for
			// example, "dive.rsk" becomes "dive_upgraded" as the suggested name.
			final String lastFileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
			final String upgradedFileName = lastFileName.substring(0, lastFileName.length() - 4) + "_upgraded";
			final String fullName = FileUtilities.saveAsDialog(RBRFileTypeID.RSK, upgradedFileName,
					RBRPreferences.getDataStoreDirectory());

			// A null result means the dialog was dismissed, and nothing changes.
			if (fullName == null) {
				// The cancel button was clicked
				return;
			}

			// Builds new progress widgets inside the update group and repoints progressComposite,
			// remainingTime and progressBar at them, so the poll thread updates these widgets.
			createProgressSection(updateGroup);

			// Disabling the button stops a second upgrade from starting while this one runs.
			updateButton.setEnabled(false);

			progressComposite.setVisible(true);

			// Progress is counted in downloaded parts; the poll thread sets the bar to the
			// dataset's current chunk.
			progressBar.setMaximum(dataset.getNumberOfDownloadedParts());

			// The poll thread starts only after startUpdate, since its loop ends once
			// isUpgrading() is false.
			dataset.startUpdate(fullName, dataset);

			new Thread(new UpdateRunnable(), "File Update Thread").start();
		}
	}

	/**
	 * Runnable that updates the progress display
	 *
	 */
	private class UpdateRunnable implements Runnable {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void run() {

			// Runs off the UI thread until the upgrade ends or the page is disposed; widgets are
			// touched only inside asyncExec.
			while (dataset.isUpgrading() && !parentComposite.isDisposed()) {
				// Milliseconds are converted to whole seconds. For example, 3,725,000 ms is 3725
				// s, which splits into 1 hour, 2 minutes and 5 seconds and shows as "01:02:05".
				final long remaining = dataset.getTimeRemaining() / 1000;
				final long hours = remaining / 3600; // 3600 seconds in Hour
				final long minutes = (remaining - (hours * 3600)) / 60; // Subtract each hour, divide by 60 seconds
				// to get minutes
				final long seconds = remaining % 60;

				Display.getDefault().asyncExec(() -> {
					// The page may close between posting and running, so disposal is checked again
					// on the UI thread.
					if (!parentComposite.isDisposed()) {
						remainingTime.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
						progressBar.setSelection(dataset.getCurrentChunk());
						progressComposite.pack();
					}
				});

				try {
					// One refresh per second; an interrupt only restores the flag, and the loop
					// condition decides when to stop.
					Thread.sleep(1000);
				} catch (final InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}

			// Reset the progress bar here as this will be called when the upcoming update is complete
			Display.getDefault().asyncExec(() -> {
				if (!parentComposite.isDisposed()) {
					// Shows the update section again and clears the bar for a later upgrade.
					updateComposite.setVisible(true);
					progressComposite.setVisible(false);
					progressBar.setSelection(0);
				}
			});
		}
	}

	private class UploadReferenceData extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			if(pressureChannel == null){
				return;
			}
			
			// Disabled before the thread starts, so repeated clicks cannot start a second upload.
			uploadCalibrationDataButton.setEnabled(false);
			
			UploadReferenceDataRunnable runnable = new UploadReferenceDataRunnable(dataset);
			// The listener turns the runnable's callbacks into progress-bar changes.
			runnable.addListener(new UpgradeListener());
			new Thread(runnable, "PCal reference data upload").start();
		}
	}
	
	/**
	 * Upgrade listener. UI specific - for display updates.
	 */
	private class UpgradeListener implements FileUpgradeListener {

		@Override
		public void dispose() {
			// Called when the upload finishes. It shows the update section again if there is one,
			// then hides and clears the progress display.
			Display.getDefault().asyncExec(() -> {
				if (!parentComposite.isDisposed()) {
					if (updateComposite != null) {
						updateComposite.setVisible(true);
					}
					progressComposite.setVisible(false);
					progressBar.setSelection(0);
				}
			});
		}

		@Override
		public void updateNumberOfChunksSize(int numberOfChunks) {
			Display.getDefault().asyncExec(() -> {
				if (!parentComposite.isDisposed()) {
					// On reference-only pages no progress section exists yet; isReference lets
					// createProgressSection build one here.
					if(progressComposite == null){
						createProgressSection(parentComposite);
					}
					progressComposite.setVisible(true);
					// The bar's maximum becomes the reported chunk count, and updateProgress then
					// moves it one step per chunk.
					progressBar.setMaximum(numberOfChunks);
				}
			});

		}

		@Override
		public void updateProgress() {
			Display.getDefault().asyncExec(() -> {
				if (!parentComposite.isDisposed()) {
					// Each callback moves the bar up by one from its current selection, so the
					// count depends on the order of the posted updates.
					progressBar.setSelection(progressBar.getSelection() + 1);
				}
			});

		}
	}
	
}
