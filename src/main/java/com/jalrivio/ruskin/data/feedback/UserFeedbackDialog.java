/*
 * Presents a modeless feedback form that collects either general-user contact details or employee
 * credentials, plus a summary, a free-text description and attachment paths, then hands them to a
 * UserFeedbackManager and tracks its progress. createDialogArea builds the widgets, and
 * createContents then fills in stored defaults and runs validate, which enables submit only when
 * the selected identity's two fields are filled. okPressed saves the entered identity, settles on
 * a project and starts the manager with this dialog as its event, exception and progress listener.
 * Each of those three callbacks posts its widget work to the display thread and skips it once the
 * progress bar is disposed. The progress bar, the manager reference and the file counters carry
 * state between a submission and its callbacks.
 */
package com.jalrivio.ruskin.data.feedback;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.actions.UserFeedbackAction;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.beans.ExceptionListener;
import java.nio.file.Paths;
import java.util.Arrays;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Acts as its own listener for the manager's outcome events, errors and byte-transfer progress, so
 * all three callbacks share the widgets and counters declared below.
 */
public class UserFeedbackDialog extends TitleAreaDialog implements UserFeedbackManager.FeedbackEventListener, ExceptionListener, ProgressListener {
	/**
	 * The bar runs from 0 to this value, and the milestone constants below are positions on the
	 * same scale.
	 */
	private static final int MAXIMUM_PROGRESS = 512;


	private static final int START_PROGRESS = 25;
	private static final int LOGIN_VALID_PROGRESS = 25;
	private static final int TICKET_CREATED_PROGRESS = 51;
	private static final int ATTACHED_FILES_PROGRESS = 460;
	private static final int ATTACHED_LOGS_PROGRESS = 486;
	private static final int FINISHED_PROGRESS = 512;
	private static final String DEFAULT_EMPLOYEE = "ruskinbugreporter";

	/**
	 * The part of the bar given to uploading attachments, 460 - 51 = 409 units, which transferred
	 * divides evenly among the files.
	 */
	private static final int TOTAL_ATTACH_FILE_PROGRESS = ATTACHED_FILES_PROGRESS - TICKET_CREATED_PROGRESS;

	/**
	 * Identity values are read once when the dialog is constructed; initDefaultValues uses them to
	 * prefill fields, and okPressed overwrites them with what was submitted.
	 */
	private String employeeName = UserFeedbackAction.getEmployeeName();
	private String password = UserFeedbackAction.getEmployeePassword();
	private String userName = RBRPreferences.getUserName();
	private String userEmailAddress = RBRPreferences.getUserEmailAddress();
	private String summaryText = "";
	/**
	 * okPressed resets this to empty at each submission and starts the manager only once it has
	 * been set to a non-empty value.
	 */
	private String project = "RSK";

	private List attachedFilesList;

	/**
	 * Upload counters for transferred: totalFiles is set from the attachment list on submit, and
	 * currentFile counts the files seen so far.
	 */
	private int totalFiles = 0;
	private int currentFile = 0;
	/**
	 * Starts at -1, so the first progress callback is counted as a new file.
	 */
	private long currentFileLength = -1;
	private String filePath;
	/**
	 * Read back from the manager on each outcome event and shown either in the failure message or
	 * in the confirmation dialog.
	 */
	private String ticketReference;

	private Composite area;

	private Button okButton;
	private Button cancelButton;
	private Button userButton;
	private Button employeeButton;
	private Text userNameField;
	private Text userEmailField;

	private Text employeeNameField;
	private Text employeePasswordField;
	private Text summaryField;
	private Text descriptionField;

	private Label userLabel;
	private Label emailLabel;
	private Label employeeLabel;
	private Label employeePasswordLabel;

	private ProgressBar progressBar;

	/**
	 * promptFont is an italic copy of the description field's font that this dialog creates and
	 * disposes; defaultFont is the field's own font, which is only restored here.
	 */
	private Font promptFont;
	private Font defaultFont;

	/**
	 * Non-null only while a submission is under way; cancelPressed uses it to choose between
	 * interrupting and closing.
	 */
	private UserFeedbackManager userFeedbackManager;

	public UserFeedbackDialog(Shell parentShell) {
		super(parentShell);
		// Modeless, so the rest of the application stays usable while feedback is written or sent.
		setShellStyle(SWT.MODELESS | SWT.RESIZE | SWT.TITLE | SWT.BORDER | SWT.CLOSE);
	}

