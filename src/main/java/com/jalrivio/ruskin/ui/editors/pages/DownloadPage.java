/*
 * Builds an instrument editor page that shows memory figures, runs a manual download with live
 * progress, and sets up scheduled automatic downloads. createFormContent builds the widgets and
 * wires the buttons, and populate and updateUI then set them from the instrument's current state;
 * update posts updateUI onto the UI thread. A manual download runs through downloadSelected, which
 * starts the transfer, asks for a file and launches DownloadThread, which polls progress once a
 * second and posts widget changes back to the display. The schedule button collects the interval
 * and export choices; scheduleSelected asks for a folder and starts the instrument schedule, and
 * startDownloadSchedule stores those choices as a semicolon-joined string keyed by serial ID.
 * Subclasses add controls and finish-time behaviour through createApplicationModeSection and
 * applicationModeDownloadSelected, and all of these methods share the widget fields, dataset and
 * hasWaves.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Baudrates;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.ui.core.logger.DownloadScheduleThread.ScheduleOptions;
import com.jalrivio.ruskin.ui.editors.PropertiesEditor;
import com.jalrivio.ruskin.ui.preferences.DownloadIntervalPreference;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class DownloadPage extends RBRInstrumentFormPage {

	/**
	 * Used for errors and progress notes of the page itself, kept apart from INSTRUMENT_LOG, which
	 * receives only the per-download summary block.
	 */
	private static final Logger LOG =
			Logger.getLogger(DownloadPage.class);

	private static final Logger INSTRUMENT_LOG =
			Log4JLogger.getInstrumentLogger();

	/**
	 * Fetched once from the default display when the class loads, so the class must be loaded on a
	 * thread where Display.getDefault() is usable; system colours are owned by the display and are
	 * not disposed here.
	 */
	protected static final Color WHITE = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
	private static final Color RED = Display.getDefault().getSystemColor(SWT.COLOR_RED);

	/**
	 * Both icons come from a shared image registry, so this page only hands them to the editor tab
	 * and never disposes them.
	 */
	private static final Image CLOCK_IMAGE = Activator.getDefault().getImageRegistry().get("icons/download/alarm_clock.png");
	private static final Image BATTERY_IMAGE = Activator.getDefault().getImageRegistry().get("icons/buttons/duracell.png");

	protected Composite parent;
	protected Text memoryCapacityText;
	protected Text memoryUsedText;
	protected ProgressBar progressBar;
	protected Label downloadTimeRemainingLabel;
	protected Label remainingTime;
	protected Label warningLabel;
	protected Label commentLabel;
	protected Text commentText;
	protected Button slowConnectionButton;
	protected Button downloadButton;
	protected Button cancelButton;
	protected Button scheduleDownloadButton;
	protected CDateTime schedulePeriodControl;
	protected Label scheduleDownloadWarningLabel;

	protected Button hourRadio;
	protected Button thirtyMinuteRadio;
	protected Button twelveHourRadio;
	protected Button dayRadio;
	protected Button weekRadio;
	protected Button monthRadio;

	protected Button excelCheck;
	protected Button matlabCheck;
	protected Button rtextEngCheck;
	protected Button rtextRawCheck;
	protected Button waveCheck;
	protected Button tideCheck;
	protected Button odvCheck;

	/**
	 * Filled once in createFormContent from the instrument; whenever the schedule controls are
	 * re-enabled, the wave and tide export boxes are enabled only if this is true.
	 */
	boolean hasWaves = false;

	protected Group autoDownloadComposite;
	protected Group scheduleIntervalGroup;
	protected Group exportOptionsGroup;

	/**
	 * Replaced by a new dataset on each manual download; DownloadThread reads its file path when
	 * the transfer ends to write the instrument log summary.
	 */
	protected RuskinDataset dataset;

	/**
	 * When false, DownloadThread skips its final reset of the buttons and progress widgets when it
	 * ends.
	 */
	protected Boolean isUploadFinished = true;
	
	/**
	 * Tab index of this page in the editor, passed to setPageImageWarning to swap the tab icon
	 * between clock and battery.
	 */
	private final Integer pageIndex;

	/**
	 * Kept as the FormEditor and cast to PropertiesEditor wherever the tab icon is changed, so the
	 * page expects to sit inside that editor type.
	 */
	private final FormEditor editor;

	public DownloadPage(FormEditor editor, String id, String title, ClientLoggerModel instrument, Integer pageIndex) {
		super(editor, id, title, instrument);
		this.pageIndex = pageIndex;
		this.editor = editor;
	}

	/**
	 * Background poller for one manual download; it must not touch widgets directly, so every
	 * widget change is wrapped in asyncExec and rechecks parent disposal because the page may be
	 * closed before the runnable executes.
	 */
	protected class DownloadThread extends Thread {
		private final Logger log =
				Logger.getLogger(DownloadThread.class);

		/**
		 * The loop normally ends through one of the break statements below, through parent
		 * disposal, or through an exception, not by this flag changing.
		 */
		boolean isDownloadInProgress = true;

		public DownloadThread() {
			super("Download Thread");
		}

		/**
		 * Loop outcome by progress value: for example 37.5 shows 37 on the bar plus a time
		 * estimate; 100 or more is taken as finished; exactly 0 is taken as cancelled; both of
		 * those call the application hook and leave the loop, while a negative value matches no
		 * branch and polling continues.
		 */
		@Override
		public void run() {
			try {
				while(isDownloadInProgress) {
					if (parent.isDisposed())
						return;

					// The value is copied into a final local so the asyncExec lambda shows the
					// reading from this pass and not a later one.
					final Double downloadProgress = instrument.getDownloadProgress();

					Display display = PlatformUI.getWorkbench().getDisplay();
					display.asyncExec(() -> {
						if (parent.isDisposed())
							return;
						progressBar.setSelection(downloadProgress.intValue());
					});

					// The time estimate is only asked for while a transfer is actually between its
					// start and its end.
					if ((downloadProgress > 0) && (downloadProgress < 100)) {
						final int timeRemaining = instrument.getDownloadTimeRemaining();
						display.asyncExec(() -> {
							if (parent.isDisposed())
								return;
							setRemainingTime(timeRemaining);
						});
					} else if (downloadProgress >= 100) {
						// The hook runs on this background thread, so subclass versions must post
						// any widget work to the display themselves.
						log.info("Download finished.");
						applicationModeDownloadSelected();
						break;
					} else if (downloadProgress == 0) {
						log.info("Download cancelled.");
						applicationModeDownloadSelected();
						break;
					}

					// One-second poll period; an InterruptedException here falls into the generic
					// catch and ends the loop.
					Thread.sleep(1000);// sleep 1 s before polling for progress again.
				}
			} catch (RBRInstrumentException e) {
				log.error(e.getSeverity() + ":" + e.getMessage());
			} catch (Exception e) {
				log.error(e.getMessage());
			}
			// Runs after every way out of the loop except the early return on disposal, so a
			// summary is written even after a cancel or a caught error.
			logLoggerInformation(dataset.getFileFullPath());

			// Posts the reset that puts the page back in its idle state and the countdown to
			// 00:00:00.
			if(isUploadFinished){
				Display display = PlatformUI.getWorkbench().getDisplay();
				display.asyncExec(() -> {
					if (parent.isDisposed())
						return;
					downloadEnable(true);
					setRemainingTime(0);
				});
			}

		}
	}

	/**
	 * Empty here; subclasses override it to act when a download reaches 100% or is cancelled, and
	 * it is called from DownloadThread, not the UI thread.
	 */
	protected void applicationModeDownloadSelected() throws RBRInstrumentException {
		// placeholder
	}

	/**
	 * Stops only the transfers that report progress above zero, then returns the page to its idle
	 * state even if the stop calls threw.
	 */
	protected void cancelSelected() {

		try {
			if(instrument.getDownloadProgress() > 0)
				instrument.stopDownload();

			if(instrument.getUploadProgress() > 0)
				instrument.stopUpload();

		} catch (RBRInstrumentException e1) {
			LOG.error(e1.getMessage());

		}
		// Runs after the catch, so the controls come back even when the instrument rejected the
		// stop request.
		downloadEnable(true);
	}

	/**
	 * Create controls for application-specific UI
	 * @param parent
	 */
	protected void createApplicationModeSection(Composite parent) {
		// placeholder
	}

	/**
	 * Create the download page form content.
	 * @param managedForm
	 */
	@Override
	protected void createFormContent(IManagedForm managedForm) {
		ScrolledForm form = managedForm.getForm();
		FormToolkit formToolkit = managedForm.getToolkit();
		GridData data;

		// form fills the body of the form
		form.getBody().setLayout(new GridLayout());
		form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

		Section downloadSection = formToolkit.createSection(
				form.getBody(), Section.NO_TITLE);

		// Lets the section take all spare space in both directions while asking for a fixed
		// preferred height.
		GridData gd_downloadSection = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd_downloadSection.heightHint = 477;
		downloadSection.setLayoutData(gd_downloadSection);
		// The composite created here becomes the parent field; DownloadThread and updateUI test
		// its disposal before touching any widget.
		parent = formToolkit.createComposite(downloadSection);

		downloadSection.setClient(parent);
		downloadSection.setText(instrument.getInstrumentNameSerialNumberIdentifier());
		downloadSection.setBackground(WHITE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		// Two columns: each label sits in the left column with its control to the right, and wider
		// rows such as the progress area span both.
		parent.setLayout(gridLayout);

		parent.setBackground(WHITE);

		Label memoryCapacityLabel = new Label(parent, SWT.NONE);
		memoryCapacityLabel.setText(Messages.InstrumentDownloadPage_MEMORY_CAPACITY + ":");
		memoryCapacityLabel.setBackground(WHITE);

		memoryCapacityText = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
		data = new GridData();
		data.widthHint = 150;
		memoryCapacityText.setLayoutData(data);

		Label memoryUsedLabel = new Label(parent, SWT.NONE);
		memoryUsedLabel.setText(Messages.InstrumentDownloadPage_MEMORY_CONSUMED + ":");
		memoryUsedLabel.setBackground(WHITE);

		memoryUsedText = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
		data = new GridData();
		data.widthHint = 150;
		memoryUsedText.setLayoutData(data);

		commentLabel = new Label(parent, SWT.NONE);
	    commentLabel.setText(Messages.InstrumentDownloadPage_COMMENT_LABEL + ":");
		commentLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		commentLabel.setBackground(WHITE);

		commentText = new Text(parent, SWT.BORDER);
		commentText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		commentText.setToolTipText(Messages.InstrumentDownloadPage_COMMENT_TOOLTIP + ":");

		slowConnectionButton = new Button(parent, SWT.CHECK);
		slowConnectionButton.setText(Messages.InstrumentDownloadPage_SLOW_CONNECTION);
		slowConnectionButton.setToolTipText(Messages.InstrumentDownloadPage_CSLOW_CONNECTION_TOOLTIP);
		slowConnectionButton.setBackground(WHITE);

		warningLabel = new Label(parent, SWT.NONE);
		warningLabel.setVisible(false);
		warningLabel.setForeground(RED);
		warningLabel.setBackground(WHITE);

		data = new GridData(GridData.FILL_HORIZONTAL);
		warningLabel.setLayoutData(data);

		// Subclass controls are inserted here, so they appear below the warning label and above
		// the progress bar in the two-column grid.
		createApplicationModeSection(parent);

		//Download progress Composite
		Composite progressComposite = new Composite(parent, SWT.NONE);
		final GridLayout progressCompositeGL = new GridLayout();
		progressCompositeGL.numColumns = 3;
		progressCompositeGL.marginHeight = 0;
		progressCompositeGL.marginWidth = 0;
		progressComposite.setLayout(progressCompositeGL);
		// The final arguments make the progress area span both columns of the parent grid.
		progressComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		progressComposite.setBackground(WHITE);

		downloadTimeRemainingLabel = new Label(progressComposite, SWT.NONE);
		downloadTimeRemainingLabel.setLayoutData(new GridData());
		formToolkit.adapt(downloadTimeRemainingLabel, true, true);
        downloadTimeRemainingLabel.setText(Messages.InstrumentDownloadPage_DOWNLOAD_TIME_REMAINING + ":");
        downloadTimeRemainingLabel.setVisible(false);

        remainingTime = new Label(progressComposite, SWT.NONE);
        remainingTime.setLayoutData(new GridData());
        // Seeds the label with 00:00:00 so it has text before the first progress reading.
        setRemainingTime(0);
        remainingTime.setVisible(false);
        remainingTime.setBackground(Colours.WHITE);

		progressBar = new ProgressBar(progressComposite, SWT.SMOOTH);
		// Progress readings are percentages, so the bar runs from the default minimum of 0 to 100
		// and DownloadThread passes the integer part of the percentage.
		progressBar.setMaximum(100);
	    progressBar.setBackground(WHITE);
	    progressBar.setVisible(false);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		progressBar.setLayoutData(data);

		// button area Composite
		Composite buttonComposite = new Composite(parent, SWT.NONE);
		GridLayout buttonGridLayout = new GridLayout();
		buttonGridLayout.numColumns = 2;
		buttonComposite.setLayout(buttonGridLayout);
		buttonComposite.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, false, false));
		buttonComposite.setBackground(WHITE);

		// download button
		downloadButton = new Button(buttonComposite, SWT.NONE);
		downloadButton.setText(Messages.InstrumentDownloadPage_DOWNLOAD);
		// Manual download is blocked while a scheduled download is active, so the two cannot run
		// against the same instrument.
		downloadButton.setEnabled(!instrument.isDownloadScheduleEnabled());
		downloadButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				downloadSelected();
			}
		});

		//cancel button
		cancelButton = new Button(buttonComposite, SWT.NONE);
		cancelButton.setText("Cancel");
		// Cancel starts disabled and is switched opposite to Download by downloadEnable and
		// updateUI.
		cancelButton.setEnabled(false);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				cancelSelected();
			}
		});

	    // Fills the grid cell beside the button area so the schedule group starts on a new row.
	    new Label(parent, SWT.NONE); // for layout
	    
	    try {
			// On failure hasWaves stays false, which keeps the wave and tide export boxes disabled
			// whenever the schedule controls are enabled.
			hasWaves = instrument.hasWaves();
		} catch (RBRInstrumentException e1) {
			LOG.error(e1.getMessage());
		}

		//Schedule Auto Download Composite and UI elements

		autoDownloadComposite = new Group(parent, SWT.NONE);
		GridLayout AutoDownloadCompositeGL = new GridLayout();
		AutoDownloadCompositeGL.numColumns = 3;
		autoDownloadComposite.setLayout(AutoDownloadCompositeGL);
		// Spans both columns of the parent grid and is given three columns of its own for the
		// interval group, the export group and the start or stop button.
		autoDownloadComposite.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, false, false, 2, 1));
		autoDownloadComposite.setBackground(WHITE);
	    autoDownloadComposite.setText(Messages.DownloadPage_DOWNLOAD_SCHEDLUE_GROUP_LABEL);

		scheduleIntervalGroup = new Group(autoDownloadComposite, SWT.NONE);
		GridLayout scheduleIntervalGroupGL = new GridLayout();
		scheduleIntervalGroupGL.numColumns = 2;
		scheduleIntervalGroup.setLayout(scheduleIntervalGroupGL);
		scheduleIntervalGroup.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, false, false, 1, 4));
		scheduleIntervalGroup.setBackground(WHITE);
		scheduleIntervalGroup.setText(Messages.DownloadPage_DOWNLOAD_SCHEDLUE_INTERVAL_GROUP_LABEL);

		// SWT radio buttons with the same parent group are mutually exclusive, so at most one
		// interval can be selected at a time.
		thirtyMinuteRadio = new Button(scheduleIntervalGroup,SWT.RADIO);
		thirtyMinuteRadio.setText(Messages.DownloadPage_DOWNLOAD_SCHEDLUE_INTERVAL_30MINUTE_LABEL);

		twelveHourRadio = new Button(scheduleIntervalGroup,SWT.RADIO);
		twelveHourRadio.setText(Messages.DownloadPage_DOWNLOAD_SCHEDLUE_INTERVAL_12HOUR_LABEL);

		hourRadio = new Button(scheduleIntervalGroup,SWT.RADIO);
		hourRadio.setText(Messages.DownloadPage_DOWNLOAD_SCHEDLUE_INTERVAL_1HOUR_LABEL);

		weekRadio = new Button(scheduleIntervalGroup,SWT.RADIO);
		weekRadio.setText(Messages.DownloadPage_DOWNLOAD_SCHEDLUE_INTERVAL_WEEK_LABEL);

		dayRadio = new Button(scheduleIntervalGroup,SWT.RADIO);
		dayRadio.setText(Messages.DownloadPage_DOWNLOAD_SCHEDLUE_INTERVAL_DAY_LABEL);

		monthRadio = new Button(scheduleIntervalGroup,SWT.RADIO);
		monthRadio.setText(Messages.DownloadPage_DOWNLOAD_SCHEDLUE_INTERVAL_MONTH_LABEL);

		// Pads the last row of the two-column group so the six radios line up in three full rows.
		new Label(scheduleIntervalGroup, SWT.NONE); // for layout

		exportOptionsGroup = new Group(autoDownloadComposite, SWT.NONE);
		GridLayout exportOptionsGroupGL = new GridLayout();
		exportOptionsGroupGL.numColumns = 2;
		exportOptionsGroup.setLayout(exportOptionsGroupGL);
		exportOptionsGroup.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, false, false, 1, 4));
		exportOptionsGroup.setBackground(WHITE);
		exportOptionsGroup.setText(Messages.DownloadPage_DOWNLOAD_SCHEDLUE_EXPORT_GROUP_LABEL);

		// Export settings
		excelCheck = new Button(exportOptionsGroup, SWT.CHECK);
		excelCheck.setText(Messages.RBRFileTypeID_EXCEL);

		matlabCheck = new Button(exportOptionsGroup, SWT.CHECK);
		matlabCheck.setText(Messages.RBRFileTypeID_MATLAB);

		rtextEngCheck = new Button(exportOptionsGroup, SWT.CHECK);
		rtextEngCheck.setText(Messages.RBRFileTypeID_RTEXT_EU);

		rtextRawCheck = new Button(exportOptionsGroup, SWT.CHECK);
		rtextRawCheck.setText(Messages.RBRFileTypeID_RTEXT_RAW);

		waveCheck = new Button(exportOptionsGroup, SWT.CHECK);
		waveCheck.setText(Messages.RBRFileTypeID_TWRWAVE);

		tideCheck = new Button(exportOptionsGroup, SWT.CHECK);
		tideCheck.setText(Messages.RBRFileTypeID_TWRTIDE);

		odvCheck = new Button(exportOptionsGroup, SWT.CHECK);
		odvCheck.setText(Messages.RBRFileTypeID_ODV);

		new Label(exportOptionsGroup, SWT.NONE);

		// The white background is applied only when the OS name contains "win", matching the page
		// colour there.
		if(Platform.getOS().contains("win")){
			excelCheck.setBackground(WHITE);
			matlabCheck.setBackground(WHITE);
			rtextEngCheck.setBackground(WHITE);
			rtextRawCheck.setBackground(WHITE);
			waveCheck.setBackground(WHITE);
			tideCheck.setBackground(WHITE);
			odvCheck.setBackground(WHITE);
		}

		scheduleDownloadButton = new Button(autoDownloadComposite, SWT.NONE);

		// Initial lock state: while a schedule runs, the button shows the stop label and every
		// interval and export control is locked; otherwise all are enabled except the wave and
		// tide boxes, which follow hasWaves.
		if(instrument.isDownloadScheduleEnabled()){
			scheduleDownloadButton.setText(Messages.DownloadPage_STOP_LABEL);
			thirtyMinuteRadio.setEnabled(false);
			twelveHourRadio.setEnabled(false);
			dayRadio.setEnabled(false);
			weekRadio.setEnabled(false);
			monthRadio.setEnabled(false);
			excelCheck.setEnabled(false);
			matlabCheck.setEnabled(false);
			rtextEngCheck.setEnabled(false);
			rtextRawCheck.setEnabled(false);
			waveCheck.setEnabled(false);
			tideCheck.setEnabled(false);
			odvCheck.setEnabled(false);
			hourRadio.setEnabled(false);
		} else{
			scheduleDownloadButton.setText(Messages.DownloadPage_START_LABEL);
			twelveHourRadio.setEnabled(true);
			dayRadio.setEnabled(true);
			weekRadio.setEnabled(true);
			monthRadio.setEnabled(true);
			excelCheck.setEnabled(true);
			matlabCheck.setEnabled(true);
			rtextEngCheck.setEnabled(true);
			rtextRawCheck.setEnabled(true);
			waveCheck.setEnabled(hasWaves);
			tideCheck.setEnabled(hasWaves);
			odvCheck.setEnabled(true);
			thirtyMinuteRadio.setEnabled(true);
			hourRadio.setEnabled(true);
		}

		// Restores the interval last used by the instrument; when none is stored, twelve hours is
		// preselected, which matches the fallback used when the schedule is started.
		if(instrument.getScheduleOption() != null){
			switch(instrument.getScheduleOption()){
			case THIRTY_MINUTE:
				thirtyMinuteRadio.setSelection(true);
				break;
			case HOUR:
				hourRadio.setSelection(true);
				break;
			case TWELVE_HOUR:
				twelveHourRadio.setSelection(true);
				break;
			case DAY:
				dayRadio.setSelection(true);
				break;
			case WEEK:
				weekRadio.setSelection(true);
				break;
			case MONTH:
				monthRadio.setSelection(true);
				break;
			default:
				break;
			}
		} else {
			twelveHourRadio.setSelection(true);
		}

		// Restores the ticked export formats from the instrument's saved list; a type that has no
		// matching case leaves every box unchanged.
		if(instrument.getSelectedExportTypes() != null){
			RBRFileTypeID[] types = instrument.getSelectedExportTypes();
			for(RBRFileTypeID type : types){
				switch(type){
				case MAT:
					matlabCheck.setSelection(true);
					break;
				case XLS:
					excelCheck.setSelection(true);
					break;
				case RTEXT_RAW:
					rtextRawCheck.setSelection(true);
					break;
				case RTEXT_EU:
					rtextEngCheck.setSelection(true);
					break;
				case WAVE:
					waveCheck.setSelection(true);
					break;
				case TIDE:
					tideCheck.setSelection(true);
					break;
				case ODV:
					odvCheck.setSelection(true);
				default:
					break;
				}
			}
		}

		scheduleDownloadButton.setEnabled(true);
		scheduleDownloadButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Not used but needs to be overridden.
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				if(!instrument.isDownloadScheduleEnabled()){

					// Twelve hours is the fallback if no radio is selected, and the if-chain
					// checks the radios in a fixed order so the first selected one wins.
					ScheduleOptions option = ScheduleOptions.TWELVE_HOUR;

					if (thirtyMinuteRadio.getSelection()) {
						option = ScheduleOptions.THIRTY_MINUTE;
					} else if (hourRadio.getSelection()) {
						option = ScheduleOptions.HOUR;
					} else if (twelveHourRadio.getSelection()){
						option = ScheduleOptions.TWELVE_HOUR;
					} else if (dayRadio.getSelection()){
						option = ScheduleOptions.DAY;
					} else if (weekRadio.getSelection()) {
						option = ScheduleOptions.WEEK;
					} else if (monthRadio.getSelection()) {
						option = ScheduleOptions.MONTH;
					}

					// The list order here is the order in which the export types are passed to the
					// instrument schedule.
					ArrayList<RBRFileTypeID> exportTypes =
							new ArrayList<>();
					if (excelCheck.getSelection())
						exportTypes.add(RBRFileTypeID.XLS);
					if (matlabCheck.getSelection())
						exportTypes.add(RBRFileTypeID.MAT);
					if (rtextEngCheck.getSelection())
						exportTypes.add(RBRFileTypeID.RTEXT_EU);
					if (rtextRawCheck.getSelection())
						exportTypes.add(RBRFileTypeID.RTEXT_RAW);
					if (waveCheck.getSelection() == true)
						exportTypes.add(RBRFileTypeID.WAVE);
					if (tideCheck.getSelection() == true)
						exportTypes.add(RBRFileTypeID.TIDE);
					if (odvCheck.getSelection())
						exportTypes.add(RBRFileTypeID.ODV);

					// Seven booleans in a fixed order, Excel, MATLAB, engineering text, raw text,
					// wave, tide, ODV; for example only Excel and ODV ticked gives
					// true;false;false;false;false;false;true.
					StringBuffer exportPreferences = new StringBuffer();
					exportPreferences.append(excelCheck.getSelection());
					exportPreferences.append(";");
					exportPreferences.append(matlabCheck.getSelection());
					exportPreferences.append(";");
					exportPreferences.append(rtextEngCheck.getSelection());
					exportPreferences.append(";");
					exportPreferences.append(rtextRawCheck.getSelection());
					exportPreferences.append(";");
					exportPreferences.append(waveCheck.getSelection());
					exportPreferences.append(";");
					exportPreferences.append(tideCheck.getSelection());
					exportPreferences.append(";");
					exportPreferences.append(odvCheck.getSelection());

					// The array is sized to the list, so toArray fills and returns this same array
					// instead of allocating a new one.
					RBRFileTypeID[] exportTypesArray =
							new RBRFileTypeID[exportTypes.size()];

					// This may end without starting anything if the instrument is not calibrated
					// or the folder dialog is cancelled, so the lock below checks the instrument
					// state again.
					startDownloadSchedule(option, exportTypes.toArray(exportTypesArray), exportPreferences.toString());

					// Controls are locked and the label switched only if the instrument now
					// reports an active schedule.
					if(instrument.isDownloadScheduleEnabled()){
						thirtyMinuteRadio.setEnabled(false);
						twelveHourRadio.setEnabled(false);
						dayRadio.setEnabled(false);
						weekRadio.setEnabled(false);
						monthRadio.setEnabled(false);
						excelCheck.setEnabled(false);
						matlabCheck.setEnabled(false);
						rtextEngCheck.setEnabled(false);
						rtextRawCheck.setEnabled(false);
						waveCheck.setEnabled(false);
						tideCheck.setEnabled(false);
						odvCheck.setEnabled(false);
						hourRadio.setEnabled(false);
						scheduleDownloadButton.setText(Messages.DownloadPage_STOP_LABEL);
					}
					((PropertiesEditor) editor).setPageImageWarning(pageIndex, CLOCK_IMAGE);

				} else {
					// Stopping reverses the start branch: the controls unlock with the wave and
					// tide boxes following hasWaves, the battery icon returns, and the stored
					// per-serial preference is cleared before the instrument schedule is stopped.
					thirtyMinuteRadio.setEnabled(true);
					twelveHourRadio.setEnabled(true);
					dayRadio.setEnabled(true);
					weekRadio.setEnabled(true);
					monthRadio.setEnabled(true);
					excelCheck.setEnabled(true);
					matlabCheck.setEnabled(true);
					rtextEngCheck.setEnabled(true);
					rtextRawCheck.setEnabled(true);
					waveCheck.setEnabled(hasWaves);
					tideCheck.setEnabled(hasWaves);
					odvCheck.setEnabled(true);
					hourRadio.setEnabled(true);
					scheduleDownloadButton.setText(Messages.DownloadPage_START_LABEL);
					((PropertiesEditor) editor).setPageImageWarning(pageIndex, BATTERY_IMAGE);
					stopDownloadSchedule();
					instrument.stopDownloadSchedule();
				}
			}
		});
	
		// The whole schedule area is shown or hidden from a global preference; updateUI repeats
		// this check on every refresh so a changed preference takes effect there.
		if(RBRPreferences.isDownloadScheduleEnabled()){
			autoDownloadComposite.setVisible(true);
			scheduleIntervalGroup.setVisible(true);
			exportOptionsGroup.setVisible(true);
			thirtyMinuteRadio.setVisible(true);
			twelveHourRadio.setVisible(true);
			dayRadio.setVisible(true);
			weekRadio.setVisible(true);
			monthRadio.setVisible(true);
			excelCheck.setVisible(true);
			matlabCheck.setVisible(true);
			rtextEngCheck.setVisible(true);
			rtextRawCheck.setVisible(true);
			waveCheck.setVisible(true);
			tideCheck.setVisible(true);
			odvCheck.setVisible(true);
			hourRadio.setVisible(true);
			scheduleDownloadButton.setVisible(true);
		} else {
			autoDownloadComposite.setVisible(false);
			scheduleIntervalGroup.setVisible(false);
			exportOptionsGroup.setVisible(false);
			thirtyMinuteRadio.setVisible(false);
			twelveHourRadio.setVisible(false);
			dayRadio.setVisible(false);
			weekRadio.setVisible(false);
			monthRadio.setVisible(false);
			excelCheck.setVisible(false);
			matlabCheck.setVisible(false);
			rtextEngCheck.setVisible(false);
			rtextRawCheck.setVisible(false);
			waveCheck.setVisible(false);
			tideCheck.setVisible(false);
			odvCheck.setVisible(false);
			hourRadio.setVisible(false);
			scheduleDownloadButton.setVisible(false);
		}

		try {
			// On an instrument exception the capacity box stays empty and building the page
			// carries on.
			memoryCapacityText.setText(instrument.getMemoryCapacity().toString());

		} catch (RBRFatalException
				| RBRWarningException
				| RBRErrorException e1) {
			// capacity is left blank on error
		}
		
		// Runs only after every widget above exists, because populate and updateUI write to most
		// of them.
		populate();
	}

	/**
	 * Set the state of the GUI
	 * @param enable
	 */
	protected void downloadEnable(boolean enable) {
		// Passing true gives the idle state, with Download, the comment and the speed option
		// usable; false gives the transfer state, with only Cancel usable and the countdown and
		// bar shown.
		downloadButton.setEnabled(enable);
		cancelButton.setEnabled(!enable);
		slowConnectionButton.setEnabled(enable);
		commentText.setEnabled(enable);
		commentLabel.setEnabled(enable);
		downloadTimeRemainingLabel.setVisible(!enable);
		remainingTime.setVisible(!enable);
		progressBar.setVisible(!enable);
	}

	protected void downloadSelected() {

		try {
			// The calibration check is skipped when the application runs in any of the factory or
			// calibration modes tested here.
			if(!instrument.isCalibrated() && !RuntimeOptions.isFactory() && !RuntimeOptions.isTcal() && !RuntimeOptions.isTcalServer()){

				instrument.iwh.notifyClientProblem(Messages.InstrumentDownloadPage_WARNING, Messages.InstrumentDownloadPage_INSTRUMENT_NOT_CALIBRATED);
				return;
			}

		// The controls are locked before any instrument call, so a second click cannot start
		// another download while this one is being set up.
		downloadEnable(false);

		LOG.info("starting d/l");

		//create a new dataset
		dataset = new RuskinDataset();

		// The comment is attached to the new dataset before the transfer starts.
		String comment = commentText.getText();
		if(comment != null)
			dataset.setComment(comment);

		// The checkbox means slow, so a ticked box gives fullspeed false.
		boolean fullspeed = !slowConnectionButton.getSelection();

			String suggestedFileName =
					FilenameUtils.getSuggestedFilename(instrument.getSerialID());

			// generic channels are saved as engineering-unit text instead of hex
			Boolean hasGenericCard = false;

			// One generic channel is enough: the loop stops at the first match and the save dialog
			// then defaults to the engineering-unit text type instead of HEX.
			MeasuredChannel[] channels = instrument.getInstrumentChannels();
			for(MeasuredChannel measuredChannel : channels) {
				if(measuredChannel.getType().getKey().equals(ChannelKeyEnum.GENERIC.getKey())) {
					hasGenericCard = true;
					break;
				}
			}

			// Passed as the third argument of startDownload, taken from the preference to always
			// download the whole memory.
			boolean benchmark =
					RBRPreferences.isAlwaysDownloadEntireMemory();

			// start the download before the save dialog is shown
			instrument.startDownload(dataset, fullspeed, benchmark, true);

			// The suggested name comes from the serial ID, and the dialog opens in the last used
			// data folder.
			String fullfilename = FileUtilities.saveAsDialog(hasGenericCard ? RBRFileTypeID.RTEXT_EU : RBRFileTypeID.HEX, suggestedFileName, RBRPreferences.getDataStoreDirectory());

			// A null result means the dialog was cancelled, so the transfer already started is
			// stopped and the page returns to idle without launching the poller.
			if (fullfilename == null) {
				LOG.info("cancelling d/l");
				instrument.stopDownload();
				downloadEnable(true);
				return;
			}

			dataset.setFilename(fullfilename);
			dataset.setFileFullPath(fullfilename);

			// Keeps everything up to the last separator, so for example /data/run1.rsk stores
			// /data as the next default folder.
			String dir = fullfilename
					.substring(0, fullfilename.lastIndexOf(System.getProperty("file.separator")));
			RBRPreferences.setDataStoreDirectory(dir);

		} catch (RBRInstrumentException e1) {
			LOG.error(e1.getMessage());

		}

		// The poller is started only after a file was chosen or the setup threw, because the
		// dialog cancel path returns above.
		Thread downloadThread = new DownloadThread();
		downloadThread.start();
	}

	protected String getTime(long ldt) {
		// Formats the millisecond time with an offset of 0 for the instrument log lines.
		return TimeUtils.formatInstantWithOffset(ldt, 0);
	}

	protected boolean isDownloadable(Integer memoryUsed) {
		// Only a positive count of used memory counts as data to download, so 0 disables the
		// manual download controls in updateUI.
		if(memoryUsed > 0)
			return true;
		else
			return false;
	}

	/**
	 * Write a summary of the downloaded instrument to the instrument log.
	 * @param fileName
	 */
	protected void logLoggerInformation(String fileName) {
		// Any instrument exception ends the summary at the line that failed, so later lines and
		// the closing marker are not written for that download.
		try {

			INSTRUMENT_LOG.info("^^^^^^^^^^^^^^^^  DOWNLOADED INSTRUMENT   ^^^^^^^^^^^^^^^^^^");
			// The application version is read from a system property, which adds null to the line
			// if that property is not set.
			INSTRUMENT_LOG.info("RBR " +
					instrument.getModel() + " " +
					instrument.getFirmwareVersion() + " " +
					instrument.getSerialID() +
					"  (Ruskin version number - " +
					System.getProperty("Ruskin.fullversion") + ")");

			INSTRUMENT_LOG.info("Is Simulated:                " + instrument.isSimulated());
			INSTRUMENT_LOG.info("Host time:                   " + getTime(System.currentTimeMillis()));
			INSTRUMENT_LOG.info("Logger downloaded at logger time:   " + getTime(instrument.getTime()));
			INSTRUMENT_LOG.info("Logger status:                      " + instrument.getInstrumentState());
			INSTRUMENT_LOG.info("Data was written to a file:         " + fileName);

			INSTRUMENT_LOG.info("^^^^^^^^^^^^^^^^ END OF INSTRUMENT DOWNLOAD   ^^^^^^^^^^^^^^^^^^");
			// Writes a blank line so successive download summaries are separated in the instrument
			// log.
			INSTRUMENT_LOG.info("\r\n");

		} catch (RBRInstrumentException e1) {
			LOG.warn(e1.getSeverity() + ":" + e1.getMessage());
		}
	}

	/**
	 * Populate the UI with data
	 */
	@Override
	protected void populate() {
		// A connection below the default baud rate ticks the slow box, so the next download asks
		// for reduced speed; at or above it the box is cleared.
		Integer currentspeed = instrument.getConnectionSpeed();

		//Reset the slow speed checkbox based on the speed of the connection
		if(currentspeed >= Baudrates.BAUD_DEFAULT.getBaud())
			slowConnectionButton.setSelection(false);
		else
			slowConnectionButton.setSelection(true);

		// Refreshing the rest of the widgets is delegated to updateUI, which the asynchronous
		// update path also uses.
		updateUI();
	}

	protected String scheduleSelected(ScheduleOptions option, RBRFileTypeID[] exportTypes) {

		try {
			// Unlike downloadSelected, this check has no exception for factory or calibration
			// runs.
			if(!instrument.isCalibrated()) {
				instrument.iwh.notifyClientProblem(Messages.InstrumentDownloadPage_WARNING, Messages.InstrumentDownloadPage_INSTRUMENT_NOT_CALIBRATED);
				return null;
			}

			// A null folder means the user cancelled; it is returned so startDownloadSchedule
			// stores nothing.
			String fullfilename = FileUtilities.getFolderNameDialogPrompt(RBRPreferences.getDataStoreDirectory());

			if (fullfilename == null) {
				return fullfilename;
			}

			// The speed flag is the inverse of the slow checkbox, the same mapping the manual
			// download uses.
			instrument.startDownloadSchedule(option, exportTypes, !slowConnectionButton.getSelection(), fullfilename);

			return fullfilename;

		} catch (RBRInstrumentException e1) {
			LOG.error(e1.getMessage());
			return null;
		}

	}

	protected void setRemainingTime (long remainingTimeInSeconds) {
		// Splits seconds into hours, minutes and seconds; for example 3725 gives 3725/3600 = 1,
		// 125/60 = 2 and 3725%60 = 5, shown as 01:02:05, and Locale.ENGLISH keeps the digits
		// Western Arabic whatever the default locale.
		remainingTime.setText(String.format(Locale.ENGLISH, "%02d:%02d:%02d", remainingTimeInSeconds / 3600, (remainingTimeInSeconds % 3600) / 60, (remainingTimeInSeconds % 60)));
}

	private void startDownloadSchedule(ScheduleOptions option, RBRFileTypeID[] exportTypes, String exportPreferences) {

		// Everything below runs only if the schedule was actually started, since a null folder
		// covers not calibrated, cancelled and failed.
		String fileDirectory = scheduleSelected(option, exportTypes);

		if (fileDirectory == null) {
			return;
		}

		String loggerID = instrument.getSerialID();

		// Positional layout: interval name, the seven export booleans, the folder and the
		// full-speed flag, for example HOUR;true;false;false;false;false;false;true;/data;true.
		StringBuffer preferences = new StringBuffer();
		preferences.append(option.name());
		preferences.append(";");
		preferences.append(exportPreferences);
		preferences.append(";");
		preferences.append(fileDirectory);
		preferences.append(";");
		preferences.append(!slowConnectionButton.getSelection());

		// Stored under the serial ID, so each instrument keeps one schedule entry that
		// stopDownloadSchedule later removes.
		DownloadIntervalPreference.setDownloadIntervalPreference(loggerID, preferences.toString());
	}

	private void stopDownloadSchedule () {

		// Removes only the stored entry for this serial; the caller stops the instrument schedule
		// separately.
		DownloadIntervalPreference.clearDownloadIntervalPreference(instrument.getSerialID());
	}

	@Override
	protected void update() {
		// Callable from any thread: the refresh is queued on the default display and skipped when
		// that display is gone.
		if (Display.getDefault() != null && !Display.getDefault().isDisposed()) {
			Display.getDefault().asyncExec(() -> updateUI());
        } else {
        	return;
        }
	}

	/**
	 * Update the UI elements
	 */
	protected void updateUI() {

		// Queued refreshes may arrive after the page closes, so nothing runs once the parent is
		// disposed.
		if(parent.isDisposed())
			return;

		if(RBRPreferences.isDownloadScheduleEnabled()){
			autoDownloadComposite.setVisible(true);
			scheduleIntervalGroup.setVisible(true);
			exportOptionsGroup.setVisible(true);
			thirtyMinuteRadio.setVisible(true);
			twelveHourRadio.setVisible(true);
			dayRadio.setVisible(true);
			weekRadio.setVisible(true);
			monthRadio.setVisible(true);
			excelCheck.setVisible(true);
			matlabCheck.setVisible(true);
			rtextEngCheck.setVisible(true);
			rtextRawCheck.setVisible(true);
			waveCheck.setVisible(true);
			tideCheck.setVisible(true);
			odvCheck.setVisible(true);
			hourRadio.setVisible(true);
			scheduleDownloadButton.setVisible(true);

			try {

				// Tab icon: the clock only while logging is on and a schedule is active, the
				// battery in every other case.
				if (instrument.isLoggingEnabled()) {

					if (instrument.isDownloadScheduleEnabled()) {
						((PropertiesEditor) editor).setPageImageWarning(pageIndex, CLOCK_IMAGE);
					} else {
						((PropertiesEditor) editor).setPageImageWarning(pageIndex, BATTERY_IMAGE);
					}

				} else {

					((PropertiesEditor) editor).setPageImageWarning(pageIndex, BATTERY_IMAGE);
				}

				// The schedule controls unlock only while the instrument is logging and no
				// schedule runs; when a schedule runs, the button stays enabled to stop it, and
				// with neither, the button is disabled.
				if(instrument.isLoggingEnabled() && !instrument.isDownloadScheduleEnabled()){
					thirtyMinuteRadio.setEnabled(true);
					twelveHourRadio.setEnabled(true);
					dayRadio.setEnabled(true);
					weekRadio.setEnabled(true);
					monthRadio.setEnabled(true);
					excelCheck.setEnabled(true);
					matlabCheck.setEnabled(true);
					rtextEngCheck.setEnabled(true);
					rtextRawCheck.setEnabled(true);
					waveCheck.setEnabled(hasWaves);
					tideCheck.setEnabled(hasWaves);
					odvCheck.setEnabled(true);
					hourRadio.setEnabled(true);
					scheduleDownloadButton.setEnabled(true);
					scheduleDownloadButton.setText(Messages.DownloadPage_START_LABEL);

				} else {
					thirtyMinuteRadio.setEnabled(false);
					twelveHourRadio.setEnabled(false);
					dayRadio.setEnabled(false);
					weekRadio.setEnabled(false);
					monthRadio.setEnabled(false);
					excelCheck.setEnabled(false);
					matlabCheck.setEnabled(false);
					rtextEngCheck.setEnabled(false);
					rtextRawCheck.setEnabled(false);
					waveCheck.setEnabled(false);
					tideCheck.setEnabled(false);
					odvCheck.setEnabled(false);
					hourRadio.setEnabled(false);

					if(instrument.isDownloadScheduleEnabled()){
						scheduleDownloadButton.setText(Messages.DownloadPage_STOP_LABEL);
						scheduleDownloadButton.setEnabled(true);
					} else {
						scheduleDownloadButton.setEnabled(false);
					}
				}
			} catch (RBRInstrumentException e) {
				LOG.error(e.getMessage());
			}

		} else {
			autoDownloadComposite.setVisible(false);
			scheduleIntervalGroup.setVisible(false);
			exportOptionsGroup.setVisible(false);
			thirtyMinuteRadio.setVisible(false);
			twelveHourRadio.setVisible(false);
			dayRadio.setVisible(false);
			weekRadio.setVisible(false);
			monthRadio.setVisible(false);
			excelCheck.setVisible(false);
			matlabCheck.setVisible(false);
			rtextEngCheck.setVisible(false);
			rtextRawCheck.setVisible(false);
			waveCheck.setVisible(false);
			tideCheck.setVisible(false);
			odvCheck.setVisible(false);
			hourRadio.setVisible(false);
			scheduleDownloadButton.setVisible(false);
		}

		try {
			// The warning shows only when fast profiling and logging are both on and the
			// instrument clock is strictly between the logging start and end times.
			if(instrument.is6HzProfilingEnabled() && instrument.isLoggingEnabled()){
				if(instrument.getTime() > instrument.getLoggingStartTime()
						&& instrument.getTime() < instrument.getLoggingEndTime()){
				warningLabel.setText(Messages.InstrumentDownloadPage_PROFILING_PAUSED);
				warningLabel.setVisible(true);

				} else {
					warningLabel.setVisible(false);
				}
			} else {
				warningLabel.setVisible(false);
			}

		} catch (RBRInstrumentException e) {
			LOG.warn(e.getSeverity() + ":" + e.getMessage());
		}

		// These defaults remain for any value that was not read before an exception; for example,
		// if getMemoryUsed throws, memory shows 0 and the upload check sees 0.
		Double downloadProgress = 0.0;
		Double uploadProgress = 0.0;
		Integer memoryUsed = 0;
		Integer timeRemaining = 0;

		// The calls run in order, so a failure partway keeps the values already read and leaves
		// the rest at their defaults.
		try {
			downloadProgress = instrument.getDownloadProgress();
			if( (downloadProgress > 0) && (downloadProgress < 100)) {
				timeRemaining = instrument.getDownloadTimeRemaining();
			}

			memoryUsed = instrument.getMemoryUsed();

			uploadProgress = instrument.getUploadProgress();

		} catch(RBRInstrumentException e1) {
			LOG.warn(e1.getSeverity() + ":" + e1.getMessage());
		}

		// Shown even when the read failed, in which case the box shows 0.
		memoryUsedText.setText(memoryUsed.toString());

		//Download is in progress
		if( ((downloadProgress > 0) && (downloadProgress < 100)) || (uploadProgress != 0)) {

			progressBar.setVisible(true);
			progressBar.setSelection(downloadProgress.intValue());

			// The extreme integer values are not shown as a countdown, and when only an upload is
			// running the estimate stays at its 0 default and shows 00:00:00.
			if((timeRemaining != Integer.MAX_VALUE) && (timeRemaining != Integer.MIN_VALUE)) {
				downloadTimeRemainingLabel.setVisible(true);
				remainingTime.setVisible(true);
				setRemainingTime(timeRemaining);
				
			}

			// The same transfer state that downloadEnable(false) sets, applied here for a transfer
			// that was already running when the page refreshed.
			downloadButton.setEnabled(false);
			slowConnectionButton.setEnabled(false);
			commentText.setEnabled(false);
			commentLabel.setEnabled(false);
			cancelButton.setEnabled(true);

		//no transfer in progress
		} else {

			progressBar.setVisible(false);
			downloadTimeRemainingLabel.setVisible(false);
			remainingTime.setVisible(false);
			// With no data in memory every manual control is disabled, even when no transfer or
			// schedule is active.
			if(isDownloadable(memoryUsed)) {

				// An active schedule keeps manual download and the speed option locked while the
				// comment stays editable.
				if(instrument.isDownloadScheduleEnabled()){
					downloadButton.setEnabled(false);
					slowConnectionButton.setEnabled(false);
				} else {
					downloadButton.setEnabled(true);
					slowConnectionButton.setEnabled(true);
				}
				commentText.setEnabled(true);
				commentLabel.setEnabled(true);
				cancelButton.setEnabled(false);

			} else {
				downloadButton.setEnabled(false);
				slowConnectionButton.setEnabled(false);
				commentText.setEnabled(false);
				commentLabel.setEnabled(false);
				cancelButton.setEnabled(false);
			}
		}
	}
}
