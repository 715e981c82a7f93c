/*
 * Builds a resizable dialog in which the user enters contact details, ticks the instrument's
 * sensors to calibrate and adds free text, then sends it all as a feedback submission on a
 * background thread. Edits to the contact fields and clicks in the sensor table rebuild the
 * read-only preview and rerun validate. Description edits rebuild only the preview. validate
 * enables Submit only when the instrument is not simulated, all five contact fields have text and
 * at least one sensor is ticked. On Submit, requestQuote saves the name, email and address to
 * preferences, shows the progress bar and starts a SubmissionThread. That thread's listeners pass
 * progress, errors and the result dialog to the SWT display thread, and they close this dialog.
 */
package com.jalrivio.ruskin.ui.actions;

import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.feedback.UserFeedbackManager;
import com.jalrivio.ruskin.ui.feedback.UserFeedbackSubmittedDialog;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;

import java.util.Collections;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class RequestForCalibrationQuoteDialog extends RBRTitleAreaDialog {

	/**
	 * Used both in the sent body and in the preview; lines always end in CRLF, whatever the
	 * platform.
	 */
	private static final String TAB = "\t"; //$NON-NLS-1$
	private static final String LINE_SEPARATOR = "\r\n"; //$NON-NLS-1$

	/**
	 * Runs one submission off the UI thread. The constructor runs on the UI thread and registers
	 * every listener before run starts the manager, so no event is missed. Each widget access from
	 * this thread goes through Display.asyncExec, because SWT widgets may only be touched on the
	 * display thread.
	 */
	public class SubmissionThread extends Thread {
		/**
		 * Volatile so that a flag set on the UI thread by interruptThread is seen here; run checks
		 * it only once, before the manager is started.
		 */
		private volatile boolean interrupted = false;
		private UserFeedbackManager ticket;

		public SubmissionThread(String summary, String description, String name, String email) {
			ticket = new UserFeedbackManager(false, name, email, "", "calibration", summary, description,
			        false, Collections.emptyList());

			// On an exception the listener shows the generic error and resets the bar to 0. Unlike
			// the feedback listener below, it does not close the dialog.
			ticket.addExceptionListener(e -> {
				Display.getDefault()
				.asyncExec(() -> showMessage(Messages.RequestForCalibrationQuoteDialog_SUBMIT_ERROR, Messages.RequestForCalibrationQuoteDialog_SUBMIT_ERROR, MessageDialog.ERROR));
				setProgress(0);
			});

			// A close is queued for every event, including those that reach the default branch.
			// Any dialog queued afterwards therefore opens after this form is gone.
			ticket.addFeedbackEventListener(e -> {
				Display.getDefault().asyncExec(() -> RequestForCalibrationQuoteDialog.this.close());
				switch (e) {
				case FINISHED:
					// Kept in the outer field so that the queued lambda below can pass the
					// reference to the result dialog.
					bug = ticket.getReference();
					LOG.info("Finished creating ticket: " + ticket.getReference()); //$NON-NLS-1$
					setProgress(100);
					Display.getDefault().asyncExec(() -> new UserFeedbackSubmittedDialog(bug, false).open());
					break;
				case FAILED:
					Display.getDefault().asyncExec(() -> showMessage(Messages.RequestForCalibrationQuoteDialog_SUBMIT_ERROR, Messages.RequestForCalibrationQuoteDialog_SUBMIT_ERROR, MessageDialog.ERROR));
					setProgress(0);
					break;
				default:
					break;
				}
			});

			// Floating-point division runs before the cast: total 8 and done 2 give 100.0 * 2 / 8
			// = 25.0, which becomes 25.
			ticket.setProgressListener((total, done) -> setProgress((int) (100.0 * done / total)));
		}

		/**
		 * Called from cancelPressed on the UI thread; the interrupt is forwarded so that a manager
		 * already running can stop too.
		 */
		public void interruptThread() {
			interrupted = true;
			if (ticket != null)
				ticket.interrupt();
		}

		@Override
		public void run() {
			try {
				// Covers a cancel that arrives before this thread reached run; nothing has been
				// sent yet.
				if (interrupted)
					return;

				// Moves the bar before the manager reports anything; later values from the
				// progress listener overwrite this 20.
				setProgress(20);

				LOG.info("Creating Case"); //$NON-NLS-1$
				ticket.start();
				// Blocks this thread until the manager's work ends, so run finishes only with the
				// submission.
				ticket.join();

			} catch (Exception e) {
				// Failures thrown by start or join are shown with their own message instead of the
				// generic error text.
				LOG.error(e.getMessage(), e);
				Display.getDefault().asyncExec(() -> showMessage(Messages.RequestForCalibrationQuoteDialog_SUBMIT_ERROR, e.getMessage(), MessageDialog.ERROR));
			}
		}

		/**
		 * The isDisposed check is needed because the runnable may run after the feedback listener
		 * or Cancel has closed the dialog and disposed the bar.
		 */
		private void setProgress(Integer progress) {
			Display.getDefault().asyncExec(() -> {
				if (!progressBar.isDisposed())
					progressBar.setSelection(progress);
			});
		}

		/**
		 * Must run on the display thread; every caller here wraps it in asyncExec. It is parented
		 * on the workbench's modal shell rather than on this dialog, so it still has a parent
		 * after this dialog closes.
		 */
		private void showMessage(String title, String message, int type) {
			String[] button = { Messages.RequestForCalibrationQuoteDialog_OK_BUTTON };

			final MessageDialog msgDialog = new MessageDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), title, null,
					message, type, button, 0);
			msgDialog.open();
		}
	}

	/**
	 * The message strings below are read from the localized bundle once, when the class loads.
	 */
	private static final Logger LOG = Logger.getLogger(RequestForCalibrationQuoteDialog.class);
	private static final String MANDATORY_USER_TEXT = Messages.RequestForCalibrationQuoteDialog_MANDITORY_USER_TEXT;
	private static final String MUST_SELECT_MIN_OF_ONE_SENSOR = Messages.RequestForCalibrationQuoteDialog_ERROR_SELECT_MIN_NUM_OF_SENSORS;
	private static final String DEFAULT_DESCRIPTION = Messages.RequestForCalibrationQuoteDialog_DEFAULT_DESCRIPTION;

	private static final String REQUEST_FOR_QUOTE_DEFAULT_SUMMARY = Messages.RequestForCalibrationQuoteDialog_REQUEST_FOR_QUOTE_DEFAULT_SUMMARY;
	private static final String SENSOR_LIST_LABEL = Messages.RequestForCalibrationQuoteDialog_SENSOR_LIST_LABEL;
	private static final String ADDITIONAL_INFORMATION_LABEL = Messages.RequestForCalibrationQuoteDialog_ADDITIONAL_INFORMATION_LABEL;
	private static final String REQUEST_PREVIEW_LABEL = Messages.RequestForCalibrationQuoteDialog_REQUEST_PREVIEW_LABEL;
	private static final String PREVIEW_REQUESTED_SENSOR_LIST_LABEL = Messages.RequestForCalibrationQuoteDialog_PREVIEW_REQUESTED_SENSOR_LIST_LABEL;
	private static final String SIM_INSTRUMENTS_CANT_REQUEST_QUOTE = Messages.RequestForCalibrationQuoteDialog_SIM_INSTRUMENTS_CANT_REQUEST_QUOTE;

	protected final IInstrument instrument;
	private Button okButton;
	private Text userNameField;
	private Text userEmailField;
	private Text descriptionField;
	private Text previewField;
	private Text addressField;
	private Text userPhoneField;
	private Text userOrganizationField;
	private Table sensorListTable;
	private ProgressBar progressBar;

	/**
	 * Built once in the constructor and used only as the preview's first line, e.g. localized
	 * summary + two spaces + model + space + serial.
	 */
	private final String header;
	/**
	 * Cached at construction; validate reads it on every call, so a simulated instrument keeps
	 * Submit disabled whatever else is entered.
	 */
	private final boolean isSimulated;
	/**
	 * Written on the submission thread when a FINISHED event arrives.
	 */
	private String bug;
	/**
	 * Null until the first Submit; each later Submit replaces the reference.
	 */
	SubmissionThread submissionThread;

	/**
	 * The instrument must be non-null, since its methods are called here; model and serial are
	 * fixed in the header at this point.
	 */
	public RequestForCalibrationQuoteDialog(final Shell parentShell, final IInstrument instrument) {
		super(parentShell);
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);

		this.instrument = instrument;
		this.isSimulated = instrument.isSimulated();
		this.header = REQUEST_FOR_QUOTE_DEFAULT_SUMMARY + "  " + instrument.getModel() + " " + instrument.getSerialID(); //$NON-NLS-1$
	}


	@Override
	public void cancelPressed() {
		// A running submission is first asked to stop. Cancel then closes the dialog in every
		// case.
		if (submissionThread != null && submissionThread.isAlive()) {
			submissionThread.interruptThread();
			okButton.setEnabled(true);
			progressBar.setSelection(0);
			progressBar.setVisible(false);
		}
		close();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The label is a fixed literal, not a localized string; the button's enabled state is
		// driven by validate.
		okButton = createButton(parent, IDialogConstants.OK_ID, "Submit", true); //$NON-NLS-1$
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Control createContents(Composite parent) {
		// validate runs only after super.createContents because it uses okButton, which exists
		// once the button bar has been built.
		final Control control = super.createContents(parent);
		getShell().setText(Messages.RequestForCalibrationQuoteDialog_TITLE);
		setTitle(Messages.RequestForCalibrationQuoteDialog_TITLE);
		validate();
		return control;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite area = (Composite) super.createDialogArea(parent);

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.marginWidth = 10;

		area.setLayout(gridLayout);

		// Order matters: updatePreviewText reads the sensor table and the description field, so
		// both must exist before the preview area fills its text.
		createUserArea(area);
		createSensorListAndCommentArea(area);
		createPreviewArea(area);
		createProgressBarArea(area);

		return area;
	}


	private void createPreviewArea(Composite area) {
		Composite previewComposite = new Composite(area, SWT.NULL);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.makeColumnsEqualWidth = false;
		previewComposite.setLayout(gridLayout);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.grabExcessHorizontalSpace = true;
		previewComposite.setLayoutData(data);

		Label previewLabel = new Label(previewComposite, SWT.LEFT);
		previewLabel.setText(REQUEST_PREVIEW_LABEL);
		GridData previewLabelGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		previewLabel.setLayoutData(previewLabelGD);

		previewField = new Text(previewComposite, SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.MULTI | SWT.READ_ONLY);
		GridData previewFieldGD = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		previewFieldGD.heightHint = 200;
		previewFieldGD.grabExcessVerticalSpace = true;
		previewField.setLayoutData(previewFieldGD);
		previewField.setText(DEFAULT_DESCRIPTION);
		// Fills the preview from the table's initial ticks; the description's default text is left
		// out of the Additional Information section.
		previewField.setText(updatePreviewText());
	}

	private void createProgressBarArea(Composite area) {
		// A maximum of 100 matches the percentages passed to setProgress; the bar stays hidden
		// until requestQuote shows it.
		progressBar = new ProgressBar(area, SWT.SMOOTH | SWT.RIGHT);
		progressBar.setMaximum(100);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.grabExcessHorizontalSpace = true;
		progressBar.setLayoutData(data);
		progressBar.setVisible(false);
	}

	private void createSensorListAndCommentArea(Composite area) {
		Composite listComposite = new Composite(area, SWT.NULL);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.makeColumnsEqualWidth = false;
		listComposite.setLayout(gridLayout);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.grabExcessHorizontalSpace = true;
		listComposite.setLayoutData(data);

		Label sensorListLabel = new Label(listComposite, SWT.RIGHT);
		sensorListLabel.setText(SENSOR_LIST_LABEL);

		Label otherInfoLabel = new Label(listComposite, SWT.RIGHT);
		otherInfoLabel.setText(ADDITIONAL_INFORMATION_LABEL);

		// The CHECK style gives each row a checkbox, and the preview, the body and validate all
		// read those boxes.
		sensorListTable = new Table(listComposite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.CHECK);
		GridData sensorListGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		sensorListGD.heightHint = 60;
		sensorListTable.setLayoutData(sensorListGD);

		// Both calls return an empty array if the instrument fails; the code pairs channel i with
		// flag i.
		String[] channels = getChannelNames();
		boolean[] requiresRecalibration = requiresCalibraiton();
		sensorListTable.setItemCount(channels.length);

		boolean atLeastOneSensorIsChecked = false;
		for (int i = 0; i < channels.length; i++) {
			TableItem item = sensorListTable.getItem(i);
			if (item == null) {
				item = new TableItem(sensorListTable, 32);
			}
			item.setText(channels[i]);

			// Rows are pre-ticked from the recalibration flags only when the expiry-check
			// preference is on. The length test allows a flag array shorter than the channel list,
			// such as the empty array returned on error.
			if (RBRPreferences.isCalibrationExpiryCheckEnabled() && i < requiresRecalibration.length) {
				item.setChecked(requiresRecalibration[i]);
				if (item.getChecked()) {
					atLeastOneSensorIsChecked = true;
				}
			}
		}

		// If nothing is pre-ticked, the first sensor is ticked so that the sensor rule holds from
		// the start. With no channels, nothing is ticked and validate keeps Submit disabled.
		if (!atLeastOneSensorIsChecked && channels.length > 0) {
			sensorListTable.getItem(0).setChecked(true);
		}

		// Toggling a checkbox also raises a selection event, so the preview and validation follow
		// each tick.
		sensorListTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				previewField.setText(updatePreviewText());
				validate();
			}
		});


		descriptionField = new Text(listComposite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.WRAP | SWT.MULTI);
		GridData descriptionFielddata = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		descriptionFielddata.horizontalIndent = 5;
		descriptionFielddata.heightHint = 60;
		descriptionFielddata.grabExcessVerticalSpace = true;
		descriptionFielddata.grabExcessHorizontalSpace = true;
		descriptionField.setLayoutData(descriptionFielddata);
		descriptionField.setText(DEFAULT_DESCRIPTION);
		// If the default text appears anywhere in the field, the whole field is cleared on focus
		// so that the user starts typing into an empty box.
		descriptionField.addListener(SWT.FocusIn, (SafeSwtEventListener) e -> {
			if (descriptionField.getText().contains(DEFAULT_DESCRIPTION)) {
				descriptionField.setText(""); //$NON-NLS-1$
			}
		});

		// Putting the default back when the field is left empty means an empty description and the
		// default text are treated alike by the preview and the body.
		descriptionField.addListener(SWT.FocusOut, (SafeSwtEventListener) e -> {
			if (descriptionField.getText().equals("")) { //$NON-NLS-1$
				descriptionField.setText(DEFAULT_DESCRIPTION);
			}
		});

		// Added after the default text was set, so it does not fire before previewField exists. It
		// does not revalidate, because the description is optional.
		descriptionField.addListener(SWT.Modify, (SafeSwtEventListener) e -> {
			previewField.setText(updatePreviewText());
		});

	}

	private void createUserArea(Composite area) {
		// A two-column group: the left composite holds name, email, phone and organization, and
		// the right one holds the address.
		Group userComposite = new Group(area, SWT.NULL);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.makeColumnsEqualWidth = false;
		userComposite.setLayout(gridLayout);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.grabExcessHorizontalSpace = true;
		userComposite.setLayoutData(data);
		userComposite.setText(Messages.RequestForCalibrationQuoteDialog_MANDITORY_CONTACT_DETAILS_LABEL);


		Composite leftUserComposite = new Composite(userComposite, SWT.NULL);
		GridLayout leftUserCompositeGL = new GridLayout();
		leftUserCompositeGL.numColumns = 2;
		leftUserCompositeGL.makeColumnsEqualWidth = false;
		leftUserComposite.setLayout(leftUserCompositeGL);
		GridData leftUserCompositeGD = new GridData(GridData.FILL_HORIZONTAL);
		leftUserCompositeGD.grabExcessHorizontalSpace = true;
		leftUserComposite.setLayoutData(leftUserCompositeGD);

		Label userLabel = new Label(leftUserComposite, SWT.RIGHT);
		userLabel.setText(Messages.RequestForCalibrationQuoteDialog_NAME);
		userNameField = new Text(leftUserComposite, SWT.LEFT | SWT.BORDER);
		GridData udata = new GridData(GridData.FILL_HORIZONTAL);
		udata.grabExcessHorizontalSpace = true;
		userNameField.setLayoutData(udata);
		// Each contact field reruns validate on every keystroke, so Submit becomes enabled as soon
		// as all five fields have text.
		userNameField.addModifyListener(e -> {
			previewField.setText(updatePreviewText());
			validate();
		});

		Label emailLabel = new Label(leftUserComposite, SWT.RIGHT);
		emailLabel.setText(Messages.RequestForCalibrationQuoteDialog_EMAIL);
		userEmailField = new Text(leftUserComposite, SWT.SINGLE | SWT.BORDER);
		GridData uedata = new GridData(GridData.FILL_HORIZONTAL);
		uedata.grabExcessHorizontalSpace = true;
		userEmailField.setLayoutData(uedata);
		userEmailField.addModifyListener(e -> {
			previewField.setText(updatePreviewText());
			validate();
		});

		Label phoneLabel = new Label(leftUserComposite, SWT.RIGHT);
		phoneLabel.setText(Messages.RequestForCalibrationQuoteDialog_PHONE);
		userPhoneField = new Text(leftUserComposite, SWT.SINGLE | SWT.BORDER);
		GridData userPhoneFieldGD = new GridData(GridData.FILL_HORIZONTAL);
		userPhoneFieldGD.grabExcessHorizontalSpace = true;
		userPhoneField.setLayoutData(userPhoneFieldGD);
		userPhoneField.addModifyListener(e -> {
			previewField.setText(updatePreviewText());
			validate();
		});

		Label organizationLabel = new Label(leftUserComposite, SWT.RIGHT);
		organizationLabel.setText(Messages.RequestForCalibrationQuoteDialog_ORGANIZATION);

		userOrganizationField = new Text(leftUserComposite, SWT.SINGLE | SWT.BORDER);
		GridData userOrganizationFieldGD = new GridData(GridData.FILL_HORIZONTAL);
		userOrganizationFieldGD.grabExcessHorizontalSpace = true;
		userOrganizationField.setLayoutData(userOrganizationFieldGD);
		userOrganizationField.addModifyListener(e -> {
			previewField.setText(updatePreviewText());
			validate();
		});


		// RIGHT HAND SIDE OF USER AREA


		// here we set up the right side composite
		Composite rightUserComposite = new Composite(userComposite, SWT.NULL);
		GridLayout rightUserCompositeGL = new GridLayout();
		rightUserCompositeGL.numColumns = 2;
		rightUserCompositeGL.makeColumnsEqualWidth = false;
		rightUserComposite.setLayout(rightUserCompositeGL);
		GridData rightUserCompositeGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		rightUserComposite.setLayoutData(rightUserCompositeGD);

		Label addressLabel = new Label(rightUserComposite, SWT.RIGHT);
		addressLabel.setText(Messages.RequestForCalibrationQuoteDialog_ADDRESS);
		addressField = new Text(rightUserComposite, SWT.LEFT | SWT.WRAP | SWT.BORDER);
		// A vertical span of 4 with fill on both axes lets the wrapping address field take more
		// height than a single-line field.
		GridData addressFieldGD = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 4);
		addressField.setLayoutData(addressFieldGD);
		addressField.addModifyListener(e -> {
			previewField.setText(updatePreviewText());
			validate();
		});

	}


	/**
	 * Example: "Need soon" becomes "Other information:" CRLF TAB "Need soon". An empty field or
	 * the default text is returned unchanged, without the label.
	 */
	private String getAdditionalInformation() {
		String extraInfo = descriptionField.getText();
		if ((extraInfo == null || extraInfo.equals("") || extraInfo.equals(DEFAULT_DESCRIPTION)) == false) { //$NON-NLS-1$
			return "Other information:" + LINE_SEPARATOR + TAB + extraInfo; //$NON-NLS-1$
		} else {
			return extraInfo;
		}
	}

	/**
	 * Casts the instrument to ClientLoggerModel, so any other instrument type makes the cast
	 * throw. Entry i is the calibration name of channel i's type and becomes table row i; on
	 * RBRInstrumentException it logs and returns an empty array.
	 */
	protected String[] getChannelNames() {
		try {
			MeasuredChannel[] channels = ((ClientLoggerModel) instrument).getInstrumentChannels();
			String[] channelNames = new String[channels.length];

			for (int i = 0; i < channels.length; i++) {
				channelNames[i] = channels[i].getType().getCalibrationName();
			}
			return channelNames;
		} catch (RBRInstrumentException e) {
			LOG.error(e.getMessage(), e);
		}
		return new String[0];
	}

	/**
	 * Newlines in the address are followed by three tabs and a space to indent continuation lines,
	 * e.g. "1 Main St\nTown" becomes "1 Main St\n\t\t\t Town".
	 */
	private String getCustomerInfo() {
		return new StringBuilder("Customer information:").append(LINE_SEPARATOR) //$NON-NLS-1$
				.append(TAB).append("Name:").append(TAB).append(userNameField.getText()).append(LINE_SEPARATOR) //$NON-NLS-1$
				.append(TAB).append("Email:").append(TAB).append(userEmailField.getText()).append(LINE_SEPARATOR) //$NON-NLS-1$
				.append(TAB).append("Phone:").append(TAB).append(userPhoneField.getText()).append(LINE_SEPARATOR) //$NON-NLS-1$
				.append(TAB).append("Organization:").append(TAB).append(userOrganizationField.getText()).append(LINE_SEPARATOR) //$NON-NLS-1$
				.append(TAB).append("Address:").append(TAB).append(addressField.getText().replace("\n", "\n\t\t\t ")).toString(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private String getRequestBody() {
		// Layout: customer block, a blank line, the sensor list (which ends in its own CRLF), one
		// more CRLF, then the additional information.
		return getCustomerInfo() + LINE_SEPARATOR + LINE_SEPARATOR + getSensorCalibrationList() + LINE_SEPARATOR  + getAdditionalInformation();
	}

	private String getRequestSummary() {
		// Built from a fixed English prefix, unlike the header, which uses the localized summary
		// text.
		return "Request for calibration quote:  " + instrument.getModel() + " " + instrument.getSerialID(); //$NON-NLS-1$
	}

	/**
	 * Lists only ticked rows, in table order, one per tab-indented line.
	 */
	private String getSensorCalibrationList() {
		StringBuilder sensorList = new StringBuilder("Requested sensor calibrations:").append(LINE_SEPARATOR); //$NON-NLS-1$
		for (int i = 0; i < sensorListTable.getItemCount(); i++) {
			TableItem item = sensorListTable.getItem(i);
			if (item.getChecked()) {
				sensorList.append(TAB).append(item.getText()).append(LINE_SEPARATOR);
			}
		}
		return sensorList.toString();
	}

	@Override
	public void okPressed() {
		// the dialog is closed by the submission thread once the ticket is processed
		if (requestQuote() == Window.CANCEL) {
			close();
		}
	}


	/**
	 * Does no checks of its own; it relies on validate having enabled Submit. Summary and body are
	 * read from the widgets here, on the UI thread, because the submission thread must not touch
	 * widgets.
	 */
	private int requestQuote() {
		// perform all required checks - this is done when the OK button is enabled anyway.

		// ok now call the creation method
		String summary = getRequestSummary();
		String body = getRequestBody();
		String userName = userNameField.getText();
		String userEmailAddress = userEmailField.getText();
		String userPhysicalAddress = addressField.getText();

		// set up the user preferences
		RBRPreferences.setUserName(userName);
		// Phone and organization go only into the body; name, email and address are also kept in
		// preferences.
		RBRPreferences.setUserEmailAddress(userEmailAddress);
		RBRPreferences.setUserPhysicalAddress(userPhysicalAddress);
		progressBar.setVisible(true);
		// Disabled so that no second submission can start while this one runs.
		okButton.setEnabled(false);


		submissionThread = new SubmissionThread(summary, body, userName, userEmailAddress);

		submissionThread.start();

		return Window.OK;

	}

	/**
	 * Uses the same cast as getChannelNames, with flags indexed like the channel names; on error
	 * it returns an empty array, which the length check in the table setup allows for.
	 */
	protected boolean[] requiresCalibraiton() {
		try {
			return ((ClientLoggerModel) instrument).isCalibrationRequired();
		} catch (RBRInstrumentException e) {
			LOG.error(e.getMessage(), e);
		}
		return new boolean[0];
	}

	/**
	 * The preview differs from the sent body: it starts with the localized header and lists the
	 * ticked sensors, adds the description only when real text was typed, and leaves out the
	 * contact details.
	 */
	private String updatePreviewText() {
		StringBuilder previewOfMessage = new StringBuilder();
		String extraInfo = descriptionField.getText();

		previewOfMessage.append(header).append(LINE_SEPARATOR).append(LINE_SEPARATOR);
		previewOfMessage.append(PREVIEW_REQUESTED_SENSOR_LIST_LABEL).append(LINE_SEPARATOR);

		for (int i = 0; i < sensorListTable.getItemCount(); i++) {
			TableItem item = sensorListTable.getItem(i);
			if (item.getChecked()) {
				previewOfMessage.append(TAB).append(item.getText()).append(LINE_SEPARATOR);
			}
		}
		previewOfMessage.append(LINE_SEPARATOR);

		// Additional Information
		if ((extraInfo == null || extraInfo.equals("") || extraInfo.equals(DEFAULT_DESCRIPTION)) == false) { //$NON-NLS-1$
			previewOfMessage.append(ADDITIONAL_INFORMATION_LABEL).append(LINE_SEPARATOR).append(extraInfo)
			.append(LINE_SEPARATOR).append(LINE_SEPARATOR);
		}

		return previewOfMessage.toString();
	}

	/**
	 * Collects every failing rule into one space-separated message; e.g. a simulated instrument
	 * with an empty name shows both texts. Submit is enabled only when no rule fails.
	 */
	private void validate() {
		boolean hasError = false;
		StringBuilder errorMessage = new StringBuilder(""); //$NON-NLS-1$

		if (isSimulated) {
			errorMessage.append(SIM_INSTRUMENTS_CANT_REQUEST_QUOTE + " "); //$NON-NLS-1$
			hasError = true;
		}

		// check if user typed in the mandatory details
		if ((userNameField.getText().isEmpty()
				|| userEmailField.getText().isEmpty()
				|| userPhoneField.getText().isEmpty()
				|| userOrganizationField.getText().isEmpty()
				|| addressField.getText().isEmpty())) {
			errorMessage.append(MANDATORY_USER_TEXT + " "); //$NON-NLS-1$
			hasError = true;
		}

		// ensure at least one sensor is ticked
		int checkedCount = 0;
		// The loop stops at the first ticked row, since only zero versus non-zero matters.
		for (int i = 0; i < sensorListTable.getItemCount(); i++) {
			TableItem item = sensorListTable.getItem(i);
			if (item.getChecked()) {
				checkedCount++;
				break;
			}
		}

		if (checkedCount == 0) {
			errorMessage.append(MUST_SELECT_MIN_OF_ONE_SENSOR + " "); //$NON-NLS-1$
			hasError = true;
		}

		if (hasError) {
			// set the ok button disabled and the error message
			setErrorMessage(errorMessage.toString());
			okButton.setEnabled(false);
		} else {
			// set the ok button enabled and clear the error message
			setErrorMessage(null);
			okButton.setEnabled(true);
		}


	}


}