	/**
	 * Stores the summary and a first attachment path; they are applied when the widgets are built,
	 * which happens after construction.
	 */
	public UserFeedbackDialog(Shell parentShell, String summaryText, String descriptionText, String filePath) {
		super(parentShell);
		this.summaryText = summaryText;
		this.filePath = filePath;
		setShellStyle(SWT.MODELESS | SWT.RESIZE | SWT.TITLE | SWT.BORDER | SWT.CLOSE);
	}	

	@Override
	public void cancelPressed() {
		// Cancel the feedback manager if it is running:
		if (userFeedbackManager != null) {
			// The dialog stays open; the buttons are reset and this reference cleared later, in
			// receivedFeedbackEvent or exceptionThrown.
			userFeedbackManager.interrupt();
		} else {
			// Shut the dialog:
			close();
		}
	}

	/**
	 * The list's items are what okPressed passes to the manager as attachments.
	 */
	private void createAttachArea(Composite area) {
		area.setBackground(area.getDisplay().getSystemColor(SWT.COLOR_WHITE));

		Composite attachComposite = new Composite(area, 1);
		attachComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		attachComposite.setLayout(new GridLayout(1, false));
		attachComposite.setBackground(attachComposite.getDisplay().getSystemColor(SWT.COLOR_WHITE));

		Label attachAdditionalGroup = new Label(attachComposite, 1074003977);
		attachAdditionalGroup.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		attachAdditionalGroup.setText(Messages.UserFeedbackAction_ATTACH_ADITIONAL_FILES);
		attachAdditionalGroup.setBackground(attachAdditionalGroup.getParent().getBackground());

		attachedFilesList = new List(attachComposite, 1074006784);
		attachedFilesList.setBackground(attachedFilesList.getParent().getBackground());
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 35;

		attachedFilesList.setLayoutData(data);
		if (filePath != null) {
			attachedFilesList.add(filePath);
		}
		Button attachFileButton = new Button(attachComposite, SWT.PUSH);
		attachFileButton.setText(Messages.UserFeedbackAction_ATTACH_BUTTON + "...");
		attachFileButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		attachFileButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Parented to the workbench's modal dialog shell rather than to this dialog's
				// shell.
				FileDialog dlg = new FileDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), SWT.MULTI);
				dlg.setText(Messages.UserFeedbackAction_SELECT_FILE);
				dlg.open();

				for (String fileName : dlg.getFileNames()) {
					// getFileNames returns bare names, so each is joined to the chosen directory
					// to store an absolute path; picking the same file twice adds it twice.
					attachedFilesList.add(Paths.get(dlg.getFilterPath(), fileName).toAbsolutePath().toString());
				}
			}
		});
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The label is replaced by the localized submit text in initDefaultValues.
		okButton = createButton(parent, IDialogConstants.OK_ID, "Submit", true);
		cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Control createContents(Composite parent) {
		// The superclass builds the dialog area and then the button bar, so every field and both
		// buttons exist before initDefaultValues and validate run.
		Control control = super.createContents(parent);

		getShell().setText(Messages.UserFeedbackAction_FEEDBACK);
		setTitle(Messages.UserFeedbackDialog_TITLE);

		initDefaultValues();
		// Sets the initial error message and submit state to match the prefilled values.
		validate();

		return control;
	}

	/**
	 * The field doubles as its own prompt: the placeholder text is shown in gray italic until
	 * focus or typing replaces it, and okPressed sends an empty description if the placeholder is
	 * still there.
	 */
	private void createDescriptionArea(Composite area) {
		Composite composite = new Composite(area, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Label descriptionLabel = new Label(composite, SWT.RIGHT);
		descriptionLabel.setText(Messages.UserFeedbackAction_DESCRIPTION);
		descriptionLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));

		descriptionField = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL);
		descriptionField.setText(Messages.UserFeedbackAction_DEFAULT_DESCRIPTION);
		descriptionField.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		((GridData) descriptionField.getLayoutData()).heightHint = 200;

		defaultFont = descriptionField.getFont();
		// The italic prompt font is derived from the first FontData of the field's current font.
		FontData fontData = defaultFont.getFontData()[0];
		fontData.setStyle(SWT.ITALIC);
		promptFont = new Font(defaultFont.getDevice(), fontData);

		// The Font is an OS resource created here, so it is released together with the field.
		descriptionField.addDisposeListener(event -> promptFont.dispose());
		descriptionField.addListener(SWT.FocusIn, new DescriptionListener());
		descriptionField.addListener(SWT.FocusOut, new DescriptionListener());
		descriptionField.addModifyListener(e -> validate());
		descriptionField.setFont(promptFont);
		descriptionField.setForeground(descriptionField.getDisplay().getSystemColor(SWT.COLOR_GRAY));
		// Because the modify listener is already attached, this setText runs validate while
		// okButton is still null.
		descriptionField.setText(Messages.UserFeedbackAction_DEFAULT_DESCRIPTION);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Sections are stacked top to bottom in one column; createUserArea must run first because
		// the modify listeners added by later sections call validate, which reads the radio
		// buttons and identity fields.
		area = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		area.setLayout(gridLayout);

		createUserArea(area);
		createSummaryArea(area);
		createDescriptionArea(area);
		createAttachArea(area);
		createProgressBarArea(area);
		return area;
	}

	private void createProgressBarArea(Composite area) {
		// Created hidden and disabled; okPressed reveals it, and exceptionThrown replaces it with
		// a fresh bar built by this same method.
		progressBar = new ProgressBar(area, SWT.SMOOTH | SWT.RIGHT);
		progressBar.setMaximum(MAXIMUM_PROGRESS);

		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.grabExcessHorizontalSpace = true;
		progressBar.setLayoutData(data);
		progressBar.setVisible(false);
		progressBar.setEnabled(false);
	}

	private void createSummaryArea(Composite area) {
		Composite composite = new Composite(area, 1074003968);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Label summaryLabel = new Label(composite, SWT.NONE);
		summaryLabel.setText(Messages.UserFeedbackAction_SUMMARY);
		summaryLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));

		summaryField = new Text(composite, SWT.BORDER);
		summaryField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Only the four-argument constructor can set this to null; otherwise it defaults to an
		// empty string.
		if (summaryText != null) {
			summaryField.setText(summaryText);
		}
		summaryField.addModifyListener(e ->	validate());
	}

	private void createUserArea(Composite area) {
		Composite composite = new Composite(area, SWT.NONE);
		// Five columns give each identity option one row: radio button, a label and field for the
		// name, then a label and field for the email or password.
		composite.setLayout(new GridLayout(5, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		userButton = new Button(composite, SWT.RADIO);
		userButton.setText(Messages.UserFeedbackAction_GENERAL_USER);
		userButton.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));
		// Selecting an option clears the other, shows only its own fields and revalidates, because
		// the mandatory fields differ between the two options.
		userButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				employeeButton.setSelection(false);
				enableEmployeeFields(false);
				userButton.setSelection(true);
				enableUserFields(true);
				validate();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		userLabel = new Label(composite, SWT.NONE);
		userLabel.setText(Messages.UserFeedbackAction_NAME);
		userLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));
		userNameField = new Text(composite, SWT.BORDER);
		userNameField.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		userNameField.addModifyListener(e -> validate());

		emailLabel = new Label(composite, SWT.NONE);
		emailLabel.setText(Messages.UserFeedbackAction_EMAIL);
		emailLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));
		userEmailField = new Text(composite, SWT.BORDER | SWT.SINGLE);
		userEmailField.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		userEmailField.addModifyListener(e -> validate());

		employeeButton = new Button(composite, SWT.RADIO);
		employeeButton.setText(Messages.UserFeedbackAction_EMPLOYEE);
		employeeButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				employeeButton.setSelection(true);
				enableEmployeeFields(true);
				userButton.setSelection(false);
				enableUserFields(false);
				validate();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		employeeLabel = new Label(composite, SWT.NONE);
		employeeLabel.setText(Messages.UserFeedbackAction_USER_NAME);
		employeeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));
		employeeNameField = new Text(composite, SWT.BORDER);
		employeeNameField.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		employeeNameField.addModifyListener(e -> validate());

		employeePasswordLabel = new Label(composite, SWT.NONE);
		employeePasswordLabel.setText(Messages.UserFeedbackAction_PASSWORD);
		employeePasswordLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));
		employeePasswordField = new Text(composite, SWT.BORDER | SWT.SINGLE);
		employeePasswordField.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Masks the password as it is typed.
		employeePasswordField.setEchoChar('*');
		employeePasswordField.addModifyListener(e -> validate());
	}

	/**
	 * Only toggles visibility; hidden fields keep their text, and validate checks them only when
	 * their option is selected.
	 */
	private void enableEmployeeFields(boolean value) {
		employeeLabel.setVisible(value);
		employeePasswordLabel.setVisible(value);
		employeeNameField.setVisible(value);
		employeePasswordField.setVisible(value);
	}

	private void enableUserFields(boolean value) {
		userLabel.setVisible(value);
		emailLabel.setVisible(value);
		userNameField.setVisible(value);
		userEmailField.setVisible(value);
	}

	@Override
	public void exceptionThrown(Exception e) {
		// The callback may come from a thread other than the UI thread, so the widget work is
		// posted to the display; the disposed check drops it if the dialog closed first.
		Display.getDefault().asyncExec(() -> {
			if (progressBar.isDisposed()) {
				return;
			}
			showMessage(Messages.UserFeedbackAction_UNSUCCESSFUL_SUBMIT, "Could not send feedback! The error was: " + e.getMessage(), MessageDialog.ERROR);
			okButton.setEnabled(true);
			cancelButton.setText(IDialogConstants.CLOSE_LABEL);
			userFeedbackManager = null;
			// Instead of being reset, the bar is disposed and a new hidden one is appended to
			// area.
			progressBar.dispose();
			createProgressBarArea(area);
		});
	}

	private void initDefaultValues() {
		boolean isEmployeeSpecified = false;

		// Name and email are prefilled only together; if either stored value is null or empty,
		// both fields stay empty.
		if (userName != null && userName.length() > 0 && userEmailAddress != null && userEmailAddress.length() > 0) {
			userNameField.setText(userName);
			userEmailField.setText(userEmailAddress);
		}

		// A stored employee counts only if the name is non-empty, differs from DEFAULT_EMPLOYEE
		// and has a non-null password; a stored name equal to DEFAULT_EMPLOYEE, for example,
		// leaves the general-user option selected.
		if (employeeName != null && employeeName.length() != 0 && !employeeName.equals(DEFAULT_EMPLOYEE) && password != null) {
			employeeNameField.setText(employeeName);
			employeePasswordField.setText(password);
			isEmployeeSpecified = true;
		}

		if (isEmployeeSpecified) {
			userButton.setSelection(false);
			employeeButton.setSelection(true);
			enableEmployeeFields(true);
			enableUserFields(false);
			summaryField.setFocus();
		} else {
			userButton.setSelection(true);
			employeeButton.setSelection(false);
			enableEmployeeFields(false);
			enableUserFields(true);
			// Reached also when the name or email check above failed; a null preference value
			// counts as empty here.
			if (userName == null || userName.trim().equals("")) {
				userNameField.setFocus();
			} else if (userEmailAddress == null || userEmailAddress.trim().equals("")) {
				userEmailField.setFocus();
			} else {
				summaryField.setFocus();
			}
		}

		okButton.setText(Messages.UserFeedbackAction_SUBMIT_BUTTON);
		cancelButton.setText(IDialogConstants.CANCEL_LABEL);
	}

	@Override
	public void okPressed() {
		// Disable the submit button, allow the user to cancel:
		okButton.setEnabled(false);
		cancelButton.setText(IDialogConstants.CANCEL_LABEL);
		progressBar.setVisible(true);
		progressBar.setEnabled(true);

		// Starting at 25 of 512, the bar shows activity before the manager reports anything.
		progressBar.setSelection(START_PROGRESS);

		// Are there files to be attached?:
		totalFiles = attachedFilesList.getItemCount();

		// An empty project means nothing is started; it becomes non-empty only when an identity
		// option is selected and, for employees, a project is chosen.
		project = "";

		// Save user details
		if (userButton.getSelection()) {
			userName = userNameField.getText();
			userEmailAddress = userEmailField.getText();
			RBRPreferences.setUserName(userName);
			RBRPreferences.setUserEmailAddress(userEmailAddress);

			// General users always submit to the support project.
			project = "support";
		} else if (employeeButton.getSelection()) {
			employeeName = employeeNameField.getText();
			password = employeePasswordField.getText();
			UserFeedbackAction.setEmployeeName(employeeName);
			UserFeedbackAction.setEmployeePassword(password);

			// Open the project selection dialog:
			JiraProjectSelectionDialog dialog = new JiraProjectSelectionDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell());
			// If project selection is cancelled, project stays empty and exceptionThrown shows an
			// error and restores the buttons.
			if (dialog.open() == JiraProjectSelectionDialog.OK) {
				project = dialog.getProject();
			} else {
				exceptionThrown(new InterruptedException("User cancelled project selection"));
			}
		}

		if (!project.isEmpty()) {	
			// Get user details:
			boolean employee = employeeButton.getSelection();


			// Required details:
			String name = employee ? employeeName : userName;
			// Employees send their password and no email; general users send their email and an
			// empty password.
			String email = employee ? "" : userEmailAddress;
			String pwd = employee ? password : "";


			// An empty summary becomes a fixed default; the description is blanked if it still
			// holds the placeholder, then followed by a blank line and the Ruskin.fullversion
			// system property.
			String summary = summaryField.getText().isEmpty() ? "Comment on Ruskin Submission" : summaryField.getText();

				// Attempt to create the ticket:
				String description = String.format("%s%n%nAffects version: %s", 
						descriptionField.getText().equals(Messages.UserFeedbackAction_DEFAULT_DESCRIPTION) ? "" : descriptionField.getText(), 
						System.getProperty("Ruskin.fullversion"));
				userFeedbackManager = new UserFeedbackManager(employee, name, email, pwd, project, summary, description, true, Arrays.asList(attachedFilesList.getItems()));
				userFeedbackManager.addFeedbackEventListener(this);
				// Listeners are attached before start is called, so this dialog is registered for
				// every callback from the run.
				userFeedbackManager.addExceptionListener(this);
				userFeedbackManager.setProgressListener(this);
				userFeedbackManager.start();
		}
	}

	@Override
	public void receivedFeedbackEvent(UserFeedbackManager.FeedbackEvent event) {
		Display.getDefault().asyncExec(() -> {
			// If dialog was closed during progress then do nothing:
			if (progressBar.isDisposed()) {
				return;
			}

			// Is it employee:
			boolean employee = employeeButton.getSelection();

			// Read for every event, so a FAILED message can include whatever reference the manager
			// holds.
			ticketReference = userFeedbackManager.getReference();

			// Act upon the result:
			switch (event) {
			case FINISHED:
				// The bar is filled before close disposes the widgets; the confirmation then opens
				// on its own shell and, for employees, shows the reference as a link.
				progressBar.setSelection(MAXIMUM_PROGRESS);
				ticketReference = userFeedbackManager.getReference();

				// Close on completion:
				close();

				// Display confirmation dialog to end user:
				new RSKBugMessageDialog(ticketReference, employee).open();
				break;
			// CANCELLED shares the reset below but shows no error message.
			case CANCELLED:

				// Terminate - user cancelled:
				//$FALL-THROUGH$
			case FAILED:
				// Ticket generation failed, show message to user:
				if (event == UserFeedbackManager.FeedbackEvent.FAILED) {
					showMessage(Messages.UserFeedbackAction_UNSUCCESSFUL_SUBMIT, Messages.UserFeedbackAction_UNSUCCESSFUL_SUBMIT + "\n\n" + ticketReference + ".", MessageDialog.ERROR);
				}
				// Dispose of feedback manager:
				userFeedbackManager = null;

				// Reset progress bar and enable OK button:
				okButton.setEnabled(true);
				// With userFeedbackManager cleared, the relabelled button closes the dialog
				// instead of interrupting.
				cancelButton.setText(IDialogConstants.CLOSE_LABEL);
				progressBar.setEnabled(false);
				// The bar returns to zero and stays hidden until the next submission.
				progressBar.setSelection(0);
				progressBar.setVisible(false);
				break;
			default:
				break;
			}
		});
	}

	/**
	 * Opens a blocking message box whose single localized OK button is the default; type picks the
	 * icon, for example MessageDialog.ERROR.
	 */
	private void showMessage(final String title, final String message, final int type) {
		MessageDialog messageDialog = new MessageDialog(
				PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), title, null, message, type,
				new String[] {Messages.UserFeedbackAction_OK_BUTTON} , 0) ;
		messageDialog.open();
	}

	@Override
	public void transferred(long total, long transferred) {
		Display.getDefault().asyncExec(() ->  {
			// If dialog was closed during progress then do nothing:
			if (progressBar.isDisposed()) {
				return;
			}
			// Only update the progress periodically:
			if ((transferred / 1024) % 500 < 4) {
				// A new file has started:
				if (currentFileLength != total) {
					currentFile++;
					currentFileLength = total;
				}

				// Safety check:
				if (currentFile > totalFiles) {
					totalFiles = currentFile;
				}

				// NOTE: We use total files below for safety reason:
				progressBar.setSelection(TICKET_CREATED_PROGRESS + (int) ((double) transferred / total * TOTAL_ATTACH_FILE_PROGRESS / totalFiles) + (TOTAL_ATTACH_FILE_PROGRESS / totalFiles * (currentFile - 1)));
			}
		});
	}

	private void validate() {
		boolean hasError = false;
		StringBuffer errorMessage = new StringBuffer("");

		// Only the selected option's two fields are required; the summary and description never
		// block submission.
		if (userButton.getSelection()) {
			if (userNameField.getText().isEmpty() || userEmailField.getText().isEmpty()) {
				errorMessage.append(Messages.UserFeedbackAction_MANDITORY_USER_TEXT);
				hasError = true;
			}
		} else if (employeeButton.getSelection()) {
			if (employeeNameField.getText().isEmpty() || employeePasswordField.getText().isEmpty()) {
				errorMessage.append(Messages.UserFeedbackAction_MANDITORY_EMPLOYEE_TEXT);
				hasError = true;
			}			
		}

		// okButton is null while the dialog area is still being built, because modify listeners
		// can fire before the button bar exists; then the computed message is discarded.
		if (okButton != null) {
			if (hasError) {
				setErrorMessage(errorMessage.toString());
				okButton.setEnabled(false);
			} else {
				setErrorMessage(null);
				okButton.setEnabled(true);
			}
		}
	}

	/**
	 * Manages the placeholder on focus changes: entering the untouched field clears it and turns
	 * it black, and leaving it empty restores the placeholder in gray italic.
	 */
	private class DescriptionListener implements SafeSwtEventListener {
		@Override
		public void handler(Event e) {
			if (e.type == SWT.FocusIn || e.type == SWT.FocusOut) {
				// Both checks are taken before any setText, so the styling below reflects the text
				// as it was when focus changed.
				boolean hasDefaultDescription = descriptionField.getText().equals(Messages.UserFeedbackAction_DEFAULT_DESCRIPTION);
				boolean hasBlankDescription = descriptionField.getText().equals("");

				if (e.type == SWT.FocusIn  && hasDefaultDescription) {
					descriptionField.setText("");
				} else if (e.type == SWT.FocusOut && hasBlankDescription) {
					descriptionField.setText(Messages.UserFeedbackAction_DEFAULT_DESCRIPTION);
				}

				// Leaving the field with typed text falls to the else branch, which keeps it black
				// in the normal font.
				if (e.type == SWT.FocusOut  && (hasDefaultDescription || hasBlankDescription)) {
					descriptionField.setForeground(e.display.getSystemColor(SWT.COLOR_GRAY));
					descriptionField.setFont(promptFont);
				} else {
					descriptionField.setForeground(e.display.getSystemColor(SWT.COLOR_BLACK));
					descriptionField.setFont(defaultFont);
				}
			}
		}
	}

	/**
	 * Confirms a successful submission and shows the returned reference.
	 */
	public static final class RSKBugMessageDialog extends MessageDialog {


		private final String reference;
		private final boolean useLink;

		public RSKBugMessageDialog(String reference, boolean useLink) {
			super(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
					Messages.UserFeedbackAction_SUCCESSFUL, null, 
					"A new issue has been created for you.", INFORMATION,
					new String[] { Messages.UserFeedbackAction_OK_BUTTON }, 0);
			this.reference = reference;
			this.useLink = useLink;
		}

		@Override
		protected Control createCustomArea(Composite parent) {
			Composite customComposite = new Composite(parent, SWT.NONE);
			GridLayout layoutMessageBox = new GridLayout(1, true);
			customComposite.setLayout(layoutMessageBox);
			customComposite.setBackground(customComposite.getDisplay().getSystemColor(SWT.COLOR_WHITE));

			String website = reference;
			
			// Only the employee form wraps the reference in anchor markup; the general-user form
			// shows it as plain text after the email notice.
			String text = useLink ? 
					String.format("%s%n%n<a>%s</a>%n%n", Messages.UserFeedbackAction_RESPONSES_SENT_VIA_EMAIL_EMPLOYEE, website) :
						String.format("%s %s%n%n", Messages.UserFeedbackAction_RESPONSES_SENT_VIA_EMAIL, website);

			Link link = new Link(customComposite, SWT.NONE);
			link.setText(text);
			// A Link fires Selection only when an anchor is clicked, so launching the reference
			// happens only in the employee form.
			link.addListener(SWT.Selection, (SafeSwtEventListener)event -> Program.launch(website));
			return customComposite;
		}
	}
}
