/*
 * A feedback form in a dialog that collects a summary, a description and attachments, and submits
 * them through a UserFeedbackManager either as a general user identified by name and email or as a
 * signed-in employee. createDialogArea builds the widgets and createContents then fills defaults
 * and runs validate, which enables Submit only when the chosen mode has its name and email or an
 * employee session. Employee sign-in runs on a daemon thread whose end is posted back to the UI
 * thread, with signInCancelled tracking the attempt in flight. The manager reports progress,
 * events and exceptions through the three listener interfaces, each of which hops to the UI thread
 * via asyncExec and ignores calls after the progress bar is disposed.
 */
package com.jalrivio.ruskin.ui.feedback;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.RBRText;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;

import java.beans.ExceptionListener;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class UserFeedbackDialog
        extends RBRTitleAreaDialog
        implements FeedbackEventListener,
        ExceptionListener,
        ProgressListener {
    private static final Logger LOG = Logger.getLogger(UserFeedbackDialog.class);

    /**
     * Progress bar scale: submission starts at 25, ticket creation reaches 51, attachment uploads
     * fill the band up to 460, and completion sets the full 512.
     */
    private static final int MAXIMUM_PROGRESS = 512;
    private static final int START_PROGRESS = 25;
    private static final int TICKET_CREATED_PROGRESS = 51;
    private static final int ATTACHED_FILES_PROGRESS = 460;
    private static final int FINISHED_PROGRESS = 512;

    private static final String LOG_ARCHIVE_PLACEHOLDER = "logs.zip";
    /**
     * Width of the attachment band, 460 - 51 = 409 units, split evenly among the files being sent
     * by transferred.
     */
    private static final int TOTAL_ATTACH_FILE_PROGRESS = ATTACHED_FILES_PROGRESS - TICKET_CREATED_PROGRESS;

    private String userName = RBRPreferences.getUserName();
    private String userEmailAddress = RBRPreferences.getUserEmailAddress();
    private String summaryText = ""; // default dummy value
    private String project = "RSK";
    /**
     * Always holds the log archive placeholder as its first item, plus the constructor's file and
     * any files chosen with the attach button.
     */
    private List attachedFilesList;
    /**
     * Set from the list's item count in okPressed, placeholder included, so it is at least 1
     * there; transferred raises it if more files arrive than were counted.
     */
    private int totalFiles = 0;
    private int currentFile = 0;
    /**
     * Starts at -1 so the first transferred call, whose total differs, counts as the start of file
     * 1.
     */
    private long currentFileLength = -1;
    private String filePath;
    private String ticketReference;

    private Composite area;
    private Button okButton;
    private Button cancelButton;

    private Button userButton;
    private Button employeeButton;

    private Text userNameField;
    private Text userEmailField;

    private Text summaryField;
    private Text descriptionField;

    private Label userLabel;
    private Label emailLabel;
    private Label employeeStatusLabel;
    private Button signInButton;

    private ProgressBar progressBar;
    /** Non-null while an employee sign-in is in flight; setting it aborts the sign-in. */
    private AtomicBoolean signInCancelled;

    private Font promptFont;
    private Font defaultFont;

    private UserFeedbackManager userFeedbackManager;
    private String attachmentNote;

    /**
     * Leaves summaryText empty and filePath and attachmentNote null, so no summary is pre-filled
     * and only the log placeholder is listed.
     */
    public UserFeedbackDialog(Shell parentShell) {
        super(parentShell);
        setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
    }

    public UserFeedbackDialog(Shell parentShell, String summaryText, String descriptionText, String filePath) {
        this(parentShell, summaryText, descriptionText, filePath, null);
    }

    /**
     * @param parentShell the parent shell of the dialog, or null to create a top-level shell
     * @param summaryText pre-filled summary of the issue
     * @param descriptionText ignored
     * @param filePath path of a file to attach, or null for none
     * @param attachmentNote optional note to display about the attachments
     */
    public UserFeedbackDialog(Shell parentShell, String summaryText, String descriptionText, String filePath, String attachmentNote) {
        // descriptionText is not stored; the description field always starts with the localized
        // placeholder text.
        super(parentShell);
        this.summaryText = summaryText;
        this.filePath = filePath;
        this.attachmentNote = attachmentNote;
        setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
    }

    @Override
    public void cancelPressed() {
        // While a submission runs, Cancel only asks the manager to stop and keeps the dialog open;
        // with nothing running it closes the dialog.
        if (userFeedbackManager != null) {
            userFeedbackManager.interrupt();
        } else {
            close();
        }
    }

    /** The files staged for attachment, excluding the {@link #LOG_ARCHIVE_PLACEHOLDER} placeholder. */
    private java.util.List<String> getAttachments() {
        // The placeholder is dropped here, so only real file paths reach the manager.
        return Arrays.stream(attachedFilesList.getItems())
                .filter(item -> !LOG_ARCHIVE_PLACEHOLDER.equals(item))
                .collect(Collectors.toList());
    }

    private void createAttachArea(final Composite area) {
        area.setBackground(area.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        Composite attachComposite = new Composite(area, 1);
        attachComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        attachComposite.setLayout(new GridLayout(1, false));
        attachComposite.setBackground(attachComposite.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        // The note is shown only when it has non-whitespace text; widthHint 420 gives the wrapping
        // label a fixed width to wrap against.
        if (attachmentNote != null && !attachmentNote.isBlank()) {
            Label note = new Label(attachComposite, SWT.TRANSPARENT | SWT.WRAP | 1);
            GridData noteData = new GridData(SWT.FILL, SWT.TOP, true, false);
            noteData.widthHint = 420;
            note.setLayoutData(noteData);
            note.setText(attachmentNote);
            note.setBackground(note.getParent().getBackground());
        }
        Label attachAdditionalGroup = new Label(attachComposite,
                SWT.TRANSPARENT | SWT.NO_BACKGROUND | SWT.SHADOW_OUT | 1);
        attachAdditionalGroup.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
        attachAdditionalGroup.setText(Messages.UserFeedbackAction_ATTACH_ADITIONAL_FILES);
        attachAdditionalGroup.setBackground(attachAdditionalGroup.getParent().getBackground());
        attachedFilesList = new List(attachComposite,
                SWT.TRANSPARENT | SWT.NO_BACKGROUND | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        attachedFilesList.setBackground(attachedFilesList.getParent().getBackground());
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.heightHint = 35;
        attachedFilesList.setLayoutData(data);
        // The placeholder goes in first so the totalFiles count in okPressed includes the log
        // archive along with the user's files.
        attachedFilesList.add(LOG_ARCHIVE_PLACEHOLDER);
        if (filePath != null) {
            attachedFilesList.add(filePath);
        }
        Button attachFileButton = new Button(attachComposite, SWT.PUSH);
        attachFileButton.setText(Messages.UserFeedbackAction_ATTACH_BUTTON + "...");
        attachFileButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        attachFileButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                FileDialog dlg = new FileDialog(PlatformUI.getWorkbench()
                        .getModalDialogShellProvider().getShell(), SWT.MULTI);
                dlg.setText(Messages.UserFeedbackAction_SELECT_FILE);
                dlg.open();
                // Each selected name is joined with the dialog's filter directory into an absolute
                // path; repeated picks add the same path again, as the list does not check for
                // duplicates.
                for (String s : dlg.getFileNames()) {
                    attachedFilesList.add(Paths.get(dlg.getFilterPath(), s).toAbsolutePath().toString());
                }
            }
        });
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // These fields are assigned after the dialog area is built, which is why validate checks
        // okButton for null before touching it.
        okButton = createButton(parent, OK, "Submit", true);
        cancelButton = createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Control createContents(Composite parent) {
        // super.createContents builds the dialog area and the button bar, so the default values
        // and the first validation must follow it to see both the fields and the buttons.
        Control control = super.createContents(parent);
        getShell().setText(Messages.UserFeedbackAction_FEEDBACK);
        setTitle(Messages.UserFeedbackDialog_TITLE);
        initDefaultValues();
        validate();
        return control;
    }

    private void createDescriptionArea(final Composite area) {
        Composite composite = RBRComposite.getFillingHorizontal(area);
        RBRLabel.get(composite, "", Messages.UserFeedbackAction_DESCRIPTION);

        descriptionField = RBRText.getFillingMultiLine(area, false,
                Messages.UserFeedbackAction_DEFAULT_DESCRIPTION);

        descriptionField.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        ((GridData) descriptionField.getLayoutData()).heightHint = 200;
        // defaultFont belongs to the widget and is only reused; promptFont is created here, so it
        // is disposed along with the field.
        defaultFont = descriptionField.getFont();
        // The italic prompt font copies the first FontData of the field's font with only the style
        // changed.
        FontData fontData = defaultFont.getFontData()[0];
        fontData.setStyle(SWT.ITALIC);
        promptFont = new Font(defaultFont.getDevice(), fontData);
        descriptionField.addDisposeListener(event -> promptFont.dispose());
        // Separate listener instances handle focus in and focus out; each swaps the placeholder
        // text and its gray italic look for plain input.
        descriptionField.addListener(SWT.FocusIn, new DescriptionListener());
        descriptionField.addListener(SWT.FocusOut, new DescriptionListener());
        descriptionField.addModifyListener(e -> validate());
        // The field starts in prompt style, matching the placeholder text set just below.
        descriptionField.setFont(promptFont);
        descriptionField.setForeground(descriptionField.getDisplay().getSystemColor(SWT.COLOR_GRAY));
        descriptionField.setText(Messages.UserFeedbackAction_DEFAULT_DESCRIPTION);
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        // Section order here is the on-screen order from top to bottom; the user area comes first
        // because text set in later sections fires validate, which reads the radio buttons.
        area = RBRComposite.getBackground(parent);
        createUserArea(area);
        createSummaryArea(area);
        createDescriptionArea(area);
        createAttachArea(area);
        createProgressBarArea(area);
        return area;
    }

    private void createProgressBarArea(Composite area) {
        progressBar = new ProgressBar(area, SWT.SMOOTH | SWT.RIGHT);
        progressBar.setMaximum(MAXIMUM_PROGRESS);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.grabExcessHorizontalSpace = true;
        progressBar.setLayoutData(data);
        // The bar stays hidden and disabled until okPressed shows it for a submission.
        progressBar.setVisible(false);
        progressBar.setEnabled(false);
    }

    private void createSummaryArea(final Composite area) {
        Composite composite = RBRComposite.getFillingHorizontal(area);
        RBRLabel.get(composite, false, "", Messages.UserFeedbackAction_SUMMARY);
        summaryField = RBRText.getFilling(area, "", new ValidateListener());
        // Setting the text fires the ValidateListener, which is safe because the radio buttons
        // already exist by now.
        if (summaryText != null) {
            summaryField.setText(summaryText);
        }
    }

    private void createUserArea(final Composite area) {
        // Five columns hold one row of radio, name label, name field, email label and email field,
        // then a second row of radio, sign-in button and a status label spanning the last three
        // columns.
        Composite composite = RBRComposite.getColumned(area, 5);
        userButton = RBRButton.getRadio(composite, Messages.UserFeedbackAction_GENERAL_USER, new SelectionListener() {
            // Interface methods
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Ignore.
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                // The radios are set by hand on both sides and the matching field groups shown or
                // hidden, so exactly one mode is selected and visible after each click.
                employeeButton.setSelection(false);
                enableEmployeeFields(false);
                userButton.setSelection(true);
                enableUserFields(true);
                validate();
            }
        });
        userLabel = RBRLabel.get(composite, false, "", Messages.UserFeedbackAction_NAME);
        userNameField = RBRText.getFilling(composite, false, "", "", new ValidateListener());
        emailLabel = RBRLabel.get(composite, false, "", Messages.UserFeedbackAction_EMAIL);
        userEmailField = RBRText.getFilling(composite, false, "", "", new ValidateListener());

        employeeButton = RBRButton.getRadio(composite, Messages.UserFeedbackAction_EMPLOYEE, new SelectionListener() {
            // Interface methods
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Ignore.
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                employeeButton.setSelection(true);
                enableEmployeeFields(true);
                userButton.setSelection(false);
                enableUserFields(false);
                validate();
            }
        });

        signInButton = new Button(composite, SWT.PUSH);
        signInButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        signInButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                signInPressed();
            }
        });

        employeeStatusLabel = new Label(composite, SWT.NONE);
        employeeStatusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        // Sets the sign-in button text and status now, so the button has a label before the first
        // layout.
        updateEmployeeStatus();
    }

    private void enableEmployeeFields(boolean enable) {
        // Only hides or shows the employee widgets; the radio selection itself is handled by the
        // callers.
        employeeStatusLabel.setVisible(enable);
        signInButton.setVisible(enable);
    }

    /**
     * Refreshes the employee status line and the sign-in button to reflect the current employee
     * session and whether a sign-in is in flight.
     */
    private void updateEmployeeStatus() {
        // Priority order: a sign-in in flight shows the cancel label even if an older session
        // still exists, then an existing session shows the signed-in name and sign-out, otherwise
        // sign-in with a tooltip saying sign-in is required.
        EmployeeSession session = EmployeeSignIn.getSession();
        if (signInCancelled != null) {
            employeeStatusLabel.setText(Messages.UserFeedbackAction_SIGNING_IN);
            signInButton.setText(Messages.UserFeedbackAction_SIGN_IN_CANCEL_BUTTON);
            signInButton.setToolTipText(null);
        } else if (session != null) {
            employeeStatusLabel.setText(String.format(Messages.UserFeedbackAction_SIGNED_IN_AS,
                    session.getDisplayName()));
            signInButton.setText(Messages.UserFeedbackAction_SIGN_OUT_BUTTON);
            signInButton.setToolTipText(null);
        } else {
            employeeStatusLabel.setText("");
            signInButton.setText(Messages.UserFeedbackAction_SIGN_IN_BUTTON);
            signInButton.setToolTipText(Messages.UserFeedbackAction_SIGN_IN_REQUIRED);
        }
        // The label and button texts change length between states, so the parent is laid out again
        // to resize them.
        employeeStatusLabel.getParent().layout(true);
    }

    /**
     * Handles the sign-in button: starts the browser sign-in flow, cancels it while it is running,
     * or signs out of an existing session.
     */
    private void signInPressed() {
        // A second press during a sign-in only raises the flag; the background thread sees it
        // through cancelled::get and ends, and signInFinished clears the state.
        if (signInCancelled != null) {
            signInCancelled.set(true);
            return;
        }
        if (EmployeeSignIn.getSession() != null) {
            EmployeeSignIn.signOut();
            updateEmployeeStatus();
            validate();
            return;
        }

        // Each attempt gets its own flag object so signInFinished can tell whether its attempt is
        // still the current one.
        AtomicBoolean cancelled = new AtomicBoolean(false);
        signInCancelled = cancelled;
        // The status and validation update before the thread starts, so the button already offers
        // cancel while the browser opens.
        updateEmployeeStatus();
        validate();
        Display display = getShell().getDisplay();
        Thread signIn = new Thread(() -> {
            // Starts as UNFINISHED so a RuntimeException, which sets no failure, still reports an
            // unfinished sign-in; success sets it to null.
            EmployeeSignIn.Failure failure = EmployeeSignIn.Failure.UNFINISHED;
            try {
                // The browser launch is posted to the UI thread, and the sign-in polls the flag to
                // learn whether it has been cancelled.
                EmployeeSignIn.signIn(url -> display.asyncExec(() -> Program.launch(url)), cancelled::get);
                failure = null;
            } catch (EmployeeSignIn.SignInException e) {
                LOG.warn("Employee sign-in did not finish: " + e.getFailure() + " (" + e.getMessage() + ")");
                failure = e.getFailure();
            } catch (RuntimeException e) {
                LOG.error("Employee sign-in failed", e);
            } finally {
                // Copied into a local that is never reassigned so the lambda below can capture the
                // final outcome.
                EmployeeSignIn.Failure result = failure;
                // If the display has already gone, the result is dropped and no UI callback is
                // queued.
                if (!display.isDisposed()) {
                    display.asyncExec(() -> signInFinished(cancelled, result));
                }
            }
        }, "Employee sign-in");
        // Daemon, so a sign-in still waiting for the browser does not keep the application running
        // on exit.
        signIn.setDaemon(true);
        signIn.start();
    }

    /** Runs on the UI thread once a sign-in attempt has ended or been cancelled. */
    private void signInFinished(AtomicBoolean cancelled, EmployeeSignIn.Failure failure) {
        // Only the attempt that still owns signInCancelled clears it; a late result from an older,
        // cancelled attempt leaves a newer attempt's flag in place.
        if (signInCancelled == cancelled) {
            signInCancelled = null;
        }
        // The flag is cleared before this check so the state stays consistent even when the dialog
        // closed while signing in.
        if (employeeStatusLabel.isDisposed()) {
            return;
        }
        updateEmployeeStatus();
        validate();
        // A user cancel is silent; null means success; every other failure shows an error dialog.
        if (failure != null && failure != EmployeeSignIn.Failure.CANCELLED) {
            showMessage(Messages.UserFeedbackAction_SIGN_IN_FAILED,
                    signInFailureMessage(failure), SWT.ICON_ERROR);
        }
    }

    private static String signInFailureMessage(EmployeeSignIn.Failure failure) {
        // The default branch covers UNFINISHED and any other value; CANCELLED never arrives here
        // because signInFinished filters it out.
        switch (failure) {
        case DENIED:
            return Messages.UserFeedbackAction_SIGN_IN_DENIED;
        case NOT_EMPLOYEE:
            return Messages.UserFeedbackAction_SIGN_IN_NOT_EMPLOYEE;
        case UNAVAILABLE:
            return Messages.UserFeedbackAction_SIGN_IN_UNAVAILABLE;
        default:
            return Messages.UserFeedbackAction_SIGN_IN_UNFINISHED;
        }
    }

    @Override
    public boolean close() {
        // Never leave a half-finished browser sign-in running after the dialog has gone.
        if (signInCancelled != null) {
            signInCancelled.set(true);
        }
        return super.close();
    }

    private void enableUserFields(boolean enable) {
        userLabel.setVisible(enable);
        emailLabel.setVisible(enable);
        userNameField.setVisible(enable);
        userEmailField.setVisible(enable);
    }

    @Override
    public void exceptionThrown(final Exception e) { // may be called from a background thread
        Display.getDefault().asyncExec(() -> {
            if (progressBar.isDisposed()) {
                return; // the dialog is already gone; don't resurrect the progress bar
            }
            showMessage(Messages.UserFeedbackAction_UNSUCCESSFUL_SUBMIT,
                        "Could not send feedback! The error was: " + e.getMessage(),
                        SWT.ICON_ERROR);
            // Submit is re-enabled and the manager reference dropped, so a new attempt can start
            // from scratch.
            okButton.setEnabled(true);
            cancelButton.setText(IDialogConstants.CLOSE_LABEL);
            userFeedbackManager = null;
            // The bar is replaced by a fresh hidden, disabled one at its reset scale rather than
            // reset in place.
            progressBar.dispose();
            createProgressBarArea(area);
        });
    }

    private void initDefaultValues() {
        // Name and email are pre-filled only when both stored values are non-empty; otherwise both
        // fields stay blank.
        if (userName != null && userName.length() > 0
                && userEmailAddress != null && userEmailAddress.length() > 0) {
            userNameField.setText(userName);
            userEmailField.setText(userEmailAddress);
        }
        // Employee mode is the default when a session already exists or the runtime has the
        // factory role; otherwise general-user mode is preselected.
        if (EmployeeSignIn.getSession() == null && !RuntimeOptions.hasFactoryRole()) {
            userButton.setSelection(true);
            employeeButton.setSelection(false);
            enableEmployeeFields(false);
            enableUserFields(true);
            // Focus goes to the first stored value that is blank: name, then email, then the
            // summary.
            if (userName.trim().equals("")) {
                userNameField.setFocus();
            } else if (userEmailAddress.trim().equals("")) {
                userEmailField.setFocus();
            } else {
                summaryField.setFocus();
            }
        } else {
            userButton.setSelection(false);
            employeeButton.setSelection(true);
            enableEmployeeFields(true);
            enableUserFields(false);
            summaryField.setFocus();
        }
        okButton.setText(Messages.UserFeedbackAction_SUBMIT_BUTTON);
        cancelButton.setText(IDialogConstants.CANCEL_LABEL);
    }

    @Override
    public void okPressed() {
        // Submit is disabled at once so a second press cannot start another manager while this one
        // runs.
        okButton.setEnabled(false);
        cancelButton.setText(IDialogConstants.CANCEL_LABEL);
        progressBar.setVisible(true);
        progressBar.setEnabled(true);
        progressBar.setSelection(START_PROGRESS);
        // For example, the placeholder plus one chosen file gives 2, so each file gets half the
        // 409-unit attachment band.
        totalFiles = attachedFilesList.getItemCount();

        // An empty project means no submission starts; general users always use the support
        // project, employees the one they pick.
        project = "";
        if (userButton.getSelection()) {
            userName = userNameField.getText();
            userEmailAddress = userEmailField.getText();
            // The entered name and email are saved to preferences here, before any submission
            // outcome is known.
            RBRPreferences.setUserName(userName);
            RBRPreferences.setUserEmailAddress(userEmailAddress);
            project = "support";
        } else if (employeeButton.getSelection()) {
            JiraProjectSelectionDialog dialog = new JiraProjectSelectionDialog(PlatformUI
                    .getWorkbench()
                    .getModalDialogShellProvider()
                    .getShell());
            if (dialog.open() == Window.OK) {
                project = dialog.getProject();
            } else {
                // Cancelling the project choice leaves project empty and routes through the
                // exception path to show an error and restore the buttons.
                exceptionThrown(new InterruptedException("User cancelled project selection"));
            }
        }

        if (!project.isEmpty()) {
            boolean employee = employeeButton.getSelection();
            // A blank summary falls back to a fixed subject line.
            String summary = summaryField.getText().isEmpty() ? "Comment on Ruskin Submission" : summaryField.getText();
            // The description is the user's text, or an empty string if the placeholder was never
            // replaced, followed by a blank line and the version from the system property.
            String description = String.format("%s%n%nAffects version: %s",
                    descriptionField.getText().equals(Messages.UserFeedbackAction_DEFAULT_DESCRIPTION) ? "" : descriptionField.getText(),
                            System.getProperty("Ruskin.fullversion"));

            // An employee session may have expired while the dialog was open; don't submit
            // without one.
            EmployeeSession session = EmployeeSignIn.getSession();
            if (employee && session == null) {
                // Resets the buttons and bar and refreshes the status so the missing sign-in shows
                // as a validation error instead of a failed submission.
                resetUserFeedbackDialog();
                updateEmployeeStatus();
                validate();
                return;
            }
            // Employees submit with their session and project; general users submit with name and
            // email. Both get the attachment paths without the placeholder.
            userFeedbackManager = employee
                    ? new UserFeedbackManager(session, project, summary, description, true, getAttachments())
                    : new UserFeedbackManager(false, userName, userEmailAddress, "",
                            project, summary, description, true, getAttachments());
            // Listeners are registered before start so no early event from the manager's run is
            // missed.
            userFeedbackManager.addFeedbackEventListener(this);
            userFeedbackManager.addExceptionListener(this);
            userFeedbackManager.setProgressListener(this);
            userFeedbackManager.start();
        }
    }

    @Override
    public void receivedFeedbackEvent(final FeedbackEvent event) { // may be called from a background thread
        Display.getDefault().asyncExec(() -> {
            if (progressBar.isDisposed()) {
                return; // the dialog is already gone; don't resurrect the progress bar
            }
            // Read on the UI thread now, since the submitted dialog below needs the mode after
            // this dialog has closed.
            boolean employee = employeeButton.getSelection();
            ticketReference = userFeedbackManager.getReference();
            switch (event) {
                case FINISHED:
                    progressBar.setSelection(FINISHED_PROGRESS);
                    ticketReference = userFeedbackManager.getReference(); // cache value set in non-UI thread
                    // The dialog closes first, then the confirmation dialog opens with the ticket
                    // reference.
                    close();
                    new UserFeedbackSubmittedDialog(ticketReference, employee).open();
                    break;
                case FAILED:
                case RETRIABLE_FAILURE:
                    // On both failure kinds the message text ends with the manager's reference
                    // value and a period; the form is then reset so the user can retry.
                    showMessage(Messages.UserFeedbackAction_UNSUCCESSFUL_SUBMIT,
                                Messages.UserFeedbackAction_UNSUCCESSFUL_SUBMIT + "\n\n" + ticketReference + ".",
                                SWT.ICON_ERROR);
                    resetUserFeedbackDialog();
                    break;
                case CANCELLED:
                    resetUserFeedbackDialog();
                    break;
                case SESSION_EXPIRED:
                    // For an expired session the reference value is shown as the whole message,
                    // then the status refresh and validation block Submit until the user signs in
                    // again.
                    showMessage(Messages.UserFeedbackAction_UNSUCCESSFUL_SUBMIT, ticketReference, SWT.ICON_ERROR);
                    resetUserFeedbackDialog();
                    updateEmployeeStatus();
                    validate();
                    break;
                default:
                    break;
            }
        });
    }

    private void resetUserFeedbackDialog() {
        userFeedbackManager = null;
        okButton.setEnabled(true);
        // After a reset Cancel reads Close, as the button now closes the dialog rather than
        // interrupting a submission.
        cancelButton.setText(IDialogConstants.CLOSE_LABEL);
        progressBar.setEnabled(false);
        progressBar.setSelection(0);
        progressBar.setVisible(false);
    }

    private void showMessage(String title, String message, int type) {
        // Modal, parented to the workbench's modal dialog shell, with a single OK button that is
        // also the default.
        new MessageDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                title, null, message, type,
                new String[] {Messages.UserFeedbackAction_OK_BUTTON}, 0).open();
    }

    /**
     * Called regularly, possibly from a background thread, while an attached file is being sent.
     */
    @Override
    public void transferred(final long total, final long transferred) {
        Display.getDefault().asyncExec(() -> {
            if (progressBar.isDisposed()) {
                return; // the dialog is already gone
            }
            // Updates only when the transferred KiB count modulo 500 is 0 to 3, such as 2048 bytes
            // giving 2, while 10240 bytes giving 10 is skipped; this throttles the posted bar
            // updates.
            if (transferred / 1024 % 500 < 4) {
                // Assume this method is called regularly and
                // the ranges of both total and transferred repeat -
                // one time for each of our attached files;
                // a change of total marks the start of the next file.
                if (currentFileLength != total) {
                    ++currentFile;
                    currentFileLength = total;
                }
                // Keeps the divisor no smaller than the number of files seen, so the bar cannot
                // run past the attachment band when more files arrive than counted.
                if (currentFile > totalFiles) {
                    totalFiles = currentFile;
                }
                // Example with 2 files, halfway through the second: 51 + (int)(0.5 * 409 / 2) = 51
                // + 102, plus (409 / 2) * 1 = 204, gives 357.
                progressBar.setSelection(TICKET_CREATED_PROGRESS
                                         + (int) (((double) transferred / total) * TOTAL_ATTACH_FILE_PROGRESS / totalFiles)
                                         + (TOTAL_ATTACH_FILE_PROGRESS / totalFiles) * (currentFile - 1));
            }
        });
    }

    private void validate() {
        boolean hasError = false;
        // Only one message is ever appended, because the two checks are exclusive branches on the
        // selected mode.
        StringBuffer errorMessage = new StringBuffer("");
        if (userButton.getSelection()) {
            // General users need both name and email; only empty text fails, so whitespace alone
            // passes.
            if (userNameField.getText().isEmpty() || userEmailField.getText().isEmpty()) {
                errorMessage.append(Messages.UserFeedbackAction_MANDITORY_USER_TEXT);
                hasError = true;
            }
        } else if (employeeButton.getSelection() && EmployeeSignIn.getSession() == null) {
            errorMessage.append(Messages.UserFeedbackAction_SIGN_IN_REQUIRED);
            hasError = true;
        }
        // Modify listeners fire while the dialog area is built, before the button bar exists, so
        // the button and message are skipped until then.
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

    private class ValidateListener implements ModifyListener {
        @Override
        public void modifyText(ModifyEvent e) {
            validate();
        }
    }

    private class DescriptionListener implements SafeSwtEventListener {
        @Override
        public void handler(Event e) {
            if (e.type == SWT.FocusIn || e.type == SWT.FocusOut) {
                // Both flags are read before any setText, so the styling below reflects the text
                // as it was when focus changed.
                boolean hasDefaultDescription = descriptionField.getText().equals(Messages.UserFeedbackAction_DEFAULT_DESCRIPTION);
                boolean hasBlankDescription = descriptionField.getText().equals("");
                // Focus in clears the placeholder so typing starts empty; focus out with an empty
                // field puts the placeholder back.
                if (e.type == SWT.FocusIn && hasDefaultDescription) {
                    descriptionField.setText("");
                } else if (e.type == SWT.FocusOut && hasBlankDescription) {
                    descriptionField.setText(Messages.UserFeedbackAction_DEFAULT_DESCRIPTION);
                }
                // Only a focus out that left the placeholder or nothing gets gray italic; every
                // other case, including focus in on the placeholder, gets black text in the
                // widget's own font.
                if (e.type == SWT.FocusOut && (hasDefaultDescription || hasBlankDescription)) {
                    descriptionField.setForeground(e.display.getSystemColor(SWT.COLOR_GRAY));
                    descriptionField.setFont(promptFont);
                } else {
                    descriptionField.setForeground(e.display.getSystemColor(SWT.COLOR_BLACK));
                    descriptionField.setFont(defaultFont);
                }
            }
        }
    }
}
